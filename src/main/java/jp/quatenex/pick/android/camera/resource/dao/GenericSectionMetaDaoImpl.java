/*
 * Keeps a folded flag per section id in the generic_section_meta table. update records a flag by
 * inserting a new row. get returns the first row for a section in _id order, and getMap builds a
 * map of all rows keyed by section id. Each public method calls doLazyLoad before it uses the
 * database.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;

public class GenericSectionMetaDaoImpl extends BaseDao implements GenericSectionMetaDao {

    public GenericSectionMetaDaoImpl(DBLazyLoadable loadable) {
        super(loadable);
    }

    public void update(long sectionId, boolean folded){
        doLazyLoad();
        GenericSectionMeta sectionMeta = new GenericSectionMeta(sectionId, folded);
        // Adds a row through insert rather than updating an existing row for the section.
        insert(sectionMeta);
    }

    public GenericSectionMeta get(long sectionId) {
        doLazyLoad();
        Cursor cursor = null;
        try {
            cursor = getDB().query(
                    "generic_section_meta",
                    null,
                    "section_id= ?",
                    new String[]{ String.valueOf(sectionId) },
                    null, null, "_id");
            // Only the first row is read. When there is no row, or when a failure occurs and is
            // logged, the method falls through to return null.
            if (cursor.moveToFirst()) {
                return populateItem(cursor);
            }
        }catch(Exception e){
            LOG.warn(e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    void insert(GenericSectionMeta sectionMeta) {
        doLazyLoad();
        ContentValues values = new ContentValues();
        values.put("section_id", sectionMeta.sectionId);
        // The boolean is stored as 1 or 0, and populateItem turns it back into a boolean by
        // comparing with 1.
        values.put("folded", sectionMeta.folded);
        getDB().insert("generic_section_meta", null, values);
    }

    public Map<Long, GenericSectionMeta> getMap(){
        doLazyLoad();
        HandyProfiler profiler = new HandyProfiler(LOG);
        Map<Long, GenericSectionMeta> resultMap = new HashMap<Long, GenericSectionMeta>();
        Cursor cursor = null;
        try{
            cursor = getDB().query(
                    "generic_section_meta",
                    null,
                    null,
                    null,
                    null, null, "_id");
            while(cursor.moveToNext()){
                GenericSectionMeta sectionMeta = populateItem(cursor);
                // When several rows share a section id, later rows overwrite earlier ones, so the
                // map keeps the row with the highest _id, whereas get returns the row with the
                // lowest.
                resultMap.put(sectionMeta.sectionId, sectionMeta);
            }
        }catch(Exception e){
            LOG.warn(e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
            // The timing is logged here without the AppConfig.isDebug check that the other DAOs
            // use.
            profiler.tockWithDebug("GenericSectionMetaDaoImpl.getMap");
        }
        return resultMap;
    }

    private GenericSectionMeta populateItem(Cursor cursor) {
        GenericSectionMeta sectionMeta = new GenericSectionMeta();
        sectionMeta.sectionId = cursor.getLong(cursor.getColumnIndex("section_id"));
        // Any stored value other than 1, including 0, reads as false.
        sectionMeta.folded = cursor.getInt(cursor.getColumnIndex("folded")) == 1 ? true : false;
        return sectionMeta;
    }

    @Override
    public void delete() {
        doLazyLoad();
        getDB().delete("generic_section_meta", null, null);
    }
}
