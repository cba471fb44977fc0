/*
 * Supplies the stamp resource type to the shared section metadata schema. It also provides two
 * column upgrades for existing section_meta tables that were created before those columns existed.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import jp.quatenex.pick.android.camera.common.model.ResourceType;

public class StampSectionMetaTable extends BaseSectionMetaTable {
    public static final String TABLE_NAME = "section_meta";

    /**
     * Adds section_index, giving existing rows -1. If the column is already there, SQLite throws
     * and the exception is only logged as a warning, so a repeated call leaves the table as it
     * was.
     */
    public static void upgradeTableForSectionIndex(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE "+StampSectionMetaTable.TABLE_NAME+" ADD COLUMN "+StampSectionMetaTable.COLUMNS.SECTION_INDEX+" INTEGER NOT NULL DEFAULT -1;");
        } catch(SQLException ignore ) {
            LOG.warn(ignore);
        }
    }

    public static void upgradeTableForFoldedItemName(SQLiteDatabase db) {
        try {
            // Adds folded_item_name as a nullable TEXT column, so existing rows read null for it.
            // Failures are logged the same way.
            db.execSQL("ALTER TABLE "+StampSectionMetaTable.TABLE_NAME+" ADD COLUMN "+StampSectionMetaTable.COLUMNS.FOLDED_ITEM_NAME+"  TEXT;");
        } catch(SQLException ignore ) {
            LOG.warn(ignore);
        }
    }

    @Override
    public ResourceType getResourceType() {
        return ResourceType.STAMP;
    };
}
