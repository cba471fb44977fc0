/*
 * Robolectric tests of the mention picker, run against test servers that are started before each
 * test and stopped after it. Setup reads one user's profile, then switches the session to a second
 * user who follows the first, so the picker should offer the first user. One test goes from the
 * post screen to the picker, ticks that user, hands the result back, posts, and checks the mention
 * on the newest own post. The other checks the following tab.
 */
package jp.quatenex.pick.android.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.api.FollowAPI;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.stub.PickApiServer;

/** Mentions for a new post: the user choice opened from the post screen offers the users one follows; the one ticked goes out with the post. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PointedSelectFrameFragmentActivityTest {
    private PickUiTestSupport servers;
    private UserProfile sora;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        // The profile is read while logged in as sora, and the follow is sent only after switching
        // to ken, so ken is the follower. Ken remains the session user for every test.
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        sora = new UserProfileAPI().getUserProfileInformation(PickApiServer.userHashOf("sora"));
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
        new FollowAPI().setFollow(sora.userHash);
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void tickedFollowedUserGoesOutWithThePost() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommitActivity.class);
        intent.putExtra("postMode", PostCommitActivity.PostMode.TEXT);
        final PostCommitActivity commit = Robolectric.buildActivity(PostCommitActivity.class, intent).setup().get();
        // Calls the click handler directly, so a null view is passed.
        commit.onClickSelectUserBtn(null);
        // The captured intent builds the picker with the extras the post screen set, and it later
        // keys the returned result.
        Intent choiceIntent = shadowOf(commit).getNextStartedActivity();
        final PointedSelectFrameFragmentActivity choice = Robolectric.buildActivity(PointedSelectFrameFragmentActivity.class, choiceIntent).setup().get();

        // Rows load asynchronously, so the test waits until the nick shows before it looks for the
        // row.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(choice, sora.userNick));

        // tick the user, done, back on the post screen, post
        View row = PickUiTestSupport.findText(choice.getWindow().getDecorView(), sora.userNick);
        // findText returns the view holding the text, so the loop climbs to the ListView's direct
        // child, which performItemClick and getPositionForView need.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView list = (ListView) row.getParent();
        list.performItemClick(row, list.getPositionForView(row), 0);
        choice.findViewById(R.id.title_add_button).performClick();
        // Robolectric does not deliver a finished activity's result by itself, so the picker's
        // result code and intent are passed to the post screen here.
        shadowOf(commit).receiveResult(choiceIntent, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
        ((EditText) commit.findViewById(R.id.write_editor)).setText("with sora");
        commit.findViewById(R.id.post_btn).performClick();
        // The post screen finishes once posting is done.
        PickUiTestSupport.waitFor(() -> commit.isFinishing());

        // Takes the first entry of ken's own post list as the post just made.
        Post posted = new PostAPI().getPostList(ListType.MY_PHOTO, LoginFacade.getUserHash(), 0, 0, 20).list.get(0);
        assertEquals(sora.userHash, posted.pointedUser.get(0).userHash);
    }

    @Test
    public void followingTabListsTheUsersOneFollows() throws Exception {
        final PointedSelectFrameFragmentActivity choice = Robolectric.buildActivity(PointedSelectFrameFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PointedSelectFrameFragmentActivity.class)).setup().get();
        choice.findViewById(R.id.following_btn).performClick();

        // Finds the tab's fragment by the tag equal to the enum constant's name.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(
                choice.getSupportFragmentManager().findFragmentByTag(PointedSelectFrameFragmentActivity.TabType.FOLLOWING.toString()).getView(),
                sora.userNick));
    }
}
