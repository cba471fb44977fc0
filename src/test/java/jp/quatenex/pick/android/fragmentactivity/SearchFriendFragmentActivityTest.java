package jp.quatenex.pick.android.fragmentactivity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.api.SNSUserAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.share.model.Twitter;
import jp.quatenex.pick.stub.PickApiServer;

/**
 * Find friends from the main screen: a nickname search lists the user the server knows; the
 * Twitter tab lists the Twitter friends who link their account on Pick, and invites the others.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFriendFragmentActivityTest {
    private PickUiTestSupport servers;
    private UserProfile sora;

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        sora = new UserProfileAPI().getUserProfileInformation(PickApiServer.userHashOf("sora"));
        // sora's Twitter account is linked on Pick
        new SNSUserAPI().postConfirm(SnsType.TWITTER, "sora-tw", "secret");
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private SearchFriendFragmentActivity open() {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.findViewById(R.id.search_friends).performClick();
        return PickUiTestSupport.next(main, SearchFriendFragmentActivity.class);
    }

    @Test
    public void nicknameSearchListsTheUser() throws Exception {
        final SearchFriendFragmentActivity search = open();

        // it opens on the LINE tab; the Pick tab searches by nickname
        search.findViewById(R.id.search_pick_friend).performClick();
        PickUiTestSupport.waitFor(() -> search.findViewById(R.id.find_friend_edit_text) != null);
        EditText edit = (EditText) search.findViewById(R.id.find_friend_edit_text);
        edit.setText(sora.userNick);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        PickUiTestSupport.waitFor(() -> PickUiTestSupport.findText(search.findViewById(R.id.refreshable_list), sora.userNick) != null);
    }

    @Test
    public void twitterTabListsFriendsOnPickAndInvitesTheOthers() throws Exception {
        // on Twitter, mio-tw is friends with sora-tw (on Pick) and rin-tw (not)
        servers.fixture.server.addSnsFriends("tw", "mio-tw", "sora-tw", "rin-tw");
        Twitter account = new Twitter(RuntimeEnvironment.getApplication(), service -> { });
        account.setAccessToken("mio-tw");
        account.setAccessTokenSecret("secret");
        account.save();

        final SearchFriendFragmentActivity search = open();
        search.findViewById(R.id.search_twitter_friend).performClick();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(search, sora.userNick));
        // rin, below sora: the list scrolled to its end
        final ListView list = (ListView) search.getSupportFragmentManager().findFragmentByTag("TWITTER").getView().findViewById(R.id.refreshable_list);
        list.setSelection(list.getCount() - 1);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(list, "rin-tw"));

        ((View) PickUiTestSupport.findText(list, "rin-tw").getParent()).performClick();
        search.findViewById(R.id.social_friend_invite_button).performClick();
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.share_write_editor)).setText("join me");
        dialog.findViewById(R.id.share_done_btn).performClick();

        PickUiTestSupport.waitFor(() -> !servers.fixture.server.invites.isEmpty());
        JsonObject invite = servers.fixture.server.invites.get(0);
        assertEquals("rin-tw", invite.getAsJsonArray("inviteIds").get(0).getAsString());
        assertEquals("mio-tw", invite.get("accessToken").getAsString());
        assertEquals(true, invite.get("message").getAsString().endsWith("\"join me\""));
    }
}
