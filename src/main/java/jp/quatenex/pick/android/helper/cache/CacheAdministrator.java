/*
 * Stores Java-serialized objects in a single SQLite table, keyed by a category name plus a string
 * key, with each row's write time kept alongside. Each instance is bound to one category and a
 * capacity. Puts and gets open a fresh SQLiteOpenHelper, run under a static monitor shared by
 * every instance, and close the helper afterwards. Writing also records the last cache time
 * through CacheChecker, and reads treat rows older than CacheChecker's clear interval as missing.
 * After each put, rows beyond the category's capacity are deleted, oldest first by stored time.
 */
package jp.quatenex.pick.android.helper.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

/*
 * java.io.Serializableなオブジェクトをカテゴリとキー単位でSQLiteにキャッシュする。
 */
public class CacheAdministrator<T>{
        
        private final static String TAG = "CacheAdministrator";
        protected static final LogObject LOG = new LogObject(TAG);
        /**
         * Static, so that every instance, whatever its category, queues its puts, gets and
         * single-key deletes on one lock; deleteCaches and deleteAllCaches do not take it.
         */
        private static Object monitor = new Object();
        
        // データベースの名前
        private static final String DATABASE_NAME= "cache.db";

        // データベースのバージョン
        private static final int DATABASE_VERSION = 2;
        
        private static final String TABLE_NAME      = "datacache";
        private static final String COLUMN_CATEGORY      = "cate";
        private static final String COLUMN_KEY          = "key";
        private static final String COLUMN_DATA         = "data";
        private static final String COLUMN_DATE         = "date";
        
        protected String categoryName;
        /**
         * Read by deleteCachesOverCapacity after each put; any negative value turns trimming off,
         * not only -1.
         */
        protected int capacity;
         
        private static final String TABLE_CREATE = 
                "CREATE TABLE " + TABLE_NAME + "(" +
                "_id INTEGER PRIMARY KEY, " +
                COLUMN_CATEGORY + " TEXT NOT NULL, " +
                COLUMN_KEY + " TEXT NOT NULL, " +
                COLUMN_DATA + " BLOB NOT NULL, " +
                COLUMN_DATE + " INTEGER NOT NULL)";
        
        /**
         * Composite index on category then key, matching the where clause that put, get and
         * single-key delete use.
         */
        private static final String FIRST_INDEX_CREATE =
                "CREATE INDEX first_index on " + TABLE_NAME + " (" + COLUMN_CATEGORY + " , " + COLUMN_KEY + ")";
        
        private static final String FIRST_INDEX = "first_index";

        // データベースを管理する SQLiteOpenHelper
        class CacheDBOpenHelper extends SQLiteOpenHelper {

                public CacheDBOpenHelper(Context context) {
                        super(context, DATABASE_NAME, null, DATABASE_VERSION);
                }

                @Override
                public void onCreate(SQLiteDatabase db) {            
                        db.execSQL(TABLE_CREATE);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        // Runs only when an existing database has a lower version number; it adds
                        // the category/key index and leaves the table and its rows as they are.
                        db.execSQL(FIRST_INDEX_CREATE);
                }
        }

        private Context context;

        public CacheAdministrator(Context context, String categoryName, int capacity) {
                this.context = context;
                this.categoryName = categoryName;
                this.capacity = capacity;
        }

        public CacheAdministrator(Context context,
                        CacheProxy.Category category) {
                this.context = context;
                this.categoryName = category.name;
                this.capacity = category.size;
        }
                
        // 格納
        public void putInCache(String key,T object) {
                // 格納のために最後が格納された時刻を変更
        		CacheChecker.updateLastCacheTime(context);
                // Times the whole put, covering both serialization and database work, and logs the
                // result at the end.
                HandyProfiler profiler = new HandyProfiler(LOG);
                ContentValues values = new ContentValues();    
                
                ObjectOutputStream out = null;
                try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Serializes before the lock is taken, so the object must be Serializable.
                        // Any failure, including OutOfMemoryError, returns without touching the
                        // database, although the last cache time has already been updated by then.
                        out = new ObjectOutputStream(bos);
                        out.writeObject(object);
                        out.flush();
                        out.close();
                
                        values.put(COLUMN_CATEGORY, categoryName);
                        values.put(COLUMN_KEY, key);
                        values.put(COLUMN_DATA, bos.toByteArray());
                        // Wall-clock milliseconds, used both for expiry on read and for ordering
                        // rows when trimming to capacity.
                        values.put(COLUMN_DATE, System.currentTimeMillis());
                }
                catch (OutOfMemoryError e){
                        return;
                }
                catch (Exception e) {
                        LOG.warn(e);
                        return;
                }
                finally {
                        if(out != null) try { out.close(); } catch (IOException e) { LOG.warn(e); }
                }

                CacheDBOpenHelper helper = new CacheDBOpenHelper(context);
                Cursor cursor = null;    
                // ロック開始
                synchronized(monitor) {
                	try {
	                        // Each call opens and closes its own helper; holding the monitor keeps
	                        // concurrent puts and gets in this process from interleaving on the
	                        // database.
	                        SQLiteDatabase db = helper.getWritableDatabase();
	                        db.setLockingEnabled(true);
	        
	                        // Update-or-insert: looks for a row with the same category and key. If
	                        // one exists, every matching row is overwritten with the new data and
	                        // time; otherwise a new row is inserted. The lookup and the write are
	                        // not wrapped in a transaction, but the monitor covers both.
	                        cursor = db.query(TABLE_NAME, new String[]{COLUMN_KEY}, COLUMN_CATEGORY+"=?" + " AND " + COLUMN_KEY+"=?", 
	                                                          new String[]{categoryName, key}, null, null, null);
	
	                        if (cursor.moveToFirst()) {
	                                db.update(TABLE_NAME, values, COLUMN_CATEGORY+"=?" + " AND " + COLUMN_KEY+"=?",
	                                        new String[]{categoryName, key});
	                        } 
	                        else {
	                                db.insert(TABLE_NAME, null, values);
	                        }
	
	                        // Trimming runs inside the same lock after every write. The new row
	                        // has the newest time, so it survives unless capacity is 0.
	                        deleteCachesOverCapacity(db);
	                }
	                catch( Exception e2 ){
	                        LOG.warn(e2);
	                }
	                finally {
	                        if(cursor != null) cursor.close();
	                        helper.close();    
	                }
                }
                
                profiler.tockWithDebug(String.format("putInCache (%s)", key));                    
        }
        
        // 容量がオーバさせたcache削除
        private void deleteCachesOverCapacity(SQLiteDatabase db) {
                if(capacity >= 0) { // 容量無制限のカテゴリでは-1とする。0がくれば過去に保存された情報をすべて消したい状況とする
                        // 日付逆順でOrder by の処理が挟まれるため、capacityレコードの位置の日付のより過去のキャッシュを消す
                        Cursor cursor = db.query(TABLE_NAME, new String[]{COLUMN_DATE}, COLUMN_CATEGORY + "=?",
                                                         new String[]{categoryName}, null, null, COLUMN_DATE + " DESC");
                        // Rows come back newest first. Example: capacity 3 with times 50, 40, 30,
                        // 20, 10 gives five rows, more than 3, so position 3 holds time 20, and
                        // rows at 20 and 10 are deleted, keeping 50, 40 and 30.
                        if(cursor.getCount() > capacity) {
                                // Moving to position capacity lands on the newest row beyond
                                // capacity; for capacity 0 this is the newest row.
                                cursor.moveToPosition(capacity);
                                long date = cursor.getLong(0);
                                // Deletes by time rather than by row position, so rows that share
                                // the cutoff time all go, even one that falls within capacity:
                                // times 50, 40, 20, 20 with capacity 3 leave only 50 and 40.
                                db.delete(TABLE_NAME, COLUMN_CATEGORY+"=?" + " AND " + COLUMN_DATE + " <= ?",
                                          new String[]{categoryName , String.valueOf(date)});
                        }
                        // The cursor is closed here only on the normal path; an exception from the
                        // query or delete propagates to the caller's catch block in putInCache.
                        cursor.close();
                }
        }
        
        // 獲得
        @SuppressWarnings("unchecked")
        public T getFromCache(String key) {
                HandyProfiler profiler = new HandyProfiler(LOG);
                
                T returnObject = null;
                CacheDBOpenHelper helper = new CacheDBOpenHelper(context);
                Cursor cursor = null;

                byte[] data;
                // ロック開始
                synchronized(monitor) {
                        try
                        {
                                try{
                                        SQLiteDatabase db = helper.getReadableDatabase();
                                        db.setLockingEnabled(true);
                                        cursor = db.query(TABLE_NAME, new String[]{COLUMN_DATA,COLUMN_DATE}, COLUMN_CATEGORY+"=?" + 
                                                                          " AND " + COLUMN_KEY+"=?",
                                                                          new String[]{categoryName, key}, null, null, null);
                                        // A missing row returns null. An expired row also returns
                                        // null but stays in the table until a capacity trim or a
                                        // full clear removes it.
                                        if(!cursor.moveToFirst())
                                        {
                                                return null;
                                        }
                                        long date = cursor.getLong(1);
                                        if(true == CacheChecker.isTimeToClear(date)) {
                                        	return null;
                                        }
                                        data = cursor.getBlob(0);
                                }
                                catch(OutOfMemoryError e){
                                        return null;
                                } 
                                catch (Exception e){
                                        LOG.warn(e);
                                        return null;
                                }
                        }
                        finally {
                                // This finally block also runs for the early returns above, so the
                                // cursor and helper are closed on every path.
                                if(cursor != null) cursor.close();
                                helper.close();    
                        }
                }

                ObjectInputStream in = null;
                try {
                        in = new ObjectInputStream(new ByteArrayInputStream(data));
                        // The cast is unchecked because of erasure, so a stored object of some
                        // other type is not caught here; the mismatch surfaces where the caller
                        // uses the value.
                        returnObject = (T)in.readObject();
                } catch (Exception e){
                        LOG.warn(e);
                } finally {
                        profiler.tockWithDebug(String.format("getFromCache (%s)", key));                    
                        if(in != null) try { in.close(); } catch (IOException e) { LOG.warn(e); }
                }
                return returnObject;
        }

        // 指定したカテゴリの全キャッシュを消す
        public void deleteCaches(){
        	// Deletes every row of this instance's category without taking the monitor.
        	CacheDBOpenHelper helper = new CacheDBOpenHelper(context);
        	try{        		
	        	SQLiteDatabase db = helper.getWritableDatabase();
				int row = db.delete(TABLE_NAME,  COLUMN_CATEGORY + "=?", new String[]{categoryName});
	        	LOG.debug("deleteCaches "+row);
        	}catch(Exception e){
        		LOG.warn(e);
        	}
        	finally {
                helper.close();    
        	}
        }
        
        // 指定したカテゴリの指定したキーのキャッシュを消す
        public void deleteCache(String key){
        	// Unlike deleteCaches, this runs under the shared monitor, so it cannot interleave
        	// with a put or get.
        	CacheDBOpenHelper helper = new CacheDBOpenHelper(context);
        	// ロック開始
          	synchronized(monitor) {
	        	try{        		
		        	SQLiteDatabase db = helper.getWritableDatabase();
					int row = db.delete(TABLE_NAME, COLUMN_CATEGORY+"=?" + " AND " +
								 	COLUMN_KEY+"=?", new String[]{categoryName,key});
		        	LOG.debug("deleteCache "+row);
	        	}catch(Exception e){
	        		LOG.warn(e);
	        	} finally {
	                helper.close();    
	        	}
          	}
        }
        
        // 登録された全カテゴリの全キャッシュを消す
        public void deleteAllCaches(){
                HandyProfiler profiler = new HandyProfiler(LOG);
                int row = 0;
                CacheDBOpenHelper helper = new CacheDBOpenHelper(context);
                try{                                                
                        SQLiteDatabase db = helper.getWritableDatabase();
                        // A null where clause deletes every row of every category, so this
                        // instance's category name plays no part; CacheChecker relies on this by
                        // building an instance with a null category.
                        row = db.delete(TABLE_NAME, null, null);
                }catch(Exception e){
                        LOG.warn(e);
                }
                finally {
                        helper.close();
                        profiler.tockWithDebug(String.format("deleteAllCaches (%d row affected)", row));
                }
        }
        
        
        public String getCategory() {
                return categoryName;
        }
}
