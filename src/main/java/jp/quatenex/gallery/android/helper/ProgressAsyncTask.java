/*
 * Runs a command's blocking work off the UI thread, optionally behind a cancellable spinning
 * dialog, and reports the outcome back on the UI thread. An AsyncCommand receives onSucceeded,
 * onFailed or onException; a HandyAsyncCommand receives onResult with the result and any
 * exception. Exceptions thrown by the work are caught in doInBackground and kept in fields that
 * the completion and cancellation callbacks read afterward, so the work never throws out of the
 * task.
 */
package jp.quatenex.gallery.android.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.WindowManager;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.helper.SimpleCommand;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.gallery.android.view.CenterLockedSpinningDialog;

public class ProgressAsyncTask extends AsyncTask<Void, Void, Boolean> {
    
    private static final LogObject LOG = new LogObject("common");
    
    Dialog pd;
    Context context;
    
    String errorMessage = "";
    Exception exception = null;
    private AsyncCommand asyncCommand = null;
    private HandyAsyncCommand handyAsyncCommand = null;
    
    /**
     * The common view of whichever command was given. doInBackground runs the work through it
     * regardless of the command kind.
     */
    SimpleCommand simpleCommand;
    
    protected boolean isHideProgressBar;
    
    public ProgressAsyncTask(Context context, AsyncCommand asyncCmd) {
        AssertException.assertNotNull(context);
        AssertException.assertNotNull(asyncCmd);
        this.context = context;
        this.simpleCommand = asyncCmd;
        this.asyncCommand = asyncCmd;
    }

    /**
     * Unlike the two-argument AsyncCommand constructor, this one hides the progress dialog by
     * default.
     */
    public ProgressAsyncTask(Context context, HandyAsyncCommand handyAsyncCommand) {
        AssertException.assertNotNull(context);
        AssertException.assertNotNull(handyAsyncCommand);
        this.context = context;
        this.simpleCommand = handyAsyncCommand;
        this.handyAsyncCommand = handyAsyncCommand;
        this.isHideProgressBar = true;
    }

    public ProgressAsyncTask(Context context, HandyAsyncCommand handyAsyncCommand, boolean isHideProgressBar) {
        AssertException.assertNotNull(context);
        AssertException.assertNotNull(handyAsyncCommand);
        this.context = context;
        this.simpleCommand = handyAsyncCommand;
        this.handyAsyncCommand = handyAsyncCommand;
        this.isHideProgressBar = isHideProgressBar;
    }

    public ProgressAsyncTask(Context context, AsyncCommand ayncJob, boolean isHideProgressBar) {
        this(context, ayncJob);
        this.isHideProgressBar = isHideProgressBar;
    }

    @Override
    protected void onPreExecute() {
        if (isHideProgressBar == false) {
            // Cancelling the dialog cancels the task, so the framework calls onCancelled instead
            // of onPostExecute.
            pd = new CenterLockedSpinningDialog(context);
            pd.setCancelable(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                
                @Override
                public void onCancel(DialogInterface dialog) {
                    LOG.debug("execution cancelled");
                    cancel(true);
                }
            });
            try {
                pd.show();
            } catch (WindowManager.BadTokenException e) {
                e.printStackTrace();
                cancel(true);
            }
        }
    }
    
    @Override
    protected void onCancelled() {
        if (pd != null && pd.isShowing()) {
            try {
                pd.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Only an AsyncCommand is notified of cancellation. An exception recorded before the
        // cancel is passed on; otherwise the command is reported as failed.
        if (asyncCommand != null){
            if(exception != null) {
                asyncCommand.onException(exception, errorMessage);
            } else {
                asyncCommand.onFailed();
            }
        }
        
        super.onCancelled();
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            // This is thread CPU time, not wall-clock time, so the logged duration excludes time
            // spent blocked on I/O.
            long cur = SystemClock.currentThreadTimeMillis();
            boolean result = simpleCommand.executeExceptionSafely();
            LOG.debug(String.format("elapsed time in : %d", (SystemClock.currentThreadTimeMillis() - cur)));
            return result;
        } catch (InvalidResponseException e) {
            // Every catch records the exception with an empty message and falls through to return
            // false, so onPostExecute routes it to onException or onResult.
            setError(e, "");
        } catch (NetworkException e) {
            setError(e, "");
        } catch (IllegalArgumentException e) {
            setError(e, "");
        } catch (Exception e) {
            setError(e, "");
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Dismissal errors are only printed, so the command is still notified below.
        if (isHideProgressBar == false && pd != null && pd.isShowing())  {
            try {
                pd.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        
        // Guards the unboxing below against a null result.
        if (result == null) {
            result = false;
        }
        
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
            // Receives false with the stored exception when the work threw.
            handyAsyncCommand.onResult(result, exception);
        }

        super.onPostExecute(result);
    }
    
    private void setError(Exception e, String errorMessage) {
        this.exception = e;
        this.errorMessage = errorMessage;
        LOG.error("errorMeesage : " + errorMessage, e);
    }
}
