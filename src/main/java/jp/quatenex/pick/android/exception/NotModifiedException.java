/*
 * Unchecked exception built only from a message, so code that throws it needs no throws clause.
 */
package jp.quatenex.pick.android.exception;

public class NotModifiedException extends RuntimeException {
	private static final long serialVersionUID = 6665735435577088802L;

	public NotModifiedException(String detailMessage) {
        super(detailMessage);
    }
}
