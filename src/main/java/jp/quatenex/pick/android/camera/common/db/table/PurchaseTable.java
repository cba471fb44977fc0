/*
 * Defines the purchase table, one row per product_id with a status and a date, and the Status enum
 * whose ordinals are the stored status values.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.HashMap;
import java.util.Map;

public class PurchaseTable implements PopulatableTable {

	/**
	 * Stored as ordinals, so declaration order fixes the values: NOT_PAID 0, PURCHASED 1, RESTORED
	 * 2, ABUSED 3; reordering would change what existing rows mean.
	 */
	public static enum Status {
		NOT_PAID,
		PURCHASED,
		RESTORED,
		ABUSED;
		
		private static final Map<Integer, Status> INTEGER_MAP = new HashMap<>();
		
		static {
			for (Status type : Status.values()) {
				INTEGER_MAP.put(type.ordinal(), type); 
			}
		}

		/**
		 * Returns null for an integer with no matching constant, such as 4.
		 */
		public static Status forValue(int value) {
		    return INTEGER_MAP.get(value);
		}
	}
	
	public static final String TABLE_NAME = "purchase";

	public static class COLUMNS implements BaseColumns {
		public static final String PRODUCT_ID = "product_id";
		public static final String STATUS = "status";
		public static final String DATE = "date";
	}

	/**
	 * Cursor positions of the columns in table order, with _id at 0.
	 */
	public static final int COLUMN_INDEX_PRODUCT_ID = 1;
	public static final int COLUMN_INDEX_STATUS = 2;
	public static final int COLUMN_INDEX_DATE = 3;

	@Override
	public void populate(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		String sql = "CREATE TABLE " + TABLE_NAME +
				" (" + BaseColumns._ID + " INTEGER PRIMARY KEY, " +
				COLUMNS.PRODUCT_ID + " TEXT NOT NULL, " +
				COLUMNS.STATUS + " INTEGER DEFAULT " + Status.NOT_PAID.ordinal() + ", " +
				COLUMNS.DATE + " LONG DEFAULT 0, " +

				"UNIQUE(" + COLUMNS.PRODUCT_ID + ") " +
				");"; 
		db.execSQL(sql);
	}

	@Override
	public String toString() {
		return TABLE_NAME;
	}
}
