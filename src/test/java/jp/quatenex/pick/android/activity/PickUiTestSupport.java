package jp.quatenex.pick.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import jp.quatenex.android.common.login.api.JoinAPIImpl;
import jp.quatenex.android.common.login.manager.LoginHelperImpl;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.pick.android.api.helper.PickBaseApi;
import jp.quatenex.pick.android.helper.PickAppConfigLoader;
import jp.quatenex.pick.stub.PickApiServer;
import jp.quatenex.stub.login.LoginServer;

/**
 * Starts the stand-in API and login servers on free loopback ports, points the app at them
 * through its settings (pick-app-config.properties, the login library's server setting), logs a
 * user in, and waits for the screens' background work.
 */
public final class PickUiTestSupport {
    private static final long SESSION_LIFETIME = 30L * 24 * 60 * 60 * 1000;

    public PickApiServer api;
    public LoginServer login;

    /** Starts both servers and configures the app; call in @Before. */
    public static PickUiTestSupport start() throws Exception {
        PickUiTestSupport s = new PickUiTestSupport();
        s.api = new PickApiServer(0);
        s.api.start();
        File config = new File(Environment.getExternalStorageDirectory(), PickAppConfigLoader.DEFAULT_CONFIG_FILE_NAME);
        config.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(config)) {
            w.write("api_server = release\n");
            w.write("api_server_host = http://127.0.0.1:" + s.api.getPort() + "\n");
        }
        PickBaseApi.setServerType(new PickAppConfigLoader().getServerType());

        s.login = new LoginServer(0, SESSION_LIFETIME).start();
        jp.quatenex.android.common.login.api.ServerType.ALPHA.setServer(s.login.getUrl());
        LoginConfig.setPhase(Phase.ALPHA);
        return s;
    }

    /** Joins and logs in a user through the login library. */
    public void logIn(Context context, String email, String nick) {
        if (!new JoinAPIImpl("pick://").doJoin(email, "secret123", nick, false).result) {
            throw new IllegalStateException("join failed for " + email);
        }
        if (!new LoginHelperImpl().naverLoginAndSaveLoginInfo(context, email, "secret123").succeeded()) {
            throw new IllegalStateException("login failed for " + email);
        }
    }

    public void stop() {
        if (api != null) {
            api.stop();
        }
        if (login != null) {
            login.stop();
        }
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether a shown TextView of the activity holds the text. */
    public static boolean showsText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
