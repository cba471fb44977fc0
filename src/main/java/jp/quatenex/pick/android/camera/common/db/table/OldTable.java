/*
 * Lists two table names, stampinfo and frameinfo, in a public array.
 */
package jp.quatenex.pick.android.camera.common.db.table;

public class OldTable {
	
	public static String[] tableNames = new String[]{"stampinfo", "frameinfo"};
}
