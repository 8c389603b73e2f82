package nordavel.canny.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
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
        TestMedia.writeWav(new File(music, "Ann/Second/a2.wav"), 0.5, 8000, 2);
        TestMedia.writeWav(new File(music, "Bob/Third/b1.wav"), 0.5, 8000, 1);
        MediaStoreProvider.install(music);
    }

    private static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
            values.add(c.getString(c.getColumnIndex(name)));
        c.close();
        return values;
    }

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
        assertEquals(List.of("All", "Road"), column(CannyPlaylistUtils.queryCandyPlaylists1(ctx), "name"));

        String song = songId("a1.wav");
        assertNotNull(CannyPlaylistUtils.addSongtoPlaylist(ctx, song, id));
        assertNull(CannyPlaylistUtils.addSongtoPlaylist(ctx, song, id));

        // a restarted app opens both stores afresh and finds the playlist and its song again
        Robolectric.setupContentProvider(AudioRecordProvider.class, AudioRecordContract.PROVIDER_NAME);
        MediaStoreProvider.install(music);
        assertEquals(List.of("All", "Road"), column(CannyPlaylistUtils.queryCandyPlaylists1(ctx), "name"));
        Cursor members = CannyPlaylistUtils.listMusicinPlaylist(ctx, id, false);
        assertEquals(1, members.getCount());
        members.moveToFirst();
        assertEquals(song, members.getString(members.getColumnIndex(Audio.Playlists.Members.AUDIO_ID)));
        assertEquals(List.of("a1.wav"), column(members, Audio.Media.DISPLAY_NAME));

        assertEquals(1, CannyPlaylistUtils.removeCandyPlayList(ctx, id));
        // the system playlist went too, or the next listing would bring the row back
        assertEquals(List.of("All"), column(CannyPlaylistUtils.queryCandyPlaylists1(ctx), "name"));
    }

    @Test
    public void systemPlaylistsAreImportedOnceAndNamesStayUnique() {
        String pid = CannyPlaylistUtils.insertPlaylist(ctx, "Made elsewhere");
        CannyPlaylistUtils.queryCandyPlaylists1(ctx).close();
        assertEquals(List.of("All", "Made elsewhere"), column(CannyPlaylistUtils.queryCandyPlaylists1(ctx), "name"));
        String id = CannyPlaylistUtils.getCandyPlaylistbyName(ctx, "Made elsewhere");
        assertEquals(pid, CannyPlaylistUtils.getPlaylistIdfromCandy(ctx, id));

        assertNull(CannyPlaylistUtils.insertCandyPlaylists(ctx, "Made elsewhere", null));
        assertEquals(1, column(CannyPlaylistUtils.querySystemPlaylists(ctx), Audio.Playlists.NAME).size());
        assertNull(CannyPlaylistUtils.insertCandyPlaylistAll(ctx));
    }

    @Test
    public void songListsStateAndRemoval() {
        String id = CannyPlaylistUtils.insertCandyPlaylists(ctx, "Mix", null);
        CannyPlaylistUtils.addSongtoPlaylist(ctx, songId("a2.wav"), id);
        CannyPlaylistUtils.addSongtoPlaylist(ctx, songId("b1.wav"), id);

        ContentValues cv = new ContentValues();
        cv.put("is_shuffle", "1");
        cv.put("last_played_id", songId("b1.wav"));
        assertEquals(1, CannyPlaylistUtils.updatePlaylist(ctx, id, cv));
        Cursor state = CannyPlaylistUtils.getCandyPlaylist(ctx, id);
        assertEquals("1", state.getString(state.getColumnIndex("is_shuffle")));
        assertEquals(songId("b1.wav"), state.getString(state.getColumnIndex("last_played_id")));
        state.close();

        // member rows are removed by their own _ID, as the song list hands it over
        Cursor members = CannyPlaylistUtils.listMusicinPlaylist(ctx, id, true);
        List<String> memberIds = column(members, Audio.Playlists.Members._ID);
        assertEquals(2, memberIds.size());
        members = CannyPlaylistUtils.listMusicinPlaylist(ctx, id, false);
        String firstMember = column(members, Audio.Playlists.Members._ID).get(0);
        assertEquals(1, CannyPlaylistUtils.removeMusicfromPlaylist(ctx, id, firstMember));
        assertEquals(List.of("b1.wav"), column(CannyPlaylistUtils.listMusicinPlaylist(ctx, id, false), Audio.Media.DISPLAY_NAME));

        // album and artist lists hand out keys that select their songs
        Cursor albums = CannyPlaylistUtils.listAllAlbums(ctx);
        List<String> albumKeys = column(albums, Audio.Albums.ALBUM_KEY);
        assertEquals(List.of("First", "Second", "Third"), column(CannyPlaylistUtils.listAllAlbums(ctx), Audio.Albums.ALBUM));
        assertEquals(List.of("a2.wav"), column(CannyPlaylistUtils.listMusicinAlbum(ctx, albumKeys.get(1), false), Audio.Media.DISPLAY_NAME));
        List<String> artistKeys = column(CannyPlaylistUtils.listAllArtists(ctx), Audio.Artists.ARTIST_KEY);
        assertEquals(List.of("Ann", "Bob"), column(CannyPlaylistUtils.listAllArtists(ctx), Audio.Artists.ARTIST));
        assertEquals(List.of("a1.wav", "a2.wav"), column(CannyPlaylistUtils.listMusicinArtist(ctx, artistKeys.get(0), false), Audio.Media.DISPLAY_NAME));
    }
}
