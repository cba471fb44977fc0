/*
 * Query parameters for a paged post list, where the list type decides which fields appear.
 */
package jp.quatenex.pick.android.api.request;

import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.helper.list.ListViewHelper;

public class PostListParam implements GetRequestParam {
	public int listSize = ListViewHelper.getListItemSize();
	public int tagId = 0;
	private final ListType listType;
	public long lastId = 0;

	public PostListParam(ListType listType) {
		this.listType = listType;
	}

	@Override
	public String getQueryString() {
		StringBuilder sb = new StringBuilder();
		// Tag-related lists put tagId between listSize and compareId, so listSize 20, tagId 3 and
		// lastId 0 give "?listSize=20&tagId=3&compareId=0". My-container lists then add
		// "&includeBlind=true", and both cases can apply together.
		if (listType.isTagRelated()) {
			sb.append("?listSize=").append(listSize);
			sb.append("&tagId=").append(tagId);
			sb.append("&compareId=").append(lastId);
		} else {
			sb.append("?listSize=").append(listSize);
			sb.append("&compareId=").append(lastId);
		}
		if (listType.isMyContainer()) {
			sb.append("&includeBlind=true");
		}

		return sb.toString();
	}

	public ListType getApiListType() {
		return listType;
	}

}
