/*
 * The constructor used decides the kind of outcome: the error constructor sets result to false and
 * leaves products and returnParam null, while the products constructor sets result to true and
 * leaves error null.
 */
package jp.quatenex.common.android.billing.restore.model;

import java.util.List;

import jp.quatenex.common.android.billing.BillingError;

/**
 * Outcome of a restore: the products on success, the error on failure.
 */
public class RestoreResult {

	public boolean result;
	public List<RestoreProduct> products;
	public String returnParam;
	public BillingError error;

	public RestoreResult(BillingError error) {
		this.result = false;
		this.error = error;
	}

	public RestoreResult(List<RestoreProduct> products, String returnParam) {
		this.result = true;
		this.products = products;
		this.returnParam = returnParam;
	}

	@Override
	public String toString() {
		// returnParam is not included in this text.
		return "RestoreResult [result=" + result + ", products=" + products + ", error=" + error + "]";
	}
}
