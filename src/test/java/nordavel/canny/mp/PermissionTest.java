/*
 * Robolectric checks of the permission screen. Each test sets which grants and app-ops the app
 * holds, builds the screen and reads its list rows through the adapter. Each row is clicked with
 * performItemClick, and the settings intent or runtime permission request it produces is read from
 * the activity shadow. Granting rights and then cycling pause and resume shows the list being
 * rebuilt on resume and the screen finishing once nothing is missing.
 */
package nordavel.canny.mp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Inflates a fresh row with a null convertView and reads the TextView with id perm_ll, so the
     * check does not depend on rows being laid out.
     */
    private static String title(ListView lv, int i) {
        return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.perm_ll)).getText().toString();
    }

    private static void tap(ListView lv, int i) {
        // Passes a freshly inflated row, its position and its adapter id, which is what the list's
        // item-click listener receives.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
    }

    @Test
    public void listsWhatIsMissingAndEachRowAsksForIt() {
        // Marks write-settings as refused so the modify-system-settings row is listed; no overlay
        // grant is made, and the list expects that row too.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ActivityController<CannyPermissionActivity> c = Robolectric.buildActivity(CannyPermissionActivity.class).setup();
        CannyPermissionActivity p = c.get();
        ListView lv = p.findViewById(R.id.list_permission);
        String[] rows = {"draw over other apps", "modify system settings", "write external storage", "read phone state"};
        assertEquals(rows.length, lv.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++)
            assertEquals(rows[i], title(lv, i));

        // The first two rows open system settings screens addressed to this package; the last two
        // raise runtime permission requests instead of starting an activity.
        tap(lv, 0);
        Intent overlay = shadowOf(p).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:nordavel.canny.mp", overlay.getDataString());
        tap(lv, 1);
        Intent write = shadowOf(p).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
        assertEquals("package:nordavel.canny.mp", write.getDataString());
        tap(lv, 2);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(p).getLastRequestedPermission().requestedPermissions);
        tap(lv, 3);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE},
                shadowOf(p).getLastRequestedPermission().requestedPermissions);

        // granting some shortens the list on return; granting the rest closes the screen
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Pausing and resuming is what makes the screen check again; with overlays and storage
        // granted, only two rows remain.
        c.pause().resume();
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("modify system settings", title(lv, 0));
        assertFalse(p.isFinishing());
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        c.pause().resume();
        // Once the last two rights are also held, resuming finishes the activity.
        assertTrue(p.isFinishing());
    }

    @Test
    public void storageOnlyModeAsksForStorageAndPhoneState() {
        // With the rdwronly extra set, only the storage and phone-state rows are listed.
        Intent i = new Intent(app, CannyPermissionActivity.class).putExtra("rdwronly", true);
        CannyPermissionActivity p = Robolectric.buildActivity(CannyPermissionActivity.class, i).setup().get();
        ListView lv = p.findViewById(R.id.list_permission);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("write external storage", title(lv, 0));
        assertEquals("read phone state", title(lv, 1));
    }
}
