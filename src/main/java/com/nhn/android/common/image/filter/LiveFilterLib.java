/*
 * Wraps the native LiveFilter library behind one shared instance. Static initialization loads the
 * library. Each public call forwards to a native method, or returns FILTER_ERR_LOADING_FAILED (or
 * a neutral value) when loading failed. Frames come in through putImage or putImageEx, render
 * draws them, and requestCapture starts a capture whose result is read with getCapturedImage. A
 * background ControlThread polls the native capture and put/render status about every 10 ms and
 * turns them into callbacks. The mIsReadyPut and mIsPause flags, changed under the instance lock,
 * decide when the caller is asked for the next frame.
 */
package com.nhn.android.common.image.filter;

import android.graphics.ImageFormat;
import android.os.SystemClock;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.camera.R;

public class LiveFilterLib {

    private static final String TAG = "LiveFilterLib";

    public static final LogObject LOG = new LogObject("LiveFilter");

    /**
     * Status codes returned by the native calls, where 0 means success; FILTER_ERR_LOADING_FAILED
     * (-100) is what the Java wrappers return when the library is not loaded.
     */
    public static final int FILTER_ERR_OK = 0;

    public static final int	FILTER_ERR_INVALID_PARAM = 1;

    public static final int	FILTER_ERR_NOT_SUPPORT = 2;

    public static final int	FILTER_ERR_OPENGL_FAILED = 3;

    public static final int	FILTER_ERR_LOADING_FAILED = -100;

    /**
     * Format codes passed as nImageFormat; putImage and putImageEx accept only IMAGE_TYPE_NV21 and
     * answer any other value with FILTER_ERR_INVALID_PARAM.
     */
    public static final int	IMAGE_TYPE_NV21 = 0;

    public static final int	IMAGE_TYPE_YV12 = 1;

    public static final int	IMAGE_TYPE_ARGB = 2;

    public static final int ASPECT_MODE_FULL = 0;
    public static final int ASPECT_MODE_KEEP_WIDTH = 1;
    public static final int ASPECT_MODE_KEEP_HEIGHT = 2;
    public static final int ASPECT_MODE_ONE_TO_ONE = 0;
    public static final int ASPECT_MODE_FOUR_TO_THREE = 1;
    public static final int ASPECT_MODE_THREE_TO_FOUR = 2;

    public static final int	SCREEN_ORIENTATION_LANDSCAPE = 0;

    public static final int	SCREEN_ORIENTATION_PORTRAIT = 1;

    /**
     * Rotation is passed as an index in 90-degree steps, not in degrees: 270 degrees is passed as
     * 3.
     */
    public static final int CAMERA_ORIENTATION_ROTATE_0 = 0;
    public static final int CAMERA_ORIENTATION_ROTATE_90 = 1;
    public static final int CAMERA_ORIENTATION_ROTATE_180 = 2;
    public static final int CAMERA_ORIENTATION_ROTATE_270 = 3;

    /**
     * Values of nativeGetCaptureStatus; ControlThread acts only on SUCCESS and FAIL.
     */
    public static final int	CAPTURE_STATUS_NONE  = 0;

    public static final int	CAPTURE_STATUS_READY = 1;

    public static final int	CAPTURE_STATUS_SUCCESS = 2;

    public static final int	CAPTURE_STATUS_FAIL = 3;

    /**
     * Values of nativeGetPutStatus; ControlThread answers NEED_DATA with onReadyPut and
     * NEED_RENDER with onNeedRequestRenderer.
     */
    public static final int	RENDER_STATUS_NEED_NONE = 0;

    public static final int	RENDER_STATUS_NEED_DATA = 1;

    public static final int	RENDER_STATUS_NEED_RENDER = 2;


    // filters
    private static int filterNo = 1;
    /**
     * IDs are assigned by post-increment in declaration order, starting at 1: FILTER_ORIGINAL is
     * 1, FILTER_BOKEH1 is 2, and FILTER_WHITE, the 52nd line, is 52. Inserting or reordering a
     * line shifts every later ID, and these numbers are what the native calls such as
     * nativeCheckFilter receive.
     */
    public static final int FILTER_ORIGINAL = filterNo++;
    public static final int FILTER_BOKEH1 = filterNo++;
    public static final int FILTER_BOKEH2 = filterNo++;
    public static final int FILTER_PHOTOGENIC = filterNo++;
    public static final int FILTER_CLEAR = filterNo++;
    public static final int FILTER_NEGATIVE = filterNo++;
    public static final int	FILTER_SOLE = filterNo++;
    public static final int FILTER_CHIC = filterNo++;
    public static final int	FILTER_SKETCH1 = filterNo++;
    public static final int	FILTER_SKETCH2 = filterNo++;
    public static final int	FILTER_NAVERSKETCH = filterNo++;
    public static final int	FILTER_MONO = filterNo++;
    public static final int	FILTER_LIMEGREEN = filterNo++;
    public static final int	FILTER_VIOLET = filterNo++;
    public static final int	FILTER_MOCHACHOKO = filterNo++;
    public static final int	FILTER_MINTBLUE = filterNo++;
    public static final int	FILTER_CORALRED = filterNo++;
    public static final int	FILTER_MANGOYELLOW = filterNo++;
    public static final int	FILTER_COOL = filterNo++;
    public static final int	FILTER_CARTOON1 = filterNo++;
    public static final int	FILTER_CARTOON2 = filterNo++;
    public static final int FILTER_CARTOON3 = filterNo++;
    public static final int	FILTER_SEPIA = filterNo++;
    public static final int	FILTER_WARM = filterNo++;
    public static final int	FILTER_REDPOINT = filterNo++;
    public static final int	FILTER_GREENPOINT = filterNo++;
    public static final int	FILTER_BLUEPOINT = filterNo++;
    public static final int	FILTER_FISHEYE1 = filterNo++;
    public static final int	FILTER_FISHEYE2 = filterNo++;
    public static final int	FILTER_CALM = filterNo++;
    public static final int	FILTER_TOY = filterNo++;
    public static final int	FILTER_TENDER = filterNo++;
    public static final int	FILTER_NERVOUS = filterNo++;
    public static final int	FILTER_TONEDOWN = filterNo++;
    public static final int	FILTER_GRUNGE = filterNo++;
    public static final int	FILTER_PAPER = filterNo++;
    public static final int	FILTER_SNOW = filterNo++;
    public static final int	FILTER_LANDSCAPE = filterNo++;
    public static final int	FILTER_NIGHTMODE = filterNo++;
    public static final int	FILTER_LINEBOKEH = filterNo++;
    public static final int	FILTER_FLOWER = filterNo++;
    public static final int	FILTER_BLUEVINTAGE = filterNo++;
    public static final int	FILTER_FOOD = filterNo++;
    public static final int	FILTER_BRANNAN = filterNo++;
    public static final int	FILTER_AMARO = filterNo++;
    public static final int	FILTER_RISE = filterNo++;
    public static final int FILTER_MAGICSKIN = filterNo++;
    public static final int FILTER_BLACKCAT = filterNo++;
    public static final int FILTER_EMERALD = filterNo++;
    public static final int FILTER_EVERGREEN = filterNo++;
    public static final int FILTER_LATTE = filterNo++;
    public static final int FILTER_WHITE = filterNo++;


    /**
     * Set only by load(). It is volatile so that every wrapper's check sees a load done on another
     * thread. It is declared before the static block, so its false initializer runs before load()
     * and cannot overwrite a successful load.
     */
    private static volatile boolean loaded = false;



    /**
     * ControlThread reads these fields on every poll, so a callback set here is used from its next
     * pass; close drops all three once the open count reaches zero.
     */
    private ImageCaptureCallback mImageCaptureCallback;
    private ReadyPutCallback mReadyPutCallback;
    private RendererCallback mRendererCallback;
    private ControlThread mThread;

    /**
     * mIsReadyPut is the frame handshake with ControlThread: the thread clears it when it calls
     * onReadyPut, and putImage or putImageEx set it again, so a new frame is requested only after
     * one has been put. mIsPause stops these requests without stopping the thread.
     */
    private boolean mIsReadyPut = true;
    private boolean mIsPause = false;
    /**
     * Counts open calls minus close calls; this is separate from the thread's own start count.
     */
    private int refCount = 0;

    /**
     * Created during static initialization before the static block runs load(), so getInstance
     * returns the instance even when the library failed to load.
     */
    private static LiveFilterLib mLiveFilterLib = new LiveFilterLib();
    public static final LiveFilterLib getInstance() { return mLiveFilterLib; }

    private LiveFilterLib() {
    }

    static {
        // Loads the library on first use of the class; if this fails, initialize and
        // initializeWithSetup try again.
        load();
    }


    /**
     * Returns at once after a successful load. Any Throwable, including one thrown by the revision
     * query after loaded was set, is logged and leaves loaded false, so a later call can retry.
     */
    private static void load() {
        if (loaded) {
            LOG.debug("LiveFilter Lib already loaded.");
            return;
        }

        try {
        	System.loadLibrary("LiveFilter");
        	loaded = true;

            LOG.debug("LiveFilter Lib Revision: " + nativeGetRevision());
        } catch (Throwable t) {
        	LOG.error("JNI Can't load libLiveFilter.so", t);
        	loaded = false;
        }
    }

    private static native int nativeGetRevision();
    private native int nativeInitialize(int orientation, int screenWidth, int screenHeight);
    private native int nativeInitializeWithSetup(int orientation, int screenWidth, int id, int param1, int param2, int param3);
    private native int nativeRelease();
    private native int nativePutImage(byte[] data, int nWidth, int nHeight, int nImageFormat, int nMirror);
    private native int nativePutImageEx(byte[] data, int nWidth, int nHeight, int nImageFormat, int nMirror, int cameraOrientation, int roiX, int roiY, int roiWidth, int roiHeight);
    private native int nativeSetup(int nID, int nParam1, int nParam2, int nParam3);
    private native int nativeRequestCapture(int[] buf, int nWidth, int nHeight, int nMirror);
    private native int nativeRequestCaptureEx(int[] buf, int nWidth, int nHeight, int nMirror, int cameraOrientation, int roiX, int roiY, int roiWidth, int roiHeight);
    private native int nativeRender();
    private native int nativeGetFilterStatus(int nNewFilterID);
    private native int nativeGetPutStatus();
    private native int nativeGetCaptureStatus();
    private native int nativeGetCurrentFilterID();
    private native int nativeGetNewFilterID();
    private native int nativeResetCaptureFail();
    private native int nativeCheckFilter(int nFilter);
    private native int nativeGetWidthOfCapturedImage();
    private native int nativeGetHeightOfCapturedImage();
    private native void nativeResize(int width, int height);
    private native int nativeGetCapturedImage(int[] buf);

    public native boolean nativeSetAppName(byte[] szAppName);


    public int getCapturedImage(int buf[]) {
        if (!loaded) return FILTER_ERR_LOADING_FAILED;
        return nativeGetCapturedImage(buf);
    }

    public int getCaptureStatus() {
        if (!loaded) return FILTER_ERR_LOADING_FAILED;
        return nativeGetCaptureStatus();
    }

    public int checkFilter(int nFilter) {
        if (!loaded) return FILTER_ERR_LOADING_FAILED;
        return nativeCheckFilter(nFilter);
   }

    /**
     * Like the other getters, these return -100 when the library is not loaded, so check for a
     * negative value before using the result as a size.
     */
    public int getHeightOfCapturedImage() {
        if (!loaded) return FILTER_ERR_LOADING_FAILED;
        return nativeGetHeightOfCapturedImage();
    }

    public int getWidthOfCapturedImage() {
        if (!loaded) return FILTER_ERR_LOADING_FAILED;
        return nativeGetWidthOfCapturedImage();
    }

    /**
     * Shows a toast from a string resource; only the two initialize methods call it.
     */
    private void processLoadError() {
        CustomToastHelper.show(R.string.failed_to_load_filter_library);
    }

    /**
     * Retries load first, so initialization can still succeed after a failed static load.
     * mIsReadyPut is set so that the first NEED_DATA status seen by ControlThread triggers
     * onReadyPut. The time spent is logged in milliseconds.
     */
    public int initialize(final int orientation, int filterId) {
    	load();

    	if (!loaded) {
    		processLoadError();
    		LOG.error("initialize fail.");
    		return FILTER_ERR_LOADING_FAILED;
    	}

        long startTime = System.currentTimeMillis();

        synchronized (this) {
            mIsReadyPut = true;
        }
        int err = nativeInitialize(orientation, 0, filterId);

        long endTime = System.currentTimeMillis();
        LOG.debug("initialize time : " + (endTime - startTime));

        return err;
    }

    /**
     * Works like initialize, but also hands filterId and three parameters to the native side in
     * the same call.
     */
    public int initializeWithSetup(final int orientation, int filterId, int param1, int param2, int param3) {
    	load();

    	if (!loaded) {
    		processLoadError();
    		LOG.error("initializeWithSetup fail.");
    		return FILTER_ERR_LOADING_FAILED;
    	}

        long startTime = System.currentTimeMillis();

        synchronized (this) {
            mIsReadyPut = true;
        }
        LOG.debug("initializeWithSetup screenOrientation : " + orientation + ", id=" + filterId + ", param1=" + param1);
        int err = nativeInitializeWithSetup(orientation, 0, filterId, param1, param2, param3);

        long endTime = System.currentTimeMillis();
        LOG.debug("initialize time : " + (endTime - startTime));

        return err;
    }


    /**
     * Returns false without calling native code when the library is not loaded.
     */
    public boolean setAppName(final byte szAppName[]) {
    	if (!loaded) {
    		return false;
    	}
        return nativeSetAppName(szAppName);
    }

    /**
     * Only stops ControlThread from asking for frames; capture status is still polled and
     * onNeedRequestRenderer still fires.
     */
    public void pause() {
        synchronized (this) {
            mIsPause = true;
        }
    }

    /**
     * Any buffer under 100 bytes is rejected first. NV21 reports 12 bits per pixel, so the buffer
     * must hold at least width*height*12/8 bytes: a 640x480 frame needs 460800.
     */
    public int putImage(final byte[] data, final int nWidth, final int nHeight, final int nImageFormat, final int nMirror) {

    	if (!loaded) {
    		return FILTER_ERR_LOADING_FAILED;
    	}

        if (data == null || data.length < 100) {
            LOG.warn("putImage: data is null or length is less 100.");
            return FILTER_ERR_INVALID_PARAM;
        }

        int err = FILTER_ERR_OK;
        if (nImageFormat == IMAGE_TYPE_NV21) {
            if (data.length < nWidth * nHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8) {
                LOG.warn("putImage: data length is not match size of image, length is " + data.length);
                return FILTER_ERR_INVALID_PARAM;
            }
            err = nativePutImage(data, nWidth, nHeight, nImageFormat, nMirror);
        } else {
            err = FILTER_ERR_INVALID_PARAM;
            LOG.warn("nPutImageEx FILTER_ERR_INVALID_PARAM ");
        }


        if (err != FILTER_ERR_OK) {
            LOG.info("nPutImageEx return = " + err);
        }

        // Reaching this point re-arms the frame request even when the format check or the native
        // call failed, so ControlThread can ask for another frame.
        synchronized (this) {
            mIsReadyPut = true;
        }

        return err;
    }

    /**
     * Same checks as putImage; it also passes the camera rotation index and a region of interest
     * given by x, y, width and height.
     */
    public int putImageEx(final byte[] data, final int nWidth, final int nHeight, final int nImageFormat, final int nMirror, final int cameraOrientation, final int roiX, final int roiY, final int roiWidth, final int roiHeight) {

    	if (!loaded) {
    		return FILTER_ERR_LOADING_FAILED;
    	}

        if (data == null || data.length < 100) {
            LOG.warn("putImage: data is null or length is less 100.");
            return FILTER_ERR_INVALID_PARAM;
        }

        int err = FILTER_ERR_OK;
        if (nImageFormat == IMAGE_TYPE_NV21) {
            if (data.length < nWidth * nHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8) {
                LOG.warn("putImage: data length is not match size of image, length is " + data.length);
                return FILTER_ERR_INVALID_PARAM;
            }
            err = nativePutImageEx(data, nWidth, nHeight, nImageFormat, nMirror, cameraOrientation, roiX, roiY, roiWidth, roiHeight);
        } else {
            err = FILTER_ERR_INVALID_PARAM;
            LOG.warn("nPutImageEx FILTER_ERR_INVALID_PARAM ");
        }


        if (err != FILTER_ERR_OK) {
            LOG.info("nPutImageEx return = " + err);
        }

        synchronized (this) {
            mIsReadyPut = true;
        }

        return err;
    }


    public void open() {
        ++refCount;
        LOG.debug("open refount="+refCount);
    }

    /**
     * When the library is not loaded it returns before decrementing, so refCount stays unchanged.
     * Once opens and closes balance, as open, open, close, close leaving 0, all three callbacks
     * are dropped and ControlThread reports to nobody.
     */
    public int close() {
        if (!loaded) {
            return FILTER_ERR_LOADING_FAILED;
        }
        --refCount;
        LOG.debug("close refCount="+refCount);
        if (refCount <= 0) {
            mImageCaptureCallback = null;
            mReadyPutCallback = null;
            mRendererCallback = null;
        }
        return FILTER_ERR_OK;
    }

    public int render() {
    	if (!loaded) {
    		return FILTER_ERR_LOADING_FAILED;
    	}
        return nativeRender();
    }

    /**
     * The result arrives later through the native capture status, which ControlThread turns into
     * onImageCaptured.
     */
    public int requestCapture(final int buf[], final int nWidth, final int nHeight, final int nMirror) {

    	if (!loaded) {
    		return FILTER_ERR_LOADING_FAILED;
    	}
        return nativeRequestCapture(buf, nWidth, nHeight, nMirror);

    }

    public int requestCaptureEx(final int buf[], final int nWidth, final int nHeight, final int nMirror, final int cameraOrientation, final int roiX, final int roiY, final int roiWidth, final int roiHeight) {

    	if (!loaded) {
    		return FILTER_ERR_LOADING_FAILED;
    	}
        return nativeRequestCaptureEx(buf, nWidth, nHeight, nMirror, cameraOrientation, roiX, roiY, roiWidth, roiHeight);

    }

    /**
     * ControlThread calls the same native method itself after a failed capture, and after a
     * successful one when no capture callback is set.
     */
    public int resetCaptureFail() {

    	if (!loaded) {
    		return FILTER_ERR_LOADING_FAILED;
    	}
        return nativeResetCaptureFail();

    }
    /**
     * Returns silently when the library is not loaded, as no status code is returned.
     */
    public void resize(int width, int height) {

    	if (!loaded) {
    		return;
    	}
        nativeResize(width, height);

    }


    public void resume() {
        synchronized (this) {
            mIsPause = false;
        }
    }
    public void setImageCaptureCallback(ImageCaptureCallback callback) {
        mImageCaptureCallback = callback;
    }

    public void setRendererCallback(RendererCallback callback) {
        mRendererCallback = callback;
    }

    public void setReadyPutCallback(ReadyPutCallback callback) {
        mReadyPutCallback = callback;
    }

    public int setup(int nID, int nParam1, int nParam2, int nParam3) {
        if (!loaded) {
            return FILTER_ERR_LOADING_FAILED;
        }

        return nativeSetup(nID, nParam1, nParam2, nParam3);
    }

    /**
     * One ControlThread is reused while it runs: two start calls give a start count of 2, and the
     * thread then needs two stop calls to end. Both flags are reset so that the first NEED_DATA
     * poll asks for a frame.
     */
    public void start() {
        LOG.debug("ControlThread start");

    	if (!loaded) {
    		LOG.warn("ControlThread start fail.");
    		return;
    	}

        if (mThread == null) {
            mThread = new ControlThread(this);
        }

        mThread.startSafely();
        mIsReadyPut = true;
        mIsPause = false;
    }

    /**
     * Does nothing unless the thread is alive. mThread is dropped only when the start count
     * reaches 0, so the next start builds a new thread, because a finished Thread cannot be
     * started again.
     */
    public void stop() {
        LOG.debug("ControlThread stop");
        if (mThread != null && mThread.isAlive()) {
            if (mThread.stopSafely() == 0) {
                LOG.debug("ControlThread really stopped");
                mIsReadyPut = false;
                mIsPause = false;
                mThread = null;
            }
        }
    }

    /**
     * An inner class, so it reads the outer callbacks and flags directly; every callback therefore
     * runs on this thread, not on the caller's.
     */
    private class ControlThread extends Thread {
        /**
         * volatile because stopSafely writes it from another thread while run reads it.
         */
        private volatile boolean mIsRun = true;
        /**
         * Counts nested start calls; only the first one calls Thread.start.
         */
        private int startCount = 0;

        /**
         * Last seen capture status, used only to log changes.
         */
        private int prevCaptureStatus;
        private int prevPutStatus;
        private final LiveFilterLib liveFilterLib;

        public ControlThread (final LiveFilterLib lib) {
            liveFilterLib = lib;
        }
        /**
         * mIsRun is set before start so the loop runs on its first check.
         */
        public int startSafely() {
            LOG.debug("ControlThread start safely " + startCount);
            mIsRun = true;
            if (startCount == 0) {
                start();
            }
            startCount++;
            return startCount;
        }

        /**
         * At 0 the loop flag is cleared, so run exits after its current pass; a count below 0 is
         * clamped back to 0.
         */
        public int stopSafely() {
            startCount--;
            LOG.debug("ControlThread stop safely " + startCount);
            if (startCount == 0) {
                mIsRun = false;
                interrupt();
            } else if (startCount < 0) {
                startCount = 0;
            }
            return startCount;
        }

        /**
         * SUCCESS calls onImageCaptured(true) on every pass that still reads SUCCESS, or resets
         * the status itself when no callback is set. FAIL notifies the callback and then resets in
         * either case. Every path returns true.
         */
        private boolean handleCapture(int captureStatus, ImageCaptureCallback imageCaptureCallback) {
            if (prevCaptureStatus != captureStatus) {
                LOG.debug("ControlThread : captureStatus " + prevCaptureStatus + " -> " + captureStatus);
                prevCaptureStatus = captureStatus;
            }
            if (captureStatus == CAPTURE_STATUS_SUCCESS) {
                LOG.debug("ControlThread : nCaptureStatus == CAPTURE_STATUS_SUCCESS");
                if (imageCaptureCallback != null) {
                    LOG.debug("ControlThread : onImageCaptured - success");
                    imageCaptureCallback.onImageCaptured(true);
                } else {
                    int err = liveFilterLib.nativeResetCaptureFail();
                    if (err != FILTER_ERR_OK) {
                        LOG.warn("nResetCaptureFail is failed");
                        return true;
                    }
                }
            } else if (captureStatus == CAPTURE_STATUS_FAIL) {
                LOG.debug("ControlThread : nCaptureStatus == CAPTURE_STATUS_FAIL");
                if (imageCaptureCallback != null) {
                    LOG.warn("ControlThread : onImageCaptured - failed");
                    imageCaptureCallback.onImageCaptured(false);
                }
                int err = liveFilterLib.nativeResetCaptureFail();
                if (err != FILTER_ERR_OK) {
                    LOG.warn("nResetCaptureFail is failed");
                    return true;
                }
            }
            return true;
        }
        /**
         * A frame is requested only on NEED_DATA while no earlier request is waiting. The flag is
         * cleared under the outer lock before the callback runs, so a putImage made inside
         * onReadyPut re-arms it and is not overwritten. While paused it returns false, and run
         * polls again at once without sleeping.
         */
        private boolean handlePutAndRender(int nPutStatus, ReadyPutCallback readyPutCallback, RendererCallback rendererCallback) {
            if (nPutStatus != prevPutStatus) {
                prevPutStatus = nPutStatus;
            }
            if (nPutStatus == RENDER_STATUS_NEED_DATA && mIsReadyPut) {
                if (mIsPause) {
                    return false;
                }
                synchronized (LiveFilterLib.this) {
                    mIsReadyPut = false;
                }


                if (readyPutCallback != null) {
                    readyPutCallback.onReadyPut();
                } else {
                    LOG.warn("ReadyPutCallback == null");
                }
            } else if (nPutStatus == RENDER_STATUS_NEED_RENDER) {
                if (rendererCallback != null) {
                    rendererCallback.onNeedRequestRenderer();
                } else {
                    LOG.warn("RendererCallback == null");
                }

            }
            return true;
        }

        /**
         * Each pass checks capture status first, then put/render status, then sleeps 10 ms; the
         * callback fields are read again on every pass.
         */
        @Override
        public void run() {
            while (mIsRun) {
                if (false == handleCapture(liveFilterLib.nativeGetCaptureStatus(), mImageCaptureCallback)) {
                    continue;
                }
                if (false == handlePutAndRender(liveFilterLib.nativeGetPutStatus(), mReadyPutCallback, mRendererCallback)) {
                    continue;
                }
                SystemClock.sleep(10);
            }
        }
    }

    /**
     * Native IDs below FILTER_ORIGINAL, such as 0 or a negative error, come back as
     * FILTER_ORIGINAL (1), which is also the result when the library is not loaded.
     */
    public int getCurrentFilterID() {
    	if (!loaded) {
    		return FILTER_ORIGINAL;
    	}

        int nFilterId = nativeGetCurrentFilterID();
        if (nFilterId < FILTER_ORIGINAL)
            nFilterId = FILTER_ORIGINAL;

        return nFilterId;
    }

    /**
     * Uses the same clamping to FILTER_ORIGINAL as getCurrentFilterID.
     */
    public int getNewFilterID() {
    	if (!loaded) {
    		return FILTER_ORIGINAL;
    	}

        int nFilterId = nativeGetNewFilterID();
        if(nFilterId < FILTER_ORIGINAL)
            nFilterId = FILTER_ORIGINAL;

        return nFilterId;
    }

    /**
     * These callbacks are invoked on ControlThread, not on the thread that registered them.
     */
    public interface ImageCaptureCallback {
        public void onImageCaptured(boolean success);
    }

    public interface RendererCallback {
        public void onNeedRequestRenderer();
    }
    public interface ReadyPutCallback {
        public void onReadyPut();
    }
}
