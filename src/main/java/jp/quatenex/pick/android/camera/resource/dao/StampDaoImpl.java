/*
 * Stores and reads stamp rows in the "stamp" table through the lazily loaded database from
 * BaseDao, grouping them by section id. Each public method calls doLazyLoad before touching
 * getDB(). insert replaces a section's rows inside one transaction by deleting and then
 * re-inserting. The read methods rebuild each row with populateItem in ascending _id order, so
 * stamps come back in the order they were inserted. Errors while reading are logged, and whatever
 * was collected before the error is returned.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.Stamp;
import jp.quatenex.pick.android.camera.resource.model.StampType;

public class StampDaoImpl extends BaseDao implements StampDao {
	
	public StampDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}
	
	/**
	 * Removes every row of one section; insert uses it to clear the section before adding the new
	 * rows.
	 */
	public void delete(long sectionId) {
		doLazyLoad();
		getDB().delete("stamp", "section_id"
				+ "= ?", new String[] { String.valueOf(sectionId) });
	}
	
	/**
	 * Replaces the stamps of the section with the given list in one transaction.
	 * 
	 * @param list the stamps to insert.
	 */
	public void insert(long sectionId, List<Stamp> list) {
		doLazyLoad();
		try {
			getDB().beginTransaction();
			
			// Both steps run inside the transaction. If either throws, endTransaction runs without
			// setTransactionSuccessful, so the delete is rolled back and the old rows remain.
			delete(sectionId);
			insertStamps(list);
			
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}
	
	/**
	 * Expects the caller to have loaded the database and opened the transaction. Each row is
	 * written under the stamp's own sectionId, not the sectionId argument passed to insert.
	 */
	private void insertStamps(List<Stamp> list) {
		ContentValues values;
		for (Stamp stamp : list) {
			values = new ContentValues();
			values.put("section_id", stamp.sectionId);
			values.put("stamp_id", stamp.id);
			
			// The raw getter values are stored here, and populateItem passes them back through the
			// matching setters.
			values.put("width", stamp.getRawWidth());
			values.put("height", stamp.getRawHeight());
			values.put("scale", stamp.getRawScale());
			// The enum is stored as its ordinal and read back by getStampTypeFromOrdinal.
			// Reordering the StampType constants would therefore change the meaning of rows
			// already stored.
			values.put("stamp_type", stamp.stampType.ordinal());

			getDB().insert("stamp", null, values);
		}
	}
	
	/**
	 * Clears the whole table, for every section.
	 */
	public void delete() {
		doLazyLoad();
		getDB().delete("stamp", null, null);
	}
	
	/**
	 * Buckets all rows by section id. Sections with no rows get no key, so the caller gets null
	 * from the map for them, not an empty list.
	 */
	public Map<Long, List<Stamp>> getListWithSectionIdMap() {
		doLazyLoad();
		HandyProfiler profile = new HandyProfiler(LOG);
		Map<Long, List<Stamp>> res = new HashMap<Long, List<Stamp>>();
		Cursor cursor = null;
		try {
			String orderBy = "_id";
			cursor = getDB().query("stamp", null, null, null, null,
					null, orderBy);
			while (cursor.moveToNext()) {
				Stamp stamp = populateItem(cursor);
				
				List<Stamp> list = res.get(stamp.sectionId);
				if ( list == null ) {
					list = new ArrayList<Stamp>();
					res.put(stamp.sectionId, list);
				}
				list.add(stamp);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null)
				cursor.close();
			profile.tockWithDebug("StampDaoImpl.getListWithSectionIdMap");
		}
		return res;
	}
	
	private Stamp populateItem(Cursor cursor) {
		// DownloadType is not persisted, so every loaded stamp is marked MANUAL whatever it was
		// when saved.
		Stamp stamp = new Stamp(DownloadType.MANUAL);
		stamp.sectionId = cursor.getLong(cursor.getColumnIndex("section_id"));
		stamp.id = cursor.getString(cursor.getColumnIndex("stamp_id"));
		stamp.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
		stamp.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
		stamp.setScale(cursor.getFloat(cursor.getColumnIndex("scale")));
		stamp.stampType = StampType.getStampTypeFromOrdinal(cursor.getInt(cursor.getColumnIndex("stamp_type")));
		return stamp;
	}

	@Override
	public List<Stamp> getList(long sectionId) {
		doLazyLoad();
		List<Stamp> list = new ArrayList<Stamp>();
		Cursor cursor = null;
		try {
			String orderBy = "_id";
			cursor = getDB().query("stamp", null, "section_id"
			+ "= ?", new String[] { String.valueOf(sectionId) }, null, null, orderBy);
			while (cursor.moveToNext()) {
				list.add(populateItem(cursor));
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
}
