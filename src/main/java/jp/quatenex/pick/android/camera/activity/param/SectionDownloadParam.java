/*
 * Bundles what a section download needs into one Parcelable: the detail screen's parameters, the
 * section detail and its resource type. The three values travel in a fixed order: the parameters
 * as a nested Parcelable, the detail through Java serialization, and the type as its enum ordinal.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;

public class SectionDownloadParam implements Parcelable {
    public SectionDetailParam       detailParam;
    public AbstractSectionDetail    sectionDetail;
    public ResourceType             resourceType;

    /**
     * Leaves every field null; resourceType must be set before writeToParcel, which reads its
     * ordinal.
     */
    public SectionDownloadParam() {
    }

    public SectionDownloadParam(SectionDetailParam detailParam, AbstractSectionDetail sectionDetail, ResourceType resourceType) {
        this.detailParam    = detailParam;
        this.sectionDetail  = sectionDetail;
        this.resourceType   = resourceType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(detailParam, flags);
        dest.writeSerializable(sectionDetail);
        // The ordinal is turned back into a constant by indexing values(), so both sides depend on
        // the same declaration order of ResourceType.
        dest.writeInt(resourceType.ordinal());
    }


    public static final Creator<SectionDownloadParam> CREATOR = new Creator<SectionDownloadParam>() {
        @Override
        public SectionDownloadParam createFromParcel(Parcel in) {
            return new SectionDownloadParam(in);
        }

        @Override
        public SectionDownloadParam[] newArray(int size) {
            return new SectionDownloadParam[size];
        }
    };

    private SectionDownloadParam(Parcel in) {
        detailParam     = in.readParcelable(SectionDetailParam.class.getClassLoader());
        // readSerializable rebuilds a new object from the serialized bytes, so the result is a
        // copy of what was written.
        sectionDetail   = (AbstractSectionDetail) in.readSerializable();
        resourceType    = ResourceType.values()[in.readInt()];
    }
}
