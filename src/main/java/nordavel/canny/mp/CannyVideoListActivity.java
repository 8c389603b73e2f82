/*
 * Lists the device's videos from the media store in a RecyclerView and opens a chosen one, or a
 * typed URL, in CannyFloatingActivity with a MIME type guessed from the file extension. onCreate
 * sets up the banner ad, toolbar and window, and hands over to CannyPermissionActivity when
 * storage or phone-state permission is missing. onResume rebuilds the list, adapter and listeners
 * every time the activity comes to the front. Scrolling the list shifts the menu and reference
 * views along with it.
 */
package nordavel.canny.mp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;

import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.mpguis.CannyVideoAdapter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

@SuppressLint("InlinedApi")
public class CannyVideoListActivity extends AppCompatActivity {

	Context mContext;
	RecyclerView mListView = null;
	ContentResolver cr;
	CannyListView mList;
	CannyVideoAdapter mAdapter;
	LinearLayoutManager mGridManager;
	Toolbar mToolView;
	View mMenuView, mReferenceView;
	/**
	 * Running sum of the vertical scroll deltas seen by the scroll listener; for example,
	 * scrolling by 30 and then by 20 gives 50.
	 */
	int mScrolldy;
	EditText urlVideo;
	ImageButton btnGo;
	private AdView mAdView;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_material);

        MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        mAdView = (AdView) findViewById(R.id.ad_view_video);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        mContext = this;
        boolean isGranted = true;
        mListView = (RecyclerView) findViewById(R.id.video_listview);
        mToolView = (Toolbar) findViewById(R.id.video_toolbar);
        mReferenceView = findViewById(R.id.video_reference);
        setSupportActionBar(mToolView);
        // A translucent status bar lets the window draw beneath it, so the toolbar is padded down
        // by the status-bar height to keep its content visible.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
        }
		// Runtime permissions exist only above Lollipop MR1, so on older releases isGranted stays
		// true and nothing is checked.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
	    int writePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    int phoneStatePermission = ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE);
	    isGranted &= writePermission == PackageManager.PERMISSION_GRANTED;
	    isGranted &= phoneStatePermission == PackageManager.PERMISSION_GRANTED;
		}
		// Both permissions are required. Calling finish from onCreate ends the activity without it
		// reaching onResume, so in this case the video list is never loaded.
		if(!isGranted) {
			Intent mIntent = new Intent(this, CannyPermissionActivity.class);
			mIntent.putExtra("rdwronly", true);
			startActivity(mIntent);
			finish();
		}
    }
    
    @Override
    protected void onResume() {
    	super.onResume();

		if (mAdView != null)
			mAdView.resume();
    	// The media store is queried on every resume, so videos added or removed while the
    	// activity was away appear. The projection limits each row to id, display name, file path
    	// and duration.
    	cr = this.getContentResolver();
    	Uri allVideosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = { MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DISPLAY_NAME,
        		MediaStore.Video.VideoColumns.DATA, MediaStore.Video.VideoColumns.DURATION };
        try {
            // With no selection and no sort order, every external video row comes back in the
            // provider's default order.
            Cursor allVideosCursor = cr.query(allVideosUri, projection, null, null, null);
		    mList = new CannyListView(this, CannyListView.ItemType.VIDEO, allVideosCursor);
		    // The cursor is closed as soon as CannyListView has been built from it.
		    allVideosCursor.close();
        }
        catch (Exception e) {
        	
        }
		// A new layout manager and adapter replace the previous ones on each resume.
		mGridManager = new LinearLayoutManager(this);
		mListView.setLayoutManager(mGridManager);
	    mAdapter = new CannyVideoAdapter(mContext, mList);
	    mListView.setAdapter(mAdapter);
	    mMenuView = findViewById(R.id.video_menu_et);
	    mAdapter.setOnItemClickListener(new CannyVideoAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View itemView, int position) {
				// The stored file path serves both as the Uri handed on and as the source of the
				// extension. When MimeTypeMap knows no type for an extension such as "xyz", the
				// type becomes "video/xyz".
				Uri uri = Uri.parse(mList.list.get(position).getPath());
				String ext = MimeTypeMap.getFileExtensionFromUrl(mList.list.get(position).getPath());
				String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				if(mt == null)
					mt = "video/" + ext;
				Intent videoFloat = new Intent(mContext, CannyFloatingActivity.class);
				videoFloat.setDataAndType(uri, mt);
				mContext.startActivity(videoFloat);
			}
       });
        mListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}
			@Override
			public void onScrolled(RecyclerView recyclerView,int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				// Each delta moves the menu and reference views the opposite way, so they travel
				// with the list content: after 40 px of downward scrolling, both sit at
				// translationY -40.
				scrollColoredViewParallax(dy);
				mScrolldy += dy;
			}
           private void scrollColoredViewParallax(int dy) {
			mMenuView.setTranslationY(mMenuView.getTranslationY() - dy);
			mReferenceView.setTranslationY(mReferenceView.getTranslationY() - dy);
		}
       });
        urlVideo = (EditText) findViewById(R.id.etxtvid);
        btnGo = (ImageButton) findViewById(R.id.vid_go_btn);
        btnGo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// When MimeTypeMap finds no extension, the text after the last dot is used instead.
			// For example, "clip.mp4" gives i = 4 and ext "mp4", while a dot at index 0, or no dot
			// at all, leaves ext empty.
			String url = urlVideo.getText().toString();
			String ext = MimeTypeMap.getFileExtensionFromUrl(url);   
			if(ext.isEmpty()) {
				int i = url.lastIndexOf(".");
				if(i > 0)
					ext = url.substring(i + 1);
			}
				// With an empty extension the tap does nothing. Otherwise the type falls back to
				// "video/" plus the extension, as it does for list items.
				if(!ext.isEmpty()) {
					String mt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
					if (mt == null)
						mt = "video/"+ext;
				Intent videoFloat = new Intent(mContext, CannyFloatingActivity.class);
				videoFloat.setDataAndType(Uri.parse(url), mt);
				mContext.startActivity(videoFloat);
			}
        }
    	});
    	// Translations go back to zero because the new adapter starts the list at its top.
    	mReferenceView.setTranslationY(0);
    	mMenuView.setTranslationY(0);
    }

    /**
     * Super is not called, so view state saved by the framework is not restored; the list content
     * is rebuilt in onResume instead.
     */
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected void onPause() {
		// The ad view is paused before the superclass handles the pause.
		if (mAdView != null)
			mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The ad view is destroyed before the superclass tears down the activity.
		if (mAdView != null)
			mAdView.destroy();
		super.onDestroy();
	}
}
