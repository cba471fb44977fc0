/*
 * Unchecked exception built from either a message or a wrapped cause, so callers need not declare
 * or catch it.
 */
package jp.quatenex.pick.android.exception;

public class NotMatchedMIDException extends RuntimeException {
	private static final long serialVersionUID = -2108820767447334918L;

	public NotMatchedMIDException(String detailMessage) {
        super(detailMessage);
    }

    public NotMatchedMIDException(Throwable throwable) {
        super(throwable);
    }
}
