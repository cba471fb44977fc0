package jp.quatenex.pick.android.camera.resource.exception;

/**
 * Raised for the resource server's error code of the same name (see ServerError.ErrorCode).
 */
public class ServerErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A public no-argument constructor lets an error code instantiate it by reflection.
	 */
	public ServerErrorException() {
		super();
	}

	public ServerErrorException(String message) {
		super(message);
	}
}
