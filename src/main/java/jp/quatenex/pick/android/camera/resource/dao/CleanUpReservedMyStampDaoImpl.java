/*
 * Stores my-stamp ids reserved for clean-up in the clean_up_reserved_my_stamp table, one id per
 * row in its name column. Each public method calls doLazyLoad before it uses the database. The two
 * insert methods run their rows inside one transaction, and getList reads the ids back from the
 * highest _id down, logging any failure instead of throwing it.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;

public class CleanUpReservedMyStampDaoImpl extends BaseDao implements CleanUpReservedMyStampDao {

    public CleanUpReservedMyStampDaoImpl(DBLazyLoadable loadable) {
        super(loadable);
    }

    @Override
    public void delete() {
        doLazyLoad();
        getDB().delete("clean_up_reserved_my_stamp", null, null);
    }

    @Override
    public void delete(String myStampId) {
        doLazyLoad();
        // Deletes every row whose name equals the id, so an id inserted more than once is removed
        // in one call.
        getDB().delete("clean_up_reserved_my_stamp", "name= ?", new String[] { myStampId });
    }

    @Override
    public void insert(List<String> myStampIds) {
        doLazyLoad();
        try {
            getDB().beginTransaction();
            insertList(myStampIds);
            getDB().setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so an exception
            // thrown while inserting rolls back every row added in this call.
            getDB().endTransaction();
        }
    }

    @Override
    public void insert(String myStampId) {
        doLazyLoad();
        try {
            getDB().beginTransaction();
            insertItem(myStampId);
            getDB().setTransactionSuccessful();
        } finally {
            getDB().endTransaction();
        }
    }

    private void insertList(List<String> myStampIds) {
        for (String myStampId : myStampIds) {
            insertItem(myStampId);
        }
    }

    private void insertItem(String myStampId) {
        ContentValues values = new ContentValues();
        values.put("name", myStampId);
        // A failed plain insert returns -1 and no exception, and that result is not checked here,
        // so the transaction still commits the other rows.
        getDB().insert("clean_up_reserved_my_stamp", null, values);
    }

    @Override
    public List<String> getList() {
        doLazyLoad();
        HandyProfiler profiler = new HandyProfiler(LOG);
        List<String> result = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = getDB().query(
                    "clean_up_reserved_my_stamp",
                    null, null, null, null, null, "_id desc");
            while (cursor.moveToNext()) {
                String myStampId = cursor.getString(cursor.getColumnIndex("name"));
                result.add(myStampId);
            }
        } catch (Exception e) {
            LOG.warn(e);
        } finally {
            if (cursor != null)
                cursor.close();
            // The timing is logged only when AppConfig reports a debug build.
            if (AppConfig.isDebug())
                profiler.tockWithDebug("MyStampCleanUpDaoImpl.getList");
        }
        return result;
    }
}
