package jp.quatenex.pick.android.api;

import android.content.Context;
import android.os.Environment;

import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.helper.PickAppConfigLoader;
import jp.quatenex.pick.stub.PickApiServer;

/**
 * Test side of the photo-sharing stand-in: starts PickApiServer on a free loopback port and writes
 * its address, for the API classes and the image resizer (MIG), into the settings file that the
 * application reads when it starts (the test classes load it lazily, after this); logs a user in by
 * the login cookie.
 */
public class PickServerFixture {
    public final PickApiServer server;
    private final File config = new File(Environment.getExternalStorageDirectory(), PickAppConfigLoader.DEFAULT_CONFIG_FILE_NAME);

    public PickServerFixture() throws IOException {
        // Port 0 takes any free port; getPort gives the one chosen.
        server = new PickApiServer(0);
        server.start();
        try (Writer w = new FileWriter(config)) {
            String host = "http://127.0.0.1:" + server.getPort();
            w.write(PickAppConfigLoader.KEY_API_SERVER_HOST + " = " + host + "\n");
            w.write(PickAppConfigLoader.KEY_OBS_SERVER_HOST + " = " + host + "\n");
            w.write(PickAppConfigLoader.KEY_MIG_SERVER_HOST + " = " + host + "\n");
        }
    }

    /** Logs in as the user the stand-in knows by this token; returns nothing, the cookie is stored. */
    public void login(Context context, String token) {
        PersistentLoginInfo info = LoginFacade.getPersistentLoginInfo(context);
        BasicCookieStore store = new BasicCookieStore();
        BasicClientCookie cookie = new BasicClientCookie(PersistentLoginInfo.NJID_AUT_COOKIE, token);
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        store.addCookie(cookie);
        info.authCookie = store;
        // The user hash comes from the same token as the cookie, so the stored login and the
        // cookie name one user.
        info.userHash = PickApiServer.userHashOf(token);
        // Saving over the stored login lets a test switch users by calling login again.
        info.save();
    }

    public void logout(Context context) {
        LoginFacade.getPersistentLoginInfo(context).clear();
    }

    /** Stops the server; the settings file goes, as it was before. */
    public void stop() {
        server.stop();
        config.delete();
    }
}
