/*
 * Decides when the whole SQLite object cache should be wiped, based on a last-cache time kept in
 * shared preferences, and runs the wipe on the calling thread or a new one. Each put through
 * CacheAdministrator refreshes that time, so with the default 720 minutes the cache is wiped only
 * after no put has happened for more than 12 hours. The conditional execute methods check the
 * stored time, reset it, then clear. The unconditional ones clear without checking or resetting
 * it.
 */
package jp.quatenex.pick.android.helper.cache;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * DB形式のキャッシュファイルをクリアするタイミングをチェックするクラス
 *
 */
public class CacheChecker implements Runnable{
private final static String TAG = "CacheAdministrator";
        final static LogObject LOG = new LogObject(TAG);
        
        /**
         * Preference file and key shared by isTimeToClear and updateLastCacheTime.
         */
        static final String PREFS_CACHE = "cache";
        static final String PREF_LAST_CACHE_TIME = "lastCacheTime";
        
        // キャッシュクリア間隔のデフォルト値(分) 720 = 12時間
        public static final int DEFAULT_INTERVAL_TO_CLEAR_IN_MINUTE = 12 * 60;

        // キャッシュを削除する間隔(分)
        static int clearInterval = DEFAULT_INTERVAL_TO_CLEAR_IN_MINUTE;
        
        private Context context;

        /**
         * オプションでDB形式のキャッシュファイルをクリアする時間を変更する場合。
         * デフォルトは１２時間毎。アプリ起動時などに呼んでおいた方が良い。
         * 
         * @param intervalInMinute 時間間隔(分)
         */
        public static void setDBCacheClearInterval(int intervalInMinute) {
        	// The field is static, so the new interval applies to every later check, including the
        	// per-row expiry that CacheAdministrator.getFromCache applies.
        	clearInterval = intervalInMinute;
        }

        public CacheChecker(Context context) {
                this.context = context;
        }
        
        @Override
        public void run() {
            LOG.info("*** time to clear db cache ***");
            // The category and capacity passed here are never used, because deleteAllCaches
            // deletes across all categories.
            CacheAdministrator<?> adm = new CacheAdministrator<Object>(context, null, 0);
            adm.deleteAllCaches();
        }

        /**
         * 別スレッドでdB形式のキャッシュをクリアする必要があれば、クリアする
         */
        public void executeClearOnThreadIfNeedToClear() {
                // The stored time is reset before the clearing thread starts, so a second call
                // soon after sees a fresh time and starts no second clear.
                if (isTimeToClear()) {
                        // クリアすべき時間である場合
                        updateLastCacheTime(context);
                        
                        // クリア実行
                        new Thread(this).start();            
                }
        }
        
        /**
         * 同一スレッドでdB形式のキャッシュをクリアする必要があれば、クリアする
         */
        public void executeClearIfNeedToClear() {
                if (isTimeToClear()) {
                        // クリアすべき時間である場合
                        updateLastCacheTime(context);
                        
                        // クリア実行
                        run(); // 同じスレッドで実行        
                }
        }
        
        /**
         * 別スレッドでdB形式のキャッシュをクリアする
         */
        public void executeClearOnThread() {
                // クリア実行
                new Thread(this).start();            
        }
        
        /**
         * 同一スレッドでdB形式のキャッシュをクリアする
         */
        public void executeClear() {
                // クリア実行
                run(); // 同じスレッドで実行        
        }
        
        /**
         * 現時刻がクリアすべき時刻かチェック
         * 
         * @return クリアすべき時刻である場合 true
         */
        public boolean isTimeToClear() {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
                // プリファレンスに最終キャッシュ時刻がなければ現在時刻を用いる
                long timeMillis = prefs.getLong(PREF_LAST_CACHE_TIME, new Date().getTime());
                return isTimeToClear(timeMillis);
        }
        
        /**
         * 時刻がクリアすべき時刻かチェック
         * 
         * @param timeMillis チェックする時刻(Milli sec)
         * @return クリアすべき時刻である場合 true
         */
        public static boolean isTimeToClear(long timeMillis) {
                // Example: with the default 720 minutes at 20:00, the reference time is 08:00 that
                // day. A stored time of 07:59 is before it and gives true, while exactly 08:00
                // gives false because after() is strict.
                Date lastCacheTime = new Date(timeMillis);
                
                // 比較用の時刻を作る（現在時刻からこの値を引き算した時刻を比較用にする）
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MINUTE, -clearInterval);  
                Date referenceTime = cal.getTime();
                
                // 最終キャッシュ時刻が基準時刻より古い場合
                return referenceTime.after(lastCacheTime);
        }

        /**
         * プリファレンスに現在時刻をミリ秒単位で保存する
         * 
         * @param context
         */
        public static void updateLastCacheTime(Context context) {
                // 最終キャッシュ時刻をプリファレンスに保存
                SharedPreferences prefs = context.getSharedPreferences(PREFS_CACHE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                Date now = new Date();
                editor.putLong(PREF_LAST_CACHE_TIME, now.getTime());
                // commit writes synchronously and blocks the calling thread until the preference
                // is saved; its success flag is not checked.
                editor.commit();                
        }
}
