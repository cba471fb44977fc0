/*
 * Keeps a per-user history of recently used fonts in the font_history table, capped at maxHistory
 * rows. Adding a font deletes any matching row, inserts a fresh one, then reads the list back
 * newest first (by _id descending) and deletes rows beyond the cap. Every query is scoped by the
 * static userHash, which all instances share, so setUserHash has to run before use for rows to go
 * under the intended user. Each public method calls doLazyLoad before it touches getDB().
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.resource.model.FontFormat;
import jp.quatenex.pick.android.camera.resource.model.FontType;
import jp.quatenex.pick.android.camera.resource.model.GenericFont;

public class FontHistoryDaoImpl extends BaseDao implements FontHistoryDao {

	public static final int DEFAULT_MAX_HISTORY = 10; 
	/**
	 * Shared by every instance and defaults to 0; each insert tags rows with it and each read or
	 * delete filters on it.
	 */
	private static int userHash = 0;
	/**
	 * Public and mutable; a new value is applied only at the next add, so lowering it trims
	 * nothing until then.
	 */
	public static int maxHistory = DEFAULT_MAX_HISTORY;
	
	public static void setUserHash(int userHash) {
		FontHistoryDaoImpl.userHash = userHash;
	}
	public FontHistoryDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void addAndDeleteIfMaxExceeded(GenericFont font) {
		doLazyLoad();
		
		// Removing the existing entry first means re-adding a font moves it to the newest position
		// instead of duplicating it, because the new row gets a higher _id and getList sorts by
		// _id descending.
		delete(font);
		
		ContentValues values = new ContentValues();
		values.put("font_id", font.fontId);
		values.put("user_hash", userHash);
		values.put("font_type", font.fontType.getValue());
		// fontType and fontFormat must be non-null here; delete above accepts a null fontFormat,
		// but this line does not.
		values.put("font_format", font.fontFormat.getValue());
		values.put("font_name", font.fontName);
		getDB().insert("font_history", null, values);
		List<GenericFont> list = getList();
		// the list is newest first, so trim from the oldest end
		for(int i = list.size(); i > maxHistory; i--) {
			delete(list.get(i - 1));
		}
		
	}

	@Override
	public void delete(GenericFont font) {
		doLazyLoad();
		
	   	StringBuilder delWhereSb = new StringBuilder(128);
		delWhereSb.append("font_id" + "=? AND ");
		delWhereSb.append("font_type" + "=? AND ");
		delWhereSb.append(font.fontFormat != null ? "font_format" + "=? AND " : "");
		delWhereSb.append("user_hash" + "=?");
		ArrayList<String> delList = new ArrayList<String>();
	   	delList.add(font.fontId);
	   	delList.add(Integer.toString(font.fontType.getValue()));
	   	if(font.fontFormat != null){
	   		delList.add(Integer.toString(font.fontFormat.getValue()));
	   	}
	   	delList.add(Integer.toString(userHash));
	   	String[] delArgs= delList.toArray(new String[delList.size()]);
	   	
		getDB().delete("font_history", delWhereSb.toString(),delArgs);

	}

	@Override
	public List<GenericFont> getList() {
		doLazyLoad();
		HandyProfiler profiler = new HandyProfiler(LOG);
		List<GenericFont> fontHistoryList = new ArrayList<GenericFont>();
		final String selection = "user_hash" + "=?";
		final String[] args = new String[] {Integer.toString(userHash)};

		Cursor cursor = null;
		try {
			cursor = getDB().query("font_history", null,
					selection, args, null, null, "_id" + " desc");
			while (cursor.moveToNext()) {
				fontHistoryList.add(populateItem(cursor));
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("FontHistoryDaoImpl.getList");
			}
		}
		return fontHistoryList;

	}
	/**
	 * Columns are looked up by name, so the table's column order does not matter here.
	 */
	GenericFont populateItem(Cursor cursor) {
		GenericFont hf = new GenericFont();
		hf.fontId = cursor.getString(cursor.getColumnIndex("font_id"));
		hf.fontType = FontType.getFontTypeFromValue(cursor.getInt(cursor.getColumnIndex("font_type")));
		hf.fontFormat = FontFormat.getFontFormatFromValue(cursor.getInt(cursor.getColumnIndex("font_format")));
		hf.fontName = cursor.getString(cursor.getColumnIndex("font_name"));
		return hf;
	}


	@Override
	public void delete() {
		doLazyLoad();
		
		final String selection = "user_hash" + "=?";
		final String[] args = new String[] {Integer.toString(userHash)};
		getDB().delete("font_history", selection, args);

	}

}
