/*
 * A shop tab: its group, view id, category id and a stored error that can be read back later. Tabs
 * fall into a normal group or a history group.
 */
package jp.quatenex.pick.android.camera.deco.model;

import java.io.Serializable;

public interface ShopTabType extends Serializable {

    ShopTabGroupType getShopTabGroupType();
    
    int getViewId();

	String getCategoryId();
	
	ErrorType.ErrorTypeWithException getReservedErrorType();

	void setReservedErrorType(ErrorType.ErrorTypeWithException errorType);
	
	public static enum ShopTabGroupType {
	    GROUP_NORMAL,
	    GROUP_HISTORY;
	}
}
