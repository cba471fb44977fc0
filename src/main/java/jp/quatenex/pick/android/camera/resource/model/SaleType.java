/*
 * Lists the sale types of store stamps and parcels them by ordinal, so the declaration order is
 * the wire format.
 */
package jp.quatenex.pick.android.camera.resource.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 스토어에서 스탬프별 판매 유형.
 */
public enum SaleType implements Parcelable {
	FREE,
	APP_ADVERTISEMENT,
	PAID,
	MUSTBUY,
	MUST_SEE,
	MUST_REVIEW,
	MUSTBUY_CONTENTS;
	
	public static final Parcelable.Creator<SaleType> CREATOR
		= new Parcelable.Creator<SaleType>() {
		
		public SaleType createFromParcel(Parcel in) {
			return SaleType.values()[in.readInt()];
		}

		public SaleType[] newArray(int size) {
			return new SaleType[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(ordinal());
	}
	
	/**
	 * True for the four must-type constants. FREE, APP_ADVERTISEMENT, PAID and null all give
	 * false.
	 */
	public static boolean isMustItem(SaleType type){
		return type == MUSTBUY || type == MUST_SEE || type == MUST_REVIEW || type == MUSTBUY_CONTENTS;
	}
}
