/*
 * Handles GCM callbacks on the intent service's worker thread. A new registration id is sent to
 * the app server with the client locale. On unregistration the id is removed from the server, and
 * if the server had no record a new GCM registration is requested. A message is dropped when the
 * user has turned push off or its messageId repeats; otherwise its extras become NotiParams, a
 * notification is posted and the id is stored.
 */
package jp.quatenex.pick.android.camera.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.common.helper.ProcessHelper;

/**
 * Receives messages and errors from the GCM service.
 */
public class PushGCMIntentService extends GCMBaseIntentService {

    /**
     * Extra keys in the GCM payload; a clickAction of showShop makes the notification open the
     * stamp shop.
     */
    private static final String KEY_MESSAGE_ID = "messageId";
    private static final String KEY_CLICK_ACTION = "clickAction";
    private static final String VALUE_CLICK_ACTION_SHOWSHOP = "showShop";
    private static final String KEY_ICON = "icon";
    private static final String KEY_BIGICON_640 = "bigIcon640";
    private static final String KEY_BIGICON_320 = "bigIcon320";
    private static final String KEY_TITLE = "title";
    private static final String KEY_CONTENT = "content";

    private static final LogObject LOG = PushUtilities.LOG;

    public PushGCMIntentService() {
        // Passed to GCMBaseIntentService as the sender whose messages this service accepts.
        super(PushUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        ProcessHelper.increase();
        String locale = PushUtilities.getLocaleInClient();
        if (AppConfig.isDebug()) {
            LOG.debug("Device registered: regId = " + regId + ", locale=" + locale);
        }
        PushUtilities.register(context, regId, locale);
        ProcessHelper.release();
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        ProcessHelper.increase();
        if (AppConfig.isDebug()) {
            LOG.debug("Device unregistered: regId = " + regId);
        }
        // Both branches remove the id from the server; only the second also asks GCM for a new id,
        // whose result arrives later in onRegistered.
        if (GCMRegistrar.isRegisteredOnServer(context)) {
            PushUtilities.unregister(context, regId);
        } else {
            PushUtilities.unregister(context, regId);
            // Not registered on the server: register the device again.
            GCMRegistrar.register(context, PushUtilities.SENDER_ID);
        }
        ProcessHelper.release();
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        BasicPreference pref = BasicPreferenceAsyncImpl.instance();
        // Checked first, so with push turned off nothing else runs, not even the duplicate check.
        if (!pref.getPushNotification()) {
            if (AppConfig.isDebug()) {
                LOG.debug("Push Notification is disabled");
            }
            return;
        }

        if (AppConfig.isDebug()) {
            Bundle b = intent.getExtras();
            if (b != null) {
                for (String key : b.keySet()) {
                    String value = b.getString(key);
                    LOG.debug("Received message key=" + key + ", value=" + value);
                }
            }
        }
        String messageId = intent.getStringExtra(KEY_MESSAGE_ID);
        // Messages without an id skip the duplicate check and are always shown.
        if (messageId != null) {
            if (PushUtilities.isDuplicateMessage(context, messageId)) {
                return;
            }
        }
        ProcessHelper.increase();
        NotificationUtil.NotiParams params = new NotificationUtil.NotiParams();
        params.title = intent.getStringExtra(KEY_TITLE);
        params.message = intent.getStringExtra(KEY_CONTENT);
        params.statusIconUrl = intent.getStringExtra(KEY_ICON);
        params.bigPicture640Url = intent.getStringExtra(KEY_BIGICON_640);
        params.bigPicture320Url = intent.getStringExtra(KEY_BIGICON_320);
        String clickAction = intent.getStringExtra(KEY_CLICK_ACTION);
        // A missing or different clickAction leaves the stamp-shop flag false.
        if (VALUE_CLICK_ACTION_SHOWSHOP.equals(clickAction)) {
            params.runStampShopActivity = true;
        } else {
            params.runStampShopActivity = false;
        }

        // Blocks this worker thread while images download and retry.
        NotificationUtil.generateNotification(context, params);

        PushUtilities.setLastMessageId(context, messageId);
        ProcessHelper.release();
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        if (AppConfig.isDebug()) {
            LOG.debug("Received deleted messages notification " + total);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        LOG.error("Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        LOG.warn("Received recoverable error: " + errorId);
        // Logs, then keeps the library's own retry decision.
        return super.onRecoverableError(context, errorId);
    }

}
