/*
 * Process policy for running decoration inside the main process, using the plain activity classes
 * and PreloadMainService. It holds state across calls. Save tasks are queued until
 * popAndRunAllSaveTask, and the photo bitmap is kept from runBeforeSaveRawFile until popSafeBitmap
 * takes it. New-mark kinds that need a refresh are collected in an EnumSet until they are cleared.
 * The deco screen is started directly after the save, with no service binding.
 */
package jp.quatenex.pick.android.camera.deco.strategy;

import android.app.Activity;

import java.util.ArrayList;
import java.util.EnumSet;

import jp.quatenex.pick.android.camera.activity.BrushTabActivity;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.activity.param.EditParam;
import jp.quatenex.pick.android.camera.common.service.PreloadServiceHelper;
import jp.quatenex.pick.android.camera.common.util.PhotoSaveEventListener.SaveResultType;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.pick.android.camera.activity.ImageDecoActivity;
import jp.quatenex.pick.android.camera.deco.stamp.draw.StampDrawActivity;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.service.PreloadMainService;
import jp.quatenex.pick.android.camera.common.service.PreloadService;
import jp.quatenex.pick.android.common.helper.CustomAsyncTask;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;

public class SingleProcessStrategyImpl implements ProcessPolicyStrategy {

    /**
     * This empty placeholder lets popSafeBitmap return a bitmap instead of null when none is held.
     */
    SafeBitmap nullSafeBitmap = new SafeBitmap();
    SafeBitmap safeBitmap = nullSafeBitmap;
    
    /**
     * Tasks are kept in push order.
     */
    ArrayList<HandySerialAsyncTaskEx> taskList = new ArrayList<HandySerialAsyncTaskEx>();
    
    EnumSet<NewMarkType> needToNewMarkRefresh = EnumSet.noneOf(NewMarkType.class);

    @Override
    public void pushSaveTask(HandySerialAsyncTaskEx saveTask) {
        taskList.add(saveTask);
    }
    
    /**
     * Starts every queued task in push order, each on its own executor call. The list is then
     * cleared, so a second call does not start the same tasks again.
     */
    public void popAndRunAllSaveTask() {
        for (HandySerialAsyncTaskEx saveTask : taskList) {
            saveTask.executeOnExecutor(CustomAsyncTask.getNewSingleThreadExecutor(), new Void[] {});
        }
        
        taskList.clear();
    }

    @Override
    public SafeBitmap popSafeBitmap() {
        // The bitmap can be taken only once: after runBeforeSaveRawFile stores bitmap B, the first
        // pop returns B and the next pop returns the placeholder.
        SafeBitmap safeBitmap = this.safeBitmap;
        this.safeBitmap = nullSafeBitmap;
        return safeBitmap;
    }

    @Override
    public boolean isNeedToRefreshNewMark(NewMarkType newMarkType) {
        return needToNewMarkRefresh.contains(newMarkType);
    }

    @Override
    public void setNeedToRefreshNewMark() {
        // Marks every NewMarkType, for example after a full refresh is needed.
        needToNewMarkRefresh.addAll(EnumSet.allOf(NewMarkType.class));
    }

    @Override
    public void setNeedToRefreshNewMark(NewMarkType newMarkType) {
        needToNewMarkRefresh.add(newMarkType);
    }
    
    @Override
    public void clearNeedToRefreshNewMark() {
        needToNewMarkRefresh.clear();
    }

    @Override
    public Class<? extends PreloadService> getPreloadServiceClassForDeco() {
        return PreloadMainService.class;
    }

    @Override
    public boolean needToLoadDecoProcess() {
        // False, because no separate process is needed.
        return false;
    }

    @Override
    public Class<? extends Activity> getDecoActivityClass() {
        return ImageDecoActivity.class;
    }

    @Override
    public Class<? extends Activity> getStampDrawActivityClass() {
        return StampDrawActivity.class;
    }

    @Override
    public Class<? extends Activity> getBrushTabActivityClass() {
        return BrushTabActivity.class;
    }

    @Override
    public TextActivityStrategy getTextActivityStrategy() {
        return new MultiTextActivityStrategy();
    }

    /**
     * The deco screen runs in this process, so the photo is handed over in memory (popSafeBitmap)
     * instead of being read back from the raw file.
     */
    @Override
    public void runBeforeSaveRawFile(PreloadServiceHelper preloadServiceHelper, Activity owner,
            ImageDecoActivity.PhotoInputType photoInputType, ImageDecoActivity.OnSaveCompletedListener onCompletedListener,
            EditParam editParam, SafeBitmap photoBitmap, SaveResultType result, int width, int height, ExifLocation location,
            boolean enableFreeSupportedFrame) {
        // increase() is called on the photo before it is stored for popSafeBitmap. A photo stored
        // earlier and not yet popped is simply replaced.
        photoBitmap.increase();
        safeBitmap = photoBitmap;
    }

    @Override
    public void runAfterSaveRawFile(PreloadServiceHelper preloadServiceHelper, Activity owner,
            ImageDecoActivity.PhotoInputType photoInputType, ImageDecoActivity.OnSaveCompletedListener onCompletedListener,
            EditParam editParam, SafeBitmap photoBitmap, SaveResultType result, int width, int height, ExifLocation location,
            boolean enableFreeSupportedFrame) {
        // Called directly, because the deco screen lives in this process and there is no service
        // to wait for.
        ImageDecoActivity.onPhotoSaveComplete(owner, photoInputType, onCompletedListener, editParam, photoBitmap, result, width, height, location, enableFreeSupportedFrame);
    }
}
