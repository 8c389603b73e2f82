/*
 * Robolectric end-to-end checks of the floating video window. setUp grants overlays,
 * write-settings and manual brightness, and mounts storage. It also registers a set-up
 * CannyPlaybackService as the binder for binds to that service. open builds CannyFloatingActivity
 * with a VIEW intent, feeds the service the start intent the activity issued and waits for
 * playback. Helpers turn taps, seek-bar drags and swipes into MotionEvents on the window, walk its
 * popup menus by row text, and poll service state with waitFor, because playback advances in real
 * time. tearDown closes the service and waits for it to stop, so no playback outlives a test.
 */
package nordavel.canny.mpfw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static nordavel.canny.TestMedia.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import nordavel.canny.mp.CannyFloatingActivity;
import nordavel.canny.mp.CannyPlaybackService;
import nordavel.canny.mp.R;
import standin.MediaStoreProvider;

/**
 * The floating video window as a user drives it: a VIEW intent opens the file through
 * CannyFloatingActivity and the playback service, and taps, buttons and swipes go to the window.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoWindowTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * window and vf are set by open to the service's current window and its controls; the loading
     * test sets window itself.
     */
    Application app;
    CannyPlaybackService service;
    ActivityController<CannyFloatingActivity> activity;
    FloatWindow window;
    VideoFloating vf;
    /**
     * Movies folder on the mounted external storage; videos and beside-video subtitles are copied
     * here, and the browser test expects it listed.
     */
    File movies;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // what a user grants and a device has: overlays, settings, brightness, mounted storage
        ShadowSettings.setCanDrawOverlays(true);
        // Allowing write-settings and setting manual brightness at 100 give the brightness swipes
        // a known starting value.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        // MediaStoreProvider is installed over its own temporary folder, not over the Movies
        // folder.
        MediaStoreProvider.install(tmp.newFolder("media"));
        service = Robolectric.setupService(CannyPlaybackService.class);
        // Makes any bind to CannyPlaybackService receive this service's binder, so the activity
        // talks to the instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CannyPlaybackService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        service.closeService();
        // Waits for the window to be removed and playback to stop before the next test begins.
        waitFor(() -> service.videoWindow == null && !service.isRunning && !service.isPlaying);
    }

    static void waitFor(BooleanSupplier done) {
        // Polls for up to 60 seconds, idling each round and sleeping 10 ms so work off the main
        // looper can progress; the assertion fails the test once the deadline passes.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Rethrown unchecked because waitFor declares no checked exceptions.
                throw new RuntimeException(e);
            }
        }
    }

    static void idleFor(long ms) {
        // Advances the main looper's clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    File copy(String resource, File dir, String name) throws Exception {
        File f = new File(dir, name);
        try (InputStream in = getClass().getResourceAsStream("/video/" + resource)) {
            // Copies a test resource from /video/; Files.copy throws if the name already exists in
            // dir.
            Files.copy(in, f.toPath());
        }
        return f;
    }

    /** Opens the file as a VIEW intent does: the activity starts and binds the service. */
    void open(File f, String type) {
        activity = Robolectric.buildActivity(CannyFloatingActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), type)).setup();
        // Robolectric does not run services an activity starts, so the intent the activity issued
        // is handed to onStartCommand here.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        waitFor(() -> service.videoWindow != null && service.isPlaying);
        window = service.videoWindow;
        vf = window.videoService;
        // Lets tasks posted just after playback starts run before the test acts.
        idleFor(50);
    }

    void touch(View v, int action, long down, float x, float y) {
        // Every event of one gesture is given the same down time by its caller, with the current
        // time as the event time.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A single tap on the video, confirmed once the double-tap time has passed. */
    void tap() {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point with the same down time and no move between them.
        touch(window, MotionEvent.ACTION_DOWN, t, 160, 200);
        touch(window, MotionEvent.ACTION_UP, t, 160, 200);
        idleFor(ViewConfiguration.getDoubleTapTimeout() + 10);
    }

    /** Drags a seek bar's thumb to the given fraction of its width. */
    void drag(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // Maps the fraction onto the track between the paddings; with a 200 px bar and 10 px
        // padding on each side, 0.75 gives x = 10 + 0.75 × 180 = 145.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // A down and an up without moves still set the seek bar's progress at x, as a tap on the
        // track does.
        touch(bar, MotionEvent.ACTION_DOWN, t, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, t, x, bar.getHeight() / 2f);
        idle();
    }

    /** Drags a finger up the video at x, as a volume or brightness swipe. */
    void swipeUp(float x, Runnable whileDown) {
        long t = SystemClock.uptimeMillis();
        touch(window, MotionEvent.ACTION_DOWN, t, x, 400);
        // Thirty moves of 10 px take the finger from y 400 to 100, a 300 px upward drag.
        for (int y = 390; y >= 100; y -= 10)
            touch(window, MotionEvent.ACTION_MOVE, t, x, y);
        // Runs while the finger is still down, when the volume or brightness bar is shown; the
        // tests check that the bar hides after the up.
        whileDown.run();
        touch(window, MotionEvent.ACTION_UP, t, x, 100);
    }

    /** A row's text: its own, or that of its first text child. */
    static String text(View v) {
        // Only direct children are searched; a view that is neither a TextView nor a ViewGroup
        // makes the cast fail, and a group with no TextView child yields an empty string.
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (((ViewGroup) v).getChildAt(i) instanceof TextView)
                return text(((ViewGroup) v).getChildAt(i));
        return "";
    }

    static List<String> rows(ViewGroup menu) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++)
            l.add(text(menu.getChildAt(i)));
        return l;
    }

    static View row(ViewGroup menu, String text) {
        // An absent text gives index -1, for which getChildAt returns null, so the caller's click
        // fails with a NullPointerException.
        return menu.getChildAt(rows(menu).indexOf(text));
    }

    /** Picks an entry of the settings button's menus, e.g. "Subtitle", "Text". */
    void menu(String... path) {
        // Opens the settings button's popup and clicks one row per path element, asserting before
        // each click that the popup is showing.
        vf.settings.performClick();
        for (String p : path) {
            assertTrue(vf.mnuvwpw.isShowing());
            row(vf.menuvw, p).performClick();
        }
        idle();
    }

    void choose(String entry) {
        // Clicks the row's radio button, not the row itself.
        row(vf.menu, entry).findViewById(R.id.rb_entry_select).performClick();
        idle();
    }

    double seconds() {
        // Playback position in seconds: with a clock rate of 1000, an mAudioClock of 4500 reads as
        // 4.5.
        return service.mAudioClock / (double) service.getClockRate();
    }

    @Test
    public void opensInTheWindowShowingItsNameAndATapShowsTheOverlay() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        assertTrue(window.isAttachedToWindow() && window.isShown());
        assertEquals("clip.mp4", vf.videoTitle.getText().toString());
        assertFalse(vf.pw.isShowing());
        // Each tap toggles the overlay popup; tests tap before pressing buttons that live on it.
        tap();
        assertTrue(vf.pw.isShowing());
        assertTrue(vf.videoTitle.isShown());
        tap();
        assertFalse(vf.pw.isShowing());
    }

    @Test
    public void playPauseAndSeek() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        tap();
        vf.playButton.performClick();
        assertTrue(service.isPaused);
        // Waits out work already under way, then checks that the clock stays still for 300 ms of
        // real time while paused.
        Thread.sleep(100);
        int clock = service.mAudioClock;
        Thread.sleep(300);
        assertEquals(clock, service.mAudioClock);
        // Once the duration is known, the bar's maximum is six seconds in clock units, so a drag
        // to 0.75 should land at 4.5 s within 0.2.
        waitFor(() -> vf.seekBar.getMax() == service.getClockRate() * 6);
        drag(vf.seekBar, 0.75f);
        assertEquals(4.5, seconds(), 0.2);
        vf.playButton.performClick();
        assertFalse(service.isPaused);
        Thread.sleep(500);
        // goes on from the target (4 s, whole seconds), not from the keyframe at the start
        assertTrue("at " + seconds(), seconds() >= 4.0);
        // Playback then keeps running past the point dragged to.
        waitFor(() -> seconds() >= 4.6);
    }

    @Test
    public void fullScreenAndBack() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        // The window opens full screen at 320 px wide; the resize button toggles between that and
        // a 200 × 160 window.
        assertTrue(window.currentParams.isWindowFullScreen());
        assertEquals(320, window.getWidth());
        tap();
        vf.resizeButton.performClick();
        idleFor(20);
        assertFalse(window.currentParams.isWindowFullScreen());
        assertEquals(200, window.getWidth());
        assertEquals(160, window.getHeight());
        tap();
        vf.resizeButton.performClick();
        idleFor(20);
        assertEquals(320, window.getWidth());
        assertEquals(470, window.getHeight());
        // The first Back leaves the window full screen, and only the second Back shrinks it to 200
        // px.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(window.currentParams.isWindowFullScreen());
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(20);
        assertEquals(200, window.getWidth());
    }

    @Test
    public void maximizeWhileLoadingFillsTheScreenAndBrightnessStepsWithTheDrag() throws Exception {
        activity = Robolectric.buildActivity(CannyFloatingActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(copy("clip.mp4", movies, "clip.mp4")), "video/mp4")).setup();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // one task at a time, so the surface is not yet set up and playback has not begun
        while (service.videoWindow == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(1);
        }
        window = service.videoWindow;
        // Two resize clicks while loading leave the window at full-screen height once playback
        // starts.
        window.videoService.resizeButton.performClick();
        window.videoService.resizeButton.performClick();
        assertFalse(service.isPlaying);
        waitFor(() -> service.isPlaying);
        idleFor(50);
        assertEquals(470, window.getHeight());
        // a 300 px drag steps about once per 35 px
        swipeUp(300, () -> {});
        // A 300 px upward swipe at x 300 raises brightness from 100 to exactly 107.
        assertEquals(107, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void minimiseKeepsPlayingAndTheNotificationBringsItBack() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        tap();
        // With background play disabled through the Window menu, minimizing leaves the window
        // visible.
        menu("Settings", "Window");
        choose("Disable Background play");
        tap();
        vf.minimizeButton.performClick();
        assertEquals(View.VISIBLE, window.getVisibility());
        menu("Settings", "Window");
        choose("Enable Background play");
        tap();
        vf.minimizeButton.performClick();
        idle();
        // With background play enabled, minimizing hides the window and its overlay and finishes
        // the activity while the clock keeps advancing.
        assertEquals(View.GONE, window.getVisibility());
        assertFalse(vf.pw.isShowing());
        assertTrue(activity.get().isFinishing());
        double at = seconds();
        waitFor(() -> seconds() > at + 0.2);
        assertFalse(service.isPaused);
        // The show-video broadcast makes the hidden window visible again.
        app.sendBroadcast(new Intent("com.example.CandyMediaPlayer.showvideo"));
        waitFor(() -> window.getVisibility() == View.VISIBLE);
    }

    @Test
    public void rotationAndChildLocks() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        tap();
        assertTrue(vf.screenLock.isShown() && vf.childLock.isShown());
        vf.screenLock.performClick();
        // The screen lock pins the window's orientation; the Screen Rotation menu sets it to
        // follow the full sensor.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, window.currentParams.screenOrientation);
        menu("Video", "Screen Rotation");
        choose("Unlock Rotation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, window.currentParams.screenOrientation);
        tap();
        vf.childLock.performClick();
        // While the child lock is on, play and resize clicks change nothing; a second child-lock
        // click lifts it.
        vf.playButton.performClick();
        vf.resizeButton.performClick();
        assertFalse(service.isPaused);
        assertTrue(window.currentParams.isWindowFullScreen());
        vf.childLock.performClick();
        vf.playButton.performClick();
        assertTrue(service.isPaused);
    }

    @Test
    public void closeStopsTheVideoAndRemovesTheWindow() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        tap();
        vf.closeButton.performClick();
        waitFor(() -> service.videoWindow == null);
        assertFalse(window.isAttachedToWindow());
        assertFalse(service.isPlaying);
    }

    @Test
    public void cropCyclesTheSevenRatiosAndResizesTheVideo() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        tap();
        String[] names = { "STRETCH", "16:9", "3:2", "5:4", "7:5", "1:1", "ORIGINAL" };
        // Expected width-to-height ratios of the video surface: stretch follows the 320 × 470
        // window and original expects 4:3, each within 0.02.
        double[] ratios = { 320 / 470.0, 16 / 9.0, 3 / 2.0, 5 / 4.0, 7 / 5.0, 1, 4 / 3.0 };
        for (int i = 0; i < names.length; i++) {
            // Each crop click moves to the next mode and shows its name in actionText; seven
            // clicks end on original.
            vf.cropButton.performClick();
            idleFor(20);
            assertEquals(names[i], vf.actionText.getText().toString());
            assertEquals(names[i], (double) ratios[i], (double) window.dummySurface.getWidth()
                    / window.dummySurface.getHeight(), 0.02);
        }
        assertEquals(VideoFloating.CROP_ORGINAL_SIZE, vf.cropSize);
        menu("Video", "Aspect Ratio");
        // The aspect menu's first row is its heading, followed by original and the same six other
        // modes.
        assertEquals(Arrays.asList("Aspect Ratio", "Original", "Stretch", "16:9", "3:2", "5:4", "7:5", "1:1"),
                rows(vf.menu));
        choose("16:9");
        assertEquals(VideoFloating.CROP_16_9_SIZE, vf.cropSize);
        assertEquals(16 / 9.0, (double) window.dummySurface.getWidth() / window.dummySurface.getHeight(), 0.02);
    }

    @Test
    public void hwSwSwitchesAndItsLabelFollows() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        // The starting decoder is read from the service, so the test holds for whichever one the
        // service picks first.
        String first = service.isHwDecoder() == 1 ? "HW" : "SW";
        String other = first.equals("HW") ? "SW" : "HW";
        assertEquals(first, vf.renderButton.getText().toString());
        tap();
        // The render button flips between the two decoders, and its label follows.
        vf.renderButton.performClick();
        idle();
        assertEquals(other, vf.renderButton.getText().toString());
        vf.renderButton.performClick();
        idle();
        assertEquals(first, vf.renderButton.getText().toString());
        menu("Video", "Decoder");
        assertEquals(Arrays.asList("Select Decoder", "HW decoder", "SW decoder"), rows(vf.menu));
        choose(other + " decoder");
        assertEquals(other, vf.renderButton.getText().toString());
        assertFalse(service.isPaused);
    }

    @Test
    public void trackDialogsListTheStreamsAndNoneAndSwitch() throws Exception {
        open(copy("tracks.mkv", movies, "tracks.mkv"), "video/x-matroska");
        // tracks.mkv carries an embedded subtitle that is expected between 2.0 and 2.8 s.
        showsAtTheirTimes(new String[] { "Embedded one" }, new double[][] { { 2.0, 2.8 } });
        tap();
        vf.audioTrackSelect.performClick();
        assertTrue(vf.mnu.isShowing());
        // Each track menu lists its heading, the streams by language and a None row.
        assertEquals(Arrays.asList("Select Audio Track", "eng", "fre", "None"), rows(vf.menu));
        choose("fre");
        assertFalse(vf.mnu.isShowing());
        // After choosing fre, getStreamIndex(1) reports 1 and playback is not paused.
        assertEquals(1, service.getStreamIndex(1));
        assertFalse(service.isPaused);

        tap();
        vf.subtTrackSelect.performClick();
        assertEquals(Arrays.asList("Select Subtitle Track", "eng", "None"), rows(vf.menu));
        choose("None");
        // After None, getStreamIndex(3) reports 1 and no caption text shows past 4 s.
        assertEquals(1, service.getStreamIndex(3));
        waitFor(() -> seconds() > 4.0);
        assertEquals("", vf.subTitle.getText().toString());
    }

    /** Waits for each caption in turn and checks the clock is within its time when it shows. */
    void showsAtTheirTimes(String[] captions, double[][] times) {
        // A caption may appear up to 0.5 s after its end time; once the last caption is gone, the
        // clock must be past its end.
        for (int i = 0; i < captions.length; i++) {
            String c = captions[i];
            // Captions are compared after trimming surrounding whitespace.
            waitFor(() -> vf.subTitle.getText().toString().trim().equals(c));
            double at = seconds();
            assertTrue(c + " at " + at, at >= times[i][0] && at < times[i][1] + 0.5);
        }
        waitFor(() -> vf.subTitle.getText().length() == 0);
        assertTrue(seconds() >= times[captions.length - 1][1]);
    }

    @Test
    public void anSrtBesideTheVideoInAnotherCharsetShowsItsLinesAtTheirTimes() throws Exception {
        // Two cues in CRLF SRT form, encoded as windows-1251 and named like the video so they are
        // picked up beside it.
        Files.write(new File(movies, "clip.srt").toPath(), ("1\r\n00:00:02,000 --> 00:00:02,600\r\n"
                + "Привет, как дела?\r\n\r\n2\r\n00:00:02,800 --> 00:00:03,400\r\nЗавтра будет хорошая погода.\r\n")
                .getBytes("windows-1251"));
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        showsAtTheirTimes(new String[] { "Привет, как дела?", "Завтра будет хорошая погода." },
                new double[][] { { 2.0, 2.6 }, { 2.8, 3.4 } });
        // it plays to its end and stands paused at the start, as one without captions does
        waitFor(() -> service.isPlaying && service.isPaused);
        // Pressing play resumes from the start, so the clock passes 0.5 s.
        vf.playButton.performClick();
        waitFor(() -> seconds() > 0.5);
    }

    @Test
    public void anSrtOpenedFromTheMenuBrowserShows() throws Exception {
        File subs = new File(Environment.getExternalStorageDirectory(), "Subs");
        subs.mkdirs();
        // Written in a Subs folder away from the video, so it can only be reached through the menu
        // browser.
        Files.write(new File(subs, "other.srt").toPath(),
                "1\n00:00:03,000 --> 00:00:03,500\nFrom the menu\n".getBytes("UTF-8"));
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        tap();
        menu("Subtitle", "Open");
        assertTrue(vf.mnu.isShowing());
        assertEquals("Browser", rows(vf.menu).get(0));
        // Row 0 is the Browser heading; the first entry after it is opened without relying on its
        // label, and its listing must hold Movies and Subs.
        row(vf.menu, rows(vf.menu).get(1)).performClick();
        assertTrue(rows(vf.menu).containsAll(Arrays.asList("..", "Movies", "Subs")));
        row(vf.menu, "Subs").performClick();
        row(vf.menu, "other.srt").performClick();
        // Choosing the file closes the menu and keeps playback running.
        assertFalse(vf.mnu.isShowing());
        assertFalse(service.isPaused);
        showsAtTheirTimes(new String[] { "From the menu" }, new double[][] { { 3.0, 3.5 } });
    }

    @Test
    public void subtitleTextSizeAndOffset() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        tap();
        menu("Subtitle", "Text");
        SeekBar size = vf.mnupup.findViewById(R.id.subt_tsize), offset = vf.mnupup.findViewById(R.id.subt_toffset);
        // The size bar starts at the service's default text size.
        assertEquals(service.def_textSize, size.getProgress());
        drag(size, 0.5f);
        assertEquals(size.getProgress(), service.def_textSize);
        assertTrue(service.def_textSize > 14);
        // The subtitle view's text size follows the new value within half a pixel.
        assertEquals(service.def_textSize, vf.subTitle.getTextSize(), 0.5);
        drag(offset, 0.5f);
        assertEquals(50, service.def_textOffset, 2);
        // The bottom margin is the offset percentage of the surface height; an offset of 50 on a
        // 400 px surface gives 200.
        assertEquals(service.def_textOffset * window.dummySurface.getHeight() / 100,
                ((RelativeLayout.LayoutParams) vf.subTitle.getLayoutParams()).bottomMargin);
    }

    @Test
    public void networkStreamDialogOpensTheTypedUrl() throws Exception {
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        tap();
        menu("Settings", "Network Stream");
        assertTrue(vf.mnu.isShowing() && rows(vf.menu).contains("Network Stream"));
        ((EditText) vf.mnupup.findViewById(R.id.urltext)).setText("http://example.com/live/film.mkv");
        // OK closes the dialog and starts a new CannyFloatingActivity for the typed URL, with a
        // video type.
        vf.mnupup.findViewById(R.id.urlok).performClick();
        assertFalse(vf.mnu.isShowing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(CannyFloatingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("http://example.com/live/film.mkv", next.getDataString());
        assertTrue(next.getType().startsWith("video/"));
    }

    @Test
    public void propertiesShowNamePathLengthAndSize() throws Exception {
        File f = copy("clip.mp4", movies, "clip.mp4");
        open(f, "video/mp4");
        tap();
        menu("Properties");
        assertTrue(vf.mnu.isShowing());
        List<String> texts = new ArrayList<>();
        // Row 0 is the heading; the texts of each later row are joined into one string by
        // List.toString.
        for (int i = 1; i < vf.menu.getChildCount(); i++)
            texts.add(rows((ViewGroup) vf.menu.getChildAt(i)).toString());
        // Size is expected as whole kilobytes, a dot and the remaining bytes, so a 5000-byte file
        // reads 4.904KB.
        assertEquals(Arrays.asList("[File, clip.mp4]", "[Path, " + f.getPath() + "]", "[Length, 00:06]",
                "[Size, " + f.length() / 1024 + "." + f.length() % 1024 + "KB]"), texts);
    }

    @Test
    public void swipesChangeVolumeAndBrightnessAndALongPressMovesTheWindow() throws Exception {
        AudioManager am = app.getSystemService(AudioManager.class);
        // Music volume starts at 5 so the swipe at x 20 can be seen raising it; the swipe at x 300
        // changes brightness instead.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        open(copy("clip.mp4", movies, "clip.mp4"), "video/mp4");
        swipeUp(20, () -> assertTrue(vf.volumeSeekBar.isShown()));
        assertFalse(vf.volumeSeekBar.isShown());
        assertTrue(am.getStreamVolume(AudioManager.STREAM_MUSIC) > 5);
        swipeUp(300, () -> assertTrue(vf.brightSeekBar.isShown()));
        assertFalse(vf.brightSeekBar.isShown());
        assertTrue(Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) > 100);

        tap();
        // The long press is tried in the small window, after the resize button has left full
        // screen.
        vf.resizeButton.performClick();
        View anchor = window.findViewById(R.id.drag_anchor);
        long t = SystemClock.uptimeMillis();
        touch(window, MotionEvent.ACTION_DOWN, t, 100, 80);
        // Holding still for 850 ms shows the drag anchor.
        idleFor(850);
        assertTrue(anchor.isShown());
        for (int d = 5; d <= 50; d += 5)
            touch(window, MotionEvent.ACTION_MOVE, t, 100 + d, 80 + d);
        touch(window, MotionEvent.ACTION_UP, t, 150, 130);
        assertFalse(anchor.isShown());
        // After ten 5 px moves and an up at +50, +50, the window's layout position ends at 50, 50.
        assertEquals(50, window.currentParams.x);
        assertEquals(50, window.currentParams.y);
    }
}
