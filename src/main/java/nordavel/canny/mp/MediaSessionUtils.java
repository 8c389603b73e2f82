/*
 * Translates the playback service's current-file fields into media-session data and routes session
 * transport commands back to the service. updateMetadata and updateMediaSession only build Builder
 * objects, reading the service's currentFileType, currentFileId, currentFileName and isPaused.
 * MediaSessionCallback receives the play, pause and skip requests that the session delivers.
 * Skipping applies only to the list-backed types PLAYLIST, ALBUM and ALL; any other type ignores
 * it.
 */
package nordavel.canny.mp;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import nordavel.canny.mpguis.CannyListView;
import nordavel.canny.utils.CannyPlaylistUtils;

public class MediaSessionUtils {
	CannyPlaybackService mService;
	MediaSessionCallback callback;
	
	MediaSessionUtils(CannyPlaybackService context) {
		mService = context;
		callback = new MediaSessionCallback();
	}

	/**
	 * For list-backed types, the title and album art are looked up in the media store by
	 * currentFileId. Any other type uses currentFileName as the title, and a null type yields an
	 * empty builder.
	 */
	public MediaMetadataCompat.Builder updateMetadata() {
		MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
		if(mService.currentFileType != null) {
			if(mService.currentFileType.equals(CannyListView.ItemType.PLAYLIST) ||
					mService.currentFileType.equals(CannyListView.ItemType.ALBUM) ||
					mService.currentFileType.equals(CannyListView.ItemType.ALL)) {
				Cursor song = CannyPlaylistUtils.getMusicDetails(mService, mService.currentFileId);
				// Only the first row of the lookup is read. A song no longer in the media store has
				// none, and yields an empty builder.
				if (!song.moveToFirst()) {
					song.close();
					return builder;
				}
				String songName = song.getString(song.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME)); 
				// The art is found by the song's album key, and the cursor is closed only after
				// both columns have been read.
				Bitmap albumArt = CannyPlaylistUtils.getAlbumArt(mService, song.getString(song.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM_KEY)), false);
				song.close();
				builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, songName);
				// When there is no art, the key is left unset rather than storing null.
				if(albumArt != null)
					builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, albumArt);
			}
			else {
				builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mService.currentFileName);
			}
		}
		return builder;
	}
	
    /**
     * Both states report an unknown position and a speed of 0 and enable the same three actions;
     * only the state constant changes with isPaused.
     */
    public PlaybackStateCompat.Builder updateMediaSession() {
    	PlaybackStateCompat.Builder pb;
    	if(mService.isPaused) {
    		pb = new PlaybackStateCompat.Builder()
        	.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
    		.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
    	}
    	else {
    		pb = new PlaybackStateCompat.Builder()
        	.setState(PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 0)
    		.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);
    	}
    	return pb;
	}
	
    /**
     * Instances are created only by the enclosing MediaSessionUtils, whose constructor keeps one
     * in callback.
     */
    final class MediaSessionCallback extends MediaSessionCompat.Callback {
    	private MediaSessionCallback() {
    	}

    	@Override
	    public void onPlay() {
    	    super.onPlay();
    	    // pauseCurrentFile takes whether to pause, so play passes false and pause passes true.
    	    mService.pauseCurrentFile(false);
    	}

    	@Override
    	public void onPause() {
    	    super.onPause();
    	    mService.pauseCurrentFile(true);
    	}
    	
    	@Override
    	public void onSkipToNext() {
    	    super.onSkipToNext();
		if(mService.currentFileType != null) {
			if(mService.currentFileType.equals(CannyListView.ItemType.PLAYLIST) ||
			   		mService.currentFileType.equals(CannyListView.ItemType.ALBUM) ||
			   		mService.currentFileType.equals(CannyListView.ItemType.ALL)) {
    	    	// After moving on, a paused player is resumed, so skipping while paused starts the
    	    	// new song playing.
    	    	mService.gotoNextSong();
    	    	if(mService.isPaused)
    	    		mService.pauseCurrentFile(false);
		    }
    	   }
   		}
    	
    	@Override
    	public void onSkipToPrevious() {
    	    super.onSkipToPrevious();
		if(mService.currentFileType != null) {
			if(mService.currentFileType.equals(CannyListView.ItemType.PLAYLIST) ||
    	    	mService.currentFileType.equals(CannyListView.ItemType.ALBUM) ||
    	    	mService.currentFileType.equals(CannyListView.ItemType.ALL)) {
    	    	mService.gotoPrevSong();
    	    	if(mService.isPaused)
    	    		mService.pauseCurrentFile(false);
    	    	}
    	   }
   		}
    	
    	@Override
    	public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
    	    // Media button intents get the default handling, which dispatches them to the play,
    	    // pause and skip methods above.
    	    return super.onMediaButtonEvent(mediaButtonEvent);
    	}
    }
}
