// Stand-in for the Renren SDK (com.meltavex.api.connect.android.exception.RenrenAuthError).
package com.meltavex.api.connect.android.exception;

public class RenrenAuthError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String error;

    public RenrenAuthError(String error, String errorDescription) {
        super(errorDescription);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
