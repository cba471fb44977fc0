/*
 * Follows a photo from the main screen's post button through crop, caption and upload, and checks
 * the result on the stub server. setUp starts the servers, logs in, and creates UploadService,
 * registering its binder with the shadow application. It also lists a task whose base is the main
 * screen. Each photo case answers the started pick or capture intent itself with a JPEG written by
 * writePhoto. cropAndPost then builds the crop screen and the commit screen from the intents each
 * one starts.
 */
package jp.quatenex.pick.android.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.camera.crop.CropImageActivity;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.service.UploadService;

/** A photo post from the main screen: album or camera, the crop, the caption, and the upload to the server; a missing LINE camera is told. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PostPhotoFlowTest {
    private PickUiTestSupport servers;
    private Application app;
    /**
     * Created by hand in setUp and destroyed in tearDown.
     */
    private ServiceController<UploadService> uploadService;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        app = RuntimeEnvironment.getApplication();
        servers.logIn(app, "hana");
        uploadService = Robolectric.buildService(UploadService.class).create();
        IBinder binder = uploadService.get().onBind(new Intent(app, UploadService.class));
        // Maps the component to this binder, so a bindService for UploadService in the shadow
        // application is handed this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), binder);
        // as on a device, the screens run in a task that the app's launcher started
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(app, MainFrameFragmentActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        uploadService.destroy();
        servers.stop();
    }

    private static void writePhoto(File file) throws Exception {
        // An 800 by 600 solid blue bitmap saved as a JPEG at quality 90 gives the crop screen a
        // real file to decode.
        Bitmap photo = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        FileOutputStream out = new FileOutputStream(file);
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** Crops the photo the main screen handed on, and posts it with the caption. */
    private void cropAndPost(Activity main, String caption) throws Exception {
        // Reading the intent consumes it, and its target must be the crop screen.
        Intent cropIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), cropIntent.getComponent().getClassName());
        final CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        // The share button is pressed only once srcBitmap is set, that is after the crop screen
        // has loaded the image.
        PickUiTestSupport.waitFor(() -> crop.srcBitmap != null);
        crop.findViewById(R.id.share_btn).performClick();
        // peek leaves the intent in place for PickUiTestSupport.next to read.
        PickUiTestSupport.waitFor(() -> shadowOf(crop).peekNextStartedActivity() != null);

        final PostCommitActivity commit = PickUiTestSupport.next(crop, PostCommitActivity.class);
        ((EditText) commit.findViewById(R.id.write_editor)).setText(caption);
        commit.findViewById(R.id.post_btn).performClick();
        PickUiTestSupport.waitFor(() -> commit.isFinishing());
        // The upload isn't finished when the commit screen closes, so the server's list is polled
        // until it holds a post.
        PickUiTestSupport.waitFor(() -> !new PostAPI().getPostList(ListType.ALL_IMAGE_NEW_PICK, null, 0, 0, 20).list.isEmpty());
        Post post = new PostAPI().getPostList(ListType.ALL_IMAGE_NEW_PICK, null, 0, 0, 20).list.get(0);
        assertEquals(caption, post.postText);
    }

    @Test
    public void albumPhotoIsCroppedAndPosted() throws Exception {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.post_btn).performClick();
        main.findViewById(R.id.post_source_gallery).performClick();

        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app.getCacheDir(), "album.jpg");
        writePhoto(photo);
        // Delivers the pick result to the main screen, with the file's URI as the data.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        cropAndPost(main, "from the album");
    }

    @Test
    public void cameraShotIsCroppedAndPosted() throws Exception {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.post_btn).performClick();
        main.findViewById(R.id.post_source_camera).performClick();

        Intent capture = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo goes to the path the main screen put in EXTRA_OUTPUT. The result carries no
        // data intent, so the screen has to find the shot at that path.
        writePhoto(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        cropAndPost(main, "from the camera");
    }

    @Test
    public void lineCameraMissingIsToldAndNothingStarts() throws Exception {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.post_btn).performClick();
        main.findViewById(R.id.post_source_linecamera).performClick();

        // The dialog is polled for because it may come after the click returns. Once it shows, no
        // intent may have been recorded.
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
