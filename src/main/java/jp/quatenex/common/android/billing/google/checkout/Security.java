/*
 * Issues and tracks nonces in one shared, synchronized set and parses the market's signed purchase
 * JSON into VerifiedPurchase objects. A nonce enters the set through generateNonce or addNonce. It
 * leaves the set when verifyPurchase reads data carrying it, so each nonce admits at most one
 * answer. The signature argument is not read here.
 */
package jp.quatenex.common.android.billing.google.checkout;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import jp.quatenex.android.commons.lang.LogObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the market's signed purchase data. Only data that answers a nonce this app issued is
 * accepted; the receipt's signature itself is checked by the confirm server.
 */
public class Security {

	private static LogObject log = new LogObject("billing_plugin_google");
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Nonces issued but not yet answered; the only removal is by a matching answer, so a nonce
	 * that is never answered stays for the life of the process.
	 */
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public CheckoutConsts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public String orderId;
		public long purchaseTime;
		public String developerPayload;

		public VerifiedPurchase(CheckoutConsts.PurchaseState purchaseState, String notificationId, String productId,
				String orderId, long purchaseTime, String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	public static synchronized long generateNonce() {
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void addNonce(long nonce) {
		sKnownNonces.add(nonce);
	}

	/**
	 * Removing and reporting in one step means a replayed answer with the same nonce is refused
	 * the second time.
	 */
	private static synchronized boolean takeNonce(long nonce) {
		return sKnownNonces.remove(nonce);
	}

	/**
	 * Returns the orders of signedData, or null when it is unreadable or answers no nonce of ours.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature) {
		if (signedData == null) {
			return null;
		}
		ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
		try {
			JSONObject json = new JSONObject(signedData);
			// optLong gives 0 when the nonce is missing or not a number.
			long nonce = json.optLong("nonce");
			// The nonce is used up before the orders are parsed, so if an order then fails to
			// parse, the data is refused and the nonce is already gone.
			if (!takeNonce(nonce)) {
				log.warn("verifyPurchase unknown nonce " + nonce);
				return null;
			}
			JSONArray orders = json.optJSONArray("orders");
			// A missing orders array yields an empty list, not null, so a known nonce with no
			// orders still counts as accepted.
			int count = (orders == null) ? 0 : orders.length();
			for (int i = 0; i < count; i++) {
				JSONObject order = orders.getJSONObject(i);
				// purchaseState, productId and purchaseTime are required and throw JSONException
				// when absent; notificationId may be null, while orderId and developerPayload
				// default to empty; an out-of-range state becomes CANCELED through
				// PurchaseState.valueOf.
				purchases.add(new VerifiedPurchase(CheckoutConsts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.optString("notificationId", null), order.getString("productId"), order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("developerPayload", "")));
			}
		} catch (JSONException e) {
			log.error("verifyPurchase", e);
			return null;
		}
		return purchases;
	}
}
