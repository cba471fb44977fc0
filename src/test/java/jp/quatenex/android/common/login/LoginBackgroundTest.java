/*
 * Tests LoginFacade.loginBackground against a login server whose session lifetime each test
 * chooses. startAndLogIn starts the server, joins an account and logs in through LoginHelperImpl,
 * which saves the login info and cookie. cookieValue reads that cookie so a test can tell whether
 * it was replaced. ONE_DAY puts the cookie inside the renewal window from the start, while the
 * default lifetime leaves it fresh. Both the blocking and the listener forms are covered,
 * including a failure after the password is changed.
 */
package jp.quatenex.android.common.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.android.common.login.api.LoginAPIImpl;
import jp.quatenex.android.common.login.manager.LoginHelperImpl;
import jp.quatenex.common.android.login.LoginBackgroundListener;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.stub.login.LoginServer;

/**
 * The saved session cookie and the background re-login when the server no longer takes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoginBackgroundTest {

    /** Shorter than the 15 days before expiry at which the app renews its cookie. */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    private Application app;

    /**
     * Set only by startAndLogIn, so each test must call it first; tearDown stops whatever server
     * it made.
     */
    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs before every login, clearing beans and logging out so nothing carries over from an
        // earlier test.
        LoginTestSupport.configure(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void startAndLogIn(long sessionLifetime) throws Exception {
        server = LoginTestSupport.startServer(sessionLifetime);
        LoginTestSupport.join("taro@example.com", "secret123", "Taro");
        // The login is asserted here so that a later failure cannot come from setup.
        assertTrue(new LoginHelperImpl().naverLoginAndSaveLoginInfo(app, "taro@example.com", "secret123").succeeded());
    }

    private static String cookieValue() {
        return LoginFacade.getLoginCookie().getValue();
    }

    @Test
    public void expiredSessionIsLoggedInAgainWithTheSavedAccount() throws Exception {
        startAndLogIn(ONE_DAY);
        String before = cookieValue();
        // The server stops accepting the current cookie, so a background login must log in again
        // with the saved account.
        server.expireSessions();

        assertTrue(LoginFacade.loginBackground(app));

        // A different cookie that getMyInfo still accepts shows the new session works.
        assertNotEquals(before, cookieValue());
        assertEquals("Taro", new LoginAPIImpl().getMyInfo(LoginFacade.getLoginCookieStore()).nickname);
    }

    @Test
    public void liveSessionNearExpiryGetsARenewedCookie() throws Exception {
        startAndLogIn(ONE_DAY);
        String before = cookieValue();

        // The session is still live but less than a day from expiry, so the cookie is renewed
        // anyway.
        assertTrue(LoginFacade.loginBackground(app));

        assertNotEquals(before, cookieValue());
        assertTrue(LoginFacade.isLogined());
    }

    @Test
    public void freshCookieIsKeptWithoutAskingTheServer() throws Exception {
        startAndLogIn(LoginServer.DEFAULT_SESSION_LIFETIME);
        String before = cookieValue();
        // With the server stopped no request could succeed, so true with the same cookie shows the
        // cookie was kept without asking.
        server.stop();

        assertTrue(LoginFacade.loginBackground(app));
        assertEquals(before, cookieValue());
    }

    @Test
    public void asyncBackgroundLoginTellsTheListener() throws Exception {
        startAndLogIn(ONE_DAY);
        server.expireSessions();
        // The listener may run on another thread; the atomic reference lets waitFor see its result
        // safely.
        final AtomicReference<String> result = new AtomicReference<String>();
        LoginBackgroundListener listener = new LoginBackgroundListener() {
            @Override
            public void onLogin() {
                result.set("login");
            }

            @Override
            public void onFail() {
                result.set("fail");
            }
        };

        // Returns at once; the listener is called only once the looper runs in waitFor.
        LoginFacade.loginBackground(app, listener);
        LoginTestSupport.waitFor(() -> result.get() != null);
        assertEquals("login", result.get());

        // The password changed elsewhere: the saved one no longer logs in.
        assertEquals("success", new LoginAPIImpl().getChangePasswordResult(LoginFacade.getLoginCookieStore(),
                "secret123", "newpass456", "newpass456").getResult());
        // Expiring sessions again forces a fresh login with the saved password, which the server
        // now refuses.
        server.expireSessions();
        // Cleared so that waitFor waits for the second call's result, not the first.
        result.set(null);

        LoginFacade.loginBackground(app, listener);
        LoginTestSupport.waitFor(() -> result.get() != null);
        assertEquals("fail", result.get());
        assertFalse(LoginFacade.isLogined());
    }
}
