/*
 * Robolectric checks of the video list. setUp grants storage and phone-state permissions, writes
 * three files under a Clips folder and installs MediaStoreProvider over that folder, so the list
 * screen shows them as media-store entries. Tests read the cards' titles and durations and follow
 * the intent that a tapped card or a typed URL starts. One test drives CannyVideoAdapter directly
 * to check a rebound holder against a thumbnail result that arrives late.
 */
package nordavel.canny.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nordavel.canny.TestMedia;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.mpguis.CannyVideoAdapter;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    /**
     * Holds the Clips folder that MediaStoreProvider serves; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The WAV file, kept so the path sent to the player can be compared with its absolute path.
     */
    private File clip;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // a WAV under a video name: the media-store stand-in reads its duration from the header
        clip = TestMedia.writeWav(new File(tmp.getRoot(), "Clips/holiday.mp4"), 65, 8000, 1);
        // real six-second videos, whose lengths a device's scanner reads from their containers
        for (String name : new String[]{"clip.mp4", "tracks.mkv"})
            try (InputStream in = getClass().getResourceAsStream("/video/" + name)) {
                // Files.copy throws if the target already exists, which each test's fresh
                // temporary folder avoids.
                Files.copy(in, new File(tmp.getRoot(), "Clips/" + name).toPath());
            }
        MediaStoreProvider.install(tmp.getRoot());
    }

    private static CannyVideoListActivity open() {
        CannyVideoListActivity a = Robolectric.setupActivity(CannyVideoListActivity.class);
        // Runs work posted during setup so the list is populated before a test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void showsMediaStoreVideosWithDurationAndPlaysTheTappedOne() {
        CannyVideoListActivity a = open();
        RecyclerView list = a.findViewById(R.id.video_listview);
        Map<String, View> cards = new HashMap<>();
        // Collects cards by title, so the check below ignores the order the list shows them in;
        // all three must be laid-out children at once.
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i).findViewById(R.id.video_cv);
            cards.put(text(card, R.id.video_cv_title), card);
        }
        assertEquals(Set.of("holiday.mp4", "clip.mp4", "tracks.mkv"), cards.keySet());
        // The WAV file under a video name is expected to show a duration of 01:05.
        assertEquals("01:05", text(cards.get("holiday.mp4"), R.id.video_duration));
        assertEquals("00:06", text(cards.get("clip.mp4"), R.id.video_duration));
        assertEquals("00:06", text(cards.get("tracks.mkv"), R.id.video_duration));
        cards.get("holiday.mp4").performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CannyFloatingActivity.class.getName(), started.getComponent().getClassName());
        // The intent's data is the file's plain absolute path, and its MIME type is set
        // separately.
        assertEquals(clip.getAbsolutePath(), started.getData().toString());
        assertEquals("video/mp4", started.getType());
    }

    @Test
    public void aRecycledCardDoesNotTakeItsLastItemsLateThumbnail() {
        // Runs AsyncTask background work inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CannyListView l = new CannyListView(RuntimeEnvironment.getApplication(), CannyListView.ItemType.VIDEO);
        for (String n : new String[]{"a", "b"})
            l.list.add(l.new Items(n, n, "/v/" + n + ".mp4", R.drawable.ic_file_video_black_24dp, false, false, true, true));
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Only a.mp4 has a cached thumbnail, so only the first bind can yield this bitmap.
        CannyApp.getInstance().addBitmapToCache("/v/a.mp4", art);
        CannyVideoAdapter ad = new CannyVideoAdapter(RuntimeEnvironment.getApplication(), l);
        CannyVideoAdapter.MenuViewHolder h = ad.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binding one holder to position 0 and then to 1 is what a recycled card goes through.
        ad.onBindViewHolder(h, 0);
        ad.onBindViewHolder(h, 1);
        // Delivers any result still pending from the first bind after the holder has already been
        // rebound.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = ((RecyclerView.ViewHolder) h).itemView.findViewById(R.id.video_cv_image);
        // The holder now shows b, so a's cached bitmap must not be the drawable it ends with.
        assertNotSame(art, ((BitmapDrawable) icon.getDrawable()).getBitmap());
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void typedUrlOpensUnlessItHasNoExtension() {
        CannyVideoListActivity a = open();
        EditText url = a.findViewById(R.id.etxtvid);
        url.setText("http://example.com/live/stream.mkv");
        a.findViewById(R.id.vid_go_btn).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(CannyFloatingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://example.com/live/stream.mkv", started.getData().toString());
        // Only the type's prefix is checked: any video/ type is accepted for a .mkv URL.
        assertEquals("video/", started.getType().substring(0, 6));
        url.setText("live");
        a.findViewById(R.id.vid_go_btn).performClick();
        // Text with no extension starts no activity, so no next started intent exists.
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
