// Stand-in for the LINE SDK's commons (jp.quatenex.line.android.sdk.commons.LogObject): a tagged
// logger.
package jp.quatenex.line.android.sdk.commons;

import android.util.Log;

public class LogObject {

    private final String tag;

    public LogObject(String tag) {
        this.tag = tag;
    }

    public void verbose(String message) {
        Log.v(tag, message);
    }

    public void debug(String message) {
        Log.d(tag, message);
    }

    public void warn(String message, Throwable t) {
        Log.w(tag, message, t);
    }
}
