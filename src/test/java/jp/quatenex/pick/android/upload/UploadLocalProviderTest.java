/*
 * Exercises queued photo uploads end to end. UploadLocalProvider hands each post to UploadService,
 * which sends it to the server fixture, and the listener callbacks are recorded as strings in
 * events. setUp creates the service and registers its binder with the shadow application, so the
 * provider's bind calls reach this instance. One test uploads a photo, makes a second upload fail
 * by logging out, then logs in and retries it by id. The other test checks that a new service
 * start deletes a stray thumbnail file.
 */
package jp.quatenex.pick.android.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.quatenex.pick.android.api.PickServerFixture;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.service.UploadService;

/** Photo post upload through UploadLocalProvider and UploadService, its retry after a failure, and the sweep of leftover files when the service starts. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UploadLocalProviderTest {
    private PickServerFixture fixture;
    private Application app;
    private ServiceController<UploadService> serviceController;
    /**
     * Holds the listener callbacks in arrival order, as entries such as "added 3", "failed 3" or
     * "flushed"; the tests search it by text.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * Only queue transitions are recorded; the state, progress and message callbacks are ignored.
     */
    private final UploadLocalProvider.UpdateStateListener recorder = new UploadLocalProvider.UpdateStateListener() {
        public void updateState(UploadState uploadState) {}
        public void added(int id) { events.add("added " + id); }
        public void deleted(int id) { events.add("deleted " + id); }
        public void flushed() { events.add("flushed"); }
        public void begin(int id) { events.add("begin " + id); }
        public void completed(int id) { events.add("completed " + id); }
        public void failed(int id) { events.add("failed " + id); }
        public void progress(int id, int progress) {}
        public void notifyMessage(int id, String message) {}
    };

    @Before
    public void setUp() throws Exception {
        fixture = new PickServerFixture();
        app = RuntimeEnvironment.getApplication();
        fixture.login(app, "alice");
        serviceController = Robolectric.buildService(UploadService.class).create();
        IBinder binder = serviceController.get().onBind(new Intent(app, UploadService.class));
        // Any later bindService for UploadService gets this binder, so uploads run in the service
        // created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), binder);
        UploadLocalProvider.getInstance().addUpdataDataListener(recorder);
    }

    @After
    public void tearDown() {
        // The provider comes from getInstance and outlives the test method, so the recorder added
        // in setUp is removed here.
        UploadLocalProvider.getInstance().removeUpdateDataListener(recorder);
        serviceController.destroy();
        fixture.stop();
    }

    /**
     * Polls up to 400 times at 25 ms, about 10 seconds in all, idling the main looper each round
     * so that callbacks posted to it run. On timeout it returns quietly and leaves the assertion
     * that follows to report the failure.
     */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    private static PostWrite photoPost(String text) {
        return new PostWrite(PostType.IMAGE, 0, 0, text, new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
    }

    private static Bitmap photo() {
        // The bitmap is 8 by 6 pixels; the first test checks that the server stored a width of 8.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        return bitmap;
    }

    private List<Post> imagePosts() {
        // Returns the first page of up to 20 posts from the all-images list.
        ListContainer<Post> list = new PostAPI().getPostList(ListType.ALL_IMAGE_NEW_PICK, null, 0, 0, 20);
        return list.list;
    }

    @Test
    public void photoPostIsUploadedAndAFailedOneRetried() throws Exception {
        UploadLocalProvider provider = UploadLocalProvider.getInstance();
        provider.uploadEx(photoPost("first photo"), photo());
        waitFor(() -> events.contains("flushed"));
        assertTrue(events.toString(), events.contains("flushed"));
        List<Post> posts = imagePosts();
        assertEquals(1, posts.size());
        assertEquals("first photo", posts.get(0).postText);
        assertEquals(8, posts.get(0).media.width);

        // logged out: the upload fails and stays queued
        events.clear();
        fixture.logout(app);
        provider.uploadEx(photoPost("second photo"), photo());
        waitFor(() -> events.toString().contains("failed"));
        String failed = null;
        // Keeps the last failed entry. Its suffix is the queue id, so "failed 2" gives 2.
        for (String e : events) {
            if (e.startsWith("failed ")) failed = e;
        }
        assertTrue(events.toString(), failed != null);
        int id = Integer.parseInt(failed.substring("failed ".length()));

        // logged in again, the retry sends it
        fixture.login(app, "alice");
        // Once the login is restored, retry sends the failed item by its id. The wait ends at
        // "flushed", and the completed entry must name the same id.
        provider.retry(id, true);
        waitFor(() -> events.contains("flushed"));
        assertTrue(events.toString(), events.contains("completed " + id));
        // Both photos are now on the server.
        assertEquals(2, imagePosts().size());
    }

    @Test
    public void thumbnailLeftByAnUploadNoLongerQueuedIsSweptAtTheNextStart() throws Exception {
        // Creates a thumbnail file in the upload directory, named after an id that no upload in
        // this test uses.
        File thumbnail = new File(UploadUtils.getUploadPath(), "9999" + UploadUtils.THUMBNAIL_POSTFIX);
        assertTrue(thumbnail.createNewFile());
        // Destroying and re-creating the service stands for the next start; the create step alone
        // must remove the file.
        serviceController.destroy();
        serviceController = Robolectric.buildService(UploadService.class).create();
        assertFalse(thumbnail.exists());
    }
}
