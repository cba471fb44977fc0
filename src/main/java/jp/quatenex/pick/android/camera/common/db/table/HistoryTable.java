/*
 * Creates and upgrades the history table, which stores type, name, scale, newmarkable and user
 * hash for each row. createHistoryTable drops the table and rebuilds it with the full column set.
 * upgradeHistoryTable brings an existing table forward from an old schema version by adding
 * columns with ALTER TABLE. Upgrade failures are logged but not rethrown, so a column that already
 * exists does not stop the upgrade.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * history table 을 생성하고, update 한다. ( 실제로 필요한 data 들에 대하여 )
 *
 */
public class HistoryTable {
    public static class COLUMNS implements BaseColumns {
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String SCALE = "scale";
        public static final String NEWMARKABLE = "newmarkable";
        public static final String USER_HASH = "user_hash";
    }
    public static final String TABLE_NAME = "history";
    private static final LogObject LOG = new LogObject("database");

    /**
     * Steps depend only on oldVersion: 0 to 2 recreate the table, 3 adds scale and user hash, 3 to
     * 15 add newmarkable.
     */
    public static void upgradeHistoryTable(SQLiteDatabase db, int oldVersion) {
        // Tables created before version 3 get newmarkable from createHistoryTable instead.
        if (oldVersion < 16 && oldVersion >= 3) {
            try {
                // The default of 1 gives every existing row a newmarkable value of 1.
                db.execSQL("ALTER TABLE "+HistoryTable.TABLE_NAME+" ADD COLUMN "+HistoryTable.COLUMNS.NEWMARKABLE+" INTEGER DEFAULT 1;");
            } catch(SQLException e ) {
                LOG.error(e);
            }
        }

        // Worked cases: at oldVersion 2 the first block is skipped and the table is rebuilt, which
        // loses its rows. At 3 both blocks run, adding newmarkable and then scale and user_hash.
        // At 10 only newmarkable is added. At 16 or above nothing happens.
        if (oldVersion <= 3 ) {
            if (oldVersion < 3) {
                createHistoryTable(db);
            } else {
                try {
                    // Both ALTERs share one try block, so if adding scale throws, adding user_hash
                    // is not attempted.
                    db.execSQL("ALTER TABLE "+HistoryTable.TABLE_NAME+" ADD COLUMN "+HistoryTable.COLUMNS.SCALE+" INTEGER DEFAULT 1;");
                    db.execSQL("ALTER TABLE "+HistoryTable.TABLE_NAME+" ADD COLUMN "+HistoryTable.COLUMNS.USER_HASH+" INTEGER;");
                } catch(SQLException e ) {
                    LOG.error(e);
                }
            }
        }
    }

    public static void createHistoryTable(SQLiteDatabase db) {
        // The table is dropped first, so calling this on an existing database deletes all history
        // rows.
        db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
        String create = "CREATE TABLE "+HistoryTable.TABLE_NAME+" ("
                 +BaseColumns._ID+" INTEGER PRIMARY KEY, "
                 +COLUMNS.TYPE+" TEXT, "
                 +COLUMNS.NAME+" TEXT, "
                 +COLUMNS.SCALE+" FLOAT, "
                 +COLUMNS.NEWMARKABLE+" INTEGER DEFAULT 1, "
                 +COLUMNS.USER_HASH+" INTEGER"
                 +");";
        db.execSQL(create);
    }
}
