/*
 * Stand-in for the Samsung Camera SDK's ParametersEx (Galaxy Camera): a device with a continuous
 * optical zoom lens. Tele/wide starts the lens moving, stop halts it; updateParameters writes the
 * standard values and the zoom reached into the android.hardware.Camera it wraps.
 */
package com.samsung.camerasdk;

import android.hardware.Camera;
import android.os.SystemClock;

public class ParametersEx {
    /** Zoom steps the lens moves per second. */
    static final int ZOOM_STEPS_PER_SECOND = 10;

    private final Camera camera;
    private int pictureFormat = -1;
    private int previewWidth, previewHeight, pictureWidth, pictureHeight;
    private String flashMode;
    private Integer exposure;
    private String zoomStatus = "idle";
    private int zoomAtStart;
    private long movingSince;

    public ParametersEx(Camera camera) {
        this.camera = camera;
        this.zoomAtStart = camera.getParameters().getZoom();
    }

    public void setPictureFormat(int format) {
        pictureFormat = format;
    }

    public void setPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setPictureSize(int width, int height) {
        pictureWidth = width;
        pictureHeight = height;
    }

    public void setFlashMode(String mode) {
        flashMode = mode;
    }

    public void setExposureCompensation(int value) {
        exposure = value;
    }

    public void setOpticalZoomContinuousTele() {
        zoomAtStart = getZoom();
        movingSince = SystemClock.uptimeMillis();
        zoomStatus = "tele";
    }

    public void setOpticalZoomContinuousWide() {
        zoomAtStart = getZoom();
        movingSince = SystemClock.uptimeMillis();
        zoomStatus = "wide";
    }

    public void setOpticalZoomStop() {
        zoomAtStart = getZoom();
        zoomStatus = "idle";
    }

    public String getOpticalZoomStatus() {
        return zoomStatus;
    }

    public int getZoom() {
        if ("idle".equals(zoomStatus)) {
            return zoomAtStart;
        }
        int steps = (int) ((SystemClock.uptimeMillis() - movingSince) * ZOOM_STEPS_PER_SECOND / 1000);
        int zoom = "tele".equals(zoomStatus) ? zoomAtStart + steps : zoomAtStart - steps;
        return Math.max(0, Math.min(camera.getParameters().getMaxZoom(), zoom));
    }

    public void updateParameters() {
        Camera.Parameters p = camera.getParameters();
        if (pictureFormat != -1) {
            p.setPictureFormat(pictureFormat);
        }
        if (previewWidth > 0) {
            p.setPreviewSize(previewWidth, previewHeight);
        }
        if (pictureWidth > 0) {
            p.setPictureSize(pictureWidth, pictureHeight);
        }
        if (flashMode != null) {
            p.set("flash-mode", flashMode);
        }
        if (exposure != null) {
            p.setExposureCompensation(exposure);
        }
        if (p.isZoomSupported()) {
            p.setZoom(getZoom());
        }
        camera.setParameters(p);
    }
}
