package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.share.model.Twitter;

/** Writing a post: a text caption reaches the server; a blank caption is refused on the device; a photo post toggles its Twitter cross-post. */
@RunWith(RobolectricTestRunner.class)
public class PostCommitActivityTest {
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private PostCommitActivity openTextPost() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommitActivity.class);
        intent.putExtra("postMode", PostCommitActivity.PostMode.TEXT);
        return Robolectric.buildActivity(PostCommitActivity.class, intent).setup().get();
    }

    private List<Post> myPosts() {
        return new PostAPI().getPostList(ListType.MY_PHOTO, LoginFacade.getUserHash(), 0, 0, 20).list;
    }

    @Test
    public void textNoteReachesTheServer() throws Exception {
        final PostCommitActivity activity = openTextPost();
        ((EditText) activity.findViewById(R.id.write_editor)).setText("a note from the test");
        activity.findViewById(R.id.post_btn).performClick();

        PickUiTestSupport.waitFor(() -> activity.isFinishing());
        List<Post> posts = myPosts();
        assertEquals(1, posts.size());
        assertEquals("a note from the test", posts.get(0).postText);
    }

    @Test
    public void photoPostTogglesTheConnectedTwitterCrossPost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a Twitter account connected earlier, cross-posting off
        Twitter stored = new Twitter(app, service -> { });
        stored.setAccessToken("token");
        stored.setAccessTokenSecret("secret");
        stored.save();
        // as on a device, the screen runs in a task that the app's launcher started
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = task.topActivity = new ComponentName(app, MainFrameFragmentActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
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
        assertEquals(View.VISIBLE, twitter.getVisibility());
        assertFalse(twitter.isSelected());

        twitter.performClick();
        assertTrue(twitter.isSelected());
        Twitter reloaded = new Twitter(app, service -> { });
        reloaded.load();
        assertTrue(reloaded.isActivated());

        twitter.performClick();
        assertFalse(twitter.isSelected());
    }

    @Test
    public void blankCaptionIsNotPosted() throws Exception {
        final PostCommitActivity activity = openTextPost();
        ((EditText) activity.findViewById(R.id.write_editor)).setText("   ");
        activity.findViewById(R.id.post_btn).performClick();

        PickUiTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(activity.isFinishing());
        assertTrue(myPosts().isEmpty());
    }
}
