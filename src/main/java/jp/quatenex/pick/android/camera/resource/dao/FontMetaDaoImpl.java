/*
 * Stores per-font metadata in font_meta, one row per font_id, holding the time the new mark was
 * last read and a locked flag. Each write first tries a full insert through insertWithoutWarn;
 * when that returns -1 it treats the row as existing and updates only the column the caller
 * changed, so the other column keeps its stored value. Reads build maps keyed by font id, either
 * from all rows or from unlocked rows only. The bulk update wraps the per-font updates in a single
 * transaction.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.resource.model.FontMeta;

public class FontMetaDaoImpl extends BaseDao implements FontMetaDao{

	public FontMetaDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}
	
	@Override
	public void delete() {
		doLazyLoad();
		// No where clause, so rows for every font are removed.
		getDB().delete("font_meta", null, null);
	}
	
	@Override
	public Map<Long, FontMeta> getMap() {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		Map<Long, FontMeta> fontMetaMap = new HashMap<Long, FontMeta>();

		Cursor cursor = null;
		try {			

			cursor = getDB().query("font_meta", null,
					null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				FontMeta fontMeta = populateItem(cursor);
				fontMetaMap.put(fontMeta.fontId, fontMeta);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FontMetaDaoImpl.getMap");
			}
		}
		return fontMetaMap;
		
	}

	private FontMeta populateItem(Cursor cursor) {
		FontMeta fontMeta = new FontMeta();
		fontMeta.fontId = cursor.getLong(cursor.getColumnIndex("font_id"));
		// The date is stored as epoch milliseconds, so a stored 0 becomes Date(0).
		fontMeta.lastReadDateOfNewMark = new Date(cursor.getLong(cursor.getColumnIndex("last_read_date_newmark")));
		// Only a stored value of 1 counts as locked; any other value reads as unlocked.
		fontMeta.locked = cursor.getInt(cursor.getColumnIndex("locked")) == 1;
		return fontMeta;
	}	
	
	@Override
	public void update(long fontId, Date date) {
		doLazyLoad();

		// A result of -1 is taken to mean the row already exists; then only last_read_date_newmark
		// is overwritten and locked keeps its stored value.
		long id = insert(new FontMeta(fontId, date));
		if(id == -1){
			ContentValues values = new ContentValues();
			values.put("last_read_date_newmark", date.getTime());
			getDB().update("font_meta", values, "font_id" + "= ?", new String[] { String.valueOf(fontId)});
		}
	}
	private long insert(FontMeta fontMeta) {
		ContentValues values = new ContentValues();
		values.put("font_id", fontMeta.fontId);
		values.put("last_read_date_newmark", fontMeta.lastReadDateOfNewMark.getTime());
		values.put("locked", fontMeta.locked);
		return insertWithoutWarn("font_meta", null, values);
	}

	@Override
	public void update(List<FontMeta> fontMetas) {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			getDB().beginTransaction();
			for(FontMeta fontMeta : fontMetas) {
				update(fontMeta.fontId, fontMeta.lastReadDateOfNewMark);
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FontMetaDaoImpl.update bulk" + fontMetas.size());
			}
		}
	}

	@Override
	public void updateLocked(long fontId, boolean locked) {
		doLazyLoad();

		// A new row gets Date(0) as its read date; for an existing row only the locked column
		// changes and the date is kept.
		long id = insert(new FontMeta(fontId, new Date(0), locked));
		if(id == -1){
			ContentValues values = new ContentValues();
			values.put("locked", locked ? 1 : 0);
			getDB().update("font_meta", values, "font_id" + "= ?", new String[] { String.valueOf(fontId)});
		}
	}

	@Override
	public Map<Long, FontMeta> getUnlockedMap() {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		Map<Long, FontMeta> map = new HashMap<Long, FontMeta>();

		Cursor cursor = null;
		try {			

			cursor = getDB().query("font_meta", null,
					"locked" + "= ?", new String[] {String.valueOf(0)}, null, null, "_id");
			while (cursor.moveToNext()) {
				FontMeta fontMeta = populateItem(cursor);
				map.put(fontMeta.fontId, fontMeta);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FontMetaDaoImpl.getUnlockedList");
			}
		}
		return map;
	}


}
