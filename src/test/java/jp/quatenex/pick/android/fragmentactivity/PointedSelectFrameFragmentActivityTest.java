package jp.quatenex.pick.android.fragmentactivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.api.FollowAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.stub.PickApiServer;

/** Mentions for a new post: the user choice opened from the post screen offers the users one follows. */
@RunWith(RobolectricTestRunner.class)
public class PointedSelectFrameFragmentActivityTest {
    private PickUiTestSupport servers;
    private UserProfile sora;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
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
    public void offersTheFollowedUsers() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostCommitActivity.class);
        intent.putExtra("postMode", PostCommitActivity.PostMode.TEXT);
        PostCommitActivity commit = Robolectric.buildActivity(PostCommitActivity.class, intent).setup().get();
        commit.onClickSelectUserBtn(null);
        Intent choiceIntent = shadowOf(commit).getNextStartedActivity();
        final PointedSelectFrameFragmentActivity choice = Robolectric.buildActivity(PointedSelectFrameFragmentActivity.class, choiceIntent).setup().get();

        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(choice, sora.userNick));
    }
}
