/*
 * Response exception for an unexpected status code, with actualCode holding the code received.
 */
package jp.quatenex.android.common.exception;

public class InvalidStatusCodeException extends InvalidResponseException {
	private static final long serialVersionUID = 4229023735872887352L;
	public int actualCode;

	public InvalidStatusCodeException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidStatusCodeException(String detailMessage, int actualCode) {
		super(detailMessage);
		this.actualCode = actualCode;
	}

	/**
	 * For checkEquals(200, 404) the message is "expected : 200, actual : 404" and actualCode is
	 * 404. The one-argument constructor leaves actualCode at 0.
	 */
	public static void checkEquals(int expected, int actual) {
		if (expected != actual) {
			throw new InvalidStatusCodeException(String.format("expected : %d, actual : %d", expected, actual), actual);
		}
	}

}
