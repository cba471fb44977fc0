/*
 * Bundles the purchase, its listener and the shop API handler, all fixed by the constructor, with
 * the order id and confirm URL, which are filled in later through setters. The public fields can
 * still be reassigned by any code holding the object.
 */
package jp.quatenex.common.android.billing.model;

import jp.quatenex.common.android.billing.BillingListener;
import jp.quatenex.common.android.billing.BillingShopApiHandler;
import jp.quatenex.common.android.billing.PurchaseInfo;

/**
 * One purchase in progress: what is bought, who hears the result, and the order the shop server
 * reserved for it.
 */
public class Reservation {

	public PurchaseInfo purchaseInfo;
	public BillingListener listener;
	public BillingShopApiHandler handler;
	private String orderId = "";
	private String confirmUrl = "";

	public Reservation(PurchaseInfo purchaseInfo, BillingListener listener, BillingShopApiHandler handler) {
		this.purchaseInfo = purchaseInfo;
		this.listener = listener;
		this.handler = handler;
	}

	public String getOrderId() {
		return orderId;
	}

	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}

	public String getConfirmUrl() {
		return confirmUrl;
	}

	public void setConfirmUrl(String confirmUrl) {
		this.confirmUrl = confirmUrl;
	}

	@Override
	public String toString() {
		// The listener and handler are left out of this text.
		return "Reservation [purchaseInfo=" + purchaseInfo + ", orderId=" + orderId + ", confirmUrl=" + confirmUrl + "]";
	}
}
