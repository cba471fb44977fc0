/*
 * Unchecked exception for a response that fails a check, and checkNotNull and checkTrue throw it
 * with no message. ProgressAsyncTask reports it and its subclasses as "Server error".
 */
package jp.quatenex.android.common.exception;

public class InvalidResponseException extends RuntimeException {
	private static final long serialVersionUID = 5132279857966195981L;

	public InvalidResponseException() {
	}

	public InvalidResponseException(Throwable cause) {
		super(cause);
	}

	public InvalidResponseException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidResponseException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public static void checkNotNull(Object v) {
		if (v == null) {
			throw new InvalidResponseException();
		}
	}
	
	public static void checkTrue(boolean check) {
		if (!check) {
			throw new InvalidResponseException();
		}
	}
}
