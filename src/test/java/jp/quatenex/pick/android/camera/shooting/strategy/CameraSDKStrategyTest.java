/*
 * Checks that the strategy factory picks its implementation from the device model set through the
 * build shadow, and that the SDK-backed implementation drives zoom. The test prepares a
 * Robolectric camera with zoom parameters and wraps it in a ZoomParamChangable whose parameter
 * reads and writes go straight to that camera. It then calls init, setZoom and release in that
 * order, advancing the main looper's clock in between so that any delayed work posted to it can
 * run.
 */
package jp.quatenex.pick.android.camera.shooting.strategy;

import android.hardware.Camera;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

import jp.quatenex.pick.android.camera.shooting.model.attribute.ZoomParamChangable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Galaxy Camera (by model name) zooms through the Samsung camera SDK: setZoom starts the lens
 * towards the target, a reserved stop halts it, and the listener hears the zoom reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CameraSDKStrategyTest {

    @Test
    public void galaxyCameraZoomsThroughTheSamsungSdk() {
        final Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        // These keys give the strategy a zoom range from 0 to 30 to read back through
        // getParameters.
        p.set("picture-format", "jpeg");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "30");
        p.set("zoom", "0");
        camera.setParameters(p);
        // getParameters and setParameters pass straight through to the camera, while setZoom does
        // nothing, so any zoom the camera ends up with must have come through setParameters.
        ZoomParamChangable params = new ZoomParamChangable() {
            public int getZoomRatio() {
                return 100;
            }

            public void setZoom(int value) {
            }

            public void setParameters(Camera.Parameters param) {
                camera.setParameters(param);
            }

            public Camera.Parameters getParameters() {
                return camera.getParameters();
            }
        };

        ShadowBuild.setModel("Pixel 8");
        assertTrue(CameraSDKStrategyFactory.getCameraSDKStrategy(params, new Object()) instanceof DefaultCameraSDKStrategyImpl);

        ShadowBuild.setModel("EK-GC100");
        CameraSDKDependentStrategy strategy = CameraSDKStrategyFactory.getCameraSDKStrategy(params, new Object());
        assertTrue(strategy instanceof GalaxyCameraSDKStrategyImpl);
        // A one-element array lets the anonymous listener write to it, and -1 means no callback
        // has arrived yet.
        final int[] heard = {-1};
        strategy.setOnZoomChangedListener(new jp.quatenex.pick.android.camera.shooting.model.OnZoomChangedListener() {
            public void onZoomChanged(int zoom, int ratio) {
                heard[0] = zoom;
            }
        });
        strategy.init(camera);
        assertEquals(0, strategy.getZoom());

        strategy.setZoom(10);
        // The zoom reached depends on how far the clock is advanced, so the test asserts only that
        // it is positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        int reached = strategy.getZoom();
        assertTrue("zoomed in: " + reached, reached > 0);
        // Stopped: the lens stays where it is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Comparing with the value read before the second wait shows that no further step ran, and
        // the listener and the camera parameters must both agree with it.
        assertEquals(reached, strategy.getZoom());
        assertEquals(reached, heard[0]);
        assertEquals(reached, camera.getParameters().getZoom());

        // After release the strategy reports a zoom of 0.
        strategy.release();
        assertEquals(0, strategy.getZoom());
    }
}
