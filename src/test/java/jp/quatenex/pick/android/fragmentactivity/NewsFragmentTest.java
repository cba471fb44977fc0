/*
 * Creates a follow between two stub users before the screen opens, then checks that the news tab
 * shows the follower. setUp logs in as the user to be followed only to read that user's hash. It
 * then switches to the follower to read its profile and call setFollow, and logs back in as the
 * followed user, so the screen is built for that user.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.api.FollowAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.stub.PickApiServer;

/** The news section of the main screen: a new follower shows in the news. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewsFragmentTest {
    private PickUiTestSupport servers;
    private UserProfile sora;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
        String ken = new UserProfileAPI().getUserProfileInformation(PickApiServer.userHashOf("ken")).userHash;
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        sora = new UserProfileAPI().getUserProfileInformation(PickApiServer.userHashOf("sora"));
        new FollowAPI().setFollow(ken);
        servers.logIn(RuntimeEnvironment.getApplication(), "ken");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void newFollowerShowsInTheNews() throws Exception {
        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.news_btn).performClick();

        // The search is limited to the tab content container, so the nick must show inside the
        // news view rather than elsewhere on screen.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(main.findViewById(R.id.realtabcontent), sora.userNick));
    }
}
