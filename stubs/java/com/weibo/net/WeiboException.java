package com.weibo.net;

/** Stands in for the Weibo SDK's service error. */
public class WeiboException extends Exception {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
