/*
 * Holds the log tag shared by the database helper and container.
 */
package jp.quatenex.pick.android.camera.common.db;

public class DBLogTag {
	public static final String TAG = "database";
}
