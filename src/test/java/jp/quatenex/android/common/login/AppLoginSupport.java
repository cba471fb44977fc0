package jp.quatenex.android.common.login;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import com.facebook.Session;

import org.robolectric.RuntimeEnvironment;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.login.model.LoginInfo;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.helper.PickAppConfigLoader;
import jp.quatenex.pick.stub.PickApiServer;
import jp.quatenex.stub.login.LoginServer;

/**
 * The real PickApplication started, as on a device, with its settings file pointing at a login
 * server and a photo-sharing API server started on free loopback ports, as ./start points it at
 * the fixed ones.
 */
public final class AppLoginSupport {

    public final LoginServer loginServer;

    public final PickApiServer apiServer;

    /**
     * The file lives on external storage under the name the app's loader reads.
     */
    private final File config = new File(Environment.getExternalStorageDirectory(), PickAppConfigLoader.DEFAULT_CONFIG_FILE_NAME);

    /** Writes the settings file, then starts the application (its test class loads it lazily). */
    public AppLoginSupport() throws Exception {
        // Port 0 takes a free port; getUrl() reports the one bound.
        loginServer = new LoginServer(0, LoginServer.DEFAULT_SESSION_LIFETIME).start();
        // The API server is told where the login server is.
        apiServer = new PickApiServer(0, loginServer.getUrl());
        apiServer.start();
        try (Writer w = new FileWriter(config)) {
            // The API, OBS and MIG hosts all point at the one API server.
            w.write(PickAppConfigLoader.KEY_API_SERVER_HOST + " = http://127.0.0.1:" + apiServer.getPort() + "\n");
            w.write(PickAppConfigLoader.KEY_OBS_SERVER_HOST + " = http://127.0.0.1:" + apiServer.getPort() + "\n");
            w.write(PickAppConfigLoader.KEY_MIG_SERVER_HOST + " = http://127.0.0.1:" + apiServer.getPort() + "\n");
            w.write(PickAppConfigLoader.KEY_LOGIN_SERVER_HOST + " = " + loginServer.getUrl() + "\n");
        }
        // With lazy loading, this first call creates the application.
        Application app = RuntimeEnvironment.getApplication();
        // A login info made on an earlier test's application must not stand for this one's.
        BeanContainerImpl.instance().clearBean(LoginInfo.class);
        LoginFacade.logout(app);
        // An earlier test's login screen leaves its Facebook session active in the process.
        Session.setActiveSession(null);
        // The app keeps the library's own login screen type.
        LoginConfig.setLoginUiType(LoginConfig.LOGIN_UI_WITH_LINE);
    }

    /** Stops the servers. */
    public void stop() {
        loginServer.stop();
        apiServer.stop();
    }
}
