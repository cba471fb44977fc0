/*
 * Persists downloaded-font records in the SQLite table "downloaded_font", keyed by font_id. The
 * full write turns enums into their int values, the date into epoch millis and details into JSON.
 * populateItem reverses each of these conversions. Reads log any exception and return a partial
 * list or null instead of throwing. The status column name "downlaodStatus" is spelled the same in
 * every write, read and where clause here and must stay that way.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.DownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.FontFormat;

public class DownloadedFontDaoImpl extends BaseDao implements DownloadedFontDao {

  public DownloadedFontDaoImpl(DBLazyLoadable dbLazyLoadable) {
    super(dbLazyLoadable);
  }

  @Override
  public void delete(long id) {
    doLazyLoad();
    getDB().delete(
        "downloaded_font", "font_id= ?", new String[] { Long.toString(id) });

  }

  @Override
  public void update(DownloadedFont downloadedFont) {
    doLazyLoad();
    ContentValues cv = new ContentValues();
    cv.put("font_id", downloadedFont.id);
    cv.put("filename", downloadedFont.fileName);
    cv.put("font_format", downloadedFont.fontFormat.getValue());
    cv.put("available_days", downloadedFont.availableDays);
    cv.put("downloadedDate", downloadedFont.downloadedDate.getTime());
    cv.put("downlaodStatus", downloadedFont.downloadStatus.getValue());
    cv.put("details", downloadedFont.getDetailsByJson());

    // The row is written through BaseDao's insertWithoutWarn rather than getDB().update.
    insertWithoutWarn("downloaded_font", null, cv);
  }

  /**
   * Reads back exactly the columns that update(DownloadedFont) writes, rebuilding FontFormat and
   * DownloadStatus from their stored ints and the date from its millis.
   */
  private DownloadedFont populateItem(Cursor cursor) {
    DownloadedFont downloadedFont = new DownloadedFont();
    downloadedFont.id = cursor.getLong(cursor.getColumnIndex("font_id"));
    downloadedFont.availableDays = cursor.getInt(cursor.getColumnIndex("available_days"));
    downloadedFont.fileName = cursor.getString(cursor.getColumnIndex("filename"));
    downloadedFont.fontFormat = FontFormat.getFontFormatFromValue(cursor.getInt(cursor
        .getColumnIndex("font_format")));
    downloadedFont.downloadedDate = new Date(cursor.getLong(cursor
        .getColumnIndex("downloadedDate")));
    downloadedFont.downloadStatus = DownloadStatus.getDownloadStatusFromValue(cursor.getInt(cursor
        .getColumnIndex("downlaodStatus")));

    downloadedFont.setDetailsByJson(cursor.getString(cursor.getColumnIndex("details")));

    return downloadedFont;
  }

  @Override
  public List<DownloadedFont> getList() {
    doLazyLoad();
    HandyProfiler profiler = new HandyProfiler(LOG);
    ArrayList<DownloadedFont> result = new ArrayList<DownloadedFont>();
    Cursor cursor = null;
    try {
      cursor = getDB().query(
          "downloaded_font",
          null,
          null,
          null,
          null,
          null,
          "_id");
      while (cursor.moveToNext()) {
        result.add(populateItem(cursor));
      }
    } catch (Exception e) {
      LOG.warn(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      // Timing is logged only in debug builds. The profiler is created either way.
      if (AppConfig.isDebug()) {
        profiler.tockWithDebug("DownloadedFontDaoImpl.getList");
      }

    }

    return result;
  }

  @Override
  public DownloadedFont get(long id) {
    doLazyLoad();
    Cursor cursor = null;
    try {
      cursor = getDB().query(
          "downloaded_font",
          null,
          "font_id= ?",
          new String[] { String.valueOf(id) },
          null,
          null,
          "_id");
      // When several rows share the id, the one with the lowest _id wins. The method returns null
      // when nothing matches or when the query or mapping throws.
      if (cursor.moveToFirst()) {
        DownloadedFont downloadedFont = populateItem(cursor);
        if (AppConfig.isDebug()) {
          LOG.debug("DownloadedFontDao.get " + downloadedFont);
        }
        return downloadedFont;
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
  public void delete() {
    doLazyLoad();
    getDB().delete("downloaded_font", null, null);
  }

  /**
   * Changes only the status column. If no row has this id, SQLite updates zero rows and nothing is
   * created.
   */
  @Override
  public void update(long id, DownloadStatus downloadStatus) {
    doLazyLoad();
    ContentValues cv = new ContentValues();
    cv.put("downlaodStatus", downloadStatus.getValue());
    getDB().update("downloaded_font", cv, "font_id= ?",
        new String[] { String.valueOf(id) });

  }

  @Override
  public List<DownloadedFont> getDownloadedList() {
    doLazyLoad();
    HandyProfiler profiler = new HandyProfiler(LOG);
    ArrayList<DownloadedFont> result = new ArrayList<DownloadedFont>();
    Cursor cursor = null;
    try {
      // Selects both DOWNLOADED and DOWNLOADED_BUT_EXPIRED fonts, so expired files still count as
      // present. Any other status is excluded, and the int codes are bound as strings.
      String where = "downlaodStatus=? OR downlaodStatus=?";
      String[] whereArgs = new String[] {
          Integer.toString(DownloadStatus.DOWNLOADED.getValue()),
          Integer.toString(DownloadStatus.DOWNLOADED_BUT_EXPIRED.getValue())
      };
      cursor = getDB().query(
          "downloaded_font",
          null,
          where,
          whereArgs,
          null,
          null,
          "_id");
      while (cursor.moveToNext()) {
        result.add(populateItem(cursor));
      }
    } catch (Exception e) {
      LOG.warn(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }

      if (AppConfig.isDebug()) {
        profiler.tockWithDebug("DownloadedFontDaoImpl.getDownloadedList " + result.size());
      }
    }

    return result;
  }

}
