/*
 * Defines the stamp table, one row per stamp_id with its section, size, scale and type, indexed on
 * section_id.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class StampTable implements PopulatableTable {

	public static final String TABLE_NAME = "stamp";
	public static final String INDEX_NAME = "stamp_index";

	public static class COLUMNS implements BaseColumns {
		public static final String SECTION_ID = "section_id";
		public static final String STAMP_ID = "stamp_id";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String SCALE = "scale";
		
		public static final String STAMP_TYPE = "stamp_type";
	}
	
	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		// No column besides _id is NOT NULL, and SQLite lets several rows hold a NULL stamp_id
		// despite UNIQUE; a repeated non-null stamp_id fails by default.
		String sql = "CREATE TABLE " + TABLE_NAME +
			" (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
			COLUMNS.SECTION_ID + " LONG, " +
			COLUMNS.STAMP_ID + " TEXT, " +
			COLUMNS.WIDTH + " INTEGER, " +
			COLUMNS.HEIGHT + " INTEGER, " +
			COLUMNS.SCALE + " FLOAT, " +
			COLUMNS.STAMP_TYPE + " INTEGER, " +
				
			"UNIQUE(" + COLUMNS.STAMP_ID + ") " +
			");"; 
		db.execSQL(sql);
		
		// Dropping the table above also removes this index, so running populate again does not
		// collide.
		sql = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + "(" + COLUMNS.SECTION_ID + ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}
