/*
 * Contract for the behaviour that depends on whether decoration runs in the main process or in its
 * own process. It covers which activity classes and preload service to use, when queued save tasks
 * run, how the photo bitmap reaches the deco screen, and which new-mark kinds need refreshing.
 * ProcessPolicyStrategyHolder chooses and caches one implementation. The two raw-file hooks
 * bracket the raw file save: runBeforeSaveRawFile comes first and runAfterSaveRawFile comes once
 * the save is done.
 */
package jp.quatenex.pick.android.camera.deco.strategy;

import android.app.Activity;

import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.common.service.PreloadServiceHelper;
import jp.quatenex.pick.android.camera.common.util.PhotoSaveEventListener.SaveResultType;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.service.PreloadService;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;

public interface ProcessPolicyStrategy {
    /**
     * An implementation may run the task at once or hold it until popAndRunAllSaveTask.
     */
    public void pushSaveTask(HandySerialAsyncTaskEx saveTask);

    public void popAndRunAllSaveTask();

    /**
     * Both implementations return an empty SafeBitmap, not null, when no photo is held.
     */
    public SafeBitmap popSafeBitmap();

    public boolean isNeedToRefreshNewMark(NewMarkType newMarkType);

    /**
     * The no-argument form marks every NewMarkType.
     */
    public void setNeedToRefreshNewMark();

    public void setNeedToRefreshNewMark(NewMarkType newMarkType);

    public void clearNeedToRefreshNewMark();

    public Class<? extends PreloadService> getPreloadServiceClassForDeco();

    /**
     * True means the separate deco process must be started.
     */
    public boolean needToLoadDecoProcess();

    public Class<? extends Activity> getDecoActivityClass();

    public Class<? extends Activity> getStampDrawActivityClass();

    public Class<? extends Activity> getBrushTabActivityClass();

    /**
     * Each call in both implementations returns a new strategy object.
     */
    public TextActivityStrategy getTextActivityStrategy();

    /**
     * Called when the photo to decorate starts being saved as the raw file.
     */
    public void runBeforeSaveRawFile(PreloadServiceHelper preloadServiceHelper, Activity owner,
            ImageDecoActivity.PhotoInputType photoInputType, ImageDecoActivity.OnSaveCompletedListener onCompletedListener,
            EditParam editParam, SafeBitmap photoBitmap, SaveResultType result, int width, int height, ExifLocation location,
            boolean enableFreeSupportedFrame);

    /**
     * Called when the raw file is saved: starts the deco screen (ImageDecoActivity.onPhotoSaveComplete).
     */
    public void runAfterSaveRawFile(PreloadServiceHelper preloadServiceHelper, Activity owner,
            ImageDecoActivity.PhotoInputType photoInputType, ImageDecoActivity.OnSaveCompletedListener onCompletedListener,
            EditParam editParam, SafeBitmap photoBitmap, SaveResultType result, int width, int height, ExifLocation location,
            boolean enableFreeSupportedFrame);
}
