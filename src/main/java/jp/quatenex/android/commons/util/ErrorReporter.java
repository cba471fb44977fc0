package jp.quatenex.android.commons.util;

import android.content.Context;

import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.lang.Phase;

/**
 * The default uncaught exception handler that logs a crash report made by an ErrorReportMaker
 * and then hands the exception on to the handler that was there before.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private final Context context;
    private final String projectId;
    private final Phase phase;
    private final Thread.UncaughtExceptionHandler nextHandler;
    private final ErrorReportMaker reportMaker;

    private ErrorReporter(Context context, String projectId, Phase phase,
            Thread.UncaughtExceptionHandler nextHandler, ErrorReportMaker reportMaker) {
        this.context = context;
        this.projectId = projectId;
        this.phase = phase;
        this.nextHandler = nextHandler;
        this.reportMaker = reportMaker;
    }

    /**
     * Installs a reporter as the default uncaught exception handler.
     */
    public static void setup(Context context, String projectId, Phase phase,
            Thread.UncaughtExceptionHandler nextHandler, ErrorReportMaker reportMaker) {
        // The handler installed before is not chained automatically; pass it as nextHandler to
        // keep the platform's crash handling.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorReporter(context, projectId, phase, nextHandler,
                reportMaker == null ? DefaultErrorReportMaker.getInstance() : reportMaker));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        // Even an Error thrown while making the report is caught, so the exception still reaches
        // nextHandler.
        try {
            final String title = "[" + projectId + "/" + phase + "] uncaught exception in " + thread.getName();
            PrivateConst.COMMONS_CORE_LOG_OBJECT.error(reportMaker.makeReport(context, title, t));
        } catch (Throwable e) {
            PrivateConst.COMMONS_CORE_LOG_OBJECT.warn("failed to make an error report", e);
        }
        // Without a next handler nothing more happens after logging; the process is not ended
        // here.
        if (nextHandler != null) {
            nextHandler.uncaughtException(thread, t);
        }
    }
}
