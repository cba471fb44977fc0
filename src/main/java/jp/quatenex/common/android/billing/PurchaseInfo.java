/*
 * Mutable purchase request whose fields default to empty strings, the JVM default locale captured
 * at construction and the DEFAULT gateway.
 */
package jp.quatenex.common.android.billing;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What to buy and the extra parameters sent with the reservation.
 */
public class PurchaseInfo {

	public String productId = "";
	public String userHash = "";
	public Locale locale = Locale.getDefault();
	public String appstoreLocation = "";
	public PG pg = PG.DEFAULT;
	public String returnParam = "";
	public String receiverUser = "";
	public String redirectUrl = "";
	public Map<String, String> apiParam = new HashMap<String, String>();

	public void addApiParam(String key, String value) {
		// A repeated key replaces the earlier value.
		apiParam.put(key, value);
	}

	@Override
	public String toString() {
		// Shows only the product, gateway, locale and API parameters.
		return "PurchaseInfo [productId=" + productId + ", pg=" + pg + ", locale=" + locale + ", apiParam=" + apiParam + "]";
	}
}
