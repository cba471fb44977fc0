/*
 * Unchecked exception that checkNotNull throws when a required bean lookup finds nothing stored
 * under its key.
 */
package jp.quatenex.android.common.container;

public class BeansException extends RuntimeException
{

	private static final long serialVersionUID = -1121945939669294535L;


	public BeansException(String message) {
        super(message);
    }
    
    public BeansException() {
    }

    public BeansException(Throwable cause) {
        super(cause);
    }

	public static void checkNotNull(Object bean) {
		if (bean == null) {
			throw new BeansException("bean is null");
		}
	}
    
}
