/*
 * Runs an ExtAsyncCommand's executeExceptionSafely on the AsyncTask background thread and catches
 * every exception into the task's fields. It then reports the outcome on the UI thread:
 * onSucceeded for a true result, onException when an exception was stored, and onFailed otherwise.
 * The constructor binds the command to this task through setTask, so the command can poll
 * isCancelled while it works. When the task is cancelled, onCancelled replaces onPostExecute and
 * uses the same stored state to pick onException or onFailed.
 */
package jp.quatenex.gallery.android.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.NetworkException;
import jp.quatenex.android.commons.lang.LogObject;

/**
 * ExtAsyncCommand를 백그라운드에서 실행하고, 발생한 예외를 잡아 결과를 command에 전달한다.
 * 실행 중인 command는 cancel 할 수 있다.
 */
public class CancellableSafeAsyncTask extends AsyncTask<Void, Void, Boolean> {
   private static final LogObject LOG = new LogObject("common");

   /**
    * setError writes these two fields on the background thread, and the callbacks later read them
    * on the UI thread.
    */
   String errorMessage = "";
   Exception exception = null;
   Context context;
   ExtAsyncCommand asyncCommand;


   @Override
   protected void onPreExecute() {
   }

   @Override
   protected void onCancelled() {
      if (this.asyncCommand != null) {
         if (this.exception != null) {
            this.asyncCommand.onException(this.exception, this.errorMessage);
         } else {
            this.asyncCommand.onFailed();
         }
      }

      super.onCancelled();
   }

   /*
    * Runs the command in background inside a try block; any exception is stored and the result is false.
    *
    * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
    */
   @Override
   protected Boolean doInBackground(Void... params) {
      // Starts false, so any caught exception is reported as a failure rather than a success.
      Boolean result = false;

      try {
         // currentThreadTimeMillis counts the CPU time of this thread only, so the logged figure
         // leaves out time spent blocked, for example on network I/O.
         long cur = SystemClock.currentThreadTimeMillis();
         result = asyncCommand.executeExceptionSafely();
         LOG.debug(String.format("elapsed time in : %d", SystemClock.currentThreadTimeMillis() - cur));
      } catch (InvalidResponseException e) {
         setError(e, "");
      } catch (NetworkException e) {
         setError(e, "");
      } catch (IllegalArgumentException e) {
         setError(e, "");
      } catch (Exception e) {
         setError(e, "");
      }

      return result;
   }

   /*
    * @see android.os.AsyncTask#onPostExecute()
    */
   @Override
   protected void onPostExecute(Boolean result) {
    // Guards the unboxing in the next test, so a null result is treated as a failure instead of
    // throwing a NullPointerException.
    if (result == null)
       result = false;

      if (this.asyncCommand != null) {
         if (result) {
            this.asyncCommand.onSucceeded();
            LOG.debug("asyncJob succeeded");
         } else {
            if (this.exception != null) {
               this.asyncCommand.onException(this.exception, this.errorMessage);
            } else {
               this.asyncCommand.onFailed();
            }

            LOG.debug("asyncJob failed : " + this.errorMessage);
         }
      }

      super.onPostExecute(result);
   }

   private void setError(Exception exception, String errMessge) {
      this.exception = exception;
      this.errorMessage = errMessge;
      LOG.error("errorMeesage : " + errorMessage, exception);
   }

   protected boolean cancelled() {
      return this.isCancelled();
   }

   public CancellableSafeAsyncTask(Context context, ExtAsyncCommand asyncCommand) {
       AssertException.assertNotNull(context);
       AssertException.assertNotNull(asyncCommand);

      this.context = context;
      this.asyncCommand = asyncCommand;
      // The command must hold this task before it runs, because DefaultExtAsyncCommand.isCancelled
      // dereferences the stored task.
      this.asyncCommand.setTask(this);
   }
}
