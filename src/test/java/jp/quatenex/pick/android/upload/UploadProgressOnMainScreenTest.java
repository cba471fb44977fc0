/*
 * Checks that the main screen's upload progress bar follows the upload queue. As in the provider
 * test, setUp creates UploadService and registers its binder with the shadow application, so
 * uploads go to that instance. The test opens MainFrameFragmentActivity and makes an upload fail
 * by logging out, then waits for the bar to show with a maximum of 100. It then logs in, calls the
 * no-argument retry, and waits for the bar to be gone and the post to be on the server.
 */
package jp.quatenex.pick.android.upload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PickServerFixture;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.service.UploadService;

/** The main screen shows a queued photo post's upload on its progress bar, until the queue empties. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UploadProgressOnMainScreenTest {
    private PickServerFixture fixture;
    private Application app;
    private ServiceController<UploadService> serviceController;

    @Before
    public void setUp() throws Exception {
        fixture = new PickServerFixture();
        app = RuntimeEnvironment.getApplication();
        fixture.login(app, "alice");
        serviceController = Robolectric.buildService(UploadService.class).create();
        IBinder binder = serviceController.get().onBind(new Intent(app, UploadService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), binder);
    }

    @After
    public void tearDown() {
        serviceController.destroy();
        fixture.stop();
    }

    /**
     * Waits up to 400 rounds of 25 ms, idling the main looper each time so that view updates
     * posted by the provider are applied. On timeout it simply returns.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void failedUploadStaysOnTheBarAndTheRetryClearsIt() throws Exception {
        // setup takes the activity through create, start and resume, so its views exist before the
        // upload starts.
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        final ProgressBar bar = (ProgressBar) main.findViewById(R.id.gnb_progress_upload);
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);

        // logged out meanwhile: the upload fails and stays queued on the bar
        fixture.logout(app);
        UploadLocalProvider.getInstance().uploadEx(
                new PostWrite(PostType.IMAGE, 0, 0, "harbour", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false), photo);
        // A visible bar with a maximum of 100 is the state the failed upload must leave on the
        // screen.
        waitFor(() -> bar.getVisibility() == View.VISIBLE && bar.getMax() == 100);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getMax());

        // logged in again, the retry on coming back to the screen sends it and the bar goes
        fixture.login(app, "alice");
        // The no-argument retry needs no queue id. Once it has sent the post, the queue is empty
        // and the bar must be GONE.
        UploadLocalProvider.getInstance().retry();
        waitFor(() -> bar.getVisibility() == View.GONE);
        assertEquals(View.GONE, bar.getVisibility());
        // The first entry of the image list must carry this post's text.
        assertEquals("harbour", new PostAPI().getPostList(ListType.ALL_IMAGE_NEW_PICK, null, 0, 0, 20).list.get(0).postText);
    }
}
