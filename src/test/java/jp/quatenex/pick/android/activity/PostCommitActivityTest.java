package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.model.domain.post.Post;

/** Writing a text post: the caption reaches the server; a blank caption is refused on the device. */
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
    public void blankCaptionIsNotPosted() throws Exception {
        final PostCommitActivity activity = openTextPost();
        ((EditText) activity.findViewById(R.id.write_editor)).setText("   ");
        activity.findViewById(R.id.post_btn).performClick();

        PickUiTestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertFalse(activity.isFinishing());
        assertTrue(myPosts().isEmpty());
    }
}
