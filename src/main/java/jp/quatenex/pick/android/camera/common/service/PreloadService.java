/*
 * Service with no work of its own: it only logs its lifecycle in debug builds, and binding to it
 * makes the system create it and its process. onBind hands out a PreloadBinder whose getService
 * returns this instance. onStartCommand returns START_STICKY, so if the instance was started
 * rather than only bound, the system recreates it after killing it.
 */
package jp.quatenex.pick.android.camera.common.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class PreloadService extends Service {

    static final LogObject LOG = new LogObject("njapp");

    @Override
    public void onCreate() {
        if (AppConfig.isDebug()) {
            LOG.info("PreloadService.onCreate " + this);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (AppConfig.isDebug()) {
            LOG.info("PreloadService.onStartCommand " + this);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (AppConfig.isDebug()) {
            LOG.info("PreloadService.onDestroy " + this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (AppConfig.isDebug()) {
            LOG.info("PreloadService.onBind " + this);
        }
        return binder;
    }

    /**
     * Built once for each service instance, so every binding to this instance gets the same
     * binder.
     */
    private final IBinder binder = new PreloadBinder();

    public class PreloadBinder extends Binder {
        public PreloadService getService() {
            return PreloadService.this;
        }
    }
}
