/*
 * Runs PostCommitActivity in Robolectric against the server that PickUiTestSupport starts. Each
 * case logs in as "ken" in setUp, and tearDown stops the server only after the screens' background
 * tasks have ended. Cases build the screen from an intent whose "postMode" extra picks text, image
 * or modify mode. They drive its views and then check the server through PostAPI, the intent the
 * screen started, or view state. Server reads come only after a waitFor on the screen's own signal
 * (finishing or a toast), so the request has had time to land. The last case also waits on the
 * app's HandyExecutor before returning.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.CameraParam;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.share.model.Twitter;

/** Writing a post: a text caption reaches the server; a blank caption is refused on the device; a photo post toggles its Twitter cross-post; a photo the camera's decoration hands on opens the post screen; a user named in a post being modified keeps their profile image. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PostCommitActivityTest {
    /**
     * Set anew for each case in setUp; cases reach the server's records through it.
     */
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        // Every case, and every PostAPI call it makes, acts as this user unless a case logs in
        // again.
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
    }

    @After
    public void tearDown() {
        // stop waits for queued and running background requests first, so none ends against a
        // stopped server during the next case.
        servers.stop();
    }

    private PostCommitActivity openTextPost() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommitActivity.class);
        // Text mode needs no photo extra, unlike the image mode used further down.
        intent.putExtra("postMode", PostCommitActivity.PostMode.TEXT);
        return Robolectric.buildActivity(PostCommitActivity.class, intent).setup().get();
    }

    private List<Post> myPosts() {
        // Reads the logged-in user's list back with the same PostAPI the app uses, asking for
        // ListType.MY_PHOTO; the text-post case expects its text post there.
        return new PostAPI().getPostList(ListType.MY_PHOTO, LoginFacade.getUserHash(), 0, 0, 20).list;
    }

    @Test
    public void textNoteReachesTheServer() throws Exception {
        final PostCommitActivity activity = openTextPost();
        ((EditText) activity.findViewById(R.id.write_editor)).setText("a note from the test");
        activity.findViewById(R.id.post_btn).performClick();

        // Finishing is the signal that the post request is done; reading the list before it could
        // find nothing.
        PickUiTestSupport.waitFor(() -> activity.isFinishing());
        List<Post> posts = myPosts();
        // The list must hold this single post, so the caption is checked on its first element.
        assertEquals(1, posts.size());
        assertEquals("a note from the test", posts.get(0).postText);
    }

    @Test
    public void namedUserKeepsTheirImageWhenThePostIsModified() throws Exception {
        // Creates a plain text post on the server as ken; the named user is added only to the
        // local copy below.
        Post post = new PostAPI().postText(0, 0, "with sora", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        BaseUser sora = new BaseUser();
        sora.userHash = "sora";
        sora.setUserProfileImageObsUrl("http://127.0.0.1/obs/sora");
        // Sora and the image URL exist only in the intent's copy of the post, so the screen can
        // get the URL only from the extra.
        post.pointedUser.add(sora);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommitActivity.class);
        intent.putExtra("postMode", PostCommitActivity.PostMode.MODIFY);
        intent.putExtra("postModel", post);
        PostCommitActivity activity = Robolectric.buildActivity(PostCommitActivity.class, intent).setup().get();

        // The click handler is called directly with a null view; it starts the user picker and
        // passes along the users already named.
        activity.onClickSelectUserBtn(null);
        List<?> chosen = (List<?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("selectedUser");
        // The picker's "selectedUser" list must still carry the URL set above, not just the user
        // hash.
        assertEquals("http://127.0.0.1/obs/sora", ((BaseUser) chosen.get(0)).getUserProfileImageObsUrl());
    }

    @Test
    public void photoPostTogglesTheConnectedTwitterCrossPost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a Twitter account connected earlier, cross-posting off
        PickUiTestSupport.connectTwitter(app, "token");
        // as on a device, the screen runs in a task that the app's launcher started
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // Base and top activity both name the main screen, so the screen sees the app's own task,
        // not an outside one.
        task.baseActivity = task.topActivity = new ComponentName(app, MainFrameFragmentActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // A real JPEG in the cache directory gives image mode a file to load from its
        // "savedPhotoPath" extra.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        Intent intent = new Intent(app, PostCommitActivity.class);
        intent.putExtra("postMode", PostCommitActivity.PostMode.IMAGE);
        intent.putExtra("savedPhotoPath", photo.getPath());
        PostCommitActivity activity = Robolectric.buildActivity(PostCommitActivity.class, intent).setup().get();
        View twitter = activity.findViewById(R.id.twitter_post_btn);
        // The button shows because a Twitter account is saved, and it starts unselected because
        // that account was saved with cross-posting off.
        assertEquals(View.VISIBLE, twitter.getVisibility());
        assertFalse(twitter.isSelected());

        twitter.performClick();
        assertTrue(twitter.isSelected());
        // A fresh Twitter object loaded from storage proves that the tap saved the setting instead
        // of only changing the view.
        Twitter reloaded = new Twitter(app, service -> { });
        reloaded.load();
        assertTrue(reloaded.isActivated());

        // A second tap must turn the toggle back off.
        twitter.performClick();
        assertFalse(twitter.isSelected());
    }

    @Test
    public void blankCaptionIsNotPosted() throws Exception {
        final PostCommitActivity activity = openTextPost();
        ((EditText) activity.findViewById(R.id.write_editor)).setText("   ");
        activity.findViewById(R.id.post_btn).performClick();

        // A toast, not finishing, is the signal here; the wait ends as soon as the screen rejects
        // the caption.
        PickUiTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        // The screen stays open and the server's list stays empty, so the refusal happened on the
        // device.
        assertFalse(activity.isFinishing());
        assertTrue(myPosts().isEmpty());
    }

    @Test
    public void decoratedPhotoIsHandedOnToThePostScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // as on a device, the photo folder is there for the decorated photo
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A bare Activity serves as the caller that the decoration screen returns to.
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        Bitmap photo = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.GREEN);
        // The green 640 by 640 bitmap, marked as from the album, goes in through the camera
        // library's own entry point, as the app would pass it.
        ImageDecoActivity.startActivityForResult(owner, new SafeBitmap(photo, "test"), ImageDecoActivity.PhotoInputType.ALBUM,
                null, new EditParam(new CameraParam(), false), null, false);
        // A one-element array lets the lambda store the intent it found, since a lambda may only
        // read effectively final locals.
        ShadowActivity.IntentForResult[] deco = new ShadowActivity.IntentForResult[1];
        PickUiTestSupport.waitFor(() -> (deco[0] = shadowOf(owner).getNextStartedActivityForResult()) != null);
        // The decoration screen is built from the intent that the library actually started.
        final ImageDecoActivity decoScreen = Robolectric.buildActivity(ImageDecoActivity.class, deco[0].intent).setup().get();

        // decoration done: the camera library ends, handing the saved photo on to the app that holds it
        decoScreen.findViewById(R.id.next_btn).performClick();
        ShadowActivity.IntentForResult[] share = new ShadowActivity.IntentForResult[1];
        PickUiTestSupport.waitFor(() -> (share[0] = shadowOf(decoScreen).getNextStartedActivityForResult()) != null);
        // The hand-off intent is implicit, so the package manager's resolution shows which app
        // screen receives it; it must be PostCommitActivity.
        ResolveInfo receiver = app.getPackageManager().resolveActivity(share[0].intent, 0);
        assertEquals(PostCommitActivity.class.getName(), receiver.activityInfo.name);
        // as on a device, the screens run in the app's task
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(app, MainFrameFragmentActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // The intent is made explicit with the resolved class so Robolectric can build that
        // activity from it.
        PostCommitActivity post = Robolectric.buildActivity(PostCommitActivity.class,
                share[0].intent.setClassName(app, receiver.activityInfo.name)).setup().get();
        // A drawable on the background image shows that the decorated photo reached the post
        // screen.
        assertTrue(((ImageView) post.findViewById(R.id.post_back_ground_img)).getDrawable() != null);
        // the screens' background work on the app's shared worker finishes before the next case
        java.util.concurrent.CountDownLatch drained = new java.util.concurrent.CountDownLatch(1);
        // The latch opens when HandyExecutor runs this task; the await below waits for that for at
        // most 10 seconds.
        jp.quatenex.pick.android.common.helper.HandyExecutor.execute(drained::countDown);
        drained.await(10, java.util.concurrent.TimeUnit.SECONDS);
    }
}
