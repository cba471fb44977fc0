/*
 * Unchecked exception with an optional detail message, so code that throws it need not declare it.
 */
package jp.quatenex.pick.android.camera.shooting.exception;

public class CameraException extends RuntimeException {
	private static final long serialVersionUID = 4356032400305174904L;

	public CameraException() {
		super();
	}
	
	public CameraException(String detailMessage) {
		super(detailMessage);
	}
}
