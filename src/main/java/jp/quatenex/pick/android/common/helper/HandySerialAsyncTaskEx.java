/*
 * An async task that runs a HandyAsyncCommandEx in the background and reports to its onResult
 * exactly once. A normal finish reports the result, cancellation reports a CancelledException, and
 * rejection reports a RejectedExecutionException. Exceptions are captured in the exception field
 * through setException while the command runs.
 */
package jp.quatenex.pick.android.common.helper;

import java.util.concurrent.RejectedExecutionException;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.common.exception.CancelledException;

public class HandySerialAsyncTaskEx extends CustomAsyncTask<Void, Void, Boolean> implements ExceptionAware {

	protected Exception exception = null;
	/**
	 * Guard flag that keeps onResult from firing twice if more than one completion path runs.
	 */
	boolean onResultCalled = false;
	HandyAsyncCommandEx asyncCmd;

	public HandySerialAsyncTaskEx(HandyAsyncCommandEx asyncCmd) {
		AssertException.assertNotNull(asyncCmd);
		this.asyncCmd = asyncCmd;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return HandyAsyncTaskHelper.runCommand(asyncCmd, this);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callOnResultOnce(result, exception);
	}

	/**
	 * A null result is reported as false. Any call after the first is ignored, so later paths lose
	 * their exception.
	 */
	private void callOnResultOnce(Boolean result, Exception exception) {
		if (result == null)
			result = false;
		if (!onResultCalled) {
			onResultCalled = true;
			asyncCmd.onResult(result, exception);
		}
	}

	@Override
	protected void onCancelled() {
		callOnResultOnce(false, new CancelledException());
	}

	@Override
	public void onRejected() {
		callOnResultOnce(false , new RejectedExecutionException());
	}

	@Override
	public void setException(Exception e) {
		this.exception = e;
	}
}
