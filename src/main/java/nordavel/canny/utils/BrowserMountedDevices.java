/*
 * Returns candidate storage roots: the primary external storage directory when it is mounted, then
 * the fuse mount that pairs with each vold block device in /proc/mounts. getStorageList scans the
 * mounts table and passes each qualifying mount point to findFuseofMount. That method rereads the
 * table for a fuse line containing the last path segment of that mount point. An IOException ends
 * the scan and returns whatever was gathered, and both readers are closed in finally blocks.
 */
package nordavel.canny.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BrowserMountedDevices {

    public static List<File> getStorageList() {
        List<File> devList = new ArrayList<>();
        String extPath = Environment.getExternalStorageDirectory().getPath();
        String extState = Environment.getExternalStorageState();

        // The primary storage is listed first, and only when its state is mounted or mounted
        // read-only.
        if (extState.equals(Environment.MEDIA_MOUNTED)
                || extState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            devList.add(new File(extPath));
        }

        BufferedReader buf_reader = null;
        try {
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            while ((line = buf_reader.readLine()) != null) {
                // /proc/mounts lines are space-separated, with the device first and the mount
                // point second, so one token is skipped to reach the path.
                if (line.contains("vfat") || line.contains("/mnt")) {
                    StringTokenizer t = new StringTokenizer(line, " ");
                    t.nextToken();
                    String path = t.nextToken();
                    // Only vold-managed block devices count; secure, asec, obb, device-mapper and
                    // tmpfs entries are excluded.
                    if (line.contains("/dev/block/vold") &&
                            !line.contains("/mnt/secure") &&
                            !line.contains("/mnt/asec") &&
                            !line.contains("/mnt/obb") &&
                            !line.contains("/dev/mapper") &&
                            !line.contains("tmpfs")) {
                        // The fuse mount found for this path is what gets listed, not the vold
                        // mount point itself. Null results and Files already in the list are
                        // skipped.
                        File f = findFuseofMount(path);
                        boolean addToList = true;
                        try {
                            if (f != null ) {
                                for (File l : devList) {
                                    if (f.equals(l)) {
                                        addToList = false;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception ignored) { }
                        if (addToList && f != null)
                            devList.add(f);
                    }
                }
            }
        } catch (IOException ignored) {
        } catch (NullPointerException ignored ) {
        }
        finally {
            try {
                if ( buf_reader != null)
                    buf_reader.close();
            } catch (IOException ignored) {
            }
        }
        return devList;
    }

    private static File findFuseofMount(String vold) {
        BufferedReader bufReader = null;
        File f = null;
        try {
            bufReader = new BufferedReader(new FileReader("/proc/mounts"));
            // mnt keeps the leading slash, so /mnt/sdcard yields /sdcard, and the first fuse line
            // containing that text anywhere is taken.
            String mnt = vold.substring(vold.lastIndexOf("/"));
            String line;
            while ((line = bufReader.readLine()) != null) {
                if (line.contains("fuse") && line.contains(mnt)) {
                    StringTokenizer t = new StringTokenizer(line, " ");
                    t.nextToken();
                    String path = t.nextToken();
                    f = new File(path);
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (bufReader != null)
                    bufReader.close();
            } catch (IOException ignored) { }
        }
        return f;
    }

}
