package jp.quatenex.pick.android.camera.deco.strategy;

import android.app.Activity;

import jp.quatenex.pick.android.camera.activity.proc.ImageDecoActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.StampDrawActivityProc;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoService;
import jp.quatenex.pick.android.camera.common.service.PreloadService;
import jp.quatenex.pick.android.common.helper.CustomAsyncTask;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;

/**
 * Strategy for running decoration in its own process. Save tasks start at once, and queueing and
 * new-mark refresh are no-ops.
 */
public class MultiProcessStrategyImpl implements ProcessPolicyStrategy {

    public void bindService() {
        // noop
    }

    @Override
    public void pushSaveTask(HandySerialAsyncTaskEx saveTask) {
        // Each save task gets its own new single-thread executor, so tasks do not wait on one
        // another.
        saveTask.executeOnExecutor(CustomAsyncTask.getNewSingleThreadExecutor(),
                new Void[] {});
    }
    
    @Override
    public void popAndRunAllSaveTask() {

    }
    
    @Override
    public SafeBitmap popSafeBitmap() {
        // Always returns a new empty bitmap, since no bitmap is held between calls in this mode.
        return new SafeBitmap();
    }

    @Override
    public boolean isNeedToRefreshNewMark() {
        return false;
    }
    
    @Override
    public void setNeedToRefreshNewMark() {

    }
    
    public void clearNeedToRefreshNewMark() {

    }

    @Override
    public Class<? extends PreloadService> getPreloadServiceClassForDeco() {
        return PreloadDecoService.class;
    }

    @Override
    public boolean needToLoadDecoProcess() {
        return true;
    }


    @Override
    public Class<? extends Activity> getDecoActivityClass() {
        return ImageDecoActivityProc.class;
    }

    @Override
    public Class<? extends Activity> getStampDrawActivityClass() {
        return StampDrawActivityProc.class;
    }

    @Override
    public TextActivityStrategy getTextActivityStrategy() {
        return new SingleTextActivityStrategy();
    }
}
