/*
 * Stores date-font records in the SQLite table "date_font". Every public entry point calls
 * doLazyLoad before getDB. Reads map rows through populateItem, log any exception and return the
 * rows collected so far, never null. insert replaces one section's rows inside a transaction.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.resource.model.DateFont;

public class DateFontDaoImpl extends BaseDao implements DateFontDao {

  public DateFontDaoImpl(DBLazyLoadable dbLazyLoader) {
    super(dbLazyLoader);
  }

  @Override
  public void delete(long manualSectionId) {
    doLazyLoad();
    getDB().delete("date_font", "section_id= ?",
        new String[] { String.valueOf(manualSectionId) });
  }

  @Override
  public void delete() {
    doLazyLoad();
    getDB().delete("date_font", null, null);
  }

  /**
   * The delete and the inserts share one transaction. If either throws, endTransaction runs
   * without setTransactionSuccessful, which rolls back, and the section's old rows survive.
   */
  @Override
  public void insert(long manualSectionId, List<DateFont> dateFonts) {
    doLazyLoad();
    try {
      getDB().beginTransaction();
      delete(manualSectionId);
      insertDateFonts(dateFonts);
      getDB().setTransactionSuccessful();
    } finally {
      getDB().endTransaction();
    }
  }

  /**
   * Does not call doLazyLoad and relies on insert having done so. Each row takes the sectionId
   * carried by its DateFont. insert's manualSectionId is used only for the preceding delete. The
   * index field is stored in the "index_num" column.
   */
  private void insertDateFonts(List<DateFont> dateFonts) {
    for (DateFont dateFont : dateFonts) {
      ContentValues cv = new ContentValues();
      cv.put("section_id", dateFont.sectionId);
      cv.put("stamp_id", dateFont.stampId);
      cv.put("format", dateFont.format);
      cv.put("index_num", dateFont.index);
      cv.put("x_position", dateFont.xposition);
      cv.put("y_position", dateFont.yposition);
      cv.put("height", dateFont.height);
      cv.put("angle", dateFont.angle);
      cv.put("font", dateFont.font);
      getDB().insert("date_font", null, cv);
    }
  }

  @Override
  public List<DateFont> getList(long manualSectionId) {
    doLazyLoad();
    ArrayList<DateFont> dateFonts = new ArrayList<DateFont>();
    Cursor cursor = null;
    try {
      cursor = getDB().query(
          "date_font",
          null,
          "section_id= ?",
          new String[] { String.valueOf(manualSectionId) },
          null,
          null,
          "_id");
      // Rows come back ordered by _id.
      while (cursor.moveToNext()) {
        dateFonts.add(populateItem(cursor));
      }
    } catch (Exception e) {
      LOG.warn(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return dateFonts;
  }

  @Override
  public List<DateFont> getList() {
    doLazyLoad();
    ArrayList<DateFont> dateFonts = new ArrayList<DateFont>();
    Cursor cursor = null;
    try {
      cursor = getDB().query(
          "date_font",
          null,
          null,
          null,
          null,
          null,
          "_id");
      while (cursor.moveToNext()) {
        dateFonts.add(populateItem(cursor));
      }
    } catch (Exception e) {
      LOG.warn(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return dateFonts;
  }

  /**
   * Must read the same column names that insertDateFonts writes, with angle as a float and the
   * position and size fields as ints.
   */
  DateFont populateItem(Cursor cursor) {
    DateFont dateFont = new DateFont();
    dateFont.sectionId = cursor.getLong(cursor.getColumnIndex("section_id"));
    dateFont.stampId = cursor.getString(cursor.getColumnIndex("stamp_id"));
    dateFont.format = cursor.getString(cursor.getColumnIndex("format"));
    dateFont.index = cursor.getInt(cursor.getColumnIndex("index_num"));
    dateFont.xposition = cursor.getInt(cursor.getColumnIndex("x_position"));
    dateFont.yposition = cursor.getInt(cursor.getColumnIndex("y_position"));
    dateFont.height = cursor.getInt(cursor.getColumnIndex("height"));
    dateFont.angle = cursor.getFloat(cursor.getColumnIndex("angle"));
    dateFont.font = cursor.getString(cursor.getColumnIndex("font"));
    return dateFont;
  }

  /**
   * Groups every row by stampId, and each list keeps the _id order from getList. Example: rows
   * (A,1),(B,2),(A,3) give {A:[1,3], B:[2]}. Because getList swallows errors, a failed read yields
   * an empty map.
   */
  @Override
  public Map<String, List<DateFont>> getListWithStampIdMap() {
    HashMap<String, List<DateFont>> map = new HashMap<String, List<DateFont>>();
    for (DateFont dateFont : getList()) {
      List<DateFont> list = map.get(dateFont.stampId);
      if (list == null) {
        list = new ArrayList<DateFont>();
        map.put(dateFont.stampId, list);
      }
      list.add(dateFont);
    }
    return map;
  }
}
