/*
 * Runs a HandyAsyncCommandEx through AsyncTask and reports back through its onResult on the UI
 * thread, with no progress dialog.
 */
package com.meltavex.api.connect.android.common;

import android.os.AsyncTask;

public class HandyAsyncTaskEx extends AsyncTask<Void, Void, Boolean> {
    protected Exception exception = null;
    HandyAsyncCommandEx asyncCmd;

    public HandyAsyncTaskEx(HandyAsyncCommandEx asyncCommand) {
        this.asyncCmd = asyncCommand;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            return asyncCmd.executeExceptionSafely();
        } catch (Exception e) {
            // A thrown exception becomes a false result, and the exception is kept so
            // onPostExecute can pass it along with that result.
            exception = e;
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result == null) {
            result = false;
        }

        asyncCmd.onResult(result, exception);

        super.onPostExecute(result);
    }
}
