/*
 * Callback interface through which a purchase's BillingResult is delivered.
 */
package jp.quatenex.common.android.billing;

public interface BillingListener {

	void onPurchaseResult(BillingResult result);
}
