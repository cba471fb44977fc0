/*
 * Persists DateTimeFont entries in the date_font table, one row per entry with its section, stamp
 * id, format, index, position, height, angle and font. insert replaces a section's rows inside one
 * transaction. Both getList methods read rows in ascending _id order through populateItem, and
 * getListWithStampIdMap groups the full list by stamp id. Every public method except
 * getListWithStampIdMap calls doLazyLoad itself; that one reaches it through getList.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.resource.model.font.DateTimeFont;

public class DateTimeFontDaoImpl extends BaseDao implements DateTimeFontDao {

    public DateTimeFontDaoImpl(DBLazyLoadable loadable) {
        super(loadable);
    }

    public void delete(long sectionId){
        doLazyLoad();
        final String whereClause = "section_id= ?";
        final String whereArgs[] = new String[]{ String.valueOf(sectionId) };
        // The section id is passed as a bound string argument, so a section with no rows simply
        // deletes nothing.
        getDB().delete("date_font", whereClause, whereArgs);
    }

    public void insert(long sectionId, List<DateTimeFont> list){
        doLazyLoad();
        try {
            getDB().beginTransaction();
            // Old rows are deleted in the same transaction as the new inserts, so an exception
            // partway through rolls back the deletion and leaves the old rows in place.
            delete(sectionId);
            // Each row takes the entry's own sectionId field, not the sectionId argument, so an
            // entry carrying another section id is stored under that other section.
            insertDateTimeFonts(list);
            getDB().setTransactionSuccessful();
        } finally {
            getDB().endTransaction();
        }
    }

    /**
     * An empty list inserts nothing, so insert with an empty list only clears the section.
     */
    private void insertDateTimeFonts(List<DateTimeFont> list) {
        for(DateTimeFont dateTimeFont : list){
            ContentValues values = new ContentValues();
            values.put("section_id", dateTimeFont.sectionId);
            values.put("stamp_id", dateTimeFont.stampId);
            values.put("format", dateTimeFont.format);
            values.put("index_num", dateTimeFont.index);
            values.put("x_position", dateTimeFont.xposition);
            values.put("y_position", dateTimeFont.yposition);
            values.put("height", dateTimeFont.height);
            values.put("angle", dateTimeFont.angle);
            values.put("font", dateTimeFont.font);
            getDB().insert("date_font", null, values);
        }
    }

    public List<DateTimeFont> getList(long sectionId){
        doLazyLoad();
        List<DateTimeFont> list = new ArrayList<DateTimeFont>();
        Cursor cursor = null;
        try{
            cursor = getDB().query(
                    "date_font",
                    null,
                    "section_id= ?",
                    new String[]{ String.valueOf(sectionId) },
                    null, null, "_id");
            while(cursor.moveToNext()){
                list.add(populateItem(cursor));
            }
        }catch(Exception e){
            LOG.warn(e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    public List<DateTimeFont> getList(){
        doLazyLoad();
        List<DateTimeFont> list = new ArrayList<DateTimeFont>();
        Cursor cursor = null;
        try{
            cursor = getDB().query(
                    "date_font",
                    null,
                    null,
                    null,
                    null, null, "_id");
            while(cursor.moveToNext()){
                list.add(populateItem(cursor));
            }
        }catch(Exception e){
            LOG.warn(e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Reads each column by name from a cursor opened with a null projection, so every column of
     * the table is available; angle is read as a float, section_id as a long, and the rest as int
     * or string.
     */
    DateTimeFont populateItem(Cursor cursor) {
        DateTimeFont dateTimeFont = new DateTimeFont();
        dateTimeFont.sectionId = cursor.getLong(cursor.getColumnIndex("section_id"));
        dateTimeFont.stampId = cursor.getString(cursor.getColumnIndex("stamp_id"));
        dateTimeFont.format = cursor.getString(cursor.getColumnIndex("format"));
        dateTimeFont.index = cursor.getInt(cursor.getColumnIndex("index_num"));
        dateTimeFont.xposition = cursor.getInt(cursor.getColumnIndex("x_position"));
        dateTimeFont.yposition = cursor.getInt(cursor.getColumnIndex("y_position"));
        dateTimeFont.height = cursor.getInt(cursor.getColumnIndex("height"));
        dateTimeFont.angle = cursor.getFloat(cursor.getColumnIndex("angle"));
        dateTimeFont.font = cursor.getString(cursor.getColumnIndex("font"));
        return dateTimeFont;
    }

    public void delete(){
        doLazyLoad();
        getDB().delete("date_font", null, null);
    }

    @Override
    public Map<String, List<DateTimeFont>> getListWithStampIdMap() {
        // Example: entries with stamp ids A, B, A in _id order give A -> [first, third] and B ->
        // [second], and each list keeps the _id order. Entries with a null stampId are grouped
        // under the null key, which HashMap allows.
        Map<String, List<DateTimeFont>> dateMapWithStampId = new HashMap<String, List<DateTimeFont>>();
        List<DateTimeFont> dateList = getList();
        for(DateTimeFont dateItem : dateList) {
            List<DateTimeFont> sameDateList = dateMapWithStampId.get(dateItem.stampId);
            if(sameDateList == null) {
                sameDateList = new ArrayList<DateTimeFont>();
                dateMapWithStampId.put(dateItem.stampId, sameDateList);
            }
            sameDateList.add(dateItem);
        }
        return dateMapWithStampId;
    }

}
