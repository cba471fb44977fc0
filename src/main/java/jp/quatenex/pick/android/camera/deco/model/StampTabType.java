/*
 * The stamp picker's tabs, each with an index, a category id, a button view id and a group.
 * Besides the fixed fields, every constant holds mutable grid scroll state and a stored error.
 * Enum constants exist once per process, so this state is shared by all users until
 * resetGridYPosition or setReservedErrorType changes it.
 */
package jp.quatenex.pick.android.camera.deco.model;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.deco.model.ErrorType.ErrorTypeWithException;

public enum StampTabType implements ShopTabType {
	HISTORY(0, "HISTORY", R.id.history_tab, ShopTabGroupType.GROUP_HISTORY),
	PHOTO(1, "PHOTO", R.id.photo_tab, ShopTabGroupType.GROUP_HISTORY),
	SPONSOR(2, "SPONSOR", R.id.sponsor_tab, ShopTabGroupType.GROUP_NORMAL),
	KIRAKIRA(3, "KIRAKIRA", R.id.normal_tab, ShopTabGroupType.GROUP_NORMAL),
	CHARACTER(4, "CHARACTER", R.id.character_tab, ShopTabGroupType.GROUP_NORMAL),
	ACCESSORY(5, "ACCESSORY", R.id.face_tab, ShopTabGroupType.GROUP_NORMAL),
	MESSAGE(6, "MESSAGE", R.id.message_tab, ShopTabGroupType.GROUP_NORMAL),
	ALPHABET(7, "ALPHABET", R.id.alphabet_tab, ShopTabGroupType.GROUP_NORMAL),
	SHOP(8, "SHOP", R.id.shop_tab, ShopTabGroupType.GROUP_NORMAL),
	PURCHASED(9, "PURCHASED", R.id.purchased_tab, ShopTabGroupType.GROUP_NORMAL);
	
	public static interface StampTabListener {
	    public void selectTab(StampTabType tabType);
	    public void refreshTabs(boolean stampDataListUpdate, boolean isCategoryButton);
	}

	public int gridIndex;
	public int gridYPosition;
	
	/**
	 * The tabIdx values follow declaration order and equal each constant's ordinal.
	 */
	public final int tabIdx;
	private final String categoryId;
	public final int viewId;
	public final ShopTabGroupType groupType;
	/**
	 * Starts as DEFAULT with no exception, as a separate instance per tab and not the shared
	 * ErrorType.NO_ERROR.
	 */
	private ErrorTypeWithException reservedError = new ErrorTypeWithException(ErrorType.DEFAULT, null);
	
	private StampTabType(int tabIdx, String categoryId, int viewId, ShopTabGroupType groupType) {
		this.tabIdx = tabIdx;
		this.categoryId = categoryId;
		this.viewId = viewId;
		this.groupType = groupType;
	}

	public static StampTabType getTabTypeByCategoryId(String categoryId) {
	    return getTabTypeByCategoryId(categoryId, HISTORY);
	}
	
	/**
	 * Matching ignores case, so "photo" returns PHOTO. An unknown or null id matches nothing and
	 * returns defaultTabType, which the one-argument form sets to HISTORY.
	 */
	public static StampTabType getTabTypeByCategoryId(String categoryId, StampTabType defaultTabType) {
		for (StampTabType tabType : StampTabType.values()) {
			if (tabType.categoryId.equalsIgnoreCase(categoryId)) {
				return tabType;
			}
		}
		return defaultTabType;
	}

	@Override
	public ShopTabGroupType getShopTabGroupType() {
		return groupType;
	}

	@Override
	public ErrorTypeWithException getReservedErrorType() {
		return reservedError;
	}

	@Override
	public void setReservedErrorType(ErrorTypeWithException errorType) {
		reservedError = errorType;
	}

	@Override
	public String getCategoryId() {
		return categoryId;
	}
	
	@Override
    public int getViewId() {
        return viewId;
    }
	
	/**
	 * Zeroes the grid index and the Y position on every tab.
	 */
	public static void resetGridYPosition() {
		for (StampTabType stampTabType : StampTabType.values()) {
			stampTabType.gridIndex = 0;
			stampTabType.gridYPosition = 0;
		}
	}
}
