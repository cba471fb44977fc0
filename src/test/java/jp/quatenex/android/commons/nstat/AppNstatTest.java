/*
 * Checks end to end that a click on the app's settings screen reaches the statistics collector
 * whose host is read from a settings file on external storage. setUp starts a stub collector and
 * writes its host into that file. It then clears the EventCollector singleton by reflection, and
 * only after that fetches the lazily loaded application, so the application starts with the file
 * already written. The test clicks the account row, flushes the queued events, and polls what the
 * collector received for up to ten seconds. tearDown stops the collector and resets the static
 * singleton, host and phase for later tests.
 */
package jp.quatenex.android.commons.nstat;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.pick.android.activity.setting.SettingActivity;
import jp.quatenex.pick.android.helper.PickAppConfigLoader;
import jp.quatenex.stub.nstat.StatsCollector;

/**
 * The app's usage statistics go to the collector its settings file names.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppNstatTest {

    private StatsCollector collector;

    /**
     * The settings file the application reads when it starts; it has to exist before
     * RuntimeEnvironment.getApplication is first called in setUp.
     */
    private final File config = new File(Environment.getExternalStorageDirectory(), PickAppConfigLoader.DEFAULT_CONFIG_FILE_NAME);

    /** The collector is a process-wide singleton keeping its host: start from none, as a new process. */
    private static void dropCollectorSingleton() throws Exception {
        // Setting the static field to null makes the next use create a new collector, and that
        // collector picks up whatever host is configured at that moment.
        Field singleton = EventCollector.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        collector = new StatsCollector(0).start();
        try (Writer w = new FileWriter(config)) {
            // Writes a single line of the form "key = host" followed by a newline.
            w.write(PickAppConfigLoader.KEY_NSTAT_SERVER_HOST + " = " + collector.getHost() + "\n");
        }
        // Must run after the file is written and before the application starts, so the collector
        // made during start-up gets the configured host.
        dropCollectorSingleton();
        // the application starts now, with its settings file in place
        RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        // Each of these calls clears state that would otherwise survive into later tests in the
        // same process.
        collector.stop();
        dropCollectorSingleton();
        NstatFactory.setServerHost(null);
        AppConfig.setNstatPhase(null);
    }

    @Test
    public void settingsClickIsSentToTheConfiguredCollector() throws Exception {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.onClickAccount(null);
        // The requests can arrive after this returns, which is why the loop below polls for them.
        EventCollector.sendEvents();

        // The deadline is 10000 ms from now; the loop exits once a match is seen or the deadline
        // passes, and checks again every 10 ms.
        long end = System.currentTimeMillis() + 10000;
        boolean sent = false;
        while (!sent && System.currentTimeMillis() < end) {
            for (String request : collector.getReceived()) {
                // The |= keeps sent true once any request has matched; a match needs a path
                // starting with "/cc?" and the action "a=set_hom.account".
                sent |= request.startsWith("/cc?") && request.contains("a=set_hom.account");
            }
            Thread.sleep(10);
        }
        // The received list is the failure message, so a failing run shows what actually arrived.
        assertTrue(String.valueOf(collector.getReceived()), sent);
    }
}
