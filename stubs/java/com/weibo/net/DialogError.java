// Stand-in for the Weibo SDK (com.weibo.net.DialogError): an error of the sign-in dialog.
package com.weibo.net;

public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    private final String failingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        this.errorCode = errorCode;
        this.failingUrl = failingUrl;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getFailingUrl() {
        return failingUrl;
    }
}
