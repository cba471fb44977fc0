/*
 * Creates the newmark table, whose rows pair a numeric id with a type string.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * 뉴마크를 table 에 저장하기 위한 정책으로.. 자... 만들었...
 *
 */
public class NewMarkTable implements PopulatableTable {
    public static final String TABLE_NAME = "newmark";

    public static class COLUMNS implements BaseColumns {
        /**
         * This id column is separate from BaseColumns._ID, which stays the row's primary key.
         */
        public static final String ID = "id";
        public static final String TYPE = "type";
    }
    
    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        // The pair (id, type) is unique with ON CONFLICT REPLACE. The same id may appear under
        // different types, while inserting an existing pair again replaces its row instead of
        // adding a duplicate.
        String create = "CREATE TABLE "+NewMarkTable.TABLE_NAME+" ("
                +BaseColumns._ID+" INTEGER PRIMARY KEY, "
                +COLUMNS.ID+" LONG NOT NULL, "
                +COLUMNS.TYPE+" TEXT NOT NULL, "
                +"UNIQUE("+NewMarkTable.COLUMNS.ID+", "+NewMarkTable.COLUMNS.TYPE+") ON CONFLICT REPLACE"
                +");";
        db.execSQL(create);
    }
    
    public String toString() {
        return TABLE_NAME;
    };
}
