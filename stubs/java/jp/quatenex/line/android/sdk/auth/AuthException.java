// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.AuthException): why a LINE login
// failed.
package jp.quatenex.line.android.sdk.auth;

public class AuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public enum Type {
        UNKNOWN_ERROR,
        INTERNAL_ERROR,
        NETWORK_ERROR
    }

    private final Type type;

    public AuthException(Type type) {
        super(type.name());
        this.type = type;
    }

    public AuthException(Type type, Throwable cause) {
        super(type.name(), cause);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
