/*
 * Holds EXIF values for a photo, with an optional location, and moves them between components as a
 * Parcelable. writeToParcel and readFromParcel must handle the fields in exactly the same order,
 * because a parcel stores values without names.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.pick.android.camera.common.util.OrientationUtil;
import jp.quatenex.pick.android.common.model.BaseModel;

public class ExifInfo extends BaseModel implements Parcelable {

    /**
     * Marker for a numeric field with no value; flash, whiteBalance and focalLength all start at
     * Integer.MAX_VALUE, which equals this marker.
     */
    public static final int UNDEFINED_VALUE = Integer.MAX_VALUE;
    public String aperture = "";
    public String dateTime = "";
    public String exposureTime = "";
    /**
     * flash 정보가 없다면 UNDEFINED
     */
    public int flash = Integer.MAX_VALUE;
    /**
     * Stored as a float, so the start value becomes 2147483648.0f; a comparison with
     * UNDEFINED_VALUE still matches, because the int widens to the same float.
     */
    public float focalLength = Integer.MAX_VALUE;
    public int imageLength = 0;
    public int imageWidth = 0;
    public String iso = "";
    public String make = "";
    public String model = "";
    /**
     * Private, so each outside write goes through setOrientation's normalization; readFromParcel
     * assigns it directly because the value it wrote out came from this field.
     */
    private int orientation = 0;

    /**
     * whiteBalance 정보가 없다면 UNDEFINED
     */
    public int whiteBalance = Integer.MAX_VALUE;

    public ExifLocation location;

    public ExifInfo() {
    }

    public ExifInfo(final Parcel in) {
        readFromParcel(in);
    }

    public void setOrientation(int orientation) {
        this.orientation = OrientationUtil.getNormalizedOrientation(orientation);
    }

    public int getOrientation() {
        return orientation;
    }

    @Override
    public String toString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("aperture = " + aperture + ", ");
        strBuilder.append("dateTime = " + dateTime + ", ");
        strBuilder.append("exposureTime = " + exposureTime + ", ");
        strBuilder.append("flash = " + flash + ", ");
        strBuilder.append("focalLength = " + focalLength + ", ");
        strBuilder.append("imageLength = " + imageLength + ", ");
        strBuilder.append("imageWidth = " + imageWidth + ", ");
        strBuilder.append("iso = " + iso + ", ");
        strBuilder.append("make = " + make + ", ");
        strBuilder.append("model = " + model + ", ");
        strBuilder.append("orientation = " + orientation + ", ");
        strBuilder.append("whiteBalance = " + whiteBalance + ", ");
        // Location is optional, so its text is added only when present.
        if (location != null) {
            strBuilder.append(location.toString());
        }
        return strBuilder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(aperture);
        dest.writeString(dateTime);
        dest.writeString(exposureTime);
        dest.writeInt(flash);
        dest.writeFloat(focalLength);
        dest.writeInt(imageLength);
        dest.writeInt(imageWidth);
        dest.writeString(iso);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeInt(orientation);
        dest.writeInt(whiteBalance);
        // Writes the nested location, which may be null; readFromParcel restores it with
        // ExifLocation's class loader.
        dest.writeParcelable(location, flags);
    }

    public static final Parcelable.Creator<ExifInfo> CREATOR =
            new Parcelable.Creator<ExifInfo>() {
                @Override
                public ExifInfo createFromParcel(final Parcel in) {
                    return new ExifInfo(in);
                }

                @Override
                public ExifInfo[] newArray(final int size) {
                    return new ExifInfo[size];
                }
            };

    /**
     * Mirrors writeToParcel field for field; a new field must be added at the same position in
     * both methods.
     */
    private void readFromParcel(final Parcel in) {
        aperture = in.readString();
        dateTime = in.readString();
        exposureTime = in.readString();
        flash = in.readInt();
        focalLength = in.readFloat();
        imageLength = in.readInt();
        imageWidth = in.readInt();
        iso = in.readString();
        make = in.readString();
        model = in.readString();
        orientation = in.readInt();
        whiteBalance = in.readInt();
        location = in.readParcelable(ExifLocation.class.getClassLoader());
    }
}
