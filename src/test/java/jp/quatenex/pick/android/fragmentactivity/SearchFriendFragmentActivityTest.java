package jp.quatenex.pick.android.fragmentactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.api.SNSUserAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.social.LineAuthEx;
import jp.quatenex.pick.stub.PickApiServer;
import jp.quatenex.stub.twitter.TwitterSignInServer;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;

/**
 * Find friends from the main screen: a nickname search lists the user the server knows; the
 * Twitter tab lists the Twitter friends who link their account on Pick, and invites the others; an
 * account linked to another user moves only when the user agrees; without an account the tab asks
 * to connect one and connects it through the Twitter sign-in; the LINE tab lists the friends of the
 * LINE account linked on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SearchFriendFragmentActivityTest {
    private PickUiTestSupport servers;
    private UserProfile sora;

    @Before
    public void setUp() throws Exception {
        // sora logs in first to link a Twitter account; the tests then run as mio.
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

    /** The Twitter tab's view, once opened. */
    private View openTwitterTab() {
        SearchFriendFragmentActivity search = open();
        search.findViewById(R.id.search_twitter_friend).performClick();
        // Runs the pending fragment transaction, without which findFragmentByTag below would
        // return null.
        shadowOf(Looper.getMainLooper()).idle();
        return search.getSupportFragmentManager().findFragmentByTag("TWITTER").getView();
    }

    @Test
    public void nicknameSearchListsTheUser() throws Exception {
        final SearchFriendFragmentActivity search = open();

        // it opens on the LINE tab; the Pick tab searches by nickname
        search.findViewById(R.id.search_pick_friend).performClick();
        // The Pick tab's view is made after the click, so wait until its edit box exists.
        PickUiTestSupport.waitFor(() -> search.findViewById(R.id.find_friend_edit_text) != null);
        EditText edit = (EditText) search.findViewById(R.id.find_friend_edit_text);
        edit.setText(sora.userNick);
        // Starts the search as the keyboard's search key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // Searched only in the result list, so the nick typed into the edit box does not count.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.findText(search.findViewById(R.id.refreshable_list), sora.userNick) != null);
    }

    @Test
    public void twitterTabListsFriendsOnPickAndInvitesTheOthers() throws Exception {
        // on Twitter, mio-tw is friends with sora-tw (on Pick) and rin-tw (not)
        servers.fixture.server.addSnsFriends("tw", "mio-tw", "sora-tw", "rin-tw");
        // Connects mio's device to Twitter with "mio-tw" as its token, which the invite below
        // carries as accessToken.
        PickUiTestSupport.connectTwitter(RuntimeEnvironment.getApplication(), "mio-tw");

        final View tab = openTwitterTab();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(tab, sora.userNick));
        // rin, below sora: the list scrolled to its end
        final ListView list = (ListView) tab.findViewById(R.id.refreshable_list);
        list.setSelection(list.getCount() - 1);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(list, "rin-tw"));

        ((View) PickUiTestSupport.findText(list, "rin-tw").getParent()).performClick();
        tab.findViewById(R.id.social_friend_invite_button).performClick();
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.share_write_editor)).setText("join me");
        dialog.findViewById(R.id.share_done_btn).performClick();

        // The invite is sent in the background; wait until the server has it.
        PickUiTestSupport.waitFor(() -> !servers.fixture.server.invites.isEmpty());
        JsonObject invite = servers.fixture.server.invites.get(0);
        assertEquals("rin-tw", invite.getAsJsonArray("inviteIds").get(0).getAsString());
        assertEquals("mio-tw", invite.get("accessToken").getAsString());
        // The typed text ends the message, wrapped in double quotes.
        assertTrue(invite.get("message").getAsString().endsWith("\"join me\""));
    }

    @Test
    public void accountLinkedToAnotherUserMovesWhenTheUserAgrees() throws Exception {
        // mio connects the Twitter account already linked to sora in setUp.
        PickUiTestSupport.connectTwitter(RuntimeEnvironment.getApplication(), "sora-tw");

        final View tab = openTwitterTab();
        // The tab asks whether to move the account to mio; the positive button agrees.
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();

        // the list is asked for with the account now mio's: nobody yet
        PickUiTestSupport.waitFor(() -> tab.findViewById(R.id.exception_no_person) != null && tab.findViewById(R.id.exception_no_person).isShown());
        // sora is logged in again to check that sora no longer has a linked account.
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        assertEquals(0, new SNSUserAPI().getInforeleasestatusEx("device").infoReleaseStatus.size());
    }

    private static LineAuthEx line(String mid, String token) {
        LineAuthEx auth = new LineAuthEx();
        // Without infoReleaseYn set, the account would not be marked as released.
        auth.infoReleaseYn = true;
        auth.mid = mid;
        auth.accessToken = token;
        return auth;
    }

    @Test
    public void lineTabListsTheLinkedLineAccountsFriends() throws Exception {
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        new SNSUserAPI().setLineAuthEx(true, line("sora-mid", "sora-line"));
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
        new SNSUserAPI().setLineAuthEx(true, line("mio-mid", "mio-line"));
        // On LINE, mio's account is friends with sora's, and both are linked on the server.
        servers.fixture.server.addSnsFriends("li", "mio-mid", "sora-mid");

        // the screen opens on the LINE tab
        final SearchFriendFragmentActivity search = open();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(search, sora.userNick));
    }

    /** Gives twitter4j's settings (read once from twitter4j.properties) another sign-in server. */
    private static String pointTwitterAt(String oauthUrl) throws Exception {
        // This configuration is shared by the whole JVM, so the URLs set here stay for later tests
        // unless put back.
        Configuration conf = TwitterFactory.getSingleton().getConfiguration();
        // The request-token URL without its last part, so the same loop can restore all three
        // URLs.
        String before = conf.getOAuthRequestTokenURL().replace("request_token", "");
        for (String[] url : new String[][] {{"RequestToken", "request_token"}, {"Authorization", "authorize"}, {"AccessToken", "access_token"}}) {
            // The setters are declared on the configuration's superclass and are not public, so
            // they are reached by reflection.
            Method setter = conf.getClass().getSuperclass().getDeclaredMethod("setOAuth" + url[0] + "URL", String.class);
            setter.setAccessible(true);
            setter.invoke(conf, oauthUrl + url[1]);
        }
        return before;
    }

    @Test
    public void withoutAnAccountTheTabConnectsTwitterThroughItsSignIn() throws Exception {
        TwitterSignInServer twitter = new TwitterSignInServer(0).start();
        String before = pointTwitterAt(twitter.getOAuthUrl());
        try {
            final View tab = openTwitterTab();
            PickUiTestSupport.waitFor(() -> tab.findViewById(R.id.exception_share_reg_confirm) != null && tab.findViewById(R.id.exception_share_reg_confirm).isShown());
            tab.findViewById(R.id.share_exception_button).performClick();

            // the sign-in page in the dialog's web view; the user's approval sends it to the callback
            Dialog dialog = ShadowDialog.getLatestDialog();
            final WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            PickUiTestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
            // Approves as mio_tw without following the redirect, so its Location header, the
            // callback, can be read.
            HttpURLConnection approve = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl() + "&screen_name=mio_tw").openConnection();
            approve.setInstanceFollowRedirects(false);
            approve.setRequestMethod("POST");
            // Hands the callback to the web view's client, as the web view would on that redirect.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, approve.getHeaderField("Location"));

            // the new account is linked on the server, and its friends are asked for: nobody yet
            PickUiTestSupport.waitFor(() -> tab.findViewById(R.id.exception_no_person) != null && tab.findViewById(R.id.exception_no_person).isShown());
            // mio now has exactly one linked account: the Twitter account just connected.
            assertEquals(1, new SNSUserAPI().getInforeleasestatusEx("device").infoReleaseStatus.size());
        } finally {
            // Puts back the sign-in URLs read before, so later tests in this JVM use them.
            pointTwitterAt(before);
            twitter.stop();
        }
    }
}
