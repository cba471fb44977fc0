/*
 * Creates a table of unique names, one per row; populate drops it and creates it again.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class CleanUpReservedMyStampTable implements PopulatableTable {
    public static final String TABLE_NAME = "clean_up_reserved_my_stamp";

    public static class COLUMNS implements BaseColumns {
        public static final String NAME = "name";
    }

    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        // ON CONFLICT REPLACE means that inserting a name already present deletes the old row and
        // inserts a new one, which gets a fresh _ID. Each name therefore appears at most once, and
        // a repeated insert does not fail.
        String create = "CREATE TABLE "+TABLE_NAME+" ("
                +BaseColumns._ID+" INTEGER PRIMARY KEY, "
                +COLUMNS.NAME+" TEXT NOT NULL, "
                +"UNIQUE("+COLUMNS.NAME+") ON CONFLICT REPLACE"
                +");";
        db.execSQL(create);
    }
    
    public String toString() {
        return TABLE_NAME;
    };
}
