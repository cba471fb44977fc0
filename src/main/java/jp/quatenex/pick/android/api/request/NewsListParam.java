/*
 * Query parameters for paging news items from a given id. The page size defaults to the list
 * view's item size unless the second constructor supplies one.
 */
package jp.quatenex.pick.android.api.request;

import java.util.Locale;

import jp.quatenex.pick.android.helper.list.ListViewHelper;

public class NewsListParam implements GetRequestParam {
	public long lastId = 0;
	public int listSize = ListViewHelper.getListItemSize();
	private String direction = "NEXT";

	public NewsListParam(long compareId) {
		this.lastId = compareId;
	}

	public NewsListParam(long compareId, int listSize) {
		this.lastId = compareId;
		this.listSize = listSize;
	}

	@Override
	public String getQueryString() {
		// compareId 100 with listSize 20 gives "?compareNewsId=100&listSize=20&direction=NEXT";
		// direction stays NEXT because nothing reassigns it.
		return "" + String.format(Locale.US, "?compareNewsId=%d&listSize=%s&direction=%s",
				lastId,
				listSize, direction);
	}

}
