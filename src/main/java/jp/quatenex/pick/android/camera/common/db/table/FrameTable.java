/*
 * Defines the frame table, one row per frame_name with a folded flag, a new-mark read date and
 * four adjustment values. It also upgrades older tables by adding the columns they lack.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

public class FrameTable implements PopulatableTable {
	private static final LogObject LOG = new LogObject("database");
	
	public static final String TABLE_NAME = "frame";

	public static class COLUMNS implements BaseColumns {
		public static final String FRAME_NAME = "frame_name";
		public static final String FOLDED = "folded";
		public static final String LAST_READ_DATE_NEWMARK = "last_read_date_newmark";
		
		public static final String BRIGHTNESS = "brightness"; // 밝기
		public static final String HUE = "hue"; // 색조
		public static final String SATURATION = "saturation"; // 채도
		public static final String TRANSPARENCY = "transparency"; // 투명도
	}
	
	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		// Fresh rows default brightness, hue and saturation to 100 and transparency to 0, the same
		// defaults that upgradeTable gives existing rows.
		String sql = "CREATE TABLE " + TABLE_NAME +
			" (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
			COLUMNS.FRAME_NAME + " TEXT NOT NULL, " +
			COLUMNS.FOLDED + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMNS.LAST_READ_DATE_NEWMARK + " LONG DEFAULT 0, " +
			COLUMNS.BRIGHTNESS + " INTEGER NOT NULL DEFAULT 100, " +
			COLUMNS.HUE + " INTEGER NOT NULL DEFAULT 100, " +
			COLUMNS.SATURATION+ " INTEGER NOT NULL DEFAULT 100, " +
			COLUMNS.TRANSPARENCY + " INTEGER NOT NULL DEFAULT 0, " +
			
			"UNIQUE(" + COLUMNS.FRAME_NAME + ") " +
			");"; 
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
	
	/**
	 * Steps are cumulative by from: a value of 9 runs both blocks, 12 only the second, and 13 or
	 * more neither.
	 */
	public static void upgradeTable(SQLiteDatabase db, int from) {
		String sql;
		// One try covers every ALTER, so the first SQLException skips the statements after it and
		// is only logged; for example, if brightness already exists, hue, saturation and
		// transparency are not added.
		try {
			if (from < 10) {
				/*
				 *  new 마킹 컬럼 추가
				 */
				sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FrameTable.COLUMNS.LAST_READ_DATE_NEWMARK + " LONG DEFAULT 0;";
				db.execSQL(sql);
			}
			
			if (from < 13) {
				/*
				 *  밝기, hue, 채도, 투명도 컬럼 추가
				 */
				sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FrameTable.COLUMNS.BRIGHTNESS + " INTEGER NOT NULL DEFAULT 100;";
				db.execSQL(sql);
				
				sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FrameTable.COLUMNS.HUE + " INTEGER NOT NULL DEFAULT 100;";
				db.execSQL(sql);
				
				sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FrameTable.COLUMNS.SATURATION + " INTEGER NOT NULL DEFAULT 100;";
				db.execSQL(sql);
				
				sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + FrameTable.COLUMNS.TRANSPARENCY + " INTEGER NOT NULL DEFAULT 0;";
				db.execSQL(sql);
			}
			
		} catch (SQLException ex) {
			LOG.error(ex);
		}
	}
}
