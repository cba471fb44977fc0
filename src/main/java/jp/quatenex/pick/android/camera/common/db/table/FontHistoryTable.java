/*
 * Defines the font_history table, where each row records a font by type, format, id, name and
 * user_hash, and an upgrade that adds the font_format column to older tables.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

public class FontHistoryTable implements PopulatableTable {

	private static final LogObject LOG = new LogObject("database");
	public static final String TABLE_NAME = "font_history";

	public static class COLUMNS implements BaseColumns {
		public static final String FONT_TYPE = "font_type";
		public static final String FONT_FORMAT = "font_format";
		public static final String FONT_ID = "font_id";
		public static final String FONT_NAME = "font_name";
		
		//계정이 등록된 font인지 아닌지 체크하기 위해 사용
		public static final String USER_HASH = "user_hash";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		// No UNIQUE constraint here, so the same font_id may appear in several rows; font_id is
		// TEXT in this table.
		String sql = "CREATE TABLE " + TABLE_NAME +
			" (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
			COLUMNS.FONT_TYPE + " INTEGER NOT NULL DEFAULT 0, " + //FONT_TYPE : 1(DEFAULT FONT) 2(DOWNLOADED FONT)
			COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMNS.FONT_ID + " TEXT NOT NULL, " +
			COLUMNS.FONT_NAME + " TEXT NOT NULL, " +
			COLUMNS.USER_HASH + " INTEGER NOT NULL DEFAULT 0" +
				
			");"; 
		db.execSQL(sql);
	}

	public static void upgradeForFontFormat(SQLiteDatabase db) {
		final String sql = "ALTER TABLE " + FontHistoryTable.TABLE_NAME + " ADD COLUMN "						
				+ FontHistoryTable.COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0" + ";";
		// Existing rows receive the default 0 for the added column; an SQLException, for example
		// when the column already exists, is logged and not rethrown.
		try {
			db.execSQL(sql);
		} catch (SQLException ex) {
			LOG.warn(ex);
		}
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}
