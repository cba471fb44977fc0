/*
 * Log tag that ProgressAsyncTask uses for its LogObject.
 */
package jp.quatenex.android.common.helper;

public abstract class Const {

	public static final String TAG = "common";
}
