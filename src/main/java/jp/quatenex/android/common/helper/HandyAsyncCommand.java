/*
 * Command that gets its outcome as a single callback carrying the success flag and any captured
 * exception.
 */
package jp.quatenex.android.common.helper;

public interface HandyAsyncCommand extends SimpleCommand
{
	void onResult(boolean success, Exception exception);
}
