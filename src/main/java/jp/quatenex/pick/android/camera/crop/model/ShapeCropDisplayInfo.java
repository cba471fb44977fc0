/*
 * Holds a snapshot of a shape crop's display state: the base and supplementary view matrices kept
 * in the parent class, plus main and draw matrices, the crop rectangle, the absolute rotation
 * angle and the horizontal and vertical flip flags; build rebuilds it from a
 * CropDisplayInfoSaveInstance.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * 쉐이프 크롭을 위한 {@link CropDisplayInfo} 클래스 입니다.
 */
public class ShapeCropDisplayInfo extends CropDisplayInfo {

    public Matrix mainMatrix;
    public Matrix drawMatrix;
    public RectF  cropRect;
    public float  absRotateAngle = 0.0f;
    public boolean isHorizontalFlip = false;
    public boolean isVerticalFlip = false;

    public ShapeCropDisplayInfo(Matrix viewBaseMatrix, Matrix viewSuppMatrix,
                                 Matrix mainMatrix, Matrix drawMatrix, RectF cropRect, float absRotateAngle, boolean isHorizontalFlip, boolean isVerticalFlip) {
        // Each matrix and the rect are copied into new objects, so later changes to the caller's
        // objects do not alter this snapshot.
        super.baseMatrix = new Matrix(viewBaseMatrix);
        super.suppMatrix = new Matrix(viewSuppMatrix);
        
        this.mainMatrix = new Matrix(mainMatrix);
        // A null draw matrix becomes an identity matrix; the other matrix arguments and cropRect
        // get no such check.
        this.drawMatrix = (drawMatrix == null) ? new Matrix() : new Matrix(drawMatrix);
        this.cropRect = new RectF(cropRect);
        this.absRotateAngle = absRotateAngle;
        this.isHorizontalFlip = isHorizontalFlip;
        this.isVerticalFlip = isVerticalFlip;
    }
    
    /**
     * Each matrix is restored from its saved value array with setValues and then handed to the
     * constructor, which copies it once more.
     */
    public static ShapeCropDisplayInfo build(CropDisplayInfoSaveInstance instance) {
        Matrix viewBaseMatrix = new Matrix();
        viewBaseMatrix.setValues(instance.viewBaseMatrixValues);
        
        Matrix viewSuppMatrix = new Matrix();
        viewSuppMatrix.setValues(instance.viewSuppMatrixValues);
        
        Matrix mainMatrix = new Matrix();
        mainMatrix.setValues(instance.mainMatrixValues);

        Matrix drawMatrix = new Matrix();
        drawMatrix.setValues(instance.drawMatrixValues);
        
        return new ShapeCropDisplayInfo(viewBaseMatrix, viewSuppMatrix, mainMatrix, drawMatrix, 
                instance.cropRect, instance.absRotateAngle, instance.isHorizontalFlip, instance.isVerticalFlip);
    }
}
