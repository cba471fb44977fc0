/*
 * Runs a subclass's database work on a background thread and reports the outcome on the main
 * thread. executeDbWork's boolean result, or false if it throws, selects onSucceeded or onFailed.
 */
package jp.quatenex.pick.android.common.helper;

import android.os.AsyncTask;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class DatabaseAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final LogObject LOG = new LogObject("common");
    
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean result = true;
        try {
            result = executeDbWork();
        } catch (Exception e) {
            LOG.error("executeDbWork Error", e);
            // A thrown exception is logged and counted as failure, so onFailed runs rather than
            // the task crashing.
            result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null result also goes to onFailed.
        if (result != null && result.booleanValue()) {
            onSucceeded();
        } else {
            onFailed();
        }
    }

    protected abstract boolean executeDbWork();

    protected abstract void onSucceeded();

    /**
     * Does nothing by default. Subclasses override it only when failure needs handling.
     */
    protected void onFailed() {
    }
}
