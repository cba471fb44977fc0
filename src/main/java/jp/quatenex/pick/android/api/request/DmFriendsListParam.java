/*
 * Query parameters for a paged friends list ordered either by creation time or by nickname. The
 * constructor stores its single argument in the field that matches the order type, and
 * getQueryString emits only that field plus the page size.
 */
package jp.quatenex.pick.android.api.request;

import java.util.Locale;

import jp.quatenex.pick.android.helper.list.ListViewHelper;

public class DmFriendsListParam implements GetRequestParam {
	public String lastCreated = "";
	public String userNick = "";
	public int listSize = ListViewHelper.getGirdItemSize();
	public enum OrderType {
		ORDER_CREATED,
		ORDER_NICK
	}
	public OrderType orderType = OrderType.ORDER_CREATED;

	/**
	 * Only the field for the chosen order receives orderArgument, and the other keeps its empty
	 * default.
	 */
	public DmFriendsListParam(OrderType orderType, String orderArgument) {
		this.orderType = orderType;
		switch (orderType) {
		case ORDER_CREATED:
			lastCreated = orderArgument;
			break;
		case ORDER_NICK:
			userNick = orderArgument;
			break;
		}
	}

	@Override
	public String getQueryString() {
		StringBuilder sb = new StringBuilder();
		switch (orderType) {
		case ORDER_CREATED:
			// ORDER_CREATED with argument "x" and listSize 20 gives
			// "?compareCreated=x&listSize=20"; values are inserted as they are, without URL
			// encoding.
			sb.append(String.format(Locale.US, "?compareCreated=%s&listSize=%s",
					lastCreated, Integer.toString(listSize)));
			break;
		case ORDER_NICK:
			sb.append(String.format(Locale.US, "?compareUserNick=%s&listSize=%s",
					userNick, Integer.toString(listSize)));
			break;
		}
		return sb.toString();

	}

}
