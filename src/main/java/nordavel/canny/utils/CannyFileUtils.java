/*
 * Static helpers for a media player. They map ABI names and numeric version codes to CPU
 * architectures, classify files as audio or video by extension and MIME type, and walk directory
 * trees for such files. They also build dialogs. findARCH turns a name into an ARCH_XX, which
 * checkVersion then tests against a version code's band, and listFilesofType calls isAudio or
 * isVideo for each file. Each dialog builder configures and returns a Dialog without showing it,
 * and the playlist dialogs write through CannyPlaylistUtils only when OK is pressed.
 */
package nordavel.canny.utils;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import nordavel.canny.mp.R;
import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.mpguis.CannyListView.ItemType;
import nordavel.canny.mpguis.CannyListView.Items;
import nordavel.canny.mpguis.CannyListViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static methods and one nested enum, with no shared state between calls.
 */
public class CannyFileUtils {
	
	/**
	 * Architecture codes produced by findARCH and tested by checkVersion; UNKNOWN falls in no
	 * version band, so checkVersion is false for it.
	 */
	public static enum ARCH_XX {
		UNKNOWN,
		ARM,
		ARMv7,
		AARCH64,
		X86,
		X86_64,
		MIPS
	}
	
	/**
     * Find CPU architecture from an architecture name.
     * 
     * @return of type ARCH_XX codes.
     * */
	public static ARCH_XX findARCH(String arch) {
	     // Matching is by substring and the branches run in order, so "arm64-v8a" yields AARCH64 in
	     // the first branch. "armeabi-v7a" yields ARMv7 because it contains a 7.
	     // A null arch throws.
	     ARCH_XX ret = ARCH_XX.UNKNOWN;
	         // Only these three spellings of arm are tested, so a mixed form such as "aRm" falls
	         // through to the later branches.
	         if (arch.contains("arm") || arch.contains("ARM") || arch.contains("Arm")) {
	             if(arch.contains("64"))
	             {
	            	 ret = ARCH_XX.AARCH64;
	             }
	             else if(arch.contains("7"))
	             {
	            	 ret = ARCH_XX.ARMv7;
	             }
	             else
	             {
	            	 ret = ARCH_XX.ARM;
	             }
	         }
	         else if (arch.contains("aarch")) {
	             // Only lowercase "aarch" matches, so an all-caps "AARCH64" matches no branch and
	             // stays UNKNOWN.
	             ret = ARCH_XX.AARCH64;
	         }
	         else if (arch.contains("86")) {
	             // For example "x86_64" contains both 86 and 64 and gives X86_64, while "x86" or
	             // "i686" gives X86.
	             if(arch.contains("64"))
	             {
	            	 ret = ARCH_XX.X86_64;
	             }
	             else
	             {
	            	 ret = ARCH_XX.X86;
	             }
	         }
	         else if (arch.contains("mips") || arch.contains("Mips") || arch.contains("MIPS")) { 
	        	 ret = ARCH_XX.MIPS;
	         }
	         return ret;
	    }
	
	/**
     * Check whether a version code belongs to the given arch.
     *  
     * @param version version code
     * @param arch architecture to match
     * 
     * @return true if the version code range matches the arch
     * */
	 public static boolean checkVersion(int version, ARCH_XX arch) {
	        boolean ret = false;
	        // Codes are split into bands by size: below 20000000 is ARM, then ARMv7 up to
	        // 29999999, AARCH64 up to 39999999, MIPS from 40000000 to 59999999, X86 up to 89999999
	        // and X86_64 up to 99999999. For example 25000000 is true only for ARMv7, 100000000 or
	        // more is false for every arch, and negative codes land in the ARM band.
	        if(version < 20000000)
	        {
	           if(arch.equals(ARCH_XX.ARM))
	           {
	              ret = true;	
	           }
	        }
	        else if(version < 30000000)
	        {
	           if(arch.equals(ARCH_XX.ARMv7))
	           {
	              ret = true;	
	           }
	        }
	        else if(version < 40000000)
	        {
	           if(arch.equals(ARCH_XX.AARCH64))
	           {
	              ret = true;	
	           }
	        }
	        else if(version < 60000000)
	        {
	           if(arch.equals(ARCH_XX.MIPS))
	           {
	              ret = true;	
	           }
	        }
	        else if(version < 90000000)
	        {
	           if(arch.equals(ARCH_XX.X86))
	           {
	              ret = true;	
	           }
	        }
	        else if(version < 100000000)
	        {
	           if(arch.equals(ARCH_XX.X86_64))
	           {
	              ret = true;	
	           }
	        }   
	        return ret;
	    }
	
	/**
     * to check whether file is an audio
     * 
     * @return boolean
     */
	public static boolean isAudio(File filepath, Context context) {
        boolean ret = false;
        String mimetype = null;
        Uri url = Uri.fromFile(filepath);
        // The extension is read from the file's URI string; when it is null the resource list is
        // skipped and only the content resolver decides.
        String ext = MimeTypeMap.getFileExtensionFromUrl(url.toString());
	       if(ext != null)
	       {
		   String[] audioExts = context.getResources().getStringArray(R.array.audio_ext);
		   // Matching against R.array.audio_ext is exact and case-sensitive, and the first hit
		   // builds a synthetic type: if the array holds "mp3", song.mp3 gives "audio/mp3".
		   for(String i : audioExts)
		   {
		      if(ext.equals(i))
		      {
			   mimetype = "audio/" + ext;
		           break;
		      }
		   }
	       }
	       if(mimetype == null)
	       {
		      // Fallback asks the content resolver for the file URI's type; a null answer leaves
		      // the result false.
		      mimetype = context.getContentResolver().getType(url);
	       }
	       if(mimetype != null)
	       {
		      ret = mimetype.startsWith("audio");
	       }
	    
        return ret;
    }
	
	/**
     * to check whether file is a video
     * 
     * @return boolean
     */
	public static boolean isVideo(File filepath, Context context) {
        boolean ret = false;
        String mimetype = null;
        Uri url = Uri.fromFile(filepath);
        String ext = MimeTypeMap.getFileExtensionFromUrl(url.toString());
        if(ext != null)
        {
		String[] videoExts = context.getResources().getStringArray(R.array.video_ext);
		for(String i :videoExts)
	        {
		    if(ext.equals(i))
		    {
				mimetype = "video/" + ext;
				break;
			}
		}
        }
        if(mimetype == null)
        {
    	    String[] mimeTypes = context.getResources().getStringArray(R.array.mime_types);
    	    mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    	    if(mimetype == null)
    	    {
    		   mimetype = context.getContentResolver().getType(url);
    	    }
    	    if(mimetype != null)
    	    {
    		    for(String i : mimeTypes)
    		    {
    		        if(mimetype.contains(i))
    		        {
					mimetype = "video/" + ext;
					break;	
    			}
    		}
       }
       }
       // Only a type starting with "video" counts, whichever stage produced it.
       if(mimetype != null)
       {
	      ret = mimetype.startsWith("video");
       }
       return ret;
    }
	
	/**
	 * to find whether directory exists
	 */
	public static boolean isDirectoryExists(File file) {
			boolean value = false;
				// A regular file at the path gives false here.
				if (file.exists() && file.isDirectory())
				{
					value = true;
			      }
		return value;
	}
	
	/**
	 * to find whether file exists
	 */
	public static boolean isFileExists(File file) {
		boolean value = false;
			// A directory at the path gives false here.
			if (file.exists() && file.isFile())
			{
				value  = true;
		}
	return value;
}
	
	/**
	 * Builds a borderless dialog from the exception_window layout, with the title and message in
	 * their two text views. Its button cancels the dialog, which also fires any cancel listener
	 * the caller sets.
	 */
	public static Dialog createExceptionWindow(final Context context, String title, String message, String button_txt) {
	   final Dialog d = new Dialog(context);
	   d.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   d.setContentView(R.layout.exception_window);
	   d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	   
	   TextView tv = (TextView) d.findViewById(R.id.tvew);
	   TextView tv_title = (TextView) d.findViewById(R.id.tvewtitle);
	   tv.setText(message);
	   tv_title.setText(title);
	   
	   Button btn = (Button) d.findViewById(R.id.btnev);
	   btn.setText(button_txt);
	   btn.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v)  {
     	      d.cancel();
		   }
	    });
	   
       return d;
	}
	
	/**
	 * Same dialog, but the button runs the caller's listener in place of cancelling, so the dialog
	 * stays open unless that listener closes it.
	 */
	public static Dialog createExceptionWindow(final Context context, String title, String message, String button_txt, View.OnClickListener listener) {
		   final Dialog d = new Dialog(context);
		   d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		   d.setContentView(R.layout.exception_window);
		   d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		   
		   TextView tv = (TextView) d.findViewById(R.id.tvew);
		   TextView tv_title = (TextView) d.findViewById(R.id.tvewtitle);
		   tv.setText(message);
		   tv_title.setText(title);
		   
		   Button btn = (Button) d.findViewById(R.id.btnev);
		   btn.setText(button_txt);
		   btn.setOnClickListener(listener);
		   
	       return d;
		}
	
	/**
	 * Recursively collects the files under root that isAudio accepts when type is "audio", or that
	 * isVideo accepts when it is "video". Any other type still walks the whole tree but adds
	 * nothing.
	 */
	public static List<File> listFilesofType(File root, String type, Context context) {
		List<File> filesofType = new ArrayList<File>();
	    File[] folders = root.listFiles();
	    // listFiles() returns null for unreadable directories
	    if(folders == null) {
	        return filesofType;
	    }
	    for(File f: folders){
	        if(f.isFile()){
	        	if(type.equals("audio")) {
			    	if(CannyFileUtils.isAudio(f, context)) {
				    	filesofType.add(f);
			    	}
			    } else if(type.equals("video")) {
			    	if(CannyFileUtils.isVideo(f, context)) {
				    	filesofType.add(f);
			    	}
			    }
	        } else if(f.isDirectory()){
	            // Results are depth-first: a subdirectory's files are inserted where that
	            // directory appears among its siblings in listFiles order.
	            filesofType.addAll(listFilesofType(f, type, context));
	        }
	    }
	    return filesofType;
	}
	
	/**
	 * Full-screen picker listing every music file. OK adds the checked songs to playlist id and,
	 * when mAdapter is given, reloads mList with that playlist's songs.
	 */
	public static Dialog createSongListWindow(final Context context, String title, final String id, final RecyclerView.Adapter<?> mAdapter, final CannyListView mList) {
		final Dialog d = new Dialog(context, android.R.style.Theme_Light);
		final List<Items> queue = new ArrayList<>();
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.setContentView(R.layout.select_list_window);
		
		Cursor cursor = CannyPlaylistUtils.listAllMusicFiles(context, false);
		final CannyListView listView = new CannyListView(context, ItemType.ALL, cursor); 
		// The cursor is closed as soon as the list is built, and later code reads only
		// listView.list.
		cursor.close();
		for (Items items : listView.list) {
			// Every row is made selectable so the user can check it.
			items.setSelectable(true);
		}
		// Row height is 40dp converted to pixels and truncated by the cast, e.g. 80 px at density
		// 2.0.
		CannyListViewAdapter listAdapter = new CannyListViewAdapter(context, listView, 
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics()));
		
		TextView tv = (TextView) d.findViewById(R.id.radiobtn_txt);
		tv.setText(title);
		
		ListView lv = (ListView) d.findViewById(R.id.lst_songs);
		lv.setAdapter(listAdapter);
		
		Button btnCancel = (Button) d.findViewById(R.id.rad_btncancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)  {
				// Clearing checks before cancelling leaves no selection set in listView.list.
				for(Items i : listView.list) {
					if(i.isChecked()) {
					   i.setChecked(false);
					}
				}
				d.cancel();
			}
		});
		
		Button btnOk = (Button) d.findViewById(R.id.rad_btnok);
		btnOk.setOnClickListener(new View.OnClickListener() {
		   public void onClick(View v) {
		      for(Items i : listView.list) {
			     if(i.isChecked()) {
				    queue.add(i);
				    i.setChecked(false);
			     }
			  }	 
		      // dismiss rather than cancel, so a cancel listener set on the dialog does not fire
		      // on OK.
		      d.dismiss(); 
		      for(Items i : queue) {
		    	  CannyPlaylistUtils.addSongtoPlaylist(context, i.getItem(), id);
		      }
		      // queue lives as long as the dialog and is shared by every OK click, so clearing it
		      // stops a later click from adding the same songs again.
		      queue.clear();
		      // mList is touched only when mAdapter is non-null, so a caller passing a null
		      // adapter never has mList used.
		      if(mAdapter != null) {
		    	  Cursor cursor = CannyPlaylistUtils.listMusicinPlaylist(context, id, false);
		    	  mList.updateCandyListView(context, CannyListView.ItemType.SONG, cursor);
		    	  cursor.close();
		    	  mAdapter.notifyDataSetChanged();
		      }
		   }
		});
		return d;
	}

	/**
	 * Long-press options of a library item: adds the song (ALL), or every song of the album or
	 * artist whose key is id, to the checked playlists. The "All" playlist is not offered.
	 */
	public static Dialog createOtherItemWindows(final Context context, TabLayout tabs, RecyclerView.Adapter<?> mAdapter, View reference, int height, final ItemType type, final String id, String title) {
		final Dialog d = new Dialog(context, android.R.style.Theme_Light);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		d.setContentView(R.layout.select_list_window);

		Cursor cursor = CannyPlaylistUtils.querySyncedCandyPlaylists(context);
		final CannyListView listView = new CannyListView(context, ItemType.PLAYLIST);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			// Each row keeps the playlist id as its item, and the OK handler later passes that id
			// to addSongtoPlaylist.
			if (!cursor.getString(cursor.getColumnIndex("name")).equals("All"))
				listView.list.add(listView.new Items(cursor.getString(cursor.getColumnIndex("name")), cursor.getString(cursor.getColumnIndex("id")), null, R.drawable.ic_playlist_art, true, false, true, false));
		}
		cursor.close();

		TextView tv = (TextView) d.findViewById(R.id.radiobtn_txt);
		tv.setText("Add to Playlist : " + title);
		ListView lv = (ListView) d.findViewById(R.id.lst_songs);
		// height is used directly as the row height in pixels, unlike the dip conversion in
		// createSongListWindow.
		lv.setAdapter(new CannyListViewAdapter(context, listView, height));

		d.findViewById(R.id.rad_btncancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No selection reset is needed because a new listView is built on every call.
				d.cancel();
			}
		});
		d.findViewById(R.id.rad_btnok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				d.dismiss();
				// A song adds itself; an album or artist adds each of its songs.
				List<String> songs = new ArrayList<>();
				if (type.equals(ItemType.ALL)) {
					songs.add(id);
				} else {
					// Any type other than ALL or ALBUM is treated as an artist key.
					Cursor c = type.equals(ItemType.ALBUM) ? CannyPlaylistUtils.listMusicinAlbum(context, id, false) : CannyPlaylistUtils.listMusicinArtist(context, id, false);
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
						songs.add(c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID)));
					c.close();
				}
				// Every song goes into every checked playlist: an album of 3 songs with 2
				// playlists checked makes 6 addSongtoPlaylist calls, and with none checked nothing
				// is written.
				for (Items i : listView.list) {
					if (i.isChecked()) {
						for (String s : songs)
							CannyPlaylistUtils.addSongtoPlaylist(context, s, i.getItem());
					}
				}
			}
		});
		return d;
	}
	 
}
