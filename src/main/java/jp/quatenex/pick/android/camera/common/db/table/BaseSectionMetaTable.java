/*
 * Defines the shared schema for a section metadata table that is named per resource type, and
 * builds that table from scratch. populate drops any table with that name and creates it again, so
 * all of its rows are lost on each call. The name comes from the ResourceType that a subclass
 * returns from getResourceType. StampSectionMetaTable adds ALTER TABLE upgrades for two of these
 * columns.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.model.ResourceType;

public abstract class BaseSectionMetaTable implements PopulatableTable {
    /**
     * Package-private so that subclasses in this package can log their failed upgrade statements
     * through it.
     */
    static final LogObject LOG = new LogObject("database");

    public static class COLUMNS implements BaseColumns {
        public static final String SECTION_ID = "section_id";
        public static final String SECTION_INDEX = "section_index";
        public static final String FOLDED = "folded";
        public static final String FOLDED_ITEM_NAME = "folded_item_name";
        public static final String DOWNLOAD_STATUS = "download_status";
        public static final String DOWNLOADED_DATE = "downloaded_date";
        public static final String LAST_READ_DATE_NEWMARK = "last_read_date_newmark";
        public static final String AVAILABLE_DAYS = "available_days";
        public static final String LOCKED = "locked";
    }
    
    @Override
    public void populate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS "+getTableName());
        // UNIQUE on section_id has no conflict clause, so SQLite's default ABORT applies:
        // inserting a section_id that already exists fails instead of replacing the row, unlike
        // GenericSectionMetaTable. section_index defaults to -1 and the flag and count columns
        // default to 0.
        String create = "CREATE TABLE "+getTableName()+" ("
                +BaseColumns._ID+" INTEGER PRIMARY KEY, "
                +COLUMNS.SECTION_ID+" LONG NOT NULL, "
                +COLUMNS.SECTION_INDEX+" INTEGER NOT NULL DEFAULT -1, "
                +COLUMNS.FOLDED+" INTEGER NOT NULL DEFAULT 0, "
                +COLUMNS.FOLDED_ITEM_NAME+" TEXT , "
                +COLUMNS.DOWNLOAD_STATUS+" INTEGER NOT NULL DEFAULT 0, "
                +COLUMNS.DOWNLOADED_DATE+" LONG DEFAULT 0, "
                +COLUMNS.LAST_READ_DATE_NEWMARK+" LONG DEFAULT 0, "
                +COLUMNS.AVAILABLE_DAYS+" INTEGER NOT NULL DEFAULT 0, "
                +COLUMNS.LOCKED+" INTEGER NOT NULL DEFAULT 0, "
                
                +"UNIQUE("+COLUMNS.SECTION_ID+") "
                +");";
        db.execSQL(create);
    }

    private String getTableName() {
        // The name is looked up on each call through the subclass's resource type, so
        // getResourceType must return a non-null value before populate or toString runs.
        return getResourceType().secionMetaTableName;
    }
    
    public String toString() {
        return getTableName();
    };

    abstract public ResourceType getResourceType();
}
