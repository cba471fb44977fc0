/*
 * Shows one user's posts by adapting the shared post list fragment: it sets the list background
 * and supplies an adapter wrapper and a post-open listener. The wrapper creates
 * PostListUsersAdapter and a PreLoadingRunner in initListAdapter. Its other methods check for
 * null, so before that call they return empty, zero or null, or do nothing. Tapping a post opens
 * the post detail screen for a result.
 */
package jp.quatenex.pick.android.fragment;

import android.widget.BaseAdapter;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.adapter.PostListUsersAdapter;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.helper.list.PostListHelper;
import jp.quatenex.pick.android.helper.list.PreLoadingRunner;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.SimplePost;

/**
 * ユーザーの投稿リストビューのクラス<br>
 * 
 */
public class PostListUsersFragment extends PostListFragment {

	@Override
	protected void initList() {
		super.initList();
		listView.setBackgroundResource(R.color.common_bg);
	}

	@Override
	protected PostListHelper.AdapterWrapper getPostListAdapter() {
		return new PostListHelper.AdapterWrapper() {
			PostListUsersAdapter adapter;
			PreLoadingRunner preLoadingRunner;

			@Override
			public void initListAdapter() {
				// The fragment's hash code is the group id shared by the adapter and the
				// preloader.
				final int gid = PostListUsersFragment.this.hashCode();
				adapter = new PostListUsersAdapter(getActivity(), gid, curListContainer.list, nclickAreaCode) ;
				adapter.setOnPostListener(onPostListener);
				// The main and sub item sizes are each passed twice, in two-element arrays.
				preLoadingRunner = new PreLoadingRunner(getActivity(), gid, listView, adapter, //
						new int[] { adapter.getMainItemSize(), adapter.getMainItemSize() }, //
						new int[] { adapter.getSubItemSize(), adapter.getSubItemSize() });
			}

			@Override
			public boolean isEmpty() {
				boolean result = true;
				// Reports empty until initListAdapter has created the adapter.
				if (adapter != null) {
					result = adapter.isEmpty();
				}
				return result;
			}

			@Override
			public void stopBitmapDownload() {
				// noop
			}

			@Override
			public void onHeaderRefresh() {
				if (adapter != null) {
					adapter.clearFadeInEffect();
				}
			}

			@Override
			public void stopPreLoading() {
				if (preLoadingRunner != null) {
					preLoadingRunner.stop();
				}
			}

			@Override
			public void startPreLoading() {
				if (preLoadingRunner != null) {
					preLoadingRunner.start();
				}
			}

			@Override
			public void setImageBackgroundColor(final SkinType.SkinItem coverSkinType, final String coverSkinId) {
				// noop
			}

			@Override
			public void remove(final Post post) {
				if (adapter != null) {
					adapter.remove(post);
				}
			}

			@Override
			public void notifyDataSetChanged() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public int getViewTypeCount() {
				int result = 0;
				if (adapter != null) {
					result = adapter.getViewTypeCount();
				}
				return result;
			}

			@Override
			public int getItemViewType(final int position) {
				int viewType = 0;
				if (adapter != null) {
					viewType = adapter.getItemViewType(position);
				}
				return viewType;
			}

			@Override
			public Post getItem(final int position) {
				Post item = null;
				if (adapter != null) {
					item = adapter.getItem(position);
				}
				return item;
			}

			@Override
			public BaseAdapter getListAdapter() {
				return adapter;
			}
		};
	}

	/**
	 * Set when the fragment is constructed, so it already exists when initListAdapter hands it to
	 * the adapter.
	 */
	private final PostListHelper.OnPostListener onPostListener = new PostListHelper.OnPostListener() {

		@Override
		public void startPostEndActivity(final Searchable searchableItem) {
			String userNick = null;
			String skinType = null;
			// For a Searchable that is neither a Post nor a SimplePost, userNick and skinType stay
			// null and only the key is passed on.
			if (searchableItem instanceof Post) {
				Post post = (Post) searchableItem;
				userNick = post.userNick;
				skinType = post.coverSkinType;
			} else if (searchableItem instanceof SimplePost) {
				SimplePost post = (SimplePost) searchableItem;
				userNick = post.userNick;
				skinType = post.coverSkinType;
			}

			// Request code Base.REQ_CODE_POST_END identifies this screen's result when the post
			// detail activity returns.
			PostEndActivity.startActivityForResult(getActivity(), searchableItem.getKey(), Base.REQ_CODE_POST_END, userNick, skinType, tag, listType);
		}
	};
}
