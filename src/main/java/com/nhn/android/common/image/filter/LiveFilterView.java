package com.nhn.android.common.image.filter;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the native live filter library renders the filtered camera preview on. It starts the
 * library's control thread while the surface exists and renders when the library asks for it.
 */
public class LiveFilterView extends SurfaceView implements SurfaceHolder.Callback, LiveFilterLib.RendererCallback {

    private final LiveFilterLib liveFilterLib = LiveFilterLib.getInstance();
    /**
     * Kept so that a filter chosen before the surface exists is applied by initializeWithSetup in
     * surfaceCreated.
     */
    private int filterId = LiveFilterLib.FILTER_ORIGINAL;
    private int filterParam = 0;

    public LiveFilterView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    /**
     * Selects the filter and its parameter; false when the library refuses it (or is not loaded).
     */
    public boolean setLiveFilterWithParam(int filterId, int filterParam) {
        this.filterId = filterId;
        this.filterParam = filterParam;
        // The choice is stored even when setup fails, so the next surfaceCreated uses it again.
        return liveFilterLib.setup(filterId, filterParam, 0, 0) == LiveFilterLib.FILTER_ERR_OK;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Orientation is fixed from the view's shape when the surface appears. A view taller than
        // wide is portrait, and a square view counts as landscape.
        int orientation = getHeight() > getWidth() ? LiveFilterLib.SCREEN_ORIENTATION_PORTRAIT
                : LiveFilterLib.SCREEN_ORIENTATION_LANDSCAPE;
        // The control thread is started only when initialization succeeds, but surfaceDestroyed
        // calls stop() either way.
        if (liveFilterLib.initializeWithSetup(orientation, filterId, filterParam, 0, 0) == LiveFilterLib.FILTER_ERR_OK) {
            liveFilterLib.start();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The platform calls this at least once after surfaceCreated, so the library always gets
        // the first size here.
        liveFilterLib.resize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        liveFilterLib.stop();
    }

    @Override
    public void onNeedRequestRenderer() {
        liveFilterLib.render();
    }
}
