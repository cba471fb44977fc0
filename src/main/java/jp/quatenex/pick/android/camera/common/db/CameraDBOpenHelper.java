/*
 * Creates and upgrades the app's SQLite schema through Android's SQLiteOpenHelper, at schema
 * version 17. A fresh database runs the same table setup as an upgrade, passing -1 as the old
 * version, and then creates the history table. With -1, every "older than" step fires and only the
 * two steps guarded against -1 are skipped. An upgrade from a lower version first drops the tables
 * named in OldTables, then applies each step whose threshold the old version falls below. Table
 * creation is handed to PopulatableTable objects and to static methods on the table classes.
 */
package jp.quatenex.pick.android.camera.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.db.table.CleanUpReservedMyStampTable;
import jp.quatenex.pick.android.camera.common.db.table.DateTimeFontTable;
import jp.quatenex.pick.android.camera.common.db.table.DownloadedFontTable;
import jp.quatenex.pick.android.camera.common.db.table.FontHistoryTable;
import jp.quatenex.pick.android.camera.common.db.table.FontMetaTable;
import jp.quatenex.pick.android.camera.common.db.table.FrameTable;
import jp.quatenex.pick.android.camera.common.db.table.PurchaseTable;
import jp.quatenex.pick.android.camera.common.db.table.TextHistoryTable;
import jp.quatenex.pick.android.camera.common.db.table.GenericSectionMetaTable;
import jp.quatenex.pick.android.camera.common.db.table.HistoryTable;
import jp.quatenex.pick.android.camera.common.db.table.NewMarkTable;
import jp.quatenex.pick.android.camera.common.db.table.OldTables;
import jp.quatenex.pick.android.camera.common.db.table.PopulatableTable;
import jp.quatenex.pick.android.camera.common.db.table.StampSectionDetailTable;
import jp.quatenex.pick.android.camera.common.db.table.StampSectionMetaTable;

public class CameraDBOpenHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "pickcamera.db";

    /**
     * Sentinel old version used on creation; it is below every threshold, so each oldVersion < N
     * step runs.
     */
    static final int OLD_DB_VERSION_FROM_CREATE = -1;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, which
     * passes the previous number as oldVersion.
     */
    static final int DB_VERSION = 17;

    private static final LogObject LOG = new LogObject(DBLogTag.TAG);

    public CameraDBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION); 
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (AppConfig.isDebug()) {
            LOG.info("CameraDBOpenHelper.onCreate");
        }
        // createOrUpgradeTables has already called HistoryTable.upgradeHistoryTable with -1 before
        // the history table is created here.
        createOrUpgradeTables(db, OLD_DB_VERSION_FROM_CREATE);

        HistoryTable.createHistoryTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Does nothing unless the stored version is below the current one.
        if (oldVersion < newVersion) {
            if (AppConfig.isDebug()) {
                LOG.info("CameraDBOpenHelper.onUpgrade oldVersion = " + oldVersion + ", newVersion = " + newVersion);
            }

            // Old tables are dropped before new ones are populated, as "DROP TABLE IF EXISTS "
            // plus each name in OldTables.tableNames; IF EXISTS lets this run whether or not a
            // table is present.
            execMultipleSQL(db, "DROP TABLE IF EXISTS ", OldTables.tableNames);

            createOrUpgradeTables(db, oldVersion);
        }
    }

    // SQLを複数実行
    // commonPrefix: すべてのSQLに共通する先頭の文字列
    // sqlSuffixes: 各SQlの差分
    private void execMultipleSQL(SQLiteDatabase db, String commonPrefix, String[] sqlSuffixes) {
        // Prefix and suffix are joined with no separator, so the prefix must carry its own
        // trailing space; an empty array runs nothing.
        for (String suffix : sqlSuffixes) {
            db.execSQL(commonPrefix + suffix);
        }
    }

    /**
     * For example, an upgrade from 13 skips both steps in upgradeTablesBelowVersion8, rebuilds the
     * new-mark table, runs the section-index and folded-item-name upgrades, then the history
     * upgrade. From 15, only the new-mark rebuild and the history upgrade run.
     */
    private void createOrUpgradeTables(SQLiteDatabase db, final int oldVersion) {

        upgradeTablesBelowVersion8(db, oldVersion);

        // Version 17 keeps the type of each new mark; the table is rebuilt (its marks come back
        // from VersionUpdateHelper).
        if (oldVersion < 17) {
            PopulatableTable[] tables = new PopulatableTable[] { new NewMarkTable() };
            populateTables(db, tables);
        }

        // Excludes -1, so a freshly created database skips these upgrades; they run only on real
        // upgrades from versions 0 through 13.
        if (oldVersion < 14 && oldVersion > OLD_DB_VERSION_FROM_CREATE) {
            StampSectionMetaTable.upgradeTableForSectionIndex(db);
        }

        if (oldVersion < 15 && oldVersion > OLD_DB_VERSION_FROM_CREATE) {
            StampSectionMetaTable.upgradeTableForFoldedItemName(db);
        }

        HistoryTable.upgradeHistoryTable(db, oldVersion);
    }

    private void upgradeTablesBelowVersion8(SQLiteDatabase db, final int oldVersion) {

        // Versions below 6 get all ten base tables and versions below 8 get the reserved-my-stamp
        // cleanup table, so a fresh database (-1) gets both groups.
        if (oldVersion < 6) {
            PopulatableTable[] tables = new PopulatableTable[] {
                    new StampSectionDetailTable(), new DateTimeFontTable(), new StampSectionMetaTable(),
                    new GenericSectionMetaTable(), new PurchaseTable(),
                    new DownloadedFontTable(), new FontMetaTable(), new FontHistoryTable(), new TextHistoryTable(),
                    new FrameTable() };
            populateTables(db, tables);
        }

        if (oldVersion < 8) {
            populateTables(db, new PopulatableTable[] { new CleanUpReservedMyStampTable() });
        }
    }

    private void populateTables(SQLiteDatabase db, PopulatableTable[] tables) {
        // Populates in array order; debug builds log each table first.
        for (PopulatableTable t : tables) {
            if (AppConfig.isDebug()) {
                LOG.debug("CameraDBOpenHelper.populateTable " + t);
            }
            t.populate(db);
        }
    }
}
