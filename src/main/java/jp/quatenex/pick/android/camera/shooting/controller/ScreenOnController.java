/*
 * Keeps the activity's screen awake for five minutes after the last user interaction, then lets it
 * sleep again. Each keep-awake call restarts one shared delayed callback on a Handler tied to the
 * constructing thread's looper.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.app.Activity;
import android.os.Handler;
import android.view.WindowManager;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class ScreenOnController {
    /**
     * In milliseconds: 300 000 ms, which is five minutes.
     */
    private static final int SCREEN_DELAY = 300 * 1000;
    public static final LogObject LOG = new LogObject("njapp");

    Handler handler = new Handler();
    Runnable clearScreenRunnable = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.isDebug()) {
                LOG.info("== clearScreenRunnable clearScreenOn ==");
            }

            owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    };

    private final Activity owner;

    public ScreenOnController(Activity owner) {
        this.owner = owner;
    }

    public void keepScreenOnAwhile() {
        if (AppConfig.isDebug()) {
            LOG.debug("== keepScreenOnAwhile ==");
        }

        // Removing the pending callback first restarts the countdown, so only the latest
        // interaction counts.
        handler.removeCallbacks(clearScreenRunnable);
        owner.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.postDelayed(clearScreenRunnable, SCREEN_DELAY);
    }

    public void clearScreenOn() {
        if (AppConfig.isDebug()) {
            LOG.debug("== clearScreenOn ==");
        }

        // Cancels the countdown so no delayed clear is left pending.
        handler.removeCallbacks(clearScreenRunnable);
        owner.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onUserInteraction() {
        // A finishing activity gets no new delayed callback.
        if (!owner.isFinishing()) {
            keepScreenOnAwhile();
        }
    }

}
