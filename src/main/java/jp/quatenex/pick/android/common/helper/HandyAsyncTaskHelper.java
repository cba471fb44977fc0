/*
 * Runs a command's background work and turns every failure into a false result. The failure is
 * stored through the ExceptionAware receiver so it can be reported later.
 */
package jp.quatenex.pick.android.common.helper;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.common.exception.CancelledException;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.exception.ThrowableException;

public class HandyAsyncTaskHelper {

	static final LogObject LOG = new LogObject("njapp");

	/**
	 * Non-Exception throwables are wrapped in OutOfMemoryException or ThrowableException because
	 * setException accepts only an Exception. A cancellation is logged without a stack trace, and
	 * every other failure is logged with one.
	 */
	public static boolean runCommand(HandyAsyncCommandEx asyncCmd, ExceptionAware ea) {

		try {
			return asyncCmd.executeExceptionSafely();

		} catch (CancelledException e) {
			ea.setException(e);
			LOG.warn("task is cancelled");
			return false;

		} catch (OutOfMemoryError e) {
			ea.setException(new OutOfMemoryException(e));
			LOG.warn("OutOfMemoryError", e);
			return false;

		} catch (Exception e) {
			ea.setException(e);
			LOG.warn("exception", e);
			return false;

		} catch (Throwable t) {
			ea.setException(new ThrowableException(t));
			LOG.warn("throwable", t);
			return false;
		}
	}

}
