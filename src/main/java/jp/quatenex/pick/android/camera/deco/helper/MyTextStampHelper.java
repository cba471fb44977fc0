/*
 * Saves rendered text stamps with their text history and deletes that history, doing the work off
 * the main thread through async tasks. Each public method first calls initOnce(), so the shared
 * imageFileCacher and cleanUpReservedMyStampDao from MyStampHelper are ready. Depending on the
 * caller's flag, cached images are removed at once or recorded for later cleanup.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;

public class MyTextStampHelper extends MyStampHelper {

    public static void save(final Context context, final SafeBitmap safeBitmap, final TextHistory history, final boolean makeThumb, final OnMyStampSaveCompletedListener listener) {
        // A null bitmap is reported as a failed save right away, and no task is started.
        if (safeBitmap == null) {
            notifySaveStatus(listener, false);
            return;
        }
        initOnce();

        // Raises the bitmap's reference count so it stays usable while the task runs; onResult
        // releases it whether the save succeeded or failed.
        safeBitmap.increase();
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(context, new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                if (MyStampHelper.saveToFileCache(safeBitmap, makeThumb) == false) {
                    return false;
                }

                BeanContainer container = BeanContainerImpl.instance();
                DBContainer cameraDB = container.getBean(DBContainer.class);

                // The DAO returns the name of an entry it removed to stay under its limit, or null
                // or blank when none was removed. That entry's image and its "_thumb" image are
                // then dropped from the cache.
                String deleteString = cameraDB.textHistoryDao.addAndDeleteIfMaxExceeded(history);
                if (deleteString != null && StringUtils.isNotBlank(deleteString)) {
                    imageFileCacher.remove(deleteString);
                    imageFileCacher.remove(deleteString + "_thumb");
                }

                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                safeBitmap.release();
                notifySaveStatus(listener, result);
            }
        });

        task.execute();
    }

    /**
     * A null listener is allowed and simply gets no callback.
     */
    private static void notifySaveStatus(OnMyStampSaveCompletedListener listener, boolean succeed) {
        if (listener != null) {
            listener.onSaveCompleted(succeed);
        }
    }

    public static void deleteHistory(final String uniqueName, final boolean removeFileCacher) {
        initOnce();

        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                BeanContainer container = BeanContainerImpl.instance();
                DBContainer cameraDB = container.getBean(DBContainer.class);
                cameraDB.textHistoryDao.delete(uniqueName);
                // When removeFileCacher is false, the name is stored in cleanUpReservedMyStampDao
                // instead, so the cached image stays until a later cleanup.
                if (removeFileCacher) {
                    imageFileCacher.remove(uniqueName);
                } else {
                    cleanUpReservedMyStampDao.insert(uniqueName);
                }
                return true;
            }

            @Override
            protected void onSucceeded() {
            }

            @Override
            protected void onFailed() {
            }
        };
        dbTask.execute();
    }

    public static void deleteAllHistory(final boolean removeFileCacher) {
        initOnce();

        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            ArrayList<String> deleteList;

            @Override
            protected boolean executeDbWork() {
                // The names come back from removeAllHistory, which has already deleted their rows,
                // so this list is the only record of which images to handle.
                deleteList = removeAllHistory();
                if (removeFileCacher) {
                    for (String deleteItem : deleteList) {
                        imageFileCacher.remove(deleteItem);
                    }
                } else {
                    cleanUpReservedMyStampDao.insert(deleteList);
                }
                return true;
            }

            @Override
            protected void onSucceeded() {
            }
        };
        dbTask.execute();
    }

    /**
     * Reads all rows before deleting them, because their names cannot be found afterwards. Returns
     * those names, or an empty list when there was no history.
     */
    private static ArrayList<String> removeAllHistory() {
        BeanContainer container = BeanContainerImpl.instance();
        DBContainer cameraDB = container.getBean(DBContainer.class);
        List<TextHistory> deleteList = cameraDB.textHistoryDao.getList();
        cameraDB.textHistoryDao.delete();

        ArrayList<String> deleteStringList = new ArrayList<String>();
        for (TextHistory deleteItem : deleteList) {
            deleteStringList.add(deleteItem.name);
        }
        return deleteStringList;
    }
}
