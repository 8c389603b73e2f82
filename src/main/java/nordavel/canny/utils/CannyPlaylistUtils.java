/*
 * Static helpers that link the app's own playlist records, stored at AudioRecordContract.URI with
 * columns such as name, id and songs_list_id, to the system MediaStore audio playlists, and that
 * query MediaStore for songs, albums, artists and videos. Each app record holds a MediaStore
 * playlist id in songs_list_id, and getPlaylistIdfromCandy turns an app id into that id before any
 * member query, insert or delete. querySyncedCandyPlaylists makes sure the "All" record exists and
 * adds an app record for each unlinked system playlist before returning a fresh listing. The
 * methods that return cursors leave them open, so the caller must close them. Two formatters turn
 * byte counts and seconds into display text in a reusable StringBuffer.
 */
package nordavel.canny.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Video;
import android.util.TypedValue;

import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.mppl.AudioRecordContract;

public class CannyPlaylistUtils 
{
    /**
     * Snapshot of a playback selection: app playlist id and name, song id, list item type, shuffle
     * flag and position.
     */
    public static class State
    {
        public String mPlistId;
        public String mPlistName;
        public String mSongId;
        public CannyListView.ItemType mType;
        public boolean mShuffle;
        public int mPosition;

        public State(String id, String name, String song, CannyListView.ItemType type, boolean shuffle, int pos)
        {
            mPlistId = id;
            mSongId = song;
            mType = type;
            mShuffle = shuffle;
            mPosition = pos;
            mPlistName = name;
        }
        /**
         * Leaves the strings null, so a State built this way cannot be passed to the copy
         * constructor below.
         */
        public State() {}
        /**
         * Copies each string with new String, which throws NullPointerException if any of other's
         * three string fields is null.
         */
        public State(State other)
        {
            mPlistId = new String(other.mPlistId);
            mPlistName = new String(other.mPlistName);
            mSongId = new String(other.mSongId);
            mType = other.mType;
            mShuffle = other.mShuffle;
            mPosition = other.mPosition;
        }
    }

    /**
     * Returns every app record, ordered by name, after syncing. For each system playlist row it
     * rescans the whole app cursor from the first row, comparing songs_list_id with the system
     * _ID, so the cost is system rows times app rows.
     */
    public static Cursor querySyncedCandyPlaylists(Context context)
    {
        Cursor cursor, system_cursor;

        insertCandyPlaylistAll(context);
        system_cursor = querySystemPlaylists(context);
        cursor = queryCandyPlaylists(context);
        // The loop needs no moveToFirst here because querySystemPlaylists has already positioned
        // the cursor.
        if(system_cursor.getCount() > 0)
        {
            while(!system_cursor.isAfterLast())
            {
                // Rewinds for each system playlist, since the previous inner scan may have left
                // the cursor after the last row.
                cursor.moveToFirst();
                boolean found = false;
                String id = system_cursor.getString(system_cursor.getColumnIndex(Audio.Playlists._ID));
                while(!cursor.isAfterLast())
                {
                    found = (id.equals(cursor.getString(cursor.getColumnIndex("songs_list_id"))));
                    if(found)
                        break;
                    cursor.moveToNext();
                }
                if(!found)
                {
                    // Passes the existing system id, so no new system playlist is created.
                    // insertCandyPlaylists still skips a name already used by an app record: if
                    // "Road" is linked to id 5 and system playlist 9 is also named "Road",
                    // playlist 9 stays unlinked.
                    insertCandyPlaylists(context, system_cursor.getString(system_cursor.getColumnIndex(Audio.Playlists.NAME)), id);
                }
                system_cursor.moveToNext();
            }
        }
        system_cursor.close();
        cursor.close();
        // Queries again because the cursor opened above was read before the inserts and would not
        // show the new records.
        return (queryCandyPlaylists(context));
    }
    
    /**
     * Returns every external video with no filter or sort order; the cursor is not positioned.
     */
    public static Cursor queryCandyAllVideos(Context context)
    {
    	ContentResolver resolver;
        Cursor cursor;
        
    	 resolver = context.getContentResolver();
         
         cursor = resolver.query(Video.Media.EXTERNAL_CONTENT_URI, new String[]{ Video.Media._ID, Video.Media.TITLE, Video.Media._ID  },
         		null, null, null);
         
    	
    	return cursor;
    }

    /**
     * Returns all app records sorted by name with the cursor not yet positioned, so callers must
     * move it before reading.
     */
    public static Cursor queryCandyPlaylists(Context context)
    {
        ContentResolver resolver;
        Cursor cursor;

        resolver = context.getContentResolver();
        String [] proj = {
                "name",
                "id",
                "songs_list_id"
        };
        cursor = resolver.query(AudioRecordContract.URI, proj, null, null, "name");
        return cursor;
    }
    
    public static Cursor querySystemPlaylists(Context context)
    {
        ContentResolver resolver;
        Cursor cursor;

        resolver = context.getContentResolver();
        String [] proj = {
                Audio.Playlists._ID,
                Audio.Playlists.NAME,
        };
        cursor = resolver.query(Audio.Playlists.EXTERNAL_CONTENT_URI, proj, null, null, null);
        // Returned already on its first row; querySyncedCandyPlaylists relies on this.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Returns one app record with the playback columns, already moved to its first row; if no
     * record has this id the cursor holds no rows.
     */
    public static Cursor getCandyPlaylist(Context context, String plstId)
    {
    	ContentResolver resolver;
        Cursor cursor;
        
    	 resolver = context.getContentResolver();
         String [] proj = {
                 "name",
                 "id",
                 "songs_list_id",
                 "last_played_id",
                 "last_played_len",
                 "is_shuffle",
                 "repeat_mode"
         }; 
         String whr = "id=?";
         String [] wherevals = {plstId};
         cursor = resolver.query(AudioRecordContract.URI, proj, whr, wherevals, null);
         
         cursor.moveToFirst();
    	
    	return cursor;
    }
    
    /**
     * Returns the id of the first app record whose name equals name, or null if there is none; the
     * query has no sort order.
     */
    public static String getCandyPlaylistbyName(Context context, String name)
    {
    	ContentResolver resolver;
        String id = null;
        Cursor cursor;
        
    	 resolver = context.getContentResolver();
         String [] proj = {
                 "name",
                 "id"
         }; 
         String whr = "name=?";
         
         
         String [] wherevals = {name};
         cursor = resolver.query(AudioRecordContract.URI, proj, whr, wherevals, null);
         
         if(cursor.getCount() != 0)
         {
             cursor.moveToFirst();
             id = cursor.getString(cursor.getColumnIndex("id"));
         }
         cursor.close();
    	return id;
    }
    
    /**
     * Walks the cursor from its first row and compares the "name" column with equals, so the match
     * is exact and case-sensitive. The cursor is left on the matching row, or after the last row.
     */
    public static boolean isCandyPlaylistExist(Cursor cursor, String name)
    {
        boolean found = false;
        String plst_name;

        if(cursor.getCount() > 0) 
        {
            cursor.moveToFirst();
            while(!cursor.isAfterLast())
            {
                plst_name = (cursor.getString(cursor.getColumnIndex("name")));
                if(plst_name.equals(name))
                {
                    found = true;
                    break;
                }
                cursor.moveToNext();
            }
        }
        return found;
    }

    /**
     * Creates a MediaStore playlist and returns its new id, taken from the last segment of the
     * returned uri, or null when the insert fails.
     */
    public static String insertPlaylist(Context context, String name)
    {
        ContentResolver resolver;
        ContentValues cv;
        Uri uri;
        String id = null;


        resolver = context.getContentResolver();
        cv = new ContentValues();
        cv.put(Audio.Playlists.NAME, name);
        // DATE_MODIFIED is in seconds, so the millisecond clock is divided by 1000.
        cv.put(Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis() / 1000);
        uri = resolver.insert(Audio.Playlists.EXTERNAL_CONTENT_URI, cv);
        if(uri == null)
            return null;
        id = uri.getLastPathSegment();
        return id;
    }
    
    public static int removePlaylist(Context context, String id)
    {
    	ContentResolver resolver;
    	int retVal;
    	
    	resolver = context.getContentResolver();
    	String whereclause = Audio.Playlists._ID+"=?";
        String[] whereval = {id};
       // Returns the number of system playlists deleted, which is 0 when no row has this id.
       retVal = resolver.delete( Audio.Playlists.EXTERNAL_CONTENT_URI, whereclause , whereval);
       return retVal;
    }
    
    
    /**
     * Adds an app record named name with shuffle, repeat and last-played values set to "0". It
     * returns the new record id, or null when the name is already taken or an insert fails. If pid
     * is null it first creates a system playlist with the same name.
     */
    public static String insertCandyPlaylists(Context context, String name, String pid)
    {
        ContentResolver resolver;
        String id = null;
        ContentValues cv;
        Uri uri;
        boolean found;
        Cursor cursor;

        resolver = context.getContentResolver();
        cursor = queryCandyPlaylists(context);
        found = isCandyPlaylistExist(cursor, name);
        cursor.close();
        if(!found) 
        {
            cv = new ContentValues();
            cv.put("name", name);
            // Records whether the system playlist is made here, so that a failure below removes
            // only a playlist this call created.
            boolean created = (pid == null);
            if(pid == null)
                pid = insertPlaylist(context, name);
            if(pid == null)
                return null;
            cv.put("songs_list_id", pid);
            cv.put("last_played_id", "0");
            cv.put("last_played_len", "0");
            cv.put("is_shuffle", "0");
            cv.put("repeat_mode", "0");
            uri = resolver.insert(AudioRecordContract.URI, cv);
            // On failure, deletes system playlist pid only if it was created just above.
            if(uri == null)
            {
                if(created)
                    removePlaylist(context, pid);
                return null;
            }
            id = uri.getLastPathSegment();
        }
        return id;
    }
    
    /**
     * Adds the "All" record once, with songs_list_id "0" and no system playlist. Returns null both
     * when the record already exists and when the insert fails, so null does not mean failure.
     */
    public static String insertCandyPlaylistAll(Context context)
    {
        ContentResolver resolver;
        String id = null;
        ContentValues cv;
        Uri uri;
        boolean found;
        Cursor cursor;

        resolver = context.getContentResolver();
        cursor = queryCandyPlaylists(context);
        found = isCandyPlaylistExist(cursor, "All");
        cursor.close();
        if(!found)
        {
            cv = new ContentValues();
            cv.put("name", "All");
            cv.put("songs_list_id", "0");
            cv.put("last_played_id", "0");
            cv.put("last_played_len", "0");
            cv.put("is_shuffle", "0");
            cv.put("repeat_mode", "0");
            uri = resolver.insert(AudioRecordContract.URI, cv);
            if(uri == null)
            	return null;
            id = uri.getLastPathSegment();
        }
        return id;
    }
    
    /**
     * Deletes the linked system playlist first, ignoring its result, and then the app record.
     * Returns the number of app records deleted.
     */
    public static int removeCandyPlayList(Context context, String id)
    {    
    	String pid;
    	
    	pid = getPlaylistIdfromCandy(context, id);
    	removePlaylist(context,pid);
    	
        ContentResolver resolver;
        int retVal;
        
        resolver = context.getContentResolver();
        String   whereClause = "id=?";
        String[] whereval = {id};
       retVal = resolver.delete( AudioRecordContract.URI, whereClause , whereval);
       return retVal;
    }
    
    //returned pid may be null if no playlist exist with passed id
    public static String getPlaylistIdfromCandy(Context context, String cid)
    {
        ContentResolver resolver;
        String pid = null;
        Cursor cursor;

        resolver = context.getContentResolver();
        String [] proj = {
                "name",
                "id",
                "songs_list_id",
                "last_played_id",
        };
        String whr = "id=?";
        String [] selectionArgs = {cid};
        cursor = resolver.query(AudioRecordContract.URI, proj, whr, selectionArgs, null);
        // Only the first matching row is read; its songs_list_id is returned as stored.
        if(cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            pid = cursor.getString(cursor.getColumnIndex("songs_list_id"));
        }
        cursor.close();
        return pid;
    }
    
    /**
     * The selection is just the IS_MUSIC column name, so SQLite keeps the rows where it is
     * nonzero. With shuffle, ORDER BY RANDOM() gives a new order on each query.
     */
    public static Cursor listAllMusicFiles(Context context, boolean isshuffle)
    {
        String [] projection = {
                Audio.Media._ID,
                Audio.Media.ARTIST,
                Audio.Media.ALBUM,
                Audio.Media.TITLE,
                Audio.Media.DATA,
                Audio.Media.DISPLAY_NAME,
                Audio.Media.DURATION,
                Audio.Media.ALBUM_ID
        };
        String selection = Audio.Media.IS_MUSIC;

        Cursor cursor;
        ContentResolver resolver;

        resolver = context.getContentResolver();
        if(!isshuffle)
            cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, Audio.Media.DISPLAY_NAME);
        else
            cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, null, "RANDOM()");
        return cursor;
    }

    /**
     * Appends audioId to the linked system playlist and returns the last segment of the new member
     * uri. Returns null, with no change, when the song is already a member or the insert fails.
     * Both ids are parsed with Integer.parseInt, so they must be numeric.
     */
    public static String addSongtoPlaylist(Context context, String audioId, String candy_plstId)
    {
        if(isMusicinPlaylist(context, candy_plstId, audioId))
        	return null;
    	
    	String plst_Id = getPlaylistIdfromCandy(context,candy_plstId);        
        String retVal = null;        
        String [] projection = {"count(*)"};
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Audio.Playlists.Members.getContentUri("external", Integer.parseInt(plst_Id));
        Cursor cursor = resolver.query(uri, projection, null, null, null);

        cursor.moveToFirst();
        // The count(*) projection returns the member count in column 0 and becomes the play order,
        // so a playlist with 3 members gives the new song order 3, placing it last.
        int base = cursor.getInt(0);

        ContentValues val = new ContentValues();
        val.put(Audio.Playlists.Members.PLAY_ORDER, base);
        val.put(Audio.Playlists.Members.AUDIO_ID, Integer.parseInt(audioId));

        uri = resolver.insert(uri, val);
        if(uri != null)
        {
        	retVal = uri.getLastPathSegment();
        }
        cursor.close();
        return retVal;
    }
    
    /**
     * True when at least one member row of the linked system playlist has this AUDIO_ID; the
     * cursor is closed on both paths.
     */
    public static boolean isMusicinPlaylist(Context context, String candy_plstId, String audioid)
    {
    	String listId = getPlaylistIdfromCandy(context, candy_plstId);
    	ContentResolver resolver = context.getContentResolver();
        String [] projection = {
                Audio.Media.DISPLAY_NAME
        };
        String selection = Audio.Playlists.Members.AUDIO_ID+"=?";
        String [] selectionArgs = {audioid};
        Uri uri = Audio.Playlists.Members.getContentUri("external", Integer.parseInt(listId));
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
        if(cursor.getCount() != 0)
        {
            cursor.close();
            return true;
        }
        else
        {
            cursor.close();
            return false;
        }
    }

    /**
     * Returns null when the app id has no record, so callers must check before use. Otherwise
     * members come sorted by display name, or in random order when shuffling.
     */
    public static Cursor listMusicinPlaylist(Context context, String candy_plstId, boolean isshuffle)
    {
        Cursor cursor = null;
        String id = getPlaylistIdfromCandy(context, candy_plstId);

        if(id != null)
        {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = {
                    Audio.Playlists.Members._ID,
                    Audio.Playlists.Members.ARTIST,
                    Audio.Playlists.Members.ALBUM,
                    Audio.Playlists.Members.ALBUM_KEY,
                    Audio.Playlists.Members.TITLE,
                    Audio.Playlists.Members.DATA,
                    Audio.Playlists.Members.DISPLAY_NAME,
                    Audio.Playlists.Members.DURATION,
                    Audio.Playlists.Members.AUDIO_ID,
                    Audio.Playlists.Members.ALBUM_ID,
                    Audio.Playlists.Members.SIZE
                                                        };
            Uri uri = Audio.Playlists.Members.getContentUri("external", Integer.parseInt(id));
            if (!isshuffle)
                cursor = resolver.query(uri, projection, null, null, Audio.Media.DISPLAY_NAME);
            else
                cursor = resolver.query(uri, projection, null, null, "RANDOM()");
        }
        return cursor;
    }

    /**
     * Album key is included so a row can be passed to listMusicinAlbum and getAlbumArt, which both
     * filter on ALBUM_KEY.
     */
    public static Cursor listAllAlbums(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        String[] projection = {
                                Audio.Albums.ALBUM,
                                Audio.Albums.ALBUM_ART,
                                Audio.Albums.ALBUM_KEY
                              };

        Uri uri = Audio.Albums.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(uri, projection, null, null, Audio.Albums.ALBUM);
        return cursor;
    }

    /**
     * id is compared with ALBUM_KEY, so pass the key from listAllAlbums and not a numeric album
     * id.
     */
    public static Cursor listMusicinAlbum(Context context, String id, boolean isshuffle)
    {
        Cursor cursor = null;
        String[] projection = {
                Audio.Media._ID,
                Audio.Media.ARTIST,
                Audio.Media.ALBUM,
                Audio.Media.TITLE,
                Audio.Media.DATA,
                Audio.Media.DISPLAY_NAME,
                Audio.Media.DURATION,
                Audio.Media.ALBUM_KEY
        };

        String selection = Audio.Media.ALBUM_KEY+"=?";
        String [] args = {id};
        ContentResolver resolver = context.getContentResolver();
        if(!isshuffle)
            cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, args, Audio.Media.DISPLAY_NAME);
        else
            cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, args, "RANDOM()");

        return cursor;
    }

    /**
     * id is compared with ARTIST_KEY, matching the ARTIST_KEY column from listAllArtists.
     */
    public static Cursor listMusicinArtist(Context context, String id, boolean isshuffle)
    {
        Cursor cursor = null;
        String[] projection = {
                Audio.Media._ID,
                Audio.Media.ARTIST,
                Audio.Media.ALBUM,
                Audio.Media.TITLE,
                Audio.Media.DATA,
                Audio.Media.DISPLAY_NAME,
                Audio.Media.DURATION,
                Audio.Media.ALBUM_ID
        };

        String selection = Audio.Media.ARTIST_KEY+"=?";
        String [] args = {id};
        ContentResolver resolver = context.getContentResolver();
        if(!isshuffle)
            cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, args, Audio.Media.DISPLAY_NAME);
        else
            cursor = resolver.query(Audio.Media.EXTERNAL_CONTENT_URI, projection, selection, args, "RANDOM()");

        return cursor;
    }

    public static Cursor listAllArtists(Context context)
    {
        Cursor cursor;
        String [] projection = {
                Audio.Artists.ARTIST,
                Audio.Artists.ARTIST_KEY
        };
        Uri uri;
        ContentResolver resolver = context.getContentResolver();

        uri = Audio.Artists.EXTERNAL_CONTENT_URI;
        cursor = resolver.query(uri, projection, null, null, Audio.Artists.ARTIST);

        return cursor;
    }

    /**
     * audio_Id is compared with the member row _ID, not with AUDIO_ID, so pass the _ID column from
     * listMusicinPlaylist. Returns the number of member rows deleted.
     */
    public static int removeMusicfromPlaylist(Context context, String candy_plstId, String audio_Id)
    {
		ContentResolver resolver;
		int retVal;
		String whr;
		Uri uri;
		
		String id = getPlaylistIdfromCandy(context, candy_plstId);
		uri = Audio.Playlists.Members.getContentUri("external", Integer.parseInt(id));
	
		resolver = context.getContentResolver();
		whr = Audio.Playlists.Members._ID+"=?";
		String[] wherevals = {audio_Id};
		retVal = resolver.delete(uri, whr, wherevals);
		return retVal;
    }
    
    /**
     * Updates the app record with this id using the given values, whose keys must be app columns
     * such as last_played_id or is_shuffle; returns the number of rows changed.
     */
    public static int updatePlaylist(Context context, String candy_plstId, ContentValues cv)
    {
		ContentResolver resolver;
		int retVal;
		String whr;
		resolver = context.getContentResolver();
		whr = "id=?";
		String[] selectionArgs = {candy_plstId};
		retVal = resolver.update(AudioRecordContract.URI, cv, whr, selectionArgs);
		return retVal;
    }
    
    /**
     * Looks up the album by ALBUM_KEY, reads its ALBUM_ART file path and decodes it. Returns null
     * when there is no art path or decoding fails.
     */
    public static Bitmap getAlbumArt(Context context, String albumId, boolean scaleit)
    {
        ContentResolver resolver = context.getContentResolver();
        Bitmap bm = null;
        String []projection = {Audio.Albums.ALBUM_ART};
        String whr = Audio.Albums.ALBUM_KEY+"=?";
        String [] whereval = {albumId};
        Cursor cursor = resolver.query(Audio.Albums.EXTERNAL_CONTENT_URI, projection, whr, whereval, null);
        cursor.moveToFirst();
        // reuse albumId to hold the album art file path
        albumId = cursor.getString(cursor.getColumnIndex(Audio.Albums.ALBUM_ART));
        if(albumId != null)
        {
        	bm = BitmapFactory.decodeFile(albumId);

            // Scales to a 150 dp square without filtering and without keeping the aspect ratio; at
            // a display density of 2.0 this gives 300 by 300 pixels.
            if(scaleit && bm != null)
                bm = Bitmap.createScaledBitmap(bm, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics()), false);
        }
        cursor.close();
        return bm;
    }

    /**
     * Decodes the image file at path and always scales it to a 150 dp square; returns null for a
     * null path or a file that does not decode.
     */
    public static Bitmap getBitmapArt(Context context, String path)
    {
        Bitmap bm = null;
        if(path != null)
        {
            bm = BitmapFactory.decodeFile(path);
            if(bm != null)
                bm = Bitmap.createScaledBitmap(bm, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics()), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, context.getResources().getDisplayMetrics()), false);
        }
        return bm;
    }

    /**
     * Returns the song's row already on its first row. If the query throws
     * IllegalArgumentException, the cursor is still null and null is returned.
     */
    public static Cursor getMusicDetails(Context context, String audio_id)
    {
        ContentResolver resolver;
        String [] projection;
        String where;
        String [] whereval = null;
        Cursor cursor = null;
        Uri uri;
        
        try
        {
	        resolver = context.getContentResolver();
	        projection = new String[]{
	                Audio.Media.ARTIST,
	                Audio.Media.ALBUM,
	                Audio.Media.TITLE,
	                Audio.Media.DATA,
	                Audio.Media.DISPLAY_NAME,
	                Audio.Media.DURATION,
	                Audio.Media.ALBUM_ID,
	                Audio.Media.ALBUM_KEY
	        };
	        where = Audio.Media._ID+"=?";
	        
	        whereval = new String[1];
	        whereval[0] = audio_id;
	        uri = Audio.Media.EXTERNAL_CONTENT_URI;
	        
            cursor = resolver.query(uri, projection, where, whereval, null);
            cursor.moveToFirst();
	        
        }
        catch (IllegalArgumentException e)
        {
        	return cursor;
        }
        return cursor;

    }
    
    /**
     * Splits bytes with binary units and prints the largest nonzero unit, followed by the count of
     * the next smaller unit after the dot. This part is not a decimal fraction: 1,572,864 bytes is
     * 1 MB and 512 KB, giving "1.512MB". Below 1 MB the KB form is used, so 500 bytes gives
     * "0.500KB".
     */
    public static StringBuffer getSizefromBytes(long bytes, StringBuffer size)
    {
        int gb, mb, kb, b;
        long rem_bytes, rem_data, rem_kb, rem_mb;
        if(size == null)
            size = new StringBuffer();

        rem_bytes = bytes;

        // 1024*1024*1024 is 1,073,741,824, which still fits in an int, so the constant does not
        // overflow.
        gb = (int)(rem_bytes/(1024*1024*1024));
        rem_mb = rem_data = rem_bytes % (1024*1024*1024);
        mb = (int)(rem_data/(1024*1024));
        rem_kb = rem_mb = rem_data % (1024*1024);
        kb = (int)(rem_mb/(1024));
        b = (int)(rem_kb % 1024);
        // Clears the reused buffer so the caller's earlier text is replaced and not appended to.
        size.setLength(0);
        if(gb > 0)
        {
            size.append(gb);
            size.append(".");
            size.append(mb);
            size.append("GB");
        }
        else if(mb > 0)
        {
            size.append(mb);
            size.append(".");
            size.append(kb);
            size.append("MB");
        }
        else
        {
            size.append(kb);
            size.append(".");
            size.append(b);
            size.append("KB");
        }
        return size;
    }

    /**
     * Formats seconds as mm:ss, or hh:mm:ss once there is at least one hour, padding each part
     * below 10 with a zero. For example, 3725 gives hr 1, then 125 left gives min 2 and sec 5, so
     * "01:02:05"; 65 gives "01:05".
     */
    public static StringBuffer getTimefromSec(int sec, StringBuffer time)
    {
        int hr, min;
        hr = sec/3600;
        sec = sec%3600;
        min = sec/60;
        sec = sec%60;

        if(time == null)
            time = new StringBuffer();

        time.setLength(0);
        // Hours are left out when zero; 10 or more are printed unpadded, so 36000 seconds gives
        // "10:00:00".
        if(hr >= 10)
        {
            time.append(hr);
            time.append(":");
        }
        else if(hr > 0)
        {
            time.append(0);
            time.append(hr);
            time.append(":");
        }

        if(min >= 10)
        {
            time.append(min);
        }
        else
        {
            time.append(0);
            time.append(min);
        }
        time.append(":");
        if(sec >= 10)
        {
            time.append(sec);
        }
        else
        {
            time.append(0);
            time.append(sec);
        }
        return time;
    }

}
