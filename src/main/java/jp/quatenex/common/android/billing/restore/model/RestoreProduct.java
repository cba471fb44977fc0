package jp.quatenex.common.android.billing.restore.model;

/**
 * One restored product; purchaseState is the market's PurchaseState ordinal.
 */
public class RestoreProduct {

	public int status;
	/**
	 * Read with optInt, so a missing value is 0, the PURCHASED ordinal. status also defaults to 0.
	 */
	public int purchaseState;
	public String productId;

	@Override
	public String toString() {
		return "RestoreProduct [productId=" + productId + ", status=" + status + ", purchaseState=" + purchaseState + "]";
	}
}
