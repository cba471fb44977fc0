/*
 * Points the GCM library's broadcast receiver at PushGCMIntentService, so incoming GCM intents are
 * handled by this package's service.
 */
package jp.quatenex.pick.android.camera.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class PushGCMBroadcastReceiver extends GCMBroadcastReceiver {
    private static final String DEFAULT_INTENT_SERVICE_CLASS_NAME = PushGCMIntentService.class.getName();

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return DEFAULT_INTENT_SERVICE_CLASS_NAME;
    }
}
