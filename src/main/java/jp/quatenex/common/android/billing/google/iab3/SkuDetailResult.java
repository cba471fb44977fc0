/*
 * Holds a query's response code and message together with the listings collected so far; the list
 * starts empty and grows only through the package-private addSkuDetails.
 */
package jp.quatenex.common.android.billing.google.iab3;

import java.util.ArrayList;

/**
 * Response code of a product query and the listings it returned; code 0 is success.
 */
public class SkuDetailResult {

	private final int mResponseCode;
	private final String mMessage;
	private final ArrayList<SkuDetails> mSkuDetailList = new ArrayList<SkuDetails>();

	public SkuDetailResult(int responseCode, String message) {
		mResponseCode = responseCode;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponseCode == 0;
	}

	/**
	 * Returns the live list, not a copy, so changes the caller makes show up in this result.
	 */
	public ArrayList<SkuDetails> getSkuDetailList() {
		return mSkuDetailList;
	}

	void addSkuDetails(SkuDetails details) {
		mSkuDetailList.add(details);
	}

	@Override
	public String toString() {
		return "SkuDetailResult " + mResponseCode + " " + mMessage + " " + mSkuDetailList;
	}
}
