/*
 * Robolectric UI tests that run against a stub CameraResourceServer started for each test. setUp
 * starts the server and launches HomeActivity as a menu; tearDown destroys the screen, stops the
 * server and waits on HandyExecutor. The first test clicks through the beauty popup, finding
 * buttons by their visible label. The second test opens StampTabActivity, builds the grid of the
 * MESSAGE tab as a child activity, and checks the NEW mark on the section row and on the tab
 * before and after the grid pauses.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.CameraActivity;
import jp.quatenex.pick.android.camera.activity.HomeActivity;
import jp.quatenex.pick.android.camera.activity.StampGridActivity;
import jp.quatenex.pick.android.camera.activity.StampTabActivity;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera home's beauty popup, and the NEW mark of a new stamp section. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomePopupAndNewmarkTest {

    /**
     * Started fresh in setUp and stopped in tearDown, so each test sees its own catalogue.
     */
    CameraResourceServer server;
    ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = ResourceTestSetup.startServer();
        CameraParam param = new CameraParam();
        // HomeActivity reads its launch type from the CameraParam extra stored under PARAM_CAMERA.
        param.setCameraLaunchType(CameraLaunchType.HOME_AS_MENU);
        controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent().putExtra(CameraParam.PARAM_CAMERA, param)).setup();
    }

    @After
    public void tearDown() throws Exception {
        // The home screen goes through its full teardown before the server stops.
        controller.pause().stop().destroy();
        server.stop();
        // Queues a marker task and waits up to 10 seconds for it to run, giving work that the
        // screens queued earlier time to finish before the next test; the await result is ignored,
        // so a timeout does not fail the test.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        jp.quatenex.pick.android.common.helper.HandyExecutor.execute(drained::countDown);
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Matches by both content description and text; unless exactly one view matches, the assertion
     * fails with the label as its message, so a missing or duplicate label is reported here rather
     * than as a wrong click.
     */
    private static View find(View root, String label) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertEquals(label, 1, found.size());
        return found.get(0);
    }

    @Test
    public void beautyPopupOpensBeautyCameraOrCloses() {
        HomeActivity home = controller.get();
        // Drops launches recorded during setup, so the later null check sees only starts caused by
        // the popup.
        shadowOf(home).clearNextStartedActivities();
        find(home.getWindow().getDecorView(), "Beauty").performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof HomePopupDialog);
        assertTrue(popup.isShowing());

        // Closing the popup must dismiss it without starting any screen.
        find(popup.getWindow().getDecorView(), "close").performClick();
        assertFalse(popup.isShowing());
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        find(home.getWindow().getDecorView(), "Beauty").performClick();
        popup = ShadowDialog.getLatestDialog();
        find(popup.getWindow().getDecorView(), "Camera").performClick();
        // Idling the main looper runs whatever the Camera click posted before the checks read the
        // dialog and the started intent.
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        Intent camera = shadowOf(home).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The popup replaces HOME_AS_MENU with BEAUTY in the camera's CameraParam.
        assertEquals(CameraLaunchType.BEAUTY,
                ((CameraParam) camera.getParcelableExtra(CameraParam.PARAM_CAMERA)).getCameraLaunchType());
    }

    @Test
    public void sectionNewmarkShownUntilTheStampTabIsSeen() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Uses the tab screen's static starter so that the host's shadow records the intent, which
        // then builds StampTabActivity itself.
        StampTabActivity.startActivity(host, 1337, StampTabType.MESSAGE, DecoListHelper.getComputedListHeight(host), false, false);
        StampTabActivity tabs = Robolectric.buildActivity(StampTabActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        final ShadowTabHost tabHost = shadowOf(tabs.getTabHost());
        // The tabs appear asynchronously, so the test waits until a MESSAGE spec exists.
        ResourceTestSetup.waitFor(() -> tabHost.getSpecByTag("MESSAGE") != null);
        // The tab host's child activity is not run for the test, so the grid is built from the tab
        // spec's content intent and is given the tab activity as parent before setup.
        ActivityController<StampGridActivity> gridController = Robolectric.buildActivity(StampGridActivity.class,
                shadowOf(tabHost.getSpecByTag("MESSAGE")).getContentAsIntent());
        shadowOf(gridController.get()).setParent(tabs);
        final ListView list = gridController.setup().get().findViewById(R.id.stamp_grid);
        // Waits for the grid's adapter to exist and hold at least one row.
        ResourceTestSetup.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);

        // the catalogue's sections are new since the server started: the section row and its tab show NEW
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.new_mark).getVisibility());
        assertEquals(View.VISIBLE, tabs.getNewmarkVisibility(StampTabType.MESSAGE));

        // leaving the grid marks what it showed as read
        gridController.pause();
        // Row 0 is rebuilt through getView after the pause, so the check reads the stored read
        // state and not a view created before it.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.new_mark).getVisibility());
        assertEquals(View.GONE, tabs.getNewmarkVisibility(StampTabType.MESSAGE));
        // Only the grid is finished here; the home controller from setUp is torn down in tearDown.
        gridController.stop().destroy();
    }
}
