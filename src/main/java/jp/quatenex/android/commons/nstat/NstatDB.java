/*
 * Classifies each launch by comparing the session's app version with the one kept in private
 * shared preferences, storing the current version as it goes.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * nStat が覚えておく値。最後に起動したアプリのバージョンから、初回起動・更新後の起動を判定する。
 */
final class NstatDB {

    enum AppStatus {
        /** 初めての起動 */
        INITIALIZED,
        /** バージョンが変わってから初めての起動 */
        UPDATED,
        /** それ以外の起動 */
        LAUNCHED
    }

    private static final String PREFS_NAME = "_commons_core_nstat_db";

    private static final String KEY_APP_VERSION = "app_version";

    private NstatDB() {
    }

    /**
     * 今回の起動の種類を返し、今のバージョンを記録する。
     */
    static synchronized AppStatus getAppStatus(Context context, Session session) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String last = prefs.getString(KEY_APP_VERSION, null);
        String current = String.valueOf(session.appVer);
        // Writes only when the version changed; e.g. stored "1.2" and current "1.3" stores "1.3"
        // and returns UPDATED, while a null version is stored as the string "null".
        if (!current.equals(last)) {
            prefs.edit().putString(KEY_APP_VERSION, current).commit();
        }
        if (last == null) {
            return AppStatus.INITIALIZED;
        }
        return current.equals(last) ? AppStatus.LAUNCHED : AppStatus.UPDATED;
    }
}
