/*
 * Tests the equalizer screen against a live playback service playing one WAV from the store. setUp
 * installs DeviceAudioEffects before the service is created, then registers the service's binder
 * for the screen. open() builds the screen, hands the service the intent the screen started it
 * with, and waits for the band adapter. Tests move controls by touch, list selection and clicks,
 * then read back both the service's mEffects objects and the EQ_ keys in the shared prefs.
 * tearDown destroys the screen before the service and polls until the service has stopped and let
 * go of its effects.
 */
package nordavel.canny.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static nordavel.canny.TestMedia.sleep;
import static nordavel.canny.TestMedia.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.lang.reflect.Field;

import nordavel.canny.TestMedia;
import nordavel.canny.utils.CircularSlider;
import standin.DeviceAudioEffects;
import standin.MediaStoreProvider;

/**
 * The equalizer screen over a paused list: the service plays the saved list, its effects reach
 * the screen through uiHandler, and the screen's controls go back to the effects and the prefs.
 */
@RunWith(RobolectricTestRunner.class)
public class EqualizerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    ServiceController<CannyPlaybackService> serviceController;
    CannyPlaybackService service;
    ActivityController<CannyEqualizerActivity> screen;
    SharedPreferences sp;
    /**
     * Raised by each open(), so each onStartCommand gets a new start id.
     */
    int startId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        DeviceAudioEffects.install();
        File music = tmp.newFolder("music");
        TestMedia.writeWav(new File(music, "Ann/First/tone.wav"), 10, 44100, 2);
        MediaStoreProvider.install(music);
        // The same shared data the screen writes its EQ_ keys to, read back by the assertions.
        sp = CannyApp.getInstance().getSharedData();
        createService();
    }

    /** The service the screen binds, as a device hands it over. */
    void createService() {
        // Created only; the start arrives in open() with the screen's intent.
        serviceController = Robolectric.buildService(CannyPlaybackService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CannyPlaybackService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // The screen goes first, so it lets go of the service before the service is destroyed.
        if (screen != null)
            screen.pause().stop().destroy();
        screen = null;
        serviceController.destroy();
        // Waits up to 100 × 30 ms = 3 s for the service to stop running and drop mEffects; past
        // that the loop gives up without failing.
        for (int i = 0; i < 100 && (service.isRunning || service.mEffects != null); i++)
            Thread.sleep(30);
    }

    /** Opens the screen; the service gets the intent the screen started it with. */
    CannyEqualizerActivity open() throws Exception {
        // Reopening tears down the previous screen first.
        if (screen != null)
            screen.pause().stop().destroy();
        // setup takes the screen through create, start and resume, and during these it binds and
        // starts the service.
        screen = Robolectric.buildActivity(CannyEqualizerActivity.class).setup();
        CannyEqualizerActivity a = screen.get();
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, ++startId);
        // The adapter appears once effect values reach the screen; the further 300 ms lets the
        // remaining values arrive.
        until(() -> a.eqAdapter != null);
        sleep(300);
        return a;
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now; one event per call, recycled after dispatch.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps a circular slider on its ring where progress p of its max 1000 lies. */
    static void turn(CircularSlider s, int p) {
        // p/1000 of a 300° sweep starting at −60°: p = 500 gives 90°, straight below centre since
        // y grows downward; p = 0 gives −60° and p = 1000 gives 240°.
        double a = Math.toRadians(p * 300 / 1000.0 - 60);
        // The width alone sets the centre on both axes, so the slider is taken to be square; the
        // tap lands 5 px inside its edge.
        float c = s.getWidth() / 2f, r = c - 5;
        float x = c + (float) (r * Math.cos(a)), y = c + (float) (r * Math.sin(a));
        // a device has drawn the slider before it is touched; drawing sets up its sweep
        s.draw(new Canvas(Bitmap.createBitmap(s.getWidth(), s.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(s, MotionEvent.ACTION_DOWN, x, y);
        touch(s, MotionEvent.ACTION_UP, x, y);
    }

    static float progress(CircularSlider s) throws Exception {
        // mprogress is private and is read by reflection as a float.
        Field f = CircularSlider.class.getDeclaredField("mprogress");
        f.setAccessible(true);
        return f.getFloat(s);
    }

    @Test
    public void showsOneSliderPerBandWithFrequencyRangeAndPresets() throws Exception {
        CannyEqualizerActivity a = open();
        // The five band centre frequencies the installed effects are expected to report.
        int[] hz = {60, 230, 910, 3600, 14000};
        assertEquals(hz.length, a.eqView.getChildCount());
        for (int i = 0; i < hz.length; i++) {
            View band = a.eqView.getChildAt(i);
            assertEquals(String.valueOf(hz[i]), ((TextView) band.findViewById(R.id.eqband_label)).getText().toString());
            // 3000 steps cover −1500 to +1500, labelled −15 dB to 15 dB, so a band's progress is
            // its level plus 1500.
            assertEquals(3000, a.eqAdapter.vsb[i].getMax());
        }
        assertEquals("15dB", a.topdB.getText().toString());
        assertEquals("0dB", a.centerdB.getText().toString());
        assertEquals("-15dB", a.bottomdB.getText().toString());
        String[] presets = {"Normal", "Classical", "Dance", "Flat", "Rock", "Custom"};
        assertEquals(presets.length, a.eqprlist.getCount());
        for (int i = 0; i < presets.length; i++)
            assertEquals(presets[i], a.eqprlist.getItemAtPosition(i));
        assertEquals("Normal", ((TextView) a.eqprlist.getSelectedView()).getText().toString());
        // Position 6 of the reverb list.
        assertEquals("Plate", a.rvblist.getItemAtPosition(6).toString());
    }

    @Test
    public void choosingAPresetMovesTheBands() throws Exception {
        CannyEqualizerActivity a = open();
        a.eqprlist.setSelection(2); // Dance: 600, 0, 200, 400, 100
        sleep(200);
        int[] dance = {600, 0, 200, 400, 100};
        for (int i = 0; i < dance.length; i++) {
            // Dance's 600 on band 0 shows as progress 2100 and is the level set on the equalizer.
            assertEquals(dance[i] + 1500, a.eqAdapter.vsb[i].getProgress());
            assertEquals(dance[i], service.mEffects.mEqualizer.getBandLevel((short) i));
        }
        // the thumbs moved with the levels set from code: 600 sits 20% of the track above 0
        int track = a.eqAdapter.vsb[0].getHeight() - 40;
        assertEquals(track / 5, a.eqAdapter.vsb[0].getThumb().getBounds().left
                - a.eqAdapter.vsb[1].getThumb().getBounds().left, track / 10);
        // The chosen preset's index is saved.
        assertEquals(2, sp.getInt("EQ_IN_PRESET", -1));
    }

    @Test
    public void draggingABandSetsItsLevelAndShowsCustom() throws Exception {
        CannyEqualizerActivity a = open();
        a.eqprlist.setSelection(1); // Classical: 500, 300, -200, 400, 400
        sleep(200);
        View bar = a.eqAdapter.vsb[1];
        // A drag from the middle to above the top (y = −50) clamps the bar at 3000, which is level
        // 1500.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, bar.getHeight() / 4f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, -50);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, -50);
        sleep(200);
        assertEquals(3000, a.eqAdapter.vsb[1].getProgress());
        assertEquals(1500, service.mEffects.mEqualizer.getBandLevel((short) 1));
        assertEquals(1500, sp.getInt("EQ_BL_LEVEL_1", 0));
        assertEquals("Custom", ((TextView) a.eqprlist.getSelectedView()).getText().toString());
        // Index 5 is Custom.
        assertEquals(5, sp.getInt("EQ_IN_PRESET", -1));
        a.eqprlist.setSelection(1); // Classical again puts its levels back
        sleep(200);
        // Classical's band 1 level of 300 gives progress 1800.
        assertEquals(1800, a.eqAdapter.vsb[1].getProgress());
        assertEquals(300, service.mEffects.mEqualizer.getBandLevel((short) 1));
    }

    @Test
    public void closingAfterAPauseUnbindsTheService() throws Exception {
        open();
        // After pause, resume, pause and destroy, no bound connection may remain.
        screen.pause().resume().pause().stop().destroy();
        screen = null;
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void slidersReverbAndSwitchesTakeEffect() throws Exception {
        CannyEqualizerActivity a = open();
        CannyAudioEffects fx = service.mEffects;
        // Turns bass boost to 500 and the virtualizer to 300, out of 1000.
        turn(a.bassBoost, 500);
        turn(a.xStereo, 300);
        assertEquals(500, fx.mBassBoost.getRoundedStrength());
        assertEquals(300, fx.mVirtualizer.getRoundedStrength());
        a.rvblist.setSelection(3);
        sleep(200);
        assertEquals(3, fx.mReverb.getPreset());

        // Reverb starts off; one click on its switch turns both the effect and the check on.
        assertFalse(fx.mReverb.getEnabled());
        a.efSelect.performClick();
        assertTrue(fx.mReverb.getEnabled() && a.efSelect.isChecked());
        assertTrue(fx.mEqualizer.getEnabled());
        a.eqSelect.performClick();
        assertFalse(fx.mEqualizer.getEnabled() || a.eqSelect.isChecked());
        a.bbSelect.performClick();
        assertFalse(fx.mBassBoost.getEnabled() || a.bbSelect.isChecked());
        assertFalse(sp.getBoolean("EQ_BB_ENABLE", true));
        a.bbSelect.performClick();
        assertTrue(fx.mBassBoost.getEnabled() && a.bbSelect.isChecked());
        a.xsSelect.performClick();
        assertFalse(fx.mVirtualizer.getEnabled());
        a.filSelect.performClick();
        // Switching the filter off also turns bass boost off.
        assertFalse(fx.mBassBoost.getEnabled() || a.filSelect.isChecked());

        // Each control's value has been saved under its key.
        assertEquals(500, sp.getInt("EQ_BB_LEVEL", 0));
        assertEquals(300, sp.getInt("EQ_VI_LEVEL", 0));
        assertEquals(3, sp.getInt("EQ_IN_REVERB", 0));
        assertTrue(sp.getBoolean("EQ_EF_ENABLE", false));
        assertFalse(sp.getBoolean("EQ_EQ_ENABLE", true));
        assertFalse(sp.getBoolean("EQ_XS_ENABLE", true));
        assertFalse(sp.getBoolean("EQ_FI_ENABLE", true));
    }

    @Test
    public void softwareVolumeReachesTheNativeFilters() throws Exception {
        CannyEqualizerActivity a = open();
        final int[] peak = {0};
        // Samples are read as little-endian 16-bit values: bytes 0x40 and 0x1F give 0x1F40 = 8000.
        // The short cast keeps the sign, and the peak is the largest magnitude seen.
        ShadowAudioTrack.OnAudioDataWrittenListener l = (AudioTrack t, byte[] pcm, android.media.AudioFormat f) -> {
            for (int i = 0; i + 1 < pcm.length; i += 2)
                peak[0] = Math.max(peak[0], Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
        };
        ShadowAudioTrack.addAudioDataListener(l);
        try {
            // Unpaused; 800 ms to settle, then the peak is reset and measured over the next 800
            // ms.
            service.pauseCurrentFile(false);
            Thread.sleep(800);
            peak[0] = 0;
            Thread.sleep(800);
            int plain = peak[0];
            // Turns on the software filters, doubling with volume enhance at full, and treble
            // boost at 500.
            a.filswSelect.performClick();
            a.x2Select.performClick();
            turn(a.volumeEnhance, 1000); // volume=2.00
            a.tbSelect.performClick();
            turn(a.trebleBoost, 500);
            // The same settle-then-measure window as before.
            Thread.sleep(800);
            peak[0] = 0;
            Thread.sleep(800);
            // The plain peak stays between 7000 and 8500; with the filters on it must pass 14000,
            // close to twice that.
            assertTrue(plain > 7000 && plain < 8500);
            assertTrue("peak " + peak[0], peak[0] > 14000);
            assertTrue(a.filswSelect.isChecked() && a.x2Select.isChecked() && a.tbSelect.isChecked());
            assertTrue(sp.getBoolean("EQ_SF_ENABLE", false) && sp.getBoolean("EQ_X2_ENABLE", false)
                    && sp.getBoolean("EQ_TB_ENABLE", false));
            assertEquals(1000, sp.getInt("EQ_X2_LEVEL", 0));
            assertEquals(500, sp.getInt("EQ_TB_LEVEL", 0));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(l);
        }
    }

    @Test
    public void settingsShowAgainWhenTheScreenIsOpenedAnew() throws Exception {
        CannyEqualizerActivity a = open();
        turn(a.bassBoost, 500);
        turn(a.trebleBoost, 200);
        a.rvblist.setSelection(4);
        a.eqprlist.setSelection(4);
        a.efSelect.performClick();
        a.tbSelect.performClick();
        sleep(200);
        // opened again while the list stays loaded, then after the service itself started anew
        for (int round = 0; round < 2; round++) {
            // Round 0 reopens only the screen; round 1 also replaces the service, so every value
            // must come back from the prefs.
            if (round == 1) {
                tearDown();
                createService();
            }
            a = open();
            // A tolerance of 1 for the float read from the slider.
            assertEquals(500, progress(a.bassBoost), 1);
            assertEquals(200, progress(a.trebleBoost), 1);
            assertEquals(4, a.rvblist.getSelectedItemPosition());
            assertEquals("Rock", ((TextView) a.eqprlist.getSelectedView()).getText().toString());
            // Rock's band 0 level of 500 gives progress 2000.
            assertEquals(500 + 1500, a.eqAdapter.vsb[0].getProgress());
            assertTrue(a.efSelect.isChecked() && a.tbSelect.isChecked() && a.eqSelect.isChecked());
            // The software filter switch was never touched, so it stays off.
            assertFalse(a.filswSelect.isChecked());
            assertEquals(4, service.mEffects.mReverb.getPreset());
        }
    }
}
