/*
 * Static entry point for in-app billing: initBilling builds the purchase, restore, abuse-check and
 * price helpers in shared static fields, and the other calls forward to them. Until initBilling
 * has run, every action call does nothing and both status queries return false, so it must be
 * called first. Results come back as local broadcasts using the ACTION_ and KEY_ names declared
 * here, which callers hook through registerReceiver and unregisterReceiver.
 */
package jp.quatenex.pick.android.camera.billing;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.BillingConfig;
import jp.quatenex.common.android.billing.InAppBilling;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;

public class BillingUtil {
    /**
     * Logger shared by the other billing classes, which take it as their own LOG.
     */
    public static final LogObject LOG = new LogObject("njapp_shop");

    /**
     * Set once initBilling finishes; every public action checks it before touching the helper
     * fields, which are null until then.
     */
    private static boolean sIsInitialized = false;

    /**
     * Changed only by setVirtualPurchase and read only by purchase.
     */
    private static boolean sIsVirtualPurchase = false;

    private static PurchaseHelper sPurchaseHelper;
    private static RestoreHelper sRestoreHelper;
    private static AbuseCheckHelper sAbuseCheckHelper;
    private static BillingServiceV3 sBillingServiceV3;

    public static final String PREF_NAME = "billingPref";

    public static final String ACTION_PURCHASED = "jp.quatenex.linecamera.android.billing.ACTION_PURCHASED";
    public static final String ACTION_RESTORED = "jp.quatenex.linecamera.android.billing.ACTION_RESTORED";
    public static final String ACTION_ABUSED = "jp.quatenex.linecamera.android.billing.ACTION_ABUSED";
    public static final String ACTION_PRICE_LOADED = "jp.quatenex.linecamera.android.billing.ACTION_PRICE_LOADED";

    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_PRODUCT_IDS = "productIds";
    public static final String KEY_SECTION_IDS = "sectionIds";
    public static final String KEY_RESULT = "result";
    public static final String KEY_ERROR_STATUS = "errorStatus";
    public static final String KEY_ERROR_MESSAGE = "errorMessage";

    public static final int ERROR_STATUS_CANCEL = 302;


    /**
     * Order matters: the billing plugin and library are set up before the helpers, and the flag is
     * raised last so no call reaches a helper that is still null. Calling it again replaces all
     * four helpers.
     */
    public static void initBilling(Context context) {
        BillingManagerGooglePlugin.create();
        InAppBilling.initBilling(context);

        BillingConfig.purchaseProgress = false;

        sPurchaseHelper = new PurchaseHelper();
        sRestoreHelper = new RestoreHelper(context);
        sAbuseCheckHelper = new AbuseCheckHelper(context);
        sBillingServiceV3 = new BillingServiceV3(context);

        sIsInitialized = true;
    }

    public static boolean isInitialized() {
        return sIsInitialized;
    }

    public static void getSectionPrice() {
        if (!sIsInitialized) {
            return;
        }

        sBillingServiceV3.getSectionPricesAsync();
    }

    public static void setVirtualPurchase(boolean isVirtualPurchase) {
        sIsVirtualPurchase = isVirtualPurchase;
    }

    public static void purchase(Activity activity, final String productId, final String price, final long sectionId) {
        if (sIsInitialized) {
            // The last argument is the negation of the virtual-purchase switch, so after
            // setVirtualPurchase(true) this behaves exactly like purchaseDummy.
            sPurchaseHelper.start(activity, productId, price, sectionId, !sIsVirtualPurchase);
        }
    }

    public static void purchaseDummy(Activity activity, final String productId, final String price, final long sectionId) {
        if (sIsInitialized) {
            sPurchaseHelper.start(activity, productId, price, sectionId, false);  // only dummy
        }
    }

    public static boolean isPurchasing() {
        if (!sIsInitialized) {
            return false;
        }
        return sPurchaseHelper.isRunning();
    }

    public static void restore(Context context, boolean autoRestore) {
        if (sIsInitialized) {
            sRestoreHelper.start(context, autoRestore);
        }
    }

    public static boolean isRestoring() {
        if (!sIsInitialized) {
            return false;
        }
        return sRestoreHelper.isRunning();
    }

    public static void abuseCheck(Context context) {
        if (sIsInitialized) {
            sAbuseCheckHelper.start(context, false, null);
        }
    }

    /**
     * abuseCheck starts the helper unforced with no product list; this variant passes true and the
     * caller's list.
     */
    public static void abuseCheckForce(Context context, String[] givenAvailableProducts) {
        if (sIsInitialized) {
            sAbuseCheckHelper.start(context, true, givenAvailableProducts);
        }
    }

    /**
     * Builds one filter from all the given actions, so a single receiver can listen for several
     * results. Registration goes through LocalBroadcastManager, so only broadcasts sent inside
     * this process reach it.
     */
    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        if (sIsInitialized) {
            IntentFilter intentFilter = new IntentFilter();

            for (String action : actions) {
                intentFilter.addAction(action);
            }

            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter);
        }
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        if (sIsInitialized) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        }
    }

    public static String buildErrorMessageFromIntent(Intent intent) {
        // Missing extras fall back: no status gives -1 and no message prints as null. For example,
        // status 302 with message "canceled" gives "302, canceled", and an intent with neither
        // extra gives "-1, null".
        return String.format("%d, %s", intent.getIntExtra(KEY_ERROR_STATUS, -1), intent.getStringExtra(KEY_ERROR_MESSAGE));
    }
}
