/*
 * Shows the songs of one playlist, album or artist, picked by the launch intent's "id", "plst_id"
 * and "plst_name" extras, and drives a bound playback service from a sliding control panel.
 * onCreate only reads the extras and sets up the layout, ad banner and toolbar; onResume builds
 * the list, its popups and the listeners, binds the service, registers for "playback-event" local
 * broadcasts and starts a seek-bar thread. Each broadcast copies the service's current list, song,
 * type, shuffle, repeat and pause state into fields, marks the playing row and posts
 * mServiceTabUpdate to refresh the panel on the main thread. The seek thread and the controls
 * share pause, isSeek, setSeek, startSeek and isSeekTouched under seekbarMonitor, and wake the
 * thread with notify. onPause undoes the registration, stops the thread and unbinds.
 */
package nordavel.canny.mp;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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

import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.mpguis.CannyPlaylistAdapter;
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

public class CannyAudioActivity extends AppCompatActivity {

    /**
     * Banner loaded in onCreate, resumed and paused with the activity, and destroyed in onDestroy,
     * where it is set to null so the null checks skip it afterwards.
     */
    private AdView mAdView;

    /**
     * mType is the kind of list on screen (PLAYLIST, ALBUM or ARTIST) and goes out as its ordinal
     * in play intents; mServiceTabType is the kind the service reports as playing, rebuilt by the
     * receiver as an index into ItemType.values().
     */
    CannyListView.ItemType mType, mServiceTabType;
    /**
     * mIntentId picks which list branch onResume builds; the mServiceTab fields mirror the
     * service's current list name, list id and song id from the latest broadcast.
     */
    String mIntentId, mListId, mListName, mServiceTabName, mServiceTabPlist, mServiceTabSong;
    /**
     * Starts as "*" so the first broadcast whose song id differs from it loads album, artist and
     * art; after that they reload only when the song id changes.
     */
    String prevServiceTabSong = "*";

    Intent mIntent;

    /**
     * Shared by the small panel button and the large play button, so either one toggles the
     * service and updates the icons the same way.
     */
    View.OnClickListener playButtonListener;

    Toolbar mToolView;
    RecyclerView mListView;
    ImageButton mIcon, mMenuButton;

    TextView mTitle, mTitleTab, mArtistTab, mAlbumTab, songServiceName;
    /**
     * Four-entry action menu, built only for playlists; its item listener is set each time the
     * menu button opens it.
     */
    ListPopupWindow mMenu;
    CannyListView mList;
    CannyPlaylistAdapter mAdapter;
    Context mContext;

    LinearLayoutManager mGridManager;
    /**
     * Running total of vertical scroll, reset to 0 whenever the list is shown again from the top.
     */
    int mScrolldy = 0;

    SlidingUpPanelLayout slidingLayout;
    LinearLayout serviceTab;
    ImageView mAlbumArt;
    /**
     * Created in onResume on the main thread; the receiver posts mServiceTabUpdate through it so
     * the panel views change on that thread.
     */
    Handler mHandler;

    /**
     * selectionMode is true while rows are selectable. pause mirrors the service and starts true,
     * so the seek thread waits until something starts playback; shuffle mirrors the service's
     * shuffle flag.
     */
    public boolean selectionMode = false, pause = true, shuffle = false;
    /**
     * Repeat mode as sent to setRepeatList; the button cycles 0 to 2 to 1 and back to 0, and
     * mServiceTabUpdate picks the matching icon for each of the three values.
     */
    public int repeat = 0;

    /**
     * Song picker for adding to the playlist, created only in the playlist branch of onResume.
     */
    Dialog addDialog;
    /**
     * Header view that scrollColoredViewParallax shifts by the list's scroll offset.
     */
    View mReferenceView;

    /**
     * The three bottom popups shown over serviceTab during selection; each one's cancel button
     * ends selection mode.
     */
    PopupWindow removepop, enqueuepop, optionspop;

    /**
     * Null until onServiceConnected, and set back to null whenever the activity unbinds.
     */
    CannyPlaybackService playbackService;
    ImageButton playServiceButton, mRptBtn, mShuffleBtn, mNextBtn, mPrevBtn, mPlayBtn;
    TextView mDuration, mPosition;
    StringBuffer time;
    SeekBar mseekBar;
    ServiceConnection playbackCon;

    /**
     * Set in onServiceConnected and cleared in onPause and on an "isclosing" broadcast; onResume
     * binds only while it is false, and the seek thread skips its reads while it is false.
     */
    boolean isServiceBinded = false;

    /**
     * seekPos and duration mirror the service clock and track length. clockRate starts at
     * Integer.MAX_VALUE until the first poll replaces it; before that the seek listener's
     * divisions give 0, for example 1000 / 2147483647 = 0, so the time labels read zero.
     */
    int seekPos = 0,duration = 0, clockRate = Integer.MAX_VALUE;
    /**
     * Lock for the seek-bar flags and the object the seek thread waits on; each change meant to
     * wake the thread calls notify while holding it.
     */
    Object seekbarMonitor = new Object();
    /**
     * True while the user drags the seek bar; the thread then stops writing progress so it does
     * not fight the thumb.
     */
    boolean isSeekTouched = false;
    /**
     * isSeek false tells the seek thread to exit; startSeek makes a new thread wait once before
     * its first poll; setSeek lets one pass run even while paused, so a broadcast can refresh the
     * bar of a paused track.
     */
    boolean isSeek = true, startSeek = true, setSeek = false;
    /** The seek thread of the latest resume; an older one still running quits on its next pass. */
    volatile Thread mSeekBarUpdate;

    /**
     * Stays -1 until a broadcast matched this list; the receiver then uses it as a row counter,
     * and any value other than -1 lets a later broadcast clear the marked row.
     */
    int currentSongPos = -1;

    Dialog closingDialog = null;

    /**
     * Reads the launch extras and sets up only the parts that survive resumes: content view, ads
     * and toolbar; views, list and listeners are bound in onResume.
     */
    @SuppressLint("RtlHardcoded")
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIntent = getIntent();
        // Callers must pass "id", since onResume and onBackPressed call equals on mIntentId;
        // "plst_id" and "plst_name" stay null when absent.
        mIntentId = mIntent.hasExtra("id") ? new String(mIntent.getExtras().getString("id")) : null;
        mListName = mIntent.hasExtra("plst_name") ? new String(mIntent.getExtras().getString("plst_name")) : null;
        mListId = mIntent.hasExtra("plst_id") ? new String(mIntent.getExtras().getString("plst_id")) : null;

        // context assign
        mContext = this;
        setContentView(R.layout.activity_playlist_material);

        // Starts the ads library before the banner requests an ad.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");

        mAdView = (AdView) findViewById(R.id.ad_view_plist);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mToolView = (Toolbar) findViewById(R.id.plist_toolbar);

        setSupportActionBar(mToolView);
        // From KitKat the status bar is made translucent so content draws under it; the toolbar's
        // top padding equals the status bar height to keep its contents below the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in steps: an open menu is closed first, then selection mode is ended,
        // else an expanded panel collapses, and only otherwise does the screen navigate away.
        if(mMenu != null && mMenu.isShowing()) {
            mMenu.dismiss();
        }
        // In selection mode back only ends the selection; each showing popup calls the cancel
        // handler, which dismisses all three, so the later checks find nothing showing.
        if(selectionMode) {
            if(removepop != null && removepop.isShowing())
                new cancelButtonClick().onClick(null);
            if(enqueuepop != null && enqueuepop.isShowing())
                new cancelButtonClick().onClick(null);
            if(optionspop != null && optionspop.isShowing())
                new cancelButtonClick().onClick(null);
        }
        else if(!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        else if (mIntentId.equals("INTENT_LIST_PLST")) {
            Intent audbrowserIntent = new Intent(mContext, CannyPlaybackActivity.class);
            audbrowserIntent.putExtra("id", "INTENT_LIST_MAIN");
            startActivity(audbrowserIntent);
            finish();
        } else {
            Intent audbrowserIntent = new Intent(mContext, CannyAudioAllActivity.class);
            audbrowserIntent.putExtra("id", "INTENT_LIST_ALL");
            audbrowserIntent.putExtra("plst_name", "All");
            startActivity(audbrowserIntent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen closes the action menu and the add dialog as well as the selection
        // popups.
        if (mMenu != null && mMenu.isShowing())
            mMenu.dismiss();
        // The selection popups close as their cancel button does, so selection mode ends too.
        if (removepop != null && removepop.isShowing())
            new cancelButtonClick().onClick(null);
        if (enqueuepop != null && enqueuepop.isShowing())
            new cancelButtonClick().onClick(null);
        if (optionspop != null && optionspop.isShowing())
            new cancelButtonClick().onClick(null);
        if (addDialog != null && addDialog.isShowing())
            addDialog.dismiss();
    }



    @Override
    protected void onResume() {
        // Everything beyond onCreate is rebuilt on each resume: views are looked up, the list is
        // queried again, listeners are set and a fresh seek thread starts.
        super.onResume();

        if(mAdView != null)
            mAdView.resume();

        mListView = (RecyclerView) findViewById(R.id.plist_listview);
        serviceTab = (LinearLayout) findViewById(R.id.plist_tab);
        songServiceName = (TextView) serviceTab.findViewById(R.id.play_audio_name);
        playServiceButton = (ImageButton) serviceTab.findViewById(R.id.play_audio_btn_rnd);
        mMenuButton = (ImageButton) findViewById(R.id.menu_img_button);

        mReferenceView = findViewById(R.id.plist_reference);

        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        mTitle = (TextView) findViewById(R.id.plist_name);
        mTitleTab = (TextView) findViewById(R.id.plist_name_tab);
        mIcon = (ImageButton) findViewById(R.id.play_audio_list);
        mAlbumArt = (ImageView) findViewById(R.id.plist_song_art);
        mArtistTab = (TextView) findViewById(R.id.plist_artist_tab);
        mAlbumTab = (TextView) findViewById(R.id.plist_album_tab);

        mTitle.setText(mListName);
        mGridManager = new LinearLayoutManager(mContext);

        // Playlist branch: rows are built as SONG items, and only this branch builds the menu, the
        // add dialog and the three selection popups, so those stay null for albums and artists.
        if (mIntentId.equals("INTENT_LIST_PLST")) {
            Cursor cursor = CannyPlaylistUtils.listMusicinPlaylist(mContext, mListId, false);
            mList = new CannyListView(mContext, CannyListView.ItemType.SONG, cursor);
            cursor.close();

            mListView.setLayoutManager(mGridManager);
            mAdapter = new CannyPlaylistAdapter(this, mList);
            mListView.setAdapter(mAdapter);

            mMenu = getMenuView(mContext);
            addDialog = CannyFileUtils.createSongListWindow(mContext, "Add Songs", mListId, mAdapter, mList);
            removepop = getRemovePlaylistPopup(this);
            enqueuepop = getEnqueuePlaylistPopup(this);
            optionspop = getOptionsPlaylistPopup(this);

            mMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The menu is 400 pixels wide; from KitKat it hangs from the toolbar's end and
                    // bottom, which sit below the status bar padding, and on older versions from
                    // the menu button.
                    mMenu.setWidth(400);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mMenu.setAnchorView(mToolView);

                        mMenu.setDropDownGravity(GravityCompat.END | Gravity.BOTTOM);
                    } else {
                        mMenu.setAnchorView(mMenuButton);
                    }
                    mMenu.setOnItemClickListener(new clickMenuItem());
                    mMenu.show();

                }
            });

            mMenuButton.setVisibility(View.VISIBLE);
            mType = CannyListView.ItemType.PLAYLIST;
        } else if (mIntentId.equals("INTENT_LIST_ALBUM")) {
            Cursor cursor = CannyPlaylistUtils.listMusicinAlbum(mContext, mListId, false);
            mList = new CannyListView(mContext, CannyListView.ItemType.ALL, cursor);
            cursor.close();

            mListView.setLayoutManager(mGridManager);
            mAdapter = new CannyPlaylistAdapter(this, mList);
            mListView.setAdapter(mAdapter);

            mMenuButton.setVisibility(View.INVISIBLE);
            mType = CannyListView.ItemType.ALBUM;
        } else if (mIntentId.equals("INTENT_LIST_ARTIST")) {
            Cursor cursor = CannyPlaylistUtils.listMusicinArtist(mContext, mListId, false);
            mList = new CannyListView(mContext, CannyListView.ItemType.ALL, cursor);
            cursor.close();

            mListView.setLayoutManager(mGridManager);
            mAdapter = new CannyPlaylistAdapter(this, mList);
            mListView.setAdapter(mAdapter);

            mMenuButton.setVisibility(View.INVISIBLE);
            mType = CannyListView.ItemType.ARTIST;
        }

        // Each scroll step moves the header and adds dy to mScrolldy.
        mListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A downward scroll of dy = 120 moves the header from 0 to -120, keeping it fixed
                // to the list content.
                scrollColoredViewParallax(dy);
                mScrolldy += dy;
            }

            // Moves the header against the scroll so it travels with the list content. mScrolldy
            // keeps the running total since the list was last built.
            private void scrollColoredViewParallax(int dy) {
                mReferenceView.setTranslationY(mReferenceView.getTranslationY() - dy);
            }
        });

        mAdapter.setOnItemLongClickListener(new CannyPlaylistAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View itemView, int position) {
                // A long press sets selectionMode, in playlists only. The menu button
                // stays unclickable until remove, enqueue or cancel restores it.
                if(mIntentId.equals("INTENT_LIST_PLST")) {
                    mMenuButton.setClickable(false);
                    if(!selectionMode) {
                        for(CannyListView.Items i: mList.list) {
                            i.setSelectable(true);
                        }
                        mAdapter.notifyDataSetChanged();
                        selectionMode = true;
                    }


                    selectionMode = true;
                    // The options popup takes serviceTab's size and its position in the window, so
                    // it covers the control panel exactly.
                    optionspop.setWidth(serviceTab.getWidth());
                    optionspop.setHeight(serviceTab.getHeight());

                    int[] location = new int[2];
                    serviceTab.getLocationInWindow(location);

                    optionspop.showAtLocation(serviceTab, Gravity.START | Gravity.TOP, location[0], location[1]);
                }
            }

        });

        // A tap plays the tapped row from this list: the intent carries the list kind's ordinal,
        // list id, the row's song id and list name, with "pause" false; clearing pause and
        // notifying then lets the seek thread start polling.
        mAdapter.setOnItemClickListener(new CannyPlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                Intent i = new Intent();

                i.setAction("ACTIVE");
                i.putExtra("ITEM", mType.ordinal());
                i.putExtra("listId", mListId);
                i.putExtra("songId", mList.list.get(position).getId());
                i.putExtra("filename", mListName);
                i.putExtra("pause", false);

                playbackService.submitIntentPlay(i);
                synchronized (seekbarMonitor) {
                    pause = false;
                    seekbarMonitor.notify();
                }
            }
        });


        // The service hands out a local binder; onServiceConnected keeps the service it returns
        // and marks the activity bound.
        playbackCon = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder mbinder) {
                CannyPlaybackService.LocalPlaybackBinder abinder =
                        (CannyPlaybackService.LocalPlaybackBinder) mbinder;
                playbackService = abinder.getService();
                isServiceBinded = true;
            }
        };

        // Toggles playback by the current pause value. The panel button icon changes only while
        // mIcon is invisible, that is while the panel is collapsed, because the expanded panel
        // shows a fixed track icon there. Resuming notifies the seek thread; pausing just sets
        // pause, and the thread waits on its next pass.
        playButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pause) {
                    if (mIcon.getVisibility() == View.INVISIBLE)
                        playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                    mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                    playbackService.pauseCurrentFile(false);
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

        // Opens the screen for the list the service is playing: PLAYLIST, ALBUM and ARTIST map to
        // their ids and any other type to "INTENT_LIST_ALL"; type ALL opens the all-songs screen,
        // every other type this activity, with the service's list name and id.
        mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String intentType;

                if (mServiceTabType.equals(CannyListView.ItemType.PLAYLIST))
                    intentType = "INTENT_LIST_PLST";
                else if (mServiceTabType.equals(CannyListView.ItemType.ALBUM))
                    intentType = "INTENT_LIST_ALBUM";
                else if (mServiceTabType.equals(CannyListView.ItemType.ARTIST))
                    intentType = "INTENT_LIST_ARTIST";
                else
                    intentType = "INTENT_LIST_ALL";
                Intent audbrowserIntent;
                if (!mServiceTabType.equals(CannyListView.ItemType.ALL))
                    audbrowserIntent = new Intent(mContext, CannyAudioActivity.class);
                else
                    audbrowserIntent = new Intent(mContext, CannyAudioAllActivity.class);
                audbrowserIntent.putExtra("id", intentType);
                audbrowserIntent.putExtra("plst_name", mServiceTabName);
                audbrowserIntent.putExtra("plst_id", mServiceTabPlist);
                startActivity(audbrowserIntent);
                finish();

            }
        });

        mShuffleBtn = (ImageButton) findViewById(R.id.plist_shuffle_btn_audio);

        // Replays the service's current list and song with the shuffle flag inverted, then wakes
        // the seek thread since the position may change.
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
                i.putExtra("shuffle", !shuffle);

                playbackService.submitIntentPlay(i);
                synchronized (seekbarMonitor) {
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });



        mRptBtn = (ImageButton) findViewById(R.id.plist_repeat_btn_audio);
        mRptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles 0 to 2 to 1 to 0; for example a press at repeat 2 sets 1, sends it to the
                // service and shows the repeat-one icon.
                switch (repeat) {
                    case 0:
                        repeat = 2;
                        playbackService.setRepeatList(repeat);
                        mRptBtn.setImageResource(R.drawable.ic_repeat_black_24dp_enable);
                        break;
                    case 1:
                        repeat = 0;
                        playbackService.setRepeatList(repeat);
                        mRptBtn.setImageResource(R.drawable.ic_vertical_align_top_black_24dp);
                        break;
                    case 2:
                        repeat = 1;
                        playbackService.setRepeatList(repeat);
                        mRptBtn.setImageResource(R.drawable.ic_repeat_one_black_24dp);
                        break;
                    default:
                        break;
                }
            }
        });

        mPlayBtn = (ImageButton) findViewById(R.id.plist_play_audio_btn_rnd);
        mPlayBtn.setOnClickListener(playButtonListener);

        mNextBtn = (ImageButton) findViewById(R.id.plist_next_audio_btn_rnd);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the next song and unpauses it, then wakes the seek thread so the bar
                // follows the new track.
                playbackService.gotoNextSong();
                playbackService.pauseCurrentFile(false);
                synchronized (seekbarMonitor) {
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });

        mPrevBtn = (ImageButton) findViewById(R.id.plist_prev_audio_btn_rnd);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as next, for the previous song.
                playbackService.gotoPrevSong();
                playbackService.pauseCurrentFile(false);
                synchronized (seekbarMonitor) {
                    pause = false;
                    isSeek = true;
                    seekbarMonitor.notify();
                }
            }
        });

        mseekBar = (SeekBar) findViewById(R.id.plist_seek_audio_bar);
        // 1000 is only a start value; the seek thread resets the maximum to clockRate * duration
        // once it polls the service.
        mseekBar.setMax(1000);
        mseekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // position holds the dragged progress; the prev values start at -1 so the first change
            // always writes both time labels.
            int position = 0, prevDuration = -1, prevPosition = -1;

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean isUser) {
                // The thread sets max to clockRate * duration, so d is the duration and p the
                // position in duration units. With clockRate 10 and duration 200, max is 2000, and
                // progress 750 gives p = 75; labels are rewritten only when d or p changes.
                int d = bar.getMax() / clockRate;
                int p = bar.getProgress() / clockRate;
                if (isUser) {
                    synchronized (seekbarMonitor) {
                        isSeekTouched = true;
                        position = progress;
                    }
                    if (prevDuration != d || prevPosition != p) {
                        mPosition.setText(CannyPlaylistUtils.getTimefromSec(p, time));
                        mDuration.setText(CannyPlaylistUtils.getTimefromSec(d, time));
                        prevDuration = d;
                        prevPosition = p;
                    }
                    // Converts progress back to clock ticks: 750 * 200 * 10 / 2000 = 750, so len
                    // equals the progress whenever max is clockRate * duration. The double keeps
                    // the three-way product from overflowing int. The false flag marks a seek
                    // during the drag.
                    Double len = (double) (position) * duration * clockRate / bar.getMax();
                    playbackService.seekpos(len.intValue(), false);
                } else {
                    // For updates from the thread, the position label stays as the user left it
                    // while a drag is in progress; a change of duration still rewrites both
                    // labels.
                    if (prevDuration != d || (prevPosition != p && !isSeekTouched)) {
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
                if (prevDuration != d || prevPosition != p) {
                    mPosition.setText(CannyPlaylistUtils.getTimefromSec(p, time));
                    mDuration.setText(CannyPlaylistUtils.getTimefromSec(d, time));
                    prevDuration = d;
                    prevPosition = p;
                }
                // The final seek goes where the thumb was let go, so a touch without a drag
                // seeks to where it already was. Then isSeekTouched is cleared and the thread is
                // woken so it goes back to following the service clock.
                Double len = (double) (bar.getProgress()) * duration * clockRate / bar.getMax();
                playbackService.seekpos(len.intValue(), true);
                synchronized (seekbarMonitor) {
                    isSeek = true;
                    isSeekTouched = false;
                    seekbarMonitor.notify();
                }
            }
        });

        // These labels are looked up after the seek listener is set; the listener reads them only
        // when it fires later.
        mDuration = (TextView) findViewById(R.id.plist_duration_time);
        mPosition = (TextView) findViewById(R.id.plist_elapsed_time);

        // The new adapter shows the list from the top, so the scroll total starts again at 0 and
        // the header goes back to its place.
        mScrolldy = 0;
        mReferenceView.setTranslationY(-mScrolldy);

        // Starting the service before binding keeps it running after onPause unbinds; the
        // "PASSIVE" action is sent with it.
        if(!isServiceBinded) {

            Intent playbackIntent = new Intent(this, CannyPlaybackService.class);
            playbackIntent.setAction("PASSIVE");
            startService(playbackIntent);

            bindService(playbackIntent, playbackCon, Context.BIND_AUTO_CREATE);
        }

        // Registered on each resume and unregistered in onPause, so broadcasts arrive only while
        // this screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("playback-event"));

        // The flags are reset for the new thread: isSeek lets it run and startSeek makes it wait
        // until the first notify. Replacing mSeekBarUpdate makes any thread from an earlier resume
        // exit on its next pass.
        isSeek = true;
        startSeek = true;
        mHandler = new Handler();
        mSeekBarUpdate = new Thread(new SeekBarRunnable());
        mSeekBarUpdate.start();



    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying "service_tab_song" update the playback state; "isclosing"
            // and "exception" are handled below.
            if (intent.hasExtra("service_tab_song")) {
                // Get extra data included in the Intent
                mServiceTabName = intent.getStringExtra("service_tab_name");
                mServiceTabSong = intent.getStringExtra("service_tab_song");
                mServiceTabPlist = intent.getStringExtra("service_tab_plistid");
                // The type arrives as an ordinal and defaults to 0 when absent.
                mServiceTabType = CannyListView.ItemType.values()[intent.getIntExtra("service_tab_type", 0)];
                shuffle = intent.getBooleanExtra("service_tab_shuffle", false);
                // Under the lock, isSeek and setSeek are set with the new pause value and the
                // thread is woken, so it runs one pass even if the service reports paused.
                synchronized (seekbarMonitor) {
                    isSeek = true;
                    setSeek = true;
                    pause = intent.getBooleanExtra("service_is_pause", false);
                    seekbarMonitor.notify();
                }
                repeat = intent.getIntExtra("service_tab_repeat", 0);
                // When the service plays this list, every row is walked with currentSongPos as its
                // index: the playing song's row is marked used and shows playing unless paused, a
                // previously used row is cleared, and each changed row is redrawn. For example,
                // with song B at row 2 and the old song at row 0, rows 0 and 2 are redrawn.
                if (mServiceTabPlist.equals(mListId)) {
                    currentSongPos = 0;
                    for (CannyListView.Items i : mList.list) {
                        if (i.getId().equals(mServiceTabSong)) {
                            i.setUsage(true);
                            if (pause)
                                i.setPlaying(false);
                            else
                                i.setPlaying(true);
                            mAdapter.notifyItemChanged(currentSongPos);
                        } else if (i.getUsage()) {
                            i.setUsage(false);
                            i.setPlaying(false);
                            mAdapter.notifyItemChanged(currentSongPos);
                        }
                        currentSongPos++;
                    }
                } else {
                    // When the service plays a single SONG or VIDEO, the first used row of this
                    // list is cleared, but only once this list had been matched before; other list
                    // types leave the rows as they are.
                    if (mServiceTabType.equals(CannyListView.ItemType.SONG) || mServiceTabType.equals(CannyListView.ItemType.VIDEO)) {
                        if(currentSongPos != -1) {
                            int j = 0;
                            for (CannyListView.Items i : mList.list) {
                                if (i.getUsage()) {
                                    i.setUsage(false);
                                    i.setPlaying(false);
                                    mAdapter.notifyItemChanged(j);
                                    break;
                                }
                                j++;
                            }
                        }
                    }

                }
                // Posted after all the state fields are set, so the panel update reads the new
                // values.
                mHandler.post(mServiceTabUpdate);
            }
            else if (intent.hasExtra("isclosing")) {
                // The service is told first, then unbound; playbackService is cleared while
                // holding seekbarMonitor, the lock the seek thread holds while reading the
                // service.
                if(isServiceBinded) {
                    isServiceBinded = false;
                    playbackService.setServiceUnBinded();
                    unbindService(playbackCon);
                    synchronized (seekbarMonitor) {
                        playbackService = null;
                    }
                }
                // The dialog cannot be dismissed by back; its only button closes it and finishes
                // the activity.
                closingDialog = CannyFileUtils.createExceptionWindow(mContext, "Error", "No audio files found.", "Close", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closingDialog.dismiss();
                        finish();

                    }
                });
                closingDialog.setCancelable(false);
                closingDialog.show();
            }
            else if(intent.hasExtra("exception")) {
                Toast.makeText(mContext, "Can't play audio file.", Toast.LENGTH_SHORT).show();
            }

        }
    };

    @Override
    protected void onDestroy() {
        // The ad view is destroyed before the activity, and nulling it keeps onResume and onPause
        // from touching it afterwards.
        if(mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {

        // Order: the receiver goes first so no broadcast posts panel updates, then isSeek false
        // with notify wakes the seek thread so it exits, then the service is unbound.
        if(mAdView != null)
            mAdView.pause();

        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        synchronized (seekbarMonitor) {
            isSeek = false;
            seekbarMonitor.notify();
        }

        if(isServiceBinded) {

            isServiceBinded = false;
            playbackService.setServiceUnBinded();
            unbindService(playbackCon);
            playbackService = null;
        }
    }



    /**
     * Builds the action menu list; its positions 0 to 3 match the cases in clickMenuItem.
     */
    public ListPopupWindow getMenuView(Context c) {

        String[] options = {"Add Songs","Delete Songs", "Enqueue Songs", "Cancel"};
        // Parallel to options: icons[i] is the icon of options[i], and i advances once per entry.
        int[] icons = {R.drawable.ic_add_circle_outline_black_24dpx, R.drawable.ic_delete_black_24dp, R.drawable.ic_enqueue_black_24dp, R.drawable.ic_close_black_24dpxx};

        List<HashMap<String,Object>> menu = new ArrayList<>();

        int i = 0;
        for (String s: options) {
            HashMap<String,Object> map = new HashMap<>();
            map.put("title",s);
            map.put("icon",icons[i++]);
            menu.add(map);
        }

        ListPopupWindow menupop = new ListPopupWindow(mContext);

        // SimpleAdapter binds "title" to the text view and the drawable id in "icon" to the image
        // view of each row.
        ListAdapter adapter = new SimpleAdapter(mContext, menu, R.layout.dropmenu_list_item, new String[]{"title", "icon"}, new int[]{R.id.dropmenu_list_text, R.id.dropmenu_list_icon});
        menupop.setAdapter(adapter);
        return  menupop;
    }


    @SuppressLint("RtlHardcoded")
    public void removeSelectionClick() {
        if(!selectionMode) {
            mMenuButton.setClickable(false);
            for(CannyListView.Items i: mList.list) {
                i.setSelectable(true);
            }
            mAdapter.notifyDataSetChanged();
            selectionMode = true;
        }
        removepop.setWidth(serviceTab.getWidth());
        removepop.setHeight(serviceTab.getHeight());

        int[] location = new int[2];
        serviceTab.getLocationInWindow(location);

        removepop.showAtLocation(serviceTab, Gravity.LEFT | Gravity.TOP, location[0], location[1]);
    }


    @SuppressLint("RtlHardcoded")
    public void enqueueSelectionClick() {
        if(!selectionMode) {
            mMenuButton.setClickable(false);
            for (CannyListView.Items i : mList.list) {
                i.setSelectable(true);
            }
            mAdapter.notifyDataSetChanged();
            selectionMode = true;
        }
        enqueuepop.setWidth(serviceTab.getWidth());
        enqueuepop.setHeight(serviceTab.getHeight());

        int[] location = new int[2];
        serviceTab.getLocationInWindow(location);

        enqueuepop.showAtLocation(serviceTab, Gravity.LEFT | Gravity.TOP, location[0], location[1]);
    }

    /**
     * c must be an Activity, since it is cast to look up the popup's root view. The popup carries
     * a Remove button and a Cancel button.
     */
    public PopupWindow getRemovePlaylistPopup(Context c) {
        LayoutInflater pup_inflate = (LayoutInflater) c
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View ll_opts = pup_inflate.inflate(R.layout.opts_popup, (ViewGroup) ((Activity) c)
                        .findViewById(R.id.pop_opt));

        ImageButton opts_pop = (ImageButton) ll_opts.findViewById(R.id.pop_opt_btn);
        TextView opts_tv = (TextView) ll_opts.findViewById(R.id.pop_opt_txt);
        ImageButton cancel_pop = (ImageButton) ll_opts.findViewById(R.id.pop_cancel_btn);
        TextView cancel_tv = (TextView) ll_opts.findViewById(R.id.pop_cancel_txt);

        // A PopupWindow made from a view alone has zero width and height, so callers set both from
        // serviceTab before showing it.
        PopupWindow removePopup = new PopupWindow(ll_opts);
        opts_pop.setImageResource(R.drawable.ic_delete_black_24dp);
        opts_tv.setText("Remove");
        cancel_pop.setImageResource(R.drawable.ic_close_white_24dp);
        cancel_tv.setText("Cancel");

        // The handlers act on activity fields, so the same classes serve all three popups.
        opts_pop.setOnClickListener(new removeButtonClick());
        cancel_pop.setOnClickListener(new cancelButtonClick());

        return removePopup;
    }

    /**
     * Same layout as the remove popup, with Enqueue as its action.
     */
    public PopupWindow getEnqueuePlaylistPopup(Context c) {
        LayoutInflater pup_inflate = (LayoutInflater) c
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View ll_opts = pup_inflate.inflate(R.layout.opts_popup, (ViewGroup) ((Activity) c)
                .findViewById(R.id.pop_opt));

        ImageButton opts_pop = (ImageButton) ll_opts.findViewById(R.id.pop_opt_btn);
        TextView opts_tv = (TextView) ll_opts.findViewById(R.id.pop_opt_txt);
        ImageButton cancel_pop = (ImageButton) ll_opts.findViewById(R.id.pop_cancel_btn);
        TextView cancel_tv = (TextView) ll_opts.findViewById(R.id.pop_cancel_txt);

        PopupWindow enqueuePopup = new PopupWindow(ll_opts);
        opts_pop.setImageResource(R.drawable.ic_enqueue_black_24dp);
        opts_tv.setText("Enqueue");
        cancel_pop.setImageResource(R.drawable.ic_close_white_24dp);
        cancel_tv.setText("Cancel");

        opts_pop.setOnClickListener(new enqueueButtonClick());
        cancel_pop.setOnClickListener(new cancelButtonClick());

        return enqueuePopup;
    }

    /**
     * Two-action popup for the long press, offering Enqueue and Remove besides Cancel.
     */
    public PopupWindow getOptionsPlaylistPopup(Context c) {
        LayoutInflater pup_inflate = (LayoutInflater) c
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        View ll_opts = pup_inflate.inflate(R.layout.opts_popup2, (ViewGroup) ((Activity) c)
                .findViewById(R.id.pop_opt2));

        ImageButton opts_pop1 = (ImageButton) ll_opts.findViewById(R.id.pop_opt_btn1);
        TextView opts_tv1 = (TextView) ll_opts.findViewById(R.id.pop_opt_txt1);
        ImageButton opts_pop2 = (ImageButton) ll_opts.findViewById(R.id.pop_opt_btn2);
        TextView opts_tv2 = (TextView) ll_opts.findViewById(R.id.pop_opt_txt2);
        ImageButton cancel_pop = (ImageButton) ll_opts.findViewById(R.id.pop_cancel_btn1);
        TextView cancel_tv = (TextView) ll_opts.findViewById(R.id.pop_cancel_txt1);

        PopupWindow optionPopup = new PopupWindow(ll_opts);
        opts_pop1.setImageResource(R.drawable.ic_enqueue_black_24dp);
        opts_tv1.setText("Enqueue");
        opts_pop2.setImageResource(R.drawable.ic_delete_black_24dp);
        opts_tv2.setText("Remove");
        cancel_pop.setImageResource(R.drawable.ic_close_white_24dp);
        cancel_tv.setText("Cancel");

        opts_pop1.setOnClickListener(new enqueueButtonClick());
        opts_pop2.setOnClickListener(new removeButtonClick());
        cancel_pop.setOnClickListener(new cancelButtonClick());

        return optionPopup;
    }

    /**
     * The panel height is 60 dp in pixels; at density 2.0 that is 120 pixels.
     */
    private SlidingUpPanelLayout.PanelSlideListener onSlideListener() {
        return new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // While sliding, the panel uses the primary color, the base height and no padding.
                serviceTab.setBackgroundColor(getResources().getColor(R.color.ColorPrimary));
                slidingLayout.setPanelHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                serviceTab.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onPanelExpanded(View panel) {
                // Expanded, the panel grows by the status bar height from KitKat, and its top
                // padding clears the translucent bar.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    slidingLayout.setPanelHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()) + CannyApp.getInstance().getStatusBarHeight());
                } else {
                    slidingLayout.setPanelHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                }
                serviceTab.setBackgroundColor(getResources().getColor(R.color.ColorPrimaryDark));
                serviceTab.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
                // When expanded, the panel button turns into a plain track icon with no listener,
                // and mIcon appears to open the playing list.
                playServiceButton.setBackgroundResource(0);
                playServiceButton.setImageResource(R.drawable.ic_audiotrack_black_24dp);
                playServiceButton.setOnClickListener(null);
                mIcon.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPanelCollapsed(View panel) {
                // Collapsing restores the round play or pause button by the pause value, its
                // listener, and hides mIcon again, which is what playButtonListener checks.
                slidingLayout.setPanelHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, getResources().getDisplayMetrics()));
                serviceTab.setPadding(0, 0, 0, 0);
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
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {

            }
        };
    }

    /**
     * Positions 0, 1 and 2 add, delete and enqueue; position 3, Cancel, has no case and only
     * closes the menu.
     */
    private class clickMenuItem implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    addDialog.show();
                    break;
                case 1:
                    removeSelectionClick();
                    break;
                case 2:
                    enqueueSelectionClick();
                    break;
            }
            mMenu.dismiss();
        }
    }

    public class removeButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Removes every checked row from the playlist, then queries the playlist again and
            // refills mList in place.
            for (CannyListView.Items s : mList.list) {
                if (s.isChecked())
                    CannyPlaylistUtils.removeMusicfromPlaylist(mContext, mListId, s.getItem());
            }
            Cursor cursor = CannyPlaylistUtils.listMusicinPlaylist(mContext, mListId, false);
            mList.updateCandyListView(mContext, CannyListView.ItemType.SONG, cursor);
            cursor.close();
            mAdapter.notifyDataSetChanged();
            selectionMode = false;
            // The refilled list is shown from the top, so the scroll, header offset and mScrolldy
            // all return to 0 and stay in step.
            mGridManager.scrollToPosition(0);
            mReferenceView.setTranslationY(0.0f);
            mScrolldy = 0;

            if (removepop.isShowing())
                removepop.dismiss();
            if (optionspop.isShowing())
                optionspop.dismiss();
            mMenuButton.setClickable(true);
        }
    }

    public class enqueueButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Collects the checked rows in list order while clearing selection and checks on every
            // row; the service is called only when at least one row was checked.
            List<CannyListView.Items> queue = new ArrayList<>();
            for (CannyListView.Items s : mList.list) {
                if (s.isChecked())
                    queue.add(s);
                s.setSelectable(false);
                s.setChecked(false);
            }
            if(queue.size() > 0) {
                playbackService.enqueueSongList(queue);
            }
            mAdapter.notifyDataSetChanged();
            if(enqueuepop.isShowing())
                enqueuepop.dismiss();
            if(optionspop.isShowing())
                optionspop.dismiss();
            selectionMode = false;
            mMenuButton.setClickable(true);
        }
    }

    public class cancelButtonClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clears selection and checks on every row and dismisses all three popups. v is not
            // read, so onBackPressed and onStop call this with null.
            for (CannyListView.Items s : mList.list) {
                s.setSelectable(false);
                s.setChecked(false);
            }

            mAdapter.notifyDataSetChanged();

            if(removepop.isShowing())
                removepop.dismiss();
            if(enqueuepop.isShowing())
                enqueuepop.dismiss();
            if(optionspop.isShowing())
                optionspop.dismiss();

            selectionMode = false;
            mMenuButton.setClickable(true);
        }
    }

    /**
     * Polls the service clock about twice a second and moves the seek bar, waiting on
     * seekbarMonitor while paused.
     */
    private class SeekBarRunnable implements Runnable {


        @Override
        public void run() {
            while(true) {
                synchronized (seekbarMonitor) {
                    // Waits when this is a new thread or playback is paused without a pending
                    // broadcast; only the current thread waits. For example, paused with no
                    // broadcast it sleeps until notify, while a broadcast that set setSeek lets
                    // one pass through.
                    if (((pause && !setSeek) || startSeek) && Thread.currentThread() == mSeekBarUpdate) {
                        try {
                            startSeek = false;
                            seekbarMonitor.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // setSeek is cleared after each pass, so a paused track gets exactly one
                    // refresh per broadcast. A false isSeek or a newer mSeekBarUpdate ends the
                    // loop.
                    setSeek = false;
                    if(!isSeek || Thread.currentThread() != mSeekBarUpdate)
                        break;
                    // retry right away until the service is bound
                    if (!isServiceBinded)
                        continue;

                    clockRate = playbackService.getClockRate();
                    int ci = playbackService.mAudioClock;
                    long d = playbackService.duration_current;

                    // While the user drags, the service values are read but nothing is written to
                    // the bar.
                    if (!isSeekTouched) {
                        seekPos = ci;
                        duration = (int) d;

                        // The maximum changes only when the product changes; clockRate 10 and
                        // duration 200 give 2000.
                        if (clockRate * duration != mseekBar.getMax())
                            mseekBar.setMax(clockRate * duration);

                        int m = mseekBar.getMax();
                        // Since m equals clockRate * duration, p is just the clock reading, for
                        // example 750 for a clock of 750. With duration 0 the maximum is 0, 0.0 /
                        // 0 is NaN and the cast gives progress 0.
                        double p = ((double) ci * m) / (clockRate * duration);

                        mseekBar.setProgress((int) p);

                    }
                }

                try {
                    // The sleep is outside the lock, so the controls can take it between polls.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }


        }
    }

    /**
     * Only ever posted to mHandler, never started, so its run executes on the main thread. Types
     * other than SONG and VIDEO unlock the panel and fill it from the song's media details; SONG
     * and VIDEO collapse and lock the panel and show only the name.
     */
    Thread mServiceTabUpdate = new Thread (new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (!mServiceTabType.equals(CannyListView.ItemType.SONG) && !mServiceTabType.equals(CannyListView.ItemType.VIDEO)) {
                    slidingLayout.setTouchEnabled(true);
                    Cursor cursor = CannyPlaylistUtils.getMusicDetails(mContext, mServiceTabSong);

                    if (cursor != null) {

                        // The details fill only when the query returned rows; the cursor is closed
                        // either way.
                        if (cursor.getCount() > 0) {
                            songServiceName.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)));
                            // The panel button shows play or pause only when collapsed, since the
                            // expanded panel shows the track icon there.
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

                            // The shuffle icon is tinted with the primary color when shuffle is on
                            // and the light color when off, multiplied over the drawable.
                            if (shuffle) {
                                mShuffleBtn.getDrawable().clearColorFilter();
                                mShuffleBtn.getDrawable().setColorFilter(new
                                    PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.ColorPrimary), PorterDuff.Mode.MULTIPLY));
                            } else {
                                mShuffleBtn.getDrawable().clearColorFilter();
                                mShuffleBtn.getDrawable().setColorFilter(
                                        new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.ColorPrimaryLight), PorterDuff.Mode.MULTIPLY));
                            }

                            // Album, artist and art load only for a new song id, so repeated
                            // broadcasts for the same song skip the file read.
                            if (!prevServiceTabSong.equals(mServiceTabSong)) {
                                prevServiceTabSong = new String(mServiceTabSong);
                                mAlbumTab.setText("ALBUM : " + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                                mArtistTab.setText("ARTIST : " + cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));


                                // Art comes first from the picture embedded in the file, decoded
                                // from its bytes after the retriever is released; failing that,
                                // from the album key, and failing both, the default image.
                                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                mmr.setDataSource(path);
                                Bitmap art = null;
                                byte[] art_b = mmr.getEmbeddedPicture();
                                try {
                                    mmr.release();
                                } catch (IOException e) {
                                }
                                if (art_b != null) {
                                    InputStream is = new ByteArrayInputStream(art_b);
                                    art = BitmapFactory.decodeStream(is);
                                }
                                if (art == null)
                                    art = CannyPlaylistUtils.getAlbumArt(mContext, cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)),false);
                                if(art != null)
                                    mAlbumArt.setImageBitmap(art);
                                else
                                    mAlbumArt.setImageResource(R.drawable.album_art_default);
                            }
                        }
                        cursor.close();
                    }

                } else {
                    // A single song or video has no list to show, so the panel is collapsed and
                    // its touch turned off.
                    if (!slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED))
                        slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    slidingLayout.setTouchEnabled(false);
                    songServiceName.setText(mServiceTabName);
                    if (pause) {
                        mPlayBtn.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                            playServiceButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                        }
                    } else {
                        mPlayBtn.setImageResource(R.drawable.ic_pause_black_24dp);
                        if (slidingLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
                            playServiceButton.setImageResource(R.drawable.ic_pause_black_24dp);
                        }
                    }
                }
            }
        }
    });
}
