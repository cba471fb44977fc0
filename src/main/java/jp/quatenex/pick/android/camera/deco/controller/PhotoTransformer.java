/*
 * Handles panning, pinch-zooming and rotating a photo in crop mode, across two EdgeImageView
 * instances that are given the same image matrix during gestures. onFirstMoveEvent starts a
 * transform. onScroll and onMultiScroll then edit the view matrix, mapping touch points through
 * animationMatrix and snapping zoom to scale 1 and rotation to 90-degree ticks. onTransformEnd
 * corrects the angle, renders the view into combinePhoto shifted by the initial margins, puts
 * photoView back on initialMatrix and passes the bitmap to FilterController. transformMatrix holds
 * the last committed transform, initialMatrix the fit-to-view start and prevTransformMatrix a
 * checkpoint. scale and absRotateAngle mirror the matrix's cumulative zoom and angle.
 * initPhotoViewMatrix and setFilterController must run before gestures, because later methods use
 * their state without checks.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.TouchHelper;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.common.widget.EdgeImageView;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.SnapHelper;
import jp.quatenex.pick.android.camera.deco.helper.TickHelper;
import jp.quatenex.pick.android.camera.deco.listener.OnStateChangedListener;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.common.graphics.PointF;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.camera.R;

public class PhotoTransformer {

    protected static final LogObject LOG = new LogObject("PhotoTransformer");

    /**
     * Bounds for the cumulative scale checked in isScaleLimit; MIN_ZOOM_SCALE is derived as 4 / 8
     * = 0.5, so changing MAX_ZOOM_SCALE moves both ends of the range.
     */
    private static final float MAX_ZOOM_SCALE = 4.0f; // zoom range 0.5~4
    private static final float MIN_ZOOM_SCALE = MAX_ZOOM_SCALE / 8.0f;
    /**
     * Tolerance in degrees passed to TickHelper when deciding whether rotation is held at a tick
     * during a gesture; the end-of-gesture correction uses 1.5 instead.
     */
    private static final float ROTATION_STOP_TOLERANCE = 3.0f;

    /**
     * Tolerance around scale 1 passed to TickHelper.checkZoomTick.
     */
    private static final float ZOOM_STOP_TOLERANCE = 0.05f;
    /**
     * A rotation step is dropped when its estimated resulting angle is closer than this to a
     * 90-degree tick, so the angle sticks there.
     */
    static final float TICK_THRESHOLD = 1.3f;

    /**
     * Pinch distances at or below this many pixels are not used for scaling.
     */
    private static final int MULTI_TOUCH_AVALIABLE_DISTANCE = 20;

    /**
     * Alpha values for Drawable.setAlpha: 255 is opaque, and 178 is roughly 70 percent while the
     * photo is dragged.
     */
    private static final int MAX_TRANSPARENCY = 255;
    private static final int HALF_TRANSPARENCY = 178;

    /**
     * Returned by onMultiScroll to the gesture caller.
     */
    public static enum MultitouchApplyType {
        ZOOM, ROTATE, ALL,
    }

    /**
     * Set only when a gesture actually scaled or rotated the matrix; sendNStatEvent reports and
     * clears them at transform end.
     */
    private boolean pinched;
    private boolean rotated;

    private EdgeImageView photoView;
    private EdgeImageView edgePhotoView;
    /**
     * originalPhoto gets a reference count increase in initPhotoViewMatrix and a release in
     * cleanUp; combinePhoto is created lazily by initCombinePhotoBitmap and holds the rendered
     * result.
     */
    private SafeBitmap originalPhoto;
    private SafeBitmap combinePhoto;

    /**
     * absRotateAngle is kept in the range 0 to 360 by rotate; scale is the product of every
     * applied pinch ratio relative to initialMatrix.
     */
    private float absRotateAngle = 0;
    private float scale = 1.0f;
    /**
     * Filled from the preview size, not the bitmap, and used as the size of combinePhoto; a zero
     * side means combinePhoto cannot be created.
     */
    private Size bitmapSize = new Size();

    /**
     * transformMatrix is the committed transform after each gesture; prevTransformMatrix is the
     * checkpoint written by saveState and compared in isDecoChanged.
     */
    private Matrix transformMatrix = new Matrix();
    private Matrix prevTransformMatrix = new Matrix();

    /**
     * animationMatrix maps touch points into the frame of the flip/rotate animation; initialMatrix
     * is the fit-to-view start; multiScrollMatrix is a scratch copy rebuilt on every multi-touch
     * event.
     */
    private Matrix animationMatrix = new Matrix();
    private Matrix initialMatrix = new Matrix();
    private Matrix multiScrollMatrix = new Matrix();

    /**
     * Reused buffers; rotatePointValues also keeps the pivot of the last rotation, which the tick
     * snapping and applyPostAngleCorrection rotate around again.
     */
    private float[] convPointValues = new float[2];
    private float[] rotatePointValues = new float[2];

    /**
     * Deltas from the previous event, compared with the current delta by the noise checks and
     * zeroed by clearCompensation.
     */
    float prevDeltaAngle = 0;
    float prevDeltaDistance = 0;

    /**
     * Whether the previous multi-touch event was already held at a zoom or rotation tick; they
     * select the MultitouchApplyType returned.
     */
    private boolean stopedZoom = false;
    private boolean stopedRotation = false;

    /**
     * True from onFirstMoveEvent until onTransformEnd; scroll events are ignored while it is
     * false.
     */
    private boolean onGoingTransform;

    private DecoModel decoModel;
    private OnStateChangedListener nextBtnChanger;
    private SnapHelper snapHelper;

    private FilterController filterController;

    /**
     * Captured once at construction; drawPhotoFromView draws at their negatives so the combined
     * bitmap starts at the photo's top-left instead of the view's.
     */
    private int initialLeftMargin;
    private int initialTopMargin;

    private OnFirstMoveEventListener onFirstMoveEventListener;
    /**
     * Set by onRestoreInstanceState when a transform was saved, and consumed by restore.
     */
    private boolean needRestore;

    /**
     * Both views must exist in the owner's layout; margins are read here once and never refreshed.
     */
    public PhotoTransformer(Activity owner, DecoModel decoModel, MarginController marginController, OnStateChangedListener nextBtnChanger) {
        photoView = (EdgeImageView) owner.findViewById(R.id.picture_image);
        edgePhotoView = (EdgeImageView) owner.findViewById(R.id.picture_image_edgeview);
        this.decoModel = decoModel;
        this.nextBtnChanger = nextBtnChanger;

        snapHelper = new SnapHelper();

        if (Build.VERSION.SDK_INT >= 11) {
            photoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            edgePhotoView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        initialLeftMargin = marginController.getLeftMargin();
        initialTopMargin = marginController.getTopMargin();
    }

    public void setOnFirstMoveEventListener(OnFirstMoveEventListener listener) {
        this.onFirstMoveEventListener = listener;
    }

    public void cleanUp() {
        if (originalPhoto != null) {
            originalPhoto.release();
        }

        if (combinePhoto != null) {
            combinePhoto.release();
        }
    }

    /**
     * Fits the photo inside width by height and centres it, only while the view matrix is still
     * identity, so later calls keep the current matrices. Example: a 1000x2000 image in a
     * 1080x1440 view gives scaleX 1.08 and scaleY 0.72, so scale is 0.72 and transX is (1080 -
     * 720) / 2 = 180. Always returns true, and raises originalPhoto's reference count on every
     * call.
     */
    public boolean initPhotoViewMatrix(SafeBitmap safeBitmap, int width, int height) {
        originalPhoto = safeBitmap;
        originalPhoto.increase();

        Size previewSize = decoModel.getPreviewSize();
        bitmapSize.width = previewSize.width;
        bitmapSize.height = previewSize.height;

        Matrix imageMatrix = photoView.getImageMatrix();
        if (imageMatrix.isIdentity()) {
            int imageOriginalWidth = safeBitmap.getWidth();
            int imageOriginalHeight = safeBitmap.getHeight();

            float scaleX = (float) width / (float) imageOriginalWidth;
            float scaleY = (float) height / (float) imageOriginalHeight;

            float scale; // scale to fit image to view size

            float transX = 0;
            float transY = 0;
            // The smaller ratio makes the whole image fit, and the leftover space on the other
            // axis is split evenly as padding.
            if (scaleX < scaleY) {
                scale = scaleX;
                transY = (height - (imageOriginalHeight * scale)) / 2;
            } else {
                scale = scaleY;
                transX = (width - (imageOriginalWidth * scale)) / 2;
            }
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate(transX, transY);

            photoView.setImageMatrix(imageMatrix);
            edgePhotoView.setImageMatrix(imageMatrix);

            // All three matrices start equal, so isTransformed, isDecorated and isDecoChanged all
            // report false until a gesture is committed.
            initialMatrix.set(imageMatrix);
            transformMatrix.set(imageMatrix);
            prevTransformMatrix.set(imageMatrix);
        }
        return true;
    }

    /**
     * Returns true when combinePhoto already holds a bitmap or one of bitmapSize could be created.
     * Returns false when a side is zero or the decoder gave no bitmap, and in the second case
     * combinePhoto is cleared to null.
     */
    private boolean initCombinePhotoBitmap() {
        boolean result = true;
        if (SafeBitmap.getBitmapSafely(combinePhoto) == null) {
            if (bitmapSize.width == 0 || bitmapSize.height == 0) {
                result = false;
            } else {
                combinePhoto = CameraBitmapDecoder.createBitmap(bitmapSize.width, bitmapSize.height,
                        Bitmap.Config.ARGB_8888, "PhotoTransformer.initPhotoViewMatrix", 0);
                if (combinePhoto.getBitmap() == null) {
                    combinePhoto = null;
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Pans the photo by the movement between two touch points while a transform is in progress.
     */
    public void onScroll(PointF prevPt, PointF currPt) {
        if (onGoingTransform) {
            // Shows the untransformed original again, because between gestures photoView displays
            // combinePhoto at initialMatrix.
            ImageCacheHelper.setSafeBtimapInImageView(originalPhoto, photoView);
            // Both points are mapped through animationMatrix so the delta follows the flip and
            // rotation the user sees.
            PointF convPrevPt = convertCoordinate(prevPt);
            PointF convCurrPt = convertCoordinate(currPt);

            float deltaX = convCurrPt.xPos - convPrevPt.xPos;
            float deltaY = convCurrPt.yPos - convPrevPt.yPos;

            Matrix photoViewMatrix = photoView.getImageMatrix();
            // Snapping is tried only when the angle is a multiple of 90; otherwise, or when
            // trySnap declines, the delta is applied as is. Example: at 45 degrees, 45 % 90 is 45,
            // so the photo is translated directly.
            if (absRotateAngle % 90 != 0 || !snapHelper.trySnap(deltaX, deltaY, initialMatrix, photoViewMatrix, bitmapSize)) {
                photoViewMatrix.postTranslate(deltaX, deltaY);
            }

            photoView.setImageMatrix(photoViewMatrix);
            edgePhotoView.setImageMatrix(photoViewMatrix);

            // Half transparency during the drag; onTransformEnd restores full opacity.
            setImageHalfTransparency();

            // Force-stop is on when the scale is exactly 1 or the angle is a multiple of 90.
            photoView.setForceStopZoomAndRotate(scale == 1.0f || absRotateAngle % 90 == 0);
            photoView.invalidate();

            edgePhotoView.setForceStopZoomAndRotate(scale == 1.0f || absRotateAngle % 90 == 0);
            edgePhotoView.invalidate();
        }
    }

    /**
     * Zeroes the previous deltas so the first event of the next gesture is not judged against the
     * last gesture.
     */
    private void clearCompensation() {
        LOG.debug("clearCompensation");
        prevDeltaAngle = 0;
        prevDeltaDistance = 0;
    }

    /**
     * Returns true when TickHelper does not flag the angle delta as noise with thresholds 0.05 and
     * 0.5. The comparison uses the old prevDeltaAngle, and the finally block stores the new delta
     * even when it was noise. Example: angles 30.0 then 30.2 give a delta of 0.2.
     */
    boolean checkRotatalbeAndUpdateDelta(float currAngle, float prevRotateAngle) {
        float curDeltaAngle = currAngle - prevRotateAngle;

        try {
            return !TickHelper.isNoise(curDeltaAngle, prevDeltaAngle, 0.05f, 0.5f);
        } finally {
            // to reserve previous angle must preceded return
            prevDeltaAngle = curDeltaAngle;
        }
    }

    /**
     * Same scheme as the rotation check, on pinch distance deltas with thresholds 0.5 and 2.0.
     */
    private boolean checkScalableAndUpdateDelta(float currDistance, float prevDistance) {
        float curDeltaDistance = currDistance - prevDistance;

        try {

            return !TickHelper.isNoise(curDeltaDistance, prevDeltaDistance, 0.5f, 2.0f);

        } finally {
            // to reserve previous distance, must preceded return
            prevDeltaDistance = curDeltaDistance;
        }
    }

    /**
     * Returns ALL without changes when no transform is in progress. Otherwise it copies the
     * current view matrix into multiScrollMatrix, applies scaling, then rotation, then tick
     * snapping, and only the last step writes the matrix back to the views.
     */
    public MultitouchApplyType onMultiScroll(PointF prevMidPtF, PointF currMidPtF, float prevDistance, float currDistance, float prevRotateAngle,
            float currAngle) {

        if (!onGoingTransform) {
            return MultitouchApplyType.ALL;
        }

        PointF convPrevMidPtF = convertCoordinate(prevMidPtF);
        PointF convCurrMidPtF = convertCoordinate(currMidPtF);

        multiScrollMatrix.reset();
        multiScrollMatrix.set(photoView.getImageMatrix());

        processScaling(prevDistance, currDistance, convPrevMidPtF, convCurrMidPtF);

        float rotateTo;

        // A mirrored photo must turn the other way, so both angles are negated; for example, 10
        // degrees flipped becomes -10.
        rotateTo = decoModel.isFlipped() ? -currAngle : currAngle;
        prevRotateAngle = decoModel.isFlipped() ? -prevRotateAngle : prevRotateAngle;

        // The flipped angles are passed for both the noise check and the actual rotation.
        processRotation(prevRotateAngle, rotateTo, rotateTo);

        return applyZoomAndRotationTick(convPrevMidPtF, convCurrMidPtF, prevRotateAngle);
    }

    private void processRotation(float prevRotateAngle, float currAngle, float rotateTo) {

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("delta angle = %.4f, absRotateAngle  = %.4f, prevRotateAngle = %.4f, currAngle  = %.4f",
                    currAngle - prevRotateAngle, absRotateAngle, prevRotateAngle, currAngle));
        }

        if (checkRotatalbeAndUpdateDelta(currAngle, prevRotateAngle)) {

            // The angle the step would produce is estimated first; when it lies within
            // TICK_THRESHOLD of a 90-degree tick the step is skipped, so the photo stays on that
            // tick.
            float estimatedAngle = TickHelper.getEstimatedAbsRotatedAngle(absRotateAngle, rotateTo, prevRotateAngle);

            if (TickHelper.measureDistanceFrom90Tick(estimatedAngle) < TICK_THRESHOLD) {
                if (AppConfig.isDebug()) {
                    LOG.warn("rotation ignored since 90 tick");
                }
            } else {
                rotate(prevRotateAngle, rotateTo, multiScrollMatrix);
            }
        } else {
            if (AppConfig.isDebug()) {
                LOG.warn("rotation ignored since noise");
            }
        }
    }

    private void processScaling(float prevDistance, float currDistance, PointF convPrevMidPtF, PointF convCurrMidPtF) {
        // The noise check runs before the distance guard, so prevDeltaDistance is updated even for
        // events that are then ignored.
        boolean canScale = checkScalableAndUpdateDelta(currDistance, prevDistance);

        if (currDistance <= MULTI_TOUCH_AVALIABLE_DISTANCE) {
            return;
        }

        // Ratio of finger distances, for example 220 / 200 = 1.1. It scales around the midpoint of
        // the two converted midpoints and is folded into the cumulative scale.
        float scaleTo = currDistance / prevDistance;

        if (!isScaleLimit(multiScrollMatrix, scaleTo)) {
            if (canScale) {
                PointF midPtF = TouchHelper.midPointF(convPrevMidPtF, convCurrMidPtF);
                multiScrollMatrix.postScale(scaleTo, scaleTo, midPtF.xPos, midPtF.yPos);
                scale *= scaleTo;
                pinched = true;
            } else {
                if (AppConfig.isDebug()) {
                    LOG.warn("scaling ignored since noise");
                }
            }
        }

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("delta distance = %.5f, scale = %.5f, scaleTo = %.5f, prevDistance = %.5f, currDistance = %.5f",
                    currDistance - prevDistance, scale, scaleTo, prevDistance, currDistance));
        }
    }

    /**
     * Snaps zoom back to exactly 1 or rotation onto a tick once TickHelper reports them as within
     * tolerance, and zoom takes priority over rotation. The first held event returns ALL and later
     * ones return ROTATE or ZOOM, except that crossing from one kind of hold to the other returns
     * ALL. The scratch matrix is always written to both views at the end.
     */
    private MultitouchApplyType applyZoomAndRotationTick(PointF convPrevMidPtF, PointF convCurrMidPtF, float prevRotateAngle) {
        boolean isZoomStop = checkStopZoom(prevRotateAngle, ZOOM_STOP_TOLERANCE);
        boolean isRotationStop = checkStopRotation(isZoomStop, prevRotateAngle, ROTATION_STOP_TOLERANCE);

        photoView.setForceStopZoomAndRotate(isZoomStop || isRotationStop);
        edgePhotoView.setForceStopZoomAndRotate(isZoomStop || isRotationStop);

        MultitouchApplyType applyType = MultitouchApplyType.ALL;

        if (isZoomStop) {
            applyType = MultitouchApplyType.ALL;

            // The inverse of the current scale brings it back to 1; for example, scale 1.03 gives
            // a gap of about 0.971.
            float scaleGap = 1.0f / scale;

            PointF midPtF = TouchHelper.midPointF(convPrevMidPtF, convCurrMidPtF);

            scale *= scaleGap;
            multiScrollMatrix.postScale(scaleGap, scaleGap, midPtF.xPos, midPtF.yPos);

            if (!stopedZoom) {
                applyType = MultitouchApplyType.ALL;
                stopedZoom = true;
            } else {
                applyType = MultitouchApplyType.ROTATE;
            }

            // When rotation was held on the previous event, its snap is reapplied around the
            // stored pivot before the zoom hold takes over.
            if (stopedRotation) {
                float modifyAngle = TickHelper.getModifyAngle(absRotateAngle, ROTATION_STOP_TOLERANCE);
                absRotateAngle += modifyAngle;
                multiScrollMatrix.postRotate(modifyAngle, rotatePointValues[0], rotatePointValues[1]);
                applyType = MultitouchApplyType.ALL;
            }
            stopedRotation = false;
        } else if (isRotationStop) {
            float modifyAngle = TickHelper.getModifyAngle(absRotateAngle, ROTATION_STOP_TOLERANCE);
            absRotateAngle += modifyAngle;
            multiScrollMatrix.postRotate(modifyAngle, rotatePointValues[0], rotatePointValues[1]);

            if (!stopedRotation) {
                applyType = MultitouchApplyType.ALL;
                stopedRotation = true;
            } else {
                applyType = MultitouchApplyType.ZOOM;
            }

            if (stopedZoom) {
                applyType = MultitouchApplyType.ALL;
            }
            stopedZoom = false;
        } else {
            stopedZoom = false;
            stopedRotation = false;
        }
        photoView.setImageMatrix(multiScrollMatrix);
        edgePhotoView.setImageMatrix(multiScrollMatrix);
        return applyType;
    }

    /**
     * Never reports a zoom stop when prevRotateAngle is exactly 0; otherwise TickHelper judges the
     * current scale.
     */
    private boolean checkStopZoom(float prevRotateAngle, float degree) {
        return (prevRotateAngle == 0) ? false : TickHelper.checkZoomTick(scale, degree);
    }

    /**
     * Rotation can only be held when zoom is not, and never when prevRotateAngle is exactly 0.
     */
    private boolean checkStopRotation(boolean isZoomStop, float prevRotateAngle, float degree) {
        return (isZoomStop || prevRotateAngle == 0) ? false : TickHelper.checkRotationTick(absRotateAngle, degree);
    }

    /**
     * Blocks a step only when it would push the cumulative scale further outside 0.5 to 4.
     * Example: at scale 0.6 a ratio of 0.8 gives 0.48 and is blocked, while at scale 0.4 a ratio
     * of 1.2 is allowed because it grows.
     */
    private boolean isScaleLimit(Matrix matrix, float scaleTo) {
        float computedScale = scale * scaleTo; // check for zooming overflow
                                               // before applying scale
        return (computedScale < MIN_ZOOM_SCALE && scaleTo < 1) || (computedScale > MAX_ZOOM_SCALE && scaleTo > 1);
    }

    /**
     * Builds the mapping from touch coordinates about the view centre: a horizontal mirror when
     * flipped, then a rotation by minus the degrees. Example: with a 1000-pixel-wide view, a
     * flipped x of 100 maps to 900.
     */
    public void setAnimationMatrix(boolean fliped, float degrees) {
        photoView.setFlipAndRotate(fliped, degrees);
        edgePhotoView.setFlipAndRotate(fliped, degrees);
        animationMatrix.reset();
        if (fliped) {
            animationMatrix.postScale(-1, 1, photoView.getWidth() / 2f, photoView.getHeight() / 2f);
        }
        if (degrees != 0) {
            animationMatrix.postRotate(-degrees, photoView.getWidth() / 2f, photoView.getHeight() / 2f);
        }
    }

    /**
     * Uses the shared convPointValues buffer but returns a new PointF, so results of earlier calls
     * are not overwritten.
     */
    private PointF convertCoordinate(PointF ptF) {
        convPointValues[0] = ptF.xPos;
        convPointValues[1] = ptF.yPos;
        animationMatrix.mapPoints(convPointValues);
        return new PointF(convPointValues[0], convPointValues[1]);
    }

    /**
     * Does nothing when prevRotateAngle is exactly 0. The pivot is the view centre mapped through
     * the current matrix, so the photo turns about where that point now appears.
     */
    private void rotate(float prevRotateAngle, float rotateTo, Matrix rotationMatrix) {
        if (prevRotateAngle != 0) {
            rotatePointValues[0] = photoView.getWidth() / 2f;
            rotatePointValues[1] = photoView.getHeight() / 2f;

            rotationMatrix.mapPoints(rotatePointValues);

            rotationMatrix.postRotate(rotateTo - prevRotateAngle, rotatePointValues[0], rotatePointValues[1]);
            rotated = true;

            absRotateAngle += rotateTo - prevRotateAngle;

            // Example: 350 + 20 gives 370 % 360 = 10, and a result of -15 becomes 345.
            absRotateAngle %= 360; // absRotateAngle would be -360 ~ 360
            if (absRotateAngle < 0) { // adjust angle to fit 0 ~ 360
                absRotateAngle += 360;
            }
        }
    }

    public boolean isTransformingNow() {
        return onGoingTransform;
    }

    /**
     * Crop mode shows the edge view and sets force-stop and transform on both views; leaving it
     * hides the edge view and clears them.
     */
    public void setCropMode(boolean isCropModeEnable) {
        if (isCropModeEnable) {
            edgePhotoView.setVisibility(View.VISIBLE);
            photoView.setForceStopZoomAndRotate(true);
            edgePhotoView.setForceStopZoomAndRotate(true);
            photoView.setTransform(true);
            edgePhotoView.setTransform(true);
        } else {
            edgePhotoView.setVisibility(View.GONE);
            photoView.setTransform(false);
            edgePhotoView.setTransform(false);
            photoView.setForceStopZoomAndRotate(false);
            edgePhotoView.setForceStopZoomAndRotate(false);
        }
        edgePhotoView.invalidate();
    }

    public void setImageMaxTransparency() {
        Drawable imageDrawable = photoView.getDrawable();
        if (imageDrawable != null) {
            imageDrawable.setAlpha(MAX_TRANSPARENCY);
        }
    }

    public void setImageHalfTransparency() {
        Drawable imageDrawable = photoView.getDrawable();
        if (imageDrawable != null) {
            imageDrawable.setAlpha(HALF_TRANSPARENCY);
        }
    }

    /**
     * Starts a transform only in crop mode. If combinePhoto cannot be prepared it shows an
     * out-of-memory toast and the transform is not started. Otherwise it shows the original photo
     * with the committed transformMatrix, so the gesture resumes from the last committed state.
     */
    public void onFirstMoveEvent() {

        if (decoModel.isCropMode()) {

            if (!initCombinePhotoBitmap()) {
                Resources resource = photoView.getContext().getResources();
                CustomToastHelper.show(resource.getString(R.string.exception_out_of_memory));
                return;
            }

            onGoingTransform = true;
            ImageCacheHelper.setSafeBtimapInImageView(originalPhoto, photoView);
            photoView.setImageMatrix(transformMatrix);
            edgePhotoView.setImageMatrix(transformMatrix);

            filterController.makeViewNotUpdatableByFilter();

            if (onFirstMoveEventListener != null) {
                onFirstMoveEventListener.onFirstMoveEvent();
            }
        }
    }

    /**
     * Order matters: angle correction runs before the view is rendered, so the snapped angle ends
     * up in combinePhoto. The first test also makes a second call a no-op.
     */
    public void onTransformEnd() {
        if (onGoingTransform) {
            sendNStatEvent();

            onGoingTransform = false;
            clearCompensation();
            applyPostAngleCorrection();
            setImageMaxTransparency();

            if (initCombinePhotoBitmap()) {
                if (combinePhoto == null) {
                    return;
                }

                drawPhotoFromView(combinePhoto);

                // When the photo counts as untouched, transformMatrix is reset to initialMatrix;
                // otherwise it records the view's current matrix.
                if (!forceTransformMatrixInit()) {
                    transformMatrix.set(photoView.getImageMatrix());
                }
                // combinePhoto already contains the transformed rendering, so photoView shows it
                // untransformed.
                photoView.setImageMatrix(initialMatrix);

                snapHelper.reset();

                ImageCacheHelper.setSafeBtimapInImageView(combinePhoto, photoView);
                filterController.changeBitmap(combinePhoto);
                nextBtnChanger.onStateChanged();
            }
        }
    }

    /**
     * Renders the current view into combinePhoto and hands it on without touching any matrix or
     * the transform state.
     */
    public void applyFilter() {

        if (initCombinePhotoBitmap()) {
            if (combinePhoto == null) {
                return;
            }
            drawPhotoFromView(combinePhoto);
            ImageCacheHelper.setSafeBtimapInImageView(combinePhoto, photoView);
            filterController.changeBitmap(combinePhoto);
        }
    }

    /**
     * Sends at most one pinch and one rotate event per gesture.
     */
    private void sendNStatEvent() {
        if (pinched) {
            DecoNStatHelper.sendEvent(decoModel, decoModel.getCurrentDecoType().nStatAreaCode, "pinch");
            pinched = false;
        }
        if (rotated) {
            DecoNStatHelper.sendEvent(decoModel, decoModel.getCurrentDecoType().nStatAreaCode, "rotate");
            rotated = false;
        }
    }

    /**
     * Corrects any angle within 1.5 degrees of a tick, turning around the pivot stored by the last
     * rotation.
     */
    private void applyPostAngleCorrection() {
        Matrix photoViewMatrix = photoView.getImageMatrix();
        float modifyAngle = TickHelper.getModifyAngle(absRotateAngle, 1.5f);

        if (modifyAngle != 0) {
            absRotateAngle += modifyAngle;
            photoViewMatrix.postRotate(modifyAngle, rotatePointValues[0], rotatePointValues[1]);
            photoView.setImageMatrix(photoViewMatrix);
            photoView.invalidate();
            edgePhotoView.setImageMatrix(photoViewMatrix);
            edgePhotoView.invalidate();
        }
    }

    /**
     * Returns true and resets transformMatrix only when scale is exactly 1, the angle is a
     * multiple of 360, and either snapHelper reports a corner fit or the translation is near the
     * initial one. Example: an initial transX of 180 and a current one of 182 counts as untouched.
     */
    private boolean forceTransformMatrixInit() {
        // check 0 or 360 degree and initialized scale (applyPostAngleCorrection correction this angle)

        if (scale != 1 || absRotateAngle % 360 != 0) {
            return false;
        }

        if (snapHelper.isFitToCorner()) {
            transformMatrix.set(initialMatrix);
            return true;
        }

        Matrix photoViewMtx = photoView.getImageMatrix();

        float[] photoViewValues = new float[9];
        photoViewMtx.getValues(photoViewValues);

        float[] initValues = new float[9];
        initialMatrix.getValues(initValues);
        // translation within 3px of the initial position counts as untouched
        if (photoViewValues[Matrix.MTRANS_X] <= initValues[Matrix.MTRANS_X] + 3.0f //
                && photoViewValues[Matrix.MTRANS_X] >= initValues[Matrix.MTRANS_X] - 3.0f //
                && photoViewValues[Matrix.MTRANS_Y] <= initValues[Matrix.MTRANS_Y] + 3.0f //
                && photoViewValues[Matrix.MTRANS_Y] >= initValues[Matrix.MTRANS_Y] - 3.0f) {
            transformMatrix.set(initialMatrix);
            return true;
        }

        return false;
    }

    /**
     * Prefers photoView's drawing cache. If there is none, it draws both views into a new bitmap
     * the size of photoView. The result is then copied into safeBitmap, shifted by the initial
     * margins. Exceptions are printed and dropped, and the cache is destroyed in every case.
     */
    private void drawPhotoFromView(SafeBitmap safeBitmap) {

        Bitmap photoBitmap;
        photoView.buildDrawingCache();
        photoBitmap = photoView.getDrawingCache();
        if (photoBitmap == null || photoBitmap.isRecycled()) {
            photoView.destroyDrawingCache();

            photoBitmap = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas photoViewCanvas = new Canvas(photoBitmap);
            photoView.draw(photoViewCanvas);
            edgePhotoView.draw(photoViewCanvas);
        }

        try {
            Canvas combinePhotoCanvas = new Canvas();
            combinePhotoCanvas.setBitmap(safeBitmap.getBitmap());
            combinePhotoCanvas.drawBitmap(photoBitmap, -initialLeftMargin, -initialTopMargin, null);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            photoView.destroyDrawingCache();
        }
    }

    public boolean isTransformed() {
        if (initialMatrix.equals(transformMatrix)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Clears cumulative scale and angle, returns both views and transformMatrix to initialMatrix,
     * shows the original photo again and clears the flip/rotate mapping. prevTransformMatrix is
     * left unchanged, so isDecoChanged can report true afterwards.
     */
    public void reset() {
        // need to change original image as well
        scale = 1;
        absRotateAngle = 0;

        float[] values = new float[9];
        initialMatrix.getValues(values);

        photoView.setImageMatrix(initialMatrix);
        edgePhotoView.setImageMatrix(initialMatrix);
        transformMatrix.set(initialMatrix);
        edgePhotoView.setForceStopZoomAndRotate(true);

        ImageCacheHelper.setSafeBtimapInImageView(originalPhoto, photoView);
        filterController.changeBitmapOnly(originalPhoto);
        photoView.invalidate();
        edgePhotoView.invalidate();

        setAnimationMatrix(false, 0);
    }

    public void setFilterController(FilterController filterController) {
        this.filterController = filterController;
    }

    public static interface OnFirstMoveEventListener {
        void onFirstMoveEvent();
    }

    /**
     * Bundle keys; matrices are stored as their nine float values.
     */
    private static final String PARAM_TRANS_MATRIX = "paramTransMatrix";
    private static final String PARAM_PREV_TRANS_MATRIX = "paramPrevTransMatrix";
    private static final String PARAM_ANIM_MATRIX = "paramAnimMatrix";
    private static final String PARAM_INIT_MATRIX = "paramInitMatrix";
    private static final String PARAM_BITMAP_WIDTH = "paramBitmapWidth";
    private static final String PARAM_BITMAP_HEIGHT = "paramBitmapHeight";
    private static final String PARAM_CURRENT_SCALE = "paramCurrentScale";
    private static final String PARAM_ABS_ROTATE_ANGLE = "paramAbsRotateAngle";

    /**
     * onGoingTransform, the noise deltas and the tick flags are not saved, so a restored instance
     * starts with no gesture in progress.
     */
    public void onSaveInstanceState(Bundle outState) {
        float[] arr;
        arr = new float[9];
        transformMatrix.getValues(arr);
        outState.putFloatArray(PARAM_TRANS_MATRIX, arr);
        arr = new float[9];
        prevTransformMatrix.getValues(arr);
        outState.putFloatArray(PARAM_PREV_TRANS_MATRIX, arr);
        arr = new float[9];
        animationMatrix.getValues(arr);
        outState.putFloatArray(PARAM_ANIM_MATRIX, arr);
        arr = new float[9];
        initialMatrix.getValues(arr);
        outState.putFloatArray(PARAM_INIT_MATRIX, arr);
        outState.putInt(PARAM_BITMAP_WIDTH, bitmapSize.width);
        outState.putInt(PARAM_BITMAP_HEIGHT, bitmapSize.height);
        outState.putFloat(PARAM_CURRENT_SCALE, scale);
        outState.putFloat(PARAM_ABS_ROTATE_ANGLE, absRotateAngle);
    }

    /**
     * Expects every key written by onSaveInstanceState. When a transform was committed, both views
     * show it at once and needRestore defers re-rendering to restore.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        transformMatrix.setValues(savedInstanceState.getFloatArray(PARAM_TRANS_MATRIX));
        prevTransformMatrix.setValues(savedInstanceState.getFloatArray(PARAM_PREV_TRANS_MATRIX));
        animationMatrix.setValues(savedInstanceState.getFloatArray(PARAM_ANIM_MATRIX));
        initialMatrix.setValues(savedInstanceState.getFloatArray(PARAM_INIT_MATRIX));
        bitmapSize.width = savedInstanceState.getInt(PARAM_BITMAP_WIDTH);
        bitmapSize.height = savedInstanceState.getInt(PARAM_BITMAP_HEIGHT);
        scale = savedInstanceState.getFloat(PARAM_CURRENT_SCALE);
        absRotateAngle = savedInstanceState.getFloat(PARAM_ABS_ROTATE_ANGLE);

        if (!initialMatrix.equals(transformMatrix)) {
            photoView.setImageMatrix(transformMatrix);
            edgePhotoView.setImageMatrix(transformMatrix);
            needRestore = true;
        }
    }

    /**
     * Does nothing until combinePhoto exists, and leaves needRestore set so a later call can still
     * re-render.
     */
    public void restore() {
        if (!needRestore) {
            return;
        }

        if (combinePhoto == null) {
            return;
        }

        needRestore = false;
        drawPhotoFromView(combinePhoto);
        photoView.setImageMatrix(initialMatrix);
        edgePhotoView.setImageMatrix(initialMatrix);
        ImageCacheHelper.setSafeBtimapInImageView(combinePhoto, photoView);
        filterController.changeBitmap(combinePhoto);
    }

    /**
     * Checkpoint compared by isDecoChanged.
     */
    public void saveState() {
        prevTransformMatrix.set(transformMatrix);
    }

    public boolean isDecoChanged() {
        return !prevTransformMatrix.equals(transformMatrix);
    }

    public boolean isDecorated() {
        return !initialMatrix.equals(transformMatrix);
    }

    /**
     * Returns the live field, so changes made by a caller alter the committed transform.
     */
    public Matrix getTransformMatrix() {
        return transformMatrix;
    }

    /**
     * Releases combinePhoto only while photoView is not showing it, and then clears the field so
     * initCombinePhotoBitmap creates a new one.
     */
    public void releaseCombineBitmap() {
        if (SafeBitmap.getBitmapSafely(combinePhoto) != null) {
            SafeBitmap lastUsedBitmap = ImageCacheHelper.getSafeBitmapInImageView(photoView);

            // release only when the photo view no longer shows the combined photo
            if (lastUsedBitmap != combinePhoto) {
                combinePhoto.forceToRelease();
                combinePhoto = null;
            }
        }
    }
}
