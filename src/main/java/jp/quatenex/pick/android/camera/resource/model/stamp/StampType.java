/*
 * Stamp kind that is written to and read from an Android Parcel as its ordinal, so reordering the
 * constants changes how stored values are read back.
 */
package jp.quatenex.pick.android.camera.resource.model.stamp;

import android.os.Parcel;
import android.os.Parcelable;

public enum StampType implements Parcelable {
    IMAGE,
    DATE,
    TIME;
    
    public static final Parcelable.Creator<Parcelable> CREATOR = new Parcelable.Creator<Parcelable>() {
        @Override
        public StampType createFromParcel(Parcel in) {
            // An ordinal outside 0–2 makes the array index throw.
            return StampType.values()[in.readInt()];
        }
        @Override
        public StampType[] newArray(int size) {
            return new StampType[size];
        }
    };
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
    
    public static StampType getStampTypeFromOrdinal(int ordinal) {
        // Unlike the parcel reader, an unknown ordinal falls back to IMAGE: 1 gives DATE, 2 gives
        // TIME, 7 gives IMAGE.
        return (DATE.ordinal() == ordinal) ? DATE : ((TIME.ordinal() == ordinal) ? TIME : IMAGE);
    }
}
