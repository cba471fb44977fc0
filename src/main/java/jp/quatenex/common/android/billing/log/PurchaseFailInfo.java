/*
 * Mutable record of one failed purchase. PurchaseLogDB stores these public fields and reads them
 * back, and BillingLogManager sends them in lists. issueTime doubles as the key that ties the
 * record to its stored extras.
 */
package jp.quatenex.common.android.billing.log;

import java.util.HashMap;
import java.util.Map;

public class PurchaseFailInfo {

	public String userHash;
	public String orderId;
	public String receipt;
	public String productId;
	public long issueTime;
	public String statusCode;
	public String statusMsg;
	public String confirmUrl;
	public String pgCode;
	/**
	 * Stays null until the first addExtraData call creates the map.
	 */
	public Map<String, String> extras = null;

	/**
	 * Putting a key that already exists replaces its previous value.
	 */
	public void addExtraData(String key, String value) {
		if (extras == null) {
			extras = new HashMap<String, String>();
		}
		extras.put(key, value);
	}

	@Override
	public String toString() {
		return "PurchaseLog [userHash=" + userHash + ", orderId=" + orderId + ", receipt=" + receipt + ", productId="
				+ productId + ", issueTime=" + issueTime + ", statusCode=" + statusCode + ", statusMsg=" + statusMsg
				+ ", confirmUrl=" + confirmUrl + ", pgCode=" + pgCode + ", extras=" + extras + "]";
	}
}
