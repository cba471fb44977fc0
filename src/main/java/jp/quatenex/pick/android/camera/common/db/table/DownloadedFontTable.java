/*
 * Defines the downloaded_font table, one row per font_id, and an upgrade that adds the font_format
 * column to tables created without it.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

public class DownloadedFontTable implements PopulatableTable {

	private static final LogObject LOG = new LogObject("database");
	public static final String TABLE_NAME = "downloaded_font";

	/**
	 * These constants hold stored column names spelled exactly as shown; changing them would no
	 * longer match existing tables.
	 */
	public static class COLUMNS implements BaseColumns {
		public static final String FONT_ID = "font_id";
		public static final String FILENAME = "filename";
		public static final String FONT_FORMAT = "font_format";
		public static final String AVAILABLE_DAYS = "available_days";
		public static final String DOWNLOADED_DATE = "downloadedDate";
		public static final String DOWNLOAD_STATUS = "downlaodStatus";

		public static final String DETAILS = "details";
	}

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		// ON CONFLICT REPLACE makes an insert with a known font_id delete the old row first, so
		// one row per font remains and its _id can change unless the insert supplies it.
		String sql = "CREATE TABLE " + TABLE_NAME +
			" (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
			COLUMNS.FONT_ID + " LONG NOT NULL, " +
			COLUMNS.FILENAME + " TEXT NOT NULL, " +
			COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMNS.AVAILABLE_DAYS + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMNS.DOWNLOADED_DATE + " LONG DEFAULT 0, " +
			COLUMNS.DOWNLOAD_STATUS + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMNS.DETAILS + " TEXT NOT NULL, " +
			"UNIQUE(" + COLUMNS.FONT_ID + ") ON CONFLICT REPLACE" +
			");"; 
		db.execSQL(sql);
	}

	public static void upgradeForFontFormat(SQLiteDatabase db) {
		final String sql = "ALTER TABLE " + DownloadedFontTable.TABLE_NAME + " ADD COLUMN "						
				+ DownloadedFontTable.COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0" + ";";
		// Existing rows get the default 0; a failure, such as the column already existing, is
		// logged and swallowed so the caller continues.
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
