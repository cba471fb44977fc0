/*
 * Creates the section_meta table, one row per section_id with folding, download status and date,
 * new-mark read date, available days and a locked flag.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

/**
 * 구분 관련 메타 데이타
 */
public class SectionMetaTable implements PopulatableTable {

	public static final String TABLE_NAME = "section_meta";

	public static class COLUMNS implements BaseColumns {
		public static final String SECTION_ID = "section_id";
		public static final String FOLDED = "folded";
		public static final String DOWNLOAD_STATUS = "download_status";
		public static final String DOWNLOADED_DATE = "downloaded_date";
		public static final String LAST_READ_DATE_NEWMARK = "last_read_date_newmark";
		public static final String AVAILABLE_DAYS = "available_days";
		public static final String LOCKED = "locked";
	}
	
	@Override
	public void populate(SQLiteDatabase db) {
		// Drop then create, so populate discards any existing section metadata.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		// Every column except _id and section_id defaults to 0, so an insert with only section_id
		// is valid; a second row for the same section_id fails under SQLite's default conflict
		// handling.
		String sql = "CREATE TABLE " + TABLE_NAME +
			" (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
			COLUMNS.SECTION_ID + " LONG NOT NULL, " +
			COLUMNS.FOLDED + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMNS.DOWNLOAD_STATUS + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMNS.DOWNLOADED_DATE + " LONG DEFAULT 0, " +
			COLUMNS.LAST_READ_DATE_NEWMARK + " LONG DEFAULT 0, " +
			COLUMNS.AVAILABLE_DAYS + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMNS.LOCKED + " INTEGER NOT NULL DEFAULT 0, " +
			"UNIQUE(" + COLUMNS.SECTION_ID + ") " +
			");"; 
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}
