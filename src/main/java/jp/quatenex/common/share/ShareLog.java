/*
 * Logger shared by this package's classes, tagged with TAG.
 */
package jp.quatenex.common.share;

import jp.quatenex.android.commons.lang.LogObject;

public class ShareLog {
	
	public final static String TAG = "share-social";
	public static LogObject LOG = new LogObject(TAG);
}
