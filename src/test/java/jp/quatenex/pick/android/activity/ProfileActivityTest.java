package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.stub.PickApiServer;

/** Another user's page and profile: the page opens under the nick; follow reaches the server; the profile URL goes to the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private PickUiTestSupport servers;
    private final String soraHash = PickApiServer.userHashOf("sora");

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        new UserProfileAPI().getUserProfileInformation(soraHash);
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private ProfileActivity open() {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        ProfileActivity.startActivityForResult(main, 1, soraHash, null, null, null);
        return PickUiTestSupport.next(main, ProfileActivity.class);
    }

    private List<GraphUser> followersOfSora() {
        return new UserProfileAPI().getFollowerList(soraHash, new HashMap<String, String>(), 20).list;
    }

    @Test
    public void followReachesTheServerAndUrlIsCopied() throws Exception {
        final ProfileActivity profile = open();
        final UserProfile sora = new UserProfileAPI().getUserProfileInformation(soraHash);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(profile, sora.userNick));

        profile.findViewById(R.id.follow_btn_layout).performClick();
        PickUiTestSupport.waitFor(() -> followersOfSora().size() == 1);
        assertEquals(PickApiServer.userHashOf("mio"), followersOfSora().get(0).userHash);

        profile.findViewById(R.id.profile_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString().length() > 0);
    }

    @Test
    public void userPageOpensUnderTheUsersNick() throws Exception {
        final UserProfile sora = new UserProfileAPI().getUserProfileInformation(soraHash);
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        MyFrameFragmentActivity.startActivity(main, soraHash, sora.userNick, null, null);
        final MyFrameFragmentActivity page = PickUiTestSupport.next(main, MyFrameFragmentActivity.class);

        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(page.findViewById(R.id.title_layout), sora.userNick));
    }
}
