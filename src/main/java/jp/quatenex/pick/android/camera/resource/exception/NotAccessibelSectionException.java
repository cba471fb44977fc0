package jp.quatenex.pick.android.camera.resource.exception;

/**
 * Raised for the resource server's error code of the same name (see ServerError.ErrorCode).
 */
public class NotAccessibelSectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public NotAccessibelSectionException() {
		super();
	}

	/**
	 * Also raised with a message when a section's download period is over locally.
	 */
	public NotAccessibelSectionException(String message) {
		super(message);
	}
}
