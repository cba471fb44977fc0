package jp.quatenex.android.common.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.login.api.JoinAPIImpl;
import jp.quatenex.android.common.login.api.ServerType;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.login.LoginInfoHelper;
import jp.quatenex.stub.login.LoginServer;

/**
 * Points the login library at a stand-in login server through its settings and waits for its
 * background work.
 */
final class LoginTestSupport {

    private LoginTestSupport() {
    }

    /** Starts a login server on a free loopback port and makes it the ALPHA phase's server. */
    static LoginServer startServer(long sessionLifetime) throws Exception {
        // Port 0 takes a free port.
        LoginServer server = new LoginServer(0, sessionLifetime).start();
        // ALPHA's server is global; configure then selects ALPHA.
        ServerType.ALPHA.setServer(server.getUrl());
        return server;
    }

    /** The library's default setup (context, nStat session, User-Agent), then the ALPHA phase. */
    static void configure(Context context) {
        // Each test has a new Application; beans built on an earlier one must go.
        BeanContainerImpl.instance().clear();
        // Beans are cleared before the defaults are set, so the defaults are built on this
        // context.
        LoginInfoHelper.setDefaultSetting(context);
        // The facade keeps the account of the last login in memory until logout.
        LoginFacade.logout(context);
        LoginConfig.setPhase(Phase.ALPHA);
    }

    /** Registers an account through the join API. */
    static void join(String email, String password, String nickname) {
        // A failed join stops the test here, rather than later in a login against a missing
        // account.
        if (!new JoinAPIImpl("pick://").doJoin(email, password, nickname, false).result) {
            throw new IllegalStateException("join failed for " + email);
        }
    }

    /**
     * Runs the main looper, moving its clock on, until the condition holds (background tasks post
     * their results there).
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // There is a ten-second wall-clock limit.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep lets background threads run; idleFor runs what they posted and moves the
            // looper clock 10 ms so delayed posts run too.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
