/*
 * Query parameters for paging a message list onward from a given message id.
 */
package jp.quatenex.pick.android.api.request;

import java.util.Locale;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.helper.list.ListViewHelper;

public class DmListParam implements GetRequestParam {
	public static enum DmListType {
		LIST_GROUP_USER,
		LIST_EACH_USER
	}

	public long lastId = 1;
	public int listSize = ListViewHelper.getListItemSize();
	public String direction = "NEXT";
	public DmListType dmListType;
	public String targetUserHash;

	public DmListParam(DmListType dmListType, long compareMsgId) {
		this.dmListType = dmListType;
		lastId = compareMsgId;
	}

	@Override
	public String getQueryString() {
		// dmListType must be set, but the query carries only lastId, listSize and direction, so
		// lastId 5 with listSize 20 gives "?compareId=5&listSize=20&direction=NEXT".
		AssertException.assertNotNull(dmListType);
		return String.format(Locale.US, "?compareId=%d&listSize=%s&direction=%s",
				lastId,
				listSize, direction);

	}

}
