/*
 * The start: plays the part Android plays on a device, under Robolectric, and no more. Robolectric
 * boots the app from its manifest (its Application); this grants what a user grants (runtime
 * permissions, drawing over other apps, writing settings), mounts the shared storage (at the folder
 * given as -Dmedia=DIR, when one is), has the media-store stand-in index that folder, launches
 * the LAUNCHER activity (or, with -Dopen=FILE, the activity a VIEW intent on that file resolves
 * to), runs the services and activities the app starts, saves a PNG of the screen as
 * target/canny-start.png and prints the texts shown on it.
 * Run: mvn -q test -Dtest=CannyStart -Dsurefire.failIfNoSpecifiedTests=false [-Dmedia=DIR] [-Dopen=FILE]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CannyStart {

    private final Map<ComponentName, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        System.setProperty("robolectric.bindRealServices", "true");
        // A device's own display settings, which Robolectric leaves unset.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128);

        String media = System.getProperty("media");
        // A device's shared storage is mounted; with -Dmedia it is that folder.
        if (media != null)
            ShadowEnvironment.setExternalStorageDirectory(new File(media).getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreProvider.install(media == null ? null : new File(media));
        DeviceAudioEffects.install();

        Intent intent;
        String open = System.getProperty("open");
        if (open == null) {
            intent = pm.getLaunchIntentForPackage(app.getPackageName());
        } else {
            Uri uri = Uri.fromFile(new File(open).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString())));
            intent.setComponent(new ComponentName(app, pm.resolveActivity(intent, 0).activityInfo.name));
        }
        Activity top = null;
        for (int n = 0; intent != null && n < 10; intent = shadowOf(app).getNextStartedActivity(), n++) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : pm.resolveActivity(intent, 0).activityInfo.name;
            top = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
            settle();
        }

        File png = new File(System.getProperty("basedir", "."), "target/canny-start.png");
        png.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(app.getResources().getDisplayMetrics().widthPixels,
                app.getResources().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (View root : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) root.getLayoutParams();
            if (!root.isShown())
                continue;
            canvas.save();
            canvas.translate(lp.x, lp.y);
            root.draw(canvas);
            canvas.restore();
            printTexts(root);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + top.getLocalClassName() + " saved as " + png.getCanonicalPath());
    }

    /**
     * Runs, for about two seconds, what the app posts to the main thread and the services it
     * starts, as the system would. Robolectric records each bindService as a start too; the app
     * binds with the intent it has just started, so that second record is skipped.
     */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent last = null;
        for (int round = 0; round < 10; round++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; last = started) {
                if (started == last)
                    continue;
                ComponentName name = started.getComponent();
                Service service = services.containsKey(name) ? services.get(name) : boundService(name);
                if (service == null)
                    service = Robolectric.buildService(Class.forName(name.getClassName())
                            .asSubclass(Service.class), started).create().get();
                services.put(name, service);
                service.onStartCommand(started, 0, ++startId);
            }
        }
    }

    /** The instance Robolectric created when the app bound the service, if it did. */
    private static Service boundService(ComponentName name) throws Exception {
        Object instrumentation = org.robolectric.shadow.api.Shadow.extract(
                androidx.test.platform.app.InstrumentationRegistry.getInstrumentation());
        Object record = ((Map<?, ?>) field(field(instrumentation, "realBoundServices"), "records")).get(name);
        return record == null ? null : (Service) field(record, "service");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
