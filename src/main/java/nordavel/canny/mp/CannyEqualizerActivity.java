/*
 * Shows an audio effects screen that reads and edits the effect state held in the mEffects object
 * of CannyPlaybackService. onResume looks up the views, starts and binds the service, registers a
 * local broadcast receiver and installs a static handler. A message with what 1 carries the band
 * count, preset names, band values and level limits; handling it rebuilds the preset spinner and
 * dB labels and then runs updateEqualizer. That task blocks a background thread on bindMonitor
 * until onServiceConnected reports the binding. On the UI thread it then builds one vertical
 * slider per band with EqBarAdapter, attaches every listener and loads the current effect values
 * into the controls. After that each control writes straight into mEffects, and onDestroy or a
 * closing broadcast tears the binding down.
 */
package nordavel.canny.mp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import nordavel.canny.utils.CannyFileUtils;
import nordavel.canny.utils.CircularSlider;
import nordavel.canny.utils.VerticalSlider;

/**
 * The listeners below all dereference playbackService, so they are attached only in
 * updateEqualizer.onPostExecute, after the binding has completed.
 */
public class CannyEqualizerActivity extends AppCompatActivity  {

    /**
     * Band values, band count, preset count, level limits and preset names are all copied from the
     * what-1 message bundle (keys leq, neq, npr, ldb, lpr); dblevel[0] is read as the lower level
     * limit and dblevel[1] as the upper one.
     */
    int[] cfreq;
    short nbands;
    short npresets;
    short[] dblevel;
    String[] presets;

    /**
     * Static and public so other code can post to it; it is recreated on each onResume and set to
     * null in onDestroy, so a sender has to check it for null first.
     */
    public static Handler uiHandler = null;

    // UI Components
    Toolbar mToolView;
    CircularSlider bassBoost;
    CircularSlider trebleBoost;
    CircularSlider xStereo;
    CircularSlider volumeEnhance;

    Spinner eqprlist;
    Spinner rvblist;

    TextView topdB;
    TextView centerdB;
    TextView bottomdB;


    RadioButton eqSelect;
    RadioButton efSelect;
    RadioButton filSelect;
    RadioButton filswSelect;
    RadioButton bbSelect;
    RadioButton tbSelect;
    RadioButton xsSelect;
    RadioButton x2Select;

    LinearLayout eqView;


    EqBarAdapter eqAdapter;
    CannyPlaybackService playbackService;


    /**
     * Set to true only in onServiceConnected, under bindMonitor; onResume skips starting and
     * binding again while it is true, and both teardown paths reset it.
     */
    boolean isServiceBinded = false;
    /**
     * Non-cancelable dialog raised by the closing broadcast; its button is the only way out, and
     * it dismisses the dialog and finishes the activity.
     */
    Dialog closingDialog=null;


    /**
     * Same object as this, kept so anonymous inner classes can pass the activity where a Context
     * is needed.
     */
    AppCompatActivity context;


    ServiceConnection playbackCon;

    /**
     * False until the first what-1 message is handled, which forces that first message to rebuild
     * the UI even when its band and preset counts equal the zero defaults.
     */
    boolean uiPrepared = false;
    /**
     * Lock and condition that hand the binding event from onServiceConnected to the
     * updateEqualizer thread waiting in doInBackground.
     */
    Object bindMonitor = new Object();

    View.OnTouchListener csliderOverride = new View.OnTouchListener() { //For touching slider even if scrollview is being used

        // Consumes every event: DOWN and MOVE stop the parent from taking over the gesture, UP
        // hands the gesture back, and the event is then passed to the view directly so the slider
        // still tracks the finger.
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;

                case MotionEvent.ACTION_UP:
                    // Allow ScrollView to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_MOVE:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
            }
            // Handle drag-events.
            v.onTouchEvent(event);

            // Indicate that we handled this touch event.
            return true;
        }
    };

    // Equalizer preset spinner selection listener
    AdapterView.OnItemSelectedListener eqPresetSelect = new AdapterView.OnItemSelectedListener() {
        // Applies the chosen preset, then reads the band levels back so the vertical bars show the
        // levels the service actually holds.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if(playbackService.mEffects != null) {
                // Positions above npresets skip applying a preset, but the bars are still
                // refreshed from the current band levels.
                if (position <= npresets) //If position selected is within range
                    playbackService.mEffects.applyEqualizerPreset((short) position);
                short[] l = playbackService.mEffects.getEqualizerBandLevels();
                eqAdapter.updateEqBarAdapter(l);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // Bassboost circular slider listener
    CircularSlider.onCircularSliderChangeListener bbLevelChange= new CircularSlider.onCircularSliderChangeListener() {
        // Both the stop and progress callbacks push the level, so the level follows the drag live
        // and is written again on release; callbacks reporting fromUser false are ignored.
        public void onStopTrackingTouch(CircularSlider seekbar, int progress, boolean fromUser) {
            if (fromUser) {
                if (playbackService.mEffects != null)
                    playbackService.mEffects.setBassBoostLevel((short) progress);
            }
        }

        public void onStartTrackingTouch(CircularSlider seekbar, int progress, boolean fromUser) {
        }

        public void onProgressChanged(CircularSlider seekbar, int progress, boolean fromUser) {
            if (fromUser) {
                if (playbackService.mEffects != null)
                    playbackService.mEffects.setBassBoostLevel((short) progress);
            }
        }


    };

    // TrebleBoost circular slider listener
    CircularSlider.onCircularSliderChangeListener tbLevelChange= new CircularSlider.onCircularSliderChangeListener() {
        // Same pattern as the bass listener: user changes are cast to short and sent as the treble
        // boost level.
        public void onStopTrackingTouch(CircularSlider seekbar, int progress, boolean fromUser) {
            if (fromUser)
                if (playbackService.mEffects != null)
                    playbackService.mEffects.setTrebleBoostLevel((short) progress);
        }


        public void onStartTrackingTouch(CircularSlider seekbar, int progress, boolean fromUser) {
        }

        public void onProgressChanged(CircularSlider seekbar, int progress, boolean fromUser) {
            if (fromUser)
                if (playbackService.mEffects != null)
                    playbackService.mEffects.setTrebleBoostLevel((short) progress);
        }


    };

    // Volume 2x circular slider listener
    CircularSlider.onCircularSliderChangeListener x2LevelChange= new CircularSlider.onCircularSliderChangeListener()  {
        // Same pattern, sending the progress as the doubled-volume level.
        public void onStopTrackingTouch(CircularSlider seekbar, int progress, boolean fromUser) {
            if (fromUser)
                if (playbackService.mEffects != null)
                    playbackService.mEffects.set2XVolumeLevel((short) progress);
        }


        public void onStartTrackingTouch(CircularSlider seekbar, int progress, boolean fromUser) {
        }

        public void onProgressChanged(CircularSlider seekbar, int progress, boolean fromUser) {
            if (fromUser)
                if (playbackService.mEffects != null)
                    playbackService.mEffects.set2XVolumeLevel((short) progress);
        }


    };

    // Virtualizer (extrastereo) circular slider listener
    CircularSlider.onCircularSliderChangeListener xsLevelChange= new CircularSlider.onCircularSliderChangeListener()  {
        // Same pattern, sending the progress as the virtualizer level.
        public void onStopTrackingTouch(CircularSlider seekbar, int progress, boolean fromUser) {
            if (fromUser)
                if (playbackService.mEffects != null)
                    playbackService.mEffects.setVirtualizerLevel((short) progress);
        }

        @Override
        public void onStartTrackingTouch(CircularSlider seekbar, int progress, boolean fromUser) {

        }

        public void onProgressChanged(CircularSlider seekbar, int progress, boolean fromUser) {
            if (fromUser)
                if (playbackService.mEffects != null)
                    playbackService.mEffects.setVirtualizerLevel((short) progress);
        }


    };



    // Reverb preset spinner selection listener
    AdapterView.OnItemSelectedListener rvbItemSelect = new AdapterView.OnItemSelectedListener() {
        // The spinner position is passed unchanged as the reverb preset index, so the spinner's
        // entries must follow the service's preset order.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if( playbackService.mEffects != null)
                playbackService.mEffects.setPresetReverb((short) position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    // Radio button for enabling/disabling equalizer
    View.OnClickListener eqEnablerb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Flips the flag stored in the service rather than the button's own state, then sets
            // the check from the flag read back, so after each click the radio button, which a
            // click alone can't uncheck, mirrors the effect.
            if (playbackService.mEffects != null) {
                playbackService.mEffects.setEqualizer(!playbackService.mEffects.enableEQ);
                eqSelect.setChecked(playbackService.mEffects.enableEQ);
            }
        }
    };

    // Radio button for enabling/disabling filters
    View.OnClickListener fiEnablerb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same toggle-and-mirror pattern for the filters flag.
            if (playbackService.mEffects != null) {
                playbackService.mEffects.setFilters(!playbackService.mEffects.enableFI);
                filSelect.setChecked(playbackService.mEffects.enableFI);
            }
        }
    };

    // Radio button for enabling/disabling reverb
    View.OnClickListener efEnablerb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern for the reverb flag.
            if (playbackService.mEffects != null) {
                playbackService.mEffects.setReverb(!playbackService.mEffects.enableEF);
                efSelect.setChecked(playbackService.mEffects.enableEF);
            }
        }
    };

    // Radio button for enabling/disabling software filters
    View.OnClickListener fsEnablerb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern for the software filter flag.
            if (playbackService.mEffects != null) {
                playbackService.mEffects.setSWFilters(!playbackService.mEffects.enableSW);
                filswSelect.setChecked(playbackService.mEffects.enableSW);
            }
        }
    };

    // Radio button for enabling/disabling bassboost
    View.OnClickListener bbEnablerb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern for the bass boost flag.
            if (playbackService.mEffects != null) {
                playbackService.mEffects.setBassBoost(!playbackService.mEffects.enableBB);
                bbSelect.setChecked(playbackService.mEffects.enableBB);
            }
        }
    };

    // Radio button for enabling/disabling trebleboost
    View.OnClickListener tbEnablerb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern for the treble boost flag.
            if (playbackService.mEffects != null) {
                playbackService.mEffects.setTrebleBoost(!playbackService.mEffects.enableTB);
                tbSelect.setChecked(playbackService.mEffects.enableTB);
            }
        }
    };

    // Radio button for enabling/disabling extra-stereo effect
    View.OnClickListener xsEnablerb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern for the extended stereo flag.
            if (playbackService.mEffects != null) {
                playbackService.mEffects.setExtendedStereo(!playbackService.mEffects.enableXS);
                xsSelect.setChecked(playbackService.mEffects.enableXS);
            }
        }
    };

    // Radio button for enabling/disabling virtual volume enhancement (*x2)
    View.OnClickListener x2Enablerb = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same pattern for the enhanced volume flag.
            if (playbackService.mEffects != null) {
                playbackService.mEffects.setEnhancedVolume(!playbackService.mEffects.enable2X);
                x2Select.setChecked(playbackService.mEffects.enable2X);
            }
        }
    };





    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        context = this;
        boolean isGranted  = true;
        super.onCreate(savedInstanceState);

        uiPrepared = false;
        setContentView(R.layout.activity_equalizer_material);

        mToolView = findViewById(R.id.equalizer_toolbar);
        setSupportActionBar(mToolView);


        // With a translucent status bar the toolbar would sit under it, so its top padding is set
        // to the status bar height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            //make fully Android Transparent Status bar

            mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);

        }


        // Runtime permissions apply from API 23, the first level above LOLLIPOP_MR1; if either
        // permission is missing, the activity hands over to CannyPermissionActivity with the
        // rdwronly extra and finishes itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))  //Permission not granted
                isGranted = false;
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED))  //Permission not granted
                isGranted = false;
        }

        if(!isGranted) {
            Intent mIntent = new Intent(this, CannyPermissionActivity.class);
            mIntent.putExtra("rdwronly", true);
            startActivity(mIntent);
            finish();
        }
    }


    /**
     * Repeats every view lookup on each resume; the circular sliders get only the touch override
     * here, because their change listeners need the bound service.
     */
    protected void onResume() {
        super.onResume();
        eqView = findViewById(R.id.eqbars_view);
        bassBoost = findViewById(R.id.bass);
        trebleBoost = findViewById(R.id.treble);
        xStereo = findViewById(R.id.xstereo);
        volumeEnhance = findViewById(R.id.volume2x);

        eqprlist = findViewById(R.id.spn_eq_preset);

        rvblist = findViewById(R.id.spn_rvb_preset);






        topdB=findViewById(R.id.tband);
        centerdB=findViewById(R.id.cband);
        bottomdB=findViewById(R.id.bband);

        eqSelect = findViewById(R.id.rb_eq_enable);
        filSelect = findViewById(R.id.rb_filters_enable);
        filswSelect = findViewById(R.id.rb_filter_sw_enable);
        efSelect = findViewById(R.id.rb_rvb_enable);
        bbSelect = findViewById(R.id.rb_bb_enable);
        tbSelect = findViewById(R.id.rb_tb_enable);
        xsSelect = findViewById(R.id.rb_xs_enable);
        x2Select = findViewById(R.id.rb_volenhance_enable);

        trebleBoost.setOnTouchListener(csliderOverride);
        xStereo.setOnTouchListener(csliderOverride);
        volumeEnhance.setOnTouchListener(csliderOverride);
        bassBoost.setOnTouchListener(csliderOverride);

        // Made once, so onDestroy unbinds the very connection that was bound.
        if (playbackCon == null) playbackCon = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            // Stores the service taken from the local binder, then sets the flag and notifies
            // under bindMonitor, which wakes any updateEqualizer task waiting in doInBackground.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                CannyPlaybackService.LocalPlaybackBinder localBinder = (CannyPlaybackService.LocalPlaybackBinder) binder;
                playbackService = localBinder.getService();
                synchronized (bindMonitor) {
                    isServiceBinded = true;
                    bindMonitor.notify();
                }
            }
        };

        // The service is started as well as bound, so it keeps running after this connection is
        // unbound, until it is stopped.
        if(!isServiceBinded) {
            Intent playbackIntent = new Intent(this, CannyPlaybackService.class);// Build the intent
            playbackIntent.setAction("PASSIVE_EQUALIZER");
            startService(playbackIntent);
            bindService(playbackIntent, playbackCon, Context.BIND_AUTO_CREATE);
        }


        // Registered here and unregistered in onPause, so closing events are handled only while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("playback-event"));

        // Created on the main thread, so handleMessage runs on the UI thread and may change views.
        uiHandler = new Handler() {

            public void handleMessage(Message msg) {

                Bundle mbundle=msg.getData();

                switch (msg.what) {
                    case 1:
                        // Rebuilds only when the band or preset count has changed or the UI was
                        // never prepared, so a repeated message with the same counts does nothing.
                        if (nbands != mbundle.getShort("neq") || npresets != mbundle.getShort("npr") || !uiPrepared) {
                            nbands = mbundle.getShort("neq");
                            npresets = mbundle.getShort("npr");

                            cfreq = mbundle.getIntArray("leq");
                            presets = mbundle.getStringArray("lpr");
                            dblevel = mbundle.getShortArray("ldb");
                            // The preset names from the message become the spinner entries, so
                            // spinner positions line up with preset indices.
                            ArrayAdapter<String> presetAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, presets);
                            presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            eqprlist.setAdapter(presetAdapter);
                            // Limits are divided by 100 in integer division; for limits {-1500,
                            // 1500} the labels read 15dB, 0dB (from (1500 + -1500) / 2 / 100) and
                            // -15dB.
                            StringBuffer sb = new StringBuffer(10);
                            sb.setLength(0);
                            sb.append(dblevel[1] / 100);
                            sb.append("dB");
                            topdB.setText(sb);

                            sb.setLength(0);
                            sb.append((dblevel[1] + dblevel[0]) / 2 / 100);
                            sb.append("dB");
                            centerdB.setText(sb);

                            sb.setLength(0);
                            sb.append(dblevel[0] / 100);
                            sb.append("dB");
                            bottomdB.setText(sb);

                            uiPrepared = true;
                            // A new task is run for each rebuild; it waits for the binding if
                            // needed, because building the bars and loading their values use
                            // playbackService.
                            new updateEqualizer().execute();
                        }
                        break;
                    default:
                        break;
                }
            }
        };


    }

    protected void onPause(){
        super.onPause();
        // Matches the registration done in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Removes pending what-1 messages and drops the static handler first, so no rebuild can run
     * during teardown.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (uiHandler != null)
            uiHandler.removeMessages(1);
        uiHandler = null;
        // Guarded by the flag because playbackService is set only once bound; the service is told
        // the equalizer is gone before the connection is unbound.
        if(isServiceBinded) {
            playbackService.isEqualizerBinded = false;
            synchronized (bindMonitor) {
                isServiceBinded = false;
            }
            playbackService.setServiceUnBinded();
            unbindService(playbackCon);
            playbackService = null;
        }
    }
    //Receiver for exiting activity and service
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Acts only on an intent carrying the isclosing extra: if still bound, the service is
            // unbound, closed, released and stopped, and then a blocking dialog is shown whose
            // button finishes the activity.
            if(intent.hasExtra("isclosing")) {
                if(isServiceBinded) {
                    isServiceBinded = false;
                    playbackService.setServiceUnBinded();
                    unbindService(playbackCon);
                    playbackService.closeService();
                    playbackService.releaseService();
                    playbackService.stopSelf();
                    playbackService = null;
                }
                closingDialog = CannyFileUtils.createExceptionWindow(context, "Error", "No audio files found.", "Close", new View.OnClickListener() {
                    public void onClick(View v) {
                        closingDialog.dismiss();
                        finish();
                        }
                    });
                closingDialog.setCancelable(false);
                closingDialog.show();
            }
        }
    };

    /**
     * Builds one vertical slider per equalizer band inside a given layout, and turns the sliders'
     * plain seek bar callbacks into callbacks that also carry the band index.
     */
    @SuppressLint("InflateParams")
    public class EqBarAdapter {


        short nbars;
        /**
         * Lower and upper level limits, used to map levels to slider progress and back.
         */
        short[] dblimits;
        VerticalSlider[] vsb;
        StringBuffer sb = new StringBuffer(10);
        LinearLayout[] eqbars;
        /**
         * Band-aware listener that the shared eqlistener forwards to; it is null until
         * setOnSeekBarChangeListener(OnSeekBarChangeListener) is called.
         */
        OnSeekBarChangeListener sblistener = null;

        /**
         * Clears the parent without a relayout, then adds one inflated band view per label; each
         * slider spans the whole level range and starts in the middle, so limits {-1500, 1500}
         * give max 3000 and progress 1500.
         */
        EqBarAdapter(int[] label, short[] dblevel, LinearLayout parent) {
            nbars=(short)label.length;
            dblimits = dblevel;
            eqbars = new LinearLayout[nbars];
            vsb = new VerticalSlider[nbars];
            //Based on number of bands in equalizer
            LayoutInflater li = LayoutInflater.from(context);
            parent.removeAllViewsInLayout();
            for (short i = 0; i < nbars; i++) {
                // Inflated without a root, which is why the class suppresses the InflateParams
                // lint check; the view is added to parent on the next line.
                eqbars[i] = (LinearLayout) li.inflate(R.layout.eqband, null, false);
                parent.addView(eqbars[i]);
                TextView tv = eqbars[i].findViewById(R.id.eqband_label);
                vsb[i] = eqbars[i].findViewById(R.id.eqband_slider);
                vsb[i].setMax(dblevel[1] - dblevel[0]);
                vsb[i].setProgress((dblevel[1] - dblevel[0])/2);
                sb.setLength(0);
                // Integer division by 1000, so a label value of 60000 is shown as 60.
                sb.append(label[i] / 1000);
                tv.setText(sb);
            }
        }


        //For touching slider even if scrollview is being used
        View.OnTouchListener eqSliderOverride = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Disallow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                }
                // Handle drag-events.
                v.onTouchEvent(event);

                // Indicate that we handled this touch event.
                return true;
            }
        };

        /**
         * One instance is shared by every band slider; it finds the band by scanning vsb for the
         * slider that fired and forwards the call to sblistener with that index.
         */
        SeekBar.OnSeekBarChangeListener eqlistener = new SeekBar.OnSeekBarChangeListener() {

            // True only between start and stop of a touch, and passed on as fromUser in place of
            // the callback's own flag, so progress set by code outside a touch, as in
            // updateEqBarAdapter, counts as not from the user.
            boolean user = false;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                short i;
                // If no slider matches, the loop ends with i equal to nbands.
                for (i = 0; i < nbands; i++) {
                    if (seekBar.equals(vsb[i]))
                        break;
                }
                sblistener.onProgressChanged(seekBar,progress,user,i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                user = true;
                short i;
                for (i = 0; i < nbands; i++) {
                    if (seekBar.equals(vsb[i]))
                        break;
                }
                sblistener.onStartTrackingTouch(seekBar,i);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                short i;
                user = false;
                for (i = 0; i < nbands; i++) {
                    if (seekBar.equals(vsb[i]))
                        break;
                }
                sblistener.onStopTrackingTouch(seekBar,i);
            }
        };

        /**
         * Maps each level to progress by subtracting the lower limit, so level 0 with limits
         * {-1500, 1500} becomes progress 1500; l must have at least nbands entries.
         */
        public void updateEqBarAdapter(short[] l) {
            for (short i = 0; i < nbands; i++)
                vsb[i].setProgress( l[i] - dblimits[0] );
        }

        public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener){
        }

        /**
         * Attaches the scroll-blocking touch override to every band slider.
         */
        public void setOnTouchListener()
        {
            for (short i = 0; i < nbands; i++)
                vsb[i].setOnTouchListener(eqSliderOverride);
        }

        /**
         * Stores the band-aware listener and installs the shared eqlistener on each slider, which
         * calls back into it.
         */
        public void setOnSeekBarChangeListener(OnSeekBarChangeListener osl)
        {
            sblistener = osl;
            for (short i = 0; i < nbands; i++)
                vsb[i].setOnSeekBarChangeListener(eqlistener);

        }



        /**
         * Inner, not static, so instances are created through an adapter as eqAdapter.new
         * OnSeekBarChangeListener(); band is the slider's index in vsb.
         */
        public abstract class OnSeekBarChangeListener {

            public abstract void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser, short band);
            public abstract void onStartTrackingTouch(SeekBar seekBar,short band);
            public abstract void onStopTrackingTouch(SeekBar seekBar,short band);

        }

    }

    //Sync with service to fetch parameters to update ui
    public class updateEqualizer extends AsyncTask<Void,Void,Void>{

        @Override
        protected Void doInBackground(Void... msg) {
            synchronized (bindMonitor) {
                if (!isServiceBinded) {
                    try {
                        bindMonitor.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void msg) {

            eqAdapter = new EqBarAdapter(cfreq, dblevel, eqView);
            eqAdapter.setOnTouchListener();
            //Seekbar change listener
            eqAdapter.setOnSeekBarChangeListener(eqAdapter.new OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser, short band) {
                    // Turns progress back into a level by subtracting the magnitude of the lower
                    // limit, so progress 2000 with limits {-1500, 1500} sends 500; when the lower
                    // limit is negative this undoes updateEqBarAdapter.
                    if(fromUser) {
                        if(playbackService.mEffects != null)
                            playbackService.mEffects.setEqualizerBandLevel(band, (short)(progress - Math.abs(dblevel[0])));
                        // Any manual band change moves the preset spinner to position npresets,
                        // unless it is already showing it.
                        if(eqprlist.getSelectedItemPosition() != npresets) //End of presets
                            eqprlist.setSelection(npresets);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar,short band) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar,short band) {

                }
            });

            // Attached only now that playbackService is set, since every listener dereferences it.
            bassBoost.setonCircularSliderChangeListener(bbLevelChange);
            xStereo.setonCircularSliderChangeListener(xsLevelChange);
            trebleBoost.setonCircularSliderChangeListener(tbLevelChange);
            volumeEnhance.setonCircularSliderChangeListener(x2LevelChange);

            eqprlist.setOnItemSelectedListener(eqPresetSelect);

            rvblist.setOnItemSelectedListener(rvbItemSelect);

            eqSelect.setOnClickListener(eqEnablerb);
            efSelect.setOnClickListener(efEnablerb);
            filSelect.setOnClickListener(fiEnablerb);
            bbSelect.setOnClickListener(bbEnablerb);
            tbSelect.setOnClickListener(tbEnablerb);

            xsSelect.setOnClickListener(xsEnablerb);
            x2Select.setOnClickListener(x2Enablerb);

            filswSelect.setOnClickListener(fsEnablerb);




            // Values are pushed after the listeners are attached, so the spinner selections made
            // here can reach eqPresetSelect and rvbItemSelect, which apply the stored preset
            // indices again.
            bassBoost.setProgress(playbackService.mEffects.bassBoostLevel); //Set circular sliders values
            xStereo.setProgress(playbackService.mEffects.virtualizerLevel);
            trebleBoost.setProgress(playbackService.mEffects.trebleBoostLevel);
            volumeEnhance.setProgress(playbackService.mEffects.enhancedVolume);
            eqprlist.setSelection(playbackService.mEffects.eqpresetIndex);
            rvblist.setSelection(playbackService.mEffects.rvbIndex);//Update reverb preset


            // Check states come from the same service flags that the toggle listeners read and
            // flip.
            eqSelect.setChecked(playbackService.mEffects.enableEQ);
            efSelect.setChecked(playbackService.mEffects.enableEF);
            filSelect.setChecked(playbackService.mEffects.enableFI);
            bbSelect.setChecked(playbackService.mEffects.enableBB);
            filswSelect.setChecked(playbackService.mEffects.enableSW);

            tbSelect.setChecked(playbackService.mEffects.enableTB);
            xsSelect.setChecked(playbackService.mEffects.enableXS);
            x2Select.setChecked(playbackService.mEffects.enable2X);
        }
    }

}
