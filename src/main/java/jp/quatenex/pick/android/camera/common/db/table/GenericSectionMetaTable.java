/*
 * Creates a table that holds one folded flag per section id; populate drops it and creates it
 * again.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * section 에 관한 folding 정보를 저장한다.
 *
 */
public class GenericSectionMetaTable implements PopulatableTable {
    public static final String TABLE_NAME = "generic_section_meta";

    public static class COLUMNS implements BaseColumns {
        public static final String SECTION_ID = "section_id";
        public static final String FOLDED = "folded";
    }
    
    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        // ON CONFLICT REPLACE on section_id lets a plain insert record the folded state. A second
        // insert for the same section replaces the earlier row, so each section keeps one row.
        // folded is 0 unless a value is given.
        String create = "CREATE TABLE "+TABLE_NAME+" ("
                +BaseColumns._ID+" INTEGER PRIMARY KEY, "
                +COLUMNS.SECTION_ID+" LONG NOT NULL, "
                +COLUMNS.FOLDED+" INTEGER NOT NULL DEFAULT 0, "
                
                +"UNIQUE("+COLUMNS.SECTION_ID+") ON CONFLICT REPLACE"
                +");";
        db.execSQL(create);
    }
    
    public String toString() {
        return TABLE_NAME;
    };
}
