/*
 * Each level method passes its level to log, which writes one entry through Log.println under the
 * fixed tag.
 */
package jp.quatenex.android.commons.lang;

import android.util.Log;

/**
 * A logger bound to one tag. A Throwable given as the message is logged with its stack trace.
 */
public class LogObject {

    private final String tag;

    public LogObject(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void verbose(Object msg) {
        log(Log.VERBOSE, msg, null);
    }

    public void verbose(Object msg, Throwable t) {
        log(Log.VERBOSE, msg, t);
    }

    public void debug(Object msg) {
        log(Log.DEBUG, msg, null);
    }

    public void debug(Object msg, Throwable t) {
        log(Log.DEBUG, msg, t);
    }

    public void info(Object msg) {
        log(Log.INFO, msg, null);
    }

    public void info(Object msg, Throwable t) {
        log(Log.INFO, msg, t);
    }

    public void warn(Object msg) {
        log(Log.WARN, msg, null);
    }

    public void warn(Object msg, Throwable t) {
        log(Log.WARN, msg, t);
    }

    public void error(Object msg) {
        log(Log.ERROR, msg, null);
    }

    public void error(Object msg, Throwable t) {
        log(Log.ERROR, msg, t);
    }

    private void log(int priority, Object msg, Throwable t) {
        // A throwable passed explicitly wins; a Throwable message is then printed only as its
        // toString.
        if (t == null && msg instanceof Throwable) {
            t = (Throwable) msg;
        }
        // String.valueOf prints a null message as "null" instead of throwing.
        String text = String.valueOf(msg);
        if (t != null) {
            // The trace goes into the same entry after one newline, for example
            // "failed\njava.io.IOException: ...".
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag, text);
    }
}
