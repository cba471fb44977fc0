/*
 * Drives ProfileActivity and MyFrameFragmentActivity in Robolectric against the PickUiTestSupport
 * server, with mio as the viewer of sora's page. Most cases open the profile the way the app does:
 * a MainFrameFragmentActivity calls ProfileActivity's start helper, and PickUiTestSupport.next
 * builds the screen from the recorded intent. Actions are confirmed on the server side, through
 * follower lists read with UserProfileAPI or the shares the server records. Dialogs and launcher
 * broadcasts are read from Robolectric's shadows. Each check waits through waitFor, because the
 * screens load and post in background tasks.
 */
package jp.quatenex.pick.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.FollowAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.stub.PickApiServer;

/**
 * Another user's page and profile: the page opens under the nick; follow and unfollow (after a
 * confirmation) reach the server; the profile URL goes to the clipboard; the home-screen shortcut
 * opens the user's page from the launcher; the profile is shared to the connected Twitter account;
 * the user's picture loads from the server; the own picture is deleted from the own profile.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ProfileActivityTest {
    private PickUiTestSupport servers;
    /**
     * Computed once per test instance; it is the hash that the server's records and the API calls
     * use for sora.
     */
    private final String soraHash = PickApiServer.userHashOf("sora");

    @Before
    public void setUp() throws Exception {
        servers = PickUiTestSupport.start();
        // Sora logs in and reads their own profile before the switch, so sora has had a session
        // with the server before mio looks them up.
        servers.logIn(RuntimeEnvironment.getApplication(), "sora");
        new UserProfileAPI().getUserProfileInformation(soraHash);
        // From here on every API call and screen acts as mio.
        servers.logIn(RuntimeEnvironment.getApplication(), "mio");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    private ProfileActivity open() {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        // The three trailing nulls leave the optional arguments unset; only the hash picks the
        // user.
        ProfileActivity.startActivityForResult(main, 1, soraHash, null, null, null);
        return PickUiTestSupport.next(main, ProfileActivity.class);
    }

    private List<GraphUser> followersOfSora() {
        // Reads sora's followers from the server with an empty parameter map and a page size of
        // 20; the cases expect at most one follower.
        return new UserProfileAPI().getFollowerList(soraHash, new HashMap<String, String>(), 20).list;
    }

    @Test
    public void followReachesTheServerAndUrlIsCopied() throws Exception {
        final ProfileActivity profile = open();
        final UserProfile sora = new UserProfileAPI().getUserProfileInformation(soraHash);
        // The nick appears only once the profile has loaded, and the follow button is clicked only
        // after that.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(profile, sora.userNick));

        profile.findViewById(R.id.follow_btn_layout).performClick();
        PickUiTestSupport.waitFor(() -> followersOfSora().size() == 1);
        // The one follower must be mio, the logged-in viewer.
        assertEquals(PickApiServer.userHashOf("mio"), followersOfSora().get(0).userHash);

        profile.findViewById(R.id.profile_url).performClick();
        ClipboardManager clipboard = (ClipboardManager) profile.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only a non-empty clipboard is required; the exact URL is not checked.
        assertTrue(clipboard.getText().toString().length() > 0);
    }

    @Test
    public void userPageOpensUnderTheUsersNick() throws Exception {
        final UserProfile sora = new UserProfileAPI().getUserProfileInformation(soraHash);
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        MyFrameFragmentActivity.startActivity(main, soraHash, sora.userNick, null, null);
        final MyFrameFragmentActivity page = PickUiTestSupport.next(main, MyFrameFragmentActivity.class);

        // The search is limited to the title bar, so the nick must be in the page title and not
        // just anywhere on the page.
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(page.findViewById(R.id.title_layout), sora.userNick));
    }

    @Test
    public void theUsersPictureLoadsFromTheServer() throws Exception {
        final ImageView picture = (ImageView) open().findViewById(R.id.profile_user_img);
        // the server's grey default picture, not the app's own placeholder
        PickUiTestSupport.waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(0, 0) == 0xff808080);
    }

    @Test
    public void unfollowIsConfirmedAndTheShortcutOpensTheUsersPage() throws Exception {
        // Mio already follows sora before the screen opens, so the button shows the following
        // label and a tap means unfollow.
        new FollowAPI().setFollow(soraHash);
        final ProfileActivity profile = open();
        final String following = profile.getString(R.string.profile_follow_ing);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(profile, following));

        profile.findViewById(R.id.follow_btn_layout).performClick();
        // Unfollow asks for confirmation first; the follower list is checked only after the
        // positive button.
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button).performClick();
        PickUiTestSupport.waitFor(() -> followersOfSora().isEmpty());

        final ImageView preview = (ImageView) profile.findViewById(R.id.profile_shortcut_preview);
        // The tap is made only once the preview holds a bitmap, so the shortcut is built with a
        // loaded picture.
        PickUiTestSupport.waitFor(() -> preview.getDrawable() instanceof BitmapDrawable);
        preview.performClick();
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The shortcut request is taken as the most recent broadcast the app sent.
        Intent add = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
        final UserProfile sora = new UserProfileAPI().getUserProfileInformation(soraHash);
        // The shortcut's label is sora's nick as the server reports it.
        assertEquals(sora.userNick, add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));

        // the launcher starts the main screen with the shortcut's intent; it opens the user's page
        Intent shortcut = add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The main screen receives the shortcut's intent and must forward it to the user's page.
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class, shortcut).setup().get();
        final MyFrameFragmentActivity page = PickUiTestSupport.next(main, MyFrameFragmentActivity.class);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(page.findViewById(R.id.title_layout), sora.userNick));
    }

    @Test
    public void profileIsSharedToTheConnectedTwitterAccount() throws Exception {
        // Saving a Twitter account makes the share-to-Twitter entry available on the profile.
        PickUiTestSupport.connectTwitter(RuntimeEnvironment.getApplication(), "token");
        final ProfileActivity profile = open();
        final UserProfile sora = new UserProfileAPI().getUserProfileInformation(soraHash);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(profile, sora.userNick));

        // The share entry is found by its visible label, not by an id.
        PickUiTestSupport.findText(profile.getWindow().getDecorView(), profile.getString(R.string.pickui_share_twitter)).performClick();
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.share_write_editor)).setText("my friend");
        // the dialog fetches the short link as it opens (a tap before it arrives posts the full link)
        PickUiTestSupport.waitForBackgroundTasks();
        dialog.findViewById(R.id.share_done_btn).performClick();

        // The server records each share it receives; the wait ends at the first one.
        PickUiTestSupport.waitFor(() -> !servers.fixture.server.shares.isEmpty());
        // the link goes as the server's short link of the profile URL
        assertTrue(servers.fixture.server.shares.get(0).get("url").getAsString().contains("/s/"));
        // The text typed into the dialog is sent unchanged.
        assertEquals("my friend", servers.fixture.server.shares.get(0).get("text").getAsString());
    }

    @Test
    public void ownPictureIsDeletedFromTheProfile() throws Exception {
        Activity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        // The hash is mio's own, so the screen shows the own profile and its camera menu.
        ProfileActivity.startActivityForResult(main, 1, PickApiServer.userHashOf("mio"), null, null, null);
        final ProfileActivity profile = PickUiTestSupport.next(main, ProfileActivity.class);
        // the history view is visible from the start; its text is set once the own profile is shown
        PickUiTestSupport.waitFor(() -> ((TextView) profile.findViewById(R.id.profile_pick_info_text)).length() > 0);

        profile.findViewById(R.id.profile_camera).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // delete
        // The wait ends once the latest dialog has a positive button, which is the delete
        // confirmation, not the item list.
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive_button) != null);
        final android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_positive_button).performClick();
        // the delete's answer, a profile without its detail, is shown once the progress closes
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != confirm && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void loggedOutUserIsAskedToLogInToFollowOrReport() throws Exception {
        final UserProfile sora = new UserProfileAPI().getUserProfileInformation(soraHash);
        // The profile is read before logging out, while a session still exists.
        servers.fixture.logout(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        // The screen is built directly from a "userhash" extra, without going through the main
        // screen.
        intent.putExtra("userhash", soraHash);
        final ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(profile, sora.userNick));

        // Both buttons are tapped while logged out; neither may act, and a login prompt must
        // appear.
        profile.findViewById(R.id.follow_btn_layout).performClick();
        profile.findViewById(R.id.report_user).performClick();
        PickUiTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(PickUiTestSupport.showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                profile.getString(R.string.alert_dialog_login_required)));
        // Every recorded start is drained, so none of them can be the report form.
        for (Intent started; (started = shadowOf(profile).getNextStartedActivity()) != null; ) {
            assertNotEquals(ReportFormActivity.class.getName(), started.getComponent().getClassName());
        }
        // The follow tap made while logged out must not reach the server.
        assertTrue(followersOfSora().isEmpty());
    }
}
