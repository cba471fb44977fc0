/*
 * Shared base for the DAOs below. It holds the DBLazyLoadable that supplies the SQLiteDatabase and
 * performs lazy loading, and subclass methods trigger that loading before they touch the database.
 */
package jp.quatenex.pick.android.camera.resource.dao;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.db.DBLazyLoadable;

public abstract class BaseDao {
    protected DBLazyLoadable loadable;
    public BaseDao(DBLazyLoadable loadable){
        this.loadable = loadable;
    }

    final static LogObject LOG = new LogObject("database");

    SQLiteDatabase getDB(){
        return loadable.getDB();
    }

    void doLazyLoad(){
        loadable.doLazyLoad();
    }

    public long insertWithoutWarn(String table, String nullColumnHack, ContentValues values){
        long result = -1;
        try{
            // Returns the new row id, or -1 when insertOrThrow throws an SQLException, which is
            // swallowed without any logging.
            result = getDB().insertOrThrow(table, nullColumnHack, values);
        }catch(SQLException e){
        }
        return result;
    }
}
