/*
 * Async task that first offers any exception captured during the background work to
 * UnauthorizedExceptionHelper, and falls back to the superclass's normal post-execute handling
 * only when the helper does not take it.
 */
package jp.quatenex.pick.android.asynchronous;

import android.content.Context;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.helper.UnauthorizedExceptionHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class ErrorAwareAsyncTask extends HandyAsyncTaskRe {

    public ErrorAwareAsyncTask(Context context, HandyAsyncCommand asyncCmd) {
        super(context, asyncCmd);
    }

    public ErrorAwareAsyncTask(Context context, HandyAsyncCommand asyncCmd, boolean dialogCancellable) {
        super(context, asyncCmd, dialogCancellable);
    }

    @Override
    protected void onPostExecute(Boolean result) {

        Exception e = exceptionDiplayer.getException();
        // When the helper reports it has dealt with the exception, super.onPostExecute is skipped
        // entirely, so the wrapped command's usual result callbacks do not run.
        if (UnauthorizedExceptionHelper.processIfExceptionRaised(e, context)) {
        } else {
            super.onPostExecute(result);
        }
    }
}
