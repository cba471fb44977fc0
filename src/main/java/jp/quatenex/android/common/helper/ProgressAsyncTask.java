/*
 * Runs a SimpleCommand on a background thread while an indeterminate ProgressDialog is shown, then
 * reports to whichever command type the constructor received. onPreExecute builds the dialog from
 * the settings, doInBackground turns any exception into a false result with a user-facing message,
 * and onPostExecute dismisses the dialog and dispatches callbacks on the UI thread.
 * setProgressMessage and setCancelable only shape the dialog if called before execute.
 */
package jp.quatenex.android.common.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.commons.lang.LogObject;

public class ProgressAsyncTask extends AsyncTask<Void, Void, Boolean> {

    private static final LogObject LOG = new LogObject(Const.TAG);
    protected ProgressDialog pd;
    /**
     * Stays "" unless setError runs, so a false result without an exception logs an empty message.
     */
    String errorMessage = "";
    String progressMessage = "";
    protected Exception exception = null;
    boolean cancelable = true;
    /**
     * Each constructor sets exactly one of asyncCommand and handyAsyncCommand, and simpleCommand
     * refers to that same object.
     */
    private AsyncCommand asyncCommand = null;
    private HandyAsyncCommand handyAsyncCommand = null;
    SimpleCommand simpleCommand;
    protected Context context;

    public ProgressAsyncTask(Context context, AsyncCommand asyncCmd) {
        AssertException.assertNotNull(context);
        AssertException.assertNotNull(asyncCmd);
        this.context = context;
        simpleCommand = asyncCmd;
        asyncCommand = asyncCmd;
    }

    public ProgressAsyncTask(Context context, HandyAsyncCommand handyAsyncCommand) {
        AssertException.assertNotNull(context);
        AssertException.assertNotNull(handyAsyncCommand);
        this.context = context;
        simpleCommand = handyAsyncCommand;
        this.handyAsyncCommand = handyAsyncCommand;
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Before onPreExecute, pd is null and the call does nothing, not even storing the message.
     */
    public void changeProgressMessage(String message) {
        if (pd != null) {
            this.progressMessage = message;
            pd.setMessage(message);
        }
    }

    @Override
    protected void onPreExecute() {
        pd = new ProgressDialog(context);
        pd.setMessage(progressMessage);
        pd.setIndeterminate(true);
        pd.setCancelable(cancelable);
        // Cancelling the dialog cancels the task, and AsyncTask then calls onCancelled instead of
        // onPostExecute, so no command callback runs.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                LOG.debug("execution cancelled");
                cancel(true);
            }
        });

        try {
            // A failure to show is only logged, so the background work still runs.
            pd.show();
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            long cur = SystemClock.currentThreadTimeMillis();
            boolean result = simpleCommand.executeExceptionSafely();
            LOG.debug(String.format("elapsed time in (%s): %d",progressMessage, SystemClock.currentThreadTimeMillis() - cur));
            return result;
        } catch (InvalidResponseException e) {
            setError(e, "Server error");
        } catch (NetworkException e) {
            setError(e, "Unable to connect to network.");
        } catch (IllegalArgumentException e) {
            setError(e, "Argument error.");
        } catch (Exception e) {
            setError(e, "Error");
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            pd.dismiss();
        } catch (Exception e) {
            LOG.warn(e);
        }

        if (result == null) {
            result = false;
        }

        // An AsyncCommand gets onSucceeded, onException with the stored message, or onFailed when
        // the command returned false without throwing. A HandyAsyncCommand gets the flag and the
        // exception in one call.
        if (asyncCommand != null) {
            if (result) {
                asyncCommand.onSucceeded();
                LOG.debug("asyncJob succeeded");
            } else {
                if (exception != null) {
                    asyncCommand.onException(exception, errorMessage);
                } else {
                    asyncCommand.onFailed();
                }
                LOG.debug("asyncJob failed : " + errorMessage);
            }
        } else if (handyAsyncCommand != null) {
            handyAsyncCommand.onResult(result, exception);
        }

        super.onPostExecute(result);
    }

    private void setError(Exception e, String errorMessage) {
        exception = e;
        this.errorMessage = errorMessage;
        LOG.error("errorMeesage : " + errorMessage, e);
    }

}
