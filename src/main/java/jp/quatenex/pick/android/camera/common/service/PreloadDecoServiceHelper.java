/*
 * Binds PreloadDecoService with a delay. bindDelayed posts a runnable that runs three seconds
 * later on the Handler's looper and binds through the PreloadServiceHelper. unbind cancels any
 * post still pending and then unbinds through the same helper. The no-argument Handler takes the
 * looper of the constructing thread, so this helper must be built on a looper thread.
 */
package jp.quatenex.pick.android.camera.common.service;

import android.content.Context;
import android.os.Handler;

public class PreloadDecoServiceHelper {

    Handler handler = new Handler();
    /**
     * Delay in milliseconds: 3 * 1000 = 3000.
     */
    static final int DEFAULT_BINDING_DELAY = 3 * 1000;

    PreloadServiceHelper preloadServiceHelper;

    Runnable decoBindingRunnable = new Runnable() {
        @Override
        public void run() {
            preloadServiceHelper.bindServiceSafely();
        }
    };

    public PreloadDecoServiceHelper(Context context) {
        preloadServiceHelper = new PreloadServiceHelper(context, PreloadDecoService.class);
    }

    public void bindDelayed() {
        handler.postDelayed(decoBindingRunnable, DEFAULT_BINDING_DELAY);
    }

    public void unbind() {
        // Removing the callback first stops a pending bind from running after unbind has returned.
        handler.removeCallbacks(decoBindingRunnable);
        preloadServiceHelper.unbindServiceSafely();
    }
}
