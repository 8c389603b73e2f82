/*
 * Drives the audio screens under Robolectric as a user would tap them. setUp writes three
 * five-second WAVs into a temporary music folder and installs MediaStoreProvider over that folder.
 * It also makes bindService hand out the binder of the same service instance the tests inspect. A
 * screen is started by replaying the intent the previous screen recorded, and each controller goes
 * into started so tearDown can destroy it before the service is closed. Checks read list names
 * from the screens, playlist contents back through CannyPlaylistUtils, and flags on the service.
 */
package nordavel.canny.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static nordavel.canny.TestMedia.idle;
import static nordavel.canny.TestMedia.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nordavel.canny.TestMedia;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.utils.CannyPlaylistUtils;
import standin.MediaStoreProvider;

/** The audio home, a playlist's songs and the library tabs, driven as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * A fresh folder for each test, removed afterwards, so the WAVs never carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    CannyPlaybackService service;
    /**
     * Holds every controller that start() builds, for tearDown.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the screens' permission checks pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        File music = tmp.newFolder("music");
        // 5 s at 8000 Hz mono is 40000 frames, which is why a playing song later reports 00:05.
        // The folders Ann/First and Bob/Third are the artist and album names the tests expect.
        TestMedia.writeWav(new File(music, "Ann/First/a1.wav"), 5, 8000, 1);
        TestMedia.writeWav(new File(music, "Ann/First/a2.wav"), 5, 8000, 1);
        TestMedia.writeWav(new File(music, "Bob/Third/b1.wav"), 5, 8000, 1);
        MediaStoreProvider.install(music);
        // the screens bind the playback service as a device would hand it over
        service = Robolectric.setupService(CannyPlaybackService.class);
        // Robolectric does not bind on its own. With this, any bindService to the service's
        // component receives this instance's binder, so the screens and the assertions share one
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CannyPlaybackService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        // Each screen goes through pause, stop and destroy in lifecycle order before the service
        // is closed below.
        for (ActivityController<?> c : started)
            c.pause().stop().destroy();
        service.closeService();
        // Runs the looper until the service clears isThread, so its work does not spill into the
        // next test.
        until(() -> !service.isThread);
    }

    /** Delivers the start the screen asked for, as the system does, and waits for the list it restores. */
    void startService() {
        // Robolectric only records startService calls. getNextStartedService takes the recorded
        // intent off its queue, and this hands it to onStartCommand with start id 1.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        until(() -> service.isPlaying);
    }

    static String text(View t) {
        return ((TextView) t).getText().toString();
    }

    <T extends Activity> T start(Class<T> c, Intent i) {
        // setup runs create, start, postCreate and resume, and makes the window visible. The idle
        // after it runs what the screen posted.
        ActivityController<T> a = Robolectric.buildActivity(c, i).setup();
        started.add(a);
        idle();
        return a.get();
    }

    /** The library tabs, opened from the audio home's "All" card. */
    CannyAudioAllActivity library() {
        CannyPlaybackActivity home = start(CannyPlaybackActivity.class, null);
        // Row 0 of the home list is the All card. The tap only records an intent, which next takes
        // and start launches.
        row(home.mListView, 0, R.id.audio_cv).performClick();
        return start(CannyAudioAllActivity.class, next(home));
    }

    static Intent next(Activity a) {
        // Takes the oldest unread started intent off the activity's record, or returns null when
        // there is none.
        return shadowOf(a).getNextStartedActivity();
    }

    static View row(RecyclerView rv, int pos, int id) {
        idle();
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // pos must be on screen.
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    /** Ticks the box of a row of a dialog's list. */
    static void check(Dialog d, int pos) {
        idle();
        // getChildAt counts laid-out rows, so pos matches the song list only while the dialog's
        // list is unscrolled. The tick box is taken to be the row's last child.
        ViewGroup r = (ViewGroup) ((ListView) d.findViewById(R.id.lst_songs)).getChildAt(pos);
        r.getChildAt(r.getChildCount() - 1).performClick();
    }

    static List<String> names(CannyListView l) {
        return names(l.list);
    }

    static List<String> names(List<CannyListView.Items> l) {
        List<String> n = new ArrayList<>();
        for (CannyListView.Items i : l)
            n.add(i.getName());
        return n;
    }

    CannyListView list(CannyListView.ItemType type, Cursor c) {
        // The cursor is closed as soon as the list is built, so the list must have read it in its
        // constructor.
        CannyListView l = new CannyListView(app, type, c);
        c.close();
        return l;
    }

    List<String> songsOf(String plist) {
        // Reads the playlist back from the provider rather than from a screen, so it checks what
        // was stored.
        return names(list(CannyListView.ItemType.SONG, CannyPlaylistUtils.listMusicinPlaylist(app, plist, false)));
    }

    String songId(String name) {
        CannyListView all = list(CannyListView.ItemType.ALL, CannyPlaylistUtils.listAllMusicFiles(app, false));
        // indexOf gives -1 for an unknown name, and get(-1) then throws, which fails the test at
        // once.
        return all.list.get(names(all).indexOf(name)).getId();
    }

    @Test
    public void audioHomeAddsPlaylistWithPickedSongsAndRefusesBadNames() {
        // Road exists before the screen opens, so the duplicate-name pass has a name to clash
        // with.
        CannyPlaylistUtils.insertCandyPlaylists(app, "Road", null);
        CannyPlaybackActivity a = start(CannyPlaybackActivity.class, null);
        assertEquals(List.of("All", "Road"), names(a.mList));
        assertEquals("All", ((TextView) row(a.mListView, 0, R.id.audio_cv_title)).getText().toString());

        for (String name : new String[]{"Night", "", "Road"}) {
            a.mMenuButton.performClick();
            // Menu item 0 is the add-playlist entry.
            a.mMenu.performItemClick(0);
            Dialog d = ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.tvdialog_etxt)).setText(name);
            d.findViewById(R.id.btnok).performClick();
            Dialog shown = ShadowDialog.getLatestDialog();
            assertTrue(shown.isShowing());
            if (name.isEmpty() || name.equals("Road")) {
                assertEquals("Invalid Name", ((TextView) shown.findViewById(R.id.tvewtitle)).getText().toString());
                shown.dismiss();
            } else {
                // the new playlist opens the song picker; its checked songs are added
                assertEquals("Add Songs", ((TextView) shown.findViewById(R.id.radiobtn_txt)).getText().toString());
                // The picker lists a1, a2, b1, so row 1 ticks a2.wav, the one song Night is
                // expected to hold.
                check(shown, 1);
                shown.findViewById(R.id.rad_btnok).performClick();
            }
        }
        // Night sits between All and Road although it was added last, so after All the list is in
        // name order.
        assertEquals(List.of("All", "Night", "Road"), names(a.mList));
        assertEquals(List.of("a2.wav"), songsOf(CannyPlaylistUtils.getCandyPlaylistbyName(app, "Night")));
    }

    @Test
    public void removePlaylistRemovesTheCheckedOnes() {
        CannyPlaylistUtils.insertCandyPlaylists(app, "Road", null);
        CannyPlaylistUtils.insertCandyPlaylists(app, "Night", null);
        CannyPlaybackActivity a = start(CannyPlaybackActivity.class, null);
        a.mMenuButton.performClick();
        // Menu item 1 enters selection mode and shows removepop.
        a.mMenu.performItemClick(1);
        assertTrue(a.removepop.isShowing());
        started.get(0).pause().stop().restart().resume(); // leaving ends selection mode
        assertTrue(!a.selectionMode && a.mMenuButton.isClickable());
        a.mMenuButton.performClick();
        a.mMenu.performItemClick(1);
        // In All, Night, Road, row 2 is Road. Its tick marks it, and the popup's button removes
        // it.
        row(a.mListView, 2, R.id.audio_cv_check).performClick();
        a.removepop.getContentView().findViewById(R.id.pop_opt_btn).performClick();
        assertEquals(List.of("All", "Night"), names(a.mList));
        // The provider query agrees with the screen, so the removal was stored and not only
        // hidden.
        assertEquals(List.of("All", "Night"), names(list(CannyListView.ItemType.PLAYLIST,
                CannyPlaylistUtils.queryCandyPlaylists(app))));
    }

    @Test
    public void playlistScreenListsAddsAndDeletesSongs() {
        String id = CannyPlaylistUtils.insertCandyPlaylists(app, "Road", null);
        CannyPlaylistUtils.addSongtoPlaylist(app, songId("b1.wav"), id);
        CannyPlaybackActivity home = start(CannyPlaybackActivity.class, null);
        // Row 1 after All is Road, the only playlist.
        row(home.mListView, 1, R.id.audio_cv).performClick();
        CannyAudioActivity a = start(CannyAudioActivity.class, next(home));
        assertEquals("Road", a.mTitle.getText().toString());
        assertEquals(List.of("b1.wav"), names(a.mList));

        a.mMenuButton.performClick();
        a.mMenu.performItemClick(0);
        // Row 0 of the picker is a1.wav, which then sorts ahead of b1.wav on the screen.
        check(a.addDialog, 0);
        a.addDialog.findViewById(R.id.rad_btnok).performClick();
        assertEquals(List.of("a1.wav", "b1.wav"), names(a.mList));

        a.mMenuButton.performClick();
        a.mMenu.performItemClick(1);
        // Row 0 is now a1.wav. Removing it leaves the stored playlist holding only b1.wav.
        row(a.mListView, 0, R.id.plist_cv_check).performClick();
        a.removepop.getContentView().findViewById(R.id.pop_opt_btn).performClick();
        assertEquals(List.of("b1.wav"), names(a.mList));
        assertEquals(List.of("b1.wav"), songsOf(id));

        // a second pick in the same visit adds only what is ticked now
        a.mMenuButton.performClick();
        a.mMenu.performItemClick(0);
        // Row 1 is a2.wav. a1.wav does not return, so the first pick's tick was not kept.
        check(a.addDialog, 1);
        a.addDialog.findViewById(R.id.rad_btnok).performClick();
        assertEquals(List.of("a2.wav", "b1.wav"), songsOf(id));
    }

    CannyAudioAllActivity.DemoFragment tab(CannyAudioAllActivity a, int page) {
        // Tabs are matched by their page_position argument, not by fragment order. Pages 1, 2 and
        // 3 are songs, albums and artists.
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f.getArguments().getInt("page_position") == page)
                return (CannyAudioAllActivity.DemoFragment) f;
        // Reached only when no fragment carries that page.
        throw new AssertionError("no tab " + page);
    }

    @Test
    public void libraryTabsListSongsAlbumsArtistsAndOpenThem() {
        CannyAudioAllActivity a = library();
        // The names follow the files and folders written in setUp.
        assertEquals(List.of("a1.wav", "a2.wav", "b1.wav"), names(tab(a, 1).list_all));
        assertEquals(List.of("First", "Third"), names(tab(a, 2).list_albums));
        assertEquals(List.of("Ann", "Bob"), names(tab(a, 3).list_artist));

        // Album row 0 is First, which holds both of Ann's songs.
        row(tab(a, 2).mListView_albums, 0, R.id.audio_cv).performClick();
        CannyAudioActivity album = start(CannyAudioActivity.class, next(a));
        assertEquals("First", album.mTitle.getText().toString());
        assertEquals(List.of("a1.wav", "a2.wav"), names(album.mList));

        // Artist row 1 is Bob, whose only song is b1.wav.
        row(tab(a, 3).mListView_artist, 1, R.id.audio_cv).performClick();
        CannyAudioActivity artist = start(CannyAudioActivity.class, next(a));
        assertEquals("Bob", artist.mTitle.getText().toString());
        assertEquals(List.of("b1.wav"), names(artist.mList));
    }

    @Test
    public void longPressAddsTheSongAlbumOrArtistToCheckedPlaylists() {
        String id = CannyPlaylistUtils.insertCandyPlaylists(app, "Road", null);
        CannyAudioAllActivity a = library();
        // Song row 1 is a2.wav, album row 0 is First, and artist row 1 is Bob.
        View[] items = {row(tab(a, 1).mListView_all, 1, R.id.plist_cv),
                row(tab(a, 2).mListView_albums, 0, R.id.audio_cv), row(tab(a, 3).mListView_artist, 1, R.id.audio_cv)};
        // The playlist grows across passes. Adding First after a2.wav gives a1 and a2, with a2
        // present once, and Bob then adds b1.
        String[][] after = {{"a2.wav"}, {"a1.wav", "a2.wav"}, {"a1.wav", "a2.wav", "b1.wav"}};
        for (int i = 0; i < items.length; i++) {
            items[i].performLongClick();
            assertTrue(a.dialog.isShowing());
            // Row 0 of the dialog's list is Road, the only playlist.
            check(a.dialog, 0);
            a.dialog.findViewById(R.id.rad_btnok).performClick();
            assertEquals(List.of(after[i]), songsOf(id));
        }
    }

    @Test
    public void tappingASongPlaysTheListFromItAndThePanelActsOnPlayback() {
        CannyAudioAllActivity a = library();
        // The service is started before the tap, and startService returns once the service reports
        // isPlaying.
        startService();
        CannyAudioAllActivity.DemoFragment songs = tab(a, 1);
        // Row 1 of the songs tab is a2.wav.
        row(songs.mListView_all, 1, R.id.plist_cv).performClick();
        until(() -> text(a.songServiceName).equals("a2.wav") && !a.pause);
        assertEquals("PLAYING FROM : All", text(a.mTitleTab));
        assertEquals("ARTIST : Ann", text(a.mArtistTab));
        assertEquals("ALBUM : First", text(a.mAlbumTab));
        assertTrue(songs.list_all.list.get(1).isPlaying());
        // The five-second clip gives the 00:05 duration, and the wait ends once one second has
        // played.
        until(() -> text(a.mDuration).equals("00:05") && text(a.mPosition).equals("00:01"));

        // One tap pauses and the next resumes, and both are checked on the service itself.
        a.mPlayBtn.performClick();
        assertTrue(service.isPaused);
        a.mPlayBtn.performClick();
        assertFalse(service.isPaused);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(a.mseekBar).getOnSeekBarChangeListener();
        // Progress counts clockRate steps per second, so 3 * clockRate is three seconds. The drag
        // is reported as a change followed by the end of tracking, after which the position reads
        // 00:03.
        seek.onProgressChanged(a.mseekBar, 3 * a.clockRate, true);
        seek.onStopTrackingTouch(a.mseekBar);
        until(() -> text(a.mPosition).equals("00:03"));
        assertTrue(service.mAudioClock >= 3 * service.getClockRate());

        // From a2.wav, next goes to b1.wav and previous comes back to a2.wav, following the All
        // list.
        a.mNextBtn.performClick();
        until(() -> text(a.songServiceName).equals("b1.wav"));
        a.mPrevBtn.performClick();
        until(() -> text(a.songServiceName).equals("a2.wav"));
        a.mShuffleBtn.performClick();
        until(() -> a.shuffle);
        // One tap of the repeat button moves repeatMode to REPEAT_LIST.
        a.mRptBtn.performClick();
        assertEquals(CannyPlaybackService.REPEAT_LIST, service.repeatMode);
    }

    @Test
    public void aPlaylistSongPlaysThatPlaylistAndCheckedSongsAreEnqueued() {
        // Road holds a1.wav and b1.wav, so row 1 on its screen is b1.wav.
        String id = CannyPlaylistUtils.insertCandyPlaylists(app, "Road", null);
        CannyPlaylistUtils.addSongtoPlaylist(app, songId("a1.wav"), id);
        CannyPlaylistUtils.addSongtoPlaylist(app, songId("b1.wav"), id);
        CannyPlaybackActivity home = start(CannyPlaybackActivity.class, null);
        row(home.mListView, 1, R.id.audio_cv).performClick();
        CannyAudioActivity a = start(CannyAudioActivity.class, next(home));
        startService();
        row(a.mListView, 1, R.id.plist_cv).performClick();
        until(() -> text(a.mTitleTab).equals("PLAYING FROM : Road") && a.mList.list.get(1).isPlaying());
        // a touch let go without a drag keeps the playing spot
        until(() -> text(a.mPosition).equals("00:02"));
        SeekBar.OnSeekBarChangeListener seek = shadowOf(a.mseekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(a.mseekBar);
        // No onProgressChanged comes between start and stop, so the clock must still be at least
        // two seconds in.
        seek.onStopTrackingTouch(a.mseekBar);
        assertTrue(service.mAudioClock >= 2 * service.getClockRate());

        a.mMenuButton.performClick();
        // Menu item 2 on the playlist screen enters selection for enqueueing.
        a.mMenu.performItemClick(2);
        row(a.mListView, 0, R.id.plist_cv_check).performClick();
        a.enqueuepop.getContentView().findViewById(R.id.pop_opt_btn).performClick();
        // Only the ticked row 0, a1.wav, ends up in the queue.
        assertEquals(List.of("a1.wav"), names(service.queue));
    }

    @Test
    public void aRecycledAudioCardKeepsNeitherTheTickNorTheArtOfItsLastItem() {
        // AsyncTask work now runs on the calling thread. Only the results it posts to the main
        // looper wait for idle.
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CannyListView l = new CannyListView(app, CannyListView.ItemType.ALBUM);
        for (String n : new String[]{"x", "a", "b"})
            l.list.add(l.new Items(n, n, null, R.drawable.ic_playlist_art, true, n.equals("a"), true, !n.equals("b")));
        // A 4x4 bitmap is cached under audioALBUM:a before any bind.
        CannyApp.getInstance().addBitmapToCache("audioALBUM:a",
                android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888));
        nordavel.canny.mpguis.CannyAudioAdapter ad = new nordavel.canny.mpguis.CannyAudioAdapter(app, l);
        var h = ad.onCreateViewHolder(new android.widget.FrameLayout(app), 0);
        // The first bind of row 1 and the idle let a load for a finish.
        ad.onBindViewHolder(h, 1);
        idle();
        // rebound to "b" while a second load of "a"'s art is still under way
        ad.onBindViewHolder(h, 1);
        // Row 2, b, is bound before idle runs, so whatever the second load of a posts arrives
        // while the card shows b.
        ad.onBindViewHolder(h, 2);
        idle();
        // Row 1's checked flag is still set in the list, and the card's image ends with the CENTER
        // scale type.
        assertTrue(l.list.get(1).isChecked());
        assertEquals(android.widget.ImageView.ScaleType.CENTER,
                ((android.widget.ImageView) ((RecyclerView.ViewHolder) h).itemView.findViewById(R.id.audio_cv_image)).getScaleType());
    }

    @Test
    public void aListRowWithAThumbnailButNoIconHasItsImage() {
        CannyListView l = new CannyListView(app, CannyListView.ItemType.VIDEO);
        // A single VIDEO item with a path and icon 0.
        l.list.add(l.new Items("v", "1", "/v/a.mp4", 0, false, false, false, true));
        View row = new nordavel.canny.mpguis.CannyListViewAdapter(app, l, 40).getView(0, null, null);
        // The row's first child must be an ImageView even though no icon resource was given.
        assertTrue(((ViewGroup) row).getChildAt(0) instanceof android.widget.ImageView);
    }

    @Test
    public void refreshedAlbumAndArtistListsMatchFreshOnes() {
        // Joins name, item, path, icon and hasThumbnail for each row, so one comparison covers all
        // of them.
        java.util.function.Function<CannyListView, List<String>> rows = v -> v.list.stream()
                .map(i -> i.getName() + i.getItem() + i.getPath() + i.getIcon() + i.hasThumbnail()).toList();
        for (CannyListView.ItemType t : new CannyListView.ItemType[]{CannyListView.ItemType.ALBUM, CannyListView.ItemType.ARTIST}) {
            Cursor c = t == CannyListView.ItemType.ALBUM ? CannyPlaylistUtils.listAllAlbums(app)
                    : CannyPlaylistUtils.listAllArtists(app);
            // fresh fills from the cursor in its constructor. again starts empty and fills through
            // updateCandyListView from the same cursor.
            CannyListView fresh = new CannyListView(app, t, c), again = new CannyListView(app, t);
            again.updateCandyListView(app, t, c);
            c.close();
            // Two rows each: First and Third for albums, Ann and Bob for artists.
            assertEquals(2, fresh.list.size());
            assertEquals(rows.apply(fresh), rows.apply(again));
        }
    }

    @Test
    public void aClosingServiceIsUnboundAndTheScreenSaysWhy() {
        CannyAudioAllActivity a = library();
        assertTrue(a.isServiceBinded);
        // Sent on the local broadcast channel with the action and isclosing extra the screen
        // reacts to.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("playback-event").putExtra("isclosing", true));
        idle();
        assertFalse(a.isServiceBinded);
        // The screen's own playbackCon is among the connections Robolectric recorded as unbound.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(a.playbackCon));
        // The screen then shows its dialog with the No audio files found text.
        assertEquals("No audio files found.", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvew)));
    }
}
