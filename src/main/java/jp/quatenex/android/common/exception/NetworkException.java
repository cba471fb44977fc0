/*
 * Unchecked exception for connection failures, which ProgressAsyncTask reports as "Unable to
 * connect to network."
 */
package jp.quatenex.android.common.exception;

public class NetworkException extends RuntimeException {
	private static final long serialVersionUID = 9104455135040652100L;

	public NetworkException() {
	}

	public NetworkException(Throwable cause) {
		super(cause);
	}

	public NetworkException(String detailMessage) {
		super(detailMessage);
	}
}
