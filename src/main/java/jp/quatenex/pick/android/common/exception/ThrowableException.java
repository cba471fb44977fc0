/*
 * Unchecked wrapper that lets any caught Throwable, Errors included, be passed on as the cause of
 * a RuntimeException.
 */
package jp.quatenex.pick.android.common.exception;

/**
 * Throwable をキャッチした際に生成する例外。
 * 
 */
public class ThrowableException extends RuntimeException {
	
	private static final long serialVersionUID = -6811373232070052165L;
	
	public ThrowableException() {
		super();
	}
	
	public ThrowableException(Throwable cause) {
		super(cause);
	}

}
