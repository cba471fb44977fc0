/*
 * Lists three table names, stampinfo, frameinfo and frame, in one public static array.
 */
package jp.quatenex.pick.android.camera.common.db.table;

public class OldTables {
    public static String[] tableNames = new String[] {
        "stampinfo",
        "frameinfo",
        "frame",
    };
}
