package jp.quatenex.pick.android.camera.push;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.android.gcm.GCMRegistrar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import jp.quatenex.pick.android.camera.resource.helper.ServerType;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.stub.CameraResourceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push for the camera: the device registers its GCM token with the camera server (PushUtilities)
 * and the messages it has shown are kept apart from repeats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PushRegistrationTest {

    private CameraResourceServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new CameraResourceServer(Paths.get("stubs/resource"), 0);
        server.start();
        ServerType.RELEASE.setServer(server.apiUrl());
        ServerTypeHelper.setServerType(ServerType.RELEASE);
        // The device: a phone id the app may read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void registerAndUnregisterWithTheServer() {
        String sno = SNOUtil.getSNO(app);
        assertNotNull(sno);

        assertTrue(PushUtilities.register(app, "token-1", "ja"));
        assertEquals(sno + " ja", server.pushDevices.get("token-1"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        PushUtilities.unregister(app, "token-1");
        assertFalse(server.pushDevices.containsKey("token-1"));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void onlyTheLastShownMessageCountsAsDuplicate() {
        assertFalse(PushUtilities.isDuplicateMessage(app, "m1"));
        PushUtilities.setLastMessageId(app, "m1");
        assertTrue(PushUtilities.isDuplicateMessage(app, "m1"));
        PushUtilities.setLastMessageId(app, "m2");
        assertFalse(PushUtilities.isDuplicateMessage(app, "m1"));
    }
}
