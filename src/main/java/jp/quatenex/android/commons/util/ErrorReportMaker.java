package jp.quatenex.android.commons.util;

import android.content.Context;

/**
 * Makes the text of a crash report.
 */
public interface ErrorReportMaker {

    /**
     * The context and the throwable may be null; the default maker accepts both.
     */
    String makeReport(Context context, String title, Throwable t);
}
