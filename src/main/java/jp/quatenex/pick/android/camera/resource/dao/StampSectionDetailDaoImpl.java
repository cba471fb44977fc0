/*
 * Persists the stamps of each section as rows of the "stamp" table. insertOrUpdate replaces a
 * section's stamps by deleting and re-inserting inside one transaction. The readers rebuild Stamp
 * objects through populateItem, either for one section or grouped into lists keyed by section id.
 * Each public method calls doLazyLoad first.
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
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampType;

public class StampSectionDetailDaoImpl extends BaseDao implements SectionDetailDao<Stamp> {

	public StampSectionDetailDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void delete(long sectionId) {
		doLazyLoad();
		getDB().delete("stamp", "section_id= ?", new String[] { String.valueOf(sectionId) });
	}

	@Override
	public void insertOrUpdate(long sectionId, List<Stamp> stampList) {
		doLazyLoad();

		try {
			// The delete and the inserts commit together, so if an insert throws, the old stamps
			// stay.
			getDB().beginTransaction();
			delete(sectionId);
			insertStamps(stampList);
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	/**
	 * Each row's section_id comes from the stamp itself, not from the section passed to
	 * insertOrUpdate.
	 */
	private void insertStamps(List<Stamp> stampList) {
		for (Stamp stamp : stampList) {
			ContentValues values = new ContentValues();
			values.put("section_id", stamp.sectionId);
			values.put("stamp_id", stamp.id);
			values.put("width", stamp.getRawWidth());
			values.put("height", stamp.getRawHeight());
			values.put("scale", stamp.getRawScale());
			// The type is stored by ordinal and read back with getStampTypeFromOrdinal, so
			// reordering StampType constants changes the meaning of rows already saved.
			values.put("stamp_type", stamp.stampType.ordinal());
			getDB().insert("stamp", null, values);
		}
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete("stamp", null, null);
	}

	@Override
	public Map<Long, List<Stamp>> getListWithSectionIdMap() {
		doLazyLoad();
		HandyProfiler handyProfiler = new HandyProfiler(LOG);
		Map<Long, List<Stamp>> map = new HashMap<Long, List<Stamp>>();
		Cursor cursor = null;
		String orderBy = "_id";

		try {
			cursor = getDB().query("stamp", null, null, null, null, null, orderBy);

			while (cursor.moveToNext()) {
				Stamp stamp = populateItem(cursor);
				// Groups rows by section in _id order, so each list keeps insertion order.
				// Sections with no stamps get no key at all.
				List<Stamp> stampList = map.get(stamp.sectionId);
				if (stampList == null) {
					stampList = new ArrayList<Stamp>();
					map.put(stamp.sectionId, stampList);
				}
				stampList.add(stamp);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			handyProfiler.tockWithDebug("StampSectionDetailDaoImpl.getListWithSectionIdMap");
		}
		return map;
	}

	private Stamp populateItem(Cursor cursor) {
		// Download type is not stored, so every stamp read back is marked MANUAL.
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
		String orderBy = "_id";
		try {
			cursor = getDB().query(
					"stamp",
					null,
					"section_id= ?",
					new String[] { String.valueOf(sectionId) },
					null,
					null,
					orderBy);
			while (cursor.moveToNext()) {
				list.add(populateItem(cursor));
			}
		} catch (Exception e) {
			// Errors are only logged, and the caller receives the stamps read so far, or an empty
			// list.
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
}
