/*
 * Reuses the follow list adapter with its own row layout. When the list is sorted by add order, it
 * shows each user's creation date in the row's time view before the inherited row filling runs.
 */
package jp.quatenex.pick.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.util.DateUtils;

public class FavoriteAdapter extends FollowAdapter {

	public FavoriteAdapter(Context owner, int groupId, ListContainer<GraphUser> userList,
			SortableHelper.SortType sortType, int profileImageRawSize) {
		super(owner, groupId, userList, sortType, profileImageRawSize);
	}

	@Override
	protected View getConvertView(Context context, ViewGroup parent, String areaCode) {
		return inflater.inflate(R.layout.favorite_list_item, parent, false);
	}

	@Override
	protected View setView(int position, FollowAdapter.ViewHolder holder, ViewGroup parent) {
		// For other sort types this method leaves the time view alone.
		if(sortType == SortableHelper.SortType.ADD){
			final GraphUser item = userList.get(position);
			// A null creation date hides the time view instead of formatting it.
			if(item.created == null){
				setVisiable(holder.timeTextView, false);
			}
			else{
				setVisiable(holder.timeTextView, true);
				holder.timeTextView.setText(DateUtils.getDateString(item.created));
			}
		}
		return super.setView(position, holder, parent);
	}

}
