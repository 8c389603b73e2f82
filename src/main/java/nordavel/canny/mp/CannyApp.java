/*
 * Keeps the app instance and a two-level thumbnail cache: an LruCache in memory, sized in
 * kilobytes, backed by PNG files in a thumbs folder under the cache directory. onCreate sets the
 * static cache and folder, so it must run before any cache call. A disk hit is copied into memory,
 * and a store writes to both. File names are the MD5 of the key.
 */
package nordavel.canny.mp;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * The application: holds the shared preferences and the thumbnail cache (memory, then files in
 * the cache folder) that the adapters fill from AsyncTask's thread pool.
 */
public class CannyApp extends Application {

    private static CannyApp instance;
    private static LruCache<String, Bitmap> memCache;
    private static File thumbDir;

    public static CannyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        thumbDir = new File(getCacheDir(), "thumbs");
        thumbDir.mkdirs();
        // An eighth of the heap, counted in kilobytes.
        memCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8192)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public SharedPreferences getSharedData() {
        return getSharedPreferences("CannyPrefs", MODE_PRIVATE);
    }

    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, and then the height
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return memCache.get(key);
    }

    public Bitmap getBitmapFromDiskCache(String key) {
        File f = diskFile(key);
        // A missing file, or one BitmapFactory cannot decode, gives null, and null is not cached.
        Bitmap bmp = f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
        if (bmp != null)
            memCache.put(key, bmp);
        return bmp;
    }

    public void addBitmapToCache(String key, Bitmap bmp) {
        if (key == null || bmp == null)
            return;
        memCache.put(key, bmp);
        File f = diskFile(key);
        // The class lock lets only one thread write a PNG at a time. PNG is lossless, so the
        // quality of 100 has no effect.
        synchronized (CannyApp.class) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // A failed write removes the partial file, so a later disk lookup finds nothing
                // for the key.
                f.delete();
            }
        }
    }

    public static void clearCache() {
        memCache.evictAll();
        File[] files = thumbDir.listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
    }

    private static File diskFile(String key) {
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // Signum 1 keeps the number positive. toString(16) drops leading zeros, so a name can
            // be shorter than 32 hex digits.
            return new File(thumbDir, new BigInteger(1, md5).toString(16));
        } catch (Exception e) {
            // When MD5 or UTF-8 is unavailable, the name falls back to the hex of the key's
            // hashCode.
            return new File(thumbDir, Integer.toHexString(key.hashCode()));
        }
    }
}
