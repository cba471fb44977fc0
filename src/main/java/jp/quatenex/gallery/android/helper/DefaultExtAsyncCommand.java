/*
 * Base command whose work always succeeds and whose three outcome callbacks each end in onFinally.
 * A subclass overrides executeExceptionSafely for its work and onFinally for shared cleanup, and
 * onException logs and shows a toast first.
 */
package jp.quatenex.gallery.android.helper;

import android.os.AsyncTask;
import android.util.Log;

public class DefaultExtAsyncCommand implements ExtAsyncCommand {

   private static final String TAG = DefaultExtAsyncCommand.class.getName();
   protected AsyncTask<?, ?, ?> task;

   /**
    * Throw exception없이 수행하려는 내용
    */
   public boolean executeExceptionSafely() {
       return true;
   }

   public void onSucceeded() {
      onFinally();
   }

   public void onFailed() {
      onFinally();
   }

   public void onException(Exception e, String errorMessage) {
      Log.d(TAG, e.toString() + ", errorMessage: " + errorMessage);

      ToastHelper.showExceptionError(e);
      onFinally();
   }

   public void onFinally() {
   }

   @Override
   public void setTask(AsyncTask<?, ?, ?> task) {
      this.task = task;
   }

   @Override
   public boolean isCancelled() {
      // Throws a NullPointerException if setTask has not been called yet.
      return this.task.isCancelled();
   }

}
