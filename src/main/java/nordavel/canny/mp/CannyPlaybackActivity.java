/*
 * Shows the user's playlists in a grid, with a sliding panel that holds playback controls and a
 * seek bar for a bound playback service. onCreate sets the layout and ads, and sends the user to a
 * permission screen if storage or phone-state access is missing. Each onResume rebuilds views,
 * listeners and popups, starts and binds the service, registers a receiver for "playback-event"
 * broadcasts, and starts a fresh seek-bar thread; onPause undoes the receiver, stops that thread
 * and unbinds. Broadcasts update the current song, list, type, shuffle, repeat and pause fields
 * and post a panel refresh to the main thread. The pause and seek flags are shared with the seek
 * thread under seekbarMonitor, and playlist removal runs as a selection mode driven by a popup
 * laid over the service tab.
 */
package nordavel.canny.mp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import nordavel.canny.mpguis.CannyAudioAdapter;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.mpguis.VarColumnGridLayoutManager;
import nordavel.canny.utils.CannyFileUtils;
import nordavel.canny.utils.CannyPlaylistUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The activity holds every piece of state as a field, because listeners, the seek thread and the
 * broadcast receiver all read and write the same values.
 */
public class CannyPlaybackActivity extends AppCompatActivity {
    RecyclerView mListView;
    CannyListView mList;
    CannyAudioAdapter mAdapter;
    /**
     * Replaced with a new instance on every resume; the remove handler scrolls it back to the
     * first position.
     */
    VarColumnGridLayoutManager mGridManager = null;
    ListPopupWindow mMenu;
    ImageButton mIcon, mMenuButton, mShuffleBtn, mRptBtn, mPlayBtn, mNextBtn, mPrevBtn, playServiceButton;
    TextView mTitleTab, mArtistTab, mAlbumTab, mPosition, mDuration, songServiceName;
    Toolbar mToolView;
    CannyPlaybackService playbackService;
    ImageView mAlbumArt;
    Intent mIntent;
    View mReferenceView;
    Context mContext;
    Dialog addDialog, error, addSongs;
    PopupWindow removepop;
    SlidingUpPanelLayout slidingLayout;
    /**
     * Turned on by removeSelectionClick, which also makes every list item selectable; turned off
     * by the remove and cancel handlers of the popup.
     */
    public boolean selectionMode=false;
    /**
     * Running total of vertical scroll since the last reset, in pixels.
     */
    int mScrolldy;
    LinearLayout serviceTab;
    /**
     * Set only once onServiceConnected has run, not when bindService is called; cleared in onPause
     * and when the service reports it is closing.
     */
    boolean isServiceBinded = false;
    SeekBar mseekBar;
    ServiceConnection playbackCon;
    private StringBuffer time;
    /**
     * pause starts true, so the seek thread sleeps on the monitor until play, a seek, a skip or a
     * service broadcast wakes it.
     */
    public boolean pause = true, shuffle = false;
    /**
     * 0, 1 or 2; the repeat button steps 0 to 2 to 1 and back to 0, and a broadcast can set it
     * directly.
     */
    public int repeat = 0;
    Handler mHandler;
    String mServiceTabName;
    String mServiceTabSong;
    String mServiceTabPlist;
    /**
     * Compared with the current song id; album text and art are reloaded only when the two differ,
     * and the id is then copied here.
     */
    String prevServiceTabSong = "*";
    CannyListView.ItemType mServiceTabType;
    View.OnClickListener playButtonListener;
    /**
     * duration holds the service's current length as read by the seek thread; seek math multiplies
     * by it, so it stays 0 and every computed seek target is 0 until the first poll.
     */
    int seekPos = 0, duration = 0;

    /**
     * Starts at Integer.MAX_VALUE so that dividing the bar's values by it before the first poll
     * gives 0, e.g. 1000 / 2147483647 = 0, and both time labels read zero.
     */
    int clockRate = Integer.MAX_VALUE;
    /**
     * Lock and wait/notify object shared by the UI thread, the receiver and the seek thread; it
     * guards the pause and seek flags below.
     */
    Object seekbarMonitor = new Object();
    boolean isSeekTouched = false;
    /**
     * isSeek false tells the seek thread to quit; setSeek asks for one poll even while paused;
     * startSeek makes a new thread wait on its first pass.
     */
    boolean isSeek = true, setSeek = false, startSeek = true;
    /** The seek thread of the latest resume; an older one still running quits on its next pass. */
    volatile Thread mSeekBarUpdate;

    private AdView mAdView;

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById below, or every lookup returns null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio_material);
        // The ads SDK is started before the banner below asks for its first ad.
        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        mAdView = (AdView) findViewById(R.id.ad_view_audio);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        boolean isGranted = true;
        mContext = this;
        mIntent = getIntent();
        mToolView = (Toolbar) findViewById(R.id.audio_toolbar);
        mListView = (RecyclerView) findViewById(R.id.audio_listview);
        serviceTab = (LinearLayout) findViewById(R.id.audio_tab);
        setSupportActionBar(mToolView);

        // With a translucent status bar the content runs under it, so the toolbar is padded down
        // by the status bar's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
        }

        // Runtime checks only apply from API 23 up; on older releases the permissions were granted
        // at install time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                isGranted = false;

            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
                isGranted = false;
        }

        // If either permission is missing, the permission screen opens and this activity finishes;
        // finishing inside onCreate makes Android go straight to onDestroy, so onResume does not
        // run.
        if (!isGranted) {
            final Intent mIntent = new Intent(this, CannyPermissionActivity.class);
            mIntent.putExtra("rdwronly", true);
            startActivity(mIntent);
            this.finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The drop-down menu is closed on back whatever else happens.
        if (mMenu != null && mMenu.isShowing())
            mMenu.dismiss();

        // selectionMode is true while playlists are being picked for removal, and back then cancels
        // that mode instead of leaving.
        if (selectionMode) {
            // In selection mode back only acts while the remove popup is showing; it then behaves
            // like that popup's cancel button.
            if (removepop != null && removepop.isShowing()) {
                new cancelButtonClick().onClick(null);
            }
        } else {
            // First back collapses an open panel; back with the panel collapsed opens the home
            // screen, clears activities above it and finishes this one.
            if (!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED))
                slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            else {
                Intent homeIntent = new Intent(mContext, CannyHomeActivity.class);
                homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(homeIntent);
                finish();
            }
        }
    }

    @Override
    protected void onStop() {
        // Every popup and dialog is dismissed so none stays attached to the stopped activity's
        // window. The remove popup is closed as its cancel button does, so selection mode ends
        // with it.
        super.onStop();
        if (mMenu != null && mMenu.isShowing())
            mMenu.dismiss();

        if (removepop != null && removepop.isShowing())
            new cancelButtonClick().onClick(null);

        if (error != null && error.isShowing())
            error.dismiss();

        if (addDialog != null && addDialog.isShowing())
            addDialog.dismiss();

        if (addSongs != null && addSongs.isShowing()) {
            addSongs.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }


    @Override
    protected void onDestroy() {
        // The banner is released before the activity goes away.
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }

        // Views, the menu, the add dialog and the remove popup are looked up or rebuilt on every
        // resume, so older instances are replaced.
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout_main);
        playServiceButton = (ImageButton) serviceTab.findViewById(R.id.play_audio_btn_rnd);
        songServiceName = (TextView) serviceTab.findViewById(R.id.play_audio_name);
        mIcon = (ImageButton) serviceTab.findViewById(R.id.play_audio_list);
        mMenuButton = (ImageButton) findViewById(R.id.menu_img_button);
        mMenu = getMenuView(mContext);
        // Building this dialog also builds a new invalid-name error dialog and stores it in error.
        addDialog = createEditTextWindow(mContext, "Add Playlist");
        removepop = getRemovePlaylistPopup(mContext);

        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onClick(View view) {
                // Width is in pixels; from KitKat the menu hangs from the toolbar at its end and
                // bottom, and before that from the menu button.
                mMenu.setWidth(400);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mMenu.setAnchorView(mToolView);
                    mMenu.setDropDownGravity(Gravity.END | Gravity.BOTTOM);
                } else {
                    mMenu.setAnchorView(mMenuButton);
                }
                mMenu.setOnItemClickListener(new clickMenuItem());
                mMenu.show();
            }
        });

        // The cursor is closed right after the list is built from it; if the query or build
        // throws, mList keeps whatever it held before.
        Cursor cursor;
        try {
            cursor = CannyPlaylistUtils.querySyncedCandyPlaylists(this);
            mList = new CannyListView(this, CannyListView.ItemType.PLAYLIST, cursor);
            cursor.close();
        } catch (Exception e) {
        }

        mReferenceView = findViewById(R.id.audio_reference);
        // 150 dp is converted to pixels for this screen, e.g. 300 px at density 2.0, and passed
        // with 0 and the reference view.
        mGridManager = new VarColumnGridLayoutManager(this, (int) TypedValue.
                applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150.0F, getResources().
                        getDisplayMetrics()), 0, mReferenceView);
        mListView.setLayoutManager(mGridManager);
        mAdapter = new CannyAudioAdapter(this, mList);
        mListView.setAdapter(mAdapter);
        mTitleTab = (TextView)findViewById(R.id.main_name_tab);
        mAlbumArt = (ImageView) findViewById(R.id.main_song_art);
        mArtistTab = (TextView)findViewById(R.id.main_artist_tab);
        mAlbumTab = (TextView)findViewById(R.id.main_album_tab);

        mListView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The reference view moves opposite to the scroll. mScrolldy keeps the total, reset
                // on resume and after a removal.
                scrollColoredViewParallax(dy);
                mScrolldy += dy;
            }

            private void scrollColoredViewParallax(int dy) {
                // Scrolling down 40 px lowers the translation by 40, so the header moves up by as
                // much as the content.
                mReferenceView.setTranslationY(mReferenceView.getTranslationY() - dy);
            }
        });

        // A long press on any item enters removal selection, or re-shows its popup if already in
        // it.
        mAdapter.setOnItemLongClickListener(new CannyAudioAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View itemView, int position) {
                removeSelectionClick();
            }
        });

        // Outside selection mode, position 0 opens the all-songs browser and every other position
        // opens a playlist browser; both get the item's name and id and this activity finishes.
        mAdapter.setOnItemClickListener(new CannyAudioAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (!selectionMode) {
                    if (position == 0) {
                        final Intent audbrowserIntent = new Intent(mContext, CannyAudioAllActivity.class);
                        audbrowserIntent.putExtra("id", "INTENT_LIST_ALL");
                        audbrowserIntent.putExtra("plst_name", mList.list.get(position).getName());
                        audbrowserIntent.putExtra("plst_id", mList.list.get(position).getItem());
                        mContext.startActivity(audbrowserIntent);
                        finish();
                    } else {
                        final Intent audbrowserIntent = new Intent(mContext, CannyAudioActivity.class);
                        audbrowserIntent.putExtra("id", "INTENT_LIST_PLST");
                        audbrowserIntent.putExtra("plst_name", mList.list.get(position).getName());
                        audbrowserIntent.putExtra("plst_id", mList.list.get(position).getItem());
                        mContext.startActivity(audbrowserIntent);
                        finish();
                    }
                }
            }
        });

        playbackCon = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service is in this process, so its binder is cast to the local binder type
                // to get the service object.
                CannyPlaybackService.LocalPlaybackBinder localBinder = (CannyPlaybackService.LocalPlaybackBinder) binder;
                playbackService = localBinder.getService();
                isServiceBinded = true;
            }
        };

        // Shared by the panel's round button and the main play button; it flips between playing
        // and paused.
        playButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pause) {
                    // mIcon is invisible only while the panel is collapsed, and only then does the
                    // round button show a play or pause icon.
                    if (mIcon.getVisibility() == View.INVISIBLE)
                        playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                    playbackService.pauseCurrentFile(false);
                    // Resuming must wake the seek thread, which is waiting because pause was true;
                    // pausing needs no notify, since the thread sees pause on its next pass and
                    // waits again.
                    synchronized (seekbarMonitor) {
                        pause = false;
                        seekbarMonitor.notify();
                    }
                } else {
                    if (mIcon.getVisibility() == View.INVISIBLE)
                        playServiceButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    mPlayBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    playbackService.pauseCurrentFile(true);
                    pause = true;
                }
            }
        };
        playServiceButton.setOnClickListener(playButtonListener);
        slidingLayout.setPanelSlideListener(onSlideListener());

        // The list button shows only while the panel is expanded and opens the browser for
        // whatever the service is playing from.
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String intentType;
                final Intent audbrowserIntent;
                // PLAYLIST, ALBUM and ARTIST map to their own list ids and any other type maps to
                // "INTENT_LIST_ALL"; only type ALL opens the all-songs activity.
                if (mServiceTabType.equals(CannyListView.ItemType.PLAYLIST))
                    intentType = "INTENT_LIST_PLST";
                else if (mServiceTabType.equals(CannyListView.ItemType.ALBUM))
                    intentType = "INTENT_LIST_ALBUM";
                else if (mServiceTabType.equals(CannyListView.ItemType.ARTIST))
                    intentType = "INTENT_LIST_ARTIST";
                else
                    intentType = "INTENT_LIST_ALL";

                if (!mServiceTabType.equals(CannyListView.ItemType.ALL))
                    audbrowserIntent = new Intent(mContext, CannyAudioActivity.class);
                else
                    audbrowserIntent = new Intent(mContext, CannyAudioAllActivity.class);
                audbrowserIntent.putExtra("id", intentType);
                audbrowserIntent.putExtra("plst_name", mServiceTabName);
                audbrowserIntent.putExtra("plst_id", mServiceTabPlist);
                mContext.startActivity(audbrowserIntent);
                finish();
            }
        });

        //This Activty Buttons
        mShuffleBtn = (ImageButton) findViewById(R.id.main_shuffle_btn_audio);
        // Sends the service an "ACTIVE" play request for the current list and song with the
        // shuffle flag inverted; the shuffle field itself only changes when the service broadcasts
        // it back.
        mShuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setAction("ACTIVE");
                i.putExtra("ITEM", mServiceTabType.ordinal());
                i.putExtra("listId", mServiceTabPlist);
                i.putExtra("songId", mServiceTabSong);
                i.putExtra("filename", mServiceTabName);
                i.putExtra("pause", false);
                i.putExtra("shuffle", !shuffle );
                playbackService.submitIntentPlay(i);
                // Playing is forced on, and the seek thread is woken to resume polling.
                synchronized (seekbarMonitor) {
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });

        mRptBtn = (ImageButton) findViewById(R.id.main_repeat_btn_audio);
        mRptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order is 0 to 2 to 1 to 0, e.g. from 0 one press gives 2 (whole-list repeat
                // icon), another gives 1 (repeat-one icon), another gives 0.
                switch (repeat) {
                    case 0:
                        repeat = 2;
                        playbackService.setRepeatList(2);
                        mRptBtn.setImageResource(R.drawable.ic_repeat_black_24dp_enable);
                        break;
                    case 1:
                        repeat = 0;
                        playbackService.setRepeatList(0);
                        mRptBtn.setImageResource(R.drawable.ic_vertical_align_top_black_24dp);
                        break;
                    case 2:
                        repeat = 1;
                        playbackService.setRepeatList(1);
                        mRptBtn.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                        break;
                }
            }
        });

        mPlayBtn = (ImageButton) findViewById(R.id.main_play_audio_btn_rnd);
        mPlayBtn.setOnClickListener(playButtonListener);

        mNextBtn = (ImageButton) findViewById(R.id.main_next_audio_btn_rnd);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping also unpauses playback and wakes the seek thread so the bar follows the
                // new song.
                playbackService.gotoNextSong();
                playbackService.pauseCurrentFile(false);
                synchronized (seekbarMonitor) {
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });

        mPrevBtn = (ImageButton) findViewById(R.id.main_prev_audio_btn_rnd);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as next but moving back one song.
                playbackService.gotoPrevSong();
                playbackService.pauseCurrentFile(false);
                synchronized (seekbarMonitor) {
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });

        mseekBar = (SeekBar) findViewById(R.id.main_seek_audio_bar);
        // 1000 is only a starting maximum; the seek thread resets it to clockRate times the
        // duration on its first poll.
        mseekBar.setMax(1000);
        mseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // position holds the latest dragged progress; prevDuration and prevPosition cache the
            // last shown values so labels are only rewritten when they change.
            int position = 0, prevDuration = -1, prevPosition = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The thread sets max to clockRate * duration, so dividing by clockRate gives the
                // duration and position in service units, e.g. clockRate 10 and duration 200 give
                // max 2000, and progress 750 gives p = 75.
                int d = seekBar.getMax() / clockRate, p = seekBar.getProgress() / clockRate;

                // A drag marks isSeekTouched under the lock so the seek thread stops overwriting
                // progress, then seeks live with false.
                if (fromUser) {
                    synchronized (seekbarMonitor) {
                        isSeekTouched = true;
                        this.position = progress;
                    }
                    if (prevDuration != d || prevPosition != p) {
                        mPosition.setText(CannyPlaylistUtils.getTimefromSec(p, time));
                        mDuration.setText(CannyPlaylistUtils.getTimefromSec(d, time));
                        prevDuration = d;
                        prevPosition = p;
                    }
                    // Because max equals clockRate * duration, this equals the progress, e.g. 750
                    // * 200 * 10 / 2000 = 750; while duration is still 0 it is 0.
                    Double len = (double) position * duration * clockRate / seekBar.getMax();
                    playbackService.seekpos(len.intValue(), false);
                } else if (prevDuration != d || (prevPosition != p && !isSeekTouched)) {
                    mPosition.setText(CannyPlaylistUtils.getTimefromSec(p, time));
                    mDuration.setText(CannyPlaylistUtils.getTimefromSec(d, time));
                    prevDuration = d;
                    prevPosition = p;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Labels are refreshed once more for the position where the thumb was released.
                int d = seekBar.getMax() / clockRate, p = seekBar.getProgress() / clockRate;
                if (prevDuration != d || prevPosition != p) {
                    mPosition.setText(CannyPlaylistUtils.getTimefromSec(p, time));
                    mDuration.setText(CannyPlaylistUtils.getTimefromSec(d, time));
                    prevDuration = d;
                    prevPosition = p;
                }
                // Final seek where the thumb was let go, passed with true. The seek thread is then
                // woken and clears isSeekTouched, so the service clock drives the bar again.
                Double len = (double) seekBar.getProgress() * duration * clockRate / seekBar.getMax();
                playbackService.seekpos(len.intValue(), true);
                synchronized (seekbarMonitor) {
                    isSeek = true;
                    isSeekTouched = false;
                    seekbarMonitor.notify();
                }
            }
        });

        mDuration = (TextView) findViewById(R.id.main_duration_time);
        mPosition = (TextView) findViewById(R.id.main_elapsed_time);
        // The new adapter shows the list from the top, so the scroll total starts again at 0 and
        // the header goes back to its place.
        mScrolldy = 0;
        mReferenceView.setTranslationY(-mScrolldy);


        // The service is started as well as bound, so it keeps running after onPause unbinds; it
        // gets the "PASSIVE" action.
        if (!isServiceBinded) {
            Intent playbackIntent = new Intent(this, CannyPlaybackService.class);
            playbackIntent.setAction("PASSIVE");
            this.startService(playbackIntent);
            this.bindService(playbackIntent, playbackCon, Context.BIND_AUTO_CREATE);
        }
        // Unregistered in onPause, so broadcasts are only handled while the activity is resumed.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mMessageReceiver, new IntentFilter("playback-event"));

        // startSeek makes the new thread wait on its first pass until a play, seek, skip or
        // broadcast wakes it; assigning mSeekBarUpdate makes any older thread exit.
        isSeek = true;
        startSeek = true;
        mHandler = new Handler();
        mSeekBarUpdate = new Thread(new SeekBarRunnable());
        mSeekBarUpdate.start();
    }


    @Override
    protected void onPause() {
        // The banner is paused before the activity itself pauses.
        if (mAdView != null) {
            mAdView.pause();
        }

        super.onPause();
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(mMessageReceiver);

        // Clearing isSeek and notifying wakes a waiting seek thread so it exits; a sleeping one
        // exits on its next pass.
        synchronized (seekbarMonitor) {
            isSeek = false;
            seekbarMonitor.notify();
        }
        // The service is told it is unbound before unbindService, and the reference is then
        // dropped.
        if (isServiceBinded) {
            isServiceBinded = false;
            playbackService.setServiceUnBinded();
            this.unbindService(playbackCon);
            playbackService = null;
        }
    }


    /**
     * Polls the service clock every 500 ms while playing and moves the bar from a background
     * thread; it waits on seekbarMonitor while paused.
     */
    private class SeekBarRunnable implements Runnable {
        @Override
        public void run() {

            long durationLong;
            int clockPos, durationInt, m, pi;
            Double p;
            mainThread:
            while (true) {
                synchronized (seekbarMonitor) {
                    // Waits if paused with no one-shot poll requested, or on the first pass; only
                    // the current thread waits, and it does not recheck the condition after
                    // waking.
                    if (((pause && !setSeek) || startSeek) && Thread.currentThread() == mSeekBarUpdate) {
                        try {
                            startSeek = false;
                            seekbarMonitor.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The one-shot poll request is used up, whether or not the poll below happens.
                    setSeek = false;
                    // Exits when onPause cleared isSeek or a newer resume replaced this thread.
                    if (!isSeek || Thread.currentThread() != mSeekBarUpdate)
                        break mainThread;
                    // Without a bound service nothing is read, and the loop goes straight back to
                    // the top, skipping the sleep.
                    if (!isServiceBinded)
                        continue;

                    clockRate = playbackService.getClockRate();
                    clockPos = playbackService.mAudioClock;
                    durationLong = playbackService.duration_current;
                    // While the thumb is held, the bar and stored position are left as the user
                    // set them.
                    if (!isSeekTouched) {
                        seekPos = clockPos;
                        durationInt = (int) durationLong;
                        duration = durationInt;

                        // Max becomes clockRate * duration, e.g. 10 * 200 = 2000, so one progress
                        // step equals one clock tick.
                        if ((clockRate * durationInt) != mseekBar.getMax())
                            mseekBar.setMax(clockRate * durationInt);

                        m = mseekBar.getMax();
                        // With max matching, this gives back clockPos, e.g. 750 / 2000 * 2000 =
                        // 750; with duration 0 it is NaN and intValue gives 0.
                        p = ((double) clockPos / (clockRate * durationInt)) * m;
                        pi = p.intValue();
                        mseekBar.setProgress(pi);
                    }
                }

                try {
                    // Sleeps outside the lock so the UI thread and receiver can take it meanwhile.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a three-row drop-down of title and icon; the row order must match the positions
     * handled in clickMenuItem.
     */
    public ListPopupWindow getMenuView(Context c) {
        final String[] options = new String[]{"Add Playlist", "Remove Playlist", "Cancel"};
        final int[] icons = new int[]{R.drawable.ic_playlist_add_black_24dp,
                R.drawable.ic_playlist_remove_black_24dp, R.drawable.ic_close_black_24dpxx};

        List<HashMap<String, Object>> menu = new ArrayList<HashMap<String, Object>>();
        int i = 0;
        for (String s : options) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("title", s);
            // icons is indexed in step with options, so the two arrays must stay the same length
            // and order.
            map.put("icon", icons[i++]);
            menu.add(map);
        }

        ListPopupWindow menupop = new ListPopupWindow(c);
        ListAdapter adapter = new SimpleAdapter(c, menu, R.layout.dropmenu_list_item,
                new String[]{"title", "icon"}, new int[]{R.id.dropmenu_list_text,
                R.id.dropmenu_list_icon});
        menupop.setAdapter(adapter);

        return menupop;
    }

    private class clickMenuItem implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mMenu.dismiss();
            // 0 opens the add dialog, 1 starts removal selection; 2, Cancel, only closes the menu.
            switch (position) {
                case 0:
                    addDialog.show();
                    break;
                case 1:
                    removeSelectionClick();
                    break;
            }
        }
    }

    /**
     * The first call makes items selectable, locks the menu button and enters selection mode;
     * later calls only re-show the popup.
     */
    @SuppressLint("RtlHardcoded")
    public void removeSelectionClick() {
        if (!selectionMode) {
            mMenuButton.setClickable(false);

            for (CannyListView.Items i: mList.list)
                i.setSelectable(true);

            mAdapter.notifyDataSetChanged();
            selectionMode = true;
        }
        // The popup takes the service tab's size and its position in the window, so it covers the
        // tab exactly.
        removepop.setWidth(serviceTab.getWidth());
        removepop.setHeight(serviceTab.getHeight());
        int [] location = new int[2];
        serviceTab.getLocationInWindow(location);
        removepop.showAtLocation(serviceTab, Gravity.LEFT | Gravity.TOP,
                location[0], location[1]);
    }

    /**
     * Inflates the two-button remove bar; the popup has no size until removeSelectionClick sets
     * it.
     */
    public PopupWindow getRemovePlaylistPopup(Context c)
    {
        LayoutInflater pup_inflate = (LayoutInflater) c.getSystemService(c.LAYOUT_INFLATER_SERVICE);
        View ll_opts = pup_inflate.inflate(R.layout.opts_popup, (ViewGroup) ((Activity) c).findViewById(R.id.pop_opt));
        ImageButton opts_pop = (ImageButton) ll_opts.findViewById(R.id.pop_opt_btn);
        TextView opts_tv = (TextView) ll_opts.findViewById(R.id.pop_opt_txt);
        ImageButton cancel_pop = (ImageButton) ll_opts.findViewById(R.id.pop_cancel_btn);
        TextView cancel_tv = (TextView) ll_opts.findViewById(R.id.pop_cancel_txt);
        PopupWindow removePopup = new PopupWindow(ll_opts);
        opts_pop.setImageResource(R.drawable.ic_delete_black_24dp);
        opts_tv.setText("Remove");
        cancel_pop.setImageResource(R.drawable.ic_close_white_24dp);
        cancel_tv.setText("Cancel");
        opts_pop.setOnClickListener(new removeButtonClick());
        cancel_pop.setOnClickListener(new cancelButtonClick());

        return removePopup;
    }

    /**
     * Removes every checked playlist, reloads the list from a fresh query, leaves selection mode
     * and resets the scroll and header to the top.
     */
    private class removeButtonClick implements View.OnClickListener{
        @Override
        public void onClick(View v)
        {
            for (CannyListView.Items i: mList.list) {
                if (i.isChecked())
                    CannyPlaylistUtils.removeCandyPlayList(mContext, i.getItem());
            }
            selectionMode = false;
            Cursor cursor = CannyPlaylistUtils.querySyncedCandyPlaylists(mContext);
            mList.updateCandyListView(mContext, CannyListView.ItemType.PLAYLIST, cursor);
            cursor.close();

            mAdapter.notifyDataSetChanged();
            if (removepop.isShowing())
                removepop.dismiss();
            mMenuButton.setClickable(true);
            // The list has changed, so the view returns to the first item and the header and
            // scroll total go back to 0.
            mGridManager.scrollToPosition(0);
            mReferenceView.setTranslationY(0.0F);
            mScrolldy = 0;
        }
    }

    /**
     * Called with a null view from back and onStop as well as from the button; it unchecks and
     * locks every item again.
     */
    private class cancelButtonClick implements View.OnClickListener{
        @Override
        public void onClick(View v)
        {
            if(selectionMode) {
                for (CannyListView.Items i: mList.list) {
                    i.setSelectable(false);
                    i.setChecked(false);
                }
                selectionMode = false;
            }
            mAdapter.notifyDataSetChanged();
            // The menu button is re-enabled only when a showing popup is closed.
            if (removepop.isShowing()) {
                removepop.dismiss();
                mMenuButton.setClickable(true);
            }
        }
    }

    /**
     * Builds the name-entry dialog and, as a side effect, a new invalid-name error dialog kept in
     * error.
     */
    public Dialog createEditTextWindow(Context c, String title) {
        final Dialog d = new Dialog(c);
        error = CannyFileUtils.createExceptionWindow(mContext, "Invalid Name", "Playlist name not supported.", "OK");

        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.textview_dialog);
        // Full width and a transparent window background, so only the layout's own shape shows.
        d.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tv_title = (TextView)d.findViewById(R.id.tvdialog_txt);
        tv_title.setText(title);
        ImageView iv = (ImageView) d.findViewById(R.id.tvdialog_img);
        iv.setImageDrawable(c.getResources().getDrawable(R.drawable.ic_playlist_add_white_24dp));
        Button okBtn = (Button) d.findViewById(R.id.btnok);
        Button cancelBtn = (Button) d.findViewById(R.id.btncancel);

        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                EditText et = (EditText) d.findViewById(R.id.tvdialog_etxt);
                String plst_name = et.getText().toString();
                // A valid name is inserted; with a returned id, the list is reloaded and an
                // add-songs window for that id opens. An invalid name or a null id falls through
                // to the error dialog.
                if(isValidPlaylistName(plst_name)) {
                    String id = CannyPlaylistUtils.insertCandyPlaylists(c, plst_name, null);
                    if (id != null) {
                        addSongs = CannyFileUtils.createSongListWindow(mContext, "Add Songs", id, null, null);
                        Cursor cursor = CannyPlaylistUtils.querySyncedCandyPlaylists(mContext);
                        mList.updateCandyListView(mContext, CannyListView.ItemType.PLAYLIST, cursor);
                        mAdapter.notifyDataSetChanged();
                        cursor.close();
                        d.cancel();
                        addSongs.show();
                        return;
                    }
                }
                d.cancel();
                error.show();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                d.cancel();
            }
        });

        return d;
    }

    /**
     * Rejects an empty name, a leading space or any character from cs, e.g. "Road Trip" passes, "
     * Mix" and "a/b" fail; trailing spaces pass.
     */
    public boolean isValidPlaylistName(String name) {
        boolean status = true;
        final CharSequence cs = "~`!@#$%^&*()+=<>?:\"{}|,/;'[]\\";
        if (name.length() > 0) {
            if (name.startsWith(" "))
                status = false;
        } else
            status = false;

        // Each character is tested alone, and the loop stops at the first one found.
        for (int i = 0; i < cs.length() && status; i++)
            if (name.contains(cs.subSequence(i, i + 1)))
                status = false;

        return status;
    }

    /**
     * Restyles the service tab as the panel moves: a small play tab when collapsed and a header
     * with the list button when expanded.
     */
    private SlidingUpPanelLayout.PanelSlideListener onSlideListener() {
        return new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                serviceTab.setBackgroundColor(getResources().getColor(R.color.ColorPrimary));
                // During any slide the panel is 60 dp tall with no top padding, matching the
                // collapsed look.
                slidingLayout.setPanelHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, getResources().getDisplayMetrics()));
                serviceTab.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Both states get the round background; only the icon differs, following pause.
                if (pause) {
                    playServiceButton.setBackgroundResource(R.drawable.plain_ellipse_button);
                    playServiceButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                } else {
                    playServiceButton.setBackgroundResource(R.drawable.plain_ellipse_button);
                    playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                }

                serviceTab.setBackgroundColor(getResources().getColor(R.color.ColorPrimary));
                // Collapsing gives the round button its play toggle back; expanding removes it.
                playServiceButton.setOnClickListener(playButtonListener);
                mIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPanelExpanded(View panel) {
                // On KitKat and later the expanded header reaches under the translucent status
                // bar, so it is taller by that bar and padded down by it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    slidingLayout.setPanelHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, getResources().getDisplayMetrics()) + CannyApp.getInstance().getStatusBarHeight());
                } else {
                    slidingLayout.setPanelHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60.0f, getResources().getDisplayMetrics()));
                }

                serviceTab.setBackgroundColor(getResources().getColor(R.color.ColorPrimaryDark));
                serviceTab.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
                playServiceButton.setBackgroundResource(0);
                playServiceButton.setImageResource(R.drawable.ic_audiotrack_black_24dp);
                playServiceButton.setOnClickListener(null);
                mIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        };
    }


    /**
     * Never started as a thread; it is only posted to mHandler, so run() executes on the main
     * thread, which may touch views.
     */
    Thread mServiceTabUpdate = new Thread(new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                // For a single song or video the panel is collapsed and locked, and only the name
                // and button icons are refreshed.
                if (mServiceTabType.equals(CannyListView.ItemType.SONG) ||
                        mServiceTabType.equals(CannyListView.ItemType.VIDEO)) {
                    if (!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED))
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    slidingLayout.setTouchEnabled(false);
                    songServiceName.setText(mServiceTabName);
                    if (pause) {
                        mPlayBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED))
                            playServiceButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    } else {
                        mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                        if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED))
                            playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    }
                } else {
                    slidingLayout.setTouchEnabled(true);
                    // For lists, the current song's media-store row supplies the name, album,
                    // artist, file path and album key.
                    Cursor cursor = CannyPlaylistUtils.getMusicDetails(mContext, mServiceTabSong);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            songServiceName.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
                            if (pause) {
                                mPlayBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                                if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED))
                                    playServiceButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                            } else {
                                mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                                if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED))
                                    playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                            }

                            mTitleTab.setText("PLAYING FROM : " + mServiceTabName);
                            switch (repeat) {
                                case 0:
                                    mRptBtn.setImageResource(R.drawable.ic_vertical_align_top_black_24dp);
                                    break;

                                case 1:
                                    mRptBtn.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                                    break;

                                case 2:
                                    mRptBtn.setImageResource(R.drawable.ic_repeat_black_24dp_enable);
                                    break;
                            }

                            if (shuffle) {
                                mShuffleBtn.getDrawable().clearColorFilter();
                                mShuffleBtn.getDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,
                                        R.color.ColorPrimary), PorterDuff.Mode.MULTIPLY));
                            } else {
                                mShuffleBtn.getDrawable().clearColorFilter();
                                mShuffleBtn.getDrawable().setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext,
                                        R.color.ColorPrimaryLight), PorterDuff.Mode.MULTIPLY) );
                            }

                            // Album, artist and art are reloaded only when the song changes; art
                            // comes from the file's embedded picture, then the album key, then one
                            // of two drawables picked at random.
                            if (!prevServiceTabSong.equals(mServiceTabSong)) {
                                prevServiceTabSong = new String(mServiceTabSong);
                                mAlbumTab.setText("ALBUM : " + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                                mArtistTab.setText("ARTIST : " + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                InputStream stream;
                                mmr.setDataSource(path);
                                byte[] artBytes = mmr.getEmbeddedPicture();
                                try {
                                    mmr.release();
                                } catch (IOException e) {
                                }
                                Bitmap art = null;
                                if (artBytes != null) {
                                    stream = new ByteArrayInputStream(artBytes);
                                    art = BitmapFactory.decodeStream(stream);
                                }

                                if (art == null) {
                                    art = CannyPlaylistUtils.getAlbumArt(mContext, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)), false);
                                }

                                if (art != null)
                                    mAlbumArt.setImageBitmap(art);
                                else {
                                    int[] phots = new int[]{R.drawable.abc_ab_share_pack_mtrl_alpha, R.drawable.abc_btn_borderless_material};
                                    Random r = new Random();
                                    int i = r.nextInt(phots.length);
                                    mAlbumArt.setImageResource(phots[i]);
                                }
                            }
                        }
                        cursor.close();
                    }
                }
            }
        }
    });

    /**
     * Handles three broadcasts: a new service state, the service closing, or a playback error.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("service_tab_song")) {
                mServiceTabName = intent.getStringExtra("service_tab_name");
                mServiceTabSong = intent.getStringExtra("service_tab_song");
                mServiceTabPlist = intent.getStringExtra("service_tab_plistid");
                // The type arrives as an enum ordinal, 0 if missing, so the service and
                // CannyListView.ItemType must keep the same order.
                mServiceTabType = CannyListView.ItemType.values()[intent.getIntExtra("service_tab_type", 0)];
                shuffle = intent.getBooleanExtra("service_tab_shuffle", false);
                // setSeek forces one poll even when paused, so the bar jumps to the new state; the
                // notify wakes a waiting thread.
                synchronized (seekbarMonitor) {
                    isSeek = true;
                    setSeek = true;
                    pause = intent.getBooleanExtra("service_is_pause", false);
                    seekbarMonitor.notify();
                }
                repeat = intent.getIntExtra("service_tab_repeat", 0);
                // View updates run on the main thread through the handler.
                mHandler.post(mServiceTabUpdate);

            } else if (intent.hasExtra("isclosing")) {
                // On close, the activity unbinds and shuts the service down; the reference is
                // cleared under the lock the seek thread holds while polling.
                if (isServiceBinded) {
                    isServiceBinded = false;
                    playbackService.setServiceUnBinded();
                    unbindService(playbackCon);
                    playbackService.closeService();
                    playbackService.releaseService();
                    playbackService.stopSelf();
                    synchronized (seekbarMonitor) {
                        playbackService = null;
                    }
                }
                // A non-cancelable dialog keeps the user here until Close, which finishes the
                // activity.
                closingDialog = CannyFileUtils.createExceptionWindow(mContext, "Error", "No audio files found.", "Close", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closingDialog.dismiss();
                        finish();
                    }
                });
                closingDialog.setCancelable(false);
                closingDialog.show();
            } else if (intent.hasExtra("exception")) {
                Toast.makeText(mContext, "Can't play audio file.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Kept as a field so the dialog's own click listener can dismiss it.
     */
    Dialog closingDialog = null;
}
