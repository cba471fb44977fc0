/*
 * Holds the user id, order id and confirm URL read from a purchase's developer payload string.
 */
package jp.quatenex.common.android.billing.google.model;

public class DeveloperPayload {
	/**
	 * Fields stay empty strings when the payload lacks them or fails to parse.
	 */
	public String userId = "";
	public String orderId = "";
	public String confirmUrl = "";
	
	
	@Override
	public String toString() {
		return "DeveloperPayload [userId=" + userId + ", orderId=" + orderId
				+ ", confirmUrl=" + confirmUrl + "]";
	}
}
