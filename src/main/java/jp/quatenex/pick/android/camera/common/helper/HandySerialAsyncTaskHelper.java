/*
 * Sends each task to one static executor from SerialAsyncTask.getNewSingleThreadedExecutor, shared
 * by every caller of execute.
 */
package jp.quatenex.pick.android.camera.common.helper;

import java.util.concurrent.Executor;

import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.SerialAsyncTask;

public class HandySerialAsyncTaskHelper {

	public static final Executor SINGLE_EXECUTOR = SerialAsyncTask.getNewSingleThreadedExecutor();

	public static void execute(HandySerialAsyncTaskEx task) {
		task.executeOnExecutor(SINGLE_EXECUTOR);
	}

}
