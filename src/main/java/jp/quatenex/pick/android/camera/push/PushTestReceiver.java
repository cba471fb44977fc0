/*
 * Debug-only hook: forwards any received intent's extras to PushGCMIntentService as a GCM RECEIVE
 * intent, so a push message can be simulated without GCM; release builds ignore it.
 */
package jp.quatenex.pick.android.camera.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.quatenex.android.commons.AppConfig;

public class PushTestReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AppConfig.isDebug()) {
            return;
        }
        PushUtilities.LOG.info("Test Push Received " + intent);
        Intent gcmIntent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        gcmIntent.setClass(context, PushGCMIntentService.class);
        gcmIntent.putExtras(intent.getExtras());
        context.startService(gcmIntent);

        this.setResult(Activity.RESULT_OK, null, null);
    }
}
