/*
 * Runs the camera's push flow against a stub CameraResourceServer, whose pushDevices map stores
 * one "sno locale" entry per registered token. setUp points both server-type helpers at the stub
 * and gives the device a readable id, so SNOUtil can produce a serial; tearDown stops the stub.
 * The end-to-end test opens ProxyActivity, runs the started PushGCMIntentService by hand, sends a
 * GCM receive broadcast, and follows the notification's saved intent through
 * StartActivityDispatchService. The other two tests call PushUtilities directly.
 */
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
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.Callable;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.pick.android.camera.activity.ProxyActivity;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;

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
public class PushRegistrationTest {

    private CameraResourceServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The API and download urls are read from the server only after start.
        server = new CameraResourceServer(Paths.get("stubs/resource"), 0);
        server.start();
        // Two helpers are set, one for API calls and one for downloads, each with its RELEASE
        // entry pointed at the stub.
        ServerType.RELEASE.setServer(server.apiUrl());
        ServerTypeHelper.setServerType(ServerType.RELEASE);
        CameraServerHelper.ServerType.RELEASE.setServer(server.downloadUrl());
        CameraServerHelper.setServerType(CameraServerHelper.ServerType.RELEASE);
        // The device: a phone id the app may read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission grant and device id come before any test asks SNOUtil for the serial.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (at most about 5 seconds). */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // 250 rounds of idle plus a 20 ms sleep give the roughly five second bound.
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** Runs the service the app last started with the given class, as the system would. */
    private Intent runStartedService(final Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains every started service. The last matching intent wins, and non-matching ones
            // are consumed without being kept.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        @SuppressWarnings("unchecked")
        Class<? extends Service> service = (Class<? extends Service>) type;
        // Robolectric records service starts without running them, so the service is built and
        // started here with flags 0 and start id 1.
        Robolectric.buildService(service, found[0]).create().startCommand(0, 1);
        return found[0];
    }

    @Test
    public void entryRegistersAndAPushOpensTheCameraWithTheShop() throws Exception {
        // Opening the camera registers the device for push: GCM answers with a token, which the
        // intent service sends to the camera server.
        Robolectric.buildActivity(ProxyActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        runStartedService(PushGCMIntentService.class);
        String sno = SNOUtil.getSNO(app);
        // Registration reaches the stub asynchronously, so the test waits for the one device
        // entry.
        waitFor(() -> server.pushDevices.size() == 1);
        String token = server.pushDevices.keySet().iterator().next();
        assertEquals(GCMRegistrar.getRegistrationId(app), token);
        // The stored value is the serial and the client locale joined by a single space.
        assertEquals(sno + " " + PushUtilities.getLocaleInClient(), server.pushDevices.get(token));

        // A message becomes a notification; tapping it opens the camera entry with the shop flag.
        Intent message = new Intent(GCMRegistrar.ACTION_RECEIVE).setPackage(app.getPackageName())
                .addCategory(app.getPackageName())
                .putExtra("messageId", "m1").putExtra("title", "New stamps").putExtra("content", "Spring set")
                .putExtra("clickAction", "showShop");
        // The package and the category both carry the app's package name, the form in which a GCM
        // receive intent reaches the app's receiver.
        app.sendBroadcast(message);
        runStartedService(PushGCMIntentService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("New stamps", notification.extras.getString(Notification.EXTRA_TITLE));
        // the service records the message id on its worker just after posting the notification
        waitFor(() -> PushUtilities.isDuplicateMessage(app, "m1"));

        // The notification's PendingIntent is unwrapped to the intent it would send, which is then
        // delivered to the dispatch service directly.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(StartActivityDispatchService.class, tap).create().startCommand(0, 1);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ProxyActivity.class.getName(), opened.getComponent().getClassName());
        // Reading the flag also resets it, so it is checked only once.
        assertTrue(StartActivityDispatchService.getStartStampShopFlagAndReset());
    }

    @Test
    public void registerAndUnregisterWithTheServer() {
        String sno = SNOUtil.getSNO(app);
        assertNotNull(sno);

        // register returns true and stores "sno ja" under the token, and the local
        // registered-on-server flag is set as well.
        assertTrue(PushUtilities.register(app, "token-1", "ja"));
        assertEquals(sno + " ja", server.pushDevices.get("token-1"));
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));

        // Unregistering removes the server entry and clears the local flag.
        PushUtilities.unregister(app, "token-1");
        assertFalse(server.pushDevices.containsKey("token-1"));
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void onlyTheLastShownMessageCountsAsDuplicate() {
        // Only the last stored id counts as a duplicate: storing m2 replaces m1, so m1 is no
        // longer one.
        assertFalse(PushUtilities.isDuplicateMessage(app, "m1"));
        PushUtilities.setLastMessageId(app, "m1");
        assertTrue(PushUtilities.isDuplicateMessage(app, "m1"));
        PushUtilities.setLastMessageId(app, "m2");
        assertFalse(PushUtilities.isDuplicateMessage(app, "m1"));
    }
}
