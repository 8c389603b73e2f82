/*
 * Shows a list of the special and runtime permissions the app still lacks and sends the user off
 * to grant each one. onCreate reads the "rdwronly" extra, which limits onResume's checks to
 * storage and phone state. onResume rebuilds the shared permission list from scratch, so coming
 * back from a settings screen or permission dialog re-checks everything. Each entry is a code: 1
 * is write settings, 2 is overlay, 3 is storage and 4 is phone state. The click handler turns a
 * code into a settings intent or a permission request, and PermissionAdapter turns it into a card;
 * when nothing is missing the activity finishes.
 */
package nordavel.canny.mp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class CannyPermissionActivity extends AppCompatActivity {

    Context mContext;
    Toolbar mToolView;
    /**
     * When true, only storage and phone state are checked; onCreate always overwrites this initial
     * true from the intent.
     */
    Boolean rdwrOnly = true;
    /**
     * Codes of the permissions still missing, in the order onResume found them; the click handler
     * and the adapter share it, so row n of the list view maps to permission.get(n).
     */
    ArrayList<Integer> permission = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_permissions_material);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mToolView = (Toolbar) findViewById(R.id.permission_toolbar);
        setSupportActionBar(mToolView);
        Intent i = getIntent();
        // A launch without the extra gets false, so all four permissions are checked.
        rdwrOnly = i.hasExtra("rdwronly") ? i.getBooleanExtra("rdwronly", false) : false;
        // The translucent status flag above lets content draw under the status bar, so the toolbar
        // is padded down by the bar's height; that flag only exists from KitKat on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
        }
    }

    @SuppressLint("UseValueOf")
    @Override  @TargetApi(Build.VERSION_CODES.M)
    protected void onResume() {
        // Cleared on every resume so permissions granted since the last visit drop out instead of
        // piling up as duplicates.
        permission.clear();
        // Overlay, write-settings and runtime permission checks apply from Marshmallow on; on
        // older releases the list stays empty and the activity finishes below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!Settings.canDrawOverlays(mContext) && !rdwrOnly) {
                permission.add(2);
            }
            if (!Settings.System.canWrite(mContext) && !rdwrOnly) {
                permission.add(1);
            }
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permission.add(3);
            }
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                permission.add(4);
            }
            // The adapter is handed this same list object, so its rows are exactly the codes just
            // collected.
            PermissionAdapter pd = new PermissionAdapter(this, permission);
            ListView lv_perm = (ListView) findViewById(R.id.list_permission);
            lv_perm.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if (permission.get(position) == 1) {
                            Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings screen directly on the entry for
                            // the package it names.
                            Uri pkguri = Uri.parse("package:nordavel.canny.mp");
                            writeSettingsIntent.setData(pkguri);
                            startActivity(writeSettingsIntent);
                        } else if (permission.get(position) == 2) {
                            Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            Uri pkguri = Uri.parse("package:nordavel.canny.mp");
                            overlayIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            overlayIntent.setData(pkguri);
                            startActivity(overlayIntent);
                        } else if (permission.get(position) == 3) {
                            ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 777);
                        } else if (permission.get(position) == 4) {
                            ((Activity) mContext).requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 777);
                        }
                    }
                }
            });
            lv_perm.setAdapter(pd);
        }
        // An empty list means every checked permission is held, or the device predates
        // Marshmallow, so there is nothing to show.
        if (permission.isEmpty())
            finish();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Turns each permission code into a card with a short title and an explanation.
     */
    private class PermissionAdapter extends BaseAdapter {

        ArrayList<Integer> permissions;
        LayoutInflater inflater;

        public PermissionAdapter(Context context, ArrayList<Integer> perms) {
            permissions = perms;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return permissions.size();
        }

        @Override
        public Object getItem(int position) {
            return permissions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The code itself serves as the row id, e.g. the overlay row has id 2.
            return permissions.get(position);
        }

        @Override
        @SuppressLint("ViewHolder")
        public View getView(int position, View convertView, ViewGroup parent) {

            // A fresh card is inflated on every call and convertView is not reused, which the
            // ViewHolder lint suppression allows.
            View view = inflater.inflate(R.layout.perm_card_canny, null);
            TextView tv = (TextView) view.findViewById(R.id.perm_ll);
            TextView tv2 = (TextView) view.findViewById(R.id.perm_desc);
            switch (permission.get(position)) {
                case 1:
                    tv.setText("modify system settings");
                    tv2.setText("Please grant permissions to modify system settings. This permission is needed to change" +
                            "brightness of screen, volume etc.");
                    break;

                case 2:
                    tv.setText("draw over other apps");
                    tv2.setText("Please grant floating window permission, necessary to display video and floating audio screens");
                    break;
                case 3:
                    tv.setText("write external storage");
                    tv2.setText("Please grant permissions to read and write from SD card.");
                    break;
                case 4:
                    tv.setText("read phone state");
                    tv2.setText("Please grant permissions to read phone state.");
                    break;
                // Codes other than 1 to 4 leave the card's texts as the layout defines them.
                default:
                    break;
            }
            return view;
        }
    }
}
