/*
 * Unchecked exception for broken preconditions, with static helpers that throw it when a condition
 * is false or a value is null.
 */
package jp.quatenex.android.common.exception;

public class AssertException extends RuntimeException
{

	private static final long serialVersionUID = 3981783931694393096L;

    public AssertException(String message) {
        super(message);
    }
    
    public AssertException() {
    }

    public AssertException(Throwable cause) {
        super(cause);
    }
    
    public static void assertTrue(boolean trueExpr) {
    	if (!trueExpr) {
    		throw new AssertException();
    	}
    }
    
    public static void assertNotNull(Object value) {
        if (value == null) {
            throw new AssertException();
        }
    }
    
    /**
     * Works like assertNotNull(Object), but the thrown exception carries the given message so the
     * failing value can be named.
     */
    public static void assertNotNull(String message, Object value) {
        if (value == null) {
            throw new AssertException(message);
        }
    }
}
