/*
 * Lazily created singleton that, on a background task, makes sure the device has a GCM
 * registration id and that the app server holds it with the current client locale. setContext must
 * be called before registerAsyncIfNecessary or release, since both use the static context. release
 * cancels any pending task and lets GCMRegistrar clean up.
 */
package jp.quatenex.pick.android.camera.push;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;

/**
 * 푸시를 받기 위해 서버에 등록하는 API
 */
public final class PushRegister {

    private static final LogObject LOG = PushUtilities.LOG;

    /**
     * Task in flight; onResult sets it back to null.
     */
    private HandyAsyncTaskEx mRegisterTask;

    static PushRegister instance = null;
    static Context context;

    /* package */PushRegister() {
    }

    public static void setContext(Context ctxt) {
        context = ctxt;
    }

    public static PushRegister instance() {
        if (instance == null) {
            instance = new PushRegister();
        }

        return instance;
    }

    /**
     * Each call starts a new task and overwrites the field.
     */
    public void registerAsyncIfNecessary() {
        mRegisterTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
            @Override
            public void onResult(boolean result, Exception e) {
                mRegisterTask = null;
                return;
            }

            @Override
            public boolean executeExceptionSafely() throws Exception {
                return registerIfNecessary();
            }

        });
        mRegisterTask.execute();
    }

    private boolean registerIfNecessary() {

        // Make sure the device has the proper dependencies.
        GCMRegistrar.checkDevice(context);

        // Make sure the manifest was properly set.
        GCMRegistrar.checkManifest(context);

        String localeInClient = PushUtilities.getLocaleInClient();
        String localeInServer = PushUtilities.getLocaleInServer(context);
        String regId = GCMRegistrar.getRegistrationId(context);

        if (AppConfig.isDebug()) {
            LOG.debug("registerIfNecessary locale client=" + localeInClient + ", server=" + localeInServer + ", regId=" + regId);
        }

        boolean result = true;

        // No id yet: only asks GCM and returns true; the server call happens later in
        // onRegistered.
        if (TextUtils.isEmpty(regId)) {

            GCMRegistrar.register(context, PushUtilities.SENDER_ID);
            // Server registration follows in PushGCMIntentService#onRegistered.

        } else if (!GCMRegistrar.isRegisteredOnServer(context) || !localeInClient.equals(localeInServer)) {

            // Re-sends the id when the server has no record or the device locale changed since the
            // last successful registration.
            result = PushUtilities.register(context, regId, localeInClient);

            if (result) {
                // Stored only on success, so a failed attempt is repeated on the next call.
                PushUtilities.putLocaleInServer(context, localeInClient);
            }
        }

        return result;
    }

    public void release() {
        if (AppConfig.isDebug()) {
            LOG.debug("release");
        }
        if (mRegisterTask != null) {
            mRegisterTask.cancel();
        }
        GCMRegistrar.onDestroy(context);
    }

}
