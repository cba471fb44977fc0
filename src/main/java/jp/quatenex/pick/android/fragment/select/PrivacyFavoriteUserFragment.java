/*
 * Lists favorited users in the follow-user privacy screen through FavoriteAPI. Each request's
 * parameters come from SortableHelper for the current sortType, with a query when searchedUserNick
 * is set. A full load drops the search, header refresh reruns the current sort and query, and
 * footer refresh adds comparison parameters taken from the last loaded user. Results are cached
 * under the "privacy_favorite" prefix, the stored search nick is not used, and sorting offers
 * alphabet, update and add order, with add as the default.
 */
package jp.quatenex.pick.android.fragment.select;

import static jp.quatenex.pick.android.model.type.LoadingType.ENTIRE_LOADING;
import static jp.quatenex.pick.android.model.type.LoadingType.MORE_LOADING;
import static jp.quatenex.pick.android.model.type.LoadingType.REFRESH_LOADING;

import android.content.res.Resources;
import android.view.View;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.FavoriteAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper.SortType;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.StringUtils;

public class PrivacyFavoriteUserFragment extends PrivacyFollowUserFragment {

	@Override
	public void onSelected(BaseFragment.SelectedType firstOrReentry) {
		Map<String, String> params;
		if(StringUtils.isBlank(searchedUserNick)) {
			params = SortableHelper.getSortParam(sortType, null);
		} else {
			params = SortableHelper.getSortParam(sortType, searchedUserNick, null);
		}

		loadItem(ENTIRE_LOADING, 0, params);
	}

	@Override
	protected String getPreferenceKey() {
		return "privacy_favorite";
	}

	@Override
	protected boolean isSupportFollowType() {
		return false;
	}

	@Override
	protected boolean isSupportCache() {
		return true;
	}

	@Override
	protected String getCacheKeyPrefix() {
		return "privacy_favorite";
	}

	@Override
	protected boolean isSupportStoreSearchUserNick() {
		return false;
	}

	@Override
	protected boolean isSupportSetFollowFlag() {
		return true;
	}

	@Override
	protected boolean isFollowListType() {
		return true;
	}

	@Override
	protected void loadedInCachePriority() {
		ExceptionViewHelper.showError(listView,
									  ExceptionViewHelper.ViewType.EMPTY_PERSON,
									  new CharSequence[] {getString(R.string.setting_public_add_friend_no_favorite)},
									  null,
									  null,
									  (listContainer.size() == 0),
									  true);
	}

	@Override
	protected void loadEntire() {
		setEditText(null);

		// A full load clears the text and the nick, so all favorites are listed.
		this.searchedUserNick = null;
		Map<String, String> params = SortableHelper.getSortParam(sortType, null);
		loadItem(ENTIRE_LOADING, 0, params);
	}

	@Override
	protected void loadHeaderRefresh() {
		NStatHelper.sendEvent(areaCode, "refresh");

		if (adapter != null) {
			adapter.clearFadeInEffect();
		}

		Map<String, String> params;
		if(StringUtils.isBlank(searchedUserNick)) {
			params = SortableHelper.getSortParam(sortType, null);
		} else {
			params = SortableHelper.getSortParam(sortType, searchedUserNick, null);
		}

		loadItem(REFRESH_LOADING, 0, params);
	}

	@Override
	protected void loadFooterRefresh() {
		NStatHelper.sendEvent(areaCode, "viewmore");

		List<GraphUser> list = listContainer.list;
		// Paging needs the last loaded user as its anchor, so it returns without a request when
		// the list is empty or that user is null.
		if (list.isEmpty()) {
			return;
		}

		GraphUser user = list.get(list.size() - 1);
		if (user == null) {
			return;
		}

		Map<String, String> params;
		if(StringUtils.isBlank(searchedUserNick)) {
			params = SortableHelper.getSortParam(sortType, null);
		} else {
			params = SortableHelper.getSortParam(sortType, searchedUserNick, null);
		}

		// Adds sort-specific comparison values from the last user so the next page continues after
		// it.
		params = SortableHelper.getCompareParam(sortType, user, params);

		loadItem(MORE_LOADING, 0, params);
	}

	@Override
	protected void loadSearchUser(String userNick) {
		Map<String, String> params = SortableHelper.getSortParam(sortType, userNick, null);
		loadItem(ENTIRE_LOADING, 0, params);
	}

	/**
	 * Shares the single-task guard; every shown caller passes sequenceId 0.
	 */
	private void loadItem(final LoadingType loadingType, final int sequenceId, final Map<String, String> params) {
		if (task == null) {
			if (listContainer.size() == 0) {
				ExceptionViewHelper.showLoadingView(listView);
			}

			task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {

				ListContainer<GraphUser> lastListContainer;

				@Override
				public boolean executeExceptionSafely() {
					FavoriteAPI api = new FavoriteAPI();

					try {
						lastListContainer = api.getUserFavorites(params, null);
					} finally {
						// Runs in finally, so it is reached even when the API call throws.
						awaitCachePriority();
					}

					return (lastListContainer != null);
				}

				@Override
				public void onResult(boolean result, Exception exception) {
					task = null;

					if (PrivacyFavoriteUserFragment.this.isAdded()) {
						switch (loadingType) {
							case REFRESH_LOADING:
							case AUTO_LOADING:
								listView.onHeaderRefreshComplete();
								break;
							case MORE_LOADING:
								listView.onFooterRefreshComplete();
								break;
							default:
								listView.onHeaderRefreshComplete();
								listView.onFooterRefreshComplete();
								break;
						}

						if (result) {
							// The nick comes from the "query" parameter, so a non-search load
							// resets it to null; the cancel control is shown only for a search.
							searchedUserNick = params.get("query");
							if (StringUtils.isNotBlank(searchedUserNick)) {
								TransitionHelper.setVisibility(editCancel, View.VISIBLE, null);
							}

							if (lastListContainer.size() > 0) {
								// Any returned row marks the list as modified.
								modified = true;
							}

							RefreshableListHelper.reflectResult(loadingType, listView, listContainer, lastListContainer, null, sequenceId);

						} else {
							switch (loadingType) {
								case REFRESH_LOADING:
									// A refresh answered with NotModifiedException keeps the
									// existing rows through refreshRegion instead of reflecting a
									// new page.
									if (exception instanceof NotModifiedException) {
										listContainer.refreshRegion(sequenceId);
									}
									break;
							}
						}

						// Redraws after failures too, so the error view below matches the current
						// container.
						adapter.notifyDataSetChanged();

						listView.notifyShowListCompleted();

						// An active search gets the formatted no-match message; otherwise the
						// no-favorites message is shown.
						if (StringUtils.isNotBlank(searchedUserNick)) {
							String text = MessageFormat.format(getString(R.string.exception_no_search), searchedUserNick);
							ExceptionViewHelper.showError(listView,
														  ExceptionViewHelper.ViewType.EMPTY_SEARCH,
														  new CharSequence[] {text},
														  null,
														  exception,
														  (listContainer.size() == 0),
														  true);

						} else {
							ExceptionViewHelper.showError(listView,
														  ExceptionViewHelper.ViewType.EMPTY_PERSON,
														  new CharSequence[] {getString(R.string.setting_public_add_friend_no_favorite)},
														  new View.OnClickListener[] {null},
														  exception,
														  (listContainer.size() == 0),
														  true);
						}
					}
				}

			}, listContainer.size() > 0);
			task.execute();
		}
	}

	@Override
	protected int[] getSortableTitleRes() {
		Resources resources;
		int leftPadding;

		resources = getResources();
		leftPadding = resources.getDimensionPixelSize(R.dimen.tabs_padding_left);

		return new int[] {
				R.string.favorite_friends,
				R.drawable.icon_favorite_02,
				leftPadding
		};
	}

	@Override
	protected int getDefaultSortTypeIndex() {
		return SortType.ADD.index;
	}

	@Override
	protected int[] getSortTypeTextResId() {
		// Same order as getSortTypeIndex, so entries pair up by position.
		return new int[] {
				SortType.ALPHABET.textResId,
				SortType.UPDATE.textResId,
				SortType.ADD.textResId
		};
	}

	@Override
	protected int[] getSortTypeIndex() {
		return new int[] {
				SortType.ALPHABET.index,
				SortType.UPDATE.index,
				SortType.ADD.index
		};
	}
}
