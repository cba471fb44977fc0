/*
 * Describes a holder that opens its SQLite database on demand through doLazyLoad and hands it out
 * through getDB.
 */
package jp.quatenex.pick.android.camera.common.db;

import android.database.sqlite.SQLiteDatabase;

public interface DBLazyLoadable {

    SQLiteDatabase getDB();

    void doLazyLoad();
}
