/*
 * Lists either the mounted storage roots or the contents of one directory in a RecyclerView. Taps
 * and typed paths go either to a new browser instance or to CannyFloatingActivity for playback.
 * onCreate sets up the ad, the permission check and the toolbar. Each onResume reloads the storage
 * list, rebuilds the dialogs and button handlers, takes path from the intent and calls
 * listBrowserActivity to fill the list and wire item clicks. Audio and video files are sent to the
 * floating player with a MIME type taken from their extension. The scroll listener moves the
 * header views along with the list.
 */
package nordavel.canny.mp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import nordavel.canny.mpguis.CannyBrowserAdapter;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.utils.BrowserMountedDevices;
import nordavel.canny.utils.CannyFileUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * File browser screen. Each navigation starts a new instance of this activity with the target
 * directory in the "path" extra. The path field carries the directory this instance shows.
 */
@SuppressLint("InlinedApi")
public class CannyBrowserActivity extends AppCompatActivity {
    /**
     * Banner ad view whose resume, pause and destroy calls follow the activity's own lifecycle
     * callbacks.
     */
    private AdView mAdView;
    Context mContext;
    /**
     * Directory listed by the last non-root build of the list; it is assigned only in
     * listBrowserActivity.
     */
    private File cDir;
    /**
     * One per instance. Callers set it to null before starting a new instance, so this instance
     * reads its own "path" extra again in onResume.
     */
    String path;
    TextView curDirView;
    /**
     * Running sum of vertical scroll deltas since the last list build; onResume resets it to 0.
     */
    int mScrolldy=0;
    /**
     * Error dialogs rebuilt on every onResume; the go button and list taps both show them.
     */
    Dialog unsupported_file,invalid_path;
    /**
     * Storage roots from BrowserMountedDevices. The root listing, the check on typed paths and the
     * parent-of-root test in listBrowserActivity all use this list.
     */
    List<File> storage;
    RecyclerView mListView;
    CannyBrowserAdapter mAdapter;
    View mReferenceView,mMenuView;
    Toolbar mToolView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mContext is this activity; the listeners use it to start activities and to check file
        // types.
        mContext = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_material);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
        mAdView = (AdView) findViewById(R.id.ad_view_browser);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // Runtime permissions apply above API 22. If either write-storage or phone-state
        // permission is missing, control passes to CannyPermissionActivity with the rdwronly extra
        // set to true, and this instance is finished.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.LOLLIPOP_MR1){
            boolean writeGranted=true,phoneStateGranted=true;
            if(ContextCompat.checkSelfPermission(mContext,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)
                writeGranted=false;
            if(ContextCompat.checkSelfPermission(mContext,Manifest.permission.READ_PHONE_STATE)!=PackageManager.PERMISSION_GRANTED)
                phoneStateGranted=false;
            if(!(writeGranted&&phoneStateGranted)){
                Intent mIntent=new Intent(this,CannyPermissionActivity.class);
                mIntent.putExtra("rdwronly",true);
                startActivity(mIntent);
                finish();
            }
        }
        mToolView=(Toolbar) findViewById(R.id.browser_toolbar);
        setSupportActionBar(mToolView);
        // From KitKat on, the status bar is translucent, so the toolbar gets top padding equal to
        // the status bar height to keep its content below the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mToolView.setPadding(0,CannyApp.getInstance().getStatusBarHeight(),0,0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mAdView != null) {
            mAdView.resume();
        }
        // Reloaded on each resume, so the root listing and the path checks use the storage list as
        // it is at that moment.
        storage = BrowserMountedDevices.getStorageList();

        invalid_path = CannyFileUtils.createExceptionWindow(mContext, "Invalid Path","Path not exist or not belong to storage space.","OK");
        unsupported_file = CannyFileUtils.createExceptionWindow(mContext, "Unsupported Format","Not a valid video or audio file.","OK");

        ImageButton homeBtn = (ImageButton) findViewById(R.id.home_btn);
        homeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Clearing path makes this instance read its own extra again when it resumes. The
                // new instance gets "/" and so lists the storage roots.
                path = null;
                Intent thisIntent = new Intent(mContext, CannyBrowserActivity.class);
                thisIntent.putExtra("path", "/");
                mContext.startActivity(thisIntent);
            }
        });
        ImageButton goBtn = (ImageButton) findViewById(R.id.go_btn);
        final EditText uriPath = (EditText) findViewById(R.id.etxt);
        mReferenceView=findViewById(R.id.browser_reference);
        mMenuView=findViewById(R.id.browser_menu);
        goBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                String uri = uriPath.getText().toString();
                // The typed text is accepted only if, with its . and .. segments resolved, it
                // starts with a storage root's absolute path. This is a string prefix test. The
                // first matching root decides the outcome. Text matching no root falls through to
                // the invalid-path dialog.
                for (File f:storage) {
                    // Example: with root /storage/emulated/0, the text
                    // /storage/emulated/0/Music/../Movies normalizes to /storage/emulated/0/Movies
                    // and passes. The text as typed, not the normalized form, is what gets opened
                    // below.
                    if (new File(uri).toURI().normalize().getPath().startsWith(f.getAbsolutePath())) {
                        File t=new File(uri);
                        if (CannyFileUtils.isDirectoryExists(t)) {
                            path = null;
                            Intent thisIntent = new Intent(mContext, CannyBrowserActivity.class);
                            thisIntent.putExtra("path", uri);
                            // With FLAG_ACTIVITY_CLEAR_TOP, the activities above an existing
                            // browser instance in the task are closed before the intent is
                            // delivered.
                            thisIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            mContext.startActivity(thisIntent);
                            return;
                        } else if(CannyFileUtils.isFileExists(t)) {
                            if (CannyFileUtils.isAudio(t, mContext)) {
                                openFloating(t, "audio/");
                            } else if (CannyFileUtils.isVideo(t, mContext)) {
                                openFloating(t, "video/");
                            } else
                                unsupported_file.show();
                            return;
                        }
                        // If the path matches a root but is neither a directory nor a file, the
                        // search stops here and the invalid-path dialog is shown.
                        break;
                    }
                }
                invalid_path.show();
            }
        });
        // Only the first resume of an instance, or a resume after a listener cleared path, reads
        // the extra. With no extra, the storage roots are listed.
        if (path == null) {
            if (getIntent().hasExtra("path"))
                path = getIntent().getStringExtra("path");
            else
                path = "/";
        }
        // Must run after storage and path are set and before the scroll listener is attached,
        // because it assigns mListView and curDirView.
        listBrowserActivity();

        // Each scroll step moves the header views up by dy. mScrolldy accumulates the total since
        // the list was last built.
        mListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollColoredViewParallax(dy);
                mScrolldy+=dy;
            }

            private void scrollColoredViewParallax(int dy) {
                mReferenceView.setTranslationY(mReferenceView.getTranslationY()-dy);
                mMenuView.setTranslationY(mMenuView.getTranslationY()-dy);
                curDirView.setTranslationY(curDirView.getTranslationY()-dy);
            }});

            // The new adapter shows the list from the top, so the scroll total starts again at 0
            // and the headers go back to their place.
            mScrolldy=0;
            mReferenceView.setTranslationY(-mScrolldy);
            mMenuView.setTranslationY(-mScrolldy);
            curDirView.setTranslationY(-mScrolldy);
    }

    /**
     * Opens a file in CannyFloatingActivity as a tap on it in the list does; kind ("audio/" or
     * "video/") prefixes the extension when its MIME type is unknown.
     */
    private void openFloating(File t, String kind) {
        // Example: /sdcard/a.xyz with kind "audio/", where xyz has no known MIME type, gives
        // "audio/xyz". The data URI is the bare absolute path with no scheme, so
        // CannyFloatingActivity sees a null scheme and uses the whole string as its path.
        String ext = MimeTypeMap.getFileExtensionFromUrl(t.getAbsolutePath());
        String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if (mt == null)
            mt = kind + ext;
        Intent floatIntent = new Intent(mContext, CannyFloatingActivity.class);
        floatIntent.setDataAndType(Uri.parse(t.getAbsolutePath()), mt);
        mContext.startActivity(floatIntent);
    }

    /**
     * The ad view is released before the superclass tears down the activity.
     */
    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /**
     * Left empty, so the framework does not restore saved view state here; onResume rebuilds the
     * list from path instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Builds a new CannyListView model for path, shows path in the header, and installs a new
     * adapter and item-click listener on the RecyclerView.
     */
    private void listBrowserActivity() {
        final CannyListView mList = new CannyListView(this, CannyListView.ItemType.BROWSER, null);
        List<File> in_entry = null;
        // A path equal to the parent of any storage root is shown as the root list. Example: the
        // roots /storage/emulated/0 and /storage/sd1 have the parents /storage/emulated and
        // /storage, so going ".." from either root lands back on the storage list.
        for (File f : storage) {
            if (path.equals(f.getParent()))
                path = "/";
        }
        if (path.equals("/")) {
            in_entry = storage;
            for (int i = 0; i < in_entry.size(); i++) {
                File f = in_entry.get(i);
                // The first root is labeled Phone Memory only when primary external storage is not
                // removable. Every other root is labeled "sdcard " plus its index, for example
                // "sdcard 1".
                if (i == 0 && !Environment.isExternalStorageRemovable())
                    mList.list.add(mList.new Items("Phone Memory", null, f.getAbsolutePath(), R.drawable.ic_phone_black_24dp, false, false, false, false));
                 else
                    mList.list.add(mList.new Items("sdcard " + i, null, f.getAbsolutePath(), R.drawable.ic_sdcard_black_24dp, false, false, false, false));
            }
        } else {

            cDir = new File(path);
            File[] inEntry = cDir.listFiles();
            // An unreadable or vanished directory lists nothing but "..".
            if (inEntry == null)
                inEntry = new File[0];
            List<CannyListView.Items> dirs = new ArrayList<>();
            List<CannyListView.Items> files = new ArrayList<>();
            List<CannyListView.Items> audios = new ArrayList<>();
            List<CannyListView.Items> videos = new ArrayList<>();

            for (File f : inEntry) {
                // Each entry goes into one of four buckets: directories, audio, video and other
                // files. Audio is tested before video.
                if (CannyFileUtils.isDirectoryExists(f)) {
                    dirs.add(mList.new Items(f.getName(), null, f.getAbsolutePath(), R.drawable.ic_dir_black_24dp, false, false, false, false));
                } else {
                    if (CannyFileUtils.isAudio(f, mContext)) {
                        audios.add(mList.new Items(f.getName(), null, f.getAbsolutePath(), R.drawable.ic_file_audio_black_24dp, false, false, false, false));
                    } else if (CannyFileUtils.isVideo(f, mContext)) {
                        videos.add(mList.new Items(f.getName(), null, f.getAbsolutePath(), R.drawable.ic_file_video_black_24dp, false, false, false, false));
                    } else
                        files.add(mList.new Items(f.getName(), null, f.getAbsolutePath(), R.drawable.ic_file_black_24dp, false, false, false, false));
                }
            }
            // The parent is everything before the last slash. Example: /storage/emulated/0/Music
            // gives /storage/emulated/0.
            String prev_path = path.substring(0, path.lastIndexOf("/"));
            // In a directory listing, the ".." row comes first. Then come the directories, audio,
            // video and other files, each bucket sorted by the natural order of Items.
            mList.list.add(mList.new Items("..", null, prev_path, R.drawable.ic_dir_black_24dp, false, false, false, false));

            Collections.sort(dirs);
            Collections.sort(files);
            Collections.sort(audios);
            Collections.sort(videos);

            mList.list.addAll(dirs);
            mList.list.addAll(audios);
            mList.list.addAll(videos);
            mList.list.addAll(files);
        }
        curDirView = (TextView) findViewById(R.id.cur_dir);
        curDirView.setText(path);
        // A touch sets the selected state on press and clears it on release. Returning true
        // consumes every touch event on the header.
        curDirView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View arg0, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    curDirView.setSelected(true);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    curDirView.setSelected(false);
                }
                return true;
            }
        });

            mListView = (RecyclerView) findViewById(R.id.browser_listview);
        // A new adapter is made on each build, so the list always starts at its first row.
        mAdapter = new CannyBrowserAdapter(mList);
        mListView.setLayoutManager(new LinearLayoutManager(mContext));
        mListView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(new CannyBrowserAdapter.OnItemClickListener() {
            public void onItemClick(View itemView, int position) {
                // position indexes mList.list directly, so the adapter must show the rows in the
                // same order as that list.
                CannyListView.Items c = mList.list.get(position);
                String p = c.getPath();
                File t = new File(p);

                // Here File.isDirectory and File.isFile decide, not CannyFileUtils. A tap on an
                // entry that is neither does nothing.
                if (t.isDirectory()) {
                    // Unlike the go button, this does not set FLAG_ACTIVITY_CLEAR_TOP on the new
                    // instance.
                    path = null;
                    Intent thisIntent = new Intent(mContext, CannyBrowserActivity.class);
                    thisIntent.putExtra("path", p);
                    mContext.startActivity(thisIntent);
                } else if (t.isFile()) {
                    if (CannyFileUtils.isAudio(t, mContext)) {

                        // Uses the same bare-path URI and "audio/" MIME fallback as openFloating;
                        // the video branch below uses "video/".
                        Uri u = Uri.parse(t.getAbsolutePath());
                        String ext = MimeTypeMap.getFileExtensionFromUrl(t.getAbsolutePath());
                        String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        if (mt == null)
                            mt = "audio/" + ext;
                        Intent audioFloat = new Intent(mContext, CannyFloatingActivity.class);
                        audioFloat.setDataAndType(u, mt);
                        mContext.startActivity(audioFloat);
                    } else if (CannyFileUtils.isVideo(t, mContext)) {
                        Uri u = Uri.parse(t.getAbsolutePath());
                        String ext = MimeTypeMap.getFileExtensionFromUrl(t.getAbsolutePath());
                        String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                        if (mt == null)
                            mt = "video/" + ext;
                        Intent videoFloat = new Intent(mContext, CannyFloatingActivity.class);
                        videoFloat.setDataAndType(u, mt);
                        mContext.startActivity(videoFloat);
                    } else {
                        unsupported_file.show();
                    }
                }
            }
        });
    }
}
