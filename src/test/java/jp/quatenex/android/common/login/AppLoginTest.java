/*
 * Runs the real app's login flow under Robolectric against the login server and photo-sharing
 * server that AppLoginSupport starts on loopback ports for each test, with one account joined in
 * setUp. LazyApplication defers creating the application until AppLoginSupport asks for it, which
 * happens after it has written the settings file. logInFromTheLauncher replays the taps from the
 * launcher button through the service-choice screen to the ID form. It passes each screen's result
 * back to the screen that started it by hand, through receiveResult. Later tests check the
 * facade's state, post and open a photo, and run a LINE app sign-in with LinePhase.REAL pointed at
 * a local sign-in server and restored afterwards.
 */
package jp.quatenex.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import jp.quatenex.android.common.login.api.JoinAPIImpl;
import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.line.android.sdk.LinePhase;
import jp.quatenex.line.android.sdk.auth.LineAuthCallbackActivity;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.stub.line.LineSignInServer;

/**
 * Logging in as the app sets the login library up: the login server its settings name, its LINE
 * channel and the auth scheme the LINE app answers at; the photo-sharing server knows the user as
 * that account.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppLoginTest {

    /**
     * Rebuilt for each test; its constructor also logs out and clears the saved login info, so
     * every test starts logged out.
     */
    private AppLoginSupport servers;

    @Before
    public void setUp() throws Exception {
        servers = new AppLoginSupport();
        // The join runs after the servers are up, because it registers the account on the login
        // server that the app's settings name.
        LoginTestSupport.join("user@example.com", "secret123", "Hanako");
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void loginButtonLogsInAtTheConfiguredServer() throws Exception {
        logInFromTheLauncher();
        assertTrue(LoginFacade.isLogined());
        // The cookie's domain being the loopback address shows that login went to the server named
        // in the written settings file.
        assertEquals("127.0.0.1", LoginFacade.getLoginCookie().getDomain());
        assertEquals("Hanako", LoginFacade.getAccount().getNickname());
    }

    @Test
    public void theAccountsPostIsItsOwnOnThePhotoServer() throws Exception {
        logInFromTheLauncher();
        // A 64x48 blank bitmap is enough for the upload; the returned post carries the nickname
        // under which the server knows the logged-in account.
        Post post = new PostAPI().postImage(new PostWrite(PostType.IMAGE, 0, 0, "my first photo", new ArrayList<BaseUser>(), false,
                new ArrayList<Tag>(), null, false), Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), null);
        assertEquals("Hanako", post.userNick);

        // the launcher's My section shows the account's photo; tapped, it opens the post's detail
        Intent my = new Intent(RuntimeEnvironment.getApplication(), MainFrameFragmentActivity.class);
        // The tabIdx extra opens the launcher directly on its My photo tab.
        my.putExtra("tabIdx", MainFrameFragmentActivity.TabType.MY_PHOTO.tabIdx);
        final Activity mine = Robolectric.buildActivity(MainFrameFragmentActivity.class, my).setup().get();
        // The grid loads in the background, so the main looper is run until its first item exists.
        PickUiTestSupport.waitFor(() -> mine.findViewById(R.id.grid_image_item_1) != null);
        mine.findViewById(R.id.grid_image_item_1).performClick();
        final PostEndActivity end = PickUiTestSupport.next(mine, PostEndActivity.class);
        PickUiTestSupport.waitFor(() -> PickUiTestSupport.showsText(end, "my first photo"));
        // the login keeps the account's hash, which the more button compares, once its own request ends
        PickUiTestSupport.waitFor(() -> LoginFacade.isLoginedUser(post.userHash));
        end.findViewById(R.id.more_btn).performClick();
        // Reaching PostCommitActivity shows that the more button treated the post as the logged-in
        // user's own.
        PickUiTestSupport.next(end, PostCommitActivity.class);
    }

    /** The launcher's login button, "Log in with ID" and the form, as the user taps them. */
    private static void logInFromTheLauncher() throws Exception {
        // setup() takes the activity through create, start and resume so its views and handlers
        // are ready.
        MainFrameFragmentActivity main = Robolectric.buildActivity(MainFrameFragmentActivity.class).setup().get();
        main.onClickLoginBtn(null);
        // Robolectric records the intent rather than launching it; taking it here also removes it
        // from the queue.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());

        // The app's login screen offers the services; "Log in with ID" opens the form.
        LoginActivity buttons = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        // Opens the form page as a second LoginActivity, started for result.
        buttons.onClickLoginFromNaverJapan(null);
        ShadowActivity.IntentForResult formStarted = shadowOf(buttons).getNextStartedActivityForResult();
        final LoginActivity form = Robolectric.buildActivity(LoginActivity.class, formStarted.intent).setup().get();
        ((ClearableEditText) form.findViewById(R.id.email_edit)).setText("user@example.com");
        ((ClearableEditText) form.findViewById(R.id.passwd_edit)).setText("secret123");
        form.findViewById(R.id.login_login_btn).performClick();
        // The form logs in in the background and posts its outcome to the main looper, so the
        // looper is run until the form finishes.
        LoginTestSupport.waitFor(form::isFinishing);
        // Robolectric does not deliver results, so the form's code and intent are handed to the
        // buttons screen, which then finishes with RESULT_OK.
        shadowOf(buttons).receiveResult(formStarted.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(buttons).getResultCode());

        // The launcher receives the buttons screen's result the same way, completing the flow a
        // user would see.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(buttons).getResultIntent());
    }

    @Test
    public void lineAppsAnswerLogsInTheLinkedAccount() throws Exception {
        // Port 0 again gives a free loopback port.
        LineSignInServer line = new LineSignInServer(0).start();
        // The old server is saved because LinePhase.REAL is shared state; the finally block puts
        // it back for later tests.
        String before = LinePhase.REAL.getServer();
        LinePhase.REAL.setServer(line.getUrl());
        try {
            // Links the given mid to a new account on the login server, so LINE's answer later
            // resolves to that account.
            new JoinAPIImpl("pick://").lineAuthJoin("mid-rokuro", "Rokuro");
            // The device has the LINE app.
            ResolveInfo lineApp = new ResolveInfo();
            lineApp.activityInfo = new ActivityInfo();
            lineApp.activityInfo.packageName = "line.app";
            lineApp.activityInfo.name = "line.app.Authorize";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lineauth://authorize")), lineApp);

            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The LINE intent may start only after background work, hence the wait on
            // peekNextStartedActivity.
            login.onClickLoginFromLine(null);
            LoginTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
            // The URI carries the otpId and redirectUri query parameters used below.
            Uri toLine = shadowOf(login).getNextStartedActivity().getData();
            assertEquals("lineauth", toLine.getScheme());

            // The LINE app: its user agrees, LINE's server gives a request token, and the app
            // answers at the redirect URI.
            HttpURLConnection agree = (HttpURLConnection) new URL(line.getUrl() + "v1/oauth/authorize?otpId="
                    + toLine.getQueryParameter("otpId") + "&mid=mid-rokuro").openConnection();
            // This POST stands for the LINE user agreeing; the JSON reply holds the requestToken.
            agree.setRequestMethod("POST");
            String requestToken = new JSONObject(new String(agree.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                    .getString("requestToken");
            // resultCode=0 together with the token is the answer the callback handles as a
            // successful sign-in.
            Intent answer = new Intent(Intent.ACTION_VIEW, Uri.parse(toLine.getQueryParameter("redirectUri")
                    + "?resultCode=0&requestToken=" + requestToken));
            // Checks that the app's manifest routes the redirect URI to the callback activity.
            assertEquals(LineAuthCallbackActivity.class.getName(),
                    login.getPackageManager().resolveActivity(answer, 0).activityInfo.name);
            // The callback is built directly with the answer intent, since Robolectric does not
            // launch an activity from a resolved intent.
            Robolectric.buildActivity(LineAuthCallbackActivity.class, answer).setup();
            LoginTestSupport.waitFor(login::isFinishing);

            // The callback's work ends the login in the original LoginActivity, which finishes
            // with RESULT_OK.
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertTrue(LoginFacade.isLogined());
            assertEquals("Rokuro", LoginFacade.getAccount().getNickname());
            assertEquals("mid-rokuro", LoginFacade.getLineAuth().getMid());
        } finally {
            // Restored before the server stops, whether or not the test passed.
            LinePhase.REAL.setServer(before);
            line.stop();
        }
    }

}
