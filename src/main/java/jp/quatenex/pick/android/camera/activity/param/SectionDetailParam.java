/*
 * Packs the section ids and display options for a section detail screen into an Android Parcel. It
 * holds the list of section ids to page through, the chosen id, an optional stamp category, a
 * header gradient, and flags for forwarding results to the shop and for circular paging. The
 * setters and the id-based constructors replace a null id list with a one-element list of the
 * chosen id. writeToParcel and the Parcel constructor must keep the same field order. A helper
 * also finds a summary by section id in a list the caller passes in.
 */
package jp.quatenex.pick.android.camera.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Iterator;
import java.util.List;

import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.stamp.model.StampCategoryModel;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.attribute.AbleToClone;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;

public class SectionDetailParam implements Parcelable, AbleToClone {

    /**
     * Public and nullable; a null array is written as null and comes back null after a Parcel
     * round trip.
     */
    public int[] headerGradientColor = null;

    private StampCategoryModel stampCategoryModel = null;

    /**
     * Starts empty; the id-based constructors replace it with the given list or with a one-element
     * list of the chosen id.
     */
    private long[] sectionIdList = new long[0];

    private long sectionId;

    /**
     * Stays STAMP unless a Parcel supplies another value, since no setter changes it.
     */
    private ResourceType resourceType = ResourceType.STAMP;

    /**
     * Defaults to true and travels through the Parcel as one byte, 1 or 0.
     */
    private boolean ableToForwardResultToShop = true;

    private boolean isCircularPager = false;

    public boolean ableToForwardResultToShop() {
        return ableToForwardResultToShop;
    }

    public void setAbleToForwardResultToShop(boolean ableToForwardResultToShop) {
        this.ableToForwardResultToShop = ableToForwardResultToShop;
    }

    @Override
    public SectionDetailParam clone() {
        try {
            // super.clone() makes a shallow copy, so the clone shares the id array, the gradient
            // array and the category model with this object; any failure is rethrown unchecked,
            // without its cause.
            return (SectionDetailParam) super.clone();
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field by field,
        // so a new field must be added at the same position in both.
        dest.writeIntArray(headerGradientColor);
        dest.writeParcelable(stampCategoryModel, flags);
        dest.writeLongArray(sectionIdList);
        dest.writeLong(sectionId);
        dest.writeParcelable(resourceType, flags);
        // Each boolean goes as one byte and is read back as true for any nonzero value.
        dest.writeByte((byte) (ableToForwardResultToShop ? 1 : 0));
        dest.writeByte((byte) (isCircularPager ? 1 : 0));
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public static final Creator<SectionDetailParam> CREATOR = new Creator<SectionDetailParam>() {
        @Override
        public SectionDetailParam createFromParcel(Parcel in) {
            return new SectionDetailParam(in);
        }

        @Override
        public SectionDetailParam[] newArray(int size) {
            return new SectionDetailParam[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; the class loaders let the
     * nested Parcelables be rebuilt.
     */
    public SectionDetailParam(Parcel in) {
        headerGradientColor = in.createIntArray();
        stampCategoryModel = (StampCategoryModel) in.readParcelable(StampCategoryModel.class.getClassLoader());
        sectionIdList = in.createLongArray();
        sectionId = in.readLong();
        resourceType = in.readParcelable(ResourceType.class.getClassLoader());
        ableToForwardResultToShop = in.readByte() != 0;
        isCircularPager = in.readByte() != 0;
    }

    public SectionDetailParam(long sectionId) {
        // A single id becomes a one-element list, so 42 gives the list {42} with 42 chosen.
        sectionIdList = new long[] { sectionId };
        this.sectionId = sectionId;
    }

    public SectionDetailParam(long[] sectionIdList, long sectionId) {
        // sectionId is set first so a null list falls back to it
        this.sectionId = sectionId;
        // For example, (null, 7) gives the list {7}; a non-null list is kept as given, without a
        // copy, and need not contain sectionId.
        setSectionIdList(sectionIdList);
    }

    public SectionDetailParam(long[] sectionIdList, long sectionId, StampCategoryModel stampCategoryModel) {
        // The two-argument constructor builds the id list first, and the category is attached
        // afterwards.
        this(sectionIdList, sectionId);
        this.stampCategoryModel = stampCategoryModel;
    }

    public void setSectionId(long sectionId) {
        this.sectionId = sectionId;
    }

    public long getSectionId() {
        return sectionId;
    }

    public void setSectionIdList(long[] sectionIdList) {
        // A null list falls back to the current sectionId, so an earlier setSectionId call decides
        // which id the fallback holds.
        if (sectionIdList == null) {
            this.sectionIdList = new long[] { sectionId };
        } else {
            this.sectionIdList = sectionIdList;
        }
    }

    public void setStampCategoryModel(StampCategoryModel categoryModel) {
        this.stampCategoryModel = categoryModel;
    }

    public StampCategoryModel getStampCategoryModel() {
        return stampCategoryModel;
    }

    /**
     * 外部より設定された sectionSummaries より、 sectionId に該当する sectionSummary を取得します。
     */
    public AbstractSectionSummary findInExternalSectionSummares(List<StampSectionSummary> sectionSummaries, long sectionId) {
        // Scans in list order and returns the first summary whose id matches the parameter, not
        // this object's sectionId field. It returns null when nothing matches, and a null list
        // throws NullPointerException in the loop.
        for (StampSectionSummary old : sectionSummaries) {
            if (old.getSectionId() == sectionId) {
                return old;
            }
        }
        return null;
    }

    public long[] getSectionIdList() {
        // Returns the live array, so changes the caller makes show up here and in any clone.
        return sectionIdList;
    }

    public void setIsCircularPager(boolean isCircularPager) {
        this.isCircularPager = isCircularPager;
    }

    public boolean getIsCircularPager() {
        return isCircularPager;
    }
}
