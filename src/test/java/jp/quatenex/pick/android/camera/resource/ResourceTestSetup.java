package jp.quatenex.pick.android.camera.resource;

import android.app.Application;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.resource.helper.BeanPopulater;
import jp.quatenex.pick.android.camera.resource.helper.ServerType;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.common.helper.ProcessHelper;
import jp.quatenex.pick.stub.CameraResourceServer;

import static org.robolectric.Shadows.shadowOf;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.pick.android.PickApplication;

/**
 * The part of the application start the camera resource code needs (as PickApplication does it),
 * with the resource hosts set to the stand-in server through their settings.
 */
public class ResourceTestSetup {

    public static CameraResourceServer startServer() throws Exception {
        CameraResourceServer server = new CameraResourceServer(Paths.get("stubs/resource"), 0);
        server.start();
        return server;
    }

    public static void startApp(Application app, CameraResourceServer server) {
        PlatformUtils.setContext(app);
        HandyHttpClientImpl.init(app, PickApplication.APP_ID);
        ProcessHelper.setContext(app);
        BeanPopulater.populate(app, ProcessHelper.ProcessType.MAIN);
        ServerType.RELEASE.setServer(server.apiUrl());
        ServerTypeHelper.setServerType(ServerType.RELEASE);
        CameraServerHelper.ServerType.RELEASE.setServer(server.downloadUrl());
        CameraServerHelper.setServerType(CameraServerHelper.ServerType.RELEASE);
    }

    /** Runs the main looper until the condition holds (at most about 5 seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }
}
