package jp.quatenex.pick.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.c2dm.C2DMRegistrationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import jp.quatenex.android.common.login.model.PersistentMyAccountInfo;
import jp.quatenex.pick.android.api.PickServerFixture;
import jp.quatenex.pick.android.api.PushAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.util.HashUtil;

/**
 * Push: the C2DM registration (through the push service stand-in) reaches the API server; a badge
 * message becomes a notification.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class C2DMReceiverTest {
    private PickServerFixture fixture;
    private Application app;
    private String nick;

    @Before
    public void setUp() throws Exception {
        fixture = new PickServerFixture();
        app = RuntimeEnvironment.getApplication();
        fixture.login(app, "alice");
        // The stored nickname is the one the notification text must name, as checked by the
        // "nick:" assertion below.
        nick = new UserProfileAPI().getUserProfileInformation(null).userNick;
        PersistentMyAccountInfo account = new PersistentMyAccountInfo(app);
        account.nickname = nick;
        account.save();
        new Device(app).setPushEnable(true);
        // C2DMServer skips a registration within 5 s of the last one in the process; this test is
        // a fresh application, as after a process start, whatever screens earlier tests opened
        Field last = C2DMServer.class.getDeclaredField("c2dmRegisterTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /** The facade works on its own executor: wait a little for it. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Runs up to 400 rounds of 25 ms, about 10 s, idling the main looper each time. It returns
        // silently on timeout, so callers assert afterwards.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void registrationReachesServerAndMessageNotifies() throws Exception {
        // the app asks the push service for a registration id; the stand-in answers by broadcast
        new C2DMServer(app).register();
        // register() asks for the registration by starting a service with the REGISTER action, and
        // that request is taken here.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        // Runs C2DMRegistrationService with the request, which answers with the registration
        // broadcast.
        Robolectric.buildService(C2DMRegistrationService.class, request).create().startCommand(0, 1);
        final Device device = new Device(app);
        // Waits until the device has stored an id and the API server accepts it, which shows the
        // registration reached the server.
        waitFor(() -> device.getRegistrationId() != null && new PushAPI().isValid(device.getRegistrationId()));
        final String registrationId = device.getRegistrationId();
        assertTrue(registrationId, new PushAPI().isValid(registrationId));

        // The message must carry the stored nick and the MD5 of this registration id to match this
        // device and user. newsCount is 2.
        String content = "{\"result\":{\"type\":0,\"userNick\":\"" + nick + "\",\"newsCount\":2,\"dmCount\":0,"
                + "\"updated\":\"2026-01-02T03:04:05+0000\",\"md5HashedDeviceToken\":\"" + HashUtil.getMD5(registrationId) + "\"}}";
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("content", content);
        // Package and category are both the app's own, so the broadcast is addressed to this app's
        // receiver.
        message.setPackage(app.getPackageName());
        message.addCategory(app.getPackageName());
        app.sendBroadcast(message);

        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).size() > 0);
        // Exactly one notification is expected for the message.
        assertEquals(1, shadowOf(nm).size());
        // the text names the user it is for, and the title is the app's name
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Pick", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(String.valueOf(shown.tickerText), String.valueOf(shown.tickerText).contains(nick + ":"));
        // the notification opens the main screen on its news tab
        Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainFrameFragmentActivity.class.getName(), open.getComponent().getClassName());
        // The extra must be read as "tabIdx" with a default of -1, so a missing extra fails the
        // check.
        assertEquals(MainFrameFragmentActivity.TabType.NEWS_NEWS.tabIdx, open.getIntExtra("tabIdx", -1));
    }
}
