/*
 * The command run by HandySerialAsyncTaskEx: executeExceptionSafely does the background work, and
 * onResult receives its outcome together with any stored exception.
 */
package jp.quatenex.pick.android.common.helper;

public interface HandyAsyncCommandEx extends com.meltavex.api.connect.android.common.HandyAsyncCommandEx {

	public boolean executeExceptionSafely() throws Exception;
	
	public void onResult(boolean result, Exception e);
}
