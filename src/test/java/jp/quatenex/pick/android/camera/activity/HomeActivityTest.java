/*
 * Checks that each button of the camera home menu starts its screen with the right intent. click
 * finds a button by its exact content description, presses it and reads the started intent; the
 * menu disables its buttons on a press, so click pauses and resumes the activity to bring them
 * back before the next press. The use-home flag is a shared preference: the test turns it on
 * before building the activity, and tearDown turns it off and waits for the shared worker so the
 * next case starts clean.
 */
package jp.quatenex.pick.android.camera.activity;

import android.content.Intent;
import android.view.View;

import jp.quatenex.pick.android.activity.setting.SettingCameraActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera home menu: each button opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Built in the test and also used by tearDown, which tears the activity down.
     */
    private ActivityController<HomeActivity> controller;

    private Intent click(String label) {
        HomeActivity home = controller.get();
        ArrayList<View> found = new ArrayList<View>();
        // Content descriptions are matched as substrings without regard to case, so "Camera" would
        // also find "Switch to camera"; the loop below keeps exact matches only.
        home.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Walks backwards so that removing an entry does not shift the ones still to check.
        for (int i = found.size() - 1; i >= 0; i--) {
            if (!label.contentEquals(found.get(i).getContentDescription())) {
                found.remove(i);
            }
        }
        assertEquals(label, 1, found.size());
        // A disabled button would ignore the click, so this guards against a button left off by an
        // earlier press.
        assertTrue(label, found.get(0).isEnabled());
        found.get(0).performClick();
        // Runs whatever the click posted to the main looper, so the started intent is recorded
        // before it is read.
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(home).getNextStartedActivity();
        // Every button is off until the screen is back.
        assertFalse(found.get(0).isEnabled());
        // Pausing and resuming re-enables the buttons, letting the next click in the same test
        // work.
        controller.pause().resume();
        return next;
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        // The flag outlives the activity, so it is reset here for whatever test runs next.
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(false);
        // The screens' background work on the app's shared worker finishes before the next case.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        jp.quatenex.pick.android.common.helper.HandyExecutor.execute(drained::countDown);
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void buttonsOpenCameraAlbumDrawAndShop() {
        // Set before the activity is built, so the home screen shows as the menu rather than going
        // straight to the camera.
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(true);
        CameraParam param = new CameraParam();
        param.setCameraLaunchType(CameraLaunchType.HOME_AS_MENU);
        controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(CameraParam.PARAM_CAMERA, param)).setup();

        Intent camera = click("Camera");
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera is told it was opened from the home menu, not given the menu's own launch
        // type.
        assertEquals(CameraLaunchType.LAUNCHED_FROM_HOME,
                ((CameraParam) camera.getParcelableExtra(CameraParam.PARAM_CAMERA)).getCameraLaunchType());

        Intent album = click("Album");
        // The album opens the system picker for any image type.
        assertEquals(Intent.ACTION_PICK, album.getAction());
        assertEquals("image/*", album.getType());

        Intent draw = click("Draw");
        assertEquals(DrawModeActivity.class.getName(), draw.getComponent().getClassName());

        Intent shop = click("Stamp shop");
        assertEquals(StampTabActivity.class.getName(), shop.getComponent().getClassName());

        Intent settings = click("Settings");
        assertEquals(SettingCameraActivity.class.getName(), settings.getComponent().getClassName());

        // The flip button turns the home menu off and opens the camera in its place.
        Intent flip = click("Switch to camera");
        assertEquals(CameraActivity.class.getName(), flip.getComponent().getClassName());
        assertFalse(BasicPreferenceAsyncImpl.instance().getUseHomeFlag());
        // After the flip the home screen finishes, because the camera takes its place.
        assertTrue(controller.get().isFinishing());
    }
}
