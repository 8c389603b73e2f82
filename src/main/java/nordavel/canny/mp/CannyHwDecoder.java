/*
 * Sets up an Android MediaCodec video decoder for a file and starts the playback service's decode
 * loop on its own thread. CandyHwDecoderInit asks the service for the stream's format name and
 * resolution, maps the name to a MIME type, and creates the MediaFormat and decoder.
 * CandyHwDecoderStart reads isHwDecoderExists, so Init must run first for the loop to get flag 1.
 * Start then blocks the calling thread on hwDecoderMonitor until another thread notifies it.
 */
package nordavel.canny.mp;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;

@SuppressWarnings({ "deprecation", "unused" })
public class CannyHwDecoder {
    File mSourceFile = null;
    String file_name = null;
    private boolean isHwDecoderExists = false;
    public MediaCodec decoder = null;
    public MediaFormat format = null;
    int hw_decoder_ready = 0;
    CannyPlaybackService service;
    public boolean error_critical = false;
    Object  hwDecoderMonitor = new Object();
    public CannyHwDecoder(String filename)
    {
    	this.file_name = filename;
    	mSourceFile = new File(filename);
    }
    
    // The service writes the format name into sb; width_height[0] is the width and width_height[1]
    // the height passed to createVideoFormat.
    public boolean CandyHwDecoderInit(CannyPlaybackService service) throws IOException, RuntimeException 
    {
    	StringBuffer sb = new StringBuffer(10);
    	service.getVideoStreamFormat(sb);
    	String mime = getMimefromFormat(sb.toString());
    	int width_height[] = service.candyGetVideoRes();
    	format = MediaFormat.createVideoFormat(mime, width_height[0], width_height[1]);
    	// createDecoderByType throws IOException when no codec exists for the MIME type, and that
    	// exception leaves this method through its throws clause.
    	decoder = MediaCodec.createDecoderByType(mime);
    	if(decoder != null)
    	    isHwDecoderExists = true;
    	else
    		error_critical = true;
    	
    	return isHwDecoderExists;
    }
    public boolean isCandyHwDecoderExists()
    {
    	return isHwDecoderExists;
    }
	// Upper-cases the name and checks substrings in a fixed order, so the first match wins. For
	// example "vp9" gives VP9 and "MPEG4 AVC" gives AVC, because the AVC check runs before MP4. An
	// unmatched name such as "theora" gives "video/theora" in its original case.
	private String getMimefromFormat(String format)
    {
    	String mime;
    	String newformat = format.toUpperCase();
    	
    		if(newformat.contains("VP8"))
    			mime = MediaFormat.MIMETYPE_VIDEO_VP8;
    		else
        	if(newformat.contains("VP9"))
        		mime = MediaFormat.MIMETYPE_VIDEO_VP9;
    		else
    		   if(newformat.contains("H.264") || newformat.contains("H264") || newformat.contains("AVC"))
    			   mime = MediaFormat.MIMETYPE_VIDEO_AVC;
    		else
    			if(newformat.contains("HEVC") || newformat.contains("H.265") || newformat.contains("H265"))
    			   mime = MediaFormat.MIMETYPE_VIDEO_HEVC;
    		else
    			if(newformat.contains("MP4") || newformat.contains("MPEG4") || newformat.contains("MP4V"))
     			   mime = MediaFormat.MIMETYPE_VIDEO_MPEG4;
    		else
    			if(newformat.contains("H263") || newformat.contains("H.263")|| newformat.contains("3GPP"))
    			   mime = MediaFormat.MIMETYPE_VIDEO_H263;
    		else
    			   mime = "video/" + format;
    	return mime;
    	
    }
    // Passes 1 to the loop when a decoder was created and 0 otherwise. The caller then blocks on
    // hwDecoderMonitor while hw_decoder_ready is 0.
    @SuppressLint("InlinedApi")
    public void CandyHwDecoderStart(CannyPlaybackService context) throws InterruptedException
    {
    	int flag;
    	if(isHwDecoderExists)
    		flag = 1;
    	else
    		flag = 0;
    	
        // service is stored before the thread starts, so it is already set when the loop runs.
        service = context;
    	 Thread hwdecoder_thread = new Thread(new Runnable() {
		@Override
		public void run() {
		    context.HwDecoderLoop(flag);
	    	}
	    });
    	hwdecoder_thread.start();
        // The flag check and the wait share one synchronized block, so a notify cannot fall
        // between them as long as the notifier sets hw_decoder_ready while holding
        // hwDecoderMonitor.
        synchronized (hwDecoderMonitor) {
            if (hw_decoder_ready == 0) {
                hwDecoderMonitor.wait();
            }
        }
    }
}
