/*
 * Plays audio and video files in a background Android service: native FFmpeg-based libraries,
 * loaded when the class loads, decode the media; PCM goes into an AudioTrack and video can go to a
 * MediaCodec hardware decoder through the Hw* callback methods. Each start intent is handed to a
 * SubmitIntent worker thread, which stops the current file, waits on candyPlayerInitMonitor until
 * the previous PlayAudioThread has finished, builds the item list and starts a new
 * PlayAudioThread. Work on the floating windows is posted to main-thread Handlers, and the worker
 * blocks on waitUiFinish or waitAdFinish until the posted runnable sets its flag and notifies.
 * Receivers, audio focus, call state and the media session act on playback through
 * pauseCurrentFile, seekpos and stopCurrentFile, which set shared flags and pass values to native
 * code. Each state change is broadcast locally as "playback-event" and copied into the
 * notification and the media session.
 */
package nordavel.canny.mp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import nordavel.canny.mpfw.FloatWindow;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.utils.CannyExtSubtitleParser;
import nordavel.canny.utils.CannyFileUtils;
import nordavel.canny.utils.CannyPlaylistUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class CannyPlaybackService extends Service {

	public FloatWindow audioWindow;
	public FloatWindow videoWindow;
	/**
	 * Subtitle text size handed to setTextSize each time subtitleUpdater shows text.
	 */
	public int def_textSize = 14;
	/**
	 * Subtitle bottom margin as a percentage of the dummy surface height. For example, 10 on a
	 * 720-pixel-high surface gives a 72-pixel margin.
	 */
	public int def_textOffset = 0;
	public boolean def_bgwindow = true;
	/**
	 * Read from ST_PREF and EST_PREF at the start of each item. Subtitles are shown when prefsubt
	 * is set and either prefesubt is set or the external parser found a file.
	 */
	public boolean prefsubt = true;
	public boolean prefesubt = true;
	CannyPlaybackHandler cph;
	/**
	 * Sample rate reported by native code for the current file. getClockRate prefers it, so it
	 * also sets the unit of the clock fields.
	 */
	private int sampleRateInHz = 0;
	/**
	 * 0 when the current AudioTrack is stereo, non-zero when mono. resetAudioParams compares it
	 * with the new format.
	 */
	private int ismono_g = 0;
	/**
	 * Frame rate of the current video, used as the clock rate when no sample rate is known.
	 */
	public int frameRate = 0;
	public boolean resetAudioTrack = false;
	/**
	 * Clock base in clock-rate units, refreshed from candyClockBase by both playback threads and
	 * overwritten by seekpos.
	 */
	int mAudioClockBase = 0;
	/**
	 * Snapshot of mAudioClockBase taken by the clock thread, added to the AudioTrack head position
	 * when audio is the reference clock.
	 */
	int mClkBase = 0;
	/**
	 * Current playback clock in clock-rate units. Dividing by getClockRate gives seconds.
	 */
	public int mAudioClock = 0;
	public AudioManager audioManager;
	MediaButtonIntentReceiver mbir;
	NotificationReceiver notifyReceiver;
	HeadsetIntentReceiver headsetReceiver;
	NotificationManager mNotificationManager;
	CannyAudioEffects mEffects;
	List<CannyListView.Items> songlist;
	/**
	 * Items added by enqueueSongList. For list types they are played before the next list item,
	 * and the queue is cleared when PlayAudioThread ends.
	 */
	List<CannyListView.Items> queue = new ArrayList<CannyListView.Items>();
	SharedPreferences sp;
	/**
	 * Set once the first start has gained audio focus and registered the session, receivers and
	 * foreground notification.
	 */
	public boolean isInit = false;
	/**
	 * True from a successful candyffmpegInit until candyffmpegDestroy. stopCurrentFile and
	 * enqueueSongList do nothing while it is false.
	 */
	public boolean isRunning = false;
	/**
	 * Keeps the read loop and the clock thread going; clearing it at the end of data makes both of
	 * them stop.
	 */
	public boolean isPlaying = false;
	/**
	 * Set just before a PlayAudioThread starts and cleared when it ends. SubmitIntent waits for
	 * that end while it is set.
	 */
	public boolean isThread = false;
	public boolean isEqualizerBinded = false;
	public AudioTrack mTrack;
	/**
	 * Tells PlayAudioThread to leave its item loop, makes the write loop drop data, and turns
	 * pause requests into resumes while it is set.
	 */
	boolean stop_set = false;
	boolean is_video_sync = false;
	boolean glview_visibility = false;
	/**
	 * uiFinish and adFinish pair with waitUiFinish and waitAdFinish: the worker clears the flag,
	 * posts a runnable and waits unless the runnable has already set it.
	 */
	boolean uiFinish = false;
	boolean adFinish = false;
	public boolean toRestore = false;
	public boolean isFullScrn = false;
	public CannyHwDecoder chd;
	public String currentFileName;
	public String currentFileId = null;
	String currentPlaylistId;
	CannyListView.ItemType currentFileType;
	int currentFilePos;
	/**
	 * audioFocus_lost records that focus was lost; ispaused_byAM holds the pause state from before
	 * the loss, so regaining focus restores it.
	 */
	boolean audioFocus_lost = false;
	boolean ispaused_byAM = false;
	/**
	 * Records that a pause value reached native code while audio was enabled, so one more pause or
	 * resume is still sent after isAudioEnabled turns zero.
	 */
	boolean pause_audioenabled = false;
	public boolean isLEDBrightness = true;
	boolean isShuffle = false;
	int repeatMode = CannyPlaybackService.REPEAT_NO;
	public boolean isPaused = false;
	/**
	 * Set by gotoPrevSong. PlayAudioThread reads it once to step back one item, then clears it.
	 */
	boolean gotoPrev = false;
	/**
	 * Whether the native libraries loaded. onStartCommand stops the service when this is false.
	 */
	static boolean gotlib = false;
	/**
	 * Set in onStartCommand. The static receivers and several runnables cast it back to the
	 * service, so they need a started service.
	 */
	static Context mContext;
	/**
	 * When set, PlayAudioThread calls stopSelf after it has finished.
	 */
	boolean toClose = false;
	String scheme = null;
	/**
	 * Static because the static HeadsetIntentReceiver reads it. It is refreshed from HS_PREF at
	 * the start of each item.
	 */
	static boolean hspref = true;
	/**
	 * PCM buffer filled by candyAudioRead and written to mTrack. PrepareAudioBuffer replaces it.
	 */
	byte[] audio = new byte[0];
	Object audioBufferMonitor = new Object();
	private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
	public boolean hw_decoder = false;
	private boolean clk_out_sync = false;
	public boolean video_float_bind = false;
	boolean subt_default_set = false;
	long pts = -1;
	/**
	 * Codec input buffers captured in HwDecoderConfigureNativeCallback and indexed by the value
	 * dequeueInputBuffer returns.
	 */
	ByteBuffer[] inputBuffer;
	/**
	 * Created with no Looper argument, so each Handler is bound to the looper of the thread that
	 * builds the service, which is the main thread for an Android service.
	 */
	Handler uiThreadHandler = new Handler();
	Handler messageShowHandler = new Handler();
	Handler subtitleRenderHandler = new Handler();
	Handler adShowHandler = new Handler();

	private MediaSessionCompat mediaSession;
	private PhoneStateListener callListener;
	private ComponentName mediaButtonReceiver;
	private MediaSessionUtils mediaUtils;

	Object playbackThreadMonitor = new Object();
	Object candyPlayerPlayMonitor = new Object();
	Object candyPlayerPauseMonitor = new Object();
	Object candyPlayerStopMonitor = new Object();
	/**
	 * Guards the current-file fields and the handoff between SubmitIntent and PlayAudioThread: the
	 * worker waits on it, and the exiting thread notifies it.
	 */
	Object candyPlayerInitMonitor = new Object();
	/**
	 * Guards the clock fields and the swapping of mTrack in resetAudioParams.
	 */
	Object mSeekMonitor = new Object();
	/**
	 * Held for the whole of SubmitIntent.run, so start requests are handled one at a time, in the
	 * order their threads acquire it.
	 */
	Object candySubmitMonitor = new Object();
	/**
	 * The clock thread notifies this when it sees isPlaying false; the read loop waits on it at
	 * the end of data before releasing the track.
	 */
	Object candyAudioClkMonitor = new Object();
	Object waitUiFinish = new Object();
	Object waitAdFinish = new Object();
	Object eqWaitObj = new Object();

	/**
	 * Aspect choices for prepareVideoSurface. CROP_ORGINAL_SIZE falls to the default case and
	 * keeps the video's own ratio.
	 */
	static final int CROP_ORGINAL_SIZE = 0;
	static final int CROP_STRETCH_SIZE = 1;
	static final int CROP_16_9_SIZE = 2;
	static final int CROP_3_2_SIZE = 3;
	static final int CROP_5_4_SIZE = 4;
	static final int CROP_7_5_SIZE = 5;
	static final int CROP_SQUARE_SIZE = 6;

	static final int REPEAT_NO = 0;
	static final int REPEAT_CURRENT = 1;
	static final int REPEAT_LIST = 2;

	/**
	 * Screen types compared with videoService.screenType. Only a value other than
	 * WINDOW_FLOAT_FOCUS lets prepareVideoSurface swap width and height on a rotated display.
	 */
	static final int WINDOW_FLOAT_FOCUS = 0;
	static final int WINDOW_FULL_NOFOCUS = 1;
	static final int WINDOW_FULL_FOCUS = 2;

	// Prefer user-supplied codec libraries, fall back to the bundled ones
	static {
		// With CC_PREF set, the seven libraries are loaded by absolute path from the app's files
		// directory in dependency order, then "playback" by name. A link error at any step clears
		// gotlib so the bundled set below is tried.
		boolean custom_codec = CannyApp.getInstance().getSharedData()
				.getBoolean("CC_PREF", false);
		if (custom_codec) {
			try {
				System.load(CannyApp.getInstance().getFilesDir()
						.getAbsolutePath()
						+ "/ffmpeg_codec"
						+ "/libavutil.so");
				System.load(CannyApp.getInstance().getFilesDir()
						.getAbsolutePath()
						+ "/ffmpeg_codec"
						+ "/libswscale.so");
				System.load(CannyApp.getInstance().getFilesDir()
						.getAbsolutePath()
						+ "/ffmpeg_codec"
						+ "/libswresample.so");
				System.load(CannyApp.getInstance().getFilesDir()
						.getAbsolutePath()
						+ "/ffmpeg_codec"
						+ "/libavcodec.so");
				System.load(CannyApp.getInstance().getFilesDir()
						.getAbsolutePath()
						+ "/ffmpeg_codec"
						+ "/libavformat.so");
				System.load(CannyApp.getInstance().getFilesDir()
						.getAbsolutePath()
						+ "/ffmpeg_codec"
						+ "/libavfilter.so");
				System.load(CannyApp.getInstance().getFilesDir()
						.getAbsolutePath()
						+ "/ffmpeg_codec"
						+ "/libavdevice.so");
				System.loadLibrary("playback");
				gotlib = true;
			} catch (UnsatisfiedLinkError e) {
				gotlib = false;
			}
		}
		// If the bundled set also fails, gotlib stays false and a toast is shown. checkVersion
		// against the CPU architecture chooses between a wrong-build message and a
		// corrupted-package message, and any failure while building the toast is swallowed.
		try {
			if (!gotlib) {
				System.loadLibrary("avutil");
				System.loadLibrary("swscale");
				System.loadLibrary("swresample");
				System.loadLibrary("avcodec");
				System.loadLibrary("avformat");
				System.loadLibrary("avfilter");
				System.loadLibrary("avdevice");
				System.loadLibrary("playback");
				gotlib = true;
			}
		} catch (UnsatisfiedLinkError e) {
			gotlib = false;
			Log.e("Canny-MediaPlayer", "unsatisfied link error = " + e.toString());
			try {
				String s = System.getProperty("os.arch");
				CannyFileUtils.ARCH_XX sa = CannyFileUtils.findARCH(s);
				int version_cde = CannyApp
						.getInstance()
						.getPackageManager()
						.getPackageInfo(CannyApp.getInstance().getPackageName(),
								0).versionCode;
				if (!CannyFileUtils.checkVersion(version_cde, sa)) {
					Toast.makeText(
							CannyApp.getInstance().getApplicationContext(),
							"Canny APK not compiled for " + sa.toString() + ". \r\n" + "Please download directly from Google Play Store.",
							1).show();
				} else {
					Toast.makeText(
							CannyApp.getInstance().getApplicationContext(),
							"Loading native library failed. APK corrupted", 1).show();
				}
			} catch (Exception e2) {

			}
		}
	}

	/**
	 * Above API 22, returns false unless the app may both draw overlays and write system settings;
	 * on older releases it returns true. It reads the static mContext, so it needs a started
	 * service.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean check_permissions() {
		boolean rv = true;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (!Settings.canDrawOverlays(CannyPlaybackService.mContext)) {
				rv = false;
			}
			if (!Settings.System.canWrite(CannyPlaybackService.mContext)) {
				rv = false;
			}
		}
		return rv;
	}

	/**
	 * Runs on the main thread. It copies csd's current text into the subtitle view when subtitles
	 * are enabled, sets the bottom margin once on the first such run, and calls csd.signalRender
	 * whether or not text was shown.
	 */
	Runnable subtitleUpdater = new Runnable() {
		public void run() {

			if (csd.alive) {
				if (!subt_default_set) {
					if (prefsubt
							&& (prefesubt || csd.mParser.isExist)) {
						RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) videoWindow.videoService.subTitle
								.getLayoutParams();
						p.setMargins(
								0,
								0,
								0,
								(def_textOffset * videoWindow.dummySurface
										.getHeight()) / 100);
						videoWindow.videoService.subTitle.setLayoutParams(p);
						subt_default_set = true;
					}
				}
				if (prefsubt && (prefesubt || csd.mParser.isExist)) {
					videoWindow.videoService.subTitle
							.setTextSize(def_textSize);
					videoWindow.videoService.subTitle
							.setText(csd.mSubtitleText);
					Log.i("Canny Subtitle",
							csd.mSubtitleText.toString());
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) videoWindow.videoService.subTitle
							.getLayoutParams();
					p.setMargins(
							0,
							0,
							0,
							(def_textOffset * videoWindow.dummySurface
									.getHeight()) / 100);
					videoWindow.videoService.subTitle.setLayoutParams(p);
				}

				csd.signalRender();
			}

		}
	};

	public CannySubtitleDecoder csd;
	public CannyExtSubtitleParser cesp;

	/**
	 * Shown while paused. waitAdFinish is notified even when no ad view exists, so the thread
	 * waiting in pauseCurrentFile always wakes.
	 */
	Runnable adShower = new Runnable() {
		public void run() {
			if (videoWindow != null && videoWindow.isShown())
				if (videoWindow.mAdView != null) {
					videoWindow.mAdView.resume();
					videoWindow.mAdView.setVisibility(View.VISIBLE);
				}
			synchronized (waitAdFinish) {
				adFinish = true;
				waitAdFinish.notify();
			}
		}
	};

	/**
	 * Hides and pauses the ad view when playback resumes, then signals the waiter in
	 * pauseCurrentFile the same way adShower does.
	 */
	Runnable adHider = new Runnable() {
		public void run() {
			if (videoWindow.isShown())
				if (videoWindow.mAdView != null) {
					videoWindow.mAdView.setVisibility(View.GONE);
					videoWindow.mAdView.pause();
				}
			synchronized (waitAdFinish) {
				adFinish = true;
				waitAdFinish.notify();
			}
		}
	};

	/**
	 * Fits the dummy surface to the video, rounds the decoded width and height up to multiples of
	 * 32 for naSetup, hands the renderer's surface to native code, hides the loading indicator and
	 * releases the waiting PlayAudioThread.
	 */
	Runnable prepareSurface = new Runnable() {
		@Override
		public void run() {
			if (videoWindow != null) {
				int[] res;
				res = prepareVideoSurface(videoWindow.videoService.cropSize);
				naSetup(CPUAlignment(res[0]), CPUAlignment(res[1]));
				naSetSurface(videoWindow.glRenderer.mSurface);
				videoWindow.videoService.ioLoadpb.setVisibility(View.GONE);
				synchronized (waitUiFinish) {
					uiFinish = true;
					waitUiFinish.notify();
				}
			}
		}
	};

	/**
	 * Runs after PlayAudioThread leaves its loop. It removes both windows, nulls the fields so
	 * later callbacks see no window, and releases the waiting thread.
	 */
	Runnable hideWindow = new Runnable() {
		@Override
		public void run() {
			if (audioWindow != null) {
				if (audioWindow.isShown())
					audioWindow.hideAudioWindow();
				audioWindow = null;
			}
			if (videoWindow != null) {
				videoWindow.glRenderer.removeView();
				videoWindow.hideVideoWindow();
				videoWindow = null;
			}
			synchronized (waitUiFinish) {
				uiFinish = true;
				waitUiFinish.notify();
			}
		}
	};

	/**
	 * Builds the audio window in mode 0 and shows it, then wakes the SubmitIntent worker waiting
	 * on waitUiFinish.
	 */
	Runnable showAudioWindow = new Runnable() {
		@Override
		public void run() {
			audioWindow = new FloatWindow((CannyPlaybackService) mContext,
					0);
			audioWindow.prepareAudioWindow();
			audioWindow.showAudioWindow();
			synchronized (waitUiFinish) {
				uiFinish = true;
				waitUiFinish.notify();
			}
		}
	};

	/**
	 * Builds the video window in mode 1, maximized, with the loading indicator visible until
	 * prepareSurface hides it.
	 */
	Runnable showVideoWindow = new Runnable() {
		@Override
		public void run() {
			videoWindow = new FloatWindow((CannyPlaybackService) mContext,
					1);
			videoWindow.prepareVideoWindow();
			videoWindow.maximizeVideoWindow();
			videoWindow.showVideoWindow();
			videoWindow.videoService.ioLoadpb.setVisibility(View.VISIBLE);
			synchronized (waitUiFinish) {
				uiFinish = true;
				waitUiFinish.notify();
			}
		}
	};

	/**
	 * Labels the render button "HW" when native isHwDecoder returns 1, otherwise "SW".
	 */
	Runnable decoderSelect = new Runnable() {
		@Override
		public void run() {
			if (CannyPlaybackService.this.isHwDecoder() == 1) {
				videoWindow.videoService.renderButton.setText("HW");
			} else {
				videoWindow.videoService.renderButton.setText("SW");
			}
		}
	};

	/**
	 * On loss, the existing pause state is saved so that regaining focus restores it rather than
	 * always resuming. audioFocus_lost makes a gain without an earlier loss do nothing.
	 */
	AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		// Transient and permanent losses are handled alike. Ducking lowers the music stream by one
		// step, and a gain after a loss raises it by one step before restoring the saved pause
		// state.
		public void onAudioFocusChange(int focusChange) {
			switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS:
				audioFocus_lost = true;
				ispaused_byAM = isPaused;
				pauseCurrentFile(true);
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				if (audioFocus_lost) {
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
							AudioManager.ADJUST_RAISE, 0);
					pauseCurrentFile(ispaused_byAM);
					audioFocus_lost = false;
				}
				break;
			case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
						AudioManager.ADJUST_LOWER, 0);
				break;
			default:
				break;
			}
		}
	};
	public long duration_current = 0;
	public boolean isBinded = false;

	/**
	 * Handed to every bind. Clients in the same process use getService to call the service
	 * directly.
	 */
	final IBinder mBind = new LocalPlaybackBinder();
	
	public class LocalPlaybackBinder extends Binder {
		CannyPlaybackService getService() {
			return CannyPlaybackService.this;
		}
	}

	/**
	 * Static, so it reaches the service through mContext and passes the button intent to the
	 * session. Exceptions are swallowed, including the NullPointerException raised when no service
	 * has started yet.
	 */
	static public class MediaButtonIntentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context con, Intent i) {
			try {
				MediaButtonReceiver.handleIntent(
						((CannyPlaybackService) CannyPlaybackService.mContext).mediaSession, i);
			} catch (Exception e) {

			}

		}
	}

	/**
	 * Handles the notification actions. "play" applies its playState extra as the pause state.
	 * prev and next act only while playing, holding candyAudioClkMonitor; they stop the current
	 * file and then clear the pause so the next item plays.
	 */
	public class NotificationReceiver extends BroadcastReceiver {

		public void onReceive(Context c, Intent intent) {
			final CannyPlaybackService context = (CannyPlaybackService) CannyPlaybackService.mContext;
			if (intent.getAction().equals("com.example.CandyMediaPlayer.play")) {
				if (intent.hasExtra("playState")) {
					context.pauseCurrentFile(intent.getBooleanExtra(
							"playState", true));
				}
			} else if (intent.getAction().equals("com.example.CandyMediaPlayer.prev")) {
				synchronized (context.candyAudioClkMonitor) {
					if (context.isPlaying) {
						context.gotoPrevSong();
						context.pauseCurrentFile(false);
					}
				}
			} else if (intent.getAction().equals("com.example.CandyMediaPlayer.next")) {
				synchronized (context.candyAudioClkMonitor) {
					if (context.isPlaying) {
						context.gotoNextSong();
						context.pauseCurrentFile(false);
					}
				}
			} else if (intent.getAction().equals("com.example.CandyMediaPlayer.showvideo")) {
				synchronized (context.candyAudioClkMonitor) {
					if (context.isPlaying && videoWindow != null)
						videoWindow.inFocusVideoWindow();
				}
			}
		}
	}

	/**
	 * Registered for ACTION_AUDIO_BECOMING_NOISY. When the headset preference is on, it pauses
	 * playback.
	 */
	public static class HeadsetIntentReceiver extends BroadcastReceiver {

		public void onReceive(Context c, Intent intent) {
			if (hspref) {
				CannyPlaybackService context = (CannyPlaybackService) CannyPlaybackService.mContext;
				context.pauseCurrentFile(true);
			}
		}
	}

	/**
	 * Ringing and off-hook pause playback and take focus from visible windows. Idle undoes this
	 * only when a call had been seen, restoring the pause state recorded at the first of them.
	 */
	private class EndCallListener extends PhoneStateListener {
		/**
		 * active marks a call in progress, so the pause state is captured at the first of ringing
		 * and off-hook. awshow and vwshow record which windows lost focus, so idle refocuses only
		 * those.
		 */
		private boolean active = false;
		private boolean pause_state = false;
		private boolean awshow = false, vwshow = false;
		public void onCallStateChanged(int state, String incomingNumber) {

			if (TelephonyManager.CALL_STATE_RINGING == state) {
				if (!active)
					pause_state = isPaused;
				active = true;
				pauseCurrentFile(true);
				if (audioWindow != null && audioWindow.isShown()) {
					audioWindow.outFocusAudioWindow();
					awshow = true;
				}
				if (videoWindow != null && videoWindow.isShown()) {
					videoWindow.outFocusVideoWindow();
					vwshow = true;
				}

				if (null != mediaSession) {
					mediaSession.setActive(false);
				}
			}
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				if (!active)
					pause_state = isPaused;
				active = true;
				pauseCurrentFile(true);
				if (audioWindow != null && audioWindow.isShown()) {
					audioWindow.outFocusAudioWindow();
					awshow = true;
				}
				if (videoWindow != null && videoWindow.isShown()) {
					videoWindow.outFocusVideoWindow();
					vwshow = true;
				}

				if (null != mediaSession) {
					mediaSession.setActive(false);
				}

			}
			if (TelephonyManager.CALL_STATE_IDLE == state) {
				if (active) {
					active = false;
					if (awshow) {
						awshow = false;
						audioWindow.inFocusAudioWindow();
					}
					if (vwshow) {
						vwshow = false;
						videoWindow.inFocusVideoWindow();
					}
					pauseCurrentFile(pause_state);
					if (null != mediaSession) {
						mediaSession.setActive(true);
					}
				}
			}
		}
	};

	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	
	/**
	 * Returns the same binder for every client.
	 */
	public IBinder onBind(Intent t) {
		return mBind;
	}

	/**
	 * On the first start with audio focus granted, registers the media button, session, call
	 * listener and receivers, starts the foreground notification and begins playback. Later starts
	 * either replace playback or rebroadcast the current state. START_STICKY lets the system
	 * restart the service with a null intent, which is skipped.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without the native libraries nothing can play, so the service stops at once.
		if (!gotlib) {
			// START_NOT_STICKY keeps the system from restarting a service that cannot play.
			stopSelf();
			return START_NOT_STICKY;
		}

		super.onStartCommand(intent, flags, startId);
		if (intent != null) {
			final CannyPlaybackService context = CannyPlaybackService.this;
			// Set before anything else, because the receivers and runnables reach the service
			// through this static field.
			mContext = context;
			isBinded = true;
			if (!isInit) {
				callListener = new EndCallListener();

				audioManager = (AudioManager) getSystemService(CannyPlaybackService.AUDIO_SERVICE);

				mediaButtonReceiver = new ComponentName(mContext,
						MediaButtonIntentReceiver.class);
				audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

				int status = audioManager.requestAudioFocus(audioFocusListener,
						AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
				// Only when focus is granted are the session,
				// receivers and foreground notification set up. Otherwise isInit stays false, so
				// the next start tries again.
				if (status != AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
					// Exceptions while building the session are swallowed, so mediaSession may
					// stay null. localBroadcastCurrentSong checks for that before updating it.
					try {
						mediaUtils = new MediaSessionUtils(context);
						mediaSession = new MediaSessionCompat(
								CannyPlaybackService.mContext,
								"Candy-MediaPlayer",
								mediaButtonReceiver, null);
						mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
								| MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
						mediaSession.setCallback(mediaUtils.callback);
						mediaSession.setPlaybackState(mediaUtils
								.updateMediaSession().build());
						mediaSession.setActive(true);
						// Passes the start intent to the session, so a start caused by a media
						// button reaches the session callback. MediaButtonReceiver ignores other
						// intents.
						MediaButtonReceiver.handleIntent(mediaSession, intent);
					} catch (Exception e) {

					}

					((TelephonyManager) getSystemService(TELEPHONY_SERVICE))
							.listen(callListener,
									PhoneStateListener.LISTEN_CALL_STATE);

					IntentFilter filter_notify = new IntentFilter();
					filter_notify.addAction("com.example.CandyMediaPlayer.play");
					filter_notify.addAction("com.example.CandyMediaPlayer.prev");
					filter_notify.addAction("com.example.CandyMediaPlayer.next");
					filter_notify.addAction("com.example.CandyMediaPlayer.showvideo");
					IntentFilter filter_headset = new IntentFilter(
							AudioManager.ACTION_AUDIO_BECOMING_NOISY);
					notifyReceiver = new NotificationReceiver();
					headsetReceiver = new HeadsetIntentReceiver();
					registerReceiver(headsetReceiver, filter_headset, null,
							null);
					registerReceiver(notifyReceiver, filter_notify, null, null);
					sp = CannyApp.getInstance().getSharedData();
					cph = new CannyPlaybackHandler();
					cph.startServiceForeground(this);
					mNotificationManager = (NotificationManager) mContext
							.getSystemService(Context.NOTIFICATION_SERVICE);
					isInit = true;
					// PASSIVE and PASSIVE_EQUALIZER starts do not name a file. They resume the
					// saved state through getDefaultActiveIntent, which asks for a paused start.
					if (!intent.getAction().equals("PASSIVE")
							&& !intent.getAction().equals("PASSIVE_EQUALIZER")) {
						submitIntentPlay(intent);
					} else {
						if (intent.getAction().equals("PASSIVE_EQUALIZER")){
							isEqualizerBinded = true;
						}
						Intent tIntent = getDefaultActiveIntent();
						submitIntentPlay(tIntent);
					}
				}
			} else {
				// After initialization, an ACTIVE intent replaces playback. Any other action only
				// rebroadcasts the current state, and PASSIVE_EQUALIZER also resends the effects
				// message.
				if (intent.getAction().equals("ACTIVE")) {
					submitIntentPlay(intent);
				} else {
					localBroadcastCurrentSong();
					if (mEffects != null && intent.getAction().equals("PASSIVE_EQUALIZER")) {
						isEqualizerBinded = true;
						mEffects.sendMessage();
					}
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// closeService runs first and sets toClose, so a running PlayAudioThread leaves its loop;
		// releaseService then tears down the registrations.
		closeService();
		releaseService();
		super.onDestroy();
	}

	public void onTaskRemoved(Intent rootIntent) {

		closeService();
		releaseService();
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Each teardown step has its own try block. A failure, such as unregistering a receiver that
	 * was never registered because focus was refused, does not skip the steps after it.
	 */
	public void releaseService() {

		try{
			cph.setNotificationFlag(false);
		}catch(Exception e){
			
		}
		try{
			mNotificationManager.cancel(CannyPlaybackHandler.NOTIFY_ID);
		}catch(Exception e){
			
		}
		
		try {
			mediaSession.setActive(false);
			mediaSession.release();
		} catch (Exception e2) {

		}
		
		try {
			audioManager.abandonAudioFocus(audioFocusListener);
			audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
		} catch (Exception e1) {

		}
		try {
			unregisterReceiver(notifyReceiver);
		} catch (Exception e1) {

		}
		try {
			unregisterReceiver(headsetReceiver);
		} catch (Exception e1) {

		}
		try {
			((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(callListener,
					PhoneStateListener.LISTEN_NONE);
		} catch (Exception e1) {

		}
		
	}

	public void setServiceUnBinded() {
		isBinded = false;
	}

	/**
	 * Starts a new thread for every request. candySubmitMonitor makes them run one at a time.
	 */
	public void submitIntentPlay(Intent mIntent) {
		new Thread(new SubmitIntent(mIntent)).start();
	}

	/**
	 * Applies one start intent: it stops current playback, waits for the old thread, resolves the
	 * item type and list, sets the current-file fields, shows the window and starts
	 * PlayAudioThread.
	 */
	class SubmitIntent implements Runnable {

		CannyListView mList = null;
		Intent mIntent;

		public SubmitIntent(Intent intent) {
			mIntent = intent;
		}

		@Override
		public void run() {
			// stopCurrentAction sets stop_set and stops native playback. If a thread is still
			// running, wait releases candyPlayerInitMonitor until that thread's final notify.
			synchronized (candySubmitMonitor) {
				synchronized (candyPlayerInitMonitor) {
					mList = null;
					stopCurrentAction();

					if (isThread) {
						try {
							candyPlayerInitMonitor.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Cleared only after the old thread is gone, so the new thread is not stopped
					// by the request meant for the old one.
					stop_set = false;
				}
				Cursor cursor = null;
				// ITEM is an ordinal into ItemType, 0 when absent.
				CannyListView.ItemType itemType = CannyListView.ItemType.values()[mIntent
						.getIntExtra("ITEM", 0)];
				// A SONG or VIDEO request is reclassified from the "type" extra: "audio/mpeg"
				// gives SONG and "video/mp4" gives VIDEO. For any other type, an absolute path is
				// probed with hasVideoStream and anything else counts as video. A missing type
				// also counts as video.
				if (itemType.equals(CannyListView.ItemType.SONG)
						|| itemType.equals(CannyListView.ItemType.VIDEO)) {
					String fileType = mIntent.getStringExtra("type");
					if (fileType != null) {
						if (fileType.contains("audio")
								|| fileType.contains("AUDIO")
								|| fileType.contains("Audio"))
							itemType = CannyListView.ItemType.SONG;
						else if (fileType.contains("video")
								|| fileType.contains("VIDEO")
								|| fileType.contains("Video"))
							itemType = CannyListView.ItemType.VIDEO;
						else {
							if (mIntent.getStringExtra("songId").startsWith("/")) {
								if (hasVideoStream(mIntent
										.getStringExtra("songId")) > 0)
									itemType = CannyListView.ItemType.VIDEO;
								else
									itemType = CannyListView.ItemType.SONG;
							} else
								itemType = CannyListView.ItemType.VIDEO;
						}
					} else {
						itemType = CannyListView.ItemType.VIDEO;
					}
				}
				// Only ACTIVE intents start playback. Other actions reach this thread as ACTIVE
				// intents built by getDefaultActiveIntent.
				if (mIntent.getAction().equals("ACTIVE")) {
					String listId = null;
					if (mIntent.hasExtra("listId"))
						listId = mIntent.getStringExtra("listId");
					Boolean shuffle = mIntent.getBooleanExtra("shuffle", false);
					// For list types an empty or null cursor leaves mList null, and the code below
					// then falls back to the default all-music list.
					if (itemType.equals(CannyListView.ItemType.PLAYLIST)) {
						cursor = CannyPlaylistUtils.listMusicinPlaylist(mContext,
								listId, shuffle);
						if (cursor != null) {
							if (cursor.getCount() == 0) {
							} else {
								mList = new CannyListView(mContext,
										CannyListView.ItemType.SONG, cursor);
							}
						}
					} else if (itemType.equals(CannyListView.ItemType.ALBUM)) {
						cursor = CannyPlaylistUtils.listMusicinAlbum(mContext, listId,
								shuffle);
						if (cursor != null) {
							if (cursor.getCount() == 0) {
							} else {
								mList = new CannyListView(mContext,
										CannyListView.ItemType.ALL, cursor);
							}
						}
					} else if (itemType.equals(CannyListView.ItemType.ARTIST)) {
						cursor = CannyPlaylistUtils.listMusicinArtist(mContext, listId,
								shuffle);
						if (cursor != null) {
							if (cursor.getCount() == 0) {
							} else {
								mList = new CannyListView(mContext,
										CannyListView.ItemType.ALL, cursor);
							}
						}
					} else if (itemType.equals(CannyListView.ItemType.ALL)) {
						cursor = CannyPlaylistUtils.listAllMusicFiles(mContext, shuffle);
						if (cursor != null) {
							if (cursor.getCount() == 0) {
							} else {
								mList = new CannyListView(mContext,
										CannyListView.ItemType.ALL, cursor);
							}
						}
					} else if (itemType.equals(CannyListView.ItemType.SONG)) {
						// A single audio file needs both permissions from check_permissions;
						// without them the service stops itself.
						if(!check_permissions()){
							CannyPlaybackService.this.stopSelf();
							return;
						}
						mList = new CannyListView(mContext,
								CannyListView.ItemType.SONG);
						CannyListView.Items item = mList.new Items(
								mIntent.getStringExtra("filename"),
								mIntent.getStringExtra("songId"),
								mIntent.getStringExtra("listId"), 0, false, false,
								false, false);
						// A single file becomes a one-item songlist at position 0. Its pause
						// default is false, unlike list starts, and scheme defaults to "others".
						synchronized (candyPlayerInitMonitor) {
							songlist = new ArrayList<CannyListView.Items>();
							songlist.add(item);
							currentFileType = CannyListView.ItemType.SONG;
							currentPlaylistId = mIntent.getStringExtra("listId");
							currentFileId = mIntent.getStringExtra("songId");
							currentFileName = mIntent.getStringExtra("filename");
							isShuffle = mIntent.getBooleanExtra("shuffle", false);
							isPaused = mIntent.getBooleanExtra("pause", false);
							scheme = mIntent.getStringExtra("scheme");
							if (scheme == null)
								scheme = "others";
							currentFilePos = 0;
						}
						// Cleared before posting. If showAudioWindow finishes before the wait, the
						// flag check skips the wait, so the notify is not lost.
						uiFinish = false;
						uiThreadHandler.post(showAudioWindow);
						synchronized (waitUiFinish) {
							if (!uiFinish) {
								try {
									waitUiFinish.wait();
								} catch (InterruptedException e) {

									e.printStackTrace();
								}
								uiFinish = false;
							}
						}
					} else if (itemType.equals(CannyListView.ItemType.VIDEO)) {
						// Without the permissions, the permission screen is opened in a new task
						// before the service stops.
						if (!check_permissions()) {
							Intent i = new Intent(CannyPlaybackService.mContext,
									CannyPermissionActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
							CannyPlaybackService.this.stopSelf();
							return;
						}
						mList = new CannyListView(mContext,
								CannyListView.ItemType.VIDEO);
						CannyListView.Items item = mList.new Items(
								mIntent.getStringExtra("filename"),
								mIntent.getStringExtra("songId"),
								mIntent.getStringExtra("listId"), 0, false, false,
								false, false);
						synchronized (candyPlayerInitMonitor) {
							songlist = new ArrayList<CannyListView.Items>();
							songlist.add(item);
							currentFileType = CannyListView.ItemType.VIDEO;
							currentPlaylistId = mIntent.getStringExtra("listId");
							currentFileId = mIntent.getStringExtra("songId");
							currentFileName = mIntent.getStringExtra("filename");
							isShuffle = mIntent.getBooleanExtra("shuffle", false);
							isPaused = mIntent.getBooleanExtra("pause", false);
							scheme = mIntent.getStringExtra("scheme");
							if (scheme == null)
								scheme = "others";
							currentFilePos = 0;
						}
						video_float_bind = true;
						uiFinish = false;
						uiThreadHandler.post(showVideoWindow);
						synchronized (waitUiFinish) {
							if (!uiFinish) {
								try {
									waitUiFinish.wait();
								} catch (InterruptedException e) {

									e.printStackTrace();
								}
								uiFinish = false;
							}
						}
					}
					// SONG and VIDEO were fully set up above. The else branch sets up list types.
					if (itemType.equals(CannyListView.ItemType.SONG)
							|| itemType.equals(CannyListView.ItemType.VIDEO)) {

					} else {
						synchronized (candyPlayerInitMonitor) {
							currentFileType = CannyListView.ItemType.values()[mIntent
								.getIntExtra("ITEM", 0)];
							currentPlaylistId = mIntent.getStringExtra("listId");
							currentFileId = mIntent.getStringExtra("songId");
							currentFileName = mIntent.getStringExtra("filename");
							isShuffle = mIntent.getBooleanExtra("shuffle", false);
							currentFilePos = 0;
						}
						if (cursor != null) {
							cursor.close();
						}
						// When no list was built, falls back to all music under the playlist named
						// "All", starting at its first item without shuffle.
						synchronized (candyPlayerInitMonitor) {
							if (mList == null) {
								try {
									mList = getDefaultList((CannyPlaybackService) mContext);

									currentPlaylistId = CannyPlaylistUtils
											.getCandyPlaylistbyName(mContext,
													"All");
									currentFileName = "All";
									currentFileId = mList.list.size() > 0 ? mList.list
											.get(0).getId() : null;
									currentFilePos = 0;
									currentFileType = CannyListView.ItemType.ALL;
									isShuffle = false;
								} catch (Exception e) {
									Log.i("Canny MediaPlayer",
											"List not found Exception");
								}
							}
							// List starts default to paused, so a passive restore shows the saved
							// item without sounding.
							isPaused = mIntent.getBooleanExtra("pause", true);
							if (mList != null) {
								songlist = mList.list;
								// Finds the saved item's position. With the id at index 3,
								// currentFilePos becomes 3. An id missing from the list restarts
								// at the first item.
								if (currentFileId != null) {
									int j = 0;
									boolean flag = false;
									for (CannyListView.Items items : mList.list) {
										if (items.getId().equals(currentFileId)) {
											flag = true;
											break;
										}
										j++;
									}
									if (flag == false) {
										currentFileId = mList.list.size() > 0 ? mList.list
												.get(0).getId() : null;
										currentFilePos = 0;
									} else {
										currentFilePos = j;
									}
								} else {
									if (mList.list.size() > 0)
										currentFileId = mList.list.size() > 0 ? mList.list
												.get(0).getId() : null;
								}
							}
						}
					}

					// With no current item, nothing is played and the broadcast sends "isclosing".
					if (currentFileId != null) {
						Thread plistthread = new Thread(new PlayAudioThread());
						isThread = true;
						plistthread.start();
					} else
						localBroadcastCurrentSong();
				}
			}
		}

	}

	public void setRepeatList(int rpt) {
		repeatMode = rpt;
	}

	/**
	 * Stopping the current file ends its read loop, and PlayAudioThread then advances to the next
	 * index.
	 */
	public void gotoNextSong() {

		stopCurrentFile();
	}

	/**
	 * The flag makes PlayAudioThread step back instead of forward once this file stops.
	 */
	public void gotoPrevSong() {
		gotoPrev = true;
		stopCurrentFile();

	}

	/**
	 * Items are kept only while a file is running; otherwise the list is dropped.
	 */
	public void enqueueSongList(List<CannyListView.Items> l) {
		synchronized (candyPlayerInitMonitor) {
			if (isRunning) {
				synchronized (queue) {
					queue.addAll(l);
				}
			}
		}
	}

	/**
	 * Sends (0, 1) to native code. A paused thread is also unpaused, because it is blocked on
	 * candyPlayerPauseMonitor and would not see the stop.
	 */
	public void stopCurrentFile() {
		if (isRunning) {
			setdecoderdata(0, 1);
			if (isPaused) {
				pauseCurrentFile(false);
			}
		}
	}

	/**
	 * stop_set keeps PlayAudioThread from moving on to another item after this stop.
	 */
	public void stopCurrentAction() {
		stop_set = true;
		stopCurrentFile();
	}

	/**
	 * Like stopCurrentAction, and also asks PlayAudioThread to stop the service once it has
	 * finished.
	 */
	public void closeService() {
		toClose = true;
		stop_set = true;
		stopCurrentFile();
	}

	/**
	 * While stop_set is set, a pause request takes the resume branch, so a thread blocked in the
	 * pause wait wakes and ends. Ad changes off the main thread are posted and awaited; on the
	 * main thread they run directly, because waiting there would block the runnable.
	 */
	public void pauseCurrentFile(boolean pause) {
		synchronized (candyPlayerPauseMonitor) {
			if (pause && stop_set == false) {
				isPaused = true;
				if (videoWindow != null && videoWindow.isShown()) {
					adFinish = false;
					if(Thread.currentThread() != mContext.getMainLooper().getThread()){
						adShowHandler.post(adShower);
						synchronized (waitAdFinish) {
							if (!adFinish) {
								try {
									waitAdFinish.wait();
									adFinish = false;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}else{
						adShower.run();
					}
				}
			} else {
				isPaused = false;
				if (videoWindow != null && videoWindow.isShown()) {
					adFinish = false;
					if(Thread.currentThread() != mContext.getMainLooper().getThread()){
						adShowHandler.post(adHider);
						synchronized (waitAdFinish) {
							if (!adFinish) {
								try {
									waitAdFinish.wait();
									adFinish = false;
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}else{
						adHider.run();
					}
				}

				// Wakes the PlayAudioThread blocked in its pause wait.
				candyPlayerPauseMonitor.notify();
			}
			// The pause value goes to native code while audio is enabled. pause_audioenabled lets
			// exactly one more value through after audio becomes disabled.
			if (isAudioEnabled() != 0) {
				pause_audioenabled = true;
				if (pause) {
					setdecoderdata(1, 1);
				} else {
					setdecoderdata(1, 0);
				}
			} else {
				if (pause_audioenabled) {
					pause_audioenabled = false;
					if (pause) {
						setdecoderdata(1, 1);
					} else {
						setdecoderdata(1, 0);
					}
				}
			}
			localBroadcastCurrentSong();
		}
	}

	/**
	 * Returns null when the all-music query gives no cursor. The cursor is closed once the list
	 * has been built from it.
	 */
	public CannyListView getDefaultList(CannyPlaybackService mContext) {
		CannyListView tList = null;
		Cursor cursor = CannyPlaylistUtils.listAllMusicFiles(mContext, isShuffle);
		if (cursor != null) {
			tList = new CannyListView(mContext, CannyListView.ItemType.ALL,
					cursor);
			cursor.close();
		}
		return tList;
	}

	/**
	 * Rebuilds an ACTIVE request from what PlayAudioThread saved for list types: it defaults to
	 * the "All" playlist, the ALL type and the first item, and always asks for a paused start. sp
	 * must already be set, so it works only after initialization.
	 */
	public Intent getDefaultActiveIntent() {
		Intent i = new Intent();
		i.setAction("ACTIVE");
		i.putExtra("listId",
				sp.getString("PLAYLIST_ID",
						CannyPlaylistUtils.getCandyPlaylistbyName(mContext,
								"All")));
		i.putExtra("ITEM",
				sp.getInt("TYPE", CannyListView.ItemType.ALL.ordinal()));
		i.putExtra("songId", sp.getString("FILE_ID", null));
		i.putExtra("filename", sp.getString("FILE_NAME", "All"));
		i.putExtra("shuffle", sp.getBoolean("SHUFFLE", false));
		i.putExtra("pause", true);
		return i;
	}

	/**
	 * position is in clock-rate units and is converted to seconds for native code: 441000 at 44100
	 * Hz gives 10. A mid-seek on video sends (2, …). A mid-seek on audio and an end-seek on video
	 * send (3, …). An audio end-seek only updates the clocks.
	 */
	public void seekpos(int position, boolean endseek) {
		if (isPlaying) {
			synchronized (mSeekMonitor) {
				mAudioClockBase = position;
				mAudioClock = position;
				if (endseek == false
						&& currentFileType.equals(CannyListView.ItemType.VIDEO)) {
					setdecoderdata(2, position
							/ getClockRate());
				} else if (endseek == false
						|| (endseek && currentFileType
								.equals(CannyListView.ItemType.VIDEO))) {
					setdecoderdata(3, position
							/ getClockRate());
				}
			}
		}
	}

	// Clears the lowest flag bit for video files
	int getFlags() {
		// For a video file the result is ~1, which is -2 (every bit set but the lowest); for other
		// types it is -1.
		int flag = ~0;
		if (currentFileType.equals(CannyListView.ItemType.VIDEO))
			flag &= ~1;
		return flag;
	}

	private void localBroadcastException() {
		final CannyPlaybackService context = CannyPlaybackService.this;
		Intent plistIntent = new Intent("playback-event");
		plistIntent.putExtra("exception", true);
		LocalBroadcastManager.getInstance(context).sendBroadcast(plistIntent);
	}
	
	/**
	 * Synchronized on the service. A pending toRestore sends a one-shot "restore-video" event, no
	 * current item sends "isclosing", and otherwise the full state is sent and copied into the
	 * notification and the media session.
	 */
	public synchronized void localBroadcastCurrentSong() {
		final CannyPlaybackService context = CannyPlaybackService.this;
		if (toRestore) {
			Intent plistIntent = new Intent("playback-event");
			plistIntent.putExtra("restore-video", true);
			LocalBroadcastManager.getInstance(context).sendBroadcast(plistIntent);
			toRestore = false;
		} else {
			if (currentFileId == null) {
				Intent plistIntent = new Intent("playback-event");
				plistIntent.putExtra("isclosing", true);
				LocalBroadcastManager.getInstance(context).sendBroadcast(plistIntent);
			} else {
				Intent plistIntent = new Intent("playback-event");
				plistIntent.putExtra("service_tab_song", currentFileId);
				plistIntent.putExtra("service_tab_plistid", currentPlaylistId);
				plistIntent.putExtra("service_tab_name", currentFileName);
				plistIntent.putExtra("service_tab_type", currentFileType.ordinal());
				plistIntent.putExtra("service_tab_shuffle", isShuffle);
				plistIntent.putExtra("service_tab_repeat", repeatMode);
				plistIntent.putExtra("service_is_pause", isPaused);
				plistIntent.putExtra("scheme", scheme);
				LocalBroadcastManager.getInstance(context).sendBroadcast(plistIntent);
				if (cph.getNotificationFlag()) {
					Notification notify = cph
							.updateNotification((CannyPlaybackService) mContext,
									currentFileId,
									isPaused,
									currentFileType
											.equals(CannyListView.ItemType.SONG),
									currentFileType
											.equals(CannyListView.ItemType.VIDEO), scheme);
					mNotificationManager.notify(CannyPlaybackHandler.NOTIFY_ID, notify);
				}
				if (mediaUtils != null) {
					if (mediaSession != null) {
						mediaSession.setMetadata(mediaUtils.updateMetadata()
								.build());
						mediaSession.setPlaybackState(mediaUtils
								.updateMediaSession().build());
					}
				}
			}
		}
	}

	/**
	 * Rounds up to a multiple of 32: 1080 gives 1088, 1920 stays 1920, 0 stays 0.
	 */
	int CPUAlignment(int num) {
		return (int) (Math.ceil(num / 32.0) * 32);
	}

	/**
	 * Fits the chosen ratio inside the screen, with width and height swapped for a rotated
	 * full-screen window. A wider ratio takes the full width; a narrower one takes the full
	 * height. For example, 4:3 video on a 1920x1080 screen gets 1440x1080. It returns the decoded
	 * video size, not the fitted one.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public int[] prepareVideoSurface(int req_prop) {
		int[] ret = new int[2];
		int[] vid_res = candyGetVideoRes();
		int[] scr_res = videoWindow.getResolution();
		int x, y;
		float scr_prop, vid_prop;
		vid_prop = ((float) vid_res[0]) / ((float) vid_res[1]);

		// Before API 17 the display comes from the window manager, because View.getDisplay does
		// not exist there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			if (videoWindow.videoService.screenType != WINDOW_FLOAT_FOCUS
					&& (videoWindow.mWindowManager.getDefaultDisplay()
							.getRotation() == Surface.ROTATION_90 || videoWindow.mWindowManager
							.getDefaultDisplay().getRotation() == Surface.ROTATION_270)) {
				x = scr_res[1];
				y = scr_res[0];
				scr_prop = ((float) scr_res[1]) / ((float) scr_res[0]);
			} else {
				x = scr_res[0];
				y = scr_res[1];
				scr_prop = ((float) scr_res[0]) / ((float) scr_res[1]);
			}
		} else {
			if (videoWindow.videoService.screenType != WINDOW_FLOAT_FOCUS
					&& (videoWindow.getDisplay().getRotation() == Surface.ROTATION_90 || videoWindow
							.getDisplay().getRotation() == Surface.ROTATION_270)) {
				x = scr_res[1];
				y = scr_res[0];
				scr_prop = ((float) scr_res[1]) / ((float) scr_res[0]);
			} else {
				x = scr_res[0];
				y = scr_res[1];
				scr_prop = ((float) scr_res[0]) / ((float) scr_res[1]);
			}
		}

		switch (req_prop) {
		case CROP_STRETCH_SIZE:
			vid_prop = scr_prop;
			break;
		case CROP_16_9_SIZE:
			vid_prop = 16.f / 9.f;
			break;
		case CROP_3_2_SIZE:
			vid_prop = 3.f / 2.f;
			break;
		case CROP_5_4_SIZE:
			vid_prop = 5.f / 4.f;
			break;
		case CROP_7_5_SIZE:
			vid_prop = 7.f / 5.f;
			break;
		case CROP_SQUARE_SIZE:
			vid_prop = 1.f;
			break;
		default:
			break;
		}

		ViewGroup.LayoutParams lp = videoWindow.dummySurface.getLayoutParams();
		if (vid_prop > scr_prop) {
			lp.width = x;
			lp.height = (int) (x / vid_prop);
		} else {
			lp.width = (int) (y * vid_prop);
			lp.height = y;
		}

		videoWindow.dummySurface.setLayoutParams(lp);
		ret[0] = vid_res[0];
		ret[1] = vid_res[1];
		return ret;
	}

	/**
	 * Sets the ready flag and wakes the thread waiting on chd.hwDecoderMonitor.
	 */
	public void HwDecoderSetupNativeCallback() {
		synchronized (chd.hwDecoderMonitor) {
			chd.hw_decoder_ready = 1;
			chd.hwDecoderMonitor.notify();
		}
	}

	/**
	 * Configures the codec on the GL renderer's surface and caches its input buffers for
	 * HwDecoderInputCallback. It returns 0 on success and -1 on failure, restoring the renderer
	 * surface for failures other than IllegalStateException.
	 */
	public int HwDecoderConfigureNativeCallback(Surface surface) {
		int ret = 0;

		try{
			videoWindow.glRenderer.restoreVideoSurface();
			chd.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);

			chd.decoder.configure(chd.format, videoWindow.glRenderer.mSurface, null, 0);
			chd.decoder.start();
			inputBuffer = chd.decoder.getInputBuffers();
			chd.decoder.getOutputBuffers();
		} catch(IllegalStateException e) {
			ret = -1;
		} catch (Exception e) {
			videoWindow.glRenderer.restoreVideoSurface();
			ret = -1;
		}
		return ret;
	}

	/**
	 * Status 1 marks the decoder as critically failed and releases it. Status 0 stops it, and
	 * status 2 stops and releases it; both restore the surface. Except for status 2, the renderer
	 * surface is handed back to native code afterwards.
	 */
	public int HwDecoderStopNativeCallback(int status) {
		int ret = 0;
		try {
			if (status == 1) {
				chd.error_critical = true;
				chd.decoder.release();
			} else {
				if (status == 0) {
					chd.decoder.stop();
					videoWindow.glRenderer.restoreVideoSurface();

				} else {
					if (status == 2) {
						chd.decoder.stop();
						chd.decoder.release();
						videoWindow.glRenderer.restoreVideoSurface();
					}
				}
			}
		} catch (Exception e) {
			ret = -1;
		}
		if (status != 2) {
			naSetSurface(videoWindow.glRenderer.mSurface);
		}
		return ret;
	}

	/**
	 * Waits up to one second for an input buffer. If none frees up, it returns 0 without queueing,
	 * and the packet is not copied into a buffer. key 1 marks a key frame, using the flag name for
	 * the running API level, and key 4 marks end of stream.
	 */
	public int HwDecoderInputCallback(int size, long pts, int key) {
		int ret = 0;
		int flags = 0;

		try {
			int inputBufIndex = chd.decoder.dequeueInputBuffer(1000000);
			if (inputBufIndex >= 0) {
				ByteBuffer inputBuf = inputBuffer[inputBufIndex];
				int s = getVideoPacketHW(inputBuf, size);
				if (key == 1) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
					else
						flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;

				}
				if (key == 4)
					flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
				chd.decoder.queueInputBuffer(inputBufIndex, 0, s, pts,
						flags);
			}
		} catch (Exception e) {
			videoWindow.glRenderer.restoreVideoSurface();
			ret = -1;
		}
		return ret;
	}

	public int HwDecoderOutputCallBack() {
		int status = -1;
		int dec_status = 0;

		try {
			dec_status = chd.decoder.dequeueOutputBuffer(mBufferInfo,
					10000);
            // Waits up to 10 ms. Returns -1 when nothing is ready or the buffers or format
            // changed, 0 at end of stream, 1 after a frame is rendered and -2 on an exception.
            if (dec_status != MediaCodec.INFO_TRY_AGAIN_LATER) {
                // a non-negative dec_status is the index of the decoded output buffer
                if (dec_status == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    chd.decoder.getOutputBuffers();
                } else if (dec_status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                } else if (dec_status >= 0) {
                    if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						chd.decoder.releaseOutputBuffer(dec_status, false);
						status = 0;
					} else {
						// Native code syncs video to this frame's timestamp before the buffer is
						// released with rendering enabled, which draws it on the configured
						// surface.
						candySyncVideoHW(mBufferInfo.presentationTimeUs);
						chd.decoder.releaseOutputBuffer(dec_status, true);
						status = 1;
					}
                }
            }
		} catch (Exception e) {
			status = -2;
			videoWindow.glRenderer.restoreVideoSurface();
		}
		return status;
	}

	public void hwdecoderResetBuffersCallback() {
		try {
			chd.decoder.flush();
			try {
				// Gives the codec 50 ms after the flush. Errors from the flush are ignored.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}

		} catch (Exception e) {

		}
	}

	/**
	 * A cancel of 0 posts decoderSelect to refresh the HW/SW label; any other value removes a
	 * pending one.
	 */
	public void hwdecoderUIUpdate(int ishw, int showUser, int cancel) {
		if (cancel == 0) {
			messageShowHandler.post(decoderSelect);
		} else {
			messageShowHandler.removeCallbacks(decoderSelect);
		}
	}

	/**
	 * Allocates 100 bytes more than requested, so 4096 gives a 4196-byte array. The array is
	 * swapped in under audioBufferMonitor and returned for native code to fill.
	 */
	public byte[] PrepareAudioBuffer(int size) {
		synchronized (audioBufferMonitor) {
			audio = null;
			audio = new byte[size + 100];
		}
		return audio;
	}

	/**
	 * An unchanged format only flushes the track. A new rate or channel layout rebuilds the track
	 * and the effects bound to its new session id, all under mSeekMonitor so the clock sync does
	 * not read a track being replaced.
	 */
	public void resetAudioParams(int sampleRate, int isMono) {
		synchronized (mSeekMonitor) {
			if (sampleRateInHz == sampleRate && ismono_g == isMono) {
				mTrack.pause();
				mTrack.flush();
				mTrack.play();
			} else {
				mEffects.release();
				mTrack.stop();
				mTrack.release();
				sampleRateInHz = sampleRate;
				ismono_g = isMono;
				if (isMono == 0)
					mTrack = prepareAudioTrack(sampleRateInHz, false);
				else
					mTrack = prepareAudioTrack(sampleRateInHz, true);
				mEffects = new CannyAudioEffects((CannyPlaybackService) mContext);
				mEffects.prepareAudioEffects(Integer.MAX_VALUE,
						mTrack.getAudioSessionId());
				mEffects.setEnabled();
				if(mEffects != null){
					if (isEqualizerBinded) {
						mEffects.sendMessage();
					}
				}
				mTrack.play();				
			}
		}
	}

	/**
	 * Returns AudioTrack's minimum buffer size for 16-bit PCM. A negative value is an AudioTrack
	 * error code and means the rate or layout is not supported.
	 */
	public int isTargetFrequencySupported(int sampleRate, int isMono) {
		int channel_layout;
		if (isMono == 1)
			channel_layout = AudioFormat.CHANNEL_OUT_MONO;
		else
			channel_layout = AudioFormat.CHANNEL_OUT_STEREO;
		return AudioTrack.getMinBufferSize(sampleRate, channel_layout,
				AudioFormat.ENCODING_PCM_16BIT);
	}

	/**
	 * With reference clock type 1, the clock is the AudioTrack head position plus mClkBase;
	 * otherwise it follows vclk. For example, a head of 22050 with a base of 441000 at 44100 Hz
	 * returns 10.5 seconds.
	 */
	public double nativeAudioVideoClockSync(double vclk) {
		if (candyGetRefClkType() == 1) {
			synchronized (mSeekMonitor) {
				int clk = mTrack.getPlaybackHeadPosition();
				mAudioClock = clk + mClkBase;
			}
		} else {
			synchronized (mSeekMonitor) {
				mAudioClock = (int) (vclk * getClockRate());
			}
		}
		return (double) mAudioClock / getClockRate();
	}

	private native int candyGetFrameRate();

	/**
	 * Plays items one after another starting at currentFilePos. For each it opens the file
	 * natively, builds the track, effects and video decoder, streams PCM until the data ends or a
	 * stop arrives, then picks the next index from the repeat mode and gotoPrev.
	 */
	class PlayAudioThread implements Runnable {
		Thread audioClk;
		int songCount;
		int pos;
		int dataSize = 0;
		int offset = 0;

		@Override
		public void run() {
			boolean exceptionOccur = false;
			SharedPreferences.Editor editor = sp.edit();
			int i = currentFilePos;
			do {
				exceptionOccur = false;
				// Preferences are reread for each item, so changes take effect at the next file.
				hspref = sp.getBoolean("HS_PREF", true);
				def_bgwindow = sp.getBoolean("BP_PREF", true);
				prefsubt = sp.getBoolean("ST_PREF", true);
				prefesubt = sp.getBoolean("EST_PREF", true);

				try {
					try {
						// Only list types are saved, because getDefaultActiveIntent rebuilds its
						// start from these keys.
						synchronized (candyPlayerInitMonitor) {
							if (!currentFileType.equals(CannyListView.ItemType.SONG)
									&& !currentFileType
											.equals(CannyListView.ItemType.VIDEO)) {
								editor.putInt("TYPE", currentFileType.ordinal());
								editor.putString("PLAYLIST_ID",
										currentPlaylistId);
								editor.putString("FILE_ID", currentFileId);
								editor.putString("FILE_NAME", currentFileName);
								editor.putBoolean("SHUFFLE", isShuffle);
								editor.commit();
							}
							pos = currentFilePos;
							CannyListView.Items s;
							// A queued item plays before the list for list types. i is stepped
							// back so the later increment returns to the same list slot: 4 becomes
							// 3, then 4 again, and 0 wraps to the last index.
							synchronized (queue) {
								if (queue.size() > 0
										&& (!currentFileType
												.equals(CannyListView.ItemType.SONG) && !currentFileType
												.equals(CannyListView.ItemType.VIDEO))) {
									s = queue.get(0);
									queue.remove(0);
									if (--i < 0)
										i = songlist.size() - 1;
								} else {
									s = songlist.get(i);
								}
							}
							songCount = songlist.size();

							// A single file's id comes from getItem, while a list item's comes
							// from getId.
							if (currentFileType.equals(CannyListView.ItemType.SONG)
									|| currentFileType
											.equals(CannyListView.ItemType.VIDEO))
								currentFileId = new String(s.getItem());
							else
								currentFileId = new String(s.getId());

							// stop_set is checked before and after native init, so a stop that
							// arrives meanwhile skips playback and destroys the native state.
							if (stop_set)
								break;
							if (candyffmpegInit(s.getPath(), getFlags()) < 0) {
								exceptionOccur = true;
								break;
							}

							isRunning = true;

							if (stop_set) {
								isRunning = false;
								candyffmpegDestroy();
								
								break;
							}

							if (candyffmpegOpen() < 0) {
								isRunning = false;
								exceptionOccur = true;
								candyffmpegDestroy();
								break;
							}

							try {
								duration_current = candyGetDuration();
								sampleRateInHz = candyGetSampleRate();
								ismono_g = 0;
								// Each item starts with a stereo track at the reported rate.
								// resetAudioParams switches the layout later if native code asks.
								mTrack = prepareAudioTrack(sampleRateInHz, false);
								mEffects = new CannyAudioEffects(
										(CannyPlaybackService) mContext);
								mEffects.prepareAudioEffects(Integer.MAX_VALUE,
										mTrack.getAudioSessionId());
								mEffects.setEnabled();
								if(mEffects != null){
									if (isEqualizerBinded) {
										mEffects.sendMessage();
									}
								}

								if (currentFileType
										.equals(CannyListView.ItemType.VIDEO)) {
									populateStreamArrays();
									is_video_sync = true;
									frameRate = candyGetFrameRate();
									chd = new CannyHwDecoder(s.getPath());
									cesp = new CannyExtSubtitleParser(
											(CannyPlaybackService) mContext);
									csd = new CannySubtitleDecoder(
											(CannyPlaybackService) mContext, cesp);
									try {
										hw_decoder = chd
												.CandyHwDecoderInit((CannyPlaybackService) mContext);
									} catch (IOException e) {
										e.printStackTrace();
									} catch (RuntimeException e) {
										e.printStackTrace();
									}
									// The surface is sized and handed to native code on the main
									// thread before the hardware decoder starts.
									uiFinish = false;
									uiThreadHandler.post(prepareSurface);
									synchronized (waitUiFinish) {
										if (!uiFinish) {
											try {
												waitUiFinish.wait();
											} catch (InterruptedException e) {

												e.printStackTrace();
											}
											uiFinish = false;
										}
									}

									try {
										chd
												.CandyHwDecoderStart((CannyPlaybackService) mContext);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									csd.runDecoder();
									// external subtitles: same path with an "srt" extension
									String subt_path = s.getPath().substring(
											0,
											s.getPath().lastIndexOf('.') + 1);
									// The external subtitle path swaps the extension: "/m/a.mkv"
									// gives "/m/a.srt". A path with no dot gives just "srt",
									// because lastIndexOf returns -1.
									subt_path += "srt";
									File f = new File(subt_path);
									if (f.exists()) {
										cesp.getSubtitlefromFile(subt_path);
										csd.gotExternalSubtitles();
									}
								}

								synchronized (mSeekMonitor) {
									try {
										mAudioClock = 0;
										// The clocks are reset before the track and native
										// playback start, so the first reads count from zero.
										mAudioClockBase = 0;

										mTrack.play();
										candyffmpegPlay();
										isPlaying = true;
										localBroadcastCurrentSong();
										// Wakes every 50 ms, or every 100 ms while paused, when it
										// does no work. Once isPlaying is false it notifies
										// candyAudioClkMonitor and ends; otherwise it refreshes
										// the clock base and asks native code to update the clock.
										audioClk = new Thread(new Runnable() {
											@Override
											public void run() {
												while (true) {
													try {
														if (isPaused)
															Thread.sleep(100);
														else
															Thread.sleep(50);
														if (isPaused)
															continue;
													} catch (InterruptedException e1) {
														e1.printStackTrace();
													}
													synchronized (candyAudioClkMonitor) {
														if (!isPlaying) {
															candyAudioClkMonitor
															.notify();
															break;
														} else {
															try {
																long audioClk = candyClockBase();
																if (audioClk != -1)
																	mAudioClockBase = (int) audioClk;
															} catch (Exception e) {
															}
															mClkBase = mAudioClockBase;
														}
													}
													try {
														candyUpdateAudioClock();

													} catch (Exception e) {
													}

												}
											}
										});
										if (!currentFileType
												.equals(CannyListView.ItemType.SONG)
												&& !currentFileType
														.equals(CannyListView.ItemType.VIDEO)) {
											editor.putString("FILE_ID",
													currentFileId);
											editor.commit();
										}
										audioClk.start();

									} catch (Exception e) {
										// Handled below as any other failure to start the file.
										throw e;
									}
								}
							} catch (Exception e) {
								// A failure while starting counts as an exception. The current
								// file is stopped and any subtitle thread is ended.
								stopCurrentFile();
								exceptionOccur = true;

								isPlaying = false;
								if (csd != null)
									csd.terminateSubtitleThread();
							}
						}
						while (isPlaying) {
							synchronized (candyPlayerPauseMonitor) {
								if (isPaused) {
									// The pause value goes to native code before the wait and the
									// resume value after it, with the pause wait released by
									// pauseCurrentFile(false).
									setdecoderdata(1, 1);
									try {
										candyPlayerPauseMonitor.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									setdecoderdata(1, 0);

								}
							}
							try {

								// Returns the number of PCM bytes placed in audio. A negative
								// value means no more data.
								dataSize = candyAudioRead(audio);
								synchronized (mSeekMonitor) {
									long audioClk = candyClockBase();
									if (audioClk != -1)
										mAudioClockBase = (int) audioClk;
								}

							} catch (Exception e) {
								stopCurrentFile();
								dataSize = -1;
								exceptionOccur = true;
							}
							
							if (dataSize >= 0) {
								offset = 0;
								while (dataSize > 0) {
									if (!stop_set) {
										int written = mTrack.write(audio,
												offset, dataSize);
										// An error code ends this chunk.
										if (written < 0)
											break;
										// AudioTrack may accept less than the chunk. Writing
										// continues from the new offset until the chunk is gone or
										// stop_set drops the rest.
										offset += written;
										dataSize -= written;
									} else {
										dataSize = 0;
									}
								}

							} else {
								// Waits for the clock thread to see isPlaying false and notify, so
								// it has ended before the track is released below.
								synchronized (candyAudioClkMonitor) {
									try {
										isPlaying = false;
										candyAudioClkMonitor.wait();
										if (csd != null)
											csd.terminateSubtitleThread();
										
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								break;
							}
						}
						
						if(mEffects != null){
								mEffects.release();
								mEffects = null;
						}
						if(mTrack != null){
							mTrack.stop();
							mTrack.release();
							mTrack = null;
						}

					} catch (Exception e3) {
						exceptionOccur = true;
					}
					// Native state is destroyed here if an exception skipped the normal path.
					if (isRunning) {
						isRunning = false;
						candyffmpegDestroy();	
					}
				} catch (Exception e) {
					exceptionOccur = true;
				}
				// A single file is not retried or advanced after an error; the loop ends.
				if (exceptionOccur
						&& (currentFileType
								.equals(CannyListView.ItemType.SONG) || currentFileType
								.equals(CannyListView.ItemType.VIDEO)))
					break;
				if (exceptionOccur)
					localBroadcastException();
				int prev_i = i;
				// REPEAT_CURRENT and gotoPrev keep the index. An error under REPEAT_CURRENT still
				// moves on, and the end wraps to 0: with 5 items, 4 becomes 5, then 0. gotoPrev
				// then steps back, with 0 wrapping to 4.
				if (repeatMode == REPEAT_CURRENT || gotoPrev)
					;
				else {
					i++;
				}
				if (repeatMode == REPEAT_CURRENT && exceptionOccur && !gotoPrev)
					i++;
				if (i >= songCount) {
					i = 0;
				}
				if (gotoPrev) {
					gotoPrev = false;
					if (--i < 0)
						i = songCount - 1;
				}
				// Under REPEAT_NO, playback pauses once the index returns to the starting
				// position, so the list stops after one pass.
				if (repeatMode == REPEAT_NO)
					if (pos == i) {
						pauseCurrentFile(true);
					}
				// A failure that leaves the index unchanged, as with a one-item list, clears the
				// saved state and restarts from the default list instead of retrying the same
				// item.
				if (prev_i == i) {
					if (exceptionOccur) {
						editor.remove("PLAYLIST_ID");
						editor.remove("TYPE");
						editor.remove("FILE_ID");
						editor.remove("FILE_NAME");
						editor.remove("SHUFFLE");
						editor.commit();
						Intent tIntent = getDefaultActiveIntent();
						submitIntentPlay(tIntent);
						break;
					}
				}
			} while (true);
			// A failed run closes the service unless a close was already requested. Seek bar
			// updates stop before the windows are removed.
			if (videoWindow != null) {
				if (toClose == false)
					toClose = exceptionOccur;
				if (videoWindow.isShown())
					videoWindow.videoService.closeSeekBarUpdate();
			}
			if (audioWindow != null) {
				if (toClose == false)
					toClose = exceptionOccur;
				if (audioWindow.isShown())
					audioWindow.audioService.closeSeekBarUpdate();
			}
			// The windows are removed on the main thread before the handoff below, so the next
			// worker does not meet the old windows.
			uiFinish = false;
			uiThreadHandler.post(hideWindow);
			synchronized (waitUiFinish) {
				if (!uiFinish) {
					try {
						waitUiFinish.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					uiFinish = false;
				}
			}
			// Pairs with the wait in SubmitIntent. stop_set and isThread are reset, and leftover
			// queued items are dropped.
			synchronized (candyPlayerInitMonitor) {
				// Runs while holding candyPlayerInitMonitor, so a waiting SubmitIntent wakes only
				// after these fields are reset.
				stop_set = false;
				isThread = false;
				synchronized (queue) {
					queue.clear();

				}
				candyPlayerInitMonitor.notify();
			}
			if (toClose) {
				stopSelf();
			}
		}
	}

	/**
	 * Implemented in the "playback" library loaded in the static block. Calling any of them when
	 * that load failed throws UnsatisfiedLinkError.
	 */
	native public int[] candyGetVideoRes();

	native private int hasVideoStream(String path);

	native private int candyffmpegInit(String path, int flags);

	native private void candyffmpegPlay();

	native private void candyffmpegDestroy();

	native public int candyGetNAudioStreams();

	native public int candyGetNSubtitleStreams();

	native public void candyGetAudioStream(int i, StringBuffer desc);

	native public void candyGetSubtitleStream(int i, StringBuffer desc);

	native public int candyGetCurrentSubtitle();

	native private int candyGetSampleRate();

	native private long candyGetDuration();

	native private long candyClockBase();

	native private int getdecoderdata(int i);

	native public void setdecoderdata(int ptr, int status);

	native private int candyAudioRead(byte[] array);

	native private void candyUpdateAudioClock();

	native private int candyffmpegOpen();

	native private int candyGetRefClkType();

	native public int getSubtitleData(StringBuffer s);

	native public int renderSubtitleWait(double current_time, double timeout);

	native public void supportExternalSubtitle(int on);

	native public void clearSubtitleWait();

	native private void naReleaseSurface();

	native private void naPlay();

	native public void naSetSurface(Surface surface);

	native private void naSurfaceJNIInit();

	native private int getVideoPacketHW(ByteBuffer inputbuf, int size);

	native public int getStreamIndex(int streamType);

	native private void candySyncVideoHW(long clk);

	native public void switchStream(int streamType, int position);

	native public void candyUpdateFilterString(String str);

	native public int isHwDecoder();

	native public int switchHwdecoder(int is_hw);

	native public int HwDecoderLoop(int mode);

	native public double[] getSubtitle(StringBuffer text);

	native public int naSetup(int x, int y);

	native public void getVideoStreamFormat(StringBuffer sb);

	native public int isAudioEnabled();

	/**
	 * Prefers the sample rate, then the frame rate. With neither, Integer.MAX_VALUE makes every
	 * seek and clock division come out near 0 instead of dividing by zero.
	 */
	public int getClockRate() {
		if (sampleRateInHz > 0)
			return sampleRateInHz;
		if (frameRate > 0)
			return frameRate;
		return Integer.MAX_VALUE;
	}

	public StringBuffer[] subtitleStreams;

	public StringBuffer[] audioStreams;

	/**
	 * Each array gets one extra final entry, "None". For example, 2 subtitle streams give 3
	 * entries, with "None" at index 2.
	 */
	public void populateStreamArrays() {
		int ns = candyGetNSubtitleStreams();
		subtitleStreams = new StringBuffer[ns + 1];
		int i;
		for (i = 0; i < ns; i++) {
			subtitleStreams[i] = new StringBuffer(20);
			candyGetSubtitleStream(i, subtitleStreams[i]);
		}
		subtitleStreams[i] = new StringBuffer(20);
		subtitleStreams[i].append("None");

		int na = candyGetNAudioStreams();
		audioStreams = new StringBuffer[na + 1];
		for (i = 0; i < na; i++) {
			audioStreams[i] = new StringBuffer(20);
			candyGetAudioStream(i, audioStreams[i]);
		}

		audioStreams[i] = new StringBuffer(20);
		audioStreams[i].append("None");

	}

	/**
	 * The buffer is twice AudioTrack's minimum for 16-bit PCM. A rate of 0 or less, or one
	 * AudioTrack rejects, falls back to 44100 Hz.
	 */
	private AudioTrack prepareAudioTrack(int sampleRate, boolean isMono) {
		int bufSize;
		int channel_layout;
		AudioTrack track;
		if (isMono)
			channel_layout = AudioFormat.CHANNEL_OUT_MONO;
		else
			channel_layout = AudioFormat.CHANNEL_OUT_STEREO;

		if (sampleRate > 0) {
			bufSize = AudioTrack.getMinBufferSize(sampleRate, channel_layout,
					AudioFormat.ENCODING_PCM_16BIT);
			if (bufSize == AudioTrack.ERROR_BAD_VALUE
					|| bufSize == AudioTrack.ERROR) {
				bufSize = AudioTrack.getMinBufferSize(44100, channel_layout,
						AudioFormat.ENCODING_PCM_16BIT);
				track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
						channel_layout, AudioFormat.ENCODING_PCM_16BIT,
						bufSize * 2, AudioTrack.MODE_STREAM);
			} else {
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
						channel_layout, AudioFormat.ENCODING_PCM_16BIT,
						bufSize * 2, AudioTrack.MODE_STREAM);
			}

		} else {
			bufSize = AudioTrack.getMinBufferSize(44100, channel_layout,
					AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
					channel_layout, AudioFormat.ENCODING_PCM_16BIT,
					bufSize * 2, AudioTrack.MODE_STREAM);
		}
		return track;
	}
}
