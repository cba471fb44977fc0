/*
 * Command whose outcome arrives as one of three callbacks: success, plain failure, or an exception
 * with a message.
 */
package jp.quatenex.android.common.helper;

public interface AsyncCommand extends SimpleCommand
{
	void onSucceeded();

	void onFailed();

	void onException(Exception exception, String errorMessage);
	
}
