package jp.quatenex.android.commons.nstat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.stub.nstat.StatsCollector;

/**
 * Usage statistics: start-up and click events and the LCS beacon, sent to a collector on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NstatTest {

    /** One collector for all tests: the event sender keeps the host it was made with. */
    private static StatsCollector collector;

    @BeforeClass
    public static void startCollector() throws Exception {
        collector = new StatsCollector(0).start();
    }

    @AfterClass
    public static void stopCollector() {
        collector.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The received list is shared by all tests in this class, so it is cleared to let each
        // test count only its own requests.
        collector.getReceived().clear();
        // tearDown sets the phase back to null, so each test sets it again here.
        AppConfig.setNstatPhase(Phase.ALPHA);
        // The collector is a process-wide singleton; one made by another test while sending was
        // off has no sender, so start from a new one as a fresh process does.
        Field singleton = EventCollector.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // The host is set before init, because the sender made there keeps the host it was made
        // with.
        NstatFactory.setServerHost(collector.getHost());
        NstatFactory.init(RuntimeEnvironment.getApplication(), "pickapp", 1);
    }

    @After
    public void tearDown() {
        // This is reset so later tests in the process do not send to this collector.
        NstatFactory.setServerHost(null);
        AppConfig.setNstatPhase(null);
    }

    /** Requests the collector got whose path starts with the prefix, waiting for ones sent off thread. */
    private List<String> received(String prefix, int atLeast) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            List<String> result = new ArrayList<String>();
            for (String request : collector.getReceived()) {
                if (request.startsWith(prefix)) {
                    result.add(request);
                }
            }
            // At the deadline this returns whatever it has instead of throwing, so the caller's
            // size assertion reports the actual count. It returns as soon as atLeast requests
            // match.
            if (result.size() >= atLeast || System.currentTimeMillis() > end) {
                return result;
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void appStartSendsInitializeLaunchAndTheBeacon() throws Exception {
        NstatFactory.appStart();
        EventCollector.sendEvents();

        // A first start sends two events in order: initialize, which names the app, then launch.
        List<String> events = received("/cc?", 2);
        assertEquals(2, events.size());
        assertTrue(events.get(0), events.get(0).contains("nsc=pickapp") && events.get(0).contains("a=bas.initialize"));
        assertTrue(events.get(1), events.get(1).contains("a=bas.launch"));
        // The first start also sends one LCS beacon, and its request must be exactly this path.
        assertEquals("/m?u=client%3A%2F%2Fpickapp&EOU", received("/m?", 1).get(0));

        // The next start of the same version is only a launch.
        NstatFactory.appStartWithoutSendingLCS();
        EventCollector.sendEvents();
        // The list was not cleared, so the new launch is the third request.
        events = received("/cc?", 3);
        assertEquals(3, events.size());
        assertTrue(events.get(2), events.get(2).contains("a=bas.launch"));
        // The beacon count stays at one, because this start sends no LCS.
        assertEquals(1, received("/m?", 1).size());
    }

    @Test
    public void clicksAreSentWithTheirDocumentId() throws Exception {
        NstatFactory.click("set", "logout");
        NstatFactory.click("end", "photo", "p123");
        EventCollector.sendEvents();

        List<String> events = received("/cc?", 2);
        // A click without a document id carries no i= parameter at all.
        assertTrue(events.get(0), events.get(0).contains("a=set.logout") && !events.get(0).contains("i="));
        assertTrue(events.get(1), events.get(1).contains("a=end.photo") && events.get(1).contains("i=p123"));
    }
}
