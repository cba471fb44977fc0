/*
 * Tests buying stamp sections at three levels. Through BillingUtil.purchase, the purchase is
 * refused at the reservation step before the shop server or the market is asked. Through
 * BillingManager with ServerReservation, which reserves over HTTP at the shop server, buyAtMarket
 * reaches the market, which refuses an unpaid product and confirms one the test has marked paid.
 * Calling the confirm API directly shows that a receipt with a bad signature is refused without a
 * retry. The market service's static state is reset around each test, and a plain Activity hosts
 * the billing calls.
 */
package jp.quatenex.pick.android.camera.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.MarketBillingService;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.billing.BillingListener;
import jp.quatenex.common.android.billing.BillingResult;
import jp.quatenex.common.android.billing.BillingShopApiHandler;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.ResourceTestSetup;
import jp.quatenex.pick.stub.CameraResourceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each test gets its own resource server and a new plain activity; bought checks the purchase
 * table after a run.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchaseTest {

    CameraResourceServer server;
    Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clears market state left by an earlier test, including products marked paid.
        MarketBillingService.reset();
        server = ResourceTestSetup.startServer();
        // A bare activity is enough to start billing flows and receive their broadcasts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        MarketBillingService.reset();
    }

    /**
     * Opens its own connection for each check and closes it even if the lookup throws.
     */
    boolean bought(String productId) {
        DBContainer db = new DBContainer();
        try {
            return db.purchaseDao.getMap().containsKey(productId);
        } finally {
            db.close();
        }
    }

    /**
     * Buying a paid section through the app's entry point, with billing started by the
     * application's start: the reservation cannot encrypt its return parameter (the app holds no
     * key), so it is refused with status 99 before the shop server or the market is asked, and
     * nothing is stored.
     */
    @Test
    public void purchaseIsRefusedAtReservation() throws Exception {
        assertTrue(BillingUtil.isInitialized());
        final List<Intent> results = new ArrayList<>();
        BillingUtil.registerReceiver(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, BillingUtil.ACTION_PURCHASED);

        // Product "stamp_1002" at "$0.99" for section 1002; the result comes back as an
        // ACTION_PURCHASED broadcast.
        BillingUtil.purchase(activity, "stamp_1002", "$0.99", 1002);

        ResourceTestSetup.waitFor(() -> !results.isEmpty());
        assertFalse(results.get(0).getBooleanExtra(BillingUtil.KEY_RESULT, true));
        // Status 99 marks the refusal at reservation; the purchasing flag is cleared afterwards.
        assertEquals(99, results.get(0).getIntExtra(BillingUtil.KEY_ERROR_STATUS, -1));
        assertFalse(BillingUtil.isPurchasing());
        assertFalse(bought("stamp_1002"));
        for (String request : server.requests) {
            assertFalse(request, request.contains("/stampShop/"));
        }
    }

    /** The shop server's reservation, as a shop handler makes it. */
    class ServerReservation implements BillingShopApiHandler {
        /**
         * POSTs {"productId": ...} to the shop server's payReserve path and copies status, order
         * id and confirm URL from the answer's "result" object. Any failure becomes an
         * AssertionError, so a broken reservation fails the test instead of returning a
         * half-filled result.
         */
        @Override
        public ReservationResult reservePurchase(PurchaseInfo purchaseInfo) {
            ReservationResult result = new ReservationResult();
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(server.apiUrl() + "/stampShop/payReserve").openConnection();
                // Enabling output makes HttpURLConnection send the request as a POST with the JSON
                // body.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(new JSONObject().put("productId", purchaseInfo.productId).toString().getBytes(StandardCharsets.UTF_8));
                }
                try (InputStream in = c.getInputStream()) {
                    JSONObject r = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("result");
                    result.status = r.getInt("status");
                    result.nhnOrderId = r.getString("orderId");
                    result.confirmUrl = r.getString("billingGatewayPayConfirmUrl");
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return result;
        }
    }

    /**
     * Builds purchase info with a fixed price and section, whatever the product, and starts the
     * purchase on BillingManager directly with ServerReservation, bypassing BillingUtil's own
     * reservation; returns the first result the listener receives.
     */
    BillingResult buyAtMarket(String productId) throws Exception {
        final List<BillingResult> results = new ArrayList<>();
        PurchaseInfo info = PurchaseSetting.getNewPurchaseInfo(productId, "$0.99", 1002);
        Reservation reservation = new Reservation(info, new BillingListener() {
            @Override
            public void onPurchaseResult(BillingResult result) {
                results.add(result);
            }
        }, new ServerReservation());
        BillingManager.getInstance().purchaseStart(activity, reservation);
        ResourceTestSetup.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    /** With a reservation made, the market still refuses while the product is unpaid. */
    @Test
    public void marketRefusesUnpaidProduct() throws Exception {
        BillingResult result = buyAtMarket("stamp_1002");

        assertFalse(result.result);
        // The test expects the refusal to be reported at error step 3.
        assertEquals(3, result.error.getStep());
    }

    /** Only when the test itself pays does the market order get confirmed by the shop server. */
    @Test
    public void paidOrderIsConfirmed() throws Exception {
        // Marks the product as paid in the market service, which the reset in tearDown undoes.
        MarketBillingService.setPaid("stamp_1002");

        BillingResult result = buyAtMarket("stamp_1002");

        // The error is put into the message so a failure shows why the order was not confirmed.
        assertTrue(String.valueOf(result.error), result.result);
    }

    /** The confirm server refuses a receipt the market did not sign. */
    @Test
    public void forgedReceiptIsRefused() throws Exception {
        // A receipt written by hand for "stamp_1002", with order "ORDER-1" in its payload, sent
        // with a signature the market never produced.
        String receipt = "{\"nonce\":1,\"orders\":[{\"productId\":\"stamp_1002\",\"purchaseState\":0,"
                + "\"developerPayload\":\"{\\\"orderId\\\":\\\"ORDER-1\\\"}\"}]}";
        // Calls the confirm API directly at the shop server's payConfirm path, skipping the market
        // altogether.
        jp.quatenex.common.android.billing.model.ConfirmResult result = new jp.quatenex.common.android.billing.api.request.ConfirmAPIImpl()
                .confirmPurchase(server.apiUrl() + "/stampShop/payConfirm", "ORDER-1", "", receipt, "forged",
                        jp.quatenex.common.android.billing.PG.GOOGLE);

        assertFalse(result.isSucceed());
        // The refusal is final: the result says not to retry.
        assertFalse(result.retry);
    }
}
