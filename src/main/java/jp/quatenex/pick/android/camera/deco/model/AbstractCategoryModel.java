/*
 * Base category data that can cross Android component boundaries as a Parcel: a category id, a
 * history flag and a grid height. writeToParcel writes them, and the Parcel constructor reads them
 * back in the same order.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractCategoryModel implements Parcelable {

    protected String categoryId;
    protected boolean isHistoryCategory;
    protected int gridHeight;
    
    public AbstractCategoryModel(int gridHeight) {
        this.gridHeight = gridHeight;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(categoryId);
        dest.writeInt(isHistoryCategory ? 1 : 0);
        dest.writeInt(gridHeight);

    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, and the flag comes back true
     * only for the int 1.
     */
    public AbstractCategoryModel(Parcel in) {

        categoryId = in.readString();
        isHistoryCategory = (in.readInt() == 1);
        gridHeight = in.readInt();

    }

    public boolean isHistoryCategory() {
        return isHistoryCategory;
    }

    public String getCategoryId() {
        return categoryId;
    }
    
    public int getGridHeight() {
        return gridHeight;
    }
}
