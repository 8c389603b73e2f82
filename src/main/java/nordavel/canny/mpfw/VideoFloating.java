/*
 * Builds the touch overlay, side menu and option dialogs of a floating video window, and routes
 * their controls to the playback service or to the window itself. Three PopupWindows stack: the
 * control overlay pw, the side menu mnuvwpw and the option dialog mnu, and many handlers close
 * whichever is on top before acting. Before a menu pauses playback, the current pause state is
 * saved in prev_pause, and it is restored when the dialog closes. A delayed hideThread on
 * phideHandler hides the overlay a few seconds after each interaction. A background
 * SeekBarRunnable, woken through seekbarMonitor by the broadcast receiver or a finished drag,
 * polls the service clock twice a second to move the seek bar.
 */
package nordavel.canny.mpfw;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import nordavel.canny.mp.CannyFloatingActivity;
import nordavel.canny.mp.CannyPlaybackService;
import nordavel.canny.mp.R;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.utils.BrowserWindow;
import nordavel.canny.utils.CannyPlaylistUtils;

import com.google.android.gms.ads.MobileAds;

@SuppressLint({ "InflateParams", "RtlHardcoded" })
public class VideoFloating 
{
	// Service that carries out the play, pause, seek, stream, decoder and surface requests made
	// from these controls.
	public CannyPlaybackService context = null;
	FloatWindow videoWindow = null;
	Handler mHandler = null;
	VideoMenuEntries vme = null;
	BrowserWindow bw = null;

	// pup is the overlay shown full size by pw; mnupup is the option dialog shown by mnu, whose
	// inner list menu is refilled for each dialog.
	View pup,mnupup;
	PopupWindow pw;
	LinearLayout menu;
	PopupWindow mnu;
	LinearLayout mnu_ll, status_ll, btns;
	// mnuvw is the side menu shown by mnuvwpw; menuvw is the list that VideoMenuEntries refills
	// for the main menu and each sub menu.
	View mnuvw;
	PopupWindow mnuvwpw;
	LinearLayout menuvw;
	LinearLayout mnupp_ll;

	ImageButton playButton;
	ImageButton closeButton;
	ImageButton resizeButton;
	ImageButton minimizeButton;
	ImageButton cropButton;
	public Button renderButton;
	TextView actionText;
	public TextView subTitle;
	public SeekBar seekBar;
	TextView videoTitle;
	ImageButton screenLock;
	ImageButton childLock;
	ImageButton settings;
	ImageButton subtTrackSelect;
	ImageButton audioTrackSelect;
	SeekBar volumeSeekBar;
	SeekBar brightSeekBar;
	ImageView volbrightIcon;
	public ProgressBar ioLoadpb;

	// Aspect modes in the order the crop button cycles through them; the values also match the
	// radio indexes of the Aspect Ratio dialog and are passed unchanged to prepareVideoSurface.
	static final int CROP_ORGINAL_SIZE = 0;
	static final int CROP_STRETCH_SIZE = 1;
	static final int CROP_16_9_SIZE = 2;
	static final int CROP_3_2_SIZE = 3;
	static final int CROP_5_4_SIZE = 4;
	static final int CROP_7_5_SIZE = 5;
	static final int CROP_SQUARE_SIZE = 6;

	String mServiceTabName;
	String mServiceTabSong;
	String mServiceTabPlist;
	String prevServiceTabSong = "";
	String scheme = null;
	CannyListView.ItemType mServiceTabType;

	// scrLock mirrors the rotation lock and chdLock the child lock, under which most controls only
	// reschedule the hide; pause mirrors the service state and prev_pause holds the state to
	// restore when a menu closes.
	boolean scrLock = false;
	boolean chdLock = false;
	boolean pause = false;
	boolean prev_pause = false;
	// Handshake flags for the update thread, read by it under seekbarMonitor: isSeek keeps its
	// loop running, seekComp asks it to stop, and setSeek forces one update pass while paused.
	boolean isSeek = false;
	boolean seekComp = false;
	boolean setSeek = false;
	// seekbarMonitor wakes the update thread and guards its flags; seekbarExit lets
	// closeSeekBarUpdate wait until that thread has left its loop.
	Object seekbarMonitor = new Object();
	Object seekbarExit = new Object();
	// Clock ticks per unit of duration, refreshed from the service on each update pass; the seek
	// bar maximum is clockRate times the duration.
	int clockRate = Integer.MAX_VALUE;
	int duration = 0;
	int seekPos = 0;
	// startSeek makes a newly started update thread wait for the first broadcast; isSeekTouched
	// stops that thread from overwriting progress while the user drags.
	boolean startSeek = true;
	boolean isSeekTouched = false;
	boolean gestureHuman = true;
	public int cropSize = 0;
	// One of the WINDOW_ constants; with WINDOW_FULL_FOCUS, hiding the overlay also re-maximizes
	// the window.
	public int screenType = WINDOW_FLOAT_FOCUS;
	// Built on the constructing thread, so delayed hides and message timeouts run on that thread's
	// looper.
	Handler phideHandler = new Handler();
	
	static final public int WINDOW_FLOAT_FOCUS = 0;
	static final public int WINDOW_FULL_NOFOCUS = 1;
	static final public int WINDOW_FULL_FOCUS = 2;
	
	// Inflates the overlay and both menu layouts and wires each button; the window's inflater and
	// its surface must already exist when this runs.
	public VideoFloating(CannyPlaybackService service, FloatWindow window)
	{
		context = service;
		videoWindow = window;
		mHandler = new Handler();
		vme = new VideoMenuEntries(context);
		bw = new BrowserWindow(this.context, window);

		pup = videoWindow.mLayoutInflater.inflate(R.layout.video_overlay, null);
		pw = new PopupWindow(pup, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		mnupup = videoWindow.mLayoutInflater.inflate(R.layout.menu_video_window, null);
		menu = (LinearLayout)mnupup.findViewById(R.id.video_ll_menu);
		mnu = new PopupWindow(mnupup, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
		mnu_ll = (LinearLayout)mnupup.findViewById(R.id.mvw_ll);
		status_ll = (LinearLayout)pup.findViewById(R.id.status_bar_holder);
		btns = (LinearLayout)pup.findViewById(R.id.button_layout);
		
		// Tapping the dialog backdrop closes the dialog and restores the pause state saved when
		// the menu opened.
		mnu_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mnu.isShowing()) {
					mnu.dismiss();
					context.pauseCurrentFile(prev_pause);
				}
			}
		});
		
		mnuvw = videoWindow.mLayoutInflater.inflate(R.layout.video_menu_popup, null);
		mnuvwpw = new PopupWindow(mnuvw, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.MATCH_PARENT);
		menuvw = (LinearLayout)mnuvw.findViewById(R.id.video_vm_menu);
		mnupp_ll = (LinearLayout)mnuvw.findViewById(R.id.vmp_ll);
		
		// The side-menu backdrop only closes the menu; playback is left as it is.
		mnupp_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mnuvwpw.isShowing())
					mnuvwpw.dismiss();
			}
		});

		playButton = (ImageButton) pup.findViewById(R.id.vid_play);
		MobileAds.initialize(context.getApplication(), "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pbuttonClick();	
			}
		});

		closeButton = (ImageButton) pup.findViewById(R.id.close_vid);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// While the side menu is open, the first tap only closes it and restarts the hide
				// timer, so a second tap is needed to close the video.
				phideHandler.removeCallbacks(hideThread);
				if (mnuvwpw.isShowing()) {
					mnuvwpw.dismiss();
					phideHandler.postDelayed(hideThread, 3000);
				} else { 
					if (pw.isShowing())
						pw.dismiss();

					// A bound service stops the file and replays its default intent; an unbound
					// one closes and releases itself.
					if (context.isBinded) {
						context.stopCurrentFile();
						Intent mIntent = context.getDefaultActiveIntent();
						context.submitIntentPlay(mIntent);
					} else {
						context.closeService();
						context.releaseService();
					}
				}
			}
		});
		
		resizeButton = (ImageButton) pup.findViewById(R.id.full_screen);
		resizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Under child lock, the only effect is to restart the hide timer.
				phideHandler.removeCallbacks(hideThread);
				if (chdLock) {
					phideHandler.postDelayed(hideThread, 3000);
				} else {
					if (mnuvwpw.isShowing()) {
						mnuvwpw.dismiss();
						phideHandler.postDelayed(hideThread, 3000);
					} else {
						// Maximizes from floating mode and restores from any other mode; the icon
						// then shows the opposite action.
						if (screenType == WINDOW_FLOAT_FOCUS) {
							if (pw.isShowing())
								pw.dismiss();
							videoWindow.maximizeVideoWindow();
							
							// When paused, the surface click handler is run again after the
							// resize.
							if(pause)
								videoWindow.dummySurface.callOnClick();
							
							resizeButton.setImageResource(R.drawable.ic_fullscreen_exit_black_24dp);
						} else {
							if (pw.isShowing())
								pw.dismiss();
							videoWindow.restoreVideoWindow();
							
							if(pause)
								videoWindow.dummySurface.callOnClick();
							
							resizeButton.setImageResource(R.drawable.ic_fullscreen_black_24dp);
						}
					}
				}
			}
		});

		pup.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touches on the overlay are passed to the window, so gestures still reach it
				// while the controls are shown.
				return videoWindow.dispatchTouchEvent(event);
			}
		});

		minimizeButton = (ImageButton) pup.findViewById(R.id.expand_less);
		minimizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chdLock)
					return;
				phideHandler.removeCallbacks(hideThread);
				if (mnuvwpw.isShowing())
					mnuvwpw.dismiss();
				if (pw.isShowing())
					pw.dismiss();
				// The window only leaves focus when background play is enabled; otherwise the
				// overlay and menu just close.
				if (context.def_bgwindow)
					videoWindow.outFocusVideoWindow();
			}
		});

		cropButton = (ImageButton) pup.findViewById(R.id.video_crop_button);
		cropButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				
				if (chdLock)
					return;
				
				phideHandler.removeCallbacks(hideThread);
				if (mnuvwpw.isShowing()) {
					mnuvwpw.dismiss();
					phideHandler.postDelayed(hideThread, 3000);
				} else { 
					String action = null;
					// Each tap moves to the next mode and wraps around; for example, cropSize 2
					// (16:9) becomes 3, the surface is prepared for 3:2, and "3:2" is shown.
					// SQUARE returns to ORIGINAL.
					switch (cropSize) {
					case CROP_ORGINAL_SIZE:
						context.prepareVideoSurface(CROP_STRETCH_SIZE);
						cropButton
								.setImageResource(R.drawable.ic_crop_black_24dp);
						cropSize = CROP_STRETCH_SIZE;
						action = "STRETCH";
						break;
					case CROP_STRETCH_SIZE:
						cropSize = CROP_16_9_SIZE;
						context.prepareVideoSurface(CROP_16_9_SIZE);
						cropButton
								.setImageResource(R.drawable.ic_crop_16_9_black_24dp);
						action = "16:9";
						break;
					case CROP_16_9_SIZE:
						cropSize = CROP_3_2_SIZE;
						context.prepareVideoSurface(CROP_3_2_SIZE);
						cropButton
								.setImageResource(R.drawable.ic_crop_3_2_black_24dp);
						action = "3:2";
						break;
					case CROP_3_2_SIZE:
						cropSize = CROP_5_4_SIZE;
						context.prepareVideoSurface(CROP_5_4_SIZE);
						cropButton
								.setImageResource(R.drawable.ic_crop_5_4_black_24dp);
						action = "5:4";
						break;
					case CROP_5_4_SIZE:
						cropSize = CROP_7_5_SIZE;
						context.prepareVideoSurface(CROP_7_5_SIZE);
						cropButton
								.setImageResource(R.drawable.ic_crop_7_5_black_24dp);
						action = "7:5";
						break;
					case CROP_7_5_SIZE:
						cropSize = CROP_SQUARE_SIZE;
						context.prepareVideoSurface(CROP_SQUARE_SIZE);
						cropButton
								.setImageResource(R.drawable.ic_crop_square_black_24dp);
						action = "1:1";
						break;
					case CROP_SQUARE_SIZE:
						cropSize = CROP_ORGINAL_SIZE;
						context.prepareVideoSurface(CROP_ORGINAL_SIZE);
						cropButton
								.setImageResource(R.drawable.ic_crop_original_black_24dp);
						action = "ORIGINAL";
						break;
					default:
						break;
					}
					// The mode name stays up for three seconds, the same delay as the overlay
					// hide.
					actionMessage.init(action, actionText);
					actionMessage.show();
					phideHandler.postDelayed(hideThread, 3000);
					phideHandler.postDelayed(actionMessage, 3000);
				}
			}
		});

		renderButton = (Button) pup.findViewById(R.id.hw_sel_button);
		renderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				phideHandler.removeCallbacks(hideThread);
				if (chdLock) {
					phideHandler.postDelayed(hideThread, 3000);
				} else {
					if (mnuvwpw.isShowing()) {
						mnuvwpw.dismiss();
					} else {
						// Toggles the decoder: when isHwDecoder() returns 1 the flag becomes 0,
						// and any other value gives 1.
						int flag = 1;
						if(context.isHwDecoder() == 1) {
							flag = 0;
						} else {
							flag = 1;
						}
						context.switchHwdecoder(flag);
						phideHandler.postDelayed(hideThread, 3000);
					}
				}
			}
		});

		// The surface is shown, and the decoder label starts as "HW" before the first switch.
		videoWindow.dummySurface.setVisibility(View.VISIBLE);
		renderButton.setText("HW");

		actionText = (TextView) videoWindow.findViewById(R.id.action_txt_video);

		subTitle = (TextView) videoWindow.findViewById(R.id.video_subtitle);

		seekBar = (SeekBar) pup.findViewById(R.id.seek_video_bar);
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// An open menu consumes the touch and closes. Returning false hands the touch to
				// the SeekBar only when unlocked and playing, so paused or locked bars ignore
				// drags.
				if (mnuvwpw.isShowing()) {
					phideHandler.removeCallbacks(hideThread);
					mnuvwpw.dismiss();
				} else if (!chdLock && context.isPlaying) {
					return false;
				} else {
					phideHandler.removeCallbacks(hideThread);
				}
				return true;
			}
		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Last progress picked by the user's drag; it is applied as the final seek when the
			// drag ends.
			int position = 0;
			@Override
			public void onProgressChanged(SeekBar bar, int progress,
					boolean isUser) {
				if (chdLock && isUser)
					return;
				
				// Marks the drag as active so the update thread stops moving the bar, then
				// requests a seek with false in the second argument while the thumb is moving.
				if(isUser) {
					synchronized (seekbarMonitor) {
						isSeekTouched = true;
						position = progress;
					}
					context.seekpos(progress, false);
					// Shows the service clock divided by clockRate as a time message.
					String clock = CannyPlaylistUtils
							.getTimefromSec(context.mAudioClock / clockRate, time)
							.toString();
					actionMessage.init(clock, actionText);
					actionMessage.show();
					phideHandler.postDelayed(actionMessage, 3000);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {
				phideHandler.removeCallbacks(hideThread);
				if (chdLock) {
					return;
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				if (chdLock) {
					phideHandler.postDelayed(hideThread, 3000);
					return;
				}
				// The final seek uses the last dragged position, then the update thread is woken
				// with the drag cleared so it resumes moving the bar.
				context.seekpos(position, true);
				synchronized (seekbarMonitor) {
					isSeek = true;
					isSeekTouched = false;
					seekbarMonitor.notify();
				}
				String clock = CannyPlaylistUtils
						.getTimefromSec(context.mAudioClock / clockRate, time)
						.toString();
				actionMessage.init(clock, actionText);
				actionMessage.show();
				phideHandler.postDelayed(hideThread, 3000);
				// The time message hides after one second, sooner than the three-second overlay
				// hide.
				phideHandler.postDelayed(actionMessage, 1000);
			}
		});
		
		videoTitle = (TextView) pup.findViewById(R.id.video_name_pw);
		videoTitle.setText(context.currentFileName);

		screenLock = (ImageButton) pup.findViewById(R.id.video_scr_lock);
		screenLock.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				if (chdLock)
					return;
				
				phideHandler.removeCallbacks(hideThread);
				// Unlocking returns to full-sensor rotation. Locking uses
				// SCREEN_ORIENTATION_LOCKED from KitKat on, and on older systems pins the current
				// landscape or portrait orientation; updateViewLayout applies the change to the
				// shown window.
				if (scrLock) {
					scrLock = false;
					screenLock.setImageResource(R.drawable.ic_screen_rotation_black_24dp);
					
					videoWindow.currentParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR; 
					videoWindow.mWindowManager.updateViewLayout(videoWindow, videoWindow.currentParams);
				} else {
					scrLock = true;

					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
						videoWindow.currentParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED; 
					} else {
						if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							videoWindow.currentParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						} else {
							videoWindow.currentParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; 
						}
					}
					
					screenLock.setImageResource(R.drawable.ic_screen_lock_rotation_black_24dp);
					videoWindow.mWindowManager.updateViewLayout(videoWindow, videoWindow.currentParams);
				}
				phideHandler.postDelayed(hideThread, 3000);
			}
		});

		childLock = (ImageButton) pup.findViewById(R.id.video_child_lock);
		childLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locking removes the play button background and shows a lock icon on it.
				// Unlocking restores the play or pause icon that matches the pause state.
				phideHandler.removeCallbacks(hideThread);
				if (chdLock) {
					chdLock = false;
					childLock.setImageResource(R.drawable.ic_lock_open_black_24dp);
					if (pause) {
						playButton.setBackgroundResource(R.drawable.plain_ellipse_button3);
						playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
					} else {
						playButton.setBackgroundResource(R.drawable.plain_ellipse_button3);
						playButton.setImageResource(R.drawable.ic_pause_black_24dp);
					}
				} else {
					chdLock = true;
					childLock.setImageResource(R.drawable.ic_lock_outline_black_24dp);
					
					playButton.setBackgroundResource(0);
					playButton.setImageResource(R.drawable.ic_lock_outline_black_24dp);
				}
				phideHandler.postDelayed(hideThread, 3000);
			}
		});

		settings = (ImageButton) pup.findViewById(R.id.settings_select);
		settings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chdLock)
					return;
				
				phideHandler.removeCallbacks(hideThread);
				// Saves the pause state and pauses playback while the menus are open; each dialog
				// restores prev_pause when it finishes.
				prev_pause = pause;
				context.pauseCurrentFile(true);
				vme.PopulateViewWithMainMenu(menuvw);
				mnuvwpw.showAtLocation(videoWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
				// Main menu positions: 0 video, 1 audio, 2 subtitles, 3 settings, 4 properties;
				// each choice refills the same side menu and installs a new item listener.
				vme.setOnMenuItemClickListener(vme.new OnMenuItemClickListener() {
					public void onItemClick(int position) {
						mnuvwpw.dismiss();
						switch (position) {
						case 0:
							vme.PopulateViewWithVideoMenu(menuvw);
							mnuvwpw.showAtLocation(videoWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
							vme.setOnMenuItemClickListener(vme.new OnMenuItemClickListener() {
								public void onItemClick(int pos) {
									mnuvwpw.dismiss();
									if (pw.isShowing())
										pw.dismiss();
									switch (pos) {
									// Radio index 0 is HW and 1 is SW, so the current selection is
									// 0 when isHwDecoder() returns 1.
									case 0: {
										StringBuffer[] buf = { new StringBuffer(),
												new StringBuffer() };

										buf[0].setLength(0);
										buf[0].append("HW decoder");
										buf[1].setLength(0);
										buf[1].append("SW decoder");

										int sel = 0;
										if(context.isHwDecoder() == 1) {
											sel = 0;
										} else {
											sel = 1;
										}
										
										vme.PopulateViewWithRadioButtons(menu,
												buf, "Select Decoder", sel);
										vme.setOnItemClickListener(vme.new OnItemClickListener() {
											public void onItemClick(
													int position) {
												mnu.dismiss();
												// A match between position and isHwDecoder() means
												// the choice differs from the current decoder: with
												// HW active (1), choosing index 1 (SW) toggles
												// through the render button, and choosing 0 does
												// nothing.
												if (context.isHwDecoder() == position) {
													renderButton.callOnClick();
												}
												context.pauseCurrentFile(prev_pause);
											}
										});
										mnu.showAtLocation(videoWindow,
												Gravity.CENTER_VERTICAL, 0, 0);
									}
										break;
									case 1: {
										StringBuffer[] buf = { new StringBuffer(),
												new StringBuffer() };

										buf[0].setLength(0);
										buf[0].append("Lock Rotation");
										buf[1].setLength(0);
										buf[1].append("Unlock Rotation");

										int sel = 0;
										// Index 0 means locked, so the rotation toggle is clicked
										// only when the chosen index differs from the current lock
										// state.
										if(scrLock) {
											sel = 0;
										} else {
											sel = 1;
										}
										
										vme.PopulateViewWithRadioButtons(menu,
												buf, "Screen Rotation", sel);
										vme.setOnItemClickListener(vme.new OnItemClickListener() {
											public void onItemClick(
													int position) {
												mnu.dismiss();
												int scrcmp = 0;
												if(scrLock) {
													scrcmp  = 0;
												} else {
													scrcmp = 1;
												}
												if (scrcmp != position) {
													screenLock.callOnClick();
												}
												context.pauseCurrentFile(prev_pause);
											}
										});
										mnu.showAtLocation(videoWindow,
												Gravity.CENTER_VERTICAL, 0, 0);
									}
										break;
									case 2: {
										StringBuffer[] buf = { new StringBuffer(),
												new StringBuffer(), new StringBuffer(),
												new StringBuffer(), new StringBuffer() };

										buf[0].setLength(0);
										buf[0].append("50%");
										buf[1].setLength(0);
										buf[1].append("100%");
										buf[2].setLength(0);
										buf[2].append("150%");
										buf[3].setLength(0);
										buf[3].append("200%");
										buf[4].setLength(0);
										buf[4].append("Keep Current");

										// Index 4, "Keep Current", is preselected and falls to the
										// default case, which leaves the zoom as it is; indexes 0
										// to 3 set the absolute zoom to 0.5, 1.0, 1.5 or 2.0 and
										// request a redraw.
										vme.PopulateViewWithRadioButtons(menu,
												buf, "Zoom Pan", 4);
										vme.setOnItemClickListener(vme.new OnItemClickListener() {
											public void onItemClick(
													int position) {
												mnu.dismiss();

												switch (position) {
												case 0: {
													videoWindow.glRenderer
															.setAbsZoom(0.5f);
													videoWindow.dummySurface
															.requestRender();
												}
													break;
												case 1: {
													videoWindow.glRenderer
															.setAbsZoom(1.0f);
													videoWindow.dummySurface
															.requestRender();
												}
													break;
												case 2: {
													videoWindow.glRenderer
															.setAbsZoom(1.5f);
													videoWindow.dummySurface
															.requestRender();
												}
													break;
												case 3: {
													videoWindow.glRenderer
															.setAbsZoom(2.0f);
													videoWindow.dummySurface
															.requestRender();
												}
													break;
												default:
													break;
												}
												context.pauseCurrentFile(prev_pause);
											}
										});
										// The zoom dialog is sized 8 px smaller than the window in
										// each direction.
										mnu.setHeight(videoWindow.getHeight() - 8);
										mnu.setWidth(videoWindow.getWidth() - 8);
										mnu.showAtLocation(videoWindow, Gravity.CENTER_VERTICAL, 0, 0);
									}
										break;
									case 3: {
										StringBuffer[] buf = { new StringBuffer(),
												new StringBuffer(), new StringBuffer(),
												new StringBuffer(), new StringBuffer(),
												new StringBuffer(), new StringBuffer() };

										buf[0].setLength(0);
										buf[0].append("Original");
										buf[1].setLength(0);
										buf[1].append("Stretch");
										buf[2].setLength(0);
										buf[2].append("16:9");
										buf[3].setLength(0);
										buf[3].append("3:2");
										buf[4].setLength(0);
										buf[4].append("5:4");
										buf[5].setLength(0);
										buf[5].append("7:5");
										buf[6].setLength(0);
										buf[6].append("1:1");

										// The current cropSize preselects the radio item, because
										// the list order matches the CROP_ constants.
										vme.PopulateViewWithRadioButtons(menu,
												buf, "Aspect Ratio", cropSize);
										vme.setOnItemClickListener(vme.new OnItemClickListener() {
											public void onItemClick(
													int position) {
												mnu.dismiss();
												switch (position) {
												case CROP_ORGINAL_SIZE:
													cropButton.setImageResource(R.drawable.ic_crop_original_black_24dp);
													break;
												case CROP_STRETCH_SIZE:
													cropButton.setImageResource(R.drawable.ic_crop_black_24dp);
													break;
												case CROP_16_9_SIZE:
													cropButton.setImageResource(R.drawable.ic_crop_16_9_black_24dp);
													break;
												case CROP_3_2_SIZE:
													cropButton.setImageResource(R.drawable.ic_crop_3_2_black_24dp);
													break;
												case CROP_5_4_SIZE:
													cropButton.setImageResource(R.drawable.ic_crop_5_4_black_24dp);
													break;
												case CROP_7_5_SIZE:
													cropButton.setImageResource(R.drawable.ic_crop_7_5_black_24dp);
													break;
												case CROP_SQUARE_SIZE:
													cropButton.setImageResource(R.drawable.ic_crop_square_black_24dp);
													break;
												default:
													break;
												}
												// The chosen index is used directly as the crop
												// mode, and it also becomes the starting point of
												// the crop button's cycle.
												context.prepareVideoSurface(position);
												cropSize = position;
												context.pauseCurrentFile(prev_pause);
											}
										});
										mnu.showAtLocation(videoWindow, Gravity.CENTER_VERTICAL, 0, 0);
									}
										break;
									default:
										break;
									}
								}
							});
							break;
						case 1:
							vme.PopulateViewWithAudioMenu(menuvw);
							mnuvwpw.showAtLocation(videoWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
							vme.setOnMenuItemClickListener(vme.new OnMenuItemClickListener() {
								public void onItemClick(int pos) {
									mnuvwpw.dismiss();
									switch (pos) {
									case 0:
										// Only the first audio item does anything: it opens the
										// audio track list.
										showAudioTrackSelect();
										break;
									default:
										break;
									}
								}
							});
							break;
						case 2:
							vme.PopulateViewWithSubtitleMenu(menuvw);
							mnuvwpw.showAtLocation(videoWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
							vme.setOnMenuItemClickListener(vme.new OnMenuItemClickListener() {
								public void onItemClick(int pos) {

									mnuvwpw.dismiss();
									if (pw.isShowing())
										pw.dismiss();

									switch (pos) {
									case 0: {
										String[] exts = { "srt", "SRT" };
										DisplayMetrics metrics = context
												.getResources()
												.getDisplayMetrics();
										final float scalef = metrics.density;
										// 160 dp converted to pixels: at density 2.0 the browser
										// dialog is 320 px high.
										int height = (int) (160 * scalef);

										mnu.setHeight(height);

										// Browses from the root with an srt filter; only a file
										// whose extension matches "srt", ignoring case, is loaded
										// as a subtitle.
										bw.PopulateViewWithBrowser(menu, mnu, "/", exts, new int[]{R.drawable.ic_file_black_24dp, R.drawable.ic_file_black_24dp});
										bw.setOnFileClickListener(bw.new OnFileClickListener() {
											@Override
											public void OnFileClick(String path, String ext) {
												if(ext.equalsIgnoreCase("srt")) {
													context.cesp.getSubtitlefromFile(path);
												}
												mnu.dismiss();
												context.pauseCurrentFile(prev_pause);
											}
										});
										mnu.showAtLocation(videoWindow, Gravity.CENTER_VERTICAL, 0, 0);
									}
										break;
									case 1: {
										vme.PopulateViewWithTextOptions(
												menu,
												"Text",
												videoWindow.mContext.def_textSize,
												videoWindow.mContext.def_textOffset,
												new SeekBar.OnSeekBarChangeListener() {
													@Override
													public void onProgressChanged(
															SeekBar seekBar,
															int progress,
															boolean fromUser) {
														// Only changes made by the user are stored in the
														// window's settings and applied to the subtitle
														// size.
														if (fromUser) {
															videoWindow.mContext.def_textSize = progress;
															subTitle.setTextSize(progress);
														}
													}

													@Override
													public void onStartTrackingTouch(
															SeekBar seekBar) {

													}

													@Override
													public void onStopTrackingTouch(
															SeekBar seekBar) {

													}
												},
												new SeekBar.OnSeekBarChangeListener() {
													@Override
													public void onProgressChanged(
															SeekBar seekBar,
															int progress,
															boolean fromUser) {
														if (fromUser) {
															videoWindow.mContext.def_textOffset = progress;

															RelativeLayout.LayoutParams p = 
																	(RelativeLayout.LayoutParams) videoWindow.videoService.subTitle
																                          .getLayoutParams();
															// The bottom margin is the offset as a percentage of
															// the surface height, in integer arithmetic: offset
															// 10 on a 720 px surface gives 72 px.
															p.setMargins(
																	0,
																	0,
																	0,
																	videoWindow.mContext.def_textOffset
																			* videoWindow.dummySurface
																					.getHeight() / 100);
															videoWindow.videoService.subTitle.setLayoutParams(p);
														}
													}

													@Override
													public void onStartTrackingTouch(
															SeekBar seekBar) {

													}

													@Override
													public void onStopTrackingTouch(
															SeekBar seekBar) {

													}
												});
										mnu.showAtLocation(videoWindow,
												Gravity.CENTER_VERTICAL, 0, 0);
									}
										break;
									case 2:
										showSubtitleTrackSelect();
										break;
									default:
										break;
									}
								}
							});
							break;
						case 3:
							vme.PopulateViewWithSettingsMenu(menuvw);
							mnuvwpw.showAtLocation(videoWindow, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
							vme.setOnMenuItemClickListener(vme.new OnMenuItemClickListener() {
								StringBuffer[] buf;
								public void onItemClick(int pos) {
									mnuvwpw.dismiss();
									if (pw.isShowing())
										pw.dismiss();

									switch (pos) {
									case 0: {
										buf = new StringBuffer[2];
										buf[1] = new StringBuffer();
										buf[0] = new StringBuffer();

										buf[0].append("Enable Background play");
										buf[1].append("Disable Background play");
										
										// Index 0 enables background play; this flag decides
										// whether the minimize button can move the window out of
										// focus.
										int ind = context.def_bgwindow ? 0 : 1;
										vme.PopulateViewWithRadioButtons(menu,
												buf, "Window", ind);
										vme.setOnItemClickListener(vme.new OnItemClickListener() {
											public void onItemClick(int id) {
												mnu.dismiss();
												if (id == 0) {
													context.def_bgwindow = true;
												} else {
													context.def_bgwindow = false;
												}
												context.pauseCurrentFile(prev_pause);
											}
										});
										mnu.showAtLocation(videoWindow,
												Gravity.CENTER_VERTICAL, 0, 0);
									}
										break;
									case 1:
										vme.PopulateViewWithNSOptions(
												menu,
												new View.OnClickListener() {
													@Override
													public void onClick(View arg0) {
														mnu.dismiss();
														context.pauseCurrentFile(prev_pause);
														
														String url = vme.getURL();

														// Takes the extension from the URL. If none is
														// found, it uses the text after the last dot, and
														// only when that dot is not the first character.
														String ext = MimeTypeMap
																.getFileExtensionFromUrl(url);
														if (ext.isEmpty()) {
															int i = url
																	.lastIndexOf(".");
															if (i > 0)
																ext = url
																.substring(i + 1);
														}
														// Nothing is launched when no extension is found.
														if (!ext.isEmpty()) {

															String mt = MimeTypeMap
																	.getSingleton()
																	.getMimeTypeFromExtension(
																			ext);

															// An extension with no registered MIME type is
															// guessed as a video type: "xyz" becomes
															// "video/xyz".
															if (mt == null)
																mt = "video/"
																		+ ext;

															Intent videoFloat = new Intent(
																	context,
																	CannyFloatingActivity.class);

															// The service is not an activity, so starting the
															// floating activity from it needs a new task.
															videoFloat
															.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

															videoFloat
															.setDataAndType(
																	Uri.parse(url),
																	mt);
															context
															.startActivity(videoFloat);
														}
													}
												},
												new View.OnClickListener() {
													@Override
													public void onClick(View arg0) {
														mnu.dismiss();
														context.pauseCurrentFile(prev_pause);
													}
												});
										mnu.showAtLocation(videoWindow,
												Gravity.CENTER_VERTICAL, 0, 0);
										// Made focusable after showing, so the dialog's input
										// fields can take keyboard input; update applies the
										// change to the popup that is already shown.
										mnu.setFocusable(true);
										mnu.update();
										break;
									default:
										break;
									}
								}
							});
							break;
						case 4: {
							if (pw.isShowing())
								pw.dismiss();
							// Fills the dialog with file properties at 160 dp height; it has no
							// item listener, so it is closed through the backdrop or the screen
							// tap.
							vme.PopulateViewWithProperties(menu);
							DisplayMetrics metrics = context.getResources()
									.getDisplayMetrics();
							final float scalef = metrics.density;
							int height = (int) (160 * scalef);
							mnu.setHeight(height);
							
							mnu.showAtLocation(videoWindow,
									Gravity.CENTER_VERTICAL, 0, 0);
							mnu.setFocusable(true);
							mnu.update();
							break;
						}
						default:
							break;
						}
					}
				});
			}
		});

		subtTrackSelect = (ImageButton) pup.findViewById(R.id.subt_track_select);
		subtTrackSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chdLock)
					return;
				
				phideHandler.removeCallbacks(hideThread);
				// Saves and pauses like the settings menu; the track list restores the state after
				// a choice.
				prev_pause = pause;
				context.pauseCurrentFile(true);
				if (pw.isShowing())
					pw.dismiss();
				showSubtitleTrackSelect();
			}
		});

		audioTrackSelect = (ImageButton) pup.findViewById(R.id.audio_track_select);
		audioTrackSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (chdLock)
					return;
				
				phideHandler.removeCallbacks(hideThread);
				prev_pause = pause;
				context.pauseCurrentFile(true);
				showAudioTrackSelect();
			}
		});

		// These views live in the window's own layout, not in the overlay, so they stay usable
		// while the overlay is hidden.
		volumeSeekBar = (SeekBar) videoWindow.findViewById(R.id.vol_seek_bar);
		brightSeekBar = (SeekBar) videoWindow
				.findViewById(R.id.bright_seek_bar);
		volbrightIcon = (ImageView) videoWindow
				.findViewById(R.id.vol_bright_icon);
		ioLoadpb = (ProgressBar)videoWindow.findViewById(R.id.loading);
	}

	// Shows a short message in a text view; it is posted on phideHandler as the Runnable that
	// hides the message again.
	public class ActionShower implements Runnable {
		private String message = null;
		private TextView view = null;
		private boolean showing = false;

		ActionShower() {
		}

		public void init(String action, TextView tv) {
			// A message that is still showing is hidden before the new text and view are taken.
			if (showing && view != null) {
				run();
			}
			message = action;
			view = tv;
		}

		public void show() {
			if (showing)
				run();

			view.setText(message);
			// Text size is 10% of the surface's shorter side, limited to 20 to 30: a 720x1280
			// surface gives 72 and is limited to 30, and 180x320 gives 18 and becomes 20.
			float size = videoWindow.dummySurface.getHeight() < videoWindow.dummySurface
					.getWidth() ? videoWindow.dummySurface.getHeight()
					: videoWindow.dummySurface.getWidth();
			size *= 0.1;
			if (size < 20)
				size = 20;
			else if (size > 30)
				size = 30;

			view.setTextSize(size);
			view.setVisibility(View.VISIBLE);
			showing = true;
		}

		@Override
		public void run() {
			// Hides the view and clears the flag, so a later init or show does not hide it twice.
			if (view.getVisibility() == View.VISIBLE)
				view.setVisibility(View.INVISIBLE);
			showing = false;
		}
	}

	ActionShower actionMessage = new ActionShower();

	// Callers are expected to have saved prev_pause and paused playback. A loaded external
	// subtitle is removed before the embedded track is switched.
	public void showSubtitleTrackSelect() {
		// stream type 3: subtitle
		vme.PopulateViewWithRadioButtons(menu, context.subtitleStreams,
				"Select Subtitle Track",
				context.getStreamIndex(3));
		vme.setOnItemClickListener(vme.new OnItemClickListener() {
			public void onItemClick(int position) {
				context.cesp.removeExtSubtitle(); 
				context.switchStream(3,
						position);
				context.pauseCurrentFile(prev_pause);
				mnu.dismiss();
			}
		});
		mnu.showAtLocation(videoWindow, Gravity.CENTER_VERTICAL, 0, 0);
	}

	// Unlike the subtitle list, this one closes the overlay itself before showing the track
	// dialog.
	public void showAudioTrackSelect() {
		if (pw.isShowing())
			pw.dismiss();
		// stream type 1: audio
		vme.PopulateViewWithRadioButtons(menu, context.audioStreams,
				"Select Audio Track",
				context.getStreamIndex(1));
		vme.setOnItemClickListener(vme.new OnItemClickListener() {
			public void onItemClick(int position) {
				context.switchStream(1,
						position);
				context.pauseCurrentFile(prev_pause);
				mnu.dismiss();
			}
		});
		mnu.showAtLocation(videoWindow, Gravity.CENTER_VERTICAL, 0, 0);
	}

	// Posted through phideHandler, so only run() is used and it runs on the handler's thread.
	// While playing, it hides the overlay and returns a fully focused window to maximized size;
	// when paused, the overlay stays up.
	Thread hideThread = new Thread() {
		public void run() {
			
			if (!pause) {
				if (pw.isShowing())
					pw.dismiss();
				if (screenType == WINDOW_FULL_FOCUS) {
					videoWindow.maximizeVideoWindow();
				}
			}
		}
	};

	public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only intents that carry "service_tab_song" are handled; all others are ignored.
			if (intent.hasExtra("service_tab_song")) {
				mServiceTabName = intent.getStringExtra("service_tab_name");
				mServiceTabSong = intent.getStringExtra("service_tab_song");
				mServiceTabPlist = intent.getStringExtra("service_tab_plistid");
				// The item type is stored as an ordinal, and 0 is used when it is missing.
				mServiceTabType = CannyListView.ItemType.values()[intent.getIntExtra("service_tab_type", 0)];
				pause = intent.getBooleanExtra("service_is_pause", false);
				scheme = intent.getStringExtra("scheme");
				// Defaults to "others" so scheme is never null.
				if (scheme == null)
					scheme = "others";

				// setSeek lets a paused update thread make one pass. Its wait condition (pause &&
				// !setSeek) is false once, and it then clears setSeek, so the next loop waits
				// again.
				synchronized (seekbarMonitor) {
					isSeek = true;
					setSeek = true;
					startSeek = false;
					seekbarMonitor.notify();
				}
				// The icon update is posted so the play button changes on the handler's thread.
				mHandler.post(mServiceTabUpdate);
			}
		}
	};

	Thread mServiceTabUpdate = new Thread(new Runnable() {
		@Override
		public void run() {
			synchronized (this) {
				// Only video items update the play icon and record the current song.
				if (mServiceTabType.equals(CannyListView.ItemType.VIDEO)) {
					prevServiceTabSong = new String(mServiceTabSong);
					if (pause) {
						playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
					} else {
						playButton.setImageResource(R.drawable.ic_pause_black_24dp);
					}
				}
			}
		}
	});
	
	// Each call starts a new update thread. Because startSeek is set, that thread waits until a
	// broadcast or a finished drag wakes it.
	public void startSeekBarUpdate() {
		synchronized (seekbarMonitor) {
			startSeek = true;
			Thread mSeekBarUpdate = new Thread(new SeekBarRunnable());
			mSeekBarUpdate.start();
		}
	}

	// Asks the update thread to stop and blocks until it sets seekComp back to false; this expects
	// a thread started by startSeekBarUpdate to be running. The seek state is then reset for the
	// next file.
	public void closeSeekBarUpdate() {

		synchronized (seekbarMonitor) {
			seekComp = true;
			seekbarMonitor.notify();
		}

		synchronized (seekbarExit) {
			if (seekComp) {
				try {
					seekbarExit.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		seekComp = false;
		isSeek = false;
		setSeek = false;
		startSeek = true;
		isSeekTouched = false;
		duration = 0;
		seekPos = 0;
	}

	private class SeekBarRunnable implements Runnable {
		@Override
		public void run() {
			while (true) {
				synchronized (seekbarMonitor) {
					// The thread sleeps while paused (unless one update is forced) and on its
					// first pass after start, but never once a stop was requested.
					if (((pause && !setSeek) || startSeek) && !seekComp) {
						try {
							startSeek = false;
							seekbarMonitor.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					setSeek = false;
					// The loop ends, and the exit is signalled, when isSeek is false or a stop was
					// requested.
					if (isSeek == true && !seekComp) {
						clockRate = context.getClockRate();
						int ci = context.mAudioClock;
						long d = context.duration_current;

						if (!isSeekTouched) {
							seekPos = ci;
							int di = (int) d;
							duration = di;
							
							// The maximum is clockRate times duration, so progress is roughly the
							// raw clock. With clockRate 1000, duration 120 and clock 30000, the
							// maximum is 120000 and progress is 30000. With duration 0, both the
							// ratio and the maximum are zero, and the NaN result casts to progress
							// 0.
							if ((clockRate * di) != seekBar.getMax())
								seekBar.setMax(clockRate * di);
							
							int m = seekBar.getMax();
							double p = ((double) ci / (clockRate * di))
									* m;
							int pi = (int) p;
							seekBar.setProgress(pi);
						}
					} else
						break;
				}

				try {
					// Two update passes per second.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Clears seekComp under seekbarExit and wakes closeSeekBarUpdate, which is waiting on
			// it.
			synchronized (seekbarExit) {
				seekComp = false;
				seekbarExit.notify();
			}
		}
	}

	// Buffer handed to getTimefromSec when the seek time is formatted.
	StringBuffer time = null;

	// Toggles pause on the service and keeps the pause flag in step. Resuming also closes the
	// overlay and re-maximizes a fully focused window; the child lock and an open side menu only
	// restart the hide timer.
	public void pbuttonClick() {
		phideHandler.removeCallbacks(hideThread);
		if (chdLock) {
			phideHandler.postDelayed(hideThread, 3000);
		} else {
			if (mnuvwpw.isShowing()) {
				mnuvwpw.dismiss();
				phideHandler.postDelayed(hideThread, 3000);
			} else {
				if (!pause) {
					context.pauseCurrentFile(true);
					pause = true;
				} else { 
					pause = false;
					context.pauseCurrentFile(false);
					if (pw.isShowing())
						pw.dismiss();
					if (screenType == WINDOW_FULL_FOCUS) {
						videoWindow.maximizeVideoWindow();
					}
				}
			}
		}
	}
	
	// Handles a tap on the video in priority order: close the dialog, else close the side menu
	// (each restoring the saved pause state), else show the overlay, else hide it.
	public void scrnClick() {
		
		if(mnu.isShowing()) {
			mnu.dismiss();
			context.pauseCurrentFile(prev_pause);
			
			if(!prev_pause) {
				if(screenType == WINDOW_FULL_FOCUS) {
					videoWindow.maximizeVideoWindow();
				}
			}
		} else if(mnuvwpw.isShowing()) {
			mnuvwpw.dismiss();
			context.pauseCurrentFile(prev_pause);
			
			if(!prev_pause) {
				if(screenType == WINDOW_FULL_FOCUS) {
					videoWindow.maximizeVideoWindow();
				}
			}
		} else if (!pw.isShowing()) {
			
			if(screenType != WINDOW_FLOAT_FOCUS)
				videoWindow.focusVideoWindow();
			
			phideHandler.removeCallbacks(hideThread);
			ViewGroup.LayoutParams llp = status_ll.getLayoutParams();
			// In full screen, a status-bar-high gap is kept at the top and the lock buttons are
			// shown; otherwise the gap is zero and the lock buttons are hidden.
			if (videoWindow.currentParams.isWindowFullScreen()) {
				llp.height = videoWindow.getStatusBarHeight();
				childLock.setVisibility(View.VISIBLE);
				screenLock.setVisibility(View.VISIBLE);
				
			} else {
				llp.height = 0;
				childLock.setVisibility(View.INVISIBLE);
				screenLock.setVisibility(View.INVISIBLE);
			}
			ViewGroup.LayoutParams lp = btns.getLayoutParams();
			// The button row is 20% of a window shorter than 600 px, so a 400 px window gives 80.
			// Larger heights and the negative MATCH_PARENT or WRAP_CONTENT values give 120.
			if (videoWindow.currentParams.height > 0 && videoWindow.currentParams.height < 600) {
				lp.height = (int) (videoWindow.currentParams.height * 0.20);
			} else {
				lp.height = 120;
			}
			btns.setLayoutParams(lp);

			status_ll.setLayoutParams(llp);
			pw.showAtLocation(videoWindow, Gravity.LEFT | Gravity.TOP, 0, 0);
			
			phideHandler.postDelayed(hideThread, 3000);
		} else {
			pw.dismiss();
			if (screenType == WINDOW_FULL_FOCUS) {
				videoWindow.maximizeVideoWindow();
			}
		}
	}
	
	// Closes the side menu and restores playback, then hides the overlay after 30 seconds instead
	// of the usual three.
	public void ovrlyClick() {
		if (mnuvwpw.isShowing()) {
			mnuvwpw.dismiss();
			context.pauseCurrentFile(prev_pause);
			phideHandler.postDelayed(hideThread, 30 * 1000);
		}
	}

}
