package jp.quatenex.pick.android.camera.resource;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import jp.quatenex.pick.android.helper.PickAppConfigLoader;
import jp.quatenex.pick.stub.CameraResourceServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in camera resource server and points PickApplication at it through its settings
 * file, which the application reads when it starts (the test classes load it lazily, here).
 */
public class ResourceTestSetup {

    public static CameraResourceServer startServer() throws Exception {
        // The support library's broadcast manager is a process-wide singleton: receivers that
        // screens of earlier test classes left registered would hear this test's broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Port 0 lets the server choose a free port, so the URLs are taken from the started
        // server.
        CameraResourceServer server = new CameraResourceServer(Paths.get("stubs/resource"), 0);
        server.start();
        File config = new File(Environment.getExternalStorageDirectory(), PickAppConfigLoader.DEFAULT_CONFIG_FILE_NAME);
        try (Writer w = new FileWriter(config)) {
            w.write(PickAppConfigLoader.KEY_CAMERA_SERVER_HOST + " = " + server.downloadUrl() + "\n");
            w.write(PickAppConfigLoader.KEY_CAMERA_API_SERVER_HOST + " = " + server.apiUrl() + "\n");
        }
        // the application starts now, with its settings file in place
        RuntimeEnvironment.getApplication();
        return server;
    }

    /** Runs the main looper until the condition holds (at most about 5 seconds). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 250 rounds with 20 ms sleeps is about 5 seconds, plus idling time; idling first runs
        // posted main-thread work before each check.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Fails the test instead of letting it hang.
        throw new AssertionError("condition not reached");
    }
}
