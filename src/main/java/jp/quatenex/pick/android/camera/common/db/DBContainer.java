/*
 * Holds an SQLite connection for the app's data together with the DAO objects that use it, each of
 * which receives this container as its DBLazyLoadable. getDB asserts that open has already run,
 * either through doLazyLoad or directly. Opening goes through CameraDBOpenHelper, which creates or
 * upgrades the schema, and a failing open is retried a bounded number of times before the error is
 * rethrown. The static context must be set before any instance is built, because the helper is
 * constructed during field initialisation.
 */
package jp.quatenex.pick.android.camera.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.dao.CleanUpReservedMyStampDao;
import jp.quatenex.pick.android.camera.resource.dao.CleanUpReservedMyStampDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.DateTimeFontDao;
import jp.quatenex.pick.android.camera.resource.dao.DateTimeFontDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.DateFontDao;
import jp.quatenex.pick.android.camera.resource.dao.DateFontDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.DownloadedFontDao;
import jp.quatenex.pick.android.camera.resource.dao.DownloadedFontDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.FontHistoryDao;
import jp.quatenex.pick.android.camera.resource.dao.FontHistoryDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.FontMetaDao;
import jp.quatenex.pick.android.camera.resource.dao.FontMetaDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.FrameDao;
import jp.quatenex.pick.android.camera.resource.dao.FrameDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.PurchaseDao;
import jp.quatenex.pick.android.camera.resource.dao.PurchaseDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.StampDao;
import jp.quatenex.pick.android.camera.resource.dao.StampDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.TextHistoryDao;
import jp.quatenex.pick.android.camera.resource.dao.TextHistoryDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.GenericSectionMetaDao;
import jp.quatenex.pick.android.camera.resource.dao.GenericSectionMetaDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDao;
import jp.quatenex.pick.android.camera.resource.dao.HistoryDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.NewMarkDao;
import jp.quatenex.pick.android.camera.resource.dao.NewMarkDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.SectionDetailDao;
import jp.quatenex.pick.android.camera.resource.dao.SectionMetaDao;
import jp.quatenex.pick.android.camera.resource.dao.SectionMetaDaoImpl;
import jp.quatenex.pick.android.camera.resource.dao.StampSectionDetailDaoImpl;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;

public class DBContainer implements DBLazyLoadable {

    static final String DB_NAME = "pickcamera.db";

    // BeanContainer 用コンテクスト
    static Context context;

    SQLiteDatabase db;

    /**
     * Built when the instance is created, from the static context, so setContext must be called
     * first.
     */
    CameraDBOpenHelper dbHelper = new CameraDBOpenHelper(context);

    public HistoryDao historyDao = new HistoryDaoImpl(this);

    public DateTimeFontDao dateTimeFontDao = new DateTimeFontDaoImpl(this);

    public SectionMetaDao stampSectionMetaDao = new SectionMetaDaoImpl(this, ResourceType.STAMP);

    public SectionDetailDao<Stamp> stampSectionDetailDao = new StampSectionDetailDaoImpl(this);
  
    public GenericSectionMetaDao genercSectionMetaDao = new GenericSectionMetaDaoImpl(this);
    
    public CleanUpReservedMyStampDao cleanUpReservedMyStampDao = new CleanUpReservedMyStampDaoImpl(this);

    public NewMarkDao newMarkDao = new NewMarkDaoImpl(this);
    // The section meta of stamps under the name the section download and shop code use.
    public SectionMetaDao sectionMetaDao = stampSectionMetaDao;
    public StampDao stampDao = new StampDaoImpl(this);
    public DateFontDao dateFontDao = new DateFontDaoImpl(this);
    public PurchaseDao purchaseDao = new PurchaseDaoImpl(this);
    public DownloadedFontDao downloadedFontDao = new DownloadedFontDaoImpl(this);
    public FontMetaDao fontMetaDao = new FontMetaDaoImpl(this);
    public FontHistoryDao fontHistoryDao = new FontHistoryDaoImpl(this);
    public TextHistoryDao textHistoryDao = new TextHistoryDaoImpl(this);
    public FrameDao frameDao = new FrameDaoImpl(this);

    private static final int MAX_RETRY = 5;

    private static final int SLEEP = 300;

    public static void setContext(Context context) {
        DBContainer.context = context;
    }

    /**
     * Calls delete on seven DAOs in the listed order. The DAOs declared after newMarkDao are not
     * called here. sectionMetaDao is the same object as stampSectionMetaDao.
     */
    public void delete() {
        historyDao.delete();
        dateTimeFontDao.delete();
        stampSectionMetaDao.delete();
        stampSectionDetailDao.delete();
        genercSectionMetaDao.delete();
        cleanUpReservedMyStampDao.delete();
        newMarkDao.delete();
    }

    private static final LogObject LOG = new LogObject(DBLogTag.TAG);

    @Override
    public synchronized void doLazyLoad() {
        // Synchronized on this container, so two threads calling at once do not both open; open
        // itself is not synchronized.
        open();
    }

    @Override
    public SQLiteDatabase getDB() {
        // Asserts that open has run and that close has not cleared db since then.
        AssertException.assertNotNull(db);
        return db;
    }

    boolean isOpened() {
        return db != null && db.isOpen();
    }

    void open() {
        // Skipped when the current connection is still open, so repeated calls do not reopen it.
        if (!isOpened()) {
            LOG.debug("DBContainer.open");
            this.getWritableDatabase(0);
        }
    }

    /**
     * Retries by recursion. Tries with counts 0 through 5 sleep 300 ms and try again, and the try
     * with count 6 rethrows, giving up to seven tries and 1.8 s of sleep before failure. A null
     * helper leaves db unchanged.
     */
    private void getWritableDatabase(final int retryCnt) {
        if (dbHelper != null) {
            try {
                db = dbHelper.getWritableDatabase();
            } catch (SQLiteException e) {
                if (retryCnt > MAX_RETRY) {
                    throw e;
                }

                SystemClock.sleep(SLEEP);
                getWritableDatabase(retryCnt + 1);
            }
        }
    }

    public void setUserHash(String userId) {
        // A null user id maps to hash 0; otherwise String.hashCode is used, so different ids can
        // share a hash.
        int userHash = 0;
        if (userId != null) {
            userHash = userId.hashCode();
        }
        HistoryDaoImpl.setUserHash(userHash);
    }

    public void close() {
        // The helper is closed only if the database closes without error; db is set to null even
        // when closing throws, so the next open starts afresh.
        if (db != null && db.isOpen()) {
            LOG.debug("DBContainer.close");
            try {
                db.close();
                if (dbHelper != null) {
                    dbHelper.close();
                }
            } catch (Exception e) {
                LOG.warn(e);
            }
            db = null;
        }
    }
}
