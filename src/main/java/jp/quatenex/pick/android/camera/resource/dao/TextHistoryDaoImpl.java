/*
 * Keeps a capped text history in "text_history", tagging every row with the static userHash so
 * that each insert, query and delete covers only that user's rows. Adding an entry first removes
 * any entry with the same name, then inserts the new row, then trims the oldest row if the count
 * exceeds maxHistory. Both public getList methods go through the private getList, which returns
 * rows newest first. userHash and maxHistory are static, so every instance shares them, and
 * setUserHash decides whose history is visible.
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
import jp.quatenex.pick.android.camera.resource.model.TextHistory;

public class TextHistoryDaoImpl extends BaseDao implements TextHistoryDao {
	public static final int DEFAULT_MAX_HISTORY = 100;
	/**
	 * A mutable cap, checked once after each insert in addAndDeleteIfMaxExceeded.
	 */
	public static int maxHistory = DEFAULT_MAX_HISTORY;
	
	/**
	 * The scope key for every where clause and every insert; changing it switches which rows are
	 * visible.
	 */
	private static int userHash = 0;
	
	public static void setUserHash(int userHash) {
		TextHistoryDaoImpl.userHash = userHash;
	}
	
	public TextHistoryDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}
	
	public String addAndDeleteIfMaxExceeded(TextHistory config) {
		doLazyLoad();
		// Deleting the same name first means a re-added entry gets a new, higher _id, so it moves
		// to the newest position instead of appearing twice.
		delete(config.name);
		
		// INSERT HISTORY TABLE.
		ContentValues values = new ContentValues();
		values.put("name", config.name);
		values.put("user_hash", userHash);
		values.put("content", config.getContent());
		values.put("font_name", config.fontId);
		// Font type and format are stored as their getValue ints and decoded by
		// getFontTypeFromValue and getFontFormatFromValue.
		values.put("font_type", config.fontType.getValue());
		values.put("font_format", config.fontFormat.getValue());
		values.put("scale", config.scale);
		getDB().insert("text_history", null, values);

		// Get to delete HISTORY(if there are over maxHistory).
		String selection = "user_hash" + "=?";
		String[] selectionArgs = new String[] {Integer.toString(userHash)};
		Cursor cursor = getDB().query("text_history", null, selection, selectionArgs, null, null, "_id" + " asc");
		String name = null;
		try {
			// Only one row is trimmed per call. For example, with maxHistory 100 and 100 rows,
			// adding a new name gives 101 rows, and the first row in ascending _id order (the
			// oldest) is deleted and its name returned. Null is returned when nothing was trimmed.
			if (cursor.getCount() > maxHistory) {
				cursor.moveToNext();
				name = cursor.getString(cursor.getColumnIndex("name"));
				delete(name);
			}
		} finally {
			cursor.close();
		}
		return name;
	}
	
	public List<TextHistory> getList() {
		doLazyLoad();
		List<TextHistory> list = new ArrayList<TextHistory>();
		
		String selection = "user_hash" + "=?";
		String[] selectionArgs = new String[] {Integer.toString(userHash)};
		return getList(list, selection, selectionArgs);
	}
	
	TextHistory populateItem(Cursor cursor) {
		TextHistory item = new TextHistory();
		item.name = cursor.getString(cursor.getColumnIndex("name"));
		item.setContent(cursor.getString(cursor.getColumnIndex("content")));
		item.fontId = cursor.getString(cursor.getColumnIndex("font_name"));
		item.scale = cursor.getFloat(cursor.getColumnIndex("scale"));
		item.fontType = FontType.getFontTypeFromValue(cursor.getInt(cursor.getColumnIndex("font_type")));
		item.fontFormat = FontFormat.getFontFormatFromValue(cursor.getInt(cursor.getColumnIndex("font_format")));
		return item;
	}
	
	/**
	 * Deletes only the current user's row with that name; other users' rows with the same name are
	 * kept.
	 */
	public void delete(String name) {
		doLazyLoad();
		String whereClause = "name" + "=? AND " + "user_hash" + "=?";
		String[] whereArgs = new String[] {name, Integer.toString(userHash)};
		getDB().delete("text_history", whereClause, whereArgs);
	}
	
	/**
	 * Clears only the current user's history.
	 */
	public void delete() {
		doLazyLoad();
		String whereClause = "user_hash" + "=?";
		String[] whereArgs = new String[] {Integer.toString(userHash)};
		getDB().delete("text_history", whereClause, whereArgs);
	}

	@Override
	public List<TextHistory> getList(FontType fontType, String fontId) {
		doLazyLoad();
		List<TextHistory> list = new ArrayList<TextHistory>();
		
		// Matches the font id, the font type's getValue and the current user together.
		String selection = "font_name" + "=? AND " 
				+ "font_type" + "=? AND " + "user_hash" + "=?";
		String[] selectionArgs = new String[] {fontId, Integer.toString(fontType.getValue()), Integer.toString(userHash)};
		return getList(list, selection, selectionArgs);
	}
	
	/**
	 * Fills the given list in descending _id order, newest first. A failure is logged and the rows
	 * read so far are returned. Timing is logged only in debug builds.
	 */
	private List<TextHistory> getList(List<TextHistory> list, String selection, String[] selectionArgs) {
		HandyProfiler profile = new HandyProfiler(LOG);
		Cursor cursor = null;
		try {
			String orderBy = "_id" + " desc";
			cursor = getDB().query("text_history", null, selection, selectionArgs,
					null, null, orderBy);
			while (cursor.moveToNext()) {
				list.add(populateItem(cursor));
			}
		} catch (Exception e) {
			LOG.warn(e);
		} finally {
			if (cursor != null)
				cursor.close();
			if (AppConfig.isDebug())
				profile.tockWithDebug("TextHistoryDaoImpl.getList");
		}
		return list;
	}
}
