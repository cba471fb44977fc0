/*
 * Lets long-running work poll for cancellation. If the current thread's interrupt flag is set, it
 * throws CancelledException, with a warning in debug builds. isInterrupted does not clear the
 * flag, so later checks throw too.
 */
package jp.quatenex.pick.android.common.helper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.common.exception.CancelledException;

public class ThreadHelper {

    protected static final LogObject LOG = new LogObject(HandyAsyncTaskEx.class.getSimpleName());

    public static void raiseCancelledIfInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            if (AppConfig.isDebug()) {
                LOG.warn("== raiseCancelledIfInterrupted ===");
            }
            throw new CancelledException();
        }
    }

}
