/*
 * Binds one PreloadService subclass and tracks the binding in a three-state status plus an
 * unbind-reserved flag. bindServiceSafely works only from NOT_BOUND and moves to IN_PROGRESS;
 * onServiceConnected moves to BOUND, then unbinds at once if an unbind was reserved. The optional
 * OnBoundListener is called once, on connection or when the bind call fails or throws, and after
 * it runs a still-bound service is unbound. waitBoundWithProgressAndRunRunnable builds on this: it
 * shows a dialog, runs a task once bound, and releases the binding right after. Every method
 * expects to run on one thread, since the fields are not synchronized.
 */
package jp.quatenex.pick.android.camera.common.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressDialog;

/**
 * 특정 namespace를 위한 helper
 * ex) CameraPreviewActivity를 위한 PreloadServiceHelper 객체를 만들기 위해서는 아래처럼 만들 수 있습니다.
 * PreloadServiceHelper serviceHelper = new PreloadServiceHelper(this, PreloadMainService.class);
 * 
 * serviceHelper.bindServiceSafely(); 또는
 * serviceHelper.bindServiceSafely(onboundListener);
 * 
 * PreloadServiceHelper 를 통해 bindServiceSafely 를 호출하면 반드시 unbindServiceSafely도 호출해주어야 합니다.
 */
public class PreloadServiceHelper {

    /**
     * Delay in milliseconds before the dialog's progress indicator turns visible.
     */
    static final int TIME_TO_PROGRESS = 500;
    static final LogObject LOG = new LogObject("njapp");
    /**
     * Created when the class is first initialized, so its posts run on the looper of the thread
     * that did that.
     */
    static Handler handler = new Handler();

    public static interface OnBoundListener {
        void onBound();
    }

    enum BindingStatus {
        NOT_BOUND, IN_PROGRESS, BOUND;
    }

    /**
     * Moves from NOT_BOUND to IN_PROGRESS in bindServiceSafely, to BOUND on connection, and back
     * to NOT_BOUND on unbind or disconnection.
     */
    BindingStatus status = BindingStatus.NOT_BOUND;
    /**
     * Set when unbind is asked for before the bind completes; onServiceConnected then unbinds at
     * once. It is reset to false when a new bind starts.
     */
    boolean unbindReserved = false;
    private Context context;
    Class<? extends PreloadService> preloadServiceClass;
    private OnBoundListener onBoundListener;

    public PreloadServiceHelper(Context context, Class<? extends PreloadService> preloadServiceClass) {
        this.context = context;
        this.preloadServiceClass = preloadServiceClass;
    }

    boolean bound() {
        return status.equals(BindingStatus.BOUND);
    }

    void setBindingStatus(BindingStatus status) {
        this.status = status;
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (AppConfig.isDebug()) {
                LOG.info("=== PreloadServiceHelper.onServiceConnected " + preloadServiceClass);
            }
            // Status must be BOUND before the reserved unbind and the listener run, because both
            // use bound() to decide whether to unbind.
            setBindingStatus(BindingStatus.BOUND);

            // When an unbind was reserved, status becomes NOT_BOUND here; the listener below still
            // runs, but bound() is then false, so there is no second unbind.
            if (unbindReserved) {
                unbindServiceSafely();
            }

            clearOnBoundListener();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (AppConfig.isDebug()) {
                LOG.info("=== PreloadServiceHelper.onServiceDisconnected " + preloadServiceClass);
            }
            // Marks the helper unbound when the service's process dies, so a later
            // bindServiceSafely can start over.
            setBindingStatus(BindingStatus.NOT_BOUND);
        }
    };

    public void bindServiceSafely() {
        bindServiceSafely(null);
    }

    public static void waitBoundWithProgressAndRunActivity(final Activity context, Class<? extends PreloadService> preloadServiceClass,
            final Intent intent, final int requestCode) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                context.startActivityForResult(intent, requestCode);
            }
        };

        waitBoundWithProgressAndRunRunnable(context, preloadServiceClass, runnable, TIME_TO_PROGRESS);
    }

    public static void waitBoundWithProgressAndRunRunnable(
            final Activity context, Class<? extends PreloadService> preloadServiceClass, final Runnable runnable) {
        waitBoundWithProgressAndRunRunnable(context, preloadServiceClass, runnable, TIME_TO_PROGRESS);
    }

    public static void waitBoundWithProgressAndRunRunnable(
            final Activity context, Class<? extends PreloadService> preloadServiceClass, final Runnable runnable, int timeToShowProgress) {
        // A fresh helper for each call, so this one-shot bind never conflicts with another
        // caller's binding state.
        final PreloadServiceHelper helper = new PreloadServiceHelper(context, preloadServiceClass);
        final SimpleProgressDialog dialog = new SimpleProgressDialog(context);

        // 일정 시간이 지나면 progress를 표시합니다.
        dialog.showWithProgressVisibility(false);
        final Runnable showDialogRunnable = new Runnable() {
            @Override
            public void run() {
                // progress를 표시합니다.
                dialog.showWithProgressVisibility(true);
            }
        };
        // If binding completes before the delay, e.g. in 200 ms against 500, onBound removes this
        // callback and the progress never shows.
        handler.postDelayed(showDialogRunnable, timeToShowProgress);

        helper.bindServiceSafely(new PreloadServiceHelper.OnBoundListener() {
            @Override
            public void onBound() {
                handler.removeCallbacks(showDialogRunnable);

                try {
                    // Exceptions from the task are only logged, so the dialog below is still
                    // dismissed.
                    runnable.run();
                } catch (Exception e) {
                    LOG.warn(e);
                }

                // Once this returns, clearOnBoundListener unbinds the helper, so the service stays
                // bound only for the task.
                dialog.dismiss(); // dismiss dialog
            }
        });
    }

    public void bindServiceSafely(OnBoundListener onBoundListener) {
        // Repeated calls while binding or bound are ignored and keep the first listener.
        if (!BindingStatus.NOT_BOUND.equals(status)) {
            if (AppConfig.isDebug()) {
                LOG.warn("=== bound or biding in progress ===" + status);
            }
            return;
        }

        this.onBoundListener = onBoundListener;
        // A new bind drops any unbind reserved earlier, even one made while nothing was bound.
        unbindReserved = false;

        setBindingStatus(BindingStatus.IN_PROGRESS);

        if (AppConfig.isDebug()) {
            LOG.info("=== PreloadServiceHelper.bindServiceSafely " + preloadServiceClass);
        }

        Intent intent = new Intent(context, preloadServiceClass);
        try {
            // A false return means no connection callback will come, so the listener runs now so
            // that callers waiting on it can go on.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                clearOnBoundListener();
            }
        } catch (Exception e) {
            clearOnBoundListener();
            LOG.warn(e);
        }
    }

    /**
     * Runs the listener at most once by clearing it after the call; if the service is bound by
     * then, the binding is released, so a helper given a listener holds its binding only until the
     * listener returns.
     */
    void clearOnBoundListener() {
        if (onBoundListener != null) {
            onBoundListener.onBound();
            onBoundListener = null;

            if (bound()) {
                unbindServiceSafely();
            }
        }
    }

    /**
     * bind된 서비스를 unbind 합니다. bind가 안된 상태에서 unbind를 요청하면 bind가 되었을 때 바로
     * unbind 합니다.
     */
    public void unbindServiceSafely() {

        // Covers both IN_PROGRESS and NOT_BOUND; onServiceConnected acts on the reservation once
        // the bind completes.
        if (!bound()) {
            if (AppConfig.isDebug()) {
                LOG.warn("=== PreloadServiceHelper.unbindServiceSafely Service is not yet bound "
                        + status);
            }
            unbindReserved = true;
            return;
        }

        if (AppConfig.isDebug()) {
            LOG.info("=== PreloadServiceHelper.unbindServiceSafely " + preloadServiceClass);
        }

        try {
            context.unbindService(serviceConnection);
        } catch (Exception e) {
            LOG.warn(e);
        }
        // Set even when unbindService throws, so the helper can bind again.
        setBindingStatus(BindingStatus.NOT_BOUND);
    }
}
