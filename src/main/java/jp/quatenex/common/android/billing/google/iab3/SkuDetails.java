package jp.quatenex.common.android.billing.google.iab3;

/**
 * A product's market listing: its id and its display price.
 */
public class SkuDetails {

	private final String mSku;
	private final String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		// The market's display string, not a number to compute with.
		return mPrice;
	}

	@Override
	public String toString() {
		return "SkuDetails " + mSku + " " + mPrice;
	}
}
