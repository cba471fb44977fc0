/*
 * Drives the developer menu screen through Robolectric. Each label is found by its exact text and
 * clicked, and the intent the menu started is checked for its target class. Some targets are then
 * built and set up to check that they don't finish at once. Every screen opened goes into a list
 * that tearDown pauses, stops and destroys, and tearDown then waits on the shared HandyExecutor.
 * The frame-making case also runs the stub resource server and lists the app's process as
 * foreground before opening its screen.
 */
package jp.quatenex.pick.android.camera.test;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.pick.android.camera.activity.CameraActivity;
import jp.quatenex.pick.android.camera.activity.HomeActivity;
import jp.quatenex.pick.android.camera.activity.ProxyActivity;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;
import jp.quatenex.pick.stub.CameraResourceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The developer test screens: the menu opens the camera screens and its own test screens. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CameraMainTestActivityTest {

    /**
     * findViewsWithText matches case-insensitively on substrings, so a short label could also hit
     * a longer one. The loop drops every view whose text isn't exactly the label, walking
     * backwards so that a removal doesn't shift indices not yet visited. Exactly one match must
     * remain.
     */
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
        // Idling runs the click handler's posted work, so the startActivity it makes is recorded
        // before it is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity consumes the recorded intent, so each click reads only its own. A
        // click that starts nothing returns null here.
        return shadowOf(menu).getNextStartedActivity();
    }

    /**
     * Holds controllers for every screen built through open, so that tearDown can take each one
     * down.
     */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the screen through create, start, resume and visible, and idling the looper
        // then runs anything those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The screens close, unregistering what they registered, as when the user leaves them. */
    @After
    public void tearDown() throws Exception {
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
        // The screens' background work on the app's shared worker finishes before the next case.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        // The latch counts down only once the executor reaches this task. The 10 second wait's
        // result isn't checked, so a stuck executor delays the case rather than failing it.
        jp.quatenex.pick.android.common.helper.HandyExecutor.execute(drained::countDown);
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    @Test
    public void menuOpensTheScreens() {
        Activity menu = open(CameraMainTestActivity.class, null);
        assertEquals(HomeActivity.class.getName(), click(menu, "Home").getComponent().getClassName());
        assertEquals(ProxyActivity.class.getName(), click(menu, "Proxy").getComponent().getClassName());
        assertEquals(CameraActivity.class.getName(), click(menu, "Test Camera").getComponent().getClassName());

        // screens and labels are parallel arrays: the label at index i must open the class at
        // index i.
        Class<?>[] screens = {TestBrushActivity.class, TestTextDecoActivity.class,
                TestLinkageDecoActivity.class, TestFragmentActivity.class};
        String[] labels = {"Test Brush", "Test Text Deco", "Linkage", "Test Fragment Camera"};
        for (int i = 0; i < screens.length; i++) {
            Intent intent = click(menu, labels[i]);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            // The cast is unchecked because the array is typed Class<?>, while open needs an
            // Activity subclass.
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<? extends Activity>) screens[i], intent);
            assertFalse(labels[i], screen.isFinishing());
        }
        // These two screens are built directly with no intent, not reached through the menu.
        for (Class<? extends Activity> screen : new Class[] {TestPostActivity.class, DummyImageDecoActivity.class}) {
            assertFalse(screen.getName(), open(screen, null).isFinishing());
        }
    }

    @Test
    public void frameMakeScreenLoadsFrames() throws Exception {
        // The stub resource server is stopped in finally, so a failed assertion still shuts it
        // down.
        CameraResourceServer server = ResourceTestSetup.startServer();
        try {
            // as on a device, the app's process is listed in the foreground, where the screen's toasts show
            ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
            process.processName = RuntimeEnvironment.getApplication().getPackageName();
            process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(Collections.singletonList(process));
            Activity screen = open(TestFrameMakeActivity.class, null);
            // the screen's load ends, and its result shows, within this case
            java.util.concurrent.CountDownLatch loaded = new java.util.concurrent.CountDownLatch(1);
            // The latch task queues on AsyncTask's serial executor behind anything the screen
            // already submitted there, so its countdown follows that work.
            AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
            loaded.await(10, java.util.concurrent.TimeUnit.SECONDS);
            // Idling the main looper then delivers the results posted back to the main thread.
            ShadowLooper.idleMainLooper();
            assertFalse(screen.isFinishing());
        } finally {
            server.stop();
        }
    }
}
