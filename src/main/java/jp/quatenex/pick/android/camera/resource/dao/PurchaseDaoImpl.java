/*
 * Stores purchase states in the purchase table, one row per product id, writing the Status as its
 * ordinal alongside a date. updateOrInsert updates first and inserts only when no row matched, so
 * the date is set only when a row is created. Reads either map every row to a PurchaseMeta by
 * product id or collect the ids whose status, and optionally date, match. Every public method
 * calls doLazyLoad first.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.common.db.table.PurchaseTable.Status;

public class PurchaseDaoImpl extends BaseDao implements PurchaseDao {

	public PurchaseDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public boolean updateOrInsert(String productId, Status status, long currentTime) {
		doLazyLoad();
		
		ContentValues values = new ContentValues();
		values.put("product_id", productId);
		values.put("status", status.ordinal());
		// The existing row keeps its date; only product_id and status are rewritten. A null
		// productId becomes the string "null" in the argument.
		int count = getDB().update("purchase", values, "product_id" + "= ?", new String[] {String.valueOf(productId)});
		
		if(count <= 0) {
			// The date is added only on this insert path, so updating an existing product never
			// changes its recorded time.
			values.put("date", currentTime);
			long resultId = getDB().insert("purchase", null, values);
			return resultId != -1;
		}
		return true;
	}

	@Override
	public int update(Status status, long currentTime, String where) {
		doLazyLoad();
		
		ContentValues values = new ContentValues();
		values.put("status", status.ordinal());
		values.put("date", currentTime);
		int count = getDB().update("purchase", values, where, null);
		return count;
	}
	
	@Override
	public Map<String, PurchaseMeta> getMap() {
		doLazyLoad();
		
		Map<String, PurchaseMeta> purchaseMetas = new HashMap<String, PurchaseMeta>();
		Cursor cursor = null;
		try {
			cursor = getDB().query("purchase", null, null, null, null, null, null);
			if( cursor == null ) {
				purchaseMetas = null;
				return null;
			}
			while( cursor.moveToNext() ) {
				// columns: 1 = product id, 2 = status, 3 = date
				final String productId = cursor.getString(1);
				final Status status = Status.forValue(cursor.getInt(2));
				final long date = cursor.getLong(3);
				purchaseMetas.put(productId, new PurchaseMeta(productId, status, date));
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if(cursor != null) 
				cursor.close();
		}
		return purchaseMetas;
	}

	@Override
	public String[] get(Status status, long currentTime) {
		doLazyLoad();
		String[] productIds = null;
		Cursor cursor = null;
		try {
			StringBuilder whereSb = new StringBuilder();
			whereSb.append( "status" );
			whereSb.append( "=" );
			whereSb.append( status.ordinal() );
			if( currentTime > 0 ) {
				whereSb.append( " AND " );
				whereSb.append( "date" );
				whereSb.append( "=" );
				whereSb.append( currentTime );
			}
			String where = whereSb.toString();
			cursor = getDB().query("purchase", null, where, null, null, null, null);
			if( cursor == null ) {
				productIds = new String[0];
				return productIds;
			}
			productIds = new String[cursor.getCount()];
			while( cursor.moveToNext() ) {
				final String productId = cursor.getString(1);
				productIds[cursor.getPosition()] = productId;
			}
		} catch (Exception e) {
			LOG.warn(e);
			productIds = null;
		} finally {
			if(cursor != null) 
				cursor.close();
		}
		return productIds;
	}

	@Override
	public void delete() {
		doLazyLoad();
		
		getDB().delete("purchase", null, null);
	}
}
