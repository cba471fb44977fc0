package jp.quatenex.android.commons;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * Constants used inside the commons library.
 */
public final class PrivateConst {

    /** The logger of the commons library itself. */
    public static final LogObject COMMONS_CORE_LOG_OBJECT = new LogObject("commons");

    /**
     * Holds constants only and is never instantiated.
     */
    private PrivateConst() {
    }
}
