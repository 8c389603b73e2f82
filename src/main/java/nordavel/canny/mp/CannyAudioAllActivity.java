/*
 * Shows every audio file, album and artist in a three-tab pager and controls a bound playback
 * service through a slide-up now-playing panel. onResume registers for local "playback-event"
 * broadcasts, starts and binds the service, and launches a fresh seek-bar poller thread; onPause
 * undoes each of these. Each state broadcast copies the service's list, song, type, shuffle,
 * repeat and pause state into fields, re-marks the playing row on the All page, and posts a panel
 * refresh to the main thread. Button and list clicks call the service directly, then wake the
 * poller through seekbarMonitor, the lock it shares with the UI thread for the pause and seek
 * flags.
 */
package nordavel.canny.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import nordavel.canny.mpguis.CannyAudioAdapter;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.mpguis.CannyListView.ItemType;
import nordavel.canny.mpguis.CannyPlaylistAdapter;
import nordavel.canny.mpguis.VarColumnGridLayoutManager;
import nordavel.canny.utils.CannyFileUtils;
import nordavel.canny.utils.CannyPlaylistUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Two threads touch this activity's state: the main thread, which handles broadcasts, clicks and
 * the panel refresh, and a background poller that reads the same flags under seekbarMonitor and
 * moves the seek bar.
 */
public class CannyAudioAllActivity extends AppCompatActivity {

    public boolean selectionMode = false;
    Context mContext;
    Handler mHandler;
    Intent mIntent;
    String mIntentId;
    String mListId;
    String mListName;
    CannyListView.ItemType mType;
    Toolbar mToolView;
    TabLayout tabs;
    CustomPagerAdapter mPagerAdapter;
    /**
     * Starts as "*" so the first song id seen differs from it, which makes mServiceTabUpdate load
     * album, artist and art on its first refresh.
     */
    String prevServiceTabSong = "*";
    SlidingUpPanelLayout slidingLayout;
    /**
     * Becomes true only in onServiceConnected, not when bindService is called, so the poller and
     * the receiver see false until the binder arrives; it is cleared before each unbind.
     */
    boolean isServiceBinded = false;
    View.OnClickListener playButtonListener;
    CannyPlaybackService playbackService;
    ServiceConnection playbackCon;
    ImageButton playServiceButton;
    TextView songServiceName;
    LinearLayout serviceTab;
    int mScrolldy = 0;
    ImageButton mIcon;
    int seekPos = 0;
    int duration = 0;
    /**
     * Clock ticks per duration unit, read from the service. Starting at Integer.MAX_VALUE makes
     * the seek listener's d and p divide to 0 until the poller reads the real rate; for example
     * 1000 / Integer.MAX_VALUE is 0.
     */
    int clockRate = Integer.MAX_VALUE;
    /**
     * Lock and wait/notify object shared by the main thread and the poller; pause, isSeek, setSeek
     * and isSeekTouched change under it, so a waiting poller can be woken right after the change.
     */
    Object seekbarMonitor = new Object();
    /**
     * True while the user drags the thumb; the poller then leaves progress, seekPos and duration
     * alone so it does not fight the drag.
     */
    boolean isSeekTouched = false;
    /**
     * False makes the poller return on its next pass; onPause sets it and notifies so a waiting
     * poller reaches that check.
     */
    boolean isSeek = true;
    /**
     * Set by state broadcasts so the poller makes one pass even while paused, showing the position
     * the service now reports; the poller clears it at the top of every pass.
     */
    boolean setSeek = false;
    boolean startSeek = true;
    /** The poller of the latest resume; an older one still running quits on its next pass. */
    volatile Thread mSeekBarUpdate;
    SeekBar mseekBar;
    ImageButton mShuffleBtn;
    TextView mTitleTab;
    ImageView mAlbumArt;
    TextView mArtistTab;
    TextView mAlbumTab;
    TextView mTitle;
    /**
     * Stays -1 until the first broadcast whose list name is "All"; that loop then leaves it at the
     * list size, and any value other than -1 allows the SONG or VIDEO branch to clear the in-use
     * row.
     */
    int currentSongPos = -1;
    TextView mPosition;
    TextView mDuration;
    ImageButton mRptBtn;
    ImageButton mPlayBtn;
    ImageButton mNextBtn;
    ImageButton mPrevBtn;
    public boolean pause = true;
    public boolean shuffle = false;
    /**
     * Repeat mode 0, 1 or 2, mirrored from broadcasts; the repeat button cycles 0 to 2 to 1 to 0,
     * and mServiceTabUpdate maps each value to an icon.
     */
    public int repeat = 0;
    ViewPager mViewPager;
    boolean isClosing = false;
    /**
     * Holds the latest dialog, from the close notice or a long press, so the dialog's own button
     * can dismiss it.
     */
    Dialog dialog = null;
    private StringBuffer time;
    /**
     * Runs on the main thread for local "playback-event" broadcasts while the activity is resumed;
     * an intent is handled as a state update, a close notice, or a playback error, checked in that
     * order.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // State updates are applied only once the binder has arrived.
            if (intent.hasExtra("service_tab_song") && isServiceBinded) {
                mServiceTabName = intent.getStringExtra("service_tab_name");
                mServiceTabSong = intent.getStringExtra("service_tab_song");
                mServiceTabPlist = intent.getStringExtra("service_tab_plistid");
                // The source type travels as an enum ordinal; a missing extra maps to ordinal 0.
                mServiceTabType = CannyListView.ItemType.values()[intent.getIntExtra("service_tab_type", 0)];
                shuffle = intent.getBooleanExtra("service_tab_shuffle",
                        false);

                // pause and setSeek change under the monitor and notify wakes a waiting poller, so
                // the bar is redrawn once even when the new state is paused.
                synchronized (seekbarMonitor) {
                    isSeek = true;
                    setSeek = true;
                    pause = intent.getBooleanExtra("service_is_pause", false);
                    seekbarMonitor.notify();
                }
                repeat = intent.getIntExtra("service_tab_repeat", 0);
                // When the service plays from the "All" list, every row is walked: the row whose
                // id matches the song is marked in use and shown playing unless paused, and any
                // other row still in use is cleared, each change redrawn by position. Example:
                // rows A, B, C with B in use and song C; B is cleared at 1, C marked at 2, and
                // currentSongPos ends at 3.
                if (mServiceTabName.equals(mListName) && mPagerAdapter.fragment_all != null) {
                    currentSongPos = 0;
                    for (CannyListView.Items i : mPagerAdapter.fragment_all.list_all.list) {
                        if (i.getId().equals(mServiceTabSong)) {
                            i.setUsage(true);
                            if (pause) {
                                i.setPlaying(false);
                            } else {
                                i.setPlaying(true);
                            }
                            mPagerAdapter.fragment_all.mAdapter_all.notifyItemChanged(currentSongPos);
                        } else if (i.getUsage()) {
                            i.setUsage(false);
                            i.setPlaying(false);
                            mPagerAdapter.fragment_all.mAdapter_all.notifyItemChanged(currentSongPos);
                        }

                        currentSongPos++;
                    }
                } else if ((mServiceTabType.equals(CannyListView.ItemType.SONG)
                        || mServiceTabType.equals(CannyListView.ItemType.VIDEO)) && currentSongPos != -1) {
                    int i = 0;
                    for (CannyListView.Items item : mPagerAdapter.fragment_all.list_all.list) {
                        if (item.getUsage()) {
                            item.setUsage(false);
                            item.setPlaying(false);
                            mPagerAdapter.fragment_all.mAdapter_all.notifyItemChanged(i);
                            break;
                        }

                        i++;
                    }
                }

                // mServiceTabUpdate is a Thread used here only as a Runnable: posting it runs its
                // run() on the main thread, where the views may be touched, and the thread itself
                // is not started.
                mHandler.post(mServiceTabUpdate);
            } else if (intent.hasExtra("isclosing")) {
                if (isServiceBinded) {
                    isServiceBinded = false;
                    playbackService.setServiceUnBinded();
                    unbindService(playbackCon);

                    synchronized (seekbarMonitor) {
                        playbackService = null;
                    }
                }

                dialog = CannyFileUtils.createExceptionWindow(mContext, "Error", "No audio files found.",
                        "Close", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                finish();
                            }
                        });
                dialog.show();
            } else if (intent.hasExtra("exception")) {
                Toast.makeText(mContext, "Can't play audio file.", Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Redraws the now-playing bar and panel from the mServiceTab fields and from pause, repeat and
     * shuffle.
     */
    Thread mServiceTabUpdate = new Thread(new Runnable() {
        @Override
        public void run() {
            // Locks this Runnable instance, not seekbarMonitor, so it does not exclude the poller.
            synchronized (this) {
                // SONG and VIDEO sources get only the collapsed bar: the panel is collapsed,
                // dragging is disabled, and the name shown is the source name field.
                if (mServiceTabType.equals(ItemType.SONG) || mServiceTabType.equals(ItemType.VIDEO)) {
                    if (!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                        slidingLayout.setPanelState(PanelState.COLLAPSED);
                    }
                    slidingLayout.setTouchEnabled(false);
                    songServiceName.setText(mServiceTabName);
                    // The round bar button changes only while collapsed, because when expanded it
                    // shows the audiotrack icon set in onPanelExpanded.
                    if (pause) {
                        mPlayBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        if (slidingLayout.getPanelState().equals(PanelState.COLLAPSED)) {
                            playServiceButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        }
                    } else {
                        mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                        if (slidingLayout.getPanelState().equals(PanelState.COLLAPSED)) {
                            playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                        }
                    }
                } else {
                    // Other sources allow expanding; details are looked up by song id, and nothing
                    // in the panel changes when the cursor is null or empty.
                    slidingLayout.setTouchEnabled(true);
                    Cursor c = CannyPlaylistUtils.getMusicDetails(mContext, mServiceTabSong);
                    if (c != null) {
                        if (c.getCount() > 0) {
                            songServiceName.setText(c.getString(c
                                    .getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                            if (pause) {
                                mPlayBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                                if (slidingLayout.getPanelState().equals(
                                        PanelState.COLLAPSED)) {
                                    playServiceButton
                                            .setImageResource(R.drawable.ic_play_arrow_white_24dp);
                                }
                            } else {
                                mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                                if (slidingLayout.getPanelState().equals(
                                        PanelState.COLLAPSED)) {
                                    playServiceButton
                                            .setImageResource(R.drawable.ic_pause_black_24dp);
                                }
                            }

                            mTitleTab.setText("PLAYING FROM : " + mServiceTabName);
                            // Same value-to-icon mapping as the repeat button; any other value
                            // leaves the icon as it was.
                            switch (repeat) {
                                case 0: {
                                    mRptBtn.setImageResource(R.drawable.ic_vertical_align_top_black_24dp);
                                    break;
                                }

                                case 1: {
                                    mRptBtn.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                                    break;
                                }

                                case 2: {
                                    mRptBtn.setImageResource(R.drawable.ic_repeat_black_24dp_enable);
                                    break;
                                }

                                default: {
                                    break;
                                }
                            }

                            // Shuffle on tints the button with ColorPrimary and off with
                            // ColorPrimaryLight, both by multiplying over the drawable.
                            if (shuffle) {
                                mShuffleBtn.getDrawable().clearColorFilter();
                                mShuffleBtn.getDrawable()
                                        .setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.ColorPrimary),
                                                PorterDuff.Mode.MULTIPLY));
                            } else {
                                mShuffleBtn.getDrawable().clearColorFilter();
                                mShuffleBtn.getDrawable()
                                        .setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.ColorPrimaryLight),
                                                PorterDuff.Mode.MULTIPLY));
                            }

                            // Album, artist and art are reloaded only when the song id changes, so
                            // repeated broadcasts for the same song skip reading the file.
                            if (!prevServiceTabSong.equals(mServiceTabSong)) {
                                prevServiceTabSong = new String(mServiceTabSong);
                                mAlbumTab.setText("ALBUM : "
                                        + c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM)));
                                mArtistTab.setText("ARTIST : "
                                        + c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST)));

                                // Embedded cover art from the file at the DATA path is tried
                                // first; the returned byte array stays usable after the retriever
                                // is released.
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                String path = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
                                mmr.setDataSource(path);

                                byte[] art_b = mmr.getEmbeddedPicture();
                                try {
                                    mmr.release();
                                } catch (IOException e) {
                                }
                                Bitmap art = null;
                                // decodeStream returns null for bytes it cannot decode, which also
                                // falls through to the album-art lookup below.
                                if (art_b != null) {
                                    InputStream is = new ByteArrayInputStream(art_b);
                                    art = BitmapFactory.decodeStream(is);
                                }

                                // Fallback order: embedded picture, then art looked up by
                                // ALBUM_KEY, then the bundled default image.
                                if (art == null) {
                                    art = CannyPlaylistUtils
                                            .getAlbumArt(mContext,
                                                    c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_KEY)),
                                                    false);
                                }

                                if (art != null) {
                                    mAlbumArt.setImageBitmap(art);
                                } else {
                                    mAlbumArt.setImageResource(R.drawable.album_art_default);
                                }
                            }
                        }

                        // Closed on every non-null cursor, including an empty one.
                        c.close();
                    }
                }
            }
        }
    });
    String mServiceTabName;
    String mServiceTabSong;
    String mServiceTabPlist;
    ItemType mServiceTabType;
    private AdView mAdView;
    LinearLayout mServiceLayout;
    /**
     * Keeps the bar at 60 dp while moving and when collapsed, and grows it by the status bar
     * height when expanded on KitKat and later, where onCreate makes the status bar translucent.
     */
    private SlidingUpPanelLayout.PanelSlideListener onSlideListener() {
        return new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float v) {
                serviceTab.setBackgroundColor(getResources().getColor(R.color.ColorPrimary));
                // applyDimension converts 60 dp to pixels for the current density; at density 2.0
                // that is 120 px.
                slidingLayout.setPanelHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                serviceTab.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onPanelCollapsed(View view) {
                slidingLayout.setPanelHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                mServiceLayout.setPadding(0, 0, 0, 0);
                if (pause) {
                    playServiceButton.setBackgroundResource(R.drawable.plain_ellipse_button);
                    playServiceButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                } else {
                    playServiceButton.setBackgroundResource(R.drawable.plain_ellipse_button);
                    playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                }
                serviceTab.setBackgroundColor(getResources().getColor(R.color.ColorPrimary));
                playServiceButton.setOnClickListener(playButtonListener);
                mIcon.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPanelExpanded(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    slidingLayout.setPanelHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()) + CannyApp.getInstance().getStatusBarHeight());
                } else {
                    slidingLayout.setPanelHeight((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                }
                serviceTab.setBackgroundColor(getResources().getColor(R.color.ColorPrimaryDark));
                mServiceLayout.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
                playServiceButton.setBackgroundResource(0);
                playServiceButton.setImageResource(R.drawable.ic_audiotrack_black_24dp);
                playServiceButton.setOnClickListener(null);
                mIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPanelAnchored(View view) {

            }

            @Override
            public void onPanelHidden(View view) {

            }
        };
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mIntent = getIntent();
        mListName = "All";
        mType = CannyListView.ItemType.ALL;
        mListId = CannyPlaylistUtils.getCandyPlaylistbyName(mContext, "All");

        setContentView(R.layout.activity_audioall_material);

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        mAdView = (AdView) findViewById(R.id.ad_view_audioall);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        //Toolbar
        mToolView = (Toolbar) findViewById(R.id.audioall_toolbar);
        setSupportActionBar(mToolView);
        // On KitKat and later the status bar is made translucent, so the toolbar is padded down by
        // the status bar height to stay below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
        }

        //PagerAdapter
        mViewPager = (ViewPager) findViewById(R.id.audioall_pager);
        tabs = (TabLayout) findViewById(R.id.audioall_tablayout);
        mServiceLayout = (LinearLayout) findViewById(R.id.audioall_tab);
        mPagerAdapter = new CustomPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // An offscreen limit of 2 with three pages keeps every page's fragment alive, so
        // fragment_all, which the receiver updates, is not destroyed by paging.
        mViewPager.setOffscreenPageLimit(2);
        tabs.setupWithViewPager(mViewPager);

        //Now Playing Tab
        serviceTab = (LinearLayout) findViewById(R.id.audioall_tab);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout_all);
        playServiceButton = (ImageButton) serviceTab.findViewById(R.id.play_audio_btn_rnd);
        songServiceName = (TextView) serviceTab.findViewById(R.id.play_audio_name);
        mIcon = (ImageButton) serviceTab.findViewById(R.id.play_audio_list);
        mTitleTab = (TextView) findViewById(R.id.all_name_tab);
        mAlbumArt = (ImageView) findViewById(R.id.all_song_art);
        mArtistTab = (TextView) findViewById(R.id.all_artist_tab);
        mAlbumTab = (TextView) findViewById(R.id.all_album_tab);

        // The binder is cast to the service's local binder to reach the service object directly;
        // onServiceDisconnected leaves the fields as they are.
        playbackCon = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                CannyPlaybackService.LocalPlaybackBinder abinder = (CannyPlaybackService.LocalPlaybackBinder) binder;
                playbackService = abinder.getService();
                isServiceBinded = true;
            }
        };

        // Toggles pause for both the panel's play button and the bar's round button. Resuming
        // notifies the poller so it leaves its wait; pausing only sets the flag, and the poller
        // waits on its next pass.
        playButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pause) {
                    // mIcon INVISIBLE means the panel is collapsed, the only state in which the
                    // round button shows play or pause.
                    if(mIcon.getVisibility() == View.INVISIBLE)
                        playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                    playbackService.pauseCurrentFile(false);
                    synchronized (seekbarMonitor) {
                        pause = false;
                        seekbarMonitor.notify();
                    }
                } else {
                    if(mIcon.getVisibility() == View.INVISIBLE)
                        playServiceButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    mPlayBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    playbackService.pauseCurrentFile(true);
                    synchronized (seekbarMonitor) {
                        pause = true;
                    }
                }
            }
        };

        playServiceButton.setOnClickListener(playButtonListener);
        slidingLayout.setPanelSlideListener(onSlideListener());
        // Opens the list the service is playing from and finishes this screen: the ALL type
        // reopens this activity, and any other type opens CannyAudioActivity with a matching
        // intent id, SONG and VIDEO falling to INTENT_LIST_ALL.
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent audbrowserIntent;
                String intentType;

                if (mServiceTabType.equals(CannyListView.ItemType.PLAYLIST)) {
                    intentType = "INTENT_LIST_PLST";
                } else if (mServiceTabType.equals(CannyListView.ItemType.ALBUM)) {
                    intentType = "INTENT_LIST_ALBUM";
                } else if (mServiceTabType.equals(CannyListView.ItemType.ARTIST)) {
                    intentType = "INTENT_LIST_ARTIST";
                } else {
                    intentType = "INTENT_LIST_ALL";
                }

                if (!mServiceTabType.equals(ItemType.ALL)) {
                    audbrowserIntent = new Intent(mContext,
                            CannyAudioActivity.class);
                }
                else {
                    audbrowserIntent = new Intent(mContext,
                            CannyAudioAllActivity.class);
                }

                audbrowserIntent.putExtra("id", intentType);
                audbrowserIntent.putExtra("plst_name", mServiceTabName);
                audbrowserIntent.putExtra("plst_id", mServiceTabPlist);
                mContext.startActivity(audbrowserIntent);
                finish();
            }
        });

        mShuffleBtn = (ImageButton) findViewById(R.id.all_shuffle_btn_audio);
        // Restarts the current song through an ACTIVE intent with shuffle inverted. The local
        // shuffle flag is not flipped here; it changes only when a playback-event broadcast
        // carries service_tab_shuffle, after which mServiceTabUpdate redraws the tint.
        mShuffleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("ACTIVE");
                i.putExtra("ITEM", mServiceTabType.ordinal());
                i.putExtra("listId", mServiceTabPlist);
                i.putExtra("songId", mServiceTabSong);
                i.putExtra("filename", mServiceTabName);
                i.putExtra("pause", false);
                i.putExtra("shuffle", !shuffle);
                playbackService.submitIntentPlay(i);

                synchronized(seekbarMonitor) {
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });

        mRptBtn = (ImageButton) findViewById(R.id.all_repeat_btn_audio);
        // Cycles 0 to 2, 2 to 1 and 1 to 0, telling the service each new mode; any other value
        // does nothing until a broadcast replaces it.
        mRptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(repeat) {
                    case 0: {
                        repeat = 2;
                        playbackService.setRepeatList(2);
                        mRptBtn.setImageResource(R.drawable.ic_repeat_black_24dp_enable);
                        break;
                    }
                    case 1: {
                        repeat = 0;
                        playbackService.setRepeatList(0);
                        mRptBtn.setImageResource(R.drawable.ic_vertical_align_top_black_24dp);
                        break;
                    }
                    case 2: {
                        repeat = 1;
                        playbackService.setRepeatList(1);
                        mRptBtn.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                        break;
                    }
                }
            }
        });

        mPlayBtn = (ImageButton) findViewById(R.id.all_play_audio_btn_rnd);
        mPlayBtn.setOnClickListener(playButtonListener);

        mNextBtn = (ImageButton) findViewById(R.id.all_next_audio_btn_rnd);
        // Moves to the next song, unpauses it and wakes the poller so the bar starts tracking the
        // new song.
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackService.gotoNextSong();
                playbackService.pauseCurrentFile(false);
                synchronized(seekbarMonitor){
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });

        // Same as the next button, going back one song instead.
        mPrevBtn = (ImageButton) findViewById(R.id.all_prev_audio_btn_rnd);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playbackService.gotoPrevSong();
                playbackService.pauseCurrentFile(false);
                synchronized(seekbarMonitor){
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });

        mseekBar = (SeekBar) findViewById(R.id.all_seek_audio_bar);
        // Provisional max; the poller resets it to clockRate times duration on its first pass.
        mseekBar.setMax(1000);
        // Converts between bar progress and the service's clock. Once the poller has set max to
        // clockRate times duration, progress counts clock ticks and progress / clockRate is the
        // time shown.
        mseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int prevDuration = -1;
            int prevPosition = -1;

            int position = 0;
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Example: clockRate 10 and duration 200 give max 2000; progress 500 shows 50 of
                // 200. Before the first poll clockRate is Integer.MAX_VALUE, so both d and p are
                // 0.
                int d = bar.getMax() / clockRate;
                int p = bar.getProgress() / clockRate;
                // A user drag sets isSeekTouched so the poller stops overwriting progress, and
                // seeks live with false as the second argument.
                if(fromUser){

                    synchronized(seekbarMonitor){
                        isSeekTouched = true;
                        position = progress;
                    }
                    // Labels are rewritten only when a whole unit changes, so tick-level moves
                    // within one unit do not redraw them.
                    if(prevDuration != d || prevPosition != p){
                        mPosition.setText(CannyPlaylistUtils.getTimefromSec(p, time));
                        mDuration.setText(CannyPlaylistUtils.getTimefromSec(d, time));
                        prevDuration = d;
                        prevPosition = p;
                    }

                    // Scales progress back to clock ticks: 500 * 200 * 10 / 2000 = 500, equal to
                    // progress whenever max equals duration times clockRate.
                    Double len = (double) position * duration * clockRate / bar.getMax();
                    playbackService.seekpos(len.intValue(), false);
                } else {
                    // Changes made by the poller skip position updates while a drag is in
                    // progress, so the label follows the thumb rather than playback.
                    if(prevDuration != d || (prevPosition != p && !isSeekTouched )){
                        mPosition.setText(CannyPlaylistUtils.getTimefromSec(p, time));
                        mDuration.setText(CannyPlaylistUtils.getTimefromSec(d, time));
                        prevDuration = d;
                        prevPosition = p;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                int d = bar.getMax() / clockRate;
                int p = bar.getProgress() / clockRate;
                if(prevDuration != d || prevPosition != p){
                    mPosition.setText(CannyPlaylistUtils.getTimefromSec(p, time));
                    mDuration.setText(CannyPlaylistUtils.getTimefromSec(d, time));
                    prevDuration = d;
                    prevPosition = p;
                }
                // Repeats the seek where the thumb was let go, this time with true, and then
                // wakes the poller so it resumes tracking.
                Double len = (double) bar.getProgress() * duration * clockRate / bar.getMax();
                playbackService.seekpos(len.intValue(), true);
                synchronized(seekbarMonitor){
                    isSeek = true;
                    isSeekTouched = false;
                    seekbarMonitor.notify();
                }
            }
        });

        mDuration = (TextView)findViewById(R.id.all_duration_time);
        mPosition = (TextView)findViewById(R.id.all_elapsed_time);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("playback-event"));

        if (!isServiceBinded) {
            Intent playbackIntent = new Intent(this, CannyPlaybackService.class);
            playbackIntent.setAction("PASSIVE");
            startService(playbackIntent);
            bindService(playbackIntent, playbackCon, BIND_AUTO_CREATE);
        }

        isSeek = true;
        startSeek = true;
        mHandler = new Handler();
        mSeekBarUpdate = new Thread(new SeekBarRunnable());
        mSeekBarUpdate.start();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        synchronized(seekbarMonitor) {
            isSeek = false;
            seekbarMonitor.notify();
        }

        if (isServiceBinded) {
            isServiceBinded = false;
            playbackService.setServiceUnBinded();
            unbindService(playbackCon);
            playbackService = null;
        }
    }

    @Override
    public void onBackPressed() {
        if(!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)){
            slidingLayout.setPanelState(PanelState.COLLAPSED);
        } else {
            Intent audbrowserIntent = new Intent(mContext,
                    CannyPlaybackActivity.class);

            audbrowserIntent.putExtra("id", "INTENT_LIST_MAIN");
            startActivity(audbrowserIntent);
            finish();
        }
    }

    /**
     * Serves three fixed pages titled All, Albums and Artists, each a new DemoFragment.
     */
    public class CustomPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * The page-0 fragment, read by the receiver to mark the playing row; it stays null until
         * getItem builds page 0, and fragments the manager restores by itself do not pass through
         * getItem.
         */
        public DemoFragment fragment_all;
        public CustomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            DemoFragment fragment = new DemoFragment();
            Bundle args = new Bundle();
            // Pages are numbered from 1 in the argument, matching cases 1 to 3 in onCreateView.
            args.putInt("page_position", position + 1);
            fragment.setArguments(args);

            if (position == 0)
                fragment_all = fragment;

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions outside 0 to 2 give a null title.
            String s = null;

            switch (position) {
                case 0: {
                    s = "All";
                    break;
                }

                case 1: {
                    s = "Albums";
                    break;
                }

                case 2: {
                    s = "Artists";
                    break;
                }
            }

            return s;
        }
    }

    @SuppressLint("InflateParams")
    public static class DemoFragment extends Fragment {
        int mScrolldy_all = 0;
        public RecyclerView mListView_all;
        public CannyPlaylistAdapter mAdapter_all;
        Context mContext;
        public CannyListView list_all;
        LinearLayoutManager mGridManager_all;
        View mReferenceView_all;

        int mScrolldy_albums = 0;
        RecyclerView mListView_albums;
        CannyAudioAdapter mAdapter_albums;
        CannyListView list_albums;
        VarColumnGridLayoutManager mGridManager_albums;
        View mReferenceView_albums;

        int mscrolldy_artist = 0;
        RecyclerView mListView_artist;
        CannyAudioAdapter mAdapter_artist;
        CannyListView list_artist;
        VarColumnGridLayoutManager mGridManager_artist;
        View mReferenceView_artist;

        View layout_all;
        View layout_albums;
        View layout_artists;

        @Override
        @SuppressLint("InflateParams")
        @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            int position = getArguments().getInt("page_position");
            mContext = getActivity();

            // All three layouts are inflated for every page, but only the one matching
            // page_position is filled and returned.
            layout_all = getActivity().getLayoutInflater().inflate(R.layout.pagertab_fragment, null);
            layout_albums = getActivity().getLayoutInflater().inflate(R.layout.pagertab_fragment, null);
            layout_artists = getActivity().getLayoutInflater().inflate(R.layout.pagertab_fragment, null);

            View layout = null;

            switch (position) {
                case 1: {
                    // Each case closes its cursor as soon as the list object has been built from
                    // it.
                    Cursor c = CannyPlaylistUtils.listAllMusicFiles(mContext, false);
                    list_all = new CannyListView(mContext, CannyListView.ItemType.ALL, c);
                    c.close();

                    //recycler
                    mListView_all = (RecyclerView)layout_all.findViewById(R.id.audioall_listview);
                    mReferenceView_all = layout_all.findViewById(R.id.audioall_reference);
                    mListView_all.setPadding((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics()), 0);
                    mGridManager_all = new LinearLayoutManager(mContext);
                    mListView_all.setLayoutManager(mGridManager_all);
                    mAdapter_all = new CannyPlaylistAdapter(mContext, list_all);
                    mListView_all.setAdapter(mAdapter_all);

                    final CannyAudioAllActivity activity = (CannyAudioAllActivity) getActivity();
                    // Before asking the service to play, clears the first row still marked in use
                    // so the old row stops showing as current; the receiver marks the new row if a
                    // state broadcast follows.
                    mAdapter_all.setOnItemClickListener(new CannyPlaylistAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v, int pos) {
                            if (activity.mServiceTabSong != null) {
                                int x = 0;
                                for (CannyListView.Items i : list_all.list) {
                                    if (i.getUsage()) {
                                        i.setUsage(false);
                                        i.setPlaying(false);
                                        mAdapter_all.notifyItemChanged(x);
                                        break;
                                    }

                                    x++;
                                }
                            }

                            // Plays the tapped song from the All list: ITEM carries the ALL
                            // ordinal, listId and filename carry the activity's list id and name,
                            // and the current shuffle setting is kept.
                            Intent i = new Intent();
                            i.setAction("ACTIVE");
                            i.putExtra("ITEM", ItemType.ALL.ordinal());
                            i.putExtra("listId", activity.mListId);
                            i.putExtra("songId", list_all.list.get(pos).getId());
                            i.putExtra("filename", activity.mListName);
                            i.putExtra("pause", false);
                            i.putExtra("shuffle", activity.shuffle);
                            activity.playbackService.submitIntentPlay(i);

                            // Unpauses and wakes the poller, as the transport buttons do.
                            synchronized(activity.seekbarMonitor) {
                                activity.pause = false;
                                activity.isSeek = true;
                                activity.seekbarMonitor.notify();
                            }
                        }
                    });

                    // Stores only the latest scroll step dy, not a running total.
                    mListView_all.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            mScrolldy_all = dy;
                        }
                    });
                    mAdapter_all.setOnItemLongClickListener(new CannyPlaylistAdapter.OnItemLongClickListener() {
                        @Override
                        public void onItemLongClick(View v, int pos) {
                            CannyAudioAllActivity activity = (CannyAudioAllActivity) getActivity();
                            activity.dialog = CannyFileUtils.createOtherItemWindows(mContext, activity.tabs, null,
                                    mReferenceView_all, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()),
                                    ItemType.ALL, list_all.list.get(pos).getId(), list_all.list.get(pos).getName());
                            activity.dialog.show();
                        }
                    });

                    layout = layout_all;
                    break;
                }

                case 2: {
                    Cursor c = CannyPlaylistUtils.listAllAlbums(mContext);
                    list_albums = new CannyListView(mContext, CannyListView.ItemType.ALBUM, c);
                    c.close();

                    mListView_albums = (RecyclerView) layout_albums.findViewById(R.id.audioall_listview);
                    mReferenceView_albums = layout_albums.findViewById(R.id.audioall_reference);
                    mGridManager_albums = new VarColumnGridLayoutManager(mContext,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()), 0,
                            mReferenceView_albums);
                    mListView_albums.setLayoutManager(mGridManager_albums);
                    mAdapter_albums = new CannyAudioAdapter(mContext, list_albums);
                    mListView_albums.setAdapter(mAdapter_albums);

                    mListView_albums.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            mScrolldy_albums = dy;
                        }
                    });
                    // Tapping an album opens CannyAudioActivity for it; plst_id is the item's
                    // getItem value, unlike getId on the All page, and varid is the ALBUM ordinal
                    // as a string.
                    mAdapter_albums.setOnItemClickListener(new CannyAudioAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v, int pos) {
                            Intent audbrowserIntent = new Intent(mContext,
                                    CannyAudioActivity.class);

                            audbrowserIntent.putExtra("plst_name", list_albums.list.get(pos).getName());
                            audbrowserIntent.putExtra("plst_id", list_albums.list.get(pos).getItem());
                            audbrowserIntent.putExtra("varid",
                                    Integer.toString(ItemType.ALBUM.ordinal()));
                            audbrowserIntent.putExtra("id", "INTENT_LIST_ALBUM");
                            mContext.startActivity(audbrowserIntent);
                        }
                    });

                    // Long press opens the options dialog for the album and stores it in the
                    // activity's dialog field.
                    mAdapter_albums.setOnItemLongClickListener(new CannyAudioAdapter.OnItemLongClickListener() {
                        @Override
                        public void onItemLongClick(View v, int pos) {
                            CannyAudioAllActivity activity = (CannyAudioAllActivity) getActivity();
                            activity.dialog = CannyFileUtils.createOtherItemWindows(mContext, activity.tabs, null,
                                    mReferenceView_albums, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()),
                                    ItemType.ALBUM, list_albums.list.get(pos).getItem(), list_albums.list.get(pos).getName());
                            activity.dialog.show();
                        }
                    });

                    layout = layout_albums;
                    break;
                }

                case 3: {
                    Cursor c = CannyPlaylistUtils.listAllArtists(mContext);
                    list_artist = new CannyListView(mContext, CannyListView.ItemType.ARTIST, c);
                    c.close();

                    mListView_artist = (RecyclerView) layout_artists.findViewById(R.id.audioall_listview);
                    mReferenceView_artist = layout_artists.findViewById(R.id.audioall_reference);
                    mGridManager_artist = new VarColumnGridLayoutManager(mContext,
                            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics()), 0,
                            mReferenceView_artist);
                    mListView_artist.setLayoutManager(mGridManager_artist);
                    mAdapter_artist = new CannyAudioAdapter(mContext, list_artist);
                    mListView_artist.setAdapter(mAdapter_artist);

                    mListView_artist.setOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            mscrolldy_artist = dy;
                        }
                    });
                    // Same as the album page, with the ARTIST ordinal and intent id.
                    mAdapter_artist.setOnItemClickListener(new CannyAudioAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View v, int pos) {
                            Intent audbrowserIntent = new Intent(mContext,
                                    CannyAudioActivity.class);

                            audbrowserIntent.putExtra("plst_name", list_artist.list.get(pos).getName());
                            audbrowserIntent.putExtra("plst_id", list_artist.list.get(pos).getItem());
                            audbrowserIntent.putExtra("varid",
                                    Integer.toString(ItemType.ARTIST.ordinal()));
                            audbrowserIntent.putExtra("id", "INTENT_LIST_ARTIST");
                            mContext.startActivity(audbrowserIntent);
                        }
                    });

                    mAdapter_artist.setOnItemLongClickListener(new CannyAudioAdapter.OnItemLongClickListener() {
                        @Override
                        public void onItemLongClick(View v, int pos) {
                            CannyAudioAllActivity activity = (CannyAudioAllActivity) getActivity();
                            activity.dialog = CannyFileUtils.createOtherItemWindows(mContext, activity.tabs, null,
                                    mReferenceView_artist, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics()),
                                    ItemType.ARTIST, list_artist.list.get(pos).getItem(), list_artist.list.get(pos).getName());
                            activity.dialog.show();
                        }
                    });

                    layout = layout_artists;
                    break;
                }
            }

            // Stays null for a page_position outside 1 to 3.
            return layout;
        }
    }

    // Polls the playback service and moves the seek bar; waits while paused.
    private class SeekBarRunnable implements Runnable {

        /**
         * Each pass holds seekbarMonitor while it checks the flags, reads the service and sets the
         * bar, so flag changes from clicks and broadcasts never land mid-pass.
         */
        @Override
        public void run() {
            while(true){
                synchronized(seekbarMonitor){
                    // Waits only when paused with no forced redraw pending, and only if this
                    // thread is still the current poller; an older poller skips the wait and
                    // returns just below.
                    if(pause && !setSeek && Thread.currentThread() == mSeekBarUpdate){
                        try {
                            seekbarMonitor.wait();

                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The forced redraw is consumed whether or not a wait happened.
                    setSeek = false;

                    // Exit check: onPause clears isSeek, and a newer onResume replaces
                    // mSeekBarUpdate.
                    if (!isSeek || Thread.currentThread() != mSeekBarUpdate) {
                        return;
                    }

                    // continue goes back to the top without reaching the sleep, so an unbound
                    // poller retries at once until the binder arrives, pause makes it wait, or
                    // isSeek is cleared.
                    if (!isServiceBinded) {
                        continue;
                    }

                    int di;
                    int ci;
                    int pi;

                    // Rate, current tick and duration are read straight from the service's fields.
                    clockRate = playbackService.getClockRate();
                    ci = playbackService.mAudioClock;
                    long d = playbackService.duration_current;

                    if (!isSeekTouched) {
                        seekPos = ci;

                        di = (int) d;
                        duration = di;

                        // Max is kept at clockRate times duration, so progress equals the clock
                        // tick.
                        if (clockRate * di != mseekBar.getMax()) {
                            mseekBar.setMax(clockRate * di);
                        }

                        int m = mseekBar.getMax();

                        // With m equal to di * clockRate this yields ci: ci 500, di 200, clockRate
                        // 10 gives 500 / 2000 * 2000 = 500. A duration of 0 makes the double NaN,
                        // and intValue turns NaN into 0.
                        Double p = ((double) ci / ((double) di * clockRate)) * m;
                        pi = p.intValue();

                        mseekBar.setProgress(pi);
                    }
                }
                try {
                    // Sleeps outside the lock, so clicks and broadcasts can take seekbarMonitor
                    // between passes.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
