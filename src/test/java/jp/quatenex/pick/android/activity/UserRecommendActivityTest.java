/*
 * Checks that the recommendations reached from the My following tab of the main frame list a user
 * the stub server knows. The expected user's profile is fetched through the API while logged in as
 * that user, then a second user logs in, opens the main frame on the following tab, clicks the
 * grid_item_5 view and waits until the recommendation list shows the nickname.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.stub.PickApiServer;

/** Recommended users: from the My following tab's recommendations, the full list shows the users the server recommends. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserRecommendActivityTest {
    private PickUiTestSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void followingTabOpensTheRecommendedUsers() throws Exception {
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        // Fetched before the login switch so that the list can be matched by this user's nickname
        // instead of a fixed string.
        final UserProfile sora = new UserProfileAPI().getUserProfileInformation(PickApiServer.userHashOf("sora"));
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainFrameFragmentActivity.class);
        intent.putExtra("tabIdx", MainFrameFragmentActivity.TabType.MY_FOLLOWING.tabIdx);
        final Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class, intent).setup().get();
        // findViewById returns null until the grid exists, so the null check comes first, and
        // isShown keeps the click from landing on a view that is not yet displayed.
        PickUiTestSupport.waitFor(() -> main.findViewById(R.id.grid_item_5) != null && main.findViewById(R.id.grid_item_5).isShown());
        main.findViewById(R.id.grid_item_5).performClick();

        final UserRecommendActivity recommend = PickUiTestSupport.next(main, UserRecommendActivity.class);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(recommend.findViewById(R.id.refreshable_list), sora.userNick));
    }
}
