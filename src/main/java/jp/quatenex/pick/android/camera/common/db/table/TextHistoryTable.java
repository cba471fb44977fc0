/*
 * Defines the SQLite table that stores text decoration history: its column names, a full
 * drop-and-create, and two in-place column additions for databases made before those columns
 * existed. populate rebuilds the table from scratch, while each upgrade method adds one column and
 * leaves existing rows in place with that column set to 0.
 */
package jp.quatenex.pick.android.camera.common.db.table;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 텍스트 데코 히스토리 테이블입니다.
 */
public class TextHistoryTable implements PopulatableTable {

    private static final LogObject LOG = new LogObject("database");

    public static final String TABLE_NAME = "text_history";

    public TextHistoryTable() {
    }

    public static class COLUMNS implements BaseColumns {
        // 이름
        public static final String NAME = "name";

        // 유저 해시
        public static final String USER_HASH = "user_hash";

        // 폰트명
        public static final String FONT_NAME = "font_name";

        // 텍스트 컨텐츠
        public static final String CONTENT = "content";

        // 텍스트 스케일
        public static final String SCALE = "scale";

        public static final String FONT_TYPE = "font_type";

        public static final String FONT_FORMAT = "font_format";
    }

    @Override
    public void populate(SQLiteDatabase db) {
        // Dropping first means populate discards every existing row, so it suits first creation or
        // a full reset, not an upgrade.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ");
        sb.append(TABLE_NAME);
        sb.append(" (");
        sb.append(COLUMNS._ID + " INTEGER PRIMARY KEY, ");
        sb.append(COLUMNS.NAME + " TEXT NOT NULL, ");
        sb.append(COLUMNS.USER_HASH + " INTEGER NOT NULL DEFAULT 0, ");
        sb.append(COLUMNS.FONT_NAME + " TEXT NOT NULL, ");
        sb.append(COLUMNS.CONTENT + " TEXT NOT NULL, ");
        sb.append(COLUMNS.SCALE + " FLOAT NOT NULL, ");
        sb.append(COLUMNS.FONT_TYPE + " INTEGER NOT NULL DEFAULT 0, ");
        sb.append(COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0, ");
        // A second row with an existing name breaks the UNIQUE constraint, so that insert fails or
        // conflicts as the caller's insert mode decides.
        sb.append("UNIQUE("+COLUMNS.NAME+") ");
        sb.append(");");

        db.execSQL(sb.toString());
    }

    @Override
    public String toString() {
        return TABLE_NAME;
    }

    public static void upgradeForFontType(SQLiteDatabase db) {
        try {
            // SQLite only accepts an added NOT NULL column when it has a non-null default, hence
            // DEFAULT 0; if the column already exists, the error is caught and logged, so
            // repeating the call leaves the table as it was.
            db.execSQL("ALTER TABLE " +TABLE_NAME+ " ADD COLUMN " + COLUMNS.FONT_TYPE + " INTEGER NOT NULL DEFAULT 0;");
        } catch (SQLException e) {
            LOG.error(e);
        }
    }

    public static void upgradeForFontFormat(SQLiteDatabase db) {
        try {
            db.execSQL("ALTER TABLE " +TABLE_NAME+ " ADD COLUMN " + COLUMNS.FONT_FORMAT + " INTEGER NOT NULL DEFAULT 0;");
        } catch (SQLException e) {
            LOG.warn(e);
        }
    }

}
