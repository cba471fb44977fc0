package jp.quatenex.common.android.billing.google.iab3;

/**
 * Result of an IAB v3 call; response 0 is success.
 */
public class IabResult {

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	/**
	 * Any non-zero response is a failure, such as 3 from setup or 6 from a query.
	 */
	public boolean isSuccess() {
		return mResponse == 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (" + mResponse + ")";
	}
}
