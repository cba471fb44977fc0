/*
 * Defines the font_meta table, which holds a new-mark read date and a locked flag per font_id.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class FontMetaTable implements PopulatableTable {

	public static final String TABLE_NAME = "font_meta";

	public static class COLUMNS implements BaseColumns {
		public static final String FONT_ID = "font_id";
		
		public static final String LAST_READ_DATE_NEWMARK = "last_read_date_newmark";
		public static final String LOCKED = "locked";
	}
	
	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		// UNIQUE on font_id has no conflict clause, so SQLite's default ABORT applies: inserting a
		// duplicate font_id fails instead of replacing it as downloaded_font does.
		String sql = "CREATE TABLE " + TABLE_NAME +
			" (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
			COLUMNS.FONT_ID + " LONG NOT NULL, " +
			COLUMNS.LAST_READ_DATE_NEWMARK + " LONG DEFAULT 0, " +
			COLUMNS.LOCKED + " INTEGER NOT NULL DEFAULT 0, " +
			"UNIQUE(" + COLUMNS.FONT_ID + ") " +
			");"; 
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}
