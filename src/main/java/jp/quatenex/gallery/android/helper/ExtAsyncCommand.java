/*
 * Contract for a background command: a task runs executeExceptionSafely and reports through
 * onSucceeded, onFailed or onException once setTask has bound it.
 */
package jp.quatenex.gallery.android.helper;

import android.os.AsyncTask;

import jp.quatenex.android.common.helper.AsyncCommand;

public interface ExtAsyncCommand extends AsyncCommand {
   boolean executeExceptionSafely();
   void onException(Exception e, String errorMessage);
   void onSucceeded();
   void onFailed();

   void onFinally();
   void setTask(AsyncTask<?, ?, ?> task);

   boolean isCancelled();
}
