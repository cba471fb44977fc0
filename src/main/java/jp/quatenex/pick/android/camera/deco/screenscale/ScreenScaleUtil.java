/*
 * Drives pinch, scroll and programmatic zoom of the photo for stamp mode and brush decoration,
 * keeping the on-screen image in step with the zoom matrix. Gesture and zoom calls reach the
 * ScreenScaleCalculator only after checkTransformableStatus has made sure a combined snapshot
 * bitmap exists, building it on demand. The calculator reports each new matrix through the
 * listener made in the constructor, which swaps the live photo view for the snapshot view drawn
 * with that matrix, and swaps back when the matrix returns to identity. The snapshot is rebuilt
 * lazily whenever reserveCombine is set. Margins, preview size and aspect ratio are served to the
 * calculator from the DecoModel through the CalculatorHolder methods.
 */
package jp.quatenex.pick.android.camera.deco.screenscale;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.deco.listener.DecoListener;
import jp.quatenex.pick.android.camera.deco.listener.ScreenScaleChangedListener;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.util.CombinePhotoUtil;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.camera.R;

public class ScreenScaleUtil implements ScreenScaleCalculator.CalculatorHolder, ScreenZoomable {

    static final LogObject LOG = new LogObject("njapp");

    private Activity owner;
    private CombinePhotoUtil combinePhotoUtil;
    private DecoModel decoModel;
    private DecoListener decoListener;
    private ImageView photoView;
    private ImageView combinePhotoView;
    /**
     * Snapshot of the photo with its background, shown by combinePhotoView while zoomed;
     * prepareCombinedBitmap replaces the object rather than redrawing into it.
     */
    private SafeBitmap combinePhotoImg = new SafeBitmap();

    private ScreenScaleCalculator calculator;

    /**
     * Which of the two image views is showing; show and hide only switch visibility on a real
     * change, so repeated matrix updates do not re-notify decoListener.
     */
    private boolean showCombineView;

    /**
     * trueの場合、次回の変形時に合成画像を作り直す
     */
    private boolean reserveCombine = false;
    /**
     * Passed through to combineImageWithBackground on each rebuild; changing it through
     * ignoreFrameForCombine releases the current snapshot.
     */
    private boolean ignoreFrameForCombine = false;

    public ScreenScaleUtil(Activity owner, DecoModel decoModel,
            CombinePhotoUtil combinePhotoUtil, final DecoListener decoListener) {
        this.owner = owner;
        this.decoModel = decoModel;
        this.combinePhotoUtil = combinePhotoUtil;
        this.decoListener = decoListener;
        this.photoView = (ImageView) owner.findViewById(R.id.picture_image);

        // Matrix updates go first to onCurrentMatrixChanged, so the view swap and the snapshot
        // matrix are applied before decoListener hears of the change.
        ScreenScaleChangedListener scaleChangedListener = new ScreenScaleChangedListener() {

            @Override
            public void onResetScale() {
                decoListener.onResetScale();
            }

            @Override
            public void onCurrentScaleMatrixChanged(Matrix m, float scale, boolean alwaysDrawBitmap, boolean applyToScreenScaleMatrix) {
                onCurrentMatrixChanged(m);
                decoListener.onCurrentScaleMatrixChanged(m, scale, alwaysDrawBitmap, applyToScreenScaleMatrix);
            }
        };
        // The calculator receives this object as its holder and reads margins and preview size
        // back from it.
        this.calculator = new ScreenScaleCalculator(this, scaleChangedListener, photoView);

        ViewStub stub = (ViewStub) owner.findViewById(R.id.combine_picture_image_stub);
        // Once inflated, a ViewStub is removed from the hierarchy, so a later lookup finds nothing
        // and the null check skips a second inflation.
        if (stub != null) {
            stub.inflate();
        }
        // Must run after inflation, since the combine view only exists in the hierarchy once the
        // stub has been replaced.
        combinePhotoView = (ImageView) owner.findViewById(R.id.stamp_combine_picture_image);

    }

    public ScreenScaleCalculator getScaleCalculator() {
        return calculator;
    }


    public void reset() {
        calculator.reset();
        hideCombinePhotoView();
    }

    public void onMultiScroll(Point prevMidCoord, Point currMidCoord, float prevDistance, float currDistance) {
        if (checkTransformableStatus()) {
            calculator.onMultiScroll(prevMidCoord, currMidCoord, prevDistance, currDistance);
        }
    }

    public void onScroll(Point prevCoord, Point currCoord) {
        if (checkTransformableStatus()) {
            calculator.onScroll(prevCoord, currCoord);
        }
    }

    /**
     * Unlike the other gesture methods, the end of a gesture is always forwarded, even when no
     * transform was allowed.
     */
    public void onUp() {
        calculator.onUp();
    }

    @Override
    public void zoomImmediately(float scale) {
        zoomImmediately(scale, false);
    }

    public void zoomImmediately(float scale, boolean isNotifyCrop) {
        if (checkTransformableStatus()) {
            calculator.zoomImmediately(scale, isNotifyCrop);
        }
    }

    /**
     * An identity matrix means neither zoom nor pan, so the live photo view returns; any other
     * matrix shows the snapshot. The matrix is still set on the snapshot view in both cases.
     */
    private void onCurrentMatrixChanged(Matrix currentMatrix) {
        if (currentMatrix.isIdentity()) {
            hideCombinePhotoView();
        } else {
            showCombinePhotoView();
        }
        combinePhotoView.setImageMatrix(currentMatrix);
        combinePhotoView.invalidate();
    }

    /**
     * True only in stamp mode or when the current deco type is BRUSH, with a photo view present. A
     * missing or reserved snapshot is rebuilt first, and if no bitmap results (photo not yet
     * drawn, or allocation failed) the call returns false and the gesture is ignored.
     */
    private boolean checkTransformableStatus() {
        boolean ret = false;
        if ((decoListener.isStampMode() || decoModel.getCurrentDecoType() == DecoType.BRUSH) && photoView != null) {
            if (SafeBitmap.getBitmapSafely(combinePhotoImg) == null || reserveCombine) {
                prepareCombinedBitmap();
                if (SafeBitmap.getBitmapSafely(combinePhotoImg) == null) {
                    return ret;
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * @param isMaxScale 最大ズーム時のMatrix適用か
     */
    public void setZoomMatrix(Matrix matrix, boolean isMaxScale) {
        if (checkTransformableStatus()) {
            calculator.setZoomMatrix(matrix, isMaxScale);
        }
    }

    /**
     * 現在のMatrixを取得.
     */
    public Matrix getCurrentScaleMatrix() {
        return calculator.getCurrentScaleMatrix();
    }

    public ScreenScaleCalculator getScreenScaleCalculator() {
        return calculator;
    }

    public void setCurrentScaleMatrix(Matrix matrix) {
        calculator.setCurrentScaleMatrix(matrix);
    }

    private void showCombinePhotoView() {
        // Without a snapshot bitmap, the view stays on the live photo even if the matrix is not
        // identity.
        if (!showCombineView && SafeBitmap.getBitmapSafely(combinePhotoImg) != null) {
            combinePhotoView.setVisibility(View.VISIBLE);
            decoListener.onShowScaledCombineView(true);
            photoView.setVisibility(View.GONE);

            showCombineView = true;
        }
    }

    private void hideCombinePhotoView() {
        if (showCombineView) {
            photoView.setVisibility(View.VISIBLE);
            decoListener.onShowScaledCombineView(false);
            combinePhotoView.setVisibility(View.GONE);
            combinePhotoView.setImageMatrix(null);

            showCombineView = false;
        }
    }

    public void prepareCombinedBitmap() {
        Size areaSize = decoModel.getDecoAreaSize();

        // A drawing time of zero means the photo view has not been drawn yet, so there is nothing
        // to copy; the old snapshot and reserveCombine are left unchanged.
        if (photoView.getDrawingTime() == 0) {
            return;
        }

        LOG.debug(String.format("=== before prepareCombinedBitmap (%s) ", combinePhotoImg));

        // The old bitmap is released and detached from the view before the new allocation, so both
        // never need memory at once.
        combinePhotoImg.release();
        ImageCacheHelper.releaseBitmapInImageView(combinePhotoView);

        // The snapshot is sized to the deco area rather than to the view, and the photo is drawn
        // into it at the model's left and top margins with the margin colour behind it.
        combinePhotoImg = CameraBitmapDecoder.createBitmap(areaSize.width,
                areaSize.height, Bitmap.Config.ARGB_8888,
                "ScaleUtil.prepareCombinedBitmap", 0);

        if (SafeBitmap.getBitmapSafely(combinePhotoImg) != null) {
            combinePhotoUtil.combineImageWithBackground(photoView,
                    combinePhotoImg, new Size(photoView.getWidth(),
                            photoView.getHeight()), owner.getResources().getColor(
                            R.color.camera_photo_margin_color), decoModel.getLeftMargin(),
                            decoModel.getTopMargin(), ignoreFrameForCombine, true);
            photoView.invalidate();

            ImageCacheHelper.setSafeBtimapInImageView(combinePhotoImg, combinePhotoView);
            // Cleared only after a successful build, so a failed allocation leaves any pending
            // rebuild request in place.
            reserveCombine = false;
        }
    }

    public void releaseCombinedBitmap() {
        // The view is cleared before the release so it does not keep drawing a released bitmap.
        ImageCacheHelper.releaseBitmapInImageView(combinePhotoView);
        if (combinePhotoImg != null) {
            combinePhotoImg.release();
        }
    }

    @Override
    public float getScale() {
        return calculator.getScale();
    }

    public boolean isRunningScale() {
        return calculator.isRunningScale();
    }

    public void setRunningScale(boolean isRunningScale) {
        calculator.setRunningScale(isRunningScale);
    }

    @Override
    public int getLeftMargin() {
        return decoModel.getLeftMargin();
    }

    @Override
    public int getTopMargin() {
        return decoModel.getTopMargin();
    }

    @Override
    public Size getPreviewSize() {
        // Preview size as rotated by the model's current rotation.
        return decoModel.getRotatedPreviewSize(decoModel.getRotatedDegrees());
    }

    @Override
    public float getCurrentAspectRatio() {
        return decoModel.getCurrentAspectRatio();
    }

    /**
     * scaleが1.0の場合は合成を次回の変形時まで保留し、それ以外の場合はすぐに合成画像を作成する
     */
    public void combineBitmapIfNecessary() {

        // Exact float comparison: at unit scale the live photo is showing, so the rebuild can wait
        // for the next transform; at any other scale the snapshot is on screen and is rebuilt now.
        if (getScale() == 1.0f) {
            reserveCombine = true;
        } else {
            prepareCombinedBitmap();
        }

    }

    @Override
    public float getPreservedMinScale() {
        return calculator.getPreservedMinScale();
    }

    @Override
    public boolean getPreservedMinScaleAppliedFlag() {
        return calculator.getPreservedMinScaleAppliedFlag();
    }

    public void ignoreFrameForCombine(boolean isIgnoreFrameForCombine) {
        // Releasing here means the next transform builds a snapshot with the new frame setting.
        this.ignoreFrameForCombine = isIgnoreFrameForCombine;
        releaseCombinedBitmap();
    }

    /**
     * コンバインの際フレーム画像を使用しないようにしたらtrue
     */
    public boolean isIgnoreFrameForCombine() {
        return ignoreFrameForCombine;
    }
}
