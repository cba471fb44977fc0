/*
 * Defines the date_font table schema. Each row ties a stamp_id in a section to a format,
 * index_num, position, height, angle and font, and the table has an index on section_id.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class DateFontTable implements PopulatableTable {

	public static final String TABLE_NAME = "date_font";
	public static final String INDEX_NAME = "date_font_index";

	/**
	 * Some constant names differ from the stored names: INDEX maps to index_num and XPOSITION to
	 * x_position, so queries should use these constants.
	 */
	public static class COLUMNS implements BaseColumns {
		public static final String SECTION_ID = "section_id";
		public static final String STAMP_ID = "stamp_id";
		

		//0=Y 1=YM 2=MD 3=YMD 4=MDY
		public static final String FORMAT = "format";
		//STICKER ALIGN CENTER=0 LEFT=1 RIGHT=2
		public static final String INDEX = "index_num";
		public static final String XPOSITION = "x_position";
		public static final String YPOSITION = "y_position";
		public static final String HEIGHT = "height";
		public static final String ANGLE = "angle";

		public static final String FONT = "font";
	}
	
	@Override
	public void populate(SQLiteDatabase db) {
		// Dropping first makes populate a full reset that loses existing rows, and since SQLite
		// drops a table's indexes with it, the later CREATE INDEX does not collide.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		
		String sql = "CREATE TABLE " + TABLE_NAME +
			" (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
			COLUMNS.SECTION_ID + " LONG NOT NULL, " +
			COLUMNS.STAMP_ID + " TEXT NOT NULL, " +
			COLUMNS.FORMAT + " TEXT NOT NULL, " +
			COLUMNS.INDEX + " INTEGER NOT NULL, " +
			COLUMNS.XPOSITION + " INTEGER NOT NULL, " +
			COLUMNS.YPOSITION + " INTEGER NOT NULL, " +
			COLUMNS.HEIGHT + " INTEGER NOT NULL, " +
			COLUMNS.ANGLE+ " FLOAT NOT NULL, " +
			COLUMNS.FONT + " TEXT NOT NULL" +
			");"; 
		db.execSQL(sql);
		
		sql = "CREATE INDEX " + INDEX_NAME + " ON " + TABLE_NAME + "(" + COLUMNS.SECTION_ID + ");";
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}
