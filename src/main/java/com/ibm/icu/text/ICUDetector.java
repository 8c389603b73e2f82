/*
 * Detects a file's character encoding off the calling thread and reports it through a callback.
 * findCharset gives each request its own detector and thread, so concurrent requests share no
 * detector state; the worker reads the file into the detector, closes the stream, then notifies
 * the observer.
 */
package com.ibm.icu.text;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

// adaptor of ICU charset detector; runs detection on a background thread.
public class ICUDetector {
    /**
     * Invoked on the worker thread started by findCharset, not the caller's thread; the match is
     * null when reading failed.
     */
    public interface DetectionObserver {
        public void notifyCharsetDetection(File file, CharsetMatch result);
    }

    public void findCharset(File f, DetectionObserver notify) {
        DetectorThread detector = new DetectorThread(f, notify, new CharsetDetector());
        new Thread(detector).start();
    }

    public class DetectorThread implements Runnable {
        File mFile;
        DetectionObserver mObs;
        CharsetDetector mDet;

        public DetectorThread(File f, DetectionObserver obs, CharsetDetector det) {
            this.mFile = f;
            this.mObs = obs;
            this.mDet = det;
        }

        @Override
        public void run() {
            CharsetMatch ret = null;
            InputStream is = null;
            try {
                // CharsetDetector.setText needs mark and reset, which a FileInputStream lacks.
                is = new BufferedInputStream(new FileInputStream(mFile));
                mDet.setText(is);
                ret = mDet.detect();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("Candy-MediaPlayer", "ICU Detector detection fails.");
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                        // nothing more to do if closing fails
                    }
                }
            }

            // Placed after the finally block so the observer hears back even when opening or
            // reading throws IOException, receiving null then.
            mObs.notifyCharsetDetection(mFile, ret);
        }
    }
}
