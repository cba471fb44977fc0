/*
 * Process policy for running the decoration screens in a separate process. It maps each screen to
 * its process-specific activity class, uses PreloadDecoService, reports that the deco process has
 * to be loaded, and starts the deco screen only once the preload service is bound. This policy
 * keeps no state: save tasks are started as soon as they are pushed, no photo is held in memory,
 * and new-mark refresh flags are not recorded. Because of this, the queue, bitmap and new-mark
 * methods are empty or return fixed values.
 */
package jp.quatenex.pick.android.camera.deco.strategy;

import android.app.Activity;

import jp.quatenex.pick.android.camera.activity.proc.BrushTabActivityProc;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.common.service.PreloadServiceHelper;
import jp.quatenex.pick.android.camera.common.util.PhotoSaveEventListener.SaveResultType;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.pick.android.camera.activity.proc.ImageDecoActivityProc;
import jp.quatenex.pick.android.camera.activity.proc.StampDrawActivityProc;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.service.PreloadDecoService;
import jp.quatenex.pick.android.camera.common.service.PreloadService;
import jp.quatenex.pick.android.common.helper.CustomAsyncTask;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;

public class MultiProcessStrategyImpl implements ProcessPolicyStrategy {

    /**
     * Not declared by ProcessPolicyStrategy, so it can only be reached through this concrete type.
     */
    public void bindService() {
        // noop
    }

    @Override
    public void pushSaveTask(HandySerialAsyncTaskEx saveTask) {
        // The task starts at once on the executor from
        // CustomAsyncTask.getNewSingleThreadExecutor(). Nothing is queued, which is why
        // popAndRunAllSaveTask has nothing to run.
        saveTask.executeOnExecutor(CustomAsyncTask.getNewSingleThreadExecutor(),
                new Void[] {});
    }
    
    @Override
    public void popAndRunAllSaveTask() {

    }
    
    @Override
    public SafeBitmap popSafeBitmap() {
        // A new empty SafeBitmap is returned on every call, because runBeforeSaveRawFile does not
        // keep the photo here.
        return new SafeBitmap();
    }

    @Override
    public boolean isNeedToRefreshNewMark(NewMarkType newMarkType) {
        // Always false, because the setters below record nothing.
        return false;
    }
    
    @Override
    public void setNeedToRefreshNewMark() {

    }

    @Override
    public void setNeedToRefreshNewMark(NewMarkType newMarkType) {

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
    public Class<? extends Activity> getBrushTabActivityClass() {
        return BrushTabActivityProc.class;
    }

    @Override
    public TextActivityStrategy getTextActivityStrategy() {
        // This policy is paired with SingleTextActivityStrategy.
        return new SingleTextActivityStrategy();
    }

    /**
     * Nothing is prepared before the raw file is saved under this policy.
     */
    @Override
    public void runBeforeSaveRawFile(PreloadServiceHelper preloadServiceHelper, Activity owner,
            ImageDecoActivity.PhotoInputType photoInputType, ImageDecoActivity.OnSaveCompletedListener onCompletedListener,
            EditParam editParam, SafeBitmap photoBitmap, SaveResultType result, int width, int height, ExifLocation location,
            boolean enableFreeSupportedFrame) {
    }

    /**
     * The deco screen runs in the deco process: it is started once that process's service is bound.
     */
    @Override
    public void runAfterSaveRawFile(final PreloadServiceHelper preloadServiceHelper, final Activity owner,
            final ImageDecoActivity.PhotoInputType photoInputType, final ImageDecoActivity.OnSaveCompletedListener onCompletedListener,
            final EditParam editParam, final SafeBitmap photoBitmap, final SaveResultType result, final int width, final int height, final ExifLocation location,
            final boolean enableFreeSupportedFrame) {
        // The arguments are final so the anonymous listener can capture them. onPhotoSaveComplete
        // runs from the bind callback, so the deco screen never starts before the preload service
        // is bound.
        preloadServiceHelper.bindServiceSafely(new PreloadServiceHelper.OnBoundListener() {
            @Override
            public void onBound() {
                ImageDecoActivity.onPhotoSaveComplete(owner, photoInputType, onCompletedListener, editParam, photoBitmap, result, width, height, location, enableFreeSupportedFrame);
            }
        });
    }
}
