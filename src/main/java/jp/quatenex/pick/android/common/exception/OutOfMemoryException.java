/*
 * Unchecked exception for running out of memory. It can be built empty, around a caught Throwable
 * as its cause, or with a message.
 */
package jp.quatenex.pick.android.common.exception;

public class OutOfMemoryException extends RuntimeException {

	private static final long serialVersionUID = -1071885467437965091L;
	
	public OutOfMemoryException() {
		super();
	}

	public OutOfMemoryException(Throwable throwable) {
		super(throwable);
	}

	public OutOfMemoryException(String message) {
		super(message);
	}

}
