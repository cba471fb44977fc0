/*
 * Shows a grid-like list of countries loaded from app resources, topped by two extra sections
 * filled from the network: favorite countries (fetched only when logged in) and popular countries.
 * Each extra section is a TagSupplyAdapter with a header row and a body row; the body row switches
 * among progress, empty, data and error rows as a load starts and ends. Loads run through
 * ErrorAwareAsyncTask, with one task field per section so a second call is dropped while one is
 * running. Both API calls share one etag map, and after each result the list is scrolled back to
 * the item the user was viewing.
 */
package jp.quatenex.pick.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import java.util.HashMap;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.TagAdapter.TagSupplyAdapter;
import jp.quatenex.pick.android.adapter.TagCountryAdapter;
import jp.quatenex.pick.android.api.FavoriteAPI;
import jp.quatenex.pick.android.api.TagAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity.OnActivityCallbackListener;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper.ToolTipType;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.helper.list.TagHelper.RowType;
import jp.quatenex.pick.android.helper.list.TagHelper.SupplyType;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class TagCountryFragment extends BaseFragment {

	/**
	 * Read from the "listType" argument in initParam; falls back to ALL_COUNTRY_PICK when absent,
	 * and supplies nclickAreaCode for event logging.
	 */
	private ListType listType;
	private TagCountryAdapter adapter;

	/**
	 * Non-null only while a favorite load is in flight; loadFavoriteList returns early while it is
	 * set, and onResult resets it to null before anything else.
	 */
	private HandyAsyncTaskRe favoriteLoadListTask;
	private HandyAsyncTaskRe popularLoadListTask;

	/**
	 * The three containers are final: the adapters are built from their list fields, so new
	 * results are put in with copy() instead of replacing the container.
	 */
	private final ListContainer<TagCountry> favoriteListContainer = new ListContainer<TagCountry>();
	private final ListContainer<TagCountry> popularListContainer = new ListContainer<TagCountry>();
	private final ListContainer<TagCountry> countryListContainer = new ListContainer<TagCountry>();
	/**
	 * Shared by the popular and favorite API calls; cleared when a result arrives after the
	 * fragment is detached and again in onDestroy.
	 */
	private final HashMap<String, String> etagMap = new HashMap<String, String>();

	private TagSupplyAdapter<TagCountry> favoriteSupplyAdapter;
	private TagSupplyAdapter<TagCountry> popularSupplyAdapter;
	/**
	 * Computed in initList before buildSupplyAdapter, which passes it to both supply adapters.
	 */
	private int maxItemSizeInRow;
	private String nclickAreaCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Base.LOG.debug("onCreate");
		// Runs before onInitialize, so listType and nclickAreaCode are set before the adapter and
		// listeners use them.
		initParam();
		setContentView(R.layout.tagcountry_main);
		ToolTipHelper.getInstance().disableToolTip(ToolTipType.NEW_COUNTRY);
	}

	@Override
	public void onInitialize() {
		super.onInitialize();

		// Fills countryListContainer before initList, because the adapter is built from that
		// container's list.
		ListContainer<TagCountry> loadedListContainer = TagHelper.loadCountryList(getResources(), true);
		countryListContainer.copy(loadedListContainer);

		initList();
		// Must follow initList: loadPopularList uses popularSupplyAdapter and adapter, which are
		// null before it.
		loadPopularList();
	}

	@Override
	public void onResume() {
		super.onResume();
		TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, listType);

		// Favorites are reloaded on every resume while logged in; a repeat call during a running
		// load returns at once.
		if (LoginFacade.isLogined()) {
			loadFavoriteList();
		}
	}

	@Override
	public void onSelected(SelectedType selectedType) {
		// A null listView means onInitialize has not run yet, so tab selection before that is
		// ignored.
		if (selectedType == SelectedType.HEADER_TAB && listView != null) {
			loadPopularList();
		}
	}

	@Override
	public void onDestroy() {
		favoriteListContainer.clean();
		popularListContainer.clean();
		countryListContainer.clean();
		etagMap.clear();
		super.onDestroy();
	}

	@Override
	protected void restore() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private final OnActivityCallbackListener activityCallbackListener = new OnActivityCallbackListener() {

		@Override
		public void onRefreshWhenLoginSucceeded() {
		}

		@Override
		public void onRefreshByMenu() {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			refreshLoading();
		}

		@Override
		public void onBackPressed() {
			Activity activity = getActivity();
			if (activity instanceof MyFrameFragmentActivity) {
				NStatHelper.sendEvent("usr_hdr", "backbutton");
			} else if (activity instanceof TagFrameFragmentActivity) {
				NStatHelper.sendEvent("tag_hdr", "backbutton");
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
		}
	};

	@Override
	public OnActivityCallbackListener getOnActivityCallbackListener() {
		return activityCallbackListener;
	}

	private void initParam() {
		// Needs getArguments() to be non-null; a Bundle without "listType" yields null and the
		// default below.
		listType = (ListType) getArguments().getSerializable("listType");

		if (listType == null) {
			listType = ListType.ALL_COUNTRY_PICK;
		}

		nclickAreaCode = listType.nclickAreaCode;
	}

	private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(getActivity()) {
		@Override
		public void onHeaderRefresh() {
			NStatHelper.sendEvent(nclickAreaCode, "refresh");
			if (adapter != null) {
				adapter.clearFadeInEffect();
			}
			refreshLoading();
		}

		@Override
		public void onFooterRefresh() {
		}

		@Override
		public void onEmptyList() {
		}
	};

	private final OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The list's position counts header views; with one header, a tap at position 1
			// becomes adapter item 0. Taps on headers or beyond the last item give an out-of-range
			// index and are dropped.
			position = position - listView.getHeaderViewsCount();

			if (position < 0 || position > (adapter.getCount() - 1)) {
				return;
			}

			TagCountry tagCountry = adapter.getItem(position);
			// Only countries with an Android thumbnail open the tag screen; that URL is copied
			// into recommendedImageSmallUrl first.
			if (tagCountry.thumbnailAndroidUrl != null) {
				tagCountry.recommendedImageSmallUrl = tagCountry.thumbnailAndroidUrl;

				NStatHelper.sendEvent(nclickAreaCode, "allcountries");
				TagFrameFragmentActivity.startActivity(getActivity(), tagCountry);
			}
		}
	};

	protected void initList() {
		listView = RefreshableListHelper.getRefreshableListView(this);

		listView.setFastScrollEnabled(true);
		listView.setOnRefreshListener(onRefreshListener);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setDivider(null);
		listView.setLoadingFooterView(false);

		Resources res = getResources();
		int listViewMargin = res.getDimensionPixelSize(R.dimen.tagcountry_list_view_margin);
		int listItemViewWidth = res.getDimensionPixelSize(R.dimen.tagcountry_list_item_width);
		// The row capacity is derived from the list margin and the per-item width resources.
		maxItemSizeInRow = TagHelper.getMaxItemCount(res, listViewMargin, listItemViewWidth);

		adapter = new TagCountryAdapter(getActivity(), hashCode(), countryListContainer.list, listViewMargin, listItemViewWidth, maxItemSizeInRow, nclickAreaCode);
		adapter.setExceptionClickListener(favoriteExceptionClickListener, popularExceptionClickListener);
		// Must run after maxItemSizeInRow is set and before setSupplyAdapter, which needs both
		// supply adapters.
		buildSupplyAdapter();
		adapter.setSupplyAdapter(favoriteSupplyAdapter, popularSupplyAdapter);

		listView.setAdapter(adapter);
	}

	private void buildSupplyAdapter() {
		// The favorites section starts with an icon separator and a text body showing the
		// empty-favorites message; the popular section below starts with a plain separator and a
		// blank body.
		TagCountry favoriteHeaderItem = new TagCountry();
		favoriteHeaderItem.rowType = RowType.SEPARATOR_WITH_ICON;
		favoriteHeaderItem.tagName = getString(R.string.tagcountry_favorite_countries);

		TagCountry favoriteBodyItem = new TagCountry();
		favoriteBodyItem.rowType = TagHelper.RowType.TEXT;
		favoriteBodyItem.tagName = getString(R.string.favorite_country_empty);
		
		favoriteSupplyAdapter = new TagSupplyAdapter<TagCountry>(favoriteHeaderItem, favoriteBodyItem, null, favoriteListContainer.list, maxItemSizeInRow);

		TagCountry popularHeaderItem = new TagCountry();
		popularHeaderItem.rowType = RowType.SEPARATOR;
		popularHeaderItem.tagName = getString(R.string.tagcountry_popular_countries);

		TagCountry popularBodyItem = new TagCountry();
		popularBodyItem.rowType = RowType.BLANK;

		popularSupplyAdapter = new TagSupplyAdapter<TagCountry>(popularHeaderItem, popularBodyItem, null, popularListContainer.list, maxItemSizeInRow);
	}

	/**
	 * Used by pull-to-refresh and the menu refresh; favorites are skipped when logged out.
	 */
	private void refreshLoading() {
		loadPopularList();
		if (LoginFacade.isLogined()) {
			loadFavoriteList();
		}
	}

	private void loadPopularList() {
		// Drops the call while a popular load is running, so repeated refreshes never start
		// parallel requests.
		if (popularLoadListTask != null) {
			return;
		}

		// The progress row replaces the body only when nothing is shown yet; an existing list
		// stays visible during a refresh.
		if (popularListContainer.size() == 0) {
			popularSupplyAdapter.updateItem(SupplyType.BODY, RowType.PROGRESS, null);
			adapter.notifyDataSetChanged();
		}

		ErrorAwareAsyncTask popularTask = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {

			ListContainer<TagCountry> lastListContainer;

			@Override
			public boolean executeExceptionSafely() {
				TagAPI tagApi = new TagAPI();
				tagApi.useEtag(etagMap);
				// The request size comes from the adapter's country limit; a null result makes
				// executeExceptionSafely return false.
				lastListContainer = tagApi.getPopularCountry(adapter.getCountryLimitSize());

				return lastListContainer != null;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				popularLoadListTask = null;

				// Once detached, the listView can't be touched, so the handler only clears the
				// shared etag map and stops.
				if (!isAdded()) {
					if (etagMap != null) {
						etagMap.clear();
					}
					return;
				}

				listView.onHeaderRefreshComplete();

				// On a not-modified response the current data is kept and the body row is chosen
				// by whether any popular items exist. Unlike the favorite load, this branch does
				// not end the handler; control continues into the position-restore code below.
				if (exception != null && exception instanceof NotModifiedException) {
					if (popularListContainer.size() == 0) {
						popularSupplyAdapter.updateItem(SupplyType.BODY, RowType.BLANK, null);
					} else {
						popularSupplyAdapter.updateItem(SupplyType.BODY, RowType.POPULAR, null);
					}

					adapter.notifyDataSetChanged();
					listView.notifyShowListCompleted();
				}

				// The top child's offset and a clone of the first visible item are captured before
				// the data changes. For example, if item 3 is on top with its top at -12 px, the
				// list is later set back to the corrected position at -12 px.
				View firstView = listView.getChildAt(0);
				int yPosition = 0;
				if (firstView != null) {
					yPosition = firstView.getTop();
				}
				int beforeTopItemPosition = listView.getFirstVisiblePosition();
				Object beforeTopItem = null;
				if (beforeTopItemPosition >= 0 && beforeTopItemPosition < listView.getCount()) {
					beforeTopItem = listView.getItemAtPosition(beforeTopItemPosition);

					if (beforeTopItem != null) {
						beforeTopItem = ((TagCountry) beforeTopItem).clone();
					}
				}

				// On success the body row follows the new list's size before its contents are
				// copied in; on failure old data is kept and the error row appears only when there
				// is nothing to show.
				if (result) {
					if (lastListContainer.size() == 0) {
						popularSupplyAdapter.updateItem(SupplyType.BODY, RowType.BLANK, null);
					} else {
						popularSupplyAdapter.updateItem(SupplyType.BODY, RowType.POPULAR, null);
					}

					popularListContainer.copy(lastListContainer);

				} else if (popularListContainer.size() == 0) {
					// The error row is wired to popularExceptionClickListener, which retries the
					// load.
					popularSupplyAdapter.updateItem(SupplyType.BODY, RowType.POPULAR_EXCEPTION, getString(R.string.exception_temporal));
				}

				adapter.notifyDataSetChanged();

				int correctPosition = TagHelper.getRestoreListViewPosition(listView, beforeTopItemPosition, (TagCountry) beforeTopItem);
				listView.setSelectionFromTop(correctPosition, yPosition);
				listView.notifyShowListCompleted();
			}
		}, false);

		popularLoadListTask = popularTask;
		popularTask.execute();
	}

	private void loadFavoriteList() {
		if (favoriteLoadListTask != null) {
			return;
		}

		if (favoriteListContainer.size() == 0) {
			favoriteSupplyAdapter.updateItem(SupplyType.BODY, RowType.PROGRESS, null);
			adapter.notifyDataSetChanged();
		}

		ErrorAwareAsyncTask favoriteTask = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {

			ListContainer<TagCountry> lastListContainer;

			@Override
			public boolean executeExceptionSafely() {
				FavoriteAPI favoriteApi = new FavoriteAPI();
				// Unlike TagAPI, the favorites call receives the etag map as an argument.
				lastListContainer = favoriteApi.getTagCountryFavorites(etagMap);

				return lastListContainer != null;
			}

			@Override
			public void onResult(boolean result, Exception exception) {
				// Reset first, so a retry can start even when the handler returns early below.
				favoriteLoadListTask = null;
				
				if (!isAdded()) {
					if (etagMap != null) {
						etagMap.clear();
					}
					return;
				}

				listView.onHeaderRefreshComplete();

				// The current favorites are kept; with none stored, the empty-favorites text is
				// shown, otherwise the favorite rows.
				if (exception != null && exception instanceof NotModifiedException) {
					// etag response 304 status code인 경우에...
					if (favoriteListContainer.size() == 0) {
						favoriteSupplyAdapter.updateItem(SupplyType.BODY, RowType.TEXT, getString(R.string.favorite_country_empty));
					} else {
						favoriteSupplyAdapter.updateItem(SupplyType.BODY, RowType.FAVORITE, null);
					}
					
					adapter.notifyDataSetChanged();
					listView.notifyShowListCompleted();

				} else {
					// The same scroll-restore steps as the popular load: capture before
					// notifyDataSetChanged, then reposition after it.
					View firstView = listView.getChildAt(0);
					int yPosition = 0;
					if (firstView != null) {
						yPosition = firstView.getTop();
					}
					int beforeTopItemPosition = listView.getFirstVisiblePosition();
					Object beforeTopItem = null;
					if (beforeTopItemPosition >= 0 && beforeTopItemPosition < listView.getCount()) {
						beforeTopItem = listView.getItemAtPosition(beforeTopItemPosition);
						
						if (beforeTopItem != null) {
							beforeTopItem = ((TagCountry) beforeTopItem).clone();
						}
					}

					if (result) {
						if (lastListContainer.size() == 0) {
							favoriteSupplyAdapter.updateItem(SupplyType.BODY, RowType.TEXT, getString(R.string.favorite_country_empty));
						} else {
							favoriteSupplyAdapter.updateItem(SupplyType.BODY, RowType.FAVORITE, null);
						}

						favoriteListContainer.copy(lastListContainer);

					} else if (favoriteListContainer.size() == 0) {
						// The error row only replaces an empty section; a failed refresh leaves
						// earlier favorites on screen.
						favoriteSupplyAdapter.updateItem(SupplyType.BODY, RowType.FAVORITE_EXCEPTION, getString(R.string.exception_temporal_favorite));
					}

					adapter.notifyDataSetChanged();

					int correctPosition = TagHelper.getRestoreListViewPosition(listView, beforeTopItemPosition, (TagCountry) beforeTopItem);
					listView.setSelectionFromTop(correctPosition, yPosition);
					listView.notifyShowListCompleted();
				}
			}
		}, false);

		favoriteLoadListTask = favoriteTask;
		favoriteTask.execute();
	}

	/**
	 * Passed to the adapter as the tap handler for the favorite error row; the retry runs only
	 * while logged in.
	 */
	private final OnClickListener favoriteExceptionClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (LoginFacade.isLogined()) {
				loadFavoriteList();
			}
		}
	};

	/**
	 * Tap handler for the popular error row; retries without any login check.
	 */
	private final OnClickListener popularExceptionClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			loadPopularList();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Base.LOG.debug("TagHome onActivityResult");

		super.onActivityResult(requestCode, resultCode, data);
	}

}
