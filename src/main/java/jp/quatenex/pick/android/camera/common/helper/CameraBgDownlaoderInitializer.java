/*
 * Starts one asynchronous job that reads the downloadable stamp list and the frame list, then
 * hands both to BackgroundScheduler.runBackgroundDownload. run creates and executes the task and
 * keeps it in a field; clear passes that task to BackgroundScheduler.clear and drops the
 * reference, so clear only has an effect after run.
 */
package jp.quatenex.pick.android.camera.common.helper;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.util.BackgroundScheduler;
import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.frame.FramePropertyModel;
import jp.quatenex.pick.android.camera.deco.helper.StampHelper;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ThreadHelper;

public class CameraBgDownlaoderInitializer implements Runnable {

    public static final LogObject LOG = new LogObject("njapp");

    HandyAsyncTaskEx backgroundDownloadTask;

    public void run() {
        backgroundDownloadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                HandyProfiler profiler = new HandyProfiler(LOG);
                profiler.tick();

                ArrayList<? extends DownloadableItem> stampItems;
                ArrayList<FramePropertyModel> frameItems;
                try {
                    stampItems = StampHelper.getAllDownloadableStampList();
                    // The interruption checks between the reads let a cancelled task stop before
                    // the next read or before any downloads are scheduled.
                    ThreadHelper.raiseCancelledIfInterrupted();

                    frameItems = FrameController.getFrameList();
                    ThreadHelper.raiseCancelledIfInterrupted();
                } finally {
                    // Timing is logged in finally, so the read time is recorded even when a read
                    // throws or the task is cancelled.
                    profiler.tockWithDebug("runBackgroundDownload.executeDbWork");
                }

                BackgroundScheduler.runBackgroundDownload(frameItems, stampItems);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
            }
        });
        backgroundDownloadTask.execute();
    }

    public void clear() {
        if (backgroundDownloadTask != null) {
            BackgroundScheduler.clear(backgroundDownloadTask);
        }
        backgroundDownloadTask = null;
    }

}
