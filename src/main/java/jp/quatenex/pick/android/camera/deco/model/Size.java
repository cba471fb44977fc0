package jp.quatenex.pick.android.camera.deco.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import jp.quatenex.common.android.image.SafeBitmap;

/**
 * width x height of a bitmap, view or area.
 */
public class Size implements Parcelable, Serializable {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Size(Size size) {
        set(size);
    }

    public static Size get(SafeBitmap bitmap) {
        if (bitmap == null) {
            return new Size();
        }
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void set(Size size) {
        set(size.width, size.height);
    }

    public boolean isEmpty() {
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
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {
        @Override
        public Size createFromParcel(Parcel in) {
            return new Size(in.readInt(), in.readInt());
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };
}
