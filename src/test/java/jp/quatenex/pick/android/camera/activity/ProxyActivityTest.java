/*
 * Tests how the camera part of the app is entered from intents: which activity each action
 * resolves to, and how ProxyActivity chooses CameraActivity or HomeActivity and relays a result
 * back. Cases switch on the shared home-menu preference; tearDown switches it off again and waits
 * for the app's shared worker. Results between screens are passed by hand with receiveResult.
 * Every ActivityController a case builds is driven to destroy before it ends.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.crop.CropImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera entry by intent: ProxyActivity opens the camera or the home menu and hands the result back. */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    @After
    public void tearDown() throws Exception {
        // The flag lives in a singleton preference, so without this reset it would carry into
        // later cases.
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(false);
        // The screens' background work on the app's shared worker finishes before the next case.
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        // Queues a task that releases the latch, then blocks until it runs or 10 seconds pass.
        jp.quatenex.pick.android.common.helper.HandyExecutor.execute(drained::countDown);
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Counts broadcasts sent on the application with the C2DM registration action; the shadow
     * keeps every broadcast, so the count adds up across entries within one case.
     */
    private static long countRegistrations() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.google.android.c2dm.intent.REGISTRATION".equals(i.getAction())).count();
    }

    /**
     * Polls up to 250 times, running due main-looper tasks and then sleeping 20 ms, so about 5
     * seconds plus task time. An exception from the condition or the sleep becomes an
     * AssertionError, and so does running out of rounds.
     */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 250; i++) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("condition not reached");
    }

    /**
     * Resolves an action as the package manager would, in the default category; non-capture
     * actions also get an image file URI and type, so filters that need image data can match. If
     * nothing resolves, info is null and this throws.
     */
    private static String receiver(String action) {
        Intent intent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        if (!action.contains("CAPTURE")) {
            intent.setDataAndType(Uri.parse("file:///sdcard/in.jpg"), "image/*");
        }
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return info.activityInfo.name;
    }

    @Test
    public void eachFlowActionReachesTheScreenThatReadsIt() {
        // Capture requests start the camera flow; edit and share requests carry an image to the
        // crop screen, which goes on to decoration; direct edits open decoration itself.
        assertEquals(ProxyActivity.class.getName(), receiver(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(ProxyActivity.class.getName(), receiver("jp.quatenex.linecamera.android.IMAGE_CAPTURE"));
        assertEquals(CropImageActivity.class.getName(), receiver("jp.quatenex.linecamera.android.EDIT"));
        assertEquals(CropImageActivity.class.getName(), receiver(Intent.ACTION_EDIT));
        assertEquals(CropImageActivity.class.getName(), receiver("jp.quatenex.linecamera.android.SEND"));
        assertEquals(ImageDecoActivity.class.getName(), receiver("jp.quatenex.linecamera.android.DIRECT_EDIT"));
        assertEquals(ImageDecoActivity.class.getName(), receiver("jp.quatenex.linecamera.android.DIRECT_EDIT_FREE_RATIO"));
    }

    @Test
    public void captureRequestOpensTheCameraAndHomeMenuPassesTheResultBack() {
        // Another app asks for a photo: the camera opens at once, even with the home menu set.
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(true);
        // The caller's output URI must reach the camera's parameters unchanged.
        Uri output = Uri.parse("file:///sdcard/out.jpg");
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, output);
        ActivityController<ProxyActivity> captureController = Robolectric.buildActivity(ProxyActivity.class, capture).setup();
        Activity proxy = captureController.get();
        ShadowActivity.IntentForResult started = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(9000, started.requestCode);
        CameraParam param = started.intent.getParcelableExtra(CameraParam.PARAM_CAMERA);
        assertTrue(param.isCaptureRequestedFromExternalApp());
        assertEquals(output, param.getCaptureUriFromExternalApp());
        // Even a capture request carries HOME_AS_CAMERA while the home flag is set.
        assertEquals(CameraLaunchType.HOME_AS_CAMERA, param.getCameraLaunchType());

        // A plain start with the home menu set opens HomeActivity; its result comes back through
        // the proxy to the caller.
        ActivityController<ProxyActivity> proxyController = Robolectric.buildActivity(ProxyActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // A second proxy instance, started with a plain main intent.
        proxy = proxyController.get();
        started = shadowOf(proxy).getNextStartedActivityForResult();
        assertEquals(HomeActivity.class.getName(), started.intent.getComponent().getClassName());
        param = started.intent.getParcelableExtra(CameraParam.PARAM_CAMERA);
        assertFalse(param.isCaptureRequestedFromExternalApp());
        assertEquals(CameraLaunchType.HOME_AS_MENU, param.getCameraLaunchType());

        // HomeActivity is built from the exact intent the proxy started, so it sees the same
        // camera parameters.
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class, started.intent).setup();
        HomeActivity home = homeController.get();
        Intent saved = new Intent().putExtra("savedPhotoPath", "/sdcard/saved.jpg");
        // Stands in for the camera returning a saved path; the home must finish with RESULT_OK.
        shadowOf(home).receiveResult(new Intent(home, CameraActivity.class), Activity.RESULT_OK, saved);
        assertTrue(home.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(home).getResultCode());

        // Hands the home's result intent to the proxy as the result of its own start, then idles
        // so the proxy's handling runs before the checks.
        shadowOf(proxy).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(home).getResultIntent());
        ShadowLooper.idleMainLooper();
        assertTrue(proxy.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(proxy).getResultCode());
        assertEquals("/sdcard/saved.jpg", shadowOf(proxy).getResultIntent().getStringExtra("savedPhotoPath"));
        // Each entry asked GCM for a registration (PushRegistrationTest follows that path); both
        // requests are out before the screens close.
        waitFor(() -> countRegistrations() == 2);
        // Destroys the controllers in reverse order of creation, the home first.
        for (ActivityController<?> c : new ActivityController<?>[] {homeController, proxyController, captureController}) {
            c.pause().stop().destroy();
        }
    }

    @Test
    public void newCaptureIntentToTheRunningProxyOpensTheCamera() {
        // The proxy opened the home menu; a capture request that reaches it next opens the camera.
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(true);
        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        // The same shadow reads the intents started both at start-up and after the new intent.
        ShadowActivity proxy = shadowOf(controller.get());
        assertEquals(HomeActivity.class.getName(), proxy.getNextStartedActivityForResult().intent.getComponent().getClassName());

        // newIntent delivers the capture request to the running instance through onNewIntent
        // instead of creating a new proxy.
        controller.newIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        ShadowActivity.IntentForResult started = proxy.getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
        CameraParam param = started.intent.getParcelableExtra(CameraParam.PARAM_CAMERA);
        assertTrue(param.isCaptureRequestedFromExternalApp());
        controller.pause().stop().destroy();
    }
}
