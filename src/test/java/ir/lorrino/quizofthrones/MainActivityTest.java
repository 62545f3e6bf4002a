/*
 * Robolectric tests that check MainActivity registers both plugins on its bridge. They also post
 * SystemUi.setImmersive as the web layer would and check that the decor view's system UI flags
 * change.
 */
package ir.lorrino.quizofthrones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Bridge bridge = activity.getBridge();

    @Test
    public void startsWithBothPluginsOnTheBridge() {
        assertTrue(bridge.getPlugin("Adivery").getInstance() instanceof AdiveryPlugin);
        assertTrue(bridge.getPlugin("SystemUi").getInstance() instanceof SystemUiPlugin);
    }

    @Test
    public void setImmersiveHidesTheBarsAndACallWithoutEnabledShowsThem() throws Exception {
        View decor = activity.getWindow().getDecorView();
        Start.post(bridge, "SystemUi.setImmersive {\"enabled\":true}");
        // settle returns one reply here, the one for the single call posted.
        assertTrue(Start.settle(bridge).get(0).getBoolean("success"));
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // Only the two hiding flags are masked and checked, since the layout and sticky flags are
        // set alongside them.
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);

        // Empty options must count as enabled false.
        Start.post(bridge, "SystemUi.setImmersive {}");
        assertTrue(Start.settle(bridge).get(0).getBoolean("success"));
        // The exact value SYSTEM_UI_FLAG_VISIBLE (0) requires every flag to be cleared, not just
        // the hiding ones.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
    }
}
