package jp.quatenex.android.commons.lang;

/**
 * The server phase an application runs against.
 */
public enum Phase {
    /**
     * AppConfig defaults to RELEASE and sends no statistics in LOCAL.
     */
    LOCAL,
    ALPHA,
    BETA,
    RELEASE
}
