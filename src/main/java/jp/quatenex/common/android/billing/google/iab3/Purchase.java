package jp.quatenex.common.android.billing.google.iab3;

/**
 * One owned product as the market lists it.
 */
public class Purchase {

	String mSku;
	String mOrderId;

	/**
	 * The fields are package-private and are set only here.
	 */
	public Purchase(String sku, String orderId) {
		mSku = sku;
		mOrderId = orderId;
	}

	@Override
	public String toString() {
		return "Purchase " + mSku + " " + mOrderId;
	}
}
