/*
 * Robolectric checks of the settings screen against the app's shared preferences. Six switches are
 * toggled and then read back through a fresh activity. The clear-thumbnail button is checked
 * against both the memory cache and the disk thumbnail cache. The codec installer is driven
 * through the in-app file browser, using zips built on mounted external storage. The codec test
 * runs AsyncTask work inline and drains the main looper, so the install result, the preference and
 * the toast can be checked right after the pick.
 */
package nordavel.canny.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The seven library names an accepted codec zip must hold; the codec test builds one zip of
     * exactly these, one with an extra entry and one that lacks the last.
     */
    private static final List<String> LIBS = Arrays.asList("libavcodec.so", "libavdevice.so",
            "libavfilter.so", "libavutil.so", "libswresample.so", "libswscale.so", "libavformat.so");

    private SharedPreferences sp;

    @Before
    public void setUp() {
        // The same preferences the settings screen writes, so assertions read what the clicks
        // stored.
        sp = CannyApp.getInstance().getSharedData();
    }

    private static CannySettingsActivity open() {
        return Robolectric.setupActivity(CannySettingsActivity.class);
    }

    @Test
    public void eachSwitchIsSavedUnderItsKeyAndReadBack() {
        int[] ids = {R.id.enbeqpref, R.id.enbvbpref, R.id.enbhdpref, R.id.bgpplaypref, R.id.stplaypref,
                R.id.estplaypref};
        String[] keys = {"EQ_PREF", "VB_PREF", "HS_PREF", "BP_PREF", "ST_PREF", "EST_PREF"};
        CannySettingsActivity s = open();
        for (int i = 0; i < ids.length; i++) {
            RadioButton rb = s.findViewById(ids[i]);
            // All six switches are expected on before any click.
            assertTrue(keys[i], rb.isChecked());
            rb.performClick();
            assertFalse(keys[i], rb.isChecked());
            // With a default of true, this read can only come back false if false was actually
            // stored under the key.
            assertFalse(keys[i], sp.getBoolean(keys[i], true));
        }
        // A second activity must load the stored off state rather than keep the first activity's
        // views.
        CannySettingsActivity again = open();
        for (int i = 0; i < ids.length; i++) {
            RadioButton rb = again.findViewById(ids[i]);
            assertFalse(keys[i], rb.isChecked());
            rb.performClick();
            // The default here is false, so true proves the click stored true.
            assertTrue(keys[i], sp.getBoolean(keys[i], false));
        }
    }

    @Test
    public void clearThumbnailCacheEmptiesIt() {
        // Seeds one thumbnail so the button's effect on both caches can be seen.
        CannyApp.getInstance().addBitmapToCache("/v/clip.mp4", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        open().findViewById(R.id.ctcbtn).performClick();
        assertNull(CannyApp.getInstance().getBitmapFromMemCache("/v/clip.mp4"));
        assertNull(CannyApp.getInstance().getBitmapFromDiskCache("/v/clip.mp4"));
        assertEquals("Thumbnail cache cleared.", ShadowToast.getTextOfLatestToast());
    }

    private static void zip(File f, List<String> names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String n : names) {
                out.putNextEntry(new ZipEntry(n));
                // Each entry's bytes are its own name, so after install every extracted file can
                // be matched to the entry it came from.
                out.write(n.getBytes());
                out.closeEntry();
            }
        }
    }

    /** Picks the zip named name in the codec browser, starting from the list of storage roots. */
    private static void pick(CannySettingsActivity s, String name) {
        s.findViewById(R.id.bccbtn).performClick();
        LinearLayout body = (LinearLayout) s.browser.findViewById(R.id.bwbody);
        // Clicks the Phone Memory root first, then the named file in the listing it opens; break
        // ends only the inner search, and a label that is not found clicks nothing.
        for (String row : new String[]{"Phone Memory", name})
            for (int i = 0; i < body.getChildCount(); i++)
                if (((TextView) body.getChildAt(i).findViewById(R.id.dir_browser_label)).getText().toString().equals(row)) {
                    body.getChildAt(i).performClick();
                    break;
                }
        // Drains the main looper so results posted by the pick are delivered before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void codecZipOfTheSevenLibrariesIsInstalledAndAnyOtherRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs AsyncTask background work on the calling thread, so the install finishes inside the
        // click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File root = Environment.getExternalStorageDirectory();
        zip(new File(root, "codec.zip"), LIBS);
        zip(new File(root, "extra.zip"), Arrays.asList("libavcodec.so", "libavdevice.so", "libavfilter.so",
                "libavutil.so", "libswresample.so", "libswscale.so", "libavformat.so", "readme.txt"));
        zip(new File(root, "short.zip"), LIBS.subList(0, 6));
        // Where an accepted zip's libraries are expected after install.
        File dest = new File(CannyApp.getInstance().getFilesDir(), "ffmpeg_codec");
        CannySettingsActivity s = open();
        RadioButton cc = s.findViewById(R.id.cdcpref);

        pick(s, "codec.zip");
        assertTrue(sp.getBoolean("CC_PREF", false));
        assertTrue(cc.isChecked());
        // A successful install also closes the browser dialog.
        assertFalse(s.browser.isShowing());
        for (String lib : LIBS)
            assertEquals(lib, new String(java.nio.file.Files.readAllBytes(new File(dest, lib).toPath())));

        // extra.zip has an eighth entry and short.zip lacks libavformat.so; each is refused, turns
        // the codec switch off and shows the failure toast.
        for (String bad : new String[]{"extra.zip", "short.zip"}) {
            pick(s, bad);
            assertFalse(bad, sp.getBoolean("CC_PREF", true));
            assertFalse(bad, cc.isChecked());
            assertEquals("Couldn't load valid ffmpeg codec.", ShadowToast.getTextOfLatestToast());
        }
        // The refused zip's extra entry must not have been unpacked.
        assertFalse(new File(dest, "readme.txt").exists());
    }
}
