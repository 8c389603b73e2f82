/*
 * Stand-in for Android's media store: the "media" content provider a device has and Robolectric
 * lacks. It keeps an SQLite index of the audio and video files under one folder (display name and
 * title from the file name, album from its folder, artist from the folder above that, duration
 * from the header where javax.sound.sampled, metadata-extractor (MP4, MOV, 3GP) or the Matroska
 * lines below read it, else 0), serves albums and artists from those rows, and keeps playlists
 * and their members, answering the MediaStore URIs, columns, selections and sort orders the app
 * uses.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Metadata;
import com.drew.metadata.mov.QuickTimeDirectory;
import com.drew.metadata.mp4.Mp4Directory;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Index rows are built by install, which registers the provider through Robolectric (running
 * onCreate, which only prepares the database helper) and then calls index; index first deletes
 * audio and video rows whose file no longer exists, then walks the folder tree recursively,
 * inserting one row per file whose extension maps to an audio or video MIME type. Album and artist
 * ids come from name tables, so every track in one folder shares an album id, and the albums and
 * artists views group on those ids. Each query, update or delete resolves its URI through target
 * to a table or view, and where and args put the URI's id first, ahead of the caller's selection
 * and arguments.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1, AUDIO_ID = 2, ALBUMS = 3, ARTISTS = 4, PLAYLISTS = 5,
            MEMBERS = 6, VIDEO = 7, VIDEO_ID = 8;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#/members", MEMBERS);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
    }

    private static final String FILE_COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT UNIQUE,"
            + " _display_name TEXT, title TEXT, mime_type TEXT, _size INTEGER, duration INTEGER,"
            + " date_added INTEGER, date_modified INTEGER";
    private static final String AUDIO_COLUMNS = "_data, _display_name, title, mime_type, _size,"
            + " duration, date_added, date_modified, artist, artist_key, artist_id, album,"
            + " album_key, album_id, is_music";

    private SQLiteOpenHelper mHelper;

    /** Registers the stand-in on the "media" authority and indexes the media files under folder. */
    public static MediaStoreProvider install(File folder) {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        provider.index(folder);
        return provider;
    }

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "standin-media.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio(" + FILE_COLUMNS + ", artist TEXT, artist_key TEXT,"
                        + " artist_id INTEGER, album TEXT, album_key TEXT, album_id INTEGER, is_music INTEGER)");
                db.execSQL("CREATE TABLE video(" + FILE_COLUMNS + ")");
                db.execSQL("CREATE TABLE album_ids(_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artist_ids(_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, NULL AS album_art,"
                        + " artist, count(*) AS numsongs FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                        + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE TABLE playlists(_id INTEGER PRIMARY KEY, name TEXT, _data TEXT,"
                        + " date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_map(_id INTEGER PRIMARY KEY, playlist_id INTEGER,"
                        + " audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, "
                        + AUDIO_COLUMNS + " FROM playlist_map m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Adds the audio and video files under folder that are not indexed yet, and drops rows of files gone. */
    public void index(File folder) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        for (String table : new String[]{"audio", "video"}) {
            Cursor c = db.query(table, new String[]{"_id", "_data"}, null, null, null, null, null);
            while (c.moveToNext())
                if (!new File(c.getString(1)).exists())
                    db.delete(table, "_id=?", new String[]{c.getString(0)});
            c.close();
        }
        if (folder != null)
            scan(db, folder);
    }

    private void scan(SQLiteDatabase db, File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory()) {
                scan(db, f);
                continue;
            }
            String name = f.getName();
            int dot = name.lastIndexOf('.');
            String mime = dot < 0 ? null : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
            if (mime == null || !(mime.startsWith("audio/") || mime.startsWith("video/")))
                continue;
            ContentValues cv = new ContentValues();
            cv.put("_data", f.getAbsolutePath());
            cv.put("_display_name", name);
            cv.put("title", dot < 0 ? name : name.substring(0, dot));
            cv.put("mime_type", mime);
            cv.put("_size", f.length());
            cv.put("duration", durationMs(f));
            cv.put("date_added", System.currentTimeMillis() / 1000);
            cv.put("date_modified", f.lastModified() / 1000);
            if (mime.startsWith("audio/")) {
                File albumDir = f.getParentFile();
                File artistDir = albumDir.getParentFile();
                String album = albumDir.getName();
                String artist = artistDir == null ? "<unknown>" : artistDir.getName();
                cv.put("album", album);
                cv.put("album_key", album.toLowerCase(Locale.ROOT));
                cv.put("album_id", idOf(db, "album_ids", album));
                cv.put("artist", artist);
                cv.put("artist_key", artist.toLowerCase(Locale.ROOT));
                cv.put("artist_id", idOf(db, "artist_ids", artist));
                cv.put("is_music", 1);
            }
            // Because conflicts on _data are ignored, a rescan leaves an indexed file's row as it
            // was, even if the file's size or modification time changed; the platform scanner
            // refreshes such entries.
            db.insertWithOnConflict(mime.startsWith("audio/") ? "audio" : "video", null, cv,
                    SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    private static long idOf(SQLiteDatabase db, String table, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.query(table, new String[]{"_id"}, "name=?", new String[]{name}, null, null, null);
        c.moveToFirst();
        long id = c.getLong(0);
        c.close();
        return id;
    }

    private static long durationMs(File f) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(f);
            if (format.getFrameLength() > 0 && format.getFormat().getFrameRate() > 0)
                return (long) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
        } catch (Exception e) {
            // not a format Java sound reads
        }
        try {
            // 3GP is read as MP4 or QuickTime by its brand
            Metadata m = ImageMetadataReader.readMetadata(f);
            Mp4Directory mp4 = m.getFirstDirectoryOfType(Mp4Directory.class);
            QuickTimeDirectory mov = m.getFirstDirectoryOfType(QuickTimeDirectory.class);
            Rational s = mp4 != null ? mp4.getRational(Mp4Directory.TAG_DURATION_SECONDS)
                    : mov.getRational(QuickTimeDirectory.TAG_DURATION_SECONDS);
            return (long) (s.doubleValue() * 1000);
        } catch (Exception e) {
            // not MP4 or QuickTime
        }
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            // Matroska: the Segment's Info holds Duration, a float in TimecodeScale ns (1 ms unless given)
            double scale = 1e6, duration = 0;
            if (in.readInt() == 0x1A45DFA3)
                for (in.seek(0); in.getFilePointer() < in.length(); ) {
                    long id = vint(in, false), size = vint(in, true), end = in.getFilePointer() + size;
                    if (id == 0x2AD7B1)
                        for (scale = 0; in.getFilePointer() < end; )
                            scale = scale * 256 + in.read();
                    else if (id == 0x4489)
                        duration = size == 4 ? in.readFloat() : in.readDouble();
                    else if (id != 0x18538067 && id != 0x1549A966)
                        in.seek(end);
                }
            return (long) (duration * scale / 1e6);
        } catch (Exception e) {
            // nothing reads it: no duration, as a scanner without a decoder gives
        }
        return 0;
    }

    /** An EBML number: an element id as written, or a size without its length marker. */
    private static long vint(RandomAccessFile in, boolean size) throws IOException {
        int b = in.read(), n = Integer.numberOfLeadingZeros(b) - 24;
        long v = size ? b & 0xFF >> n + 1 : b;
        for (int i = 0; i < n; i++)
            v = v << 8 | in.read();
        return v;
    }

    /** Table (or view when reading), and the where clause and argument the URI's ids add. */
    private static String[] target(Uri uri, boolean read) {
        java.util.List<String> s = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case AUDIO: return new String[]{"audio", null, null};
            case AUDIO_ID: return new String[]{"audio", "_id=?", s.get(3)};
            case ALBUMS: return new String[]{"albums", null, null};
            case ARTISTS: return new String[]{"artists", null, null};
            case PLAYLISTS: return new String[]{"playlists", null, null};
            case MEMBERS: return new String[]{read ? "members" : "playlist_map", "playlist_id=?", s.get(3)};
            case VIDEO: return new String[]{"video", null, null};
            case VIDEO_ID: return new String[]{"video", "_id=?", s.get(3)};
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String where(String[] t, String selection) {
        if (t[1] == null)
            return selection;
        return selection == null ? t[1] : t[1] + " AND (" + selection + ")";
    }

    private static String[] args(String[] t, String[] selectionArgs) {
        if (t[1] == null)
            return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] all = new String[n + 1];
        all[0] = t[2];
        if (n > 0)
            System.arraycopy(selectionArgs, 0, all, 1, n);
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] t = target(uri, true);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t[0]);
        return qb.query(mHelper.getReadableDatabase(), projection, where(t, selection),
                args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        ContentValues cv = new ContentValues(values);
        if (match == PLAYLISTS) {
            cv.put("date_added", System.currentTimeMillis() / 1000);
        } else if (match == MEMBERS) {
            cv.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        } else {
            throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
        long id = mHelper.getWritableDatabase().insert(target(uri, false)[0], null, cv);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] t = target(uri, false);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        if (t[0].equals("playlists")) {
            // a playlist's members go with it
            String w = where(t, selection);
            String[] a = args(t, selectionArgs);
            db.execSQL("DELETE FROM playlist_map WHERE playlist_id IN (SELECT _id FROM playlists"
                    + (w == null ? "" : " WHERE " + w) + ")", a == null ? new String[0] : a);
        }
        return db.delete(t[0], where(t, selection), args(t, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] t = target(uri, false);
        return mHelper.getWritableDatabase().update(t[0], values, where(t, selection), args(t, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, whereas the platform media provider reports a MIME type for
        // its media URIs.
        return null;
    }
}
