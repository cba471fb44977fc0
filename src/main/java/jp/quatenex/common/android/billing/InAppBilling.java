/*
 * Static facade whose calls each delegate to the BillingManager singleton: initialization, shop
 * handler registration, purchases and restores.
 */
package jp.quatenex.common.android.billing;

import android.app.Activity;
import android.content.Context;

import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.restore.model.RestoreListener;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;

/**
 * Entry point of the in-app billing library.
 */
public class InAppBilling {

	public static boolean initBilling(Context context) {
		return BillingManager.getInstance().initBilling(context);
	}

	public static void setShopServer(String shopName, BillingShopApiHandler handler) {
		BillingManager.getInstance().addShopHandler(shopName, handler);
	}

	public static void purchaseItem(Activity activity, BillingListener listener, String shopName, PurchaseInfo purchaseInfo) {
		BillingManager manager = BillingManager.getInstance();
		// The shop handler comes from what setShopServer registered under shopName, so
		// registration must come first; the reservation bundles it with the purchase details and
		// the listener.
		Reservation reservation = new Reservation(purchaseInfo, listener, manager.getShopHandler(shopName));
		// Hands the whole reservation to the manager, which drives the purchase from the given
		// activity.
		manager.purchaseStart(activity, reservation);
	}

	public static void restoreItem(Context context, RestoreListener listener, RestoreRequest request) {
		BillingManager.getInstance().restoreItem(context, listener, request);
	}
}
