/*
 * Broadcast receiver that ignores the received intent's action and extras and, on every broadcast,
 * calls StoragePathUtil.refresh with the receiving context.
 */
package jp.quatenex.pick.android.camera.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.quatenex.pick.android.camera.common.util.StoragePathUtil;

public class MountStorageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		StoragePathUtil.refresh(context);
	}
}
