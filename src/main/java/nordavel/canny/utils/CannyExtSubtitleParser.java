/*
 * Loads an SRT subtitle file into a TreeMap keyed by start time and serves captions by playback
 * position. getSubtitlefromFile accepts only an .srt extension and lets ICUDetector pick the
 * charset. In the detector's callback it runs ParseSRT with that charset, then calls
 * gotExternalSubtitles on the service's csd once parsing has finished. Times are held in
 * hundredths of a second, as getTimems computes them, and getSubtitle answers lookups until
 * requestAbort is called.
 */
package nordavel.canny.utils;

import nordavel.canny.mp.CannyPlaybackService;

import com.ibm.icu.text.CharsetMatch;
import com.ibm.icu.text.ICUDetector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.TreeMap;

public class CannyExtSubtitleParser {

    private CannyPlaybackService mService;
    /**
     * Keyed by start time in hundredths of a second, so ceilingKey lookups follow playback order.
     */
    private TreeMap<Long, Subtitle> subtitleList;
    private ICUDetector detector;
    public boolean isExist = false;
    private boolean abort_request = false;
    /**
     * Overwritten with the detected charset name on each successful detection.
     */
    String txtEncoding = "UTF-8";

    public class Subtitle {
        public String caption;
        public long start_time;
        public long end_time;
    }

    public CannyExtSubtitleParser(CannyPlaybackService service) {
        mService = service;
        subtitleList = new TreeMap<>();
        detector = new ICUDetector();
    }

    public void getSubtitlefromFile(String filename) {

        // Cleared before any checks, so a non-SRT name or a missing file leaves no subtitles
        // loaded.
        isExist = false;
        subtitleList.clear();
        if (filename.substring(filename.lastIndexOf('.')+1).equalsIgnoreCase("SRT")) {
            File f = new File(filename);
            if (f.exists()) {
                // Parsing happens inside the detection callback, and nothing is read when no
                // charset match is reported.
                detector.findCharset(f, new ICUDetector.DetectionObserver() {
                    @Override
                    public void notifyCharsetDetection(File file, CharsetMatch charset) {
                        if (charset != null) {
                            try {
                                txtEncoding = charset.getName();
                                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                                        charset.getName()));
                                ParseSRT(br);
                                br.close();
                                if (isExist) {
                                    mService.csd.gotExternalSubtitles();
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

            }
        }
    }

    void ParseSRT(BufferedReader br) throws IOException{
        String l;
        StringBuffer line = new StringBuffer();
        StringBuffer start = new StringBuffer();
        StringBuffer end = new StringBuffer();
        // Leading blank lines are skipped so the first block's index line starts the loop.
        l = br.readLine();
        while (l != null) {
            if ((l.length()) != 0) break;
            l = br.readLine();
        }
        if (l != null) {
            line.setLength(0);
            line.append(l.trim());
        }
        while (l != null) {
            boolean allGood = true;
            if (line.length() == 0) {
                l = br.readLine();
                line.setLength(0);
                if (l != null) {
                    line.append(l.trim());
                }
                continue;
            }
            // The index line is not kept; the next line read is taken as the time line.
            try {
                Integer.parseInt(line.toString());
            } catch(NumberFormatException e) {
            }
            if (allGood) {
                line.setLength(0);
                if ((l = br.readLine()) == null) break;
                line.append(l.trim());
                if (line != null) {
                    int len = line.length();
                    // The first and last 12 characters are the two timestamps. For example,
                    // 00:00:01,000 --> 00:00:04,500 gives 00:00:01,000 and 00:00:04,500.
                    if (len > 12) {
                        Subtitle s = new Subtitle();
                        start.setLength(0);
                        end.setLength(0);
                        start.append(line.substring(0,12));
                        end.append(line.substring(len - 12,len));
                        long sl = getTimems(start);
                        long el = getTimems(end);
                        s.start_time = sl ;
                        // In the same units as start_time.
                        s.end_time = el;
                        // An entry is stored only when both timestamps parse.
                        if (sl >= 0 && el >=0) {
                            long key;
                            StringBuffer text = new StringBuffer("");
                            line.setLength(0);
                            String str = br.readLine();
                            // a file may end on its time line
                            if (str == null) break;
                            str = str.trim();
                            String strf = new String(str.getBytes());
                            line.append(strf);
                            // Each caption line gains a trailing newline, until a blank line or
                            // the end of the file ends the block.
                            while (line.length() != 0) {
                                text.append(line + "\n");
                                line.setLength(0);
                                String str1 = br.readLine();
                                // the last caption may end at the end of the file
                                if (str1 == null) break;
                                str1 = str1.trim();
                                String strf1 = new String(str1.getBytes());
                                line.append(strf1);
                            }
                            s.caption = text.toString();
                            key = s.start_time;
                            // Equal start times would overwrite each other, so the key is bumped
                            // by one until it is free. For example, two captions at 6234 land at
                            // 6234 and 6235, while start_time stays 6234.
                            while(subtitleList.containsKey(key))
                                key++;
                            subtitleList.put(key, s);
                        }
                    }
                }
            }
            // Skips to the next non-blank line, which the loop then treats as an index line.
            do {
                l = br.readLine();
            } while (l != null && l.length() == 0);
            if (l == null) break;
            line.setLength(0);
            line.append(l.trim());
        }
        // Set once the file has been read to the end, whether or not any entry was stored.
        isExist = true;
    }

     /**
      * Reads HH:MM:SS,mmm by fixed positions and returns hundredths of a second. For example,
      * 00:01:02,345 gives (60+2)*1000+345 = 62345, which divided by 10 is 6234. Any non-numeric
      * field gives -1.
      */
     long getTimems(StringBuffer time) {
         long ret = 0;
         StringBuffer part = new StringBuffer();
         try {
             part.setLength(0);
             part.append(time.substring(0, 2));
             long t = Integer.parseInt(part.toString());
             ret += t * 60 * 60;
             part.setLength(0);
             part.append(time.substring(3, 5));
             ret += Integer.parseInt(part.toString()) * 60L;
             part.setLength(0);
             part.append(time.substring(6, 8));
             t = Integer.parseInt(part.toString());
             ret = (ret + t) * 1000;
             part.setLength(0);
             part.append(time.substring(9, 12));
             t = Integer.parseInt(part.toString());
             ret = (ret + t) / 10;
         } catch (NumberFormatException e) {
             ret = -1;
         }
         return ret;
     }

    public double[] getSubtitle(StringBuffer str, double pts) {
        double[] times = { -1, -1 };
        if (!abort_request) {
            // ceilingKey returns the next caption starting at or after pts, not the one covering
            // it. With entries at 100 and 500, a pts of 250 gets the one at 500.
            Long k = subtitleList.ceilingKey((long) pts);
            // Past the last caption, the buffer is emptied and the interval runs from pts to
            // duration_current scaled by 100.
            if (k == null) {
                str.setLength(0);
                times[0] = pts;
                times[1] = mService.duration_current * 100L;
            } else {
                Subtitle sl = subtitleList.get(k);
                str.setLength(0);
                str.append(sl.caption);
                times[0] = subtitleList.get(k).start_time;
                times[1] = subtitleList.get(k).end_time;
            }
        }
        return times;
    }

    /**
     * Clears the map and the flag, then informs the service's csd of the removal.
     */
    public void removeExtSubtitle() {
        isExist = false;
        subtitleList.clear();
        mService.csd.removeExternalSubtitles();
    }

    /**
     * Nothing in this class resets the flag, so every later getSubtitle call returns -1, -1 and
     * leaves the buffer untouched.
     */
    public void requestAbort() {
        abort_request = true;
    }

}
