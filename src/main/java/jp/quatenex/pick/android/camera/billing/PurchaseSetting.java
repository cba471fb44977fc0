/*
 * Holds purchase setup: testSetting writes global BillingConfig switches that affect every later
 * billing call. getNewPurchaseInfo builds the PurchaseInfo that PurchaseHelper hands to
 * InAppBilling.
 */
package jp.quatenex.pick.android.camera.billing;

import java.util.Locale;

import jp.quatenex.common.android.billing.BillingConfig;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.PurchaseInfo;

public class PurchaseSetting {
    public static void testSetting(boolean useApiDelay, boolean blockGoogleConfrim,  boolean virtualPurchase, boolean skipReservation) {
        BillingConfig.useApiDelay = useApiDelay;
        BillingConfig.blockGoogleConfirm = blockGoogleConfrim;
        BillingConfig.virtualPurchase = virtualPurchase;
        BillingConfig.skipReservation = skipReservation;
    }

    /**
     * Uses the default locale and its country as the store location.
     * PurchaseReserveHttpTask.reservePurchase reads the raw "priceString" param back, and
     * sectionId is sent as a decimal string.
     */
    public static PurchaseInfo getNewPurchaseInfo(String productId, String priceString, long sectionId) {
        Locale locale = Locale.getDefault();

        PurchaseInfo purchaseInfo = new PurchaseInfo();
        purchaseInfo.productId = productId;
        purchaseInfo.locale = locale;
        purchaseInfo.appstoreLocation = locale.getCountry();
        purchaseInfo.pg = PG.GOOGLE;

        purchaseInfo.addApiParam("appId", "L3CAMERA");
        purchaseInfo.addApiParam("priceString", priceString);
        purchaseInfo.addApiParam("sectionId", Long.toString(sectionId));
        
        return purchaseInfo;
    }
}
