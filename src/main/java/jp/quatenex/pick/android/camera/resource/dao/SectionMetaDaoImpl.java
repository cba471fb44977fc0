/*
 * Stores one metadata row per section in the table named by the ResourceType given at
 * construction, so each resource type has its own table. Each single-field update works as an
 * upsert: it builds a full SectionMeta, tries insert, and when that returns -1 writes only the
 * changed column to rows matching section_id. Readers map rows back through populateItem, turning
 * 1/0 columns into booleans and millisecond columns into Dates. Query failures are logged and
 * yield an empty or partial result, or null from get.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;

public class SectionMetaDaoImpl extends BaseDao implements SectionMetaDao {

	/**
	 * Set once in the constructor; it picks the table and is passed into every SectionMeta built
	 * here.
	 */
	private ResourceType resourceType;

	public SectionMetaDaoImpl(DBLazyLoadable dbLazyLoadable, ResourceType resourceType) {
		super(dbLazyLoadable);
		this.resourceType = resourceType;
	}

	String getTableName() {
		return resourceType.secionMetaTableName;
	}

	@Override
	public void delete(long sectionId) {
		doLazyLoad();
		getDB().delete(getTableName(), "section_id= ?", new String[] { String.valueOf(sectionId) });
	}

	@Override
	public Map<Long, SectionMeta> getMap() {
		doLazyLoad();
		HandyProfiler handyProfiler = new HandyProfiler(LOG);
		// Keyed by section id. Rows are read in _id order, so if two rows share a section id the
		// later one replaces the earlier in the map.
		Map<Long, SectionMeta> map = new HashMap<Long, SectionMeta>();
		Cursor cursor = null;
		String orderBy = "_id";

		try {
			cursor = getDB().query(getTableName(), null, null, null, null, null, orderBy);

			while (cursor.moveToNext()) {
				SectionMeta sectionMeta = populateItem(cursor);
				map.put(sectionMeta.getSectionId(), sectionMeta);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Sits in finally so the timing is logged even when the query throws.
			handyProfiler.tockWithDebug("SectionMetaDaoImpl.getMap");
		}
		return map;
	}

	/**
	 * Rebuilds a SectionMeta from the current cursor row: integer flags are true only when exactly
	 * 1, and dates come back from stored epoch milliseconds, the inverse of insert.
	 */
	private SectionMeta populateItem(Cursor cursor) {
		SectionMeta sectionMeta = new SectionMeta(cursor.getLong(cursor.getColumnIndex("section_id")), resourceType);

		sectionMeta.sectionIndex = cursor.getInt(cursor.getColumnIndex("section_index"));
		sectionMeta.folded = cursor.getInt(cursor.getColumnIndex("folded")) == 1;
		sectionMeta.foldedItemName = cursor.getString(cursor.getColumnIndex("folded_item_name"));
		sectionMeta.lastReadDateOfNewMark = new Date(cursor.getLong(cursor.getColumnIndex("last_read_date_newmark")));
		sectionMeta
				.setDownloadStatus(DownloadStatus.getDownloadStatusFromValue(cursor.getInt(cursor.getColumnIndex("download_status"))));
		sectionMeta.downloadedDate = new Date(cursor.getLong(cursor.getColumnIndex("downloaded_date")));
		sectionMeta.availableDays = cursor.getInt(cursor.getColumnIndex("available_days"));
		sectionMeta.locked = cursor.getInt(cursor.getColumnIndex("locked")) == 1;
		return sectionMeta;
	}

	@Override
	public void update(long sectionId, boolean folded) {
		doLazyLoad();

		// On a first write the row takes every other column from this constructor's values; on
		// later writes only folded changes.
		SectionMeta sectionMeta = new SectionMeta(sectionId, resourceType, folded);
		if (insert(sectionMeta) == -1) {
			ContentValues values = new ContentValues();
			values.put("folded", folded ? 1 : 0);
			getDB().update(
					getTableName(),
					values,
					"section_id= ?",
					new String[] { String.valueOf(sectionId) });
		}
	}

	/**
	 * Writes every column of the given meta and returns insertWithoutWarn's result, which callers
	 * read as -1 when no row was inserted. Both dates must be non-null, because getTime is called
	 * on them.
	 */
	long insert(SectionMeta sectionMeta) {
		doLazyLoad();

		ContentValues values = new ContentValues();
		values.put("section_id", sectionMeta.getSectionId());
		values.put("section_index", sectionMeta.sectionIndex);
		values.put("folded", sectionMeta.folded ? 1 : 0);
		values.put("folded_item_name", sectionMeta.foldedItemName);
		values.put("last_read_date_newmark", sectionMeta.lastReadDateOfNewMark.getTime());
		values.put("download_status", sectionMeta.getRawDownloadStatus().getValue());
		values.put("downloaded_date", sectionMeta.downloadedDate.getTime());
		values.put("available_days", sectionMeta.availableDays);
		values.put("locked", sectionMeta.locked ? 1 : 0);

		return insertWithoutWarn(getTableName(), null, values);
	}

	@Override
	public void update(long sectionId, DownloadStatus downloadStatus, Date downloadedDate, int availableDays) {
		doLazyLoad();

		SectionMeta sectionMeta = new SectionMeta(sectionId, resourceType, downloadStatus, downloadedDate, availableDays);
		if (insert(sectionMeta) == -1) {
			ContentValues values = new ContentValues();
			values.put("download_status", downloadStatus.getValue());
			values.put("downloaded_date", downloadedDate.getTime());
			values.put("available_days", availableDays);
			// This branch also sets locked to 0, so recording a download on an existing row
			// unlocks it.
			values.put("locked", 0);
			getDB().update(
					getTableName(),
					values,
					"section_id= ?",
					new String[] { String.valueOf(sectionId) });
		}
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(getTableName(), null, null);
	}

	@Override
	public SectionMeta get(long sectionId) {
		doLazyLoad();
		Cursor cursor = null;
		String orderBy = "_id";

		try {
			cursor = getDB().query(getTableName(), null, "section_id= ?", new String[] { String.valueOf(sectionId) }, null,
					null, orderBy);
			// Only the first row in _id order is used. Null is returned when no row matches or
			// when the query fails.
			if (cursor.moveToFirst()) {
				SectionMeta result = populateItem(cursor);
				if (AppConfig.isDebug()) {
					LOG.debug("SectionMetaDao.get " + result);
				}
				return result;
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	@Override
	public void update(long sectionId, Date lastReadDateOfNewMark) {
		doLazyLoad();

		// Same upsert as the other updates: insert with defaults, otherwise change only
		// last_read_date_newmark.
		SectionMeta sectionMeta = new SectionMeta(sectionId, resourceType, lastReadDateOfNewMark);
		if (insert(sectionMeta) == -1) {
			ContentValues values = new ContentValues();
			values.put("last_read_date_newmark", lastReadDateOfNewMark.getTime());
			getDB().update(
					getTableName(),
					values,
					"section_id= ?",
					new String[] { String.valueOf(sectionId) });
		}
	}

	@Override
	public void updateLocked(long sectionId, boolean locked) {
		doLazyLoad();

		// Built with the two-argument constructor, so a new row gets that constructor's defaults
		// apart from locked.
		SectionMeta sectionMeta = new SectionMeta(sectionId, resourceType);
		sectionMeta.locked = locked;
		if (insert(sectionMeta) == -1) {
			ContentValues values = new ContentValues();
			values.put("locked", locked ? 1 : 0);
			getDB().update(
					getTableName(),
					values,
					"section_id= ?",
					new String[] { String.valueOf(sectionId) });
		}
	}

	@Override
	public void updateSectionIndex(List<SectionMeta> sectionMetaList) {
		doLazyLoad();

		// All entries share one transaction, committed only after the loop ends, and null entries
		// are skipped. New sections are inserted in full, while existing ones get only
		// section_index updated.
		try {
			getDB().beginTransaction();
			for (SectionMeta sectionMeta : sectionMetaList) {
				if (sectionMeta == null) {
					continue;
				}
				if (insert(sectionMeta) == -1) {
					ContentValues values = new ContentValues();
					values.put("section_index", sectionMeta.sectionIndex);
					getDB().update(
							getTableName(),
							values,
							"section_id= ?",
							new String[] { String.valueOf(sectionMeta.getSectionId()) });
				}
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
		}
	}

	@Override
	public List<SectionMeta> getUnlockedList() {
		doLazyLoad();
		HandyProfiler handyProfiler = new HandyProfiler(LOG);
		List<SectionMeta> sectionMetaList = new ArrayList<SectionMeta>();
		Cursor cursor = null;
		String orderBy = "_id";

		try {
			// Returns only rows whose locked value is 0, in _id order; this class only ever stores
			// locked as 0 or 1.
			cursor = getDB().query(getTableName(), null, "locked= ?", new String[] { String.valueOf(0) }, null, null, orderBy);

			while (cursor.moveToNext()) {
				SectionMeta sectionMeta = populateItem(cursor);
				sectionMetaList.add(sectionMeta);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			handyProfiler.tockWithDebug("SectionMetaDaoImpl.getUnlockedList");
		}
		return sectionMetaList;
	}

	@Override
	public void update(long sectionId, String foldedItemName) {
		doLazyLoad();

		// Upserts the folded item name; on an existing row no other column changes.
		SectionMeta sectionMeta = new SectionMeta(sectionId, resourceType, foldedItemName);
		if (insert(sectionMeta) == -1) {
			ContentValues values = new ContentValues();
			values.put("folded_item_name", foldedItemName);
			getDB().update(
					getTableName(),
					values,
					"section_id= ?",
					new String[] { String.valueOf(sectionId) });
		}
	}
}
