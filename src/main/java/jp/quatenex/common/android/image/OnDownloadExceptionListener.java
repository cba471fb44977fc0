/*
 * Single-method callback through which an exception is handed to a listener.
 */
package jp.quatenex.common.android.image;

public interface OnDownloadExceptionListener {
	void onException(Exception e);
}
