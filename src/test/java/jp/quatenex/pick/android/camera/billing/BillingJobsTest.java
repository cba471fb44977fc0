/*
 * Drives BillingUtil's price loading, purchase restoring and abuse check against a local
 * CameraResourceServer and the market billing service, collecting each resulting broadcast in
 * received. Each job runs in the background, so every test waits with ResourceTestSetup.waitFor
 * until a broadcast has arrived. The market service's state is static, so it is reset both before
 * and after each test, and the resource server is started fresh and stopped around each one.
 */
package jp.quatenex.pick.android.camera.billing;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;
import jp.quatenex.pick.android.camera.resource.bo.StampSectionDetailBoImpl;
import jp.quatenex.pick.android.camera.resource.service.DownloadListener;
import jp.quatenex.pick.android.camera.resource.service.ResultType;
import jp.quatenex.pick.android.camera.resource.service.StampSectionDownloadService;
import jp.quatenex.pick.android.camera.resource.bo.EmptyOnLoadListener;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Shop prices from the market, restoring purchases and the abuse check, through BillingUtil as the stamp screens call it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BillingJobsTest {

    /**
     * Records the paths it was asked for in requests, which the restore test scans.
     */
    CameraResourceServer server;
    Application app;
    /**
     * Filled from the receiver callback, in the order the broadcasts arrive; tests read the first
     * entry.
     */
    final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears anything a previous test left in the market service's static state.
        MarketBillingService.reset();
        server = ResourceTestSetup.startServer();
        app = RuntimeEnvironment.getApplication();
        // Registered before any job starts, so none of the three result broadcasts can be missed.
        BillingUtil.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, BillingUtil.ACTION_PRICE_LOADED, BillingUtil.ACTION_RESTORED, BillingUtil.ACTION_ABUSED);
    }

    @After
    public void tearDown() {
        server.stop();
        MarketBillingService.reset();
    }

    /** The shop category's sections get their prices from the market. */
    @Test
    public void shopPricesComeFromMarket() throws Exception {
        StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
        // The overview must be loaded first, so that the shop category and its sections exist when
        // prices arrive.
        bo.load(new EmptyOnLoadListener());

        // Returns at once; the outcome comes back as a price-loaded broadcast with the result
        // flag.
        BillingUtil.getSectionPrice();

        ResourceTestSetup.waitFor(() -> !received.isEmpty());
        assertTrue(received.get(0).getBooleanExtra(BillingUtil.KEY_RESULT, false));
        StampSectionSummary section = bo.getContainer().getCategoryById("SHOP").getSectionSummary(1005);
        assertEquals("$1.99", section.marketInfo.currentPrice);
        // Loading prices also leaves extra data on the overview.
        assertTrue(bo.getExtraData() != null);
    }

    /** Restoring needs a signed reservation too: it is refused with status 99 before the shop server is asked. */
    @Test
    public void restoreIsRefusedAtReservation() throws Exception {
        // Like a purchase, restoring first asks for a reservation.
        BillingUtil.restore(app, false);

        ResourceTestSetup.waitFor(() -> !received.isEmpty());
        Intent result = received.get(0);
        assertEquals(BillingUtil.ACTION_RESTORED, result.getAction());
        assertFalse(result.getBooleanExtra(BillingUtil.KEY_RESULT, true));
        // Status 99 is the refusal from the reservation step.
        assertEquals(99, result.getIntExtra(BillingUtil.KEY_ERROR_STATUS, -1));
        assertFalse(BillingUtil.isRestoring());
        // No path under "/stampShop/" was requested, which shows the refusal came before the shop
        // server was contacted.
        for (String request : server.requests) {
            assertFalse(request, request.contains("/stampShop/"));
        }
    }

    /** A bought section of the purchased tab that the shop no longer lists as available is taken off the device. */
    @Test
    public void abusedPurchaseIsTakenAway() throws Exception {
        StampOverviewBo bo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
        // Records the product "stamp_1007" as bought, which ties section 1007 to a purchase.
        DBUtil.insertPurchaseProduct("stamp_1007");
        // the bought section is downloaded
        StampSectionDetailBoImpl detailBo = new StampSectionDetailBoImpl();
        // Loads section 1007's detail, which the download below needs.
        detailBo.load(1007, false, new EmptyOnLoadListener());
        final StampSectionDownloadService service = BeanContainerImpl.instance().getBean(StampSectionDownloadService.class);
        // A one-element array so the anonymous listener can hand its result back to the test.
        final ResultType[] downloaded = new ResultType[1];
        service.registerListener(new DownloadListener() {
            public void onResult(long id, ResultType result, Exception e) {
                downloaded[0] = result;
            }

            public void onProgress(long id, int value) {
            }
        });
        service.download(detailBo.getSectionDetail());
        // Waits for both the reported result and the end of the download, so the section is on
        // disk before the check runs.
        ResourceTestSetup.waitFor(() -> downloaded[0] != null && !service.isDownloading(1007));
        assertEquals(ResultType.SUCCESS, downloaded[0]);
        bo.load(new EmptyOnLoadListener());
        // Reloading the overview confirms the section counts as downloaded before the abuse check.
        assertTrue(bo.getContainer().getSectionSummaryMap().get(1007L).getSectionMeta().isDownloaded());

        // Forces the check with an empty array; the test expects section 1007 to be reported as
        // abused and its download removed.
        BillingUtil.abuseCheckForce(app, new String[0]);

        ResourceTestSetup.waitFor(() -> !received.isEmpty());
        assertEquals(BillingUtil.ACTION_ABUSED, received.get(0).getAction());
        // The broadcast carries the ids of the sections taken away, here only 1007.
        assertEquals(1007L, received.get(0).getLongArrayExtra(BillingUtil.KEY_SECTION_IDS)[0]);
        // A new connection reads the stored section state directly; it is closed in finally even
        // if the assertion fails.
        DBContainer db = new DBContainer();
        try {
            assertFalse(db.stampSectionMetaDao.get(1007).isDownloaded());
        } finally {
            db.close();
        }
    }
}
