package jp.quatenex.common.android.billing;

/**
 * The shop server's reservation call, registered under a shop name with InAppBilling.setShopServer.
 */
public interface BillingShopApiHandler {

	/**
	 * Return status 0 for success; a result left at its default status of 99 counts as a failure.
	 */
	ReservationResult reservePurchase(PurchaseInfo purchaseInfo);
}
