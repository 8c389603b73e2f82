/*
 * Runs a background thread that repeatedly takes the next subtitle text and timing from the
 * playback service or, when one is loaded, an external parser. The thread posts subtitleUpdater to
 * the render handler and blocks until signalRender confirms the UI has drawn it. Each cue is shown
 * and then cleared, and the thread sleeps while no subtitle is available. gotExternalSubtitles and
 * removeExternalSubtitles wake it to re-query. terminateSubtitleThread stops the loop and waits
 * for the thread to exit.
 */
package nordavel.canny.mp;

import nordavel.canny.utils.CannyExtSubtitleParser;

public class CannySubtitleDecoder
{
	private Thread decoder;

	protected CannyPlaybackService mService;
	protected CannyExtSubtitleParser mParser;

	/**
	 * isSubRender is cleared only by terminateSubtitleThread; isRendered is the handshake flag
	 * between waitRender and signalRender.
	 */
	private boolean isSubRender = false, isRendered = true;
	public boolean alive = false;

	private Object waitTerm = new Object(), waitExtSubs = new Object(), syncRender = new Object();

	public StringBuffer mSubtitleText;

	public CannySubtitleDecoder(CannyPlaybackService service, CannyExtSubtitleParser p)
	{
		mService = service;
		mSubtitleText = new StringBuffer();
		mParser = p;
	}

	public void runDecoder()
	{
		decoder = new Thread(new Runnable()
		{
			double time[];

			@Override
			public void run() {
				// alive is set under waitTerm, so terminateSubtitleThread either sees it set or
				// finds the thread already finished.
				synchronized(waitTerm) {
					alive = true;
					isSubRender = true;
				}

				while(true) {

					mSubtitleText.setLength(0);
					if(!mParser.isExist)
						time = mService.getSubtitle(mSubtitleText);
					else
						time = mParser.getSubtitle(mSubtitleText, ((double) mService.mAudioClock / mService.getClockRate()) * 100);

					// A negative start time means nothing is available. The display is cleared and
					// the thread sleeps until a source change or termination notifies waitExtSubs.
					if(time[0] < 0) {
						mSubtitleText.setLength(0);
						mService.subtitleRenderHandler.post(mService.subtitleUpdater); // render & signal

						try {
							synchronized(waitExtSubs) {
								if(isSubRender)
									waitExtSubs.wait();
								if(!isSubRender)
									break;
							}
							continue;
						} catch(InterruptedException e) {
							e.printStackTrace();
						}
					}

					// A negative wait result skips the display period; the text is cleared and the
					// loop fetches the next subtitle.
					if (mService.renderSubtitleWait(time[0], time[1]) >= 0) {
						isRendered = false;
						mService.subtitleRenderHandler.post(mService.subtitleUpdater);
						waitRender();
						mService.clearSubtitleWait();
					} else {
						mSubtitleText.setLength(0);
						isRendered = false;

						// to clear previous post if any and to show based on timeout strictly.
						mService.subtitleRenderHandler.removeCallbacks(mService.subtitleUpdater);
						mService.subtitleRenderHandler.post(mService.subtitleUpdater);
						waitRender();

						continue;
					}

					// After the subtitle's display interval, an empty text is rendered to remove
					// it.
					mSubtitleText.setLength(0);
					isRendered = false;
					mService.subtitleRenderHandler.post(mService.subtitleUpdater);
					waitRender();
				}

				synchronized(waitTerm) {
					waitTerm.notify();
					alive = false;
				}
			}
		});
		decoder.start();
	}

	private void waitRender()
	{
		synchronized(syncRender)
		{
			// Testing isRendered under the same lock as signalRender means a signal that arrives
			// before this wait is not lost.
			if(!isRendered) {
				try {
					syncRender.wait();
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void signalRender()
	{
		synchronized(syncRender)
		{
			isRendered = true;
			syncRender.notify();
		}
	}

	/**
	 * The order matters: abort the parser, wake a thread idling on waitExtSubs so it breaks out,
	 * then block until the thread's final notify on waitTerm.
	 */
	public void terminateSubtitleThread()
	{
		mParser.requestAbort();
		synchronized(waitExtSubs) {
			if(isSubRender) {
				isSubRender = false;
				waitExtSubs.notify();
			}
		}
		synchronized(waitTerm) {
			if(alive) {
				try {
					waitTerm.wait();
					mService.subtitleRenderHandler.removeCallbacks(mService.subtitleUpdater);
				} catch(InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void gotExternalSubtitles()
	{
		if(alive) {
			// The notify makes an idle thread re-query so it picks up the new source.
			mService.supportExternalSubtitle(1);
			synchronized(waitExtSubs) {
				if (isSubRender)
					waitExtSubs.notify();
			}
		}
	}

	public void removeExternalSubtitles()
	{
		if(alive) {
			mService.supportExternalSubtitle(0);
			synchronized(waitExtSubs) {
				if (isSubRender)
					waitExtSubs.notify();
			}
		}
	}
}
