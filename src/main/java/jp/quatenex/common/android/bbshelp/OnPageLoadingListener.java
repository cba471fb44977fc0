/*
 * Callbacks that BBSHelpActivity sends from its WebView, for page start, progress, finish and load
 * error, each with the activity passed in.
 */
package jp.quatenex.common.android.bbshelp;

import android.app.Activity;

public interface OnPageLoadingListener {
	public void startLoadingPage(Activity act);
	public void updateLoadingStatus(Activity act, int p);
	public void completeLoadingPage(Activity act);
	public void onError(Activity act);
}
