package jp.quatenex.pick.android.camera.common.preference;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.pick.android.camera.common.receiver.SettingsChangedReceiver;
import jp.quatenex.pick.android.common.helper.HandyExecutor;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Camera settings are stored, and a change is broadcast so every process's copy reloads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void changeIsStoredAndReloadedOnBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Any photo type works; the first one is used.
        SavePreference.PhotoType type = SavePreference.PhotoType.values()[0];
        // the process-wide copy, made afresh for this test's application
        SavePreferenceAsyncImpl.instance = null;
        SavePreferenceAsyncImpl prefs = SavePreferenceAsyncImpl.instance();
        boolean before = prefs.isSaveAllowed(type);

        // the setting is written and the change announced to the other processes
        prefs.setSaveAllowed(type, !before);
        // The write and the broadcast happen off this thread, so everything must settle before
        // checking.
        settle();
        assertEquals(!before, new SavePreferenceImpl(app).isSaveAllowed(type));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // The action is the package name plus ".settings.camera"; the manifest receiver must match
        // it.
        assertEquals(app.getPackageName() + ".settings.camera", sent.getAction());
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(sent.getAction()), 0);
        assertEquals(SettingsChangedReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // another process writes the setting back; the broadcast makes this copy reload it
        new SavePreferenceImpl(app).setSaveAllowed(type, before);
        assertEquals(!before, prefs.isSaveAllowed(type));
        SettingsChangedReceiver.sendBroadcast(app, SettingsChangedReceiver.SettingsType.SAVE_PREFERENCE);
        settle();
        assertEquals(before, prefs.isSaveAllowed(type));
    }

    /** Lets the settings worker finish, the broadcasts arrive, and the reloads they start finish. */
    static void settle() throws Exception {
        drainWorker();
        shadowOf(Looper.getMainLooper()).idle();
        // A second drain, because the reload started by the broadcast is itself queued on the
        // worker.
        drainWorker();
    }

    /**
     * Queues a marker task and waits for it. This relies on the worker running tasks in the order
     * they were queued.
     */
    static void drainWorker() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        HandyExecutor.execute(() -> done.set(true));
        ResourceTestSetup.waitFor(done::get);
    }
}
