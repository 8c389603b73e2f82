/*
 * Pins down, under Robolectric, how file types are recognised, how the folder listing filters and
 * labels entries, and how the browser window moves between folders. setUp builds a small shared
 * storage with a visible folder, a hidden folder, three zip files that differ in name and case, a
 * hidden zip and an mp3. The listing and browser tests read back that same tree. The exts and
 * icons arrays are passed together, so the icon at index i belongs to the extension at index i.
 */
package nordavel.canny.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nordavel.canny.mp.R;

@RunWith(RobolectricTestRunner.class)
public class BrowserRulesTest {

    private Context ctx;
    private File root;
    /**
     * Matched with icons by index: a name ending in "zip" gets 1 and one ending in "ZIP" gets 2,
     * as the expected "Old.ZIP:2" shows.
     */
    private final String[] exts = {"zip", "ZIP"};
    private final int[] icons = {1, 2};

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Mounts shared storage before its directory is read, so the fixture files below are
        // created under that directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        new File(root, "dir").mkdirs();
        new File(root, ".hdir").mkdirs();
        // Of these, only the three non-hidden zips should reach a listing; ".hidden.zip" and
        // "song.mp3" are there to be left out.
        for (String name : new String[]{"codec.zip", "Old.ZIP", "a.zip", ".hidden.zip", "song.mp3"})
            new File(root, name).createNewFile();
    }

    @Test
    public void audioAndVideoGoByTheExtensionAsWritten() {
        assertTrue(CannyFileUtils.isAudio(new File(root, "x.mp3"), ctx));
        assertFalse(CannyFileUtils.isVideo(new File(root, "x.mp3"), ctx));
        assertTrue(CannyFileUtils.isVideo(new File(root, "x.mkv"), ctx));
        assertFalse(CannyFileUtils.isAudio(new File(root, "x.mkv"), ctx));
        assertFalse(CannyFileUtils.isAudio(new File(root, "x.MP3"), ctx));
        assertFalse(CannyFileUtils.isAudio(new File(root, "x.txt"), ctx));
        assertFalse(CannyFileUtils.isVideo(new File(root, "x.txt"), ctx));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sixtyFourBitArmMatchesItsVersionRangeAndASliderMadeInCodeDraws() {
        assertTrue(CannyFileUtils.checkVersion(30000001, CannyFileUtils.findARCH("arm64-v8a")));
        CircularSlider slider = new CircularSlider(ctx);
        // Measuring with 0, 0 (unspecified size) lets the slider settle its own size; the drawing
        // passes if it throws nothing.
        slider.measure(0, 0);
        slider.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
    }

    /**
     * Flattens each entry to "name:icon" and sorts, so assertions don't depend on listing order;
     * uppercase sorts first, so "Old.ZIP" comes before "a.zip".
     */
    private static List<String> names(List<DirectoryViewer.FileList> l) {
        List<String> n = new ArrayList<>();
        for (DirectoryViewer.FileList f : l)
            n.add(f.name + ":" + f.icon);
        Collections.sort(n);
        return n;
    }

    @Test
    public void directoryViewerListsVisibleFoldersAndMatchingFilesUnderStorageOnly() {
        DirectoryViewer dv = new DirectoryViewer();
        // hidden entries and other extensions are left out
        assertEquals(Arrays.asList("Old.ZIP:2", "a.zip:1", "codec.zip:1", "dir:" + R.drawable.ic_folder_black_24dp),
                names(dv.getDirectoryFiles(root.getPath(), exts, icons)));
        List<String> devices = Arrays.asList("Phone Memory:" + R.drawable.ic_phone_black_24dp);
        // Both "/" and the folder above storage give only the device entry, so browsing cannot
        // climb past the storage roots.
        assertEquals(devices, names(dv.getDirectoryFiles("/", exts, icons)));
        assertEquals(devices, names(dv.getDirectoryFiles(root.getParent(), exts, icons)));
    }

    /**
     * Collects the label text of each row in the order the rows were added.
     */
    private static List<String> rows(LinearLayout body) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < body.getChildCount(); i++)
            n.add(((TextView) body.getChildAt(i).findViewById(R.id.dir_browser_label)).getText().toString());
        return n;
    }

    @Test
    public void browserWindowLeadsWithParentRowExceptAtTheRoots() {
        // Holds the path and extension from the last file click, so assertions can read them after
        // performClick.
        final String[] picked = new String[2];
        BrowserWindow bw = new BrowserWindow(ctx);
        bw.setOnFileClickListener(bw.new OnFileClickListener() {
            @Override
            public void OnFileClick(String path, String extension) {
                picked[0] = path;
                picked[1] = extension;
            }
        });
        LinearLayout body = new LinearLayout(ctx);
        // Starts inside the empty "dir", so the only row is "..".
        bw.PopulateViewWithBrowser(body, root.getPath() + "/dir", exts, icons);
        assertEquals(Arrays.asList(".."), rows(body));
        // Clicking ".." repopulates the same body in place with the storage root's rows.
        body.getChildAt(0).performClick();
        assertEquals("..", rows(body).get(0));
        assertTrue(rows(body).containsAll(Arrays.asList("dir", "codec.zip", "Old.ZIP")));
        body.getChildAt(rows(body).indexOf("Old.ZIP")).performClick();
        // The listener gets the full path and the extension with its case kept as written.
        assertEquals(root.getPath() + "/Old.ZIP", picked[0]);
        assertEquals("ZIP", picked[1]);
        // ".." of a storage root and "/" both give the roots, with no ".."
        body.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Phone Memory"), rows(body));
        bw.PopulateViewWithBrowser(body, "/", exts, icons);
        assertEquals(Arrays.asList("Phone Memory"), rows(body));
    }
}
