/*
 * Keeps failed-purchase records in a local SQLite database until they are read back or deleted. A
 * fail_log row holds the fixed fields of one PurchaseFailInfo, and fail_extra_log rows hold its
 * extras as key/value pairs. The two tables are linked only by the fail_time column, which stores
 * issueTime, so issueTime acts as the record key. Every static method builds its own helper, opens
 * a writable database, does one job and closes the database in finally. It catches and logs any
 * exception rather than throwing, and returns false or an empty result. selectFailLog calls
 * selectExtraLog once per row to rebuild each record's extras.
 */
package jp.quatenex.common.android.billing.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;

public class PurchaseLogDB extends SQLiteOpenHelper {
	/**
	 * Raising or lowering this value makes the next open run onUpgrade or onDowngrade, which
	 * discard every stored record.
	 */
	private static final int VERSION = 1;
	private static final String DB_NAME = "nj_billing";

	private static final String TABLE_NAME_FAIL_LOG = "fail_log";
	private static final String TABLE_NAME_EXTRA_LOG = "fail_extra_log";

	private static final String COLUMN_LOG_TIME = "fail_time";
	private static final String COLUMN_LOG_USER_HASH = "user_hash";
	private static final String COLUMN_LOG_ORDER_ID = "order_id";
	private static final String COLUMN_LOG_RECEIPT = "receipt";
	private static final String COLUMN_LOG_PRODUCT_ID = "product_id";
	private static final String COLUMN_LOG_STATUS_CODE = "status_code";
	private static final String COLUMN_LOG_STATUS_MSG = "status_msg";
	private static final String COLUMN_LOG_CONFIRM_URL = "confirm_url";
	private static final String COLUMN_LOG_PG_CODE = "pg_code";

	private static final String COLUMN_EXTRA_ID = "extra_id";
	private static final String COLUMN_EXTRA_KEY = "extra_key";
	private static final String COLUMN_EXTRA_VALUE = "extra_value";

	/**
	 * fail_time has no unique constraint, so two records with the same issueTime can both be
	 * stored. They then share one set of extras rows, and deleteLog removes both. A null in any
	 * NOT NULL column makes the insert of that row fail.
	 */
	private static final String SQL_CREATE_TABLE_FAIL_LOG = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_FAIL_LOG + "("
			+ COLUMN_LOG_TIME + " LONG NOT NULL," + COLUMN_LOG_USER_HASH + " TEXT NOT NULL," + COLUMN_LOG_ORDER_ID
			+ " TEXT NOT NULL," + COLUMN_LOG_RECEIPT + " TEXT," + COLUMN_LOG_PRODUCT_ID + " TEXT," + COLUMN_LOG_STATUS_CODE
			+ " TEXT," + COLUMN_LOG_STATUS_MSG + " TEXT," + COLUMN_LOG_CONFIRM_URL + " TEXT NOT NULL," + COLUMN_LOG_PG_CODE + " TEXT NOT NULL" + ");";

	private static final String SQL_DROP_TABLE_FAIL_LOG = "DROP TABLE IF EXISTS " + TABLE_NAME_FAIL_LOG;

	/**
	 * extra_id gives each extras row its own key, so one fail_time can have any number of
	 * key/value rows.
	 */
	private static final String SQL_CREATE_TABLE_EXTRA_LOG = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_EXTRA_LOG + "("
			+ COLUMN_EXTRA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_LOG_TIME + " LONG NOT NULL,"
			+ COLUMN_EXTRA_KEY + " TEXT," + COLUMN_EXTRA_VALUE + " TEXT" + ");";

	private static final String SQL_DROP_TABLE_EXTRA_LOG = "DROP TABLE IF EXISTS " + TABLE_NAME_EXTRA_LOG;

	private static final String SQL_SELECT_FAIL_LOG_ALL = "SELECT * FROM " + TABLE_NAME_FAIL_LOG;

	/**
	 * SQLite gives the declared type LONG numeric affinity, so the bound string form of issueTime
	 * still matches the stored number.
	 */
	private static final String SQL_SELECT_EXTRA_LOG_WHERE_TIME = "SELECT " + COLUMN_EXTRA_KEY + ", " + COLUMN_EXTRA_VALUE + " FROM " + TABLE_NAME_EXTRA_LOG + " WHERE " + COLUMN_LOG_TIME + "=?";

	private static final String SQL_SELECT_EXTRA_LOG_ALL = "SELECT * FROM " + TABLE_NAME_EXTRA_LOG;

	/**
	 * Serves as the WHERE clause for deletes from both tables, because both tables name the column
	 * fail_time.
	 */
	private static final String SQL_DELETE_FAIL_LOG_WHERE_TIME = COLUMN_LOG_TIME + "=?";

	public static LogObject log = new LogObject("billing");

	/**
	 * Private, so helpers are only created inside the static methods, one per call.
	 */
	private PurchaseLogDB(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	/**
	 * Returns true only when the fail_log row was inserted. The extras rows are inserted one per
	 * map entry, and their results are not counted.
	 */
	public static boolean insertLog(Context context, PurchaseFailInfo purchaseFailInfo) {
		boolean result = false;
		SQLiteDatabase db = null;

		try {
			db = new PurchaseLogDB(context).getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put(COLUMN_LOG_TIME, purchaseFailInfo.issueTime);
			values.put(COLUMN_LOG_USER_HASH, purchaseFailInfo.userHash);
			values.put(COLUMN_LOG_ORDER_ID, purchaseFailInfo.orderId);
			values.put(COLUMN_LOG_RECEIPT, purchaseFailInfo.receipt);
			values.put(COLUMN_LOG_PRODUCT_ID, purchaseFailInfo.productId);
			values.put(COLUMN_LOG_STATUS_CODE, purchaseFailInfo.statusCode);
			values.put(COLUMN_LOG_STATUS_MSG, purchaseFailInfo.statusMsg);
			values.put(COLUMN_LOG_CONFIRM_URL, purchaseFailInfo.confirmUrl);
			values.put(COLUMN_LOG_PG_CODE, purchaseFailInfo.pgCode);
			// insert returns -1 rather than throwing on a constraint error, for example a null
			// orderId. In that case result is false.
			result = (0 <= db.insert(TABLE_NAME_FAIL_LOG, null, values)) ? true : false;

			Map<String, String> map = purchaseFailInfo.extras;
			if (map != null && map.size() > 0) {
				for (String key : map.keySet()) {
					String value = map.get(key);
					values = new ContentValues();
					values.put(COLUMN_LOG_TIME, purchaseFailInfo.issueTime);
					values.put(COLUMN_EXTRA_KEY, key);
					values.put(COLUMN_EXTRA_VALUE, value);
					db.insert(TABLE_NAME_EXTRA_LOG, null, values);
				}
			}
		} catch (Exception e) {
			log.error("PurchaseLogDB insertLog", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		log.debug("insertLog result " + result + " " + purchaseFailInfo.toString());
		return result;
	}

	/**
	 * Returns every stored record. The list is empty when there are no rows, and it holds only the
	 * rows read so far if an exception stops the loop.
	 */
	public static ArrayList<PurchaseFailInfo> selectFailLog(Context context) {
		ArrayList<PurchaseFailInfo> failInfoList = new ArrayList<PurchaseFailInfo>();

		SQLiteDatabase db = null;

		try {
			db = new PurchaseLogDB(context).getWritableDatabase();
			Cursor cursor = db.rawQuery(SQL_SELECT_FAIL_LOG_ALL, null);
			while (cursor.moveToNext()) {
				PurchaseFailInfo data = new PurchaseFailInfo();

				data.issueTime = cursor.getLong(cursor.getColumnIndex(COLUMN_LOG_TIME));
				data.userHash = cursor.getString(cursor.getColumnIndex(COLUMN_LOG_USER_HASH));
				data.orderId = cursor.getString(cursor.getColumnIndex(COLUMN_LOG_ORDER_ID));
				data.receipt = cursor.getString(cursor.getColumnIndex(COLUMN_LOG_RECEIPT));
				data.productId = cursor.getString(cursor.getColumnIndex(COLUMN_LOG_PRODUCT_ID));
				data.statusCode = cursor.getString(cursor.getColumnIndex(COLUMN_LOG_STATUS_CODE));
				data.statusMsg = cursor.getString(cursor.getColumnIndex(COLUMN_LOG_STATUS_MSG));
				data.confirmUrl = cursor.getString(cursor.getColumnIndex(COLUMN_LOG_CONFIRM_URL));
				data.pgCode = cursor.getString(cursor.getColumnIndex(COLUMN_LOG_PG_CODE));
				// Opens a separate helper for each row to rebuild that record's extras map from
				// fail_extra_log.
				data.extras = selectExtraLog(context, data.issueTime);

				failInfoList.add(data);
			}
		} catch (Exception e) {
			log.error("selectAllLog", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		log.debug("selectFailLog cnt " + failInfoList.size());
		return failInfoList;
	}

	/**
	 * Returns a new map that is empty when no extras exist for this issueTime or when the query
	 * fails.
	 */
	public static Map<String, String> selectExtraLog(Context context, long issueTime) {
		Map<String, String> map = new HashMap<String, String>();

		SQLiteDatabase db = null;

		try {
			db = new PurchaseLogDB(context).getWritableDatabase();
			Cursor cursor = db.rawQuery(SQL_SELECT_EXTRA_LOG_WHERE_TIME, new String[] { "" + issueTime });
			while (cursor.moveToNext()) {
				String key = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA_KEY));
				String value = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA_VALUE));
				map.put(key, value);
			}
		} catch (Exception e) {
			log.error("selectExtraLog", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return map;
	}

	/**
	 * Merges the extras of all records into one map. A key that appears in several records keeps
	 * only the value read last.
	 */
	public static Map<String, String> selectExtraLog(Context context) {
		Map<String, String> map = new HashMap<String, String>();

		SQLiteDatabase db = null;

		try {

			db = new PurchaseLogDB(context).getWritableDatabase();
			Cursor cursor = db.rawQuery(SQL_SELECT_EXTRA_LOG_ALL, null);
			while (cursor.moveToNext()) {
				String key = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA_KEY));
				String value = cursor.getString(cursor.getColumnIndex(COLUMN_EXTRA_VALUE));
				map.put(key, value);
			}
		} catch (Exception e) {
			log.error("selectExtraLog All ", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return map;
	}

	/**
	 * The extras rows are removed only when at least one fail_log row matched. The method returns
	 * true when one or more fail_log rows were deleted.
	 */
	public static boolean deleteLog(Context context, long issueTime) {
		boolean result = false;
		SQLiteDatabase db = null;

		try {
			db = new PurchaseLogDB(context).getWritableDatabase();
			result = (0 < db.delete(TABLE_NAME_FAIL_LOG, SQL_DELETE_FAIL_LOG_WHERE_TIME, new String[] { "" + issueTime }));
			if (result) {
				db.delete(TABLE_NAME_EXTRA_LOG, SQL_DELETE_FAIL_LOG_WHERE_TIME, new String[] { "" + issueTime });
			}

		} catch (Exception e) {
			log.error("deleteLog", e);
		} finally {
			if (db != null) {
				db.close();
			}
		}
		log.debug("deleteLog result  " + result);
		return result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	/**
	 * Any version change drops both tables and recreates them empty, so records not yet read are
	 * lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db);
		createTable(db);
	}

	/**
	 * Overrides the default SQLiteOpenHelper behaviour, which throws on a downgrade, and resets
	 * the tables instead.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		dropTable(db);
		createTable(db);
	}

	/**
	 * IF NOT EXISTS makes this harmless to run when the tables are already present.
	 */
	private void createTable(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE_FAIL_LOG);
		db.execSQL(SQL_CREATE_TABLE_EXTRA_LOG);
	}

	private void dropTable(SQLiteDatabase db) {
		db.execSQL(SQL_DROP_TABLE_FAIL_LOG);
		db.execSQL(SQL_DROP_TABLE_EXTRA_LOG);
	}
}
