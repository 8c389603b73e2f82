/*
 * Shows the about screen with a translucent status bar and installs its toolbar as the action bar,
 * padding the toolbar's top by the status bar height so its content sits below the bar.
 */
package nordavel.canny.mp;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;
import android.view.WindowManager;

public class CannyAboutActivity extends AppCompatActivity {

    Context context;
    Toolbar mToolView;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_about_material);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mToolView = (Toolbar) findViewById(R.id.about_toolbar);
        this.setSupportActionBar(mToolView);
        // The translucent status flag takes effect from KitKat on, so only there does the layout
        // reach under the bar and need the extra padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mToolView.setPadding(0, CannyApp.getInstance().getStatusBarHeight(), 0, 0);
        }
    }
}
