/*
 * A FrameLayout that the playback service adds directly to the WindowManager as either an audio or
 * a video overlay, chosen by which prepare method is called. The expected order is the
 * constructor, then prepareAudioWindow or prepareVideoWindow, then the matching show and hide
 * methods. The prepare step builds currentParams, touchInfo, the inflated content, the
 * FloatWindowUi gestures and the AudioFloating or VideoFloating helper. Video mode moves between
 * floating, immersive full-screen and focused full-screen states by changing currentParams and
 * videoService.screenType, pushing the params with updateViewLayout and re-preparing the render
 * surface while playback runs. Back presses step the video window back through those states.
 */
package nordavel.canny.mpfw;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import nordavel.canny.mp.CannyFloatingActivity;
import nordavel.canny.mp.CannyGLView;
import nordavel.canny.mp.CannyPlaybackService;
import nordavel.canny.mp.R;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

@SuppressLint({ "InflateParams","InlinedApi" })
public class FloatWindow extends FrameLayout {
	// Window kind codes. An instance records its own kind in the isAudioWindow and isVideoWindow
	// flags, which the prepare methods set.
	public final static int AUDIO_WINDOW = 0;
	public final static int VIDEO_WINDOW = 1;
	// Codes for the public visibility field, which starts at VISIBILITY_GONE.
	public static final int VISIBILITY_GONE = 0;
	public static final int VISIBILITY_VISIBLE = 1;
	public static final int VISIBILITY_TRANSITION = 2;
	public final static int VISIBILITY_FLOATING = 3;
	public final static int VISIBILITY_FULLSCREEN = 4;

	public int id = 0;
	public int visibility = VISIBILITY_GONE;
	public boolean focused = false;
	public boolean isAudioWindow;
	public boolean isVideoWindow;

	// Null until a prepare method creates a fresh instance for the new window.
	public TouchInfo touchInfo;
	// Null until a prepare method builds it, which is why onConfigurationChanged checks it before
	// use.
	public WindowLayoutParams currentParams;

	// The constructor casts the given Service to this type, so passing any other Service throws
	// ClassCastException.
	final CannyPlaybackService mContext;

	public FloatWindowUi ui;
	public AudioFloating audioService = null;
	public VideoFloating videoService = null;
	public CannyGLView glRenderer;

	// Screen size for rotation 0. For example, a display reporting 1920x1080 while at ROTATION_90
	// is stored as scrnWidth 1080 and scrnHeight 1920.
	public int scrnWidth;
	public int scrnHeight;
	// Used to size the audio window and passed as bounds when the video params are built.
	public int displayWidth;
	public int displayHeight;
	// Filled by showVideoWindow before it forces manual brightness. The automatic default means
	// hideVideoWindow writes the mode back unless it was already manual.
	int prev_brightness = 0;
	int prev_brightness_mode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
	float dp_dev = 1;
	public AdView mAdView;

	public View corner;
	PowerManager.WakeLock wl;
	public Bundle data;
	public GLSurfaceView dummySurface = null;
	LayoutInflater mLayoutInflater;

	public Class<? extends Service> cls;
	public WindowManager mWindowManager;

	// Holder for the state of a drag, swipe or pinch: the start and last points, flags for the
	// active gesture, and scale, ratio, distance and starting size figures.
	public class TouchInfo {
		public int firstX;
		public int firstY;
		public int lastX;
		public int lastY;
		public boolean moving;
		public boolean swype;
		public boolean zoom;
		public double scale;
		public float ratio;
		public double dist;
		public double firstWidth;
		public double firstHeight;
	}

	// Alias of this view, handed to FloatWindowUi and the floating helpers so they act on this
	// window.
	FloatWindow window = this;

	public FloatWindow(Service context, int id) {
		super(context);
		mContext = (CannyPlaybackService) context;
		mWindowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mLayoutInflater = LayoutInflater.from(mContext);
		cls = context.getClass();
		this.id = id;

		// save max screen size
		Point p = new Point();
		mWindowManager.getDefaultDisplay().getSize(p);
		// The rotation tells whether the reported size is already in rotation-0 order or has to be
		// swapped back.
		int orient = mWindowManager.getDefaultDisplay().getRotation();

		if (orient == Surface.ROTATION_0 || orient == Surface.ROTATION_180) {
			scrnWidth = p.x;
			scrnHeight = p.y;
		} else {
			scrnWidth = p.y;
			scrnHeight = p.x;
		}

		// The status bar and navigation bar (and any purely decorative elements
		// in the window such as drop shadows) are not included in the
		// dimensions of the window
		int sHeight = 0;
		// With both heights at zero, the display size equals the rotation-0 screen size.
		int nHeight = 0;
		displayWidth = scrnWidth;
		displayHeight = scrnHeight - (sHeight + nHeight);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ui.mDetector.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	// Looks up the platform dimen by name and returns 0 when the identifier is not found. The
	// back-key handler uses it to size the status row.
	public int getStatusBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public int getNavigationBarHeight() {
		int result = 0;
		int resourceId = getResources().getIdentifier("navigation_bar_height",
				"dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the portrait flag after rotation. A shown floating video window is resized to
		// its current size so the layout and surface are rebuilt, while full screen only
		// re-prepares the surface if playing. super runs last.
		if (currentParams != null) {
			int orient = mWindowManager.getDefaultDisplay().getRotation();

			// true for portrait rotations
			currentParams
					.setOrientation(orient == Surface.ROTATION_0
							|| orient == Surface.ROTATION_180);

			if (isVideoWindow && isShown()) {
				// screen type 0: floating window
				if (videoService.screenType == VideoFloating.WINDOW_FLOAT_FOCUS) {
					resizeVideoWindow(currentParams.width, currentParams.height);
				} else {
					if(mContext.isPlaying){
						mContext.prepareVideoSurface(videoService.cropSize);
					}
				}
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	public void prepareAudioWindow() {
		isAudioWindow = true;
		// Width is three quarters of the display, for example 1080 gives 810. Height wraps the
		// content.
		currentParams = new WindowLayoutParams(displayWidth * 3 / 4,
				WindowManager.LayoutParams.WRAP_CONTENT);
		touchInfo = new TouchInfo();
		View content = getAudioWindow();
		addView(content);
		audioService = new AudioFloating(mContext, window);
	}

	private View getAudioWindow() {
		// Inflated with no parent because the caller adds it to this FrameLayout. ui is created
		// here, so its gestures belong to the float_audio anchor.
		View audioWindow = mLayoutInflater.inflate(R.layout.float_audio_layout,
				null);
		View anchor = audioWindow.findViewById(R.id.float_audio);
		ui = new FloatWindowUi(window);
		ui.setAudioWindowGestureListener(anchor);
		return audioWindow;
	}

	public void showAudioWindow() {

		// Must follow prepareAudioWindow, which supplies currentParams and audioService.
		// hideAudioWindow undoes the seek-bar updates, the receiver and the attachment.
		mWindowManager.addView(this, currentParams);
		audioService.startSeekBarUpdate();
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(mContext);
		mgr.registerReceiver(audioService.mMessageReceiver, new IntentFilter(
				"playback-event"));

	}

	public void hideAudioWindow() {
		// Pending seek-bar updates are dropped before detaching. removeViewImmediate detaches at
		// once instead of on the next frame.
		audioService.mHandler.removeCallbacks(audioService.mServiceTabUpdate);
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(mContext);
		mgr.unregisterReceiver(audioService.mMessageReceiver);
		mWindowManager.removeViewImmediate(this);
	}

	public void outFocusAudioWindow() {
		// Only hides the view; it stays attached to the WindowManager, unlike hideAudioWindow.
		window.setVisibility(View.GONE);
	}

	public void inFocusAudioWindow() {
		window.setVisibility(View.VISIBLE);
	}

	public void prepareVideoWindow() {
		isVideoWindow = true;
		int orient = mWindowManager.getDefaultDisplay().getRotation();

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();

		// Starts at 200x160 dp; at density 2.0 that is 400x320 pixels. The display size and the
		// same dp sizes are passed as further arguments.
		currentParams = new WindowLayoutParams((int) (metrics.density * 200),
				(int) (metrics.density * 160), displayWidth, displayHeight,
				(int) (metrics.density * 200), (int) (metrics.density * 160));

		currentParams.setOrientation(orient == Surface.ROTATION_0
				|| orient == Surface.ROTATION_180);
		touchInfo = new TouchInfo();
		View content = getVideoWindow();
		addView(content);
		videoService = new VideoFloating(mContext, window);
	}

	private View getVideoWindow() {
		View videoWindow = mLayoutInflater.inflate(R.layout.video_pop_up, null);
		// The GLSurfaceView handed to CannyGLView. showVideoWindow and hideVideoWindow resume and
		// pause it.
		dummySurface = (GLSurfaceView) videoWindow.findViewById(R.id.dummy_view);

		// Initialize the Google Mobile Ads SDK.
	    MobileAds.initialize(mContext.getApplicationContext(), "YOUR_ADMOB_APP_ID");
		mAdView = (AdView) videoWindow.findViewById(R.id.ad_view_float);
		corner = videoWindow.findViewById(R.id.corner_img_video);

		glRenderer = new CannyGLView(mContext, dummySurface);
		ui = new FloatWindowUi(window);
		// Surface gestures are attached to the whole inflated layout, and resize gestures only to
		// the corner view.
		ui.setVideoSurfaceGestureListener(videoWindow);
		ui.setResizeWindowGestureListener(corner);
		return videoWindow;
	}

	public void showVideoWindow() {
		try {
			// try to dump the screen brightness
			prev_brightness_mode = Settings.System.getInt(
					mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE);

			if (prev_brightness_mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
				Settings.System.putInt(mContext.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS_MODE,
						Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			else
				prev_brightness = Settings.System.getInt(
						mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);

		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}

		// Attaching must come before the seek-bar updates and receiver, which hideVideoWindow
		// undoes in the same set.
		mWindowManager.addView(this, currentParams);

		videoService.startSeekBarUpdate();
		// Paired with onPause in hideVideoWindow so the GL thread only runs while attached.
		dummySurface.onResume();

		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(mContext);
		mgr.registerReceiver(videoService.mMessageReceiver, new IntentFilter(
				"playback-event"));
		
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	public void hideVideoWindow() {

		// While bound to the floating activity, the service is told to restore and rebroadcasts
		// the current song. outFocusVideoWindow and restoreVideoWindow do the same.
		if (mContext.video_float_bind) {
			mContext.toRestore = true;
			mContext.localBroadcastCurrentSong();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		// restore screen brightness
		if (prev_brightness_mode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
			Settings.System.putInt(mContext.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE, prev_brightness_mode);
		videoService.mHandler
				.removeCallbacks(videoService.mServiceTabUpdate);
		videoService.phideHandler.removeCallbacks(videoService.hideThread);
		LocalBroadcastManager mgr = LocalBroadcastManager
				.getInstance(mContext);
		mgr.unregisterReceiver(videoService.mMessageReceiver);
		// Pauses rendering before the view is detached.
		dummySurface.onPause();
		mWindowManager.removeViewImmediate(this);
		
		mAdView.setVisibility(View.GONE);
		mAdView.destroy();
	}

	public void outFocusVideoWindow() {
		
		// screen types 1 and 2 are the full screen modes
		if (videoService.screenType == VideoFloating.WINDOW_FULL_NOFOCUS
				|| videoService.screenType == VideoFloating.WINDOW_FULL_FOCUS)
			mContext.isFullScrn = true;
		else
			mContext.isFullScrn = false;

		if (mContext.video_float_bind) {
			mContext.toRestore = true;
			mContext.localBroadcastCurrentSong();
		}

		window.setVisibility(View.GONE);
		
		// These popups are reached through the service's videoWindow field rather than this
		// instance's videoService.
		if (mContext.videoWindow.videoService.pw != null
				&& mContext.videoWindow.videoService.pw.isShowing())
			mContext.videoWindow.videoService.pw.dismiss();
		if (mContext.videoWindow.videoService.mnu != null
				&& mContext.videoWindow.videoService.mnu.isShowing())
			mContext.videoWindow.videoService.mnu.dismiss();
		if (mContext.videoWindow.videoService.mnuvwpw != null
				&& mContext.videoWindow.videoService.mnuvwpw
						.isShowing())
			mContext.videoWindow.videoService.mnuvwpw.dismiss();
	}

	public void inFocusVideoWindow() {
		// Full screen is reapplied before the window is made visible, so it reappears in its
		// earlier mode.
		if (mContext.isFullScrn)
			maximizeVideoWindow();

		window.setVisibility(View.VISIBLE);
	}

	@SuppressLint("InlinedApi")
	public void maximizeVideoWindow() {

		if (!mContext.video_float_bind) {
			// Starting an activity from a Service context needs FLAG_ACTIVITY_NEW_TASK. The
			// activity is only launched when not already bound.
			Intent intent = new Intent(mContext, CannyFloatingActivity.class);
			intent.setType("nordavel-canny");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

		// screenType 1 is immersive full screen with the bars hidden. The layout is pushed to the
		// window manager once the window is shown; showVideoWindow adds it with these params.
		currentParams.setAsFullScreen();
		videoService.screenType = VideoFloating.WINDOW_FULL_NOFOCUS;
		corner.setVisibility(View.INVISIBLE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

		}
		// updateViewLayout throws for a view not attached to the WindowManager, so it is skipped
		// before the window is shown.
		if (window.getParent() != null)
			mWindowManager.updateViewLayout(window, currentParams);
		if (mContext.isPlaying) {
			// prepareVideoSurface returns two values, which are passed to naSetup. This only
			// happens while playing, and every layout change below repeats the step.
			int[] res = mContext.prepareVideoSurface(videoService.cropSize);
			mContext.naSetup(res[0], res[1]);
		}
	}

	public void focusVideoWindow() {
		// Same full-screen params as maximizeVideoWindow, but the system bars stay visible. There
		// is no attachment check, so the window must already be shown.
		currentParams.setAsFullScreen();
		videoService.screenType = VideoFloating.WINDOW_FULL_FOCUS;
		corner.setVisibility(View.INVISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		mWindowManager.updateViewLayout(window, currentParams);
		if (mContext.isPlaying) {
			int[] res = mContext.prepareVideoSurface(videoService.cropSize);
			mContext.naSetup(res[0], res[1]);
		}
	}

	public void restoreVideoWindow() {

		if (mContext.video_float_bind) {
			mContext.toRestore = true;
			mContext.localBroadcastCurrentSong();
		}

		// Switches back to the floating layout and shows the resize corner again. Open popups are
		// then dismissed, as in outFocusVideoWindow.
		currentParams.setAsFloatingVideoWindow();
		videoService.screenType = VideoFloating.WINDOW_FLOAT_FOCUS;
		corner.setVisibility(View.VISIBLE);
		mWindowManager.updateViewLayout(window, currentParams);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		if (mContext.isPlaying) {
			int[] res = mContext.prepareVideoSurface(videoService.cropSize);
			mContext.naSetup(res[0], res[1]);
		}
		if (mContext.videoWindow.videoService.pw != null
				&& mContext.videoWindow.videoService.pw.isShowing())
			mContext.videoWindow.videoService.pw.dismiss();
		if (mContext.videoWindow.videoService.mnu != null
				&& mContext.videoWindow.videoService.mnu.isShowing())
			mContext.videoWindow.videoService.mnu.dismiss();
		if (mContext.videoWindow.videoService.mnuvwpw != null
				&& mContext.videoWindow.videoService.mnuvwpw
						.isShowing())
			mContext.videoWindow.videoService.mnuvwpw.dismiss();
	}

	public void resizeVideoWindow(int nw, int nh) {
		// onConfigurationChanged calls this with the current size to reapply the layout after
		// rotation. Any call also forces the floating-focus state.
		currentParams.setVideoWindowSize(nw, nh);
		videoService.screenType = VideoFloating.WINDOW_FLOAT_FOCUS;
		corner.setVisibility(View.VISIBLE);
		mWindowManager.updateViewLayout(window, currentParams);
		if (mContext.isPlaying) {
			int[] res = mContext.prepareVideoSurface(videoService.cropSize);
			mContext.naSetup(res[0], res[1]);
		}
	}

	public int[] getResolution() {
		int[] res = new int[2];
		// A MATCH_PARENT dimension is replaced by the stored rotation-0 screen size.
		res[1] = currentParams.height == WindowManager.LayoutParams.MATCH_PARENT ? scrnHeight
				: currentParams.height;
		res[0] = currentParams.width == WindowManager.LayoutParams.MATCH_PARENT ? scrnWidth
				: currentParams.width;
		return res;
	}

	@Override
	@SuppressLint("RtlHardcoded")
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Only the release of Back is handled. Other keys, and the press itself, go to super.
		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:

			switch (event.getKeyCode()) {

			case KeyEvent.KEYCODE_BACK:
				if (window.isVideoWindow) {
					// Back steps from immersive to focused full screen, then dismisses an open
					// menu, then restores the floating window. In the floating state it closes the
					// menu or is not consumed.
					if (videoService.screenType == VideoFloating.WINDOW_FULL_NOFOCUS) {
						focusVideoWindow();
					} else if (videoService.screenType == VideoFloating.WINDOW_FULL_FOCUS) {
						if (videoService.mnu.isShowing()) {
							videoService.mnu.dismiss();
						} else if (videoService.mnuvwpw.isShowing()) {
							videoService.mnuvwpw.dismiss();
						} else {
							if (videoService.pw.isShowing())
								videoService.pw.dismiss();
							restoreVideoWindow();
							// When paused, the control popup is re-shown at the top-left with its
							// status and button rows resized for the new window.
							if (videoService.pause) {
								ViewGroup.LayoutParams llp = videoService.status_ll
										.getLayoutParams();
								if (currentParams.isWindowFullScreen()) {
									llp.height = getStatusBarHeight();
									videoService.childLock
											.setVisibility(View.VISIBLE);
									videoService.screenLock
											.setVisibility(View.VISIBLE);
								} else {
									llp.height = 0;
									videoService.childLock
											.setVisibility(View.INVISIBLE);
									videoService.screenLock
											.setVisibility(View.INVISIBLE);

								}
								ViewGroup.LayoutParams lp = videoService.btns
										.getLayoutParams();
								// The button row is 20% of a window height between 1 and 599, for
								// example 320 gives 64. Otherwise it is a fixed 120, which also
								// covers MATCH_PARENT and WRAP_CONTENT, whose values are negative.
								if (currentParams.height > 0
										&& currentParams.height < 600) {
									lp.height = (int) (currentParams.height * 0.2);
								} else
									lp.height = 120;
								videoService.btns.setLayoutParams(lp);
								videoService.status_ll.setLayoutParams(llp);
								videoService.pw.showAtLocation(window,
										Gravity.LEFT | Gravity.TOP, 0, 0);
							}
						}
					} else {
						if (videoService.mnu.isShowing()) {
							videoService.mnu.dismiss();
						} else {
							// Returning false leaves Back to the system when no menu is open.
							// Audio windows always take this path.
							return false;
						}
					}
				} else
					return false;
				// Reached only after a video-window action, so the event is consumed.
				return true;

			default:
				break;
			}
			break;

		}

		return super.dispatchKeyEvent(event);
	}

}
