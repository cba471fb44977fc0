package com.weibo.net;

/** Stands in for the Weibo SDK's sign-in dialog error. */
public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
