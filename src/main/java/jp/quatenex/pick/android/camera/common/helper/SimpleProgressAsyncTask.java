/*
 * Runs a HandyAsyncCommandEx as a background task behind a SimpleProgressDialog and reports the
 * outcome through the command's onResult. onPreExecute shows the dialog, doInBackground hands the
 * command and this task, as its ExceptionAware sink, to HandyAsyncTaskHelper.runCommand, and
 * onPostExecute dismisses the dialog and passes on the result with any stored exception.
 * Cancellation instead reports false with a CancelledException.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.common.exception.CancelledException;
import jp.quatenex.pick.android.common.helper.CustomAsyncTask;
import jp.quatenex.pick.android.common.helper.ExceptionAware;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskHelper;

public class SimpleProgressAsyncTask extends CustomAsyncTask<Void, Void, Boolean> implements
        ExceptionAware {
    private static final LogObject LOG = new LogObject("common");
    protected SimpleProgressDialog pd;
    /**
     * Filled by setException during the run or by a failed start, and handed to onResult in
     * onPostExecute.
     */
    protected Exception exception = null;
    /**
     * Only read in onPreExecute, so setCancelable must be called before the task starts to affect
     * the dialog.
     */
    boolean cancelable = true;
    protected Context context;
    private HandyAsyncCommandEx handyAsyncCommand;

    public SimpleProgressAsyncTask(Context c, HandyAsyncCommandEx handyAsyncCommand) {
        AssertException.assertNotNull(c);
        AssertException.assertNotNull(handyAsyncCommand);

        this.context = c;
        this.handyAsyncCommand = handyAsyncCommand;
    }

    /**
     * @param cancelable
     *            whether the progress dialog can be cancelled
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    @Override
    protected void onPreExecute() {
        pd = new SimpleProgressDialog(context);
        pd.setCancelable(cancelable);
        pd.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return HandyAsyncTaskHelper.runCommand(handyAsyncCommand, this);
    }

    @Override
    protected void onCancelled() {
        if (pd != null)
            pd.dismiss();
        handyAsyncCommand.onResult(false, new CancelledException());
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (pd != null)
            pd.dismiss();
        // A null result is reported as false rather than passed on.
        if (result == null)
            result = false;
        handyAsyncCommand.onResult(result, exception);
        super.onPostExecute(result);
    }

    public void execute() {
        try {
            super.executeMutiThreaded(new Void[] {});
        } catch (Exception e) {
            LOG.warn(e);
            exception = e;
            // onPreExecute may not have run at this point, so pd can still be null; the null check
            // in onPostExecute covers that.
            onPostExecute(false);
        }
    }

    public void executeSingleThreaded() {
        try {
            super.executeSingleThreaded(new Void[] {});
        } catch (Exception e) {
            LOG.warn(e);
            exception = e;
            onPostExecute(false);
        }
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
    }
}
