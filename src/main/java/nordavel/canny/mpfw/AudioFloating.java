/*
 * Drives the floating audio window for the playback service. It binds the title, art, play, seek
 * and close views, takes current-song updates from a broadcast, and runs a background loop that
 * moves the seek bar from the service's audio clock every 500 ms. The receiver stores the song
 * fields, posts mServiceTabUpdate to mHandler to refresh the views, and wakes the loop through
 * seekbarMonitor. That monitor guards the seek flags shared by the loop, the seek bar listener and
 * the receiver. startSeekBarUpdate launches a loop thread, and closeSeekBarUpdate asks it to stop
 * and then waits on seekbarExit until it has.
 */
package nordavel.canny.mpfw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import nordavel.canny.mp.CannyPlaybackService;
import nordavel.canny.mp.R;
import nordavel.canny.mpguis.CannyListView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioFloating {

	CannyPlaybackService context;
	Handler mHandler;
	FloatWindow audioWindow;
	TextView floatSong;
	ImageView albumArt;
	ImageButton playButton;
	SeekBar seekBar;
	ImageButton closeButton;
	String mServiceTabName, mServiceTabSong, prevServiceTabSong = "", mServiceTabPlist;
	CannyListView.ItemType mServiceTabType;
	String scheme = null;
	boolean pause = false, isSeek = false, setSeek = false, seekComp = false;
	Object seekbarMonitor = new Object(), seekbarExit = new Object();
	/**
	 * clockRate starts at Integer.MAX_VALUE and duration at 0, so a drag before the first poll
	 * computes a seek target of 0.
	 */
	int clockRate = Integer.MAX_VALUE, duration = 0, seekPos = 0, seekmax = 0, progress = 0;
	boolean startSeek = true, isSeekTouched = false;

	public AudioFloating(CannyPlaybackService service, FloatWindow window) {
		context = service;
		audioWindow = window;
		// The handler is created on the constructing thread, so posted work runs on that thread's
		// looper.
		mHandler = new Handler();
		floatSong = (TextView) audioWindow.findViewById(R.id.float_audio_song);
		albumArt = (ImageView) audioWindow.findViewById(R.id.float_audio_image);
		playButton = (ImageButton) audioWindow.findViewById(R.id.float_audio_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// pause mirrors the service's last reported state, and the tap asks for the
				// opposite.
				if(pause) {
					context.pauseCurrentFile(false);
				}
				else {
					context.pauseCurrentFile(true);
				}
			}
		});
		seekBar = (SeekBar) audioWindow.findViewById(R.id.float_audio_seek_audio_bar);
		// 1000 is only the initial range; each poll resets the maximum to duration*clockRate.
		seekBar.setMax(1000);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			int position = 0;
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean isUser) {
				if(isUser) {
					synchronized (seekbarMonitor) {
						isSeekTouched = true;
						position = progress;
					}
					// Scales the bar position to clock units. Once a poll has set the max to
					// duration*clockRate, this reduces to the position itself: position 500 with
					// max 200000, duration 200 and rate 1000 gives 500.
					Double len = (double)position*duration*clockRate/bar.getMax();
					context.seekpos(len.intValue(), false);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}
			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				Double len = (double)position*duration*clockRate/bar.getMax();
				context.seekpos(len.intValue(), true);
				// Setting isSeek and notifying resumes polling even while playback is paused.
				// Clearing isSeekTouched lets the poll overwrite the bar again.
				synchronized (seekbarMonitor) {
					isSeek = true;
					isSeekTouched = false;
					seekbarMonitor.notify();
				}
			}
		});

		closeButton = (ImageButton) window.findViewById(R.id.float_audio_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When bound, the current file is stopped and the service's default intent is
				// submitted for playback. Otherwise the service is closed and released.
				if(context.isBinded) {
					context.stopCurrentFile();
					Intent mIntent = context.getDefaultActiveIntent();
					context.submitIntentPlay(mIntent);
				}
				else {
					context.closeService();
					context.releaseService();
				}
			}
		});
	}

	public BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only broadcasts carrying a song are handled. The type is read as an ordinal of
			// ItemType, defaulting to its first constant, and a missing scheme becomes "others",
			// which never loads embedded art.
			if(intent.hasExtra("service_tab_song")) {
				mServiceTabName = intent.getStringExtra("service_tab_name");
				mServiceTabSong = intent.getStringExtra("service_tab_song");
				mServiceTabPlist = intent.getStringExtra("service_tab_plistid");
				mServiceTabType = CannyListView.ItemType.values()[intent.getIntExtra("service_tab_type", 0)];
				pause = intent.getBooleanExtra("service_is_pause", false);
				scheme = intent.getStringExtra("scheme");
				if(scheme == null)
					scheme = "others";
				// setSeek lets the loop make one pass even while paused, so the bar shows the new
				// song's position.
				synchronized (seekbarMonitor) {
					isSeek = true;
					setSeek = true;
					startSeek = false;
					seekbarMonitor.notify();
				}
				mHandler.post(mServiceTabUpdate);
			}
		}
	};

	/**
	 * Posted to mHandler, so run executes on the handler's thread rather than as a thread of its
	 * own. For SONG items, title and art are reloaded only when the song path changes, while the
	 * play icon follows pause on every update.
	 */
	Thread mServiceTabUpdate = new Thread(new Runnable() {
		public void run() {
			synchronized (this) {
				if(mServiceTabType.equals(CannyListView.ItemType.SONG)) {
					if(!prevServiceTabSong.equals(mServiceTabSong)) {
						floatSong.setText(mServiceTabName);
						Bitmap art = null;
						prevServiceTabSong = new String(mServiceTabSong);
						if(scheme != null)
							if(scheme.contains("file")) {
								// Embedded art is read only for sources whose scheme contains
								// "file", using the song string as the data path. When there is no
								// picture, the placeholder drawable is shown.
								MediaMetadataRetriever mmr = new MediaMetadataRetriever();
								mmr.setDataSource(mServiceTabSong);
								byte[] art_b = mmr.getEmbeddedPicture();
								try {
									mmr.release();
								} catch (IOException e) {
								}
								if(art_b != null) {
									InputStream is = new ByteArrayInputStream(art_b);
									art = BitmapFactory.decodeStream(is);
								}
							}
						if(art != null)
							albumArt.setImageBitmap(art);
						else
							albumArt.setImageResource(R.drawable.ic_playlist_art);
					}
					if(pause)
						playButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
					else
						playButton.setImageResource(R.drawable.ic_pause_black_24dp);
				}
			}
		}
	});

	public void startSeekBarUpdate() {
		synchronized (seekbarMonitor) {
			// startSeek makes the new loop wait on its first pass until a broadcast or a seek
			// release notifies it.
			startSeek = true;
			Thread mSeekBarUpdate = new Thread(new SeekBarRunnable());
			mSeekBarUpdate.start();
		}
	}

	public void closeSeekBarUpdate() {
		synchronized (seekbarMonitor) {
			seekComp = true;
			seekbarMonitor.notify();
		}
		synchronized (seekbarExit) {
			// The flag is checked while holding seekbarExit, which the loop also holds when it
			// clears the flag and notifies. A loop that has already exited is therefore not waited
			// for.
			if(seekComp)
				try {
					seekbarExit.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		// The flags are reset afterwards so the next startSeekBarUpdate begins from their initial
		// values.
		seekComp = false;
		isSeek = false;
		setSeek = false;
		startSeek = false;
		isSeekTouched = false;
	}

	private class SeekBarRunnable implements Runnable {
		public void run() {
			while (true) {
				synchronized (seekbarMonitor) {
					// The loop waits on the monitor while paused with no pending refresh, or on
					// its first pass after a start. startSeek is cleared so later passes do not
					// wait for that reason.
					if((pause && !setSeek) || startSeek) {
						if(!seekComp) {
							try {
								startSeek = false;
								seekbarMonitor.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					// A pending video_float_bind is handled once: the service is marked to restore
					// and asked to broadcast its current song.
					if(context.video_float_bind) {
						context.toRestore = true;
						context.localBroadcastCurrentSong();
						context.video_float_bind = false;
					}
					setSeek = false;
					// The loop ends when no seek is active or a close was requested, and it then
					// signals seekbarExit.
					if(!isSeek || seekComp)
						break;
					clockRate = context.getClockRate();
					int ci = context.mAudioClock;
					duration = (int) context.duration_current;
					// While the user is dragging, the poll leaves the bar alone.
					if(!isSeekTouched) {
						seekPos = ci;
						// The bar's range becomes duration*clockRate and its progress the clock
						// value ci. For example, ci 50000, duration 200 and rate 1000 give max
						// 200000 and progress 50000. With duration 0 the ratio is NaN, and
						// progress becomes 0.
						seekmax = (duration*clockRate);
						Double p = ((double)ci / (duration*clockRate)) * seekmax;
						int pi = p.intValue();
						progress = pi;
						if(seekmax != seekBar.getMax())
							seekBar.setMax(seekmax);
						seekBar.setProgress(pi);
					}
				}
				try {
					// Sleeping outside the monitor lets the receiver and listeners take it between
					// polls.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			synchronized (seekbarExit) {
				seekComp = false;
				seekbarExit.notify();
			}
		}
	}
}
