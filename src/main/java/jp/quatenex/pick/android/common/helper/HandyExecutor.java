/*
 * Queues Runnables onto one shared background thread, so commands run one at a time in submission
 * order. Each command is wrapped so that any Throwable it throws is caught and logged. In debug
 * builds, each run is also logged at start and timed by a HandyProfiler at the end.
 */
package jp.quatenex.pick.android.common.helper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

public class HandyExecutor {

    /**
     * There is a single worker for all callers, so a long-running command delays every command
     * queued after it.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public static final LogObject LOG = new LogObject(HandyExecutor.class.getSimpleName());

    public static void execute(final Runnable cmd) {

        executor.execute(new Runnable() {

            @Override
            public void run() {
                HandyProfiler profiler = new HandyProfiler(LOG);
                try {
                    if (AppConfig.isDebug()) LOG.debug("BEGIN HandyExecutor.run " + cmd);

                    cmd.run();

                } catch (Throwable t) {
                    if (AppConfig.isDebug())
                    LOG.warn("HandyExecutor.run", t);

                } finally {
                    if (AppConfig.isDebug())
                    profiler.tockWithDebug("END HandyExecutor.run " + cmd);
                }
            }

        });
    }
}
