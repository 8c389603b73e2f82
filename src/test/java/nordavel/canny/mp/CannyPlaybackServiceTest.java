/*
 * Robolectric tests that drive the playback service through whole jobs and check its public state.
 * Each test gets three WAV files in a temporary music folder, indexed by an installed media store
 * provider. It also gets a counter of the PCM bytes handed to any AudioTrack and a list of the
 * local "playback-event" broadcasts. Tests start the service directly with an "ACTIVE" or
 * "PASSIVE" intent, or through the floating activity's VIEW intent via open(), and then poll with
 * until() because playback advances asynchronously. tearDown closes the service and waits for
 * isThread to drop, so no playback outlives its test.
 */
package nordavel.canny.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static nordavel.canny.TestMedia.idle;
import static nordavel.canny.TestMedia.sleep;
import static nordavel.canny.TestMedia.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import nordavel.canny.TestMedia;
import nordavel.canny.mpfw.FloatWindow;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.utils.CannyPlaylistUtils;
import standin.MediaStoreProvider;

/** The playback service's jobs, on WAV files the tests write and a small MP3. */
@RunWith(RobolectricTestRunner.class)
public class CannyPlaybackServiceTest {

    /**
     * A fresh folder per test, so files written or deleted by one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File music;
    CannyPlaybackService service;
    /**
     * Every intent on the "playback-event" local action, in arrival order; the copy-on-write list
     * lets tests stream or clear it while the receiver may still be adding to it.
     */
    final List<Intent> events = new CopyOnWriteArrayList<>();
    /**
     * Running total of PCM bytes written to any track: its growth shows audio is being produced,
     * and its standing still shows a pause.
     */
    final AtomicLong pcm = new AtomicLong();
    /**
     * Adds each write's byte length; the listener may run on whichever thread writes the track,
     * hence the atomic add.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener pcmCounter = (t, b, f) -> pcm.addAndGet(b.length);
    final BroadcastReceiver eventRecorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            events.add(i);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Storage and phone-state permissions are granted up front, so code that checks them finds
        // them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Overlay and write-settings access are allowed as well, for the floating-window tests.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        music = tmp.newFolder("music");
        // The folders give the files their grouping: a and b share one album and c sits alone
        // under its artist, which the album and artist list tests rely on.
        TestMedia.writeWav(new File(music, "Ann/First/a.wav"), 1.5, 8000, 1);
        TestMedia.writeWav(new File(music, "Ann/First/b.wav"), 1.5, 8000, 2);
        TestMedia.writeWav(new File(music, "Bob/Third/c.wav"), 1.5, 8000, 1);
        // Indexes whatever the folder holds now; tests that add or delete files call it again so
        // the store matches.
        MediaStoreProvider.install(music);
        ShadowAudioTrack.addAudioDataListener(pcmCounter);
        // Registered on the local broadcast manager, so only the app's local broadcasts on this
        // action are recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(eventRecorder, new IntentFilter("playback-event"));
    }

    @After
    public void tearDown() {
        // The listener is registered on the class rather than on an instance, so it is removed
        // here to keep counters from piling up across tests.
        ShadowAudioTrack.removeAudioDataListener(pcmCounter);
        if (service != null) {
            service.closeService();
            // Waiting on isThread after closeService keeps the next test from starting while this
            // one's playback still runs.
            until(() -> !service.isThread);
        }
    }

    CannyPlaybackService start(Intent i) {
        // Created and then started with flags 0 and startId 1, as the system would; the instance
        // stays in service for the assertions and tearDown.
        service = Robolectric.buildService(CannyPlaybackService.class, i).create().startCommand(0, 1).get();
        return service;
    }

    static Intent list(CannyListView.ItemType t, String listId) {
        // ITEM carries the list kind as its ordinal and listId the store key of that album, artist
        // or playlist, null for ALL. pause is false here; songGoneFromTheStoreStillPauses sets it
        // to true.
        return new Intent("ACTIVE").putExtra("ITEM", t.ordinal()).putExtra("listId", listId).putExtra("pause", false);
    }

    String column(String col, String name) {
        // Reads one column of the row whose display name matches; moveToFirst is unchecked, so an
        // unknown name fails inside getString rather than returning null.
        Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{col}, MediaStore.Audio.Media.DISPLAY_NAME + "=?", new String[]{name}, null);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    /** Name of the file the service is on. */
    String playing() {
        // currentFileId holds a store id for list songs but a path or URL for opened files, so
        // both getId and getItem are compared; null comes back when nothing matches.
        String id = service.currentFileId;
        for (CannyListView.Items i : service.songlist)
            if (id != null && (id.equals(i.getId()) || id.equals(i.getItem())))
                return i.getName();
        return null;
    }

    List<String> songs() {
        List<String> n = new ArrayList<>();
        for (CannyListView.Items i : service.songlist)
            n.add(i.getName());
        return n;
    }

    double position() {
        // Seconds played: the clock advances getClockRate times a second, so 2400 at 8000 is 0.3
        // s.
        return (double) service.mAudioClock / service.getClockRate();
    }

    void playingFile(String name) {
        // Passes only once the service is playing and on that file, so a stale name during a
        // switch does not satisfy it.
        until(() -> service.isPlaying && name.equals(playing()));
    }

    @Test
    public void listPlaysThroughPauseSeekNextAndStopsAtItsStartUnderRepeatNo() {
        start(list(CannyListView.ItemType.ALL, null));
        playingFile("a.wav");
        assertEquals(List.of("a.wav", "b.wav", "c.wav"), songs());
        assertEquals(2, service.duration_current);
        assertEquals(8000, service.getClockRate());
        // Waits until audio has really gone out and 0.3 s has passed, so the pause below lands
        // mid-song.
        until(() -> pcm.get() > 0 && position() > 0.3);

        service.pauseCurrentFile(true);
        // The first 200 ms let the pause settle; over the next 400 ms neither the clock nor the
        // byte count may move.
        sleep(200);
        double held = position();
        long bytes = pcm.get();
        sleep(400);
        assertEquals(held, position(), 0.01);
        assertEquals(bytes, pcm.get());
        service.pauseCurrentFile(false);

        // Back to the start; the check allows up to 0.3 s of playback after the seek.
        service.seekpos(0, false);
        until(() -> position() < 0.3);

        // From b the list runs on through c by itself before it wraps.
        service.gotoNextSong();
        playingFile("b.wav");
        // REPEAT_NO: after c the list comes back to a, paused
        until(() -> "a.wav".equals(playing()) && service.isPaused && service.isPlaying);
    }

    @Test
    public void repeatRulesAndPrevious() {
        // a one-song list: REPEAT_LIST plays it again rather than pausing
        start(list(CannyListView.ItemType.ARTIST, column(MediaStore.Audio.Media.ARTIST_KEY, "c.wav")));
        // The artist key of c gives a list of c alone.
        playingFile("c.wav");
        service.setRepeatList(CannyPlaybackService.REPEAT_LIST);
        long bytes = pcm.get();
        // Waits for 2 × 8000 × 4 = 64,000 fresh bytes; with c still current and not paused
        // afterwards, playback went past c's end and began it again.
        until(() -> pcm.get() > bytes + 2 * 8000 * 4);
        assertEquals("c.wav", playing());
        assertFalse(service.isPaused);

        // A second start on the live service: ALL with b's songId begins the new list at b.
        service.onStartCommand(list(CannyListView.ItemType.ALL, null).putExtra("songId", column("_id", "b.wav")), 0, 2);
        playingFile("b.wav");
        service.setRepeatList(CannyPlaybackService.REPEAT_CURRENT);
        long more = pcm.get();
        // The same byte wait, now under REPEAT_CURRENT: b must still be the file afterwards.
        until(() -> pcm.get() > more + 2 * 8000 * 4);
        assertEquals("b.wav", playing());

        // Previous from b steps back to a, the list's first song.
        service.gotoPrevSong();
        playingFile("a.wav");
    }

    @Test
    public void listKindsBuildTheirLists() {
        // Returns the new playlist's id, used below as its listId.
        String road = CannyPlaylistUtils.insertCandyPlaylists(app, "Road", null);
        CannyPlaylistUtils.addSongtoPlaylist(app, column("_id", "c.wav"), road);
        CannyPlaylistUtils.addSongtoPlaylist(app, column("_id", "a.wav"), road);
        // c was added before a, yet the list that plays reads a, then c.
        start(list(CannyListView.ItemType.PLAYLIST, road));
        playingFile("a.wav");
        assertEquals(List.of("a.wav", "c.wav"), songs());

        // Each row holds a list kind, its key read from the store, and the expected song names
        // joined by commas.
        String[][] kinds = {{"ALBUM", column(MediaStore.Audio.Media.ALBUM_KEY, "a.wav"), "a.wav,b.wav"},
                {"ARTIST", column(MediaStore.Audio.Media.ARTIST_KEY, "c.wav"), "c.wav"}};
        for (String[] k : kinds) {
            service.onStartCommand(list(CannyListView.ItemType.valueOf(k[0]), k[1]), 0, 2);
            // Each restart replaces the list; polling on the joined names waits until the new one
            // is in place.
            until(() -> service.isPlaying && String.join(",", songs()).equals(k[2]));
        }
        // a list that cannot be built falls back to the whole library
        service.onStartCommand(list(CannyListView.ItemType.ALBUM, "none"), 0, 3);
        // "none" matches no album, so all three songs come back.
        until(() -> service.isPlaying && songs().size() == 3);
    }

    @Test
    public void queuedSongsPlayBeforeTheListGoesOn() {
        start(list(CannyListView.ItemType.ALL, null));
        playingFile("a.wav");
        // A list view over the whole library supplies the Items objects the queue takes; entry 2
        // is taken to be c.
        CannyListView l = new CannyListView(app, CannyListView.ItemType.ALL,
                CannyPlaylistUtils.listAllMusicFiles(app, false));
        // c is queued while a plays, so next goes to c ahead of b, and after c the list goes on
        // with b.
        service.enqueueSongList(List.of(l.list.get(2)));
        service.gotoNextSong();
        // Checked by store id rather than by name.
        until(() -> column("_id", "c.wav").equals(service.currentFileId));
        playingFile("b.wav");
    }

    @Test
    public void passiveStartResumesTheLastListPaused() {
        // An album list of a and b, started at b.
        start(list(CannyListView.ItemType.ALBUM, column(MediaStore.Audio.Media.ALBUM_KEY, "b.wav"))
                .putExtra("songId", column("_id", "b.wav")));
        playingFile("b.wav");
        // Closed and destroyed as the system would, so the next start finds only what the service
        // kept of this session.
        service.closeService();
        until(() -> !service.isThread);
        service.onDestroy();

        // PASSIVE names no list: the service restores the album list at b, paused.
        start(new Intent("PASSIVE"));
        playingFile("b.wav");
        assertTrue(service.isPaused);
        assertEquals(CannyListView.ItemType.ALBUM, service.currentFileType);
        assertEquals(List.of("a.wav", "b.wav"), songs());
        // No bytes in 300 ms confirms the restored list is really paused.
        long bytes = pcm.get();
        sleep(300);
        assertEquals(bytes, pcm.get());
    }

    @Test
    public void undecodableFileInAListGivesTheExceptionBroadcastAndTheListGoesOn() throws Exception {
        // a WAV header naming MP3 data, followed by text
        byte[] text = "not a sound ".repeat(40).getBytes();
        // A 44-byte header ahead of the text: the RIFF size is 36 plus the data length, then a
        // 16-byte fmt chunk, then a data chunk holding the text.
        ByteBuffer b = ByteBuffer.allocate(44 + text.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + text.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 0x55).putShort((short) 1).putInt(8000).putInt(1000).putShort((short) 1)
                .putShort((short) 0).put("data".getBytes()).putInt(text.length).put(text);
        // '0' sorts before 'a', which puts this file ahead of a.wav in name order.
        Files.write(new File(music, "Ann/First/0bad.wav").toPath(), b.array());
        MediaStoreProvider.install(music);
        start(list(CannyListView.ItemType.ALL, null));
        playingFile("a.wav");
        // The failure shows up as at least one broadcast with exception set to true.
        assertTrue(events.stream().anyMatch(e -> e.getBooleanExtra("exception", false)));
    }

    /** Opens a VIEW intent in CannyFloatingActivity and runs the service start it asks for. */
    ActivityController<CannyFloatingActivity> open(Uri uri, String type) {
        // Built but not set up yet, so the binder can be registered before the activity binds.
        ActivityController<CannyFloatingActivity> a = Robolectric.buildActivity(CannyFloatingActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type));
        // Only built here; onCreate runs after the activity has bound to the service and started
        // it.
        service = Robolectric.buildService(CannyPlaybackService.class).get();
        // Any bind to the service's component is answered with this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CannyPlaybackService.class), service.onBind(null));
        a.setup();
        // The intent the activity passed to startService, replayed by hand after onCreate with
        // startId 1.
        Intent si = shadowOf(app).getNextStartedService();
        service.onCreate();
        service.onStartCommand(si, 0, 1);
        return a;
    }

    TextView title() {
        return service.audioWindow.findViewById(R.id.float_audio_song);
    }

    @Test
    public void fileOpensInTheFloatingAudioWindowWithTitlePlaySeekAndClose() {
        File a = new File(music, "Ann/First/a.wav");
        ActivityController<CannyFloatingActivity> act = open(Uri.fromFile(a), "audio/wav");
        // The title is polled too, because the window is filled in after playback starts.
        until(() -> service.isPlaying && service.audioWindow != null && "a.wav".equals(title().getText().toString()));
        assertEquals(CannyListView.ItemType.SONG, service.currentFileType);
        // An opened file keeps its path as currentFileId, not a store id.
        assertEquals(a.getPath(), service.currentFileId);
        FloatWindow w = service.audioWindow;

        // The first click has paused by the time it returns; idle then runs pending main-looper
        // work before the second click resumes.
        w.findViewById(R.id.float_audio_play).performClick();
        assertTrue(service.isPaused);
        idle();
        w.findViewById(R.id.float_audio_play).performClick();
        until(() -> !service.isPaused);

        SeekBar bar = w.findViewById(R.id.float_audio_seek_audio_bar);
        // 16000 is 2 × 8000: the reported duration times the clock rate.
        until(() -> bar.getMax() == 16000);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Mimics a user drag to 0: a change marked as the user's, then the end of tracking, which
        // makes the seek.
        l.onProgressChanged(bar, 0, true);
        l.onStopTrackingTouch(bar);
        until(() -> position() < 0.3);

        // The activity is paused first, as when the user has left it, before the close button is
        // pressed.
        act.pause();
        w.findViewById(R.id.float_audio_close).performClick();
        until(() -> !service.isThread);
        assertNull(service.audioWindow);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void contentUriOfAnMp3Plays() throws Exception {
        File mp3 = new File(music, "Ann/First/tone.mp3");
        try (InputStream in = getClass().getResourceAsStream("/tone.mp3")) {
            Files.copy(in, mp3.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        MediaStoreProvider.install(music);
        // A content URI built from the MP3's store id, which the service must resolve to the file
        // path.
        open(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, column("_id", "tone.mp3")), "audio/mpeg");
        until(() -> service.isPlaying && mp3.getPath().equals(service.currentFileId));
        assertEquals(2, service.duration_current);
        // 8000 × 4 = 32,000 bytes and over half a second played show the MP3 was decoded.
        until(() -> pcm.get() > 8000 * 4 && position() > 0.5);
    }

    @Test
    public void httpUrlPlays() throws Exception {
        File wav = TestMedia.writeWav(new File(tmp.getRoot(), "web/w.wav"), 1.5, 8000, 1);
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/w.wav", x -> {
            // The length is the file's size, so the body goes out with a fixed Content-Length.
            x.sendResponseHeaders(200, wav.length());
            Files.copy(wav.toPath(), x.getResponseBody());
            x.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/w.wav";
            open(Uri.parse(url), "audio/wav");
            // The URL itself stays as currentFileId.
            until(() -> service.isPlaying && url.equals(service.currentFileId) && pcm.get() > 8000);
            // The window title is the URL's last path segment.
            assertEquals("w.wav", title().getText().toString());
        } finally {
            // Closed here, before the server stops, so the service does not go on reading from a
            // stopped server.
            service.closeService();
            until(() -> !service.isThread);
            http.stop(0);
        }
    }

    /** The notification as it shows, with its buttons. */
    View notification() {
        // The service's notification is looked up by id 202.
        Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(202);
        // The RemoteViews are inflated afresh on each call, so lookups and clicks go to the latest
        // posted notification.
        return n.contentView.apply(app, new FrameLayout(app));
    }

    @Test
    public void notificationShowsTheSongAndItsButtonsWork() {
        start(list(CannyListView.ItemType.ALL, null));
        playingFile("a.wav");
        until(() -> "a.wav".equals(((TextView) notification().findViewById(R.id.notify_song)).getText().toString()));

        notification().findViewById(R.id.notify_play).performClick();
        until(() -> service.isPaused);
        notification().findViewById(R.id.notify_play).performClick();
        until(() -> !service.isPaused);
        notification().findViewById(R.id.notify_next).performClick();
        playingFile("b.wav");
        notification().findViewById(R.id.notify_prev).performClick();
        playingFile("a.wav");
    }

    /** Hands a key to the service's media session as the system does with a media button. */
    void mediaButton(int key) throws Exception {
        // mediaSession is private, so it is read by reflection and unwrapped to the framework
        // session.
        Field f = CannyPlaybackService.class.getDeclaredField("mediaSession");
        f.setAccessible(true);
        MediaSession session = (MediaSession) ((MediaSessionCompat) f.get(service)).getMediaSession();
        // dispatchMediaButton is hidden; it is called with a caller of "android", pid 0 and uid 0,
        // and only a key-down event is sent.
        Method m = MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                MediaSessionManager.RemoteUserInfo.class, Intent.class);
        m.setAccessible(true);
        m.invoke(session, new MediaSessionManager.RemoteUserInfo("android", 0, 0), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
    }

    @Test
    public void mediaSessionButtons() throws Exception {
        start(list(CannyListView.ItemType.ALL, null));
        playingFile("a.wav");
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        until(() -> service.isPaused);
        mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        until(() -> !service.isPaused);
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        playingFile("b.wav");
        mediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        playingFile("a.wav");
    }

    @Test
    public void headsetUnplugPausesOnlyWithItsPreference() {
        start(list(CannyListView.ItemType.ALL, null));
        playingFile("a.wav");
        // With HS_PREF unset, the noisy broadcast pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        until(() -> service.isPaused);

        // commit rather than apply, so the value is stored before the next broadcast is sent.
        CannyApp.getInstance().getSharedData().edit().putBoolean("HS_PREF", false).commit();
        // Moving to the next song also resumes play, giving a playing state to test against.
        service.gotoNextSong();
        playingFile("b.wav");
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Allows 200 ms for a pause to arrive; none should.
        sleep(200);
        assertFalse(service.isPaused);
    }

    @Test
    public void audioFocusLossAndCallsPauseAndRestoreThePauseState() {
        start(list(CannyListView.ItemType.ALL, null));
        playingFile("a.wav");
        // The listener from the service's last focus request, called directly as the system would.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) service.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        // Focus changes act at once, so the pause state is checked without waiting.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPaused);

        ShadowTelephonyManager phone = shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
        // Call state changes arrive asynchronously, so these checks poll.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        until(() -> service.isPaused);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        until(() -> !service.isPaused);
        // an answered call: ringing, then off-hook
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // Ringing pauses, off-hook keeps it paused, and idle resumes.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        until(() -> !service.isPaused);

        // once destroyed, the service no longer hears calls
        service.closeService();
        // After destroy the call listener is gone, so a new ring yields no broadcast.
        until(() -> !service.isThread);
        service.onDestroy();
        events.clear();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void singleFileThatCannotBeOpenedClosesItsWindowAndTheService() throws Exception {
        // A file holding only text.
        File bad = new File(music, "bad.wav");
        Files.write(bad.toPath(), "not a sound".getBytes());
        open(Uri.fromFile(bad), "audio/wav");
        // All three must hold: the window is gone, the thread has ended and the service stopped
        // itself.
        until(() -> service.audioWindow == null && !service.isThread && shadowOf(service).isStoppedBySelf());
        assertFalse(service.isPlaying);
    }

    @Test
    public void songGoneFromTheStoreStillPauses() {
        start(list(CannyListView.ItemType.ALL, null).putExtra("pause", true));
        playingFile("a.wav");
        // The file and its store row are removed while a plays.
        new File(music, "Ann/First/a.wav").delete();
        MediaStoreProvider.install(music);
        // Pausing must still take effect with the song's row gone.
        service.pauseCurrentFile(true);
        assertTrue(service.isPaused);
    }

    @Test
    public void withoutNativeLibrariesAStartStopsAtOnce() {
        // gotlib is static and shared by every test in the run, so finally restores it even if
        // start throws.
        CannyPlaybackService.gotlib = false;
        try {
            start(list(CannyListView.ItemType.ALL, null));
        } finally {
            CannyPlaybackService.gotlib = true;
        }
        // With gotlib off, the service never initialises and stops itself at once.
        assertFalse(service.isInit);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void contentUriWithNoRowInTheStoreOpensWithoutACrash() {
        // the URI's path is tried, cannot be opened, and the service closes
        open(Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "99"), "audio/wav");
        // Row 99 does not exist; the service falls back to the URI's path, cannot open it, and
        // stops.
        until(() -> !service.isThread && shadowOf(service).isStoppedBySelf());
    }
}
