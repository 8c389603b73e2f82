/*
 * Robolectric checks of the home screen and the About screen, run at a 360 by 800 dp
 * configuration. The home grid is read after the main looper drains, and each of its six cards is
 * matched to its title and clicked. The activity intent each click starts is then checked for its
 * target class and extras, and the About page's body text is checked by its position beside the
 * toolbar.
 */
package nordavel.canny.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class HomeTest {

    @Test
    public void showsSixCardsAndEachOpensItsScreen() {
        CannyHomeActivity home = Robolectric.setupActivity(CannyHomeActivity.class);
        // Runs tasks posted during setup so the grid holds its laid-out cards before it is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = home.findViewById(R.id.main_listview);
        String[] names = {"Audio", "Video", "Browse", "Equalizer", "Preferences", "About"};
        Class<?>[] screens = {CannyPlaybackActivity.class, CannyVideoListActivity.class,
                CannyBrowserActivity.class, CannyEqualizerActivity.class, CannySettingsActivity.class,
                CannyAboutActivity.class};
        // Each pair is an extra key and its expected string value; null means the started intent
        // must carry no extras at all.
        String[][] extras = {{"id", "INTENT_LIST_MAIN"}, null, {"path", "/"},
                {"id", "INTENT_LIST_EQUAL"}, null, null};
        assertEquals(6, grid.getChildCount());
        for (int i = 0; i < 6; i++) {
            View card = grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.main_cv);
            assertEquals(names[i], ((TextView) card.findViewById(R.id.main_cv_title)).getText().toString());
            card.performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the one
            // its own click started.
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            if (extras[i] == null)
                assertNull(started.getExtras());
            else
                assertEquals(extras[i][1], started.getStringExtra(extras[i][0]));
        }
    }

    @Test
    public void aboutShowsItsText() {
        CannyAboutActivity about = Robolectric.setupActivity(CannyAboutActivity.class);
        // The About text is taken as the second child of the toolbar's parent view.
        ViewGroup page = (ViewGroup) about.findViewById(R.id.about_toolbar).getParent();
        assertTrue(((TextView) page.getChildAt(1)).getText().toString().startsWith("Canny Media Player"));
    }
}
