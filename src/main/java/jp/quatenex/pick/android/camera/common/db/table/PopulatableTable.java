package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;

/**
 * table 을 populate 하기 위한 마크.. 이자 메소드..
 *
 */
public interface PopulatableTable {
    /**
     * Implementations drop and recreate their table, so calling this clears its data.
     */
    void populate(SQLiteDatabase db);
}
