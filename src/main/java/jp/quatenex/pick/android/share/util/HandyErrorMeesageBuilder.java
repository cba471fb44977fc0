/*
 * Builds a localized error message naming each failed social service, joined by commas and
 * inserted into a caller-chosen format string.
 */
package jp.quatenex.pick.android.share.util;

import android.content.Context;

import java.util.List;

import jp.quatenex.common.share.constant.SocialType;

public class HandyErrorMeesageBuilder {
	
	Context context;
	
	public HandyErrorMeesageBuilder(Context context) {
		this.context = context;
	}
	
	/**
	 * Each SocialType is mapped to a name resource through SocialTypeWrapper. The names are joined
	 * with ", " and no trailing separator: a list of two gives "A, B". An empty list passes an
	 * empty string to the format resource.
	 */
	public String getFailListErrorMessage(List<SocialType> failList, int errorMsgResId) {
		
		StringBuilder errorMsg = new StringBuilder();
		for (int i = 0; i < failList.size(); ++i) {
			SocialTypeWrapper wrapper = SocialTypeWrapper.getSocialTypeWrapperFromSocialType(failList.get(i));
			errorMsg.append(context.getString(wrapper.resId));
			if (i != failList.size() - 1) {
				errorMsg.append(", ");
			}
		}
		
		return context.getString(errorMsgResId, errorMsg.toString());
	}

}
