/*
 * Builds the custom notification that carries the playback controls and uses it to put the
 * playback service in the foreground. startServiceForeground shows a bare notification with no
 * track, built by getCandyNotification, and records in notifyFlag that it is up.
 * updateNotification later builds the full notification from a media store id, a file path or a
 * video URI and returns it without posting it. The play, previous and next buttons send broadcasts
 * with fixed action strings, and the play broadcast's "playState" extra names the state to switch
 * to. Tapping the notification opens CannyPlaybackActivity for audio or broadcasts a show-video
 * action for video.
 */
package nordavel.canny.mp;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import nordavel.canny.utils.CannyPlaylistUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class CannyPlaybackHandler {

    /**
     * Id under which startForeground shows the notification.
     */
    public static final int NOTIFY_ID = 202;
    /**
     * Set true once the foreground notification is up; the service can read or reset it through
     * the accessors at the end.
     */
    private boolean notifyFlag = false;

    /**
     * Returns null if any step throws, since the catch swallows the error; with a null songId it
     * skips the track lookup and the button wiring, leaving a layout with no track name and no
     * controls bound.
     */
    private Notification getCandyNotification(CannyPlaybackService mContext, String songId, boolean isPlaying) {

        Notification notification = null;
        try {

            RemoteViews rView = new RemoteViews(mContext.getPackageName(), R.layout.candy_notify_player);

            Intent playIntent = new Intent("com.example.CandyMediaPlayer.play");
            playIntent.setAction("com.example.CandyMediaPlayer.play");

            // If we have a song Id
            if (songId != null) {

                // Query the song
                Cursor song = CannyPlaylistUtils.getMusicDetails(mContext, songId);

                // Get song details
                song.moveToFirst();
                String songName = song.getString(song.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                Bitmap albumArt = CannyPlaylistUtils.getAlbumArt(mContext, song.getString(song.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)), false);
                song.close();

                // Set the track name
                rView.setTextViewText(R.id.notify_song, songName);

                // Set album art
                if (albumArt != null)
                    rView.setImageViewBitmap(R.id.notify_image, albumArt);
                else
                    rView.setImageViewResource(R.id.notify_image, R.drawable.ic_playlist_art);

                // Set button image and intent
                if (isPlaying) {

                    rView.setImageViewResource(R.id.notify_play, R.drawable.ic_pause_black_24dp);
                    // While playing, the button shows pause, so a tap asks to switch playState to
                    // false.
                    playIntent.putExtra("playState", false);
                } else {

                    rView.setImageViewResource(R.id.notify_play, R.drawable.ic_play_arrow_white_24dp);
                    playIntent.putExtra("playState", true);
                }
                PendingIntent pendingSwitchIntent;
                // Every PendingIntent here uses request code 0, and the system matches
                // PendingIntents by action and data but not extras, so FLAG_CANCEL_CURRENT makes a
                // new playState value take effect instead of an old intent being reused.
                pendingSwitchIntent = PendingIntent.getBroadcast(mContext, 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                rView.setOnClickPendingIntent(R.id.notify_play, pendingSwitchIntent);

                Intent prevIntent = new Intent("com.example.CandyMediaPlayer.prev");
                prevIntent.setAction("com.example.CandyMediaPlayer.prev");
                PendingIntent pendingPrevIntent;
                pendingPrevIntent = PendingIntent.getBroadcast(mContext, 0, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                rView.setOnClickPendingIntent(R.id.notify_prev, pendingPrevIntent);

                Intent nextIntent = new Intent("com.example.CandyMediaPlayer.next");
                nextIntent.setAction("com.example.CandyMediaPlayer.next");
                PendingIntent pendingNextIntent;
                pendingNextIntent = PendingIntent.getBroadcast(mContext, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                rView.setOnClickPendingIntent(R.id.notify_next, pendingNextIntent);
            }

            // On pressing the notification, launch the playback activity
            Intent intent = new Intent(mContext, CannyPlaybackActivity.class);
            // Flags of 0 let the system reuse a matching PendingIntent, which is enough here since
            // this intent carries no extras.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

            notification = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
                    .setContentIntent(contentIntent)
                    .setContent(rView)
                    .setPriority(Notification.PRIORITY_DEFAULT).build();
        } catch (Exception e) {
        }

        // Null tells startServiceForeground that the notification could not be built.
        return notification;
    }

    public boolean startServiceForeground(CannyPlaybackService mContext) {

        boolean success = false;

        // A null songId gives the bare notification, so the service can enter the foreground
        // before any track is known.
        Notification notification = getCandyNotification(mContext, null, false);
        // If building failed, the service is not made foreground, notifyFlag is left unchanged and
        // false is returned.
        if (notification != null) {
            mContext.startForeground(NOTIFY_ID, notification);
            notifyFlag = true;
            success = true;
        }
        return success;
    }

    /**
     * isSong and isVideo decide how songId is read: with both false it is a media store id, with
     * isSong it is the path or URI of an audio file, and with isVideo that of a video. scheme is
     * only checked in the isSong case, and isPaused picks the play button's icon and extra.
     */
    public Notification updateNotification(CannyPlaybackService mContext, String songId, boolean isPaused, boolean isSong, boolean isVideo, String scheme) {
        RemoteViews rView = new RemoteViews(mContext.getPackageName(), R.layout.candy_notify_player);

        Intent playIntent = new Intent("com.example.CandyMediaPlayer.play");
        playIntent.setAction("com.example.CandyMediaPlayer.play");

        Bitmap albumArt = null;
        String songName;
        // Art is tried in order: the picture embedded in the file, then the album art found by
        // album key, then the placeholder set further down.
        if (!isSong && !isVideo) {

            Cursor song = CannyPlaylistUtils.getMusicDetails(mContext, songId);

            // Getting attribute values. A song no longer in the media store has no row, and shows
            // with no name and the placeholder image.
            songName = null;
            if (song.moveToFirst()) {
                songName = song.getString(song.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                // The DATA column holds the file path, which the retriever opens to read any
                // embedded picture.
                mmr.setDataSource(song.getString(song.getColumnIndex(MediaStore.Audio.Media.DATA)));
                byte[] art_b = mmr.getEmbeddedPicture();
                try {
                    mmr.release();
                } catch (IOException e) {
                }
                // decodeStream returns null for bytes it cannot decode, which sends the code on to
                // the album key lookup.
                if (art_b != null)
                    albumArt = BitmapFactory.decodeStream(new ByteArrayInputStream(art_b));
                if (albumArt == null)
                    albumArt = CannyPlaylistUtils.getAlbumArt(mContext, song.getString(song.getColumnIndex(MediaStore.Audio.Media.ALBUM_KEY)), false);
            }
            song.close();
        } else if (isSong) {

            // The name is the text after the last slash, e.g. "/sdcard/Music/a.mp3" gives "a.mp3";
            // with no slash, lastIndexOf gives -1 and the whole string is kept.
            songName = songId.substring(songId.lastIndexOf("/") + 1);

            // Only a scheme containing "file" is opened for embedded art; any other scheme keeps
            // albumArt null and gets the placeholder.
            if (scheme.contains("file")) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(songId);
                byte[] art_b = mmr.getEmbeddedPicture();
                try {
                    mmr.release();
                } catch (IOException e) {
                }
                if (art_b != null)
                    albumArt = BitmapFactory.decodeStream(new ByteArrayInputStream(art_b));
            }
        } else
            songName = songId.substring(songId.lastIndexOf("/") + 1);

        rView.setTextViewText(R.id.notify_song, songName);
        if (albumArt != null)
            rView.setImageViewBitmap(R.id.notify_image, albumArt);
        else
            rView.setImageViewResource(R.id.notify_image, R.drawable.ic_playlist_art);

        // Set button image and intent
        if (isPaused) {

            rView.setImageViewResource(R.id.notify_play, R.drawable.ic_play_arrow_white_24dp);
            // The playState extra is the opposite of isPaused, telling the receiver which state
            // to switch to.
            playIntent.putExtra("playState", false);
        } else {

            rView.setImageViewResource(R.id.notify_play, R.drawable.ic_pause_black_24dp);
            playIntent.putExtra("playState", true);
        }
        PendingIntent pendingPlayIntent;
        // Cancelling the previous play PendingIntent makes the button carry the playState set just
        // above rather than an older one.
        pendingPlayIntent = PendingIntent.getBroadcast(mContext, 0, playIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        rView.setOnClickPendingIntent(R.id.notify_play, pendingPlayIntent);

        Intent prevIntent = new Intent("com.example.CandyMediaPlayer.prev");
        prevIntent.setAction("com.example.CandyMediaPlayer.prev");
        PendingIntent pendingPrevIntent;
        pendingPrevIntent = PendingIntent.getBroadcast(mContext, 0, prevIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        rView.setOnClickPendingIntent(R.id.notify_prev, pendingPrevIntent);

        Intent nextIntent = new Intent("com.example.CandyMediaPlayer.next");
        nextIntent.setAction("com.example.CandyMediaPlayer.next");
        PendingIntent pendingNextIntent;
        pendingNextIntent = PendingIntent.getBroadcast(mContext, 0, nextIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        rView.setOnClickPendingIntent(R.id.notify_next, pendingNextIntent);

        // For Audio Player Activity
        PendingIntent contentIntent;
        // Audio opens the playback activity directly, while video sends a broadcast to whichever
        // receiver handles the show-video action.
        if (!isVideo) {
            Intent intent = new Intent(mContext, CannyPlaybackActivity.class);
            contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
        } else {
            Intent showIntent = new Intent("com.example.CandyMediaPlayer.showvideo");
            showIntent.setAction("com.example.CandyMediaPlayer.showvideo");
            contentIntent = PendingIntent.getBroadcast(mContext, 0, showIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_play_circle_outline_black_24dp)
                .setContentIntent(contentIntent)
                .setContent(rView).build();
    }

    /**
     * Apart from startServiceForeground, this is the only writer of notifyFlag.
     */
    public void setNotificationFlag(boolean nFlag) {
        notifyFlag = nFlag;
    }

    public boolean getNotificationFlag() {
        return notifyFlag;
    }
}
