/*
 * Parcelable category model for one stamp tab, adding the tab type, a two-colour header gradient
 * and a store logo URL to the fields of AbstractCategoryModel. The grid scroll position is not
 * kept in this model but on the StampTabType object, so any model holding the same tab type object
 * sees the same position. Category lookups by stamp go through StampOverviewBo, fetched from the
 * app bean container. makeParam packs section ids, an item id, this model and the gradient into a
 * SectionDetailParam for the section detail screen.
 */
package jp.quatenex.pick.android.camera.deco.stamp.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.activity.param.SectionDetailParam;
import jp.quatenex.pick.android.camera.deco.adapter.StampShopGridAdapter;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.model.AbstractCategoryModel;
import jp.quatenex.pick.android.camera.deco.model.ErrorType;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;

public class StampCategoryModel extends AbstractCategoryModel {

    /**
     * Parcelable requires this creator; it rebuilds each model through the Parcel constructor.
     */
    public static final Parcelable.Creator<StampCategoryModel> CREATOR = new Parcelable.Creator<StampCategoryModel>() {
        public StampCategoryModel createFromParcel(Parcel in) {
            return new StampCategoryModel(in);
        }

        public StampCategoryModel[] newArray(int size) {
            return new StampCategoryModel[size];
        }
    };

    private StampTabType tabType;

    // 그라디언트 색. 없으면 0, 0
    private int[] headerGradientColors = new int[2];

    private String storeLogoImageUrl;

    /**
     * Fields are read in exactly the order writeToParcel writes them: superclass fields, tab type,
     * gradient, then logo URL. Changing one side without the other shifts every later field.
     * readIntArray fills the existing two-element array, so the parceled array must also have two
     * entries.
     */
    public StampCategoryModel(Parcel in) {
        super(in);
        tabType = (StampTabType) in.readSerializable();
        in.readIntArray(headerGradientColors);
        storeLogoImageUrl = in.readString();
    }

    /**
     * HISTORY and PHOTO tabs are flagged as history categories, and the category id is copied from
     * the tab type.
     */
    public StampCategoryModel(StampTabType tabType, int gridHeight) {
        super(gridHeight);
        this.tabType = tabType;
        if (tabType == StampTabType.HISTORY || tabType == StampTabType.PHOTO) {
            isHistoryCategory = true;
        }
        categoryId = new String(tabType.getCategoryId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(tabType);
        dest.writeIntArray(headerGradientColors);
        dest.writeString(storeLogoImageUrl);
    }

    /**
     * The container is looked up again on every call, not cached.
     */
    private static StampOverviewContainer getStampOverviewContainer() {
        BeanContainer container = BeanContainerImpl.instance();
        StampOverviewBo boModel = container.getBean(StampOverviewBo.class);
        return boModel.getContainer();
    }

    /**
     * Returns a new array {grid index, y offset}, both read from the tab type.
     */
    public int[] getSelectionFromTop() {
        int[] array = new int[2];
        array[0] = tabType.gridIndex;
        array[1] = tabType.gridYPosition;
        return array;
    }

    /**
     * For example, setSelectionFromTop(5, -1) moves the index to 5 and keeps the stored y offset.
     */
    public void setSelectionFromTop(int gridIndex, int gridYPosition) {
        tabType.gridIndex = gridIndex;

        // -1 keeps the current y position
        if (gridYPosition != -1) {
            tabType.gridYPosition = gridYPosition;
        }
    }

    public ErrorType.ErrorTypeWithException getReservedErrorType() {
        return tabType.getReservedErrorType();
    }

    /**
     * Returns the internal array itself, so a caller that writes into it changes this model; {0,
     * 0} means no gradient.
     */
    public int[] getHeaderGradientColor() {
        if (headerGradientColors[0] == 0 && headerGradientColors[1] == 0) {
            return headerGradientColors;
        }
        return headerGradientColors;
    }

    public static String getCategoryIdByStamp(final Stamp stamp) {
        StampCategory category = getStampOverviewContainer().getCategoryByStamp(stamp);
        // Returns "" rather than null when no category contains the stamp.
        return (category != null) ? category.id : "";
    }

    public boolean isNewmarkVisible(StampShopGridAdapter.GridRowItem gridRowItem) {
        // Whether the new mark shows depends only on the row's section and the current time.
        return SectionDateHelper.isNewMarkVisible(gridRowItem.section, new Date(System
                .currentTimeMillis()));
    }

    public SectionDetailParam makeParam(final long[] sectionIds, final long itemId) {
        SectionDetailParam param = new SectionDetailParam(sectionIds, itemId, this);
        // The param shares the model's gradient array.
        param.headerGradientColor = getHeaderGradientColor();
        return param;
    }

    public StampTabType getTabType() {
        return tabType;
    }

}
