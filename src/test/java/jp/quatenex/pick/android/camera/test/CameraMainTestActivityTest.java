package jp.quatenex.pick.android.camera.test;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.activity.CameraActivity;
import jp.quatenex.pick.android.camera.activity.HomeActivity;
import jp.quatenex.pick.android.camera.activity.ProxyActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The developer test screens: the menu opens the camera screens and its own test screens. */
@RunWith(RobolectricTestRunner.class)
public class CameraMainTestActivityTest {

    private static Intent click(Activity menu, String label) {
        ArrayList<View> found = new ArrayList<View>();
        menu.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (int i = found.size() - 1; i >= 0; i--) {
            if (!label.contentEquals(((android.widget.TextView) found.get(i)).getText())) {
                found.remove(i);
            }
        }
        assertEquals(label, 1, found.size());
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuOpensTheScreens() {
        Activity menu = Robolectric.buildActivity(CameraMainTestActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), click(menu, "Home").getComponent().getClassName());
        assertEquals(ProxyActivity.class.getName(), click(menu, "Proxy").getComponent().getClassName());
        assertEquals(CameraActivity.class.getName(), click(menu, "Test Camera").getComponent().getClassName());

        Class<?>[] screens = {TestBrushActivity.class, TestTextDecoActivity.class,
                TestLinkageDecoActivity.class, TestFragmentActivity.class};
        String[] labels = {"Test Brush", "Test Text Deco", "Linkage", "Test Fragment Camera"};
        for (int i = 0; i < screens.length; i++) {
            Intent intent = click(menu, labels[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) screens[i], intent).setup().get();
            ShadowLooper.idleMainLooper();
            assertFalse(labels[i], screen.isFinishing());
        }
        for (Class<? extends Activity> screen : new Class[] {TestPostActivity.class, TestStampShopActivity.class,
                DummyImageDecoActivity.class}) {
            assertFalse(screen.getName(), Robolectric.buildActivity(screen).setup().get().isFinishing());
        }
    }
}
