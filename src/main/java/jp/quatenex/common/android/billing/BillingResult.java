/*
 * Plain holder of a purchase outcome: the success flag, the return parameter and, when one was
 * recorded, the BillingError; toString shows all three.
 */
package jp.quatenex.common.android.billing;

/**
 * Outcome of a purchase handed to the BillingListener.
 */
public class BillingResult {

	public boolean result;
	public String returnParam;
	public BillingError error;

	public BillingResult(boolean result, String returnParam, BillingError error) {
		this.result = result;
		this.returnParam = returnParam;
		this.error = error;
	}

	@Override
	public String toString() {
		return "BillingResult [result=" + result + ", returnParam=" + returnParam + ", error=" + error + "]";
	}
}
