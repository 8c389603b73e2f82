/*
 * Holds the rows shown by the list adapters and builds them from a MediaStore cursor, choosing
 * columns, icon and flags by ItemType. The cursor constructor and updateCandyListView run the same
 * per-type mapping into the one public list. The update clears the list first, and any change to
 * the mapping has to be made in both. MAIN ignores the cursor and builds a fixed menu from two
 * parallel arrays, while BROWSER leaves the list empty. Any exception stops a fill and keeps the
 * rows added so far. The audio adapter later stores loaded art on each Items row and reads its
 * checked flag back.
 */
package nordavel.canny.mpguis;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import nordavel.canny.mp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Listview for Canny Player
 * 
 */
public class CannyListView
{
	/**
	 * Chooses which cursor columns a fill reads and, in the audio adapter, the thumbnail source
	 * and the cache key.
	 */
	public enum ItemType
	{
		SONG, PLAYLIST, VIDEO, ALBUM, ARTIST, MAIN, ALL,BROWSER
	}

	/**
	 * Both adapters read this list directly by index and size, so any change to it shows on their
	 * next bind.
	 */
	public List<Items>	list	= new ArrayList<Items>();
	ItemType			type;
	/**
	 * All items in the list
	 * 
	 */
	public class Items implements Comparable<Items>
	{
		/**
		 * The accessor names are crossed: getId and setId work on gid, while getItem and setItem
		 * work on id.
		 */
		private String		gid;
		private String		name;
		private String		details;
		/**
		 * By type this is the playlist "id" column, the video or audio _ID, ALBUM_KEY, ARTIST_KEY,
		 * or null for MAIN.
		 */
		private String		id;
		/**
		 * The file path from DATA for videos and songs, the ALBUM_ART value for albums, and null
		 * otherwise.
		 */
		private String		path;
		/**
		 * A drawable resource id; song and ALL rows get -1, and their icon flag is false.
		 */
		private int			icon;
		private Boolean		selectFlag	= false;
		private Boolean		checkFlag	= false;
		private Boolean		iconFlag	= false;
		/**
		 * Tells the audio adapter to look for art; the found bitmap goes into thumbnail, which
		 * stays null until then.
		 */
		private Boolean		thumbFlag	= false;
		private Bitmap		thumbnail	= null;
		private Boolean		isUsing		= false;
		private Boolean		isPlaying	= false;
		
		/**
		 * The arguments after path are the icon resource, selectable, checked, with icon and with
		 * thumbnail; gid and details stay null until their setters run.
		 */
		public Items(String name, String id, String path, int res, boolean selectable, boolean checked, boolean withIcon, boolean withThumbnail)
		{
			this.name = name;
			this.id = id;
			this.path = path;
			icon = res;
			selectFlag = selectable;
			checkFlag = checked;
			iconFlag = withIcon;
			thumbFlag = withThumbnail;

		}
		
		public String getName()
		{
			return name;
		}
		
		public void setName(String name)
		{
			this.name = name;
		}
		
		public String getDetails()
		{
			return details;
		}
		
		public void setDetails(String details)
		{
			this.details = details;
		}
		
		public String getItem()
		{
			return id;
		}
		
		public void setItem(String id)
		{
			this.id = id;
		}
		
		public String getId()
		{
			return gid;
		}
		
		public void setId(String id)
		{
			this.gid = id;
		}
		
		public Boolean isSelectable()
		{
			return selectFlag;
		}
		
		public void setSelectable(boolean flag)
		{
			this.selectFlag = flag;
		}
		
		public Boolean isChecked()
		{
			return checkFlag;
		}
		
		public void setChecked(boolean flag)
		{
			this.checkFlag = flag;
		}
		
		public String getPath()
		{
			return path;
		}

		public Boolean hasIcon()
		{
			return iconFlag;
		}
		
		public int getIcon()
		{
			return icon;
		}
		
		public void setIcon(int icon)
		{
			this.icon = icon;
		}
		
		public void setThumbnail(Bitmap thumbnail)
		{
			this.thumbnail = thumbnail;
		}
		
		public Bitmap getThumbnail()
		{
			return thumbnail;
		}
		public Boolean hasThumbnail()
		{
			return thumbFlag;
		}
		
		@Override
		public int compareTo(Items other)
		{
			// Orders by name with String.compareTo, which is case-sensitive: "Zebra" sorts before
			// "apple" because 'Z' (90) is below 'a' (97). A null name on either side throws
			// NullPointerException.
			return this.name.compareTo(other.name);
		}
		
		public void setUsage(boolean u)
		{
			isUsing = u;
		}
		
		public boolean getUsage()
		{
			return isUsing;
		}
		
		public void setPlaying(boolean p)
		{
			isPlaying = p;
		}
		
		public boolean isPlaying()
		{
			return isPlaying;
		}
	}
	
	/**
	 * entry_names and entry_icons are parallel arrays that the MAIN fill pairs by index, so they
	 * must keep the same length and order; a name without an icon throws and stops the fill.
	 */
	private static String[]	entry_names = {"Audio", "Video", "Browse", "Equalizer","Preferences", "About"};
	private static int[] entry_icons = {R.drawable.ic_audiotrack_black_24dp,
			R.drawable.ic_movie_black_24dp, R.drawable.ic_folder_black_24dp,R.drawable.ic_equalizer_black_24dp,
			R.drawable.ic_settings_black_24dp, R.drawable.ic_shop_black_24dp};

	/**
	 * Constructor
	 * 
	 * @param mContext
	 * @param type
	 */
	public CannyListView(Context mContext, ItemType type)
	{
		// Leaves the list empty until updateCandyListView is called.
		this.type = type;
	}
	
	/**
	 * Constructor
	 * 
	 * @param mContext
	 * @param type
	 * @param cursor
	 */
	public CannyListView(Context mContext, ItemType type, Cursor cursor)
	{
		this.type = type;
		try
		{
			// A null type throws at once and leaves the list empty; a null cursor does the same
			// for every type except MAIN.
			if (type.equals(ItemType.PLAYLIST))
			{
				// On a cursor with no rows, moveToFirst lands after the last row, so the loop adds
				// nothing. The cursor is left after its last row and is not closed here.
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)), cursor.getString(cursor.getColumnIndex("id")), null, R.drawable.ic_playlist_art, false, false, true,true);
					// A playlist named "All" goes to the front, so rows Rock, All, Jazz give All,
					// Rock, Jazz; with several such rows, the last one read ends up first.
					if (i.getName().equals("All"))
						list.add(0, i);
					else
						list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.VIDEO))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{

					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)), R.drawable.ic_file_video_black_24dp, false, false, true,true);
					// The duration is kept as the raw column string, unparsed.
					i.setDetails(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)));
					list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.ALBUM))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					// The ALBUM_ART value becomes the path that the audio adapter hands to
					// getBitmapArt.
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART)), R.drawable.ic_playlist_art, false, false, true,true);
					list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.ARTIST))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					// Artists get no thumbnail flag, so the audio adapter never looks up art for
					// them.
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_KEY)), null, R.drawable.ic_playlist_art, false, false, true,false);
					list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.SONG))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)), -1, false, false, false,false);
					i.setDetails(new String(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
					// gid comes from an "audio_id" column, so a SONG cursor needs that column as
					// well as _ID.
					i.setId(new String(cursor.getString(cursor.getColumnIndex("audio_id"))));
					list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.MAIN))
			{
				// MAIN does not touch the cursor, which may therefore be null.
				int j = 0;
				for (String s: entry_names)
				{
					Items i = new Items(s, null,null, entry_icons[j], false, false, true,false);
					list.add(i);
					j++;
				}
				
			}
			else if (type.equals(ItemType.ALL))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)), -1, false, false, false,false);
					i.setDetails(new String(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
					// Unlike SONG, ALL rows use _ID for both id and gid.
					i.setId(new String(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))));
					list.add(i);
					cursor.moveToNext();
				}
			}

			else if (type.equals(ItemType.BROWSER))
			{
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Updates the items in the list
	 * 
	 * @param mContext
	 * @param type
	 * @param cursor
	 */
	public void updateCandyListView(Context mContext, ItemType type, Cursor cursor)
	{
		// Clearing first makes a refill replace rows instead of adding to them; type is set before
		// the fill, so it holds even when the fill fails.
		list.clear();
		this.type = type;
		try
		{
			if (type.equals(ItemType.PLAYLIST))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME)), cursor.getString(cursor.getColumnIndex("id")), null, R.drawable.ic_playlist_art, false, false, true,true);
					// Same "All" first rule as in the constructor.
					if (i.getName().equals("All"))
						list.add(0, i);
					else
						list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.VIDEO))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{

					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA)), R.drawable.ic_file_video_black_24dp, false, false, true,true);
					i.setDetails(cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION)));
					list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.ALBUM))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ART)), R.drawable.ic_playlist_art, false, false, true,true);
					list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.ARTIST))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_KEY)), null, R.drawable.ic_playlist_art, false, false, true,false);
					list.add(i);
					cursor.moveToNext();
				}
			}
			
			else if (type.equals(ItemType.SONG))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)), -1, false, false, false,false);
					i.setDetails(new String(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
					i.setId(new String(cursor.getString(cursor.getColumnIndex("audio_id"))));
					list.add(i);
					cursor.moveToNext();
				}
			}
			else if (type.equals(ItemType.MAIN))
			{
				int j = 0;
				for (String s: entry_names)
				{
					Items i = new Items(s, null,null, entry_icons[j], false, false, true,false);
					list.add(i);
					j++;
				}
				
			}
			else if (type.equals(ItemType.ALL))
			{
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					Items i = new Items(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID)), cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)), -1, false, false, false,false);
					i.setDetails(new String(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))));
					i.setId(new String(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID))));
					list.add(i);
					cursor.moveToNext();
				}
			}

			else if (type.equals(ItemType.BROWSER))
			{
			}
		}
		catch (Exception e)
		{
		}
	}
}
