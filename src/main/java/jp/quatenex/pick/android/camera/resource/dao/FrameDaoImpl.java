/*
 * Persists per-frame settings in the frame table, one row per frame_name: folded state, new-mark
 * read date and the four BHSTProperties values. Each write calls insertWithoutWarn with only the
 * columns that write concerns; on -1 it updates those columns on the existing row, so the three
 * kinds of write fill in the same row independently. getMap and getDetailMap read the same rows
 * into two maps keyed by name. Bulk writes run in a single transaction, and the detail write can
 * instead delete a row whose values are all initial.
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
import jp.quatenex.pick.android.camera.deco.model.BHSTProperties;
import jp.quatenex.pick.android.camera.resource.model.BaseFrame;
import jp.quatenex.pick.android.camera.resource.model.Frame;

public class FrameDaoImpl extends BaseDao implements FrameDao  {
	
	public FrameDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}
	
	@Override
	public void update(String frameName, boolean folded) {
		doLazyLoad();

		long id = insert(frameName, folded);
		if(id == -1){
			ContentValues values = new ContentValues();
			values.put("folded", folded);
			// Only folded is set, so the read date and detail columns of the existing row are
			// kept.
			getDB().update("frame", values, "frame_name"	+ "= ?", new String[] { frameName});
		}
	}

	private long insert(String frameName, boolean folded) {
		ContentValues values = new ContentValues();
		values.put("frame_name", frameName);
		values.put("folded", folded);
		return insertWithoutWarn("frame", null, values);
	}
	
	@Override
	public void update(List<Frame> frames) {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			getDB().beginTransaction();
			for(Frame frame : frames) {
				update(frame.getName(), frame.getLastReadDateOfNewMark());
			}
			getDB().setTransactionSuccessful();
		} finally {
			getDB().endTransaction();
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FrameDaoImpl.update bulk" + frames.size());
			}
		}
	}

	/**
	 * Same insert-then-update pattern as the folded write, but for the read date column.
	 */
	private void update(String frameName, Date lastReadDateOfNewMark) {
		long id = insert(frameName, lastReadDateOfNewMark);
		if(id == -1){
			ContentValues values = new ContentValues();
			values.put("last_read_date_newmark", lastReadDateOfNewMark.getTime());
			getDB().update("frame", values, "frame_name"	+ "= ?", new String[] { frameName});
		}
	}
	
	private long insert(String frameName, Date lastReadDateOfNewMark) {
		ContentValues values = new ContentValues();
		values.put("frame_name", frameName);
		values.put("last_read_date_newmark", lastReadDateOfNewMark.getTime());
		return insertWithoutWarn("frame", null, values);
	}

	@Override
	public void update(Map<BaseFrame, BHSTProperties> frameAndDetailMap) {
		// A null or empty map returns at once without opening the database, because doLazyLoad is
		// inside the check.
		if(frameAndDetailMap != null && !frameAndDetailMap.isEmpty()) {
			doLazyLoad();
			try {
				getDB().beginTransaction();
				for(BaseFrame frame : frameAndDetailMap.keySet()) {
					update(frame, frameAndDetailMap.get(frame));
				}
				getDB().setTransactionSuccessful();
			} finally {
				getDB().endTransaction();
			}
		}
	}

	/**
	 * detail must be non-null, since insert reads its fields first. Deletion only happens when the
	 * insert fails, meaning the row already existed; a newly inserted row stays even if its values
	 * are all initial. A BaseFrame that is not a Frame is never deleted here.
	 */
	private void update(BaseFrame frame, BHSTProperties detail) {
		long id = insert(frame, detail);
		if(id == -1){
			if(frame instanceof Frame) {
				Frame concreteFrame = (Frame)frame;
				//propertiesが変わっておらず、newマークとfoldedが初期値で
				//フレーム個別設定内容が変わっていない場合は行を削除
				if(!detail.isPropertiesChanged() && concreteFrame.getLastReadDateOfNewMark().getTime() == 0 && concreteFrame.folded) {
					// Example: a Frame with unchanged properties, read date 0 and folded true
					// loses its row, so neither getMap nor getDetailMap returns its name
					// afterwards.
					getDB().delete("frame", "frame_name"	+ "= ?", new String[] { concreteFrame.getName()});
					return;
				}
			}
			// For an existing row only the four detail columns are overwritten; folded and the
			// read date are kept.
			ContentValues values = new ContentValues();
			values.put("brightness", detail.brightness);
			values.put("hue", detail.hue);
			values.put("saturation", detail.saturation);
			values.put("transparency", detail.transparency);
			
			getDB().update("frame", values, "frame_name"	+ "= ?", new String[] { frame.getName()});
		}
	}

	private long insert(BaseFrame frame, BHSTProperties detail) {
		ContentValues values = new ContentValues();
		values.put("frame_name", frame.getName());
		values.put("brightness", detail.brightness);
		values.put("hue", detail.hue);
		values.put("saturation", detail.saturation);
		values.put("transparency", detail.transparency);
		return insertWithoutWarn("frame", null, values);
	}
	
	/**
	 * An inner, non-static class, so it can only be created through a FrameDaoImpl instance, as
	 * getMap does.
	 */
	public class FrameProperties {
		public Date lastReadDateOfNewMark;
		public boolean folded;
	}
	
	@Override
	public Map<String, FrameProperties> getMap() {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		Map<String, FrameProperties> map = new HashMap<String, FrameProperties>();

		Cursor cursor = null;
		try {			

			cursor = getDB().query("frame", null,
					null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				FrameProperties fp = new FrameProperties();
				String key = cursor.getString(cursor.getColumnIndex("frame_name"));
				fp.folded = cursor.getInt(cursor.getColumnIndex("folded")) == 1;
				fp.lastReadDateOfNewMark = new Date(cursor.getLong(cursor.getColumnIndex("last_read_date_newmark")));
				map.put(key, fp);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FrameDaoImpl.getMap");
			}
		}
		return map;
	}

	@Override
	public Map<String, BHSTProperties> getDetailMap() {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		Map<String, BHSTProperties> map = new HashMap<String, BHSTProperties>();

		Cursor cursor = null;
		try {			

			cursor = getDB().query("frame", null,
					null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				BHSTProperties d = new BHSTProperties();
				String name = cursor.getString(cursor.getColumnIndex("frame_name"));
				d.brightness= cursor.getInt(cursor.getColumnIndex("brightness"));
				d.hue = cursor.getInt(cursor.getColumnIndex("hue"));
				d.saturation = cursor.getInt(cursor.getColumnIndex("saturation"));
				d.transparency = cursor.getInt(cursor.getColumnIndex("transparency"));
				map.put(name, d);
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FrameDaoImpl.getDetailMap");
			}
		}
		return map;
	}
	
	@Override
	public void delete() {
		doLazyLoad();
		
		// Removes every frame row, including folded state, read dates and detail values.
		getDB().delete("frame", null, null);
	}

}
