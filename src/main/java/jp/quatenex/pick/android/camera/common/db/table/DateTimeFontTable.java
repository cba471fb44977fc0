/*
 * Creates the table of date and time text placements. Each row places one format string, with a
 * font, position, height and angle, and is tied to a section id and a stamp id. populate drops the
 * table, which also drops its index, then creates the table and a non-unique index on section_id.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class DateTimeFontTable implements PopulatableTable {
    public static final String TABLE_NAME = "date_font";

    public static class COLUMNS implements BaseColumns {
        public static final String SECTION_ID = "section_id";
        public static final String STAMP_ID = "stamp_id";
        public static final String FORMAT = "format";
        /**
         * The column is called index_num because INDEX is an SQL keyword and cannot be used as a
         * bare column name.
         */
        public static final String INDEX = "index_num";
        public static final String XPOSITION = "x_position";
        public static final String YPOSITION = "y_position";
        public static final String HEIGHT = "height";
        public static final String ANGLE = "angle";
        public static final String FONT = "font";
    }
    
    public static final String INDEX_NAME = "date_font_index";

    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        // There is no UNIQUE constraint, so several rows may share a section and stamp id. Every
        // column except _ID is NOT NULL, so an insert must supply all of them.
        String create = "CREATE TABLE "+TABLE_NAME+" ("
                +BaseColumns._ID+" INTEGER PRIMARY KEY, "
                +COLUMNS.SECTION_ID+" LONG NOT NULL, "
                +COLUMNS.STAMP_ID+" TEXT NOT NULL, "
                +COLUMNS.FORMAT+" TEXT NOT NULL, "
                +COLUMNS.INDEX+" INTEGER NOT NULL, "
                +COLUMNS.XPOSITION+" INTEGER NOT NULL, "
                +COLUMNS.YPOSITION+" INTEGER NOT NULL, "
                +COLUMNS.HEIGHT+" INTEGER NOT NULL, "
                +COLUMNS.ANGLE+" FLOAT NOT NULL, "
                +COLUMNS.FONT+" TEXT NOT NULL"
                +");";
        db.execSQL(create);
        
        // Without IF NOT EXISTS, this statement depends on the DROP TABLE above having removed the
        // old index together with its table.
        create = "CREATE INDEX "+INDEX_NAME+" ON "+TABLE_NAME+"("+COLUMNS.SECTION_ID+");";
        db.execSQL(create);
    }
    
    public String toString() {
        return TABLE_NAME;
    };
}
