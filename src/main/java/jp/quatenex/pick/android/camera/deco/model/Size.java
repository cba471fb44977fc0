/*
 * A mutable width and height that travels both as a Parcelable and as a Serializable.
 * writeToParcel writes width then height, and CREATOR reads them back in that order.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import jp.quatenex.common.android.image.SafeBitmap;

/**
 * A width and a height in pixels.
 */
public class Size implements Parcelable, Serializable {

    public int width;

    public int height;

    /**
     * Starts at 0 x 0, which isEmpty reports as empty.
     */
    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size size) {
        this(size.width, size.height);
    }

    /**
     * @return the size of the bitmap; 0 x 0 when there is no bitmap
     */
    public static Size get(SafeBitmap bitmap) {
        return bitmap == null ? new Size() : new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void set(Size size) {
        set(size.width, size.height);
    }

    /** @return whether the size has no area */
    public boolean isEmpty() {
        // Also true for negative values.
        return width <= 0 || height <= 0;
    }

    @Override
    public String toString() {
        return "Size(" + width + ", " + height + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel.
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes the width.
            return new Size(in.readInt(), in.readInt());
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
