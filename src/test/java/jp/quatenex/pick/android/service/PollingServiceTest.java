/*
 * Drives the background polling components inside Robolectric against the local server fixture.
 * Each test logs the first account in, saves the nickname the server's profile API reports for it,
 * and turns push on, so the services see a logged-in user with push enabled. The alarm tests start
 * PickService through its static helper and hand the recorded start intents to a service
 * controller themselves. The polling tests call PollingService's handler directly, so its work is
 * finished when the assertions run, with no waiting.
 */
package jp.quatenex.pick.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Collections;

import jp.quatenex.android.common.login.model.PersistentMyAccountInfo;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PickAPI;
import jp.quatenex.pick.android.api.PickServerFixture;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.push.Device;

/**
 * Background polling: PickService keeps the poll alarm; badge counts from /push/count become a
 * notification; 401 logs out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PollingServiceTest {
    private PickServerFixture fixture;
    private Application app;

    @Before
    public void setUp() throws Exception {
        fixture = new PickServerFixture();
        app = RuntimeEnvironment.getApplication();
        fixture.login(app, "alice");
        PersistentMyAccountInfo account = new PersistentMyAccountInfo(app);
        // The saved account carries the nickname that the server reports for the account that is
        // logged in.
        account.nickname = new UserProfileAPI().getUserProfileInformation(null).userNick;
        account.save();
        // Push is on, the state in which the poll alarm is expected to be kept.
        new Device(app).setPushEnable(true);
    }

    @After
    public void tearDown() {
        fixture.stop();
    }

    /**
     * Runs one poll synchronously. onHandleIntent is called on this thread instead of through the
     * service's own worker, so any notification or logout it causes has already happened when poll
     * returns.
     */
    private void poll() {
        PollingService service = Robolectric.buildService(PollingService.class).create().get();
        service.onHandleIntent(new Intent(app, PollingService.class));
    }

    @Test
    public void pickServiceSchedulesThePollUntilStopped() {
        // as C2DMFacade does once the push setting is on
        PickService.startPickService(app);
        // startPickService only records a start request in the shadow application. Here the
        // service is created and given that intent, with start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<PickService> pick = Robolectric.buildService(PickService.class, start).create().startCommand(0, 1);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The repeating interval must equal the screen-on resource value, and the alarm's pending
        // intent must target PollingService.
        assertEquals(app.getResources().getInteger(R.integer.C2DMON_SCREENON), alarm.getIntervalMs());
        assertEquals(PollingService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Destroying PickService must cancel the alarm, so nothing is left scheduled.
        pick.destroy();
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void pushOffKeepsThePollStoppedWhenTheScreenTurnsOn() {
        PickService.startPickService(app);
        ServiceController<PickService> pick = Robolectric.buildService(PickService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // as C2DMFacade does when the user turns push off in the settings
        PickService.toggleAlarm(app, false);
        // toggleAlarm also records a start request. Delivering it to the same running service as
        // start id 2 applies the off setting before the screen event.
        pick.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);

        // Screen-on is the case under test. After the main looper runs the receivers, no alarm may
        // be scheduled, because the off setting was applied first.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void newsCountBecomesANotification() {
        // The first account posts text and a second account picks it. The first account is then
        // logged in again, so the poll runs as the post's owner.
        Post post = new PostAPI().postText(0, 0, "pick this", new ArrayList<BaseUser>(), false, Collections.<Tag>emptyList(), null, false);
        fixture.login(app, "bob");
        new PickAPI().setPick(post.postId);
        fixture.login(app, "alice");

        poll();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected, and it must have ticker text set.
        assertEquals(1, shadowOf(nm).size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertTrue(String.valueOf(notification.tickerText), notification.tickerText != null);
    }

    @Test
    public void expiredSessionLogsOut() {
        assertTrue(LoginFacade.isLogined());
        // The fixture invalidates the session, so the poll's request is refused and the app's
        // login state must be cleared.
        fixture.server.expireSession("alice");

        poll();

        assertFalse(LoginFacade.isLogined());
    }
}
