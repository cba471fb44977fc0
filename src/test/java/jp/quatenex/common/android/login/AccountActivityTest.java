/*
 * Runs the account screen against a stub login server that setUp starts fresh for each test. setUp
 * points the ALPHA server type at the stub, clears the shared bean container and the login
 * settings, and logs out. It then registers a new account on the stub and logs in with it, so
 * every test starts logged in as that account. idle() gives the screen's refresh from the server
 * real time to run, and runs the main-looper work it posts back. The tests cover showing the
 * account and logging out, closing at once when logged out, and the unauthorized hook firing when
 * the server refuses the session.
 */
package jp.quatenex.common.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.login.R;
import jp.quatenex.android.common.login.api.JoinAPIImpl;
import jp.quatenex.android.common.login.api.ServerType;
import jp.quatenex.android.common.login.manager.LoginHelperImpl;
import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.stub.login.LoginServer;

/**
 * The account screen: the logged-in account, refreshed from the server, and logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountActivityTest {

    /** Records the hook the account screen calls when the server no longer takes the login. */
    public static class RecordingAccountActivity extends AccountInfoNewActivity {
        /**
         * Set only by the hook below; the test reads it after idle() has let the refresh finish.
         */
        boolean unauthorized;

        @Override
        public void onUnauthorizedException() {
            unauthorized = true;
        }
    }

    private Application app;

    private LoginServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new stub per test, so accounts and sessions never carry over between tests; tearDown
        // stops it.
        server = new LoginServer(0, LoginServer.DEFAULT_SESSION_LIFETIME).start();
        // Together with the ALPHA phase set below, this points the login code at the stub.
        ServerType.ALPHA.setServer(server.getUrl());
        // Clears state that earlier tests in the process may have left behind before the new
        // login.
        BeanContainerImpl.instance().clear();
        LoginInfoHelper.setDefaultSetting(app);
        LoginFacade.logout(app);
        LoginConfig.setPhase(Phase.ALPHA);
        // The account is registered first, because the login on the next line uses these same
        // credentials.
        new JoinAPIImpl("pick://").doJoin("shiro@example.com", "secret123", "Shiro", false);
        new LoginHelperImpl().naverLoginAndSaveLoginInfo(app, "shiro@example.com", "secret123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * 50 rounds of a real 10 ms sleep followed by 10 ms of main-looper time, about half a second
     * in all. This lets work on other threads finish and then runs what it posted to the main
     * thread.
     */
    private static void idle() throws Exception {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    @Test
    public void showsTheAccountAndLogsOut() throws Exception {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Waits for the refresh from the server before the views are read.
        idle();

        assertEquals("Shiro", ((TextView) activity.findViewById(R.id.userNameText)).getText().toString());
        assertEquals("shiro@example.com", ((TextView) activity.findViewById(R.id.userEmailText)).getText().toString());
        // No device email: its row is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.userDeviceEmailRow).getVisibility());

        activity.findViewById(R.id.logoutBtn).performClick();
        // The logout click opens a confirmation dialog, and the positive button confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirmation posted before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertFalse(LoginFacade.isLogined());
        PersistentLoginAccount saved = new PersistentLoginAccount(app);
        saved.load();
        // After logout the saved account keeps its email but no longer has a password.
        assertEquals("shiro@example.com", saved.email);
        assertNull(saved.password);
    }

    @Test
    public void loggedOutUserNeverSeesTheScreen() {
        // Logs out the account that setUp logged in, so the screen is created without a login.
        LoginFacade.logout(app);
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The screen is already finishing once setup completes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sessionRefusedByTheServerIsReported() throws Exception {
        // The sessions are expired before the screen exists, so its first refresh is the request
        // that gets refused.
        server.expireSessions();
        RecordingAccountActivity activity = Robolectric.buildActivity(RecordingAccountActivity.class).setup().get();
        idle();

        // The hook is set even though the saved name is still displayed.
        assertTrue(activity.unauthorized);
        // The locally saved account is still shown.
        assertEquals("Shiro", ((TextView) activity.findViewById(R.id.userNameText)).getText().toString());
    }
}
