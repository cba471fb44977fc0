/*
 * Checks how FlowType.getFlowTypeFromAction maps an incoming intent action to a camera flow:
 * missing, empty and main-launcher actions fall back to DEFAULT, the standard capture and
 * still-camera actions and the app's own capture action give EXTERN_CAMERA, the edit actions give
 * image editing, send gives sharing, and the app's direct-edit actions give the two direct-edit
 * flows. The plain Application in Config keeps the app's own start-up out of this pure mapping
 * check.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.content.Intent;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

/** Which camera flow an incoming intent action starts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlowTypeTest {

    @Test
    public void actionsMapToTheirFlows() {
        // A null action and an empty one both fall back to DEFAULT rather than failing.
        assertEquals(FlowType.DEFAULT, FlowType.getFlowTypeFromAction(null));
        assertEquals(FlowType.DEFAULT, FlowType.getFlowTypeFromAction(""));
        assertEquals(FlowType.DEFAULT, FlowType.getFlowTypeFromAction(Intent.ACTION_MAIN));
        assertEquals(FlowType.EXTERN_CAMERA, FlowType.getFlowTypeFromAction(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(FlowType.EXTERN_CAMERA, FlowType.getFlowTypeFromAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
        // The app's own capture action maps to the same flow as the system capture actions.
        assertEquals(FlowType.EXTERN_CAMERA, FlowType.getFlowTypeFromAction("jp.quatenex.linecamera.android.IMAGE_CAPTURE"));
        assertEquals(FlowType.EXTERN_IMAGE_EDIT, FlowType.getFlowTypeFromAction(Intent.ACTION_EDIT));
        assertEquals(FlowType.EXTERN_IMAGE_EDIT, FlowType.getFlowTypeFromAction("jp.quatenex.linecamera.android.EDIT"));
        assertEquals(FlowType.EXTERN_SHARE, FlowType.getFlowTypeFromAction(Intent.ACTION_SEND));
        assertEquals(FlowType.EXTERN_DIRECT_IMAGE_EDIT, FlowType.getFlowTypeFromAction("jp.quatenex.linecamera.android.DIRECT_EDIT"));
        assertEquals(FlowType.EXTERN_DIRECT_IMAGE_EDIT_FREE_RATIO,
                FlowType.getFlowTypeFromAction("jp.quatenex.linecamera.android.DIRECT_EDIT_FREE_RATIO"));
    }
}
