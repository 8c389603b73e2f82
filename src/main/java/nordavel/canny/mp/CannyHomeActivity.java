/*
 * Home screen: it shows a banner ad and a grid of menu entries, and opens a different activity for
 * each tapped position. Scrolling the grid moves a reference view by the same amount for a
 * parallax effect. The total scroll is summed in mScrolldy so onResume can put the view back at
 * that offset. The ad view is resumed, paused and destroyed along with the activity lifecycle.
 */
package nordavel.canny.mp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.mpguis.CannyRecyclerAdapter;
import nordavel.canny.mpguis.VarColumnGridLayoutManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class CannyHomeActivity extends AppCompatActivity {

    private AdView mAdView;

    RecyclerView mListView = null;
    VarColumnGridLayoutManager mGridManager = null;
    Toolbar mToolView;
    View mReferenceView;
    Context mContext;
    CannyRecyclerAdapter mRecyclerAdapter;
    /**
     * Sum of all vertical scroll deltas since creation, in pixels; positive means scrolled down.
     */
    int mScrolldy = 0;

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_material);
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
        mAdView = (AdView) findViewById(R.id.ad_view_home);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        mContext = this;
        mListView = (RecyclerView) findViewById(R.id.main_listview);
        mToolView = (Toolbar) findViewById(R.id.main_toolbar);
        mReferenceView = findViewById(R.id.main_reference);
        // Takes the smaller screen dimension, so the value is the same in portrait and landscape;
        // on a 1080×1920 screen it is 1080, which gives (1080 / 2) - 20 = 520.
        int mindimension = getResources().getDisplayMetrics().heightPixels;
        if (mindimension > getResources().getDisplayMetrics().widthPixels)
            mindimension = getResources().getDisplayMetrics().widthPixels;
        mGridManager = new VarColumnGridLayoutManager(this, (mindimension / 2) - 20, 6, mReferenceView);
        mListView.setLayoutManager(mGridManager);
        setSupportActionBar(mToolView);
        // From KitKat on, the translucent status bar lets content draw beneath it, so the toolbar
        // is padded down by the status bar height.
        if (android.os.Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
        }
        Log.i("Canny Media Player", "Hello");
        CannyListView mList = new CannyListView(this, CannyListView.ItemType.MAIN, null);
        mRecyclerAdapter = new CannyRecyclerAdapter(mList);
        mListView.setAdapter(mRecyclerAdapter);
        mRecyclerAdapter.setOnItemClickListener(new CannyRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position)
            {
                // Position map: 0 opens playback with id INTENT_LIST_MAIN, 1 the video list, 2 the
                // file browser at "/", 3 the equalizer, 4 settings and 5 about. Any other position
                // does nothing.
                if (position == 2)
                {
                    Intent browserIntent = new Intent(mContext, CannyBrowserActivity.class);
                    browserIntent.putExtra("path", "/");
                    startActivity(browserIntent);
                }
                else if (position == 1)
                {
                    Intent vidbrowserIntent = new Intent(mContext, CannyVideoListActivity.class);
                    startActivity(vidbrowserIntent);
                }
                else if (position == 0)
                {
                    Intent audbrowserIntent = new Intent(mContext, CannyPlaybackActivity.class);
                    audbrowserIntent.putExtra("id", "INTENT_LIST_MAIN");
                    startActivity(audbrowserIntent);
                }
                else if (position == 3)
                {
                    Intent equalizerIntent = new Intent(mContext, CannyEqualizerActivity.class);
                    equalizerIntent.putExtra("id", "INTENT_LIST_EQUAL");
                    startActivity(equalizerIntent);
                }
                else if (position == 4)
                {
                    Intent settingsIntent = new Intent(mContext, CannySettingsActivity.class);
                    startActivity(settingsIntent);
                }
                else if (position == 5)
                {
                    Intent aboutIntent = new Intent(mContext, CannyAboutActivity.class);
                    startActivity(aboutIntent);
                }
            }
        });
        mListView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each delta moves the reference view opposite to dy, so it follows the content;
                // scrolling down 30 px shifts it by -30.
                scrollColoredViewParallax(dy);
                mScrolldy += dy;
            }

            private void scrollColoredViewParallax(int dy) {
                mReferenceView.setTranslationY(mReferenceView.getTranslationY() - dy);
            }
        });
    }

    @SuppressLint("InlinedApi")
    @Override
    protected void onResume() {
        super.onResume();
        if (mAdView != null)
            mAdView.resume();
        // Rebuilds the translation from the summed scroll, relying on the view starting at
        // translation 0.
        mReferenceView.setTranslationY(-mScrolldy);
    }

    /**
     * Left empty without calling super, so the framework's saved view-hierarchy state is not
     * applied at this step.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /** Called before the activity is destroyed. */
    @Override
    protected void onDestroy() {
        // The ad is destroyed before super and the field set to null, so the null checks in
        // onResume and onPause skip it.
        if (mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }

        super.onDestroy();
    }

    /** Called when leaving the activity */
    @Override
    protected void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }
}
