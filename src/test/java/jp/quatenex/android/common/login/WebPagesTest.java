/*
 * Checks that login-related screens open the right pages in their web views, each test running
 * against a stub login server started in setUp. A screen is made to start a page, and startNext
 * takes the intent it queued, checks the target class and builds that activity. The test then
 * reads the URL its WebView last loaded, or the cookies that CookieManager holds for that URL.
 */
package jp.quatenex.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.android.common.login.manager.LoginHelperImpl;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.android.bbshelp.BBSHelpActivity;
import jp.quatenex.common.android.bbshelp.BBSHelpSettingInfo;
import jp.quatenex.common.android.login.AccountActivity;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.stub.login.LoginServer;

/**
 * The terms, privacy, forgot-password, account and help pages in their web views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebPagesTest {

    private Application app;

    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = LoginTestSupport.startServer(LoginServer.DEFAULT_SESSION_LIFETIME);
        LoginTestSupport.configure(app);
        LoginConfig.setLoginUiType(LoginConfig.LOGIN_UI_DEFAULT);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Takes the next intent the given activity started, fails if there is none or if it targets
     * another class, and returns the target activity after its full setup.
     */
    private static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void forgotPasswordAndTermsOpenInTheWebView() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot_passwd).performClick();
        WebViewActivity reminder = startNext(login, WebViewActivity.class);

        WebView webView = (WebView) reminder.findViewById(R.id.webview);
        assertEquals(server.getUrl() + "m/reminder?fromUrl=" + app.getPackageName() + "://", shadowOf(webView).getLastLoadedUrl());
        assertEquals(app.getString(R.string.loginResetPassword), ((TextView) reminder.findViewById(R.id.title_text)).getText().toString());

        NewAccountActivity join = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
        join.findViewById(R.id.login_chk_text_rules).performClick();
        WebViewActivity rules = startNext(join, WebViewActivity.class);
        // The rules page is a fixed address, not one on the stub server.
        assertEquals("http://www.portal.example/rules/", shadowOf((WebView) rules.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void accountPageCarriesTheLoginCookie() throws Exception {
        // Creates the account on the stub server, then logs in and saves the login info, so that a
        // login cookie exists.
        LoginTestSupport.join("goro@example.com", "secret123", "Goro");
        new LoginHelperImpl().naverLoginAndSaveLoginInfo(app, "goro@example.com", "secret123");

        // The account screen's change button opens the account page.
        AccountActivity accountScreen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        accountScreen.findViewById(R.id.changeAccountBtn).performClick();
        final WebViewCookieActivity account = startNext(accountScreen, WebViewCookieActivity.class);
        final WebView webView = (WebView) account.findViewById(R.id.webview);
        // The page is not loaded during setup, so the test waits until some URL has been loaded.
        LoginTestSupport.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);

        assertEquals(server.getUrl() + "m/myInfo", shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie(server.getUrl() + "m/myInfo");
        // The login cookie NJID_AUT must be held in CookieManager for the account page's URL.
        assertTrue(cookies, cookies.contains("NJID_AUT="));
    }

    @Test
    public void aPageCookieKeepsTheEqualsSignsOfItsValue() throws Exception {
        String page = server.getUrl() + "m/myInfo";
        // Only created, not set up, because it serves just as the activity the page is started
        // from.
        LoginActivity from = Robolectric.buildActivity(LoginActivity.class).get();
        WebViewCookieActivity.startActivity(from, page, "account");
        WebViewCookieActivity account = startNext(from, WebViewCookieActivity.class);
        WebView webView = (WebView) account.findViewById(R.id.webview);
        // a page leaves a Base64 value, padded with '='
        CookieManager.getInstance().setCookie(page, "pref=bGFuZz1qYQ==");
        shadowOf(webView).getWebViewClient().onPageFinished(webView, page);

        String cookies = CookieManager.getInstance().getCookie(page);
        assertTrue(cookies, cookies.contains("pref=bGFuZz1qYQ=="));
    }

    @Test
    public void helpPageOpensForTheServiceAndLanguage() {
        BBSHelpSettingInfo info = new BBSHelpSettingInfo();
        info.setServiceId("pick");
        info.setLocale(Locale.JAPAN);
        info.setPhase(Phase.RELEASE);
        info.setTest(false);

        LoginActivity from = Robolectric.buildActivity(LoginActivity.class).get();
        BBSHelpActivity.startActivity(from, info);
        BBSHelpActivity help = startNext(from, BBSHelpActivity.class);

        WebView webView = findWebView(help.getWindow().getDecorView());
        String url = shadowOf(webView).getLastLoadedUrl();
        // The URL must start with the release help host and service, and since test is false it
        // must end in test=N; the lang value between them is not checked.
        assertTrue(url, url.startsWith("http://release.helpdesk.example:80/helppage/viewHelpPage.nhn?serviceId=pick&platform=android&lang="));
        assertTrue(url, url.endsWith("&test=N"));
    }

    /**
     * Searches the view tree depth-first and returns the first WebView found, or null if there is
     * none, so the help screen's web view is found without using its id.
     */
    private static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
