package jp.quatenex.pick.android.common.helper;

import java.util.concurrent.ExecutorService;

/**
 * The executors of tasks that must run one after another.
 */
public class SerialAsyncTask {

    /**
     * @return a new executor with one worker thread, running what it is given in order
     */
    public static ExecutorService getNewSingleThreadedExecutor() {
        // Each call makes a new executor and thread, unlike the shared
        // CustomAsyncTask.SINGLE_THREAD_EXECUTOR.
        return CustomAsyncTask.getNewSingleThreadExecutor();
    }
}
