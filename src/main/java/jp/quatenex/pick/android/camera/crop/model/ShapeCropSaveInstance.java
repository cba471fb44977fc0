/*
 * Holds a snapshot of a crop view's state and carries it through an Android Parcel. The state is
 * four 3x3 matrices flattened to 9 floats each, a crop rectangle, a rotation angle and two flip
 * flags. The full constructor copies every value. The short one fills only the name and the two
 * view matrices, leaving the other arrays all zero and cropRect null. readFromParcel must read
 * fields in exactly the order writeToParcel writes them.
 */
package jp.quatenex.pick.android.camera.crop.model;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

public class ShapeCropSaveInstance implements Parcelable {

    public String name;
    /**
     * Each array has 9 slots because Matrix.getValues fills exactly nine values; allocating them
     * here lets the constructors and readFromParcel fill them in place.
     */
    public float[] viewBaseMatrixValues = new float[9];
    public float[] viewSuppMatrixValues = new float[9];
    public float[] mainMatrixValues = new float[9];
    public float[] drawMatrixValues = new float[9];
    public RectF cropRect;
    public float absRotateAngle = 0;
    public boolean isHorizontalFlip = false;
    public boolean isVerticalFlip = false;

    public static final Parcelable.Creator<ShapeCropSaveInstance> CREATOR = new Parcelable.Creator<ShapeCropSaveInstance>() {
        public ShapeCropSaveInstance createFromParcel(Parcel in) {
            return new ShapeCropSaveInstance(in);
        }

        public ShapeCropSaveInstance[] newArray(int size) {
            return new ShapeCropSaveInstance[size];
        }
    };

    public ShapeCropSaveInstance() {}

    public ShapeCropSaveInstance(Parcel in) {
        readFromParcel(in);
    }

    public ShapeCropSaveInstance(String name, Matrix viewBaseMatrix, Matrix viewSuppMatrix) {
        this.name = name;
        viewBaseMatrix.getValues(viewBaseMatrixValues);
        viewSuppMatrix.getValues(viewSuppMatrixValues);
    }

    public ShapeCropSaveInstance(String name, Matrix viewBaseMatrix, Matrix viewSuppMatrix, Matrix mainMatrix, Matrix drawMatrix, RectF cropRect, float absRotateAngle, boolean isHorizontalFlip, boolean isVerticalFlip) {
        this.name = name;
        viewBaseMatrix.getValues(viewBaseMatrixValues);
        viewSuppMatrix.getValues(viewSuppMatrixValues);
        mainMatrix.getValues(mainMatrixValues);
        drawMatrix.getValues(drawMatrixValues);
        // Copied so later changes to the caller's rectangle do not alter the snapshot.
        this.cropRect = new RectF(cropRect);
        this.absRotateAngle = absRotateAngle;
        this.isHorizontalFlip = isHorizontalFlip;
        this.isVerticalFlip = isVerticalFlip;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloatArray(viewBaseMatrixValues);
        dest.writeFloatArray(viewSuppMatrixValues);
        dest.writeFloatArray(mainMatrixValues);
        dest.writeFloatArray(drawMatrixValues);
        dest.writeParcelable(cropRect, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeFloat(absRotateAngle);
        // Booleans are stored as ints, 1 for true and 0 for false; readFromParcel treats only 1 as
        // true.
        dest.writeInt(isHorizontalFlip ? 1 : 0);
        dest.writeInt(isVerticalFlip ? 1 : 0);
    }

    private void readFromParcel(Parcel in) {
        name = in.readString();
        // Reads into the existing 9-element arrays, so each written array must also hold 9 values.
        in.readFloatArray(viewBaseMatrixValues);
        in.readFloatArray(viewSuppMatrixValues);
        in.readFloatArray(mainMatrixValues);
        in.readFloatArray(drawMatrixValues);
        cropRect = in.readParcelable(RectF.class.getClassLoader());
        absRotateAngle = in.readFloat();
        isHorizontalFlip = (in.readInt() == 1 ? true : false);
        isVerticalFlip = (in.readInt() == 1 ? true : false);
    }

}
