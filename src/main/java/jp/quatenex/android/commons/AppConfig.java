package jp.quatenex.android.commons;

import jp.quatenex.android.commons.lang.Phase;

/**
 * Process-wide settings of the commons library, set by the application at start.
 */
public final class AppConfig {

    /**
     * volatile so that a value set at start is seen by every thread without locking.
     */
    private static volatile boolean debug = false;

    /**
     * RELEASE until the application sets another phase.
     */
    private static volatile Phase phase = Phase.RELEASE;

    /** Null until the application sets it; statistics are not sent before that. */
    private static volatile Phase nstatPhase = null;

    private AppConfig() {
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setDebug(boolean debug) {
        AppConfig.debug = debug;
    }

    public static Phase getPhase() {
        return phase;
    }

    public static void setPhase(Phase phase) {
        AppConfig.phase = phase;
    }

    public static Phase getNstatPhase() {
        return nstatPhase;
    }

    public static void setNstatPhase(Phase nstatPhase) {
        AppConfig.nstatPhase = nstatPhase;
    }

    /**
     * Statistics are sent once a phase is set for them, except in the LOCAL phase.
     */
    public static boolean isNstatSendable() {
        // Read once into a local so that the null check and the comparison see the same value,
        // even if another thread sets it in between.
        final Phase p = nstatPhase;
        return p != null && p != Phase.LOCAL;
    }
}
