package nordavel.canny.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nordavel.canny.TestMedia;
import nordavel.canny.mppl.AudioRecordContract;
import nordavel.canny.mppl.AudioRecordDBHelper;
import nordavel.canny.mppl.AudioRecordProvider;
import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class CannyPlaylistUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private File music;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        music = tmp.newFolder("music");
        TestMedia.writeWav(new File(music, "Ann/First/a1.wav"), 1.5, 8000, 1);
        MediaStoreProvider.install(music);
    }

    /**
     * Reads one column from every row and then closes the cursor, so a cursor passed here cannot
     * be reused afterwards.
     */
    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            values.add(c.getString(c.getColumnIndex(name)));
        c.close();
        return values;
    }

    /**
     * The empty-bodied loop stops on the first row whose display name matches; if none matches,
     * the cursor ends past the last row and getString fails.
     */
    private String songId(String displayName) {
        Cursor c = CannyPlaylistUtils.listAllMusicFiles(ctx, false);
        while (c.moveToNext() && !displayName.equals(c.getString(c.getColumnIndex(Audio.Media.DISPLAY_NAME))));
        String id = c.getString(c.getColumnIndex(Audio.Media._ID));
        c.close();
        return id;
    }

    @Test
    public void playlistRoundTrip() {
        String id = CannyPlaylistUtils.insertCandyPlaylists(ctx, "Road", null);
        assertNotNull(id);
        assertEquals(List.of("All", "Road"), column(CannyPlaylistUtils.querySyncedCandyPlaylists(ctx), "name"));

        String song = songId("a1.wav");
        assertNotNull(CannyPlaylistUtils.addSongtoPlaylist(ctx, song, id));
        // Adding the same song to the same playlist a second time gives null, so duplicates are
        // refused.
        assertNull(CannyPlaylistUtils.addSongtoPlaylist(ctx, song, id));

        // a restarted app opens both stores afresh and finds the playlist and its song again
        Robolectric.setupContentProvider(AudioRecordProvider.class, AudioRecordContract.PROVIDER_NAME);
        MediaStoreProvider.install(music);
        assertEquals(List.of("All", "Road"), column(CannyPlaylistUtils.querySyncedCandyPlaylists(ctx), "name"));
        Cursor members = CannyPlaylistUtils.listMusicinPlaylist(ctx, id, false);
        assertEquals(1, members.getCount());
        members.moveToFirst();
        assertEquals(song, members.getString(members.getColumnIndex(Audio.Playlists.Members.AUDIO_ID)));
        assertEquals(List.of("a1.wav"), column(members, Audio.Media.DISPLAY_NAME));

        // Returns the count of removed playlist rows, here one.
        assertEquals(1, CannyPlaylistUtils.removeCandyPlayList(ctx, id));
        // the system playlist went too, or the next listing would bring the row back
        assertEquals(List.of("All"), column(CannyPlaylistUtils.querySyncedCandyPlaylists(ctx), "name"));
    }

    @Test
    public void anUpgradeMakesTheStoreAfresh() {
        AudioRecordDBHelper helper = new AudioRecordDBHelper(ctx);
        // After the upgrade from version 1 to 2, the store must still accept a new playlist.
        helper.onUpgrade(helper.getWritableDatabase(), 1, 2);
        assertNotNull(CannyPlaylistUtils.insertCandyPlaylists(ctx, "Road", null));
    }

    @Test
    public void systemPlaylistsAreImportedOnceAndNamesStayUnique() {
        // This creates only a system playlist; the first synced query imports it, and the second
        // must not import it again.
        String pid = CannyPlaylistUtils.insertPlaylist(ctx, "Made elsewhere");
        CannyPlaylistUtils.querySyncedCandyPlaylists(ctx).close();
        assertEquals(List.of("All", "Made elsewhere"), column(CannyPlaylistUtils.querySyncedCandyPlaylists(ctx), "name"));
        String id = CannyPlaylistUtils.getCandyPlaylistbyName(ctx, "Made elsewhere");
        // The imported playlist keeps a link back to the system playlist's id.
        assertEquals(pid, CannyPlaylistUtils.getPlaylistIdfromCandy(ctx, id));

        // A taken name gives null, and no second system playlist is made for it.
        assertNull(CannyPlaylistUtils.insertCandyPlaylists(ctx, "Made elsewhere", null));
        assertEquals(1, column(CannyPlaylistUtils.querySystemPlaylists(ctx), Audio.Playlists.NAME).size());
        // Null because "All" already exists.
        assertNull(CannyPlaylistUtils.insertCandyPlaylistAll(ctx));
    }
}
