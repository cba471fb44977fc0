package jp.quatenex.pick.android.camera.deco.strategy;

import android.app.Activity;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.service.PreloadService;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;

/**
 * Decides how save tasks, bitmap hand-off, new-mark refresh and preload service choice behave,
 * depending on whether decoration shares the main process.
 */
public interface ProcessPolicyStrategy {
    public void pushSaveTask(HandySerialAsyncTaskEx saveTask);

    /**
     * Runs every task queued by pushSaveTask and empties the queue.
     */
    public void popAndRunAllSaveTask();

    public SafeBitmap popSafeBitmap();

    public boolean isNeedToRefreshNewMark();

    public void setNeedToRefreshNewMark();

    public void clearNeedToRefreshNewMark();

    public Class<? extends PreloadService> getPreloadServiceClassForDeco();

    public boolean needToLoadDecoProcess();

    public Class<? extends Activity> getDecoActivityClass();

    public Class<? extends Activity> getStampDrawActivityClass();

    public TextActivityStrategy getTextActivityStrategy();
}
