/*
 * Picks the header helper and list layout from the ListType's flags, checking isMyContainer before
 * isTagRelated so a type with both flags is treated as a my-container.
 */
package jp.quatenex.pick.android.helper.frame;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.model.domain.tag.Tag;

/**
 * ListTypeで判別してHeaderFrameを生成するファクトリクラスです。
 *
 */
public class HeaderFrameFactory {

	/**
	 * ListTypeに応じたHeaderFrameを生成します。
	 */
	public static HeaderFrame createHeaderFrameHelper(BaseFragmentActivity fragmentActivity, int containerFrameLayout, ListType listType, String userHash, String userNick, Tag tag) {
		HeaderFrame headerFrame;
		// userHash and userNick are used only on this branch and tag only on the next; other list
		// types get EmptyProfileFrame and ignore all three.
		if(listType.isMyContainer()) {
			headerFrame = new MyHeaderFrame(fragmentActivity,containerFrameLayout, userHash, userNick);
		} else if(listType.isTagRelated()) {
			headerFrame = new TagHeaderFrame(fragmentActivity, tag);
		} else {
			headerFrame = new EmptyProfileFrame();
		}
		return headerFrame;
	}

	/**
	 * ListTypeにより適用するLayoutを変更します。
	 */
	public static int getLayoutResId(ListType listType, int defaultLayout) {
		int layoutResId;
		// Both flagged branches use the same post_my_list layout; only other types fall back to
		// defaultLayout.
		if(listType.isMyContainer()) {
			layoutResId = R.layout.post_my_list;
		} else if(listType.isTagRelated()) {
			layoutResId = R.layout.post_my_list;
		} else {
			layoutResId = defaultLayout;
		}
		return layoutResId;
	}
}
