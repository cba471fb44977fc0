/*
 * Renders a plain-text crash report into a string: the title, the package, the manufacturer and
 * model, the OS release with its SDK level, then the stack trace.
 */
package jp.quatenex.android.commons.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import android.content.Context;
import android.os.Build;

/**
 * A report of the title, the device and OS, and the stack trace.
 */
public class DefaultErrorReportMaker implements ErrorReportMaker {

    private static final DefaultErrorReportMaker INSTANCE = new DefaultErrorReportMaker();

    public static DefaultErrorReportMaker getInstance() {
        return INSTANCE;
    }

    @Override
    public String makeReport(Context context, String title, Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        pw.println(title);
        // A null context leaves the package line empty rather than failing while a crash is being
        // reported.
        pw.println("package: " + (context == null ? "" : context.getPackageName()));
        pw.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
        pw.println("android: " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        // A null throwable yields a report without a trace.
        if (t != null) {
            t.printStackTrace(pw);
        }
        pw.flush();
        return sw.toString();
    }
}
