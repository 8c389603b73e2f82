/*
 * Attaches touch handling to the floating player window: dragging an audio window, resizing a
 * video window from a handle, and a set of gestures on the video surface. On the surface, each
 * event goes first to a ScaleGestureDetector and then to a GestureDetectorCompat. A pinch zooms
 * the GL-rendered video around a focus point normalized to 0..1. A press held for 800 ms unlocks
 * window dragging. One-finger swipes seek when horizontal, and change music volume on the left
 * third or screen brightness on the right third when vertical. The two inner listeners read each
 * other's hasPointer and iszoom flags, and they share position state with the window through
 * touchInfo and currentParams.
 */
package nordavel.canny.mpfw;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import nordavel.canny.mp.R;

/**
 * The service, window manager and window references are copied once in the constructor, so a later
 * reassignment of those fields on the FloatWindow is not seen here.
 */
public class FloatWindowUi {
    VideoFloating videoService;
    // gesture detection variables
    GestureDetectorCompat mDetector;
    ScaleGestureDetector sDetector;
    WindowManager mWindowManager;
    FloatWindow window;
    VideoGestureListener vglisten;
    ZoomGestureListener zglisten;

    int maxVolume, progVolume;
    AudioManager mAudioManager;
    boolean volume = false;

    public FloatWindowUi (FloatWindow w) {
        window = w;
        videoService = w.videoService;
        mWindowManager = w.mWindowManager;
        // Only video windows get an audio manager here. The volume swipe dereferences
        // mAudioManager, so any other window needs setVolumeManager before that path can run.
        if (w.isVideoWindow) {
            // STREAM_MUSIC is the stream the volume swipe changes.
            mAudioManager = (AudioManager) w.mContext.getSystemService(Context.AUDIO_SERVICE);
            maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /**
     * Swaps in a manager and records its current music volume. maxVolume is not touched and keeps
     * the constructor value, which stays 0 for a non-video window.
     */
    public void setVolumeManager (AudioManager am) {
        mAudioManager = am;
        progVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public void setAudioWindowGestureListener (View anchor) {
        anchor.setOnTouchListener(audioWindowTouchListener);
    }

    /**
     * Long press is disabled in the detector because VideoGestureListener times long presses
     * itself with a posted runnable.
     */
    public void setVideoSurfaceGestureListener (View parent) {
        // Gesture detection
        vglisten = new VideoGestureListener();
        zglisten = new ZoomGestureListener();
        mDetector = new GestureDetectorCompat(parent.getContext(), vglisten);
        sDetector = new ScaleGestureDetector(parent.getContext(), zglisten);
        mDetector.setIsLongpressEnabled(false);
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Masking with ACTION_MASK strips the pointer-index bits, so a second finger going
                // down matches whichever pointer it is. A second finger also cancels any window
                // lock before the scale detector sees the event.
                if( (motionEvent.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN){
                    vglisten.hasPointer = true;
                    zglisten.hasPointer = true;
                    vglisten.longPressFinish();
                }
                // The scale detector runs before the gesture detector, so onScaleBegin can set
                // iszoom before onScroll checks it for the same event.
                sDetector.onTouchEvent(motionEvent);
                // When the last finger lifts, the lock and any volume or brightness overlay end,
                // and the listener returns to single-finger mode.
                if( (motionEvent.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP){
                    vglisten.longPressFinish();
                    vglisten.volumeSwypeFinish();
                    vglisten.brightnessSwypeFinish();
                    vglisten.hasPointer = false;
                }
                // zglisten.hasPointer is cleared when a secondary finger lifts, but
                // vglisten.hasPointer stays set until the final ACTION_UP.
                if( (motionEvent.getAction()&MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP){
                    zglisten.hasPointer = false;
                }
                mDetector.onTouchEvent(motionEvent);
                // Consuming every event keeps the later MOVE and UP events of the gesture coming
                // to this listener.
                return true;
            }
        });
    }


    public void setResizeWindowGestureListener (View anchor) {
        anchor.setOnTouchListener(resizeListener);
    }


    // Detects touches on the video surface
    class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
        // the stored window info
        WindowLayoutParams params = window.currentParams;
        // indicates whether the window position can currently be changed
        boolean isPressed = false, windowLocked = false, volumeSwype = false, brightnessSwype = false;

        /**
         * Measured in pixels of accumulated movement, since MotionEvent coordinates are pixels.
         */
        final float SCROLL_THRESHOLD = 35;
        boolean hasPointer = false;
        float prevX, prevY; // to enable scroll up/down pattern detection
        /**
         * zigX and zigY add up movement since the last direction change or the last applied step.
         * dirY is 1 for up and 2 for down, and 0 just after onDown.
         */
        int zigX = 0, zigY = 0, dirY = 0; // zigzag distance
        float prevdirY = 0;
        /**
         * The no-argument Handler binds to the looper of the thread that builds this listener. The
         * Thread below is only posted to it as a Runnable and never started, so run() executes on
         * that looper thread.
         */
        Handler longPressHandler = new Handler(); // Handler used to execute a runnable
        /**
         * Runs 800 ms after onDown. isPressed is still true only if no scroll, fling, tap or
         * double tap cleared it in the meantime, and no second finger may be down. An open popup
         * is dismissed; otherwise the window becomes draggable.
         */
        Thread longPressDetector = new Thread(){
            @Override
            public void run(){
                // was the screen pressed a certain period of time ago (and is still pressed)?
                if (isPressed && !hasPointer) {
                    // detected a long press, lock window

                    // a long press closes an open popup instead
                    if (window.videoService.pw.isShowing()) {
                        window.videoService.pw.dismiss();
                        isPressed = false;
                        windowLocked = false;
                    } else {
                        isPressed = false;
                        windowLocked = true;

                        // show a movement indicator for now the window is movable
                        if (!window.currentParams.isWindowFullScreen()) {
                            ImageView dragAnchor = window.findViewById(R.id.drag_anchor);
                            dragAnchor.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        /**
         * Acts only while locked: it hides the drag anchor, clears both flags and drops any
         * still-pending detector run.
         */
        public void longPressFinish () {
            if (windowLocked) {
                // window is no longer movable
                ImageView dragAnchor = (ImageView) window.findViewById(R.id.drag_anchor);
                dragAnchor.setVisibility(View.INVISIBLE);
                isPressed = false;
                windowLocked = false;

                // stop the handler from continuing the long press operand
                longPressHandler.removeCallbacks(longPressDetector);
            }
        }
        /**
         * Ends a volume swipe by hiding its seek bar and the shared icon. It is a no-op if no
         * volume swipe is active.
         */
        public void volumeSwypeFinish () {
            if (volumeSwype) {
                window.videoService.volumeSeekBar.setVisibility(View.INVISIBLE);
                window.videoService.volbrightIcon.setVisibility(View.INVISIBLE);
                isPressed = false;
                volumeSwype = false;
            }
        }
        /**
         * Brightness counterpart of volumeSwypeFinish. It shares the icon, so only one of the two
         * swipe modes should be active at a time.
         */
        public void brightnessSwypeFinish () {
            if (brightnessSwype) {
                window.videoService.brightSeekBar.setVisibility(View.INVISIBLE);
                window.videoService.volbrightIcon.setVisibility(View.INVISIBLE);
                isPressed = false;
                brightnessSwype = false;
            }
        }


        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Clearing isPressed stops a pending long-press run from locking the window.
            isPressed = false;
            return true;
        }

        // not used
        @Override
        public void onLongPress(MotionEvent e) {
        }

        // when user scrolls on the screen
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Any scroll cancels the long-press candidate, so movement within 800 ms never locks
            // the window.
            isPressed = false; // not a tap at all

            // Raw coordinates are screen-based, so they stay valid while the window moves under
            // the finger. For example, with lastX 300 and rawX 312, params.x grows by 12.
            if (windowLocked && !zglisten.hasPointer) {
                // move the window around
                int deltaX = (int) e2.getRawX() - window.touchInfo.lastX;
                int deltaY = (int) e2.getRawY() - window.touchInfo.lastY;
                window.touchInfo.lastX = (int) e2.getRawX();
                window.touchInfo.lastY = (int) e2.getRawY();
                params.x += deltaX;
                params.y += deltaY;
                mWindowManager.updateViewLayout(window, params);
            } else if (hasPointer && !zglisten.iszoom) {
                // slide the zoom center around with two fingers
                if (e2.getPointerCount() > 1) {
                    float focusX = (e2.getX(0) + e2.getX(1)) / 2f;
                    float focusY = (e2.getY(0) + e2.getY(1)) / 2f;
                    focusX -= window.dummySurface.getLeft();
                    focusY -= window.dummySurface.getTop();
                    // Turns the midpoint into a fraction of the surface. For example, with left 0
                    // and width 400 and fingers at x 100 and 300, focusX = 200 / 400 = 0.5.
                    focusX /= window.dummySurface.getWidth();
                    focusY /= window.dummySurface.getHeight();
                    // clamp the focus position to a reasonable range
                    focusX = (focusX < 0) ? 0 : ((focusX > 1) ? 1 : focusX);
                    focusY = (focusY < 0) ? 0 : ((focusY > 1) ? 1 : focusY);
                    window.glRenderer.setAbsFocus(focusX, focusY);
                    window.dummySurface.requestRender();
                }
            } else if (!hasPointer && !zglisten.iszoom && !zglisten.hasPointer){
                // if there's only one pointer, enable scrolling up/down patterns controlling time
                dirY = (e2.getY() < prevY) ? 1 : 2; // 2 = going down, 1 = going up
                // Reversing vertical direction discards the accumulated distance, so a
                // back-and-forth wiggle does not cancel itself out.
                if (dirY != prevdirY) {
                    // changedirection, eliminate all previous scrolls
                    zigX = 0;
                    zigY = 0;
                    prevdirY = dirY;
                }
                zigX += e2.getX() - prevX;
                zigY += e2.getY() - prevY;
                // Nothing is applied until either axis reaches 35 px.
                if (Math.abs(zigX) >= SCROLL_THRESHOLD || Math.abs(zigY) >= SCROLL_THRESHOLD) {
                    // Horizontal wins only when |zigX| exceeds |zigY| by more than 17.5 px.
                    if (Math.abs(zigX) > (Math.abs(zigY) + SCROLL_THRESHOLD/2)) {
                        // scroll left/right
                        int rate = window.mContext.getClockRate();
                        // For example, with zigX = 40 and rate = 1000, 40 * 2 * 1000 / 35 =
                        // 2285.7, which truncates to 2285. A leftward swipe gives a negative step.
                        int incr = (int) (zigX * 2 * rate / SCROLL_THRESHOLD);
                        int pos = window.videoService.seekBar.getProgress() + incr;
                        // don't go beyond duration
                        int dur = (int) window.mContext.duration_current * rate;
                        if (pos >= dur) pos = dur;
                        // don't go under 0
                        else if (pos <= 0) pos = 0;
                        window.mContext.seekpos(pos, true);
                        window.videoService.seekBar.setProgress(pos);
                        zigX = 0;
                        zigY = 0;
                    } else if (Math.abs(zigY) > (Math.abs(zigX) + SCROLL_THRESHOLD)) {
                        // scroll up/down
                        if (((e2.getX() >= window.dummySurface.getWidth()*2.0f/3.0f) && !volumeSwype)) {
                            // scroll up/down along 2/3 to the right --> change brightness
                            try {
                                int br = Settings.System.getInt(
                                        window.mContext.getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS);
                                // The seek bar is set up only on the first step of a swipe. Its
                                // max of 255 matches the scale the new value is clamped to.
                                if (!brightnessSwype) {
                                    window.videoService.brightSeekBar.setMax(255);
                                    window.videoService.brightSeekBar.setProgress(br);
                                    window.videoService.brightSeekBar.setVisibility(View.VISIBLE);
                                    window.videoService.volbrightIcon.setVisibility(View.VISIBLE);
                                    window.videoService.volbrightIcon.setImageResource(findBrightnessImage(br));
                                }
                                brightnessSwype = true;
                                // Integer division truncates toward zero. Swiping up makes zigY
                                // negative, so the subtraction brightens: for example, zigY = -70
                                // gives incr -2 and br + 2.
                                int incr = (int) (zigY / SCROLL_THRESHOLD);
                                int newbr = br - incr;
                                if (newbr > 255) newbr = 255;
                                else if (newbr <= 0) newbr = 0;
                                Settings.System.putInt(window.mContext.getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS, newbr);
                                // Reads the setting back so the icon and bar show the stored
                                // value.
                                br = Settings.System.getInt(window.mContext.getContentResolver(),
                                        Settings.System.SCREEN_BRIGHTNESS);
                                window.videoService.volbrightIcon.setImageResource(findBrightnessImage(br));
                                window.videoService.brightSeekBar.setProgress(br);
                                // The accumulators are reset after each step, so each further 35
                                // px of movement applies one more step.
                                zigX = 0;
                                zigY = 0;
                            } catch (Settings.SettingNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else if ((e2.getX() <= window.dummySurface.getWidth()/3.0f) &&
                                !brightnessSwype) {
                            // scroll up/down along 1/3 to the left --> change volume
                            int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                            if (!volumeSwype) {
                                window.videoService.volumeSeekBar.setMax(maxVolume);
                                window.videoService.volumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                                window.videoService.volumeSeekBar.setVisibility(View.VISIBLE);
                                window.videoService.volbrightIcon.setVisibility(View.VISIBLE);
                                window.videoService.volbrightIcon.setImageResource(findVolumeImage(volume));
                            }
                            // The same step math as brightness. For example, zigY = -80 gives incr
                            // -2, which raises the volume by 2 before clamping to 0..maxVolume.
                            int incr = (int) (zigY / SCROLL_THRESHOLD);
                            int newvolume = volume - incr;
                            if (newvolume >= maxVolume) newvolume = maxVolume;
                            else if (newvolume < 0) newvolume = 0;
                            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                    newvolume, 0);
                            window.videoService.volumeSeekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                            window.videoService.volbrightIcon.setImageResource(findVolumeImage(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
                            volumeSwype = true;
                            // Halving instead of resetting keeps part of the movement. In the
                            // example above, zigY becomes -40, which already passes the threshold
                            // again if the next move keeps going up.
                            zigX /= 2;
                            zigY /= 2;
                        }
                    }
                }
                // Updated only in single-finger mode; onDown resets these points at the start of
                // each gesture.
                prevX = e2.getX();
                prevY = e2.getY();
            }

            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            isPressed = false;
            return true;
        }

        // detects when a scroll is about to start
        @Override
        public boolean onDown(MotionEvent e) {
            // Resets all zigzag state at the start of each gesture.
            isPressed = true; // assume for now this is a touch and nothing more
            zigX = 0;
            zigY = 0;
            dirY = 0;
            prevdirY = 0;
            // Don't force a longpress if user is pinching zoom.
            if (e.getPointerCount() == 1) {
                // Removing the runnable first keeps at most one long-press check pending.
                longPressHandler.removeCallbacks(longPressDetector); // remove any previous runnables
                longPressHandler.postDelayed(longPressDetector, 800);
            }
            // These raw points are shared through touchInfo with the window-drag branch of
            // onScroll.
            window.touchInfo.lastX = (int) e.getRawX();
            window.touchInfo.lastY = (int) e.getRawY();
            window.touchInfo.firstX = window.touchInfo.lastX;
            window.touchInfo.firstY = window.touchInfo.lastY;
            // record starting point for detecting scroll up/down pattern
            prevX = e.getX();
            prevY = e.getY();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            isPressed = false;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            isPressed = false;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        // called when user simply taps the window
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // This method acts as an onClick override
            if (!vglisten.hasPointer && !zglisten.hasPointer) {
                isPressed = false;
            }
            window.videoService.scrnClick();
            return true;
        }
    }

    /**
     * Drags the audio window once it has moved past params.threshold; a touch that never moves
     * that far counts as a click.
     */
    View.OnTouchListener audioWindowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            WindowLayoutParams params = window.currentParams;

            // These totals use touchInfo values from before this event is applied, so the check
            // lags one MOVE behind. For example, with threshold 10, DOWN at 100 and MOVEs to 105,
            // 112 and 115, movement starts on the third MOVE with x += 3. The first 12 px never
            // move the window.
            int totalDeltaX = window.touchInfo.lastX - window.touchInfo.firstX;
            int totalDeltaY = window.touchInfo.lastY - window.touchInfo.firstY;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    window.touchInfo.lastX = (int) event.getRawX();
                    window.touchInfo.lastY = (int) event.getRawY();
                    window.touchInfo.firstX = window.touchInfo.lastX;
                    window.touchInfo.firstY = window.touchInfo.lastY;
                    break;

                case MotionEvent.ACTION_UP:
                    // toggles windows if there was no drag
                    if (!window.touchInfo.moving) {
                        // performClick lets the view's click listener handle a tap that never
                        // started a drag.
                        view.performClick();
                    } else {
                        window.touchInfo.moving = false;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    int deltaX = (int) event.getRawX() - window.touchInfo.lastX;
                    int deltaY = (int) event.getRawY() - window.touchInfo.lastY;
                    window.touchInfo.lastX = (int) event.getRawX();
                    window.touchInfo.lastY = (int) event.getRawY();

                    // Once moving is set it stays set until UP, so the window follows every later
                    // MOVE. With extra fingers down, only the layout is refreshed and the position
                    // is left alone.
                    if (window.touchInfo.moving || Math.abs(totalDeltaX) >= params.threshold
                            || Math.abs(totalDeltaY) >= params.threshold) {
                        window.touchInfo.moving = true;
                        if (event.getPointerCount() == 1) {
                            params.x += deltaX;
                            params.y += deltaY;
                        }
                        mWindowManager.updateViewLayout(window, params);
                    }
                    break;
            }
            return true;
        }
    };

    // Resize Window Listener
    View.OnTouchListener resizeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            WindowLayoutParams params = window.currentParams;
            int newWidth, newHeight;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    window.touchInfo.lastX = (int) event.getRawX();
                    window.touchInfo.lastY = (int) event.getRawY();
                    window.touchInfo.firstX = window.touchInfo.lastX;
                    window.touchInfo.firstY = window.touchInfo.lastY;
                    break;

                case MotionEvent.ACTION_MOVE:

                    int deltaX = (int) event.getRawX() - window.touchInfo.lastX;
                    int deltaY = (int) event.getRawY() - window.touchInfo.lastY;

                    newWidth = params.width + deltaX;
                    newHeight = params.height + deltaY;
                    // Reject any values that cause the window to be resized into an invalid range.
                    if (newWidth >= 0 && newHeight >= 0) {
                        window.resizeVideoWindow(newWidth, newHeight);
                        // Verify either x or y was incremented before
                        // resetting the touch point
                        if (newWidth >= params.width)
                            window.touchInfo.lastX = (int) event.getRawX();
                        if (newHeight >= params.height)
                            window.touchInfo.lastY = (int) event.getRawY();
                    }

                    break;
            }
            return true;
        }
    };

    /**
     * Handles pinch zoom; only gestures whose focus starts over the video surface are accepted.
     */
    class ZoomGestureListener
            implements ScaleGestureDetector.OnScaleGestureListener {
        // indicates whether zoom gesture is being performed
        boolean iszoom = false;

        // zoom "focus", a 2-d point representing the space in the video where
        // the zoom was applied
        float focusX = 0, focusY = 0;
        boolean hasPointer = false;

        /**
         * The focus is in coordinates of the view receiving the touches, while getLeft and the
         * other bounds are in the surface's parent coordinates. The two match when that view is
         * the surface's parent.
         */
        public boolean isGestureOverVideo(ScaleGestureDetector detector) {
            // Get information about the gesture
            float fx = detector.getFocusX();
            float fy = detector.getFocusY();

            // Get information about where the video lies in terms of window
            // coordinates
            float vxl = window.dummySurface.getLeft();
            float vxr = window.dummySurface.getRight();
            float vyt = window.dummySurface.getTop();
            float vyb = window.dummySurface.getBottom();
            // This check ensures the gesture is completed over the video window, and not for instance, a status bar
            return (fx >= vxl && fx <= vxr && fy >= vyt && fy <= vyb);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // apply scale transformation if needed
                    if(iszoom){
                        // proportion to window dimensions
                        float diag =
                                (float) Math.sqrt(window.dummySurface.getWidth() * window.dummySurface.getWidth() +
                                        window.dummySurface.getHeight()
                                                * window.dummySurface.getHeight());
                        // The span change is scaled by the surface diagonal. For example, on a
                        // 300x400 surface the diagonal is 500, so spreading the fingers from 100
                        // to 150 px passes 0.1 to setZoom.
                        window.glRenderer.setZoom((detector.getCurrentSpan() - detector
                                .getPreviousSpan()) / diag);
                        // request an update to redraw after new coordinates updated
                        window.dummySurface.requestRender();
                    }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning false rejects the gesture, so onScale keeps iszoom false and does nothing
            // for it.
            if (isGestureOverVideo(detector)) {
                iszoom = true;
                focusX = detector.getFocusX() - window.dummySurface.getLeft();
                focusY = detector.getFocusY() - window.dummySurface.getTop();

                // we have to calculate the location not from the px position on the screen,
                // but the position relative to the video. This requires some scaling
                // proportion to window dimensions
                focusX = focusX / window.dummySurface.getWidth();
                focusY = focusY / window.dummySurface.getHeight();
                // clamp the focus value to a reasonable range
                focusX = focusX < 0 ? 0 : (focusX > 1 ? 1 : focusX);
                focusY = focusY < 0 ? 0 : (focusY > 1 ? 1 : focusY);

                window.glRenderer.setAbsFocus(focusX, focusY);

                return true;
            }
            return false;
        }

        // reset the zoom state when the gesture is finished
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clearing iszoom lets the focus-panning branch of onScroll run again while two
            // fingers stay down.
            iszoom = false;
        }
    }; // end zooming listener class

    /**
     * Picks the icon by level, using integer half of maxVolume. For example, with a max of 15 the
     * half is 7, so 7 gives the volume-down icon and 8 the volume-up icon.
     */
    public int findVolumeImage (int volume) {
        int volumeImage = R.drawable.ic_volume_mute_black_24dp;
        if (volume == 0) {
            volumeImage = R.drawable.ic_volume_mute_black_24dp;
        } else if (volume <= (maxVolume/2)) {
            volumeImage = R.drawable.ic_volume_down_black_24dp;
        } else {
            volumeImage = R.drawable.ic_volume_up_black_24dp;
        }
        return volumeImage;
    }

    /**
     * Thresholds apply to the 0..255 brightness scale used above. For example, 40 picks
     * brightness_7, 100 picks brightness_4 and 200 picks brightness_5.
     */
    public int findBrightnessImage (int bright) {
        int brightImage = R.drawable.ic_brightness_7_black_24dp;
        if (bright <= 50) {
            brightImage = R.drawable.ic_brightness_7_black_24dp;
        } else if (bright <= 125) {
            brightImage = R.drawable.ic_brightness_4_black_24dp;
        } else {
            brightImage = R.drawable.ic_brightness_5_black_24dp;
        }
        return brightImage;
    }
}
