/*
 * Tests the file browser screen under Robolectric on a 360 by 800 dp display. setUp mounts
 * external storage and puts two folders and three empty files at its root. open starts a browser
 * on a path extra and runs the looper. rows, tap and go read and drive the laid-out list and the
 * typed-path box. Started screens are never launched, so each check reads the recorded intent: the
 * path extra for another browser, and the data URI for the floating player.
 */
package nordavel.canny.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The fixed screen size sets how many rows are laid out, and rows and tap depend on that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class BrowserTest {

    private File root;

    @Before
    public void setUp() throws Exception {
        // External storage reads as mounted before any folder is made under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        new File(root, "Movies").mkdirs();
        // The files are empty, so only their names can tell audio, video and text apart.
        for (String name : new String[]{"b.mp3", "a.mkv", "notes.txt"})
            new File(root, name).createNewFile();
    }

    /**
     * The controller of the latest open, kept so a test can move that screen through its
     * lifecycle.
     */
    private static ActivityController<CannyBrowserActivity> last;

    private static CannyBrowserActivity open(String path) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), CannyBrowserActivity.class);
        last = Robolectric.buildActivity(CannyBrowserActivity.class, i.putExtra("path", path)).setup();
        CannyBrowserActivity a = last.get();
        // Runs the listing and any other posted work before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static List<String> rows(Activity a) {
        RecyclerView list = a.findViewById(R.id.browser_listview);
        List<String> names = new ArrayList<>();
        // Only laid-out children are read, in screen order, so a row scrolled off screen is
        // absent.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.browser_cv_title)).getText().toString());
        return names;
    }

    /** Taps the row named name and returns the intent it started, if any. */
    private static Intent tap(Activity a, String name) {
        RecyclerView list = a.findViewById(R.id.browser_listview);
        // indexOf gives -1 for an absent name. getChildAt(-1) is then null, and the click throws.
        list.getChildAt(rows(a).indexOf(name)).findViewById(R.id.browser_cv).performClick();
        // Null when the tap started nothing, as for an unsupported file.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent go(Activity a, String typed) {
        ((EditText) a.findViewById(R.id.etxt)).setText(typed);
        a.findViewById(R.id.go_btn).performClick();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String shownDialogTitle() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(R.id.tvewtitle)).getText().toString();
    }

    private static void assertOpens(Intent started, Class<?> screen, String path) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Another browser gets its folder as the path extra, while the player gets the file as the
        // intent's data.
        assertEquals(path, screen == CannyBrowserActivity.class ? started.getStringExtra("path")
                : started.getData().toString());
    }

    @Test
    public void listsRootsOpensFoldersAndGoesBackUp() {
        CannyBrowserActivity roots = open("/");
        // From / only the Phone Memory entry is listed.
        assertEquals(Arrays.asList("Phone Memory"), rows(roots));
        assertEquals("/", ((TextView) roots.findViewById(R.id.cur_dir)).getText().toString());
        assertOpens(tap(roots, "Phone Memory"), CannyBrowserActivity.class, root.getPath());

        CannyBrowserActivity top = open(root.getPath());
        // Folders come first in name order. Files follow, with b.mp3 ahead of a.mkv, so files are
        // not sorted by name.
        assertEquals(Arrays.asList("..", "Movies", "Music", "b.mp3", "a.mkv", "notes.txt"), rows(top));
        assertOpens(tap(top, "Music"), CannyBrowserActivity.class, root.getPath() + "/Music");
        assertOpens(tap(open(root.getPath() + "/Music"), ".."), CannyBrowserActivity.class, root.getPath());
        // up from a storage root is the list of roots again
        assertOpens(tap(top, ".."), CannyBrowserActivity.class, root.getParent());
        assertEquals(Arrays.asList("Phone Memory"), rows(open(root.getParent())));
        // A path that does not exist lists only the way up.
        assertEquals(Arrays.asList(".."), rows(open(root.getPath() + "/gone")));
    }

    @Test
    public void comingBackShowsTheOwnFolderFromTheTop() throws Exception {
        // Thirty more files give the Music list enough rows to scroll on the 800 dp screen.
        for (int i = 0; i < 30; i++)
            new File(root, "Music/s" + i + ".mp3").createNewFile();
        CannyBrowserActivity music = open(root.getPath() + "/Music");
        ActivityController<CannyBrowserActivity> screen = last;
        // The up intent is taken before scrolling, while the list is still at its top.
        Intent up = tap(music, "..");
        ((RecyclerView) music.findViewById(R.id.browser_listview)).scrollBy(0, 300);
        // The parent screen is started from that intent, and the Music screen is then paused and
        // resumed as on a return.
        Robolectric.buildActivity(CannyBrowserActivity.class, up).setup();
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(root.getPath() + "/Music", ((TextView) music.findViewById(R.id.cur_dir)).getText().toString());
        // After the return, the browser_reference view has no translation and the first row is ..
        // again.
        assertEquals(0f, music.findViewById(R.id.browser_reference).getTranslationY(), 0);
        assertEquals("..", rows(music).get(0));
    }

    @Test
    public void opensAudioAndVideoAndRefusesOtherFiles() {
        CannyBrowserActivity top = open(root.getPath());
        Intent audio = tap(top, "b.mp3");
        assertOpens(audio, CannyFloatingActivity.class, root.getPath() + "/b.mp3");
        // MIME types are checked only by family, audio/ or video/.
        assertTrue(audio.getType().startsWith("audio/"));
        Intent video = tap(top, "a.mkv");
        assertOpens(video, CannyFloatingActivity.class, root.getPath() + "/a.mkv");
        assertTrue(video.getType().startsWith("video/"));
        // notes.txt starts nothing and brings up the Unsupported Format dialog.
        assertEquals(null, tap(top, "notes.txt"));
        assertEquals("Unsupported Format", shownDialogTitle());
    }

    @Test
    public void typedPathOpensFolderOrMediaOrSaysInvalid() {
        CannyBrowserActivity top = open(root.getPath());
        Intent folder = go(top, root.getPath() + "/Music");
        assertOpens(folder, CannyBrowserActivity.class, root.getPath() + "/Music");
        // Masks the flags so only the CLEAR_TOP bit is compared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, folder.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent audio = go(top, root.getPath() + "/b.mp3");
        assertOpens(audio, CannyFloatingActivity.class, root.getPath() + "/b.mp3");
        assertTrue(audio.getType().startsWith("audio/"));
        Intent video = go(top, root.getPath() + "/a.mkv");
        assertOpens(video, CannyFloatingActivity.class, root.getPath() + "/a.mkv");
        assertTrue(video.getType().startsWith("video/"));
        // A missing path starts nothing and shows the Invalid Path dialog.
        assertEquals(null, go(top, root.getPath() + "/missing"));
        assertEquals("Invalid Path", shownDialogTitle());
    }
}
