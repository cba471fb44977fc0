/*
 * Runs PostEndActivity in Robolectric against the PickUiTestSupport server, logged in as "mio" in
 * setUp. Posts are created through PostAPI as mio, and some cases then log in as "sora" so that
 * the viewer is not the author. The screen is opened with only a "postId" extra and loads the post
 * in the background, so each case first waits for the post's text or for the screen to finish. The
 * last two cases test TextViewEx on its own: both the setting and the removal of its overlay must
 * invalidate the view.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;

import jp.quatenex.common.android.widget.textview.TextViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.stub.PickApiServer;

/** A post's detail screen: loaded by id from the server, delete for its author only, pick and who picked, a deleted post closes it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PostEndActivityTest {
    /**
     * Replaced in each setUp; tearDown stops its server after background tasks end.
     */
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * Only the id travels in the intent; the screen has to fetch the post itself.
     */
    private PostEndActivity open(long postId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostEndActivity.class);
        intent.putExtra("postId", postId);
        return Robolectric.buildActivity(PostEndActivity.class, intent).setup().get();
    }

    @Test
    public void showsThePostWithItsToolbar() throws Exception {
        // Posted as mio, who is also the viewer, so the author controls must show.
        Post post = new PostAPI().postText(0, 0, "lunch in the park", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);

        final PostEndActivity activity = open(post.postId);

        // The text appears only after the background load, so visibility checks wait for it.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(activity, "lunch in the park"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottom_toolbar_layout).getVisibility());
        // the author may delete it
        assertEquals(View.VISIBLE, activity.findViewById(R.id.delete_btn).getVisibility());
    }

    @Test
    public void anotherUsersPostHasNoDeleteButton() throws Exception {
        Post post = new PostAPI().postText(0, 0, "written by mio", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        // The post stays mio's, while the viewer becomes sora, so the screen must treat it as
        // someone else's post.
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");

        final PostEndActivity activity = open(post.postId);

        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(activity, "written by mio"));
        // GONE, not INVISIBLE, is the expected state for a viewer who is not the author.
        assertEquals(View.GONE, activity.findViewById(R.id.delete_btn).getVisibility());
    }

    @Test
    public void deletedPostClosesTheScreenWithTheErrorCode() throws Exception {
        Post post = new PostAPI().postText(0, 0, "soon gone", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        // Deleted before the screen opens, so its load hits a post that no longer exists.
        new PostAPI().deletePost(post.postId);

        final PostEndActivity activity = open(post.postId);

        PickUiTestSupport.waitFor(() -> activity.isFinishing());
        // The screen closes itself and reports to its caller through result code 101 and an
        // "errorCode" extra.
        assertEquals(101, shadowOf(activity).getResultCode());
        assertEquals(ErrorCode.CODE_DELETED_POST, shadowOf(activity).getResultIntent().getSerializableExtra("errorCode"));
    }

    @Test
    public void pickReachesTheServerAndThePickListShowsThePicker() throws Exception {
        final Post post = new PostAPI().postText(0, 0, "pick me", new ArrayList<BaseUser>(), false, new ArrayList<Tag>(), null, false);
        // Sora picks mio's post, so the picker is not the author.
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        final PostEndActivity activity = open(post.postId);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(activity, "pick me"));

        activity.findViewById(R.id.pick_btn).performClick();
        // Polls the server until the pick count reaches exactly 1, so the pick button reached the
        // server once.
        PickUiTestSupport.waitFor(() -> new PostAPI().getPost(post.postId, null).repickCount == 1);

        PickListActivity.startActivityForResult(activity, post, 1);
        final PickListActivity picks = PickUiTestSupport.next(activity, PickListActivity.class);
        // The list is expected to show the picker's nick as the server reports it, so the nick is
        // read from the server.
        final String sora = new UserProfileAPI().getUserProfileInformation(PickApiServer.userHashOf("sora")).userNick;
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(picks, sora));
    }

    @Test
    public void aRecentTextPostRedrawsWhenItsOverlayIsSet() {
        TextViewEx text = new TextViewEx(RuntimeEnvironment.getApplication());
        text.layout(0, 0, 100, 100);
        // The flag is cleared after layout, so only the overlay call can set it.
        shadowOf(text).clearWasInvalidated();
        text.setSkinOverImage(0x80000000);
        assertTrue(shadowOf(text).wasInvalidated());
    }

    @Test
    public void aRecentTextPostRedrawsWhenItsOverlayIsRemoved() {
        TextViewEx text = new TextViewEx(RuntimeEnvironment.getApplication());
        text.layout(0, 0, 100, 100);
        text.setSkinOverImage(0x80000000);
        // Set first, then the flag is cleared, so the check covers only the removal through
        // COLOR_IGNORE.
        shadowOf(text).clearWasInvalidated();
        text.setSkinOverImage(TextViewEx.COLOR_IGNORE);
        assertTrue(shadowOf(text).wasInvalidated());
    }
}
