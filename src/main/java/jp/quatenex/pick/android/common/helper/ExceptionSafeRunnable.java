/*
 * run invokes runThreadSafely and logs any Exception as a warning instead of letting it escape.
 * Errors and other Throwables still propagate.
 */
package jp.quatenex.pick.android.common.helper;

import jp.quatenex.android.commons.lang.LogObject;

public abstract class ExceptionSafeRunnable implements Runnable {

	final static LogObject LOG = new LogObject("njapp");

	public final void run() {
		try {
			runThreadSafely();

		} catch (Exception e) {
			LOG.warn(e);
		}
	}
	
	public abstract void runThreadSafely() throws Exception;
}
