/*
 * Drives the login screen through each social sign-in path under Robolectric, against a stub login
 * server that is started fresh for every test. Each linking test follows one chain. A click on the
 * login screen starts a sign-in activity for result, and the test plays the sign-in page's part by
 * posting a form, following a redirect or filling in the provider's screen. It feeds that
 * activity's result back to the login screen, which then starts the link screen. linkAccount
 * completes the link screen and returns its result, after which the login screen finishes, logged
 * in under the chosen nickname. The LINE tests check what is reported when no LINE app is
 * installed.
 */
package jp.quatenex.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import jp.quatenex.android.common.login.model.LineAuthException;
import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.line.android.sdk.auth.AuthException;
import jp.quatenex.line.android.sdk.auth.LineAuth;
import jp.quatenex.line.android.sdk.auth.LoginListener;
import jp.quatenex.pick.android.activity.PickUiTestSupport;
import jp.quatenex.stub.login.LoginServer;
import jp.quatenex.stub.twitter.TwitterSignInServer;

import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;

/**
 * Logging in through an OpenID provider, Facebook and LINE from the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SnsLoginTest {

    /**
     * Stub login server for the current test; setUp starts it and tearDown stops it, so no server
     * state carries over between tests.
     */
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        server = LoginTestSupport.startServer(LoginServer.DEFAULT_SESSION_LIFETIME);
        LoginTestSupport.configure(RuntimeEnvironment.getApplication());
        // LoginConfig's UI type is static, so it is reset here; the LINE button test switches it
        // and would otherwise leak into later tests.
        LoginConfig.setLoginUiType(LoginConfig.LOGIN_UI_DEFAULT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Does what the web view does with the sign-in page: posts the form and keeps its cookies. */
    private static void signInOnPage(String url, String openId) throws Exception {
        // Posts the sign-in form directly, because a Robolectric WebView loads no pages; openId
        // goes into the body without URL encoding, so it must hold only characters that need none.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("openid=" + openId).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        // Puts the session cookie into the shared CookieManager under the page URL before the test
        // calls onPageFinished for that page; getHeaderField returns a single Set-Cookie value, so
        // only that one cookie is copied.
        CookieManager.getInstance().setCookie(url, connection.getHeaderField("Set-Cookie"));
    }

    /** Fills in the nickname on the link screen, registers, and hands its result to the login screen. */
    private static void linkAccount(LoginActivity login, ShadowActivity.IntentForResult started, String nickname) throws Exception {
        // Checks that the request the login screen started really targets the link screen, then
        // builds the link screen from that same intent.
        assertEquals(NewLinkAccountActivity.class.getName(), started.intent.getComponent().getClassName());
        final NewLinkAccountActivity link = Robolectric.buildActivity(NewLinkAccountActivity.class, started.intent).setup().get();
        ((ClearableEditText) link.findViewById(R.id.email_edit)).setText(nickname);
        link.findViewById(R.id.register_account_btn).performClick();
        // Waits until the link screen finishes rather than assuming that the click finishes it at
        // once.
        LoginTestSupport.waitFor(link::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(link).getResultCode());
        // The result is returned under started.intent, so the login screen sees the request code
        // it used to start the link screen.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(link).getResultIntent());
    }

    @Test
    public void yahooOpenIdIsLinkedThenLoggedIn() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A null view is passed; the test needs only the click handler's effect.
        login.onClickLoginYahoo(null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(LoginOpenIdActivity.class.getName(), started.intent.getComponent().getClassName());

        final LoginOpenIdActivity openId = Robolectric.buildActivity(LoginOpenIdActivity.class, started.intent).setup().get();
        String page = server.getUrl() + "m/openid/login/yahoo";
        // Signs in before onPageFinished, so the cookie already exists when the sign-in screen
        // reacts to the finished page.
        signInOnPage(page, "yahoo-hanako");
        WebView webView = (WebView) openId.findViewById(R.id.webView);
        // Robolectric never loads the page, so the test calls the web view client's onPageFinished
        // itself to mark the sign-in page as done.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        LoginTestSupport.waitFor(openId::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(openId).getResultCode());

        // Not linked yet: the login screen opens the link screen, and the linked OpenID logs in.
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(openId).getResultIntent());
        ShadowActivity.IntentForResult linkStarted = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(22129, linkStarted.requestCode);
        linkAccount(login, linkStarted, "Hanako");
        LoginTestSupport.waitFor(login::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Both the login state and the nickname are read from LoginFacade, which shows that the
        // nickname typed on the link screen became the account's nickname.
        assertTrue(LoginFacade.isLogined());
        assertEquals("Hanako", LoginFacade.getAccount().getNickname());
    }

    @Test
    public void openIdResultIsReadAfterTheScreenComesBack() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onClickLoginYahoo(null);
        ActivityController<LoginOpenIdActivity> controller =
                Robolectric.buildActivity(LoginOpenIdActivity.class, shadowOf(login).getNextStartedActivityForResult().intent).setup();
        final LoginOpenIdActivity openId = controller.get();
        String page = server.getUrl() + "m/openid/login/yahoo";
        signInOnPage(page, "yahoo-jiro");
        WebView webView = (WebView) openId.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);
        // the user switches away before the result is read, then comes back
        controller.pause().resume();

        LoginTestSupport.waitFor(openId::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(openId).getResultCode());
    }

    /** Gives twitter4j's settings (read once from twitter4j.properties) another sign-in server. */
    private static String pointTwitterAt(String oauthUrl) throws Exception {
        // twitter4j's configuration is a singleton shared by every test in the process, so the
        // change made here lasts until pointTwitterAt is called again.
        Configuration conf = TwitterFactory.getSingleton().getConfiguration();
        // The request-token URL with "request_token" removed is the current base; for example,
        // base + "request_token" gives base back, and returning it lets the caller restore the old
        // server.
        String before = conf.getOAuthRequestTokenURL().replace("request_token", "");
        // Each pair holds a setter suffix and the path word appended to oauthUrl; they are joined
        // with no separator, so oauthUrl has to end exactly where the path word begins.
        String[][] urls = {{"RequestToken", "request_token"}, {"Authorization", "authorize"}, {"AccessToken", "access_token"},
                {"Authentication", "authenticate"}};
        for (String[] url : urls) {
            // The setters are declared on the superclass of the concrete configuration class;
            // setAccessible lets the call through even if a setter is not public.
            Method setter = conf.getClass().getSuperclass().getDeclaredMethod("setOAuth" + url[0] + "URL", String.class);
            setter.setAccessible(true);
            setter.invoke(conf, oauthUrl + url[1]);
        }
        return before;
    }

    @Test
    public void twitterSignInIsLinkedThenLoggedIn() throws Exception {
        TwitterSignInServer twitter = new TwitterSignInServer(0).start();
        // The old base is kept so the finally block can put the shared twitter4j settings back
        // even if an assertion fails.
        String before = pointTwitterAt(twitter.getOAuthUrl());
        try {
            final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            login.onClickLoginTwitter(null);
            // Polls until the sign-in activity has been started, instead of reading it at once,
            // because it may be started only after the click returns.
            LoginTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
            assertEquals(10, started.requestCode);

            // The authorize page in the web view; the user's approval sends it to the callback.
            LoginTwitterActivity page = Robolectric.buildActivity(LoginTwitterActivity.class, started.intent).setup().get();
            WebView webView = (WebView) page.findViewById(R.id.webView);
            // The sign-in screen must have loaded the stub server's authorize URL carrying the
            // request token.
            String authUrl = shadowOf(webView).getLastLoadedUrl();
            assertTrue(authUrl, authUrl.startsWith(twitter.getOAuthUrl() + "authorize?oauth_token="));
            // Approves as the given screen name directly against the stub server; redirects are
            // not followed, so the 302 and its Location (the callback) can be handed to the web
            // view client.
            HttpURLConnection approve = (HttpURLConnection) new URL(authUrl + "&screen_name=taro_tw").openConnection();
            approve.setInstanceFollowRedirects(false);
            approve.setRequestMethod("POST");
            assertEquals(302, approve.getResponseCode());
            // shouldOverrideUrlLoading must return true for the callback, so the screen handles it
            // itself, and by then it must have set RESULT_OK.
            assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, approve.getHeaderField("Location")));
            assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

            // Not linked yet: the access token's account is linked under a nickname, then logged in.
            shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).getResultIntent());
            // The link screen is also awaited by polling rather than read at once.
            LoginTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult linkStarted = shadowOf(login).getNextStartedActivityForResult();
            assertEquals(BaseLoginActivity.REQUEST_REGISTER_TWITTER_ACCOUNT, linkStarted.requestCode);
            linkAccount(login, linkStarted, "Taro");
            LoginTestSupport.waitFor(login::isFinishing);

            assertTrue(LoginFacade.isLogined());
            assertEquals("Taro", LoginFacade.getAccount().getNickname());
        } finally {
            // Restores the previous base and stops the stub server whether or not the test passed.
            pointTwitterAt(before);
            twitter.stop();
        }
    }

    @Test
    public void facebookSessionTokenIsLinkedThenLoggedIn() throws Exception {
        // The controller is kept so the test can drive the login screen's lifecycle around the
        // Facebook screen in the platform's order.
        ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
        final LoginActivity login = loginScreen.get();
        login.onClickLoginFacebook(null);
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(com.facebook.LoginActivity.class.getName(), facebook.intent.getComponent().getClassName());

        // On the Facebook login screen, which covers the login screen, the user gives the account
        // and logs in: it answers with a token.
        loginScreen.pause();
        ActivityController<com.facebook.LoginActivity> facebookScreen = Robolectric.buildActivity(com.facebook.LoginActivity.class, facebook.intent).setup();
        loginScreen.stop();
        com.facebook.LoginActivity facebookLogin = facebookScreen.get();
        ((EditText) PickUiTestSupport.findEditor(facebookLogin.getWindow().getDecorView())).setText("saburo@example.com");
        PickUiTestSupport.findText(facebookLogin.getWindow().getDecorView(), "Log in").performClick();
        // A successful log in must finish the Facebook screen at once.
        assertTrue(facebookLogin.isFinishing());
        // It closes: the login screen comes back (restart, start), gets the result, then resumes.
        facebookScreen.pause();
        loginScreen.restart();
        // The result is delivered after restart and before resume, the point at which Android
        // calls onActivityResult.
        shadowOf(login).receiveResult(facebook.intent, shadowOf(facebookLogin).getResultCode(), shadowOf(facebookLogin).getResultIntent());
        loginScreen.resume();
        // The Facebook screen is stopped and destroyed only after the login screen has resumed, as
        // on a device.
        facebookScreen.stop().destroy();
        LoginTestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult linkStarted = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(BaseLoginActivity.REQUEST_REGISTER_FACEBOOK_ACCOUNT, linkStarted.requestCode);
        // The token alone does not log the user in; only linking does.
        assertFalse(LoginFacade.isLogined());

        linkAccount(login, linkStarted, "Saburo");
        LoginTestSupport.waitFor(login::isFinishing);

        assertTrue(LoginFacade.isLogined());
        assertEquals("Saburo", LoginFacade.getAccount().getNickname());
    }

    @Test
    public void cancelledFacebookLoginStartsNothing() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.onClickLoginFacebook(null);
        ShadowActivity.IntentForResult facebook = shadowOf(login).getNextStartedActivityForResult();

        // The user backs out of the Facebook login screen.
        com.facebook.LoginActivity facebookLogin = Robolectric.buildActivity(com.facebook.LoginActivity.class, facebook.intent).setup().get();
        // Backing out finishes the Facebook screen with whatever result it has set, and that
        // result is passed on unchanged.
        facebookLogin.onBackPressed();
        shadowOf(login).receiveResult(facebook.intent, shadowOf(facebookLogin).getResultCode(), shadowOf(facebookLogin).getResultIntent());
        LoginTestSupport.waitFor(() -> true);

        // Nothing may have been started for result, the login screen must stay open, and no one
        // may be logged in.
        assertEquals(null, shadowOf(login).getNextStartedActivityForResult());
        assertFalse(login.isFinishing());
        assertFalse(LoginFacade.isLogined());
    }

    @Test
    public void lineLoginWithoutTheLineAppFails() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // AtomicReference gives the anonymous listener a final holder that it can write the
        // failure into.
        final AtomicReference<AuthException> failure = new AtomicReference<AuthException>();
        // The test device has no LINE app installed, so the listener is expected to get onFail
        // rather than onSuccess or onCancel.
        LoginFacade.a2aLoginLine(login, new LoginListener() {
            @Override
            public void onSuccess(LineAuth lineAuth) {
            }

            @Override
            public void onFail(AuthException exception) {
                failure.set(exception);
            }

            @Override
            public void onCancel() {
            }
        });

        // The failure must already have been reported when a2aLoginLine returns, since it is read
        // at once without waiting.
        assertNotNull(failure.get());
        assertEquals(LineAuthException.ERROR_NOT_INSTATLLED_LINE, ((LineAuthException) failure.get()).getErrorCode());
        assertFalse(LoginFacade.isLineInstalled(login));
    }

    /** The LINE button of the app's login screen, on a device without the LINE app, says the app is missing. */
    @Test
    public void lineButtonWithoutTheLineAppSaysItIsNotInstalled() throws Exception {
        // The LINE UI type puts the LINE button on the login screen; setUp sets the type back for
        // the next test.
        LoginConfig.setLoginUiType(LoginConfig.LOGIN_UI_WITH_LINE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Finds the button by its displayed label and clicks it.
        PickUiTestSupport.findText(login.getWindow().getDecorView(), login.getString(R.string.login_button_line)).performClick();
        // The missing app is reported by a toast showing the notInstalledLine string.
        assertEquals(login.getString(R.string.notInstalledLine), ShadowToast.getTextOfLatestToast());
    }
}
