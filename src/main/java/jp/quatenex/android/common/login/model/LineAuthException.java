/*
 * Extends the SDK's AuthException with an integer error code and an error string; the one-argument
 * constructor leaves them at 0 and null.
 */
package jp.quatenex.android.common.login.model;

import jp.quatenex.line.android.sdk.auth.AuthException;

public class LineAuthException extends AuthException {
	
	private static final long serialVersionUID = 635839469245548451L;
	
	/**
	 * Predefined errorCode value 1000, for passing to the three-argument constructor.
	 */
	public static final int ERROR_NOT_INSTATLLED_LINE = 1000;
	private int errorCode;
	private String errorString;
	
	public LineAuthException(Type type) {
		super(type);
	}
	
	public LineAuthException(Type type, int errorCode, String errorString) {
		super(type);
		
		this.errorCode = errorCode;
		this.errorString = errorString;
	}

	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorString() {
		return errorString;
	}
}
