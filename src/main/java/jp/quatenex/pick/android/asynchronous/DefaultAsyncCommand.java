/*
 * Base command that reports failure and exceptions through ToastUx toasts, so subclasses only
 * supply the work itself.
 */
package jp.quatenex.pick.android.asynchronous;

import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.pick.android.custom.ToastUx;

abstract public class DefaultAsyncCommand implements AsyncCommand {

    @Override
    public void onFailed() {
        ToastUx.showExceptionTemporalError();
    }

    @Override
    public void onException(Exception e, String errorMsg) {
        ToastUx.showExceptionError(e);
    }
}
