/*
 * Shows one user's following or follower list as a refreshable list. Above the rows, a header
 * holds a profile frame, a grid of four randomly chosen recommended users and a sort-type title.
 * On initialize, a database task reads the cached list and recommendations while network loading
 * starts at the same time. A one-count latch opens when the cache step ends or is skipped, and
 * every network task waits on it, so network results are applied after cached ones. For the
 * logged-in user, full loads fetch recommendations first and then chain into the user list; other
 * loads fetch only the user list, one request at a time. The chosen sort is kept in preferences
 * per list kind, and changed lists are written back to the cache on stop.
 */
package jp.quatenex.pick.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.InstanceStorable;
import jp.quatenex.pick.android.activity.UserRecommendActivity;
import jp.quatenex.pick.android.adapter.FollowAdapter;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.SearchFriendFragmentActivity;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.frame.HeaderFrame;
import jp.quatenex.pick.android.helper.frame.HeaderFrameFactory;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.follow.UserRecommend;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.PreferencesUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class FollowFragment extends BaseFragment {

	/**
	 * Page size for every follower or following request, and the smallest row count a forced full
	 * reload asks for.
	 */
	private static final int listSize = ListViewHelper.getListItemSize();
	/**
	 * The rows the adapter shows. Cache or network results are copied into this same instance, so
	 * the adapter never needs a new container; it is also the source of the main cache entry.
	 */
	protected final ListContainer<GraphUser> currentListContainer = new ListContainer<GraphUser>();

	private FollowType followActivityType;
    private HeaderFrame headerFrame;
	/**
	 * Analytics area tag sent with every event. initList sets it from the follow type and from
	 * whether the viewed user is the logged-in one.
	 */
	public String areaCode;
	private TextView sortTypeTextView;
	private View sortTypeView;
	private SortableHelper.SortType sortType;
	private FollowAdapter adapter;
	private int imageRawSize;

	private View recommendView;
	protected final ListContainer<UserRecommend> recommendListContainer = new ListContainer<UserRecommend>();

	/**
	 * The four recommended-user image views. They are kept so onStop can release their bitmaps and
	 * restore can reload them from the UserRecommend stored in each view's tag.
	 */
	private final HashSet<ImageView> recommendImageViewSet = new HashSet<ImageView>();
	private FadeInOnUniqueImageLoadListener recommendProfileImageLoadListener;

	private ListType listType;

	private String cacheKey;
	private String recommendCacheKey;
	/**
	 * Cleared in initCache when the user hash is empty or is not the logged-in user. While it is
	 * false, no cache is read on start and none is written on stop.
	 */
	private boolean cacheTarget = true;
	private CacheProxy.Category cacheCategory = CacheProxy.Category.GRAPH_USER_LIST;
	/**
	 * Set when a network load returns rows. saveMainListCache writes a non-empty list only while
	 * this is set, then clears it.
	 */
	private boolean modified = false;

	private CacheProxy.Category recommendCacheCategory = CacheProxy.Category.RECOMMEND_USER_LIST;
	/**
	 * Same role as modified, for the recommend list and saveRecommendListCache.
	 */
	private boolean recommendModified = false;

	protected String userHash;
	protected String userNick;

	protected String followEmptyMessage;

	/**
	 * The user-list task in flight, or null. While it is set, loadUserItem ignores new requests;
	 * its onResult clears it.
	 */
	private HandyAsyncTaskRe userTask;
	/**
	 * Opened once the cache step ends. Each network task waits on it before returning, so cached
	 * rows are drawn before network rows replace them.
	 */
	private CountDownLatch latch;

	/**
	 * Set when a recommended user's profile screen returns RESULT_OK. It turns the next onReload
	 * into a full reload instead of an in-place replace.
	 */
	private boolean needRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Bundle args = getArguments();
		// initParam must run first, because the layout choice and the header frame use listType,
		// userHash and userNick.
		initParam(args);

		setContentView(HeaderFrameFactory.getLayoutResId(listType, R.layout.post_main_list));
		headerFrame = new MyHeaderFrame(getActivity(), hashCode(), userHash, userNick);
		
		// -1 means no frame index was passed, and the header frame keeps its default selection.
		final int frameIndex = args.getInt("selected_frame_idx", -1);
		if(-1 != frameIndex) {
			headerFrame.initSelectedFrame(frameIndex);
		}

		// A fresh latch for each creation. loadItemInCachePriority counts it down on its skip,
		// success and failure paths.
		latch = new CountDownLatch(1);
	}

	
	@Override
	public void onInitialize() {
		super.onInitialize();
		// Order matters. sortType and imageRawSize must be set before initList builds the adapter,
		// and the cache keys before the cache read. The cache read and the full network load then
		// run side by side, with the network side waiting on the latch.
		loadSortType();
		initImageDownloader();
		initCache();
		initList();
		headerFrame.callOnInitialize();
        headerFrame.loadHeaderValuesInCache();
		loadItemInCachePriority();
		entireLoading();
	}

	@Override
	public void onResume() {
		super.onResume();
		reload();

		TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, null);
        headerFrame.callOnResume();

        // When the host profile activity reports the viewed user as unavailable, the not-exists
        // view covers the list.
        if(getActivity() instanceof MyFrameFragmentActivity) {
	        MyFrameFragmentActivity myFrameFragmentActivity = ((MyFrameFragmentActivity) getActivity());
	        if(!myFrameFragmentActivity.isAvailableUser()) {
	        	ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EXCEPTION_NOTEXISTS);
	        }
        }
	}

	@Override
	public void onReload() {
		super.onReload();

		// A followed or unfollowed recommended user, reported as request
		// Base.REQ_CODE_FOLLOW_RECOMMEND, forces a full reload. The reload covers at least as many
		// rows as are already shown, so the list keeps its length. For example, 45 loaded rows with
		// a page size of 30 reload 45 rows.
		if (true == needRefresh) {
			needRefresh = false;

			int currentSize = currentListContainer.size();
			currentSize = currentSize > listSize ? currentSize : listSize;

			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("listSize", String.valueOf(currentSize));
			entireLoading(paramMap);
			return;
		}

		// The stored sort type is read again and compared with the one currently in use.
		final int sortTypeIndex = loadSortTypeOnPreference();
		final SortableHelper.SortType newSortType = SortableHelper.SortType.get(sortTypeIndex);
		// reload the already loaded range in place only while the sort type is unchanged
		if (newSortType == sortType) {
			final Map<String, String> paramMap = new HashMap<String, String>();
			SortableHelper.getSortParam(sortType, paramMap);
			// The back condition is built from the row count and the last row, so one request
			// covers the range already loaded. The result then replaces rows starting at position
			// 0.
			SortableHelper.getBackConditionCompareParam(currentListContainer.size(), currentListContainer.get(currentListContainer.size() - 1), paramMap);
			loadUserItem(LoadingType.REPLACE_LOADING, 0, paramMap);
		}
	}

	@Override
	public void onPause() {
		// Only lists of the logged-in user's own container save their scroll position in the host
		// activity; reload restores it later.
		if (true == listType.isMyContainer()) {
			final Activity activity = getActivity();
			if (activity instanceof InstanceStorable) {
				InstanceStorable instance = (InstanceStorable) activity;
				ListViewHelper.saveTopPosition(instance, listView);
			}
		}
		
        headerFrame.callOnPause();
		
		super.onPause();
	}

	@Override
	public void onStop() {
		// Bitmaps are released on stop and reloaded in restore. Caches are written only when
		// cacheTarget holds, which means the viewed user is the logged-in one.
		releaseBitmap();

		if (true == cacheTarget) {
			saveMainListCache();
			saveRecommendListCache();
		}
		if (null != headerFrame) {
			headerFrame.saveHeaderValuesInCache();
		}

		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Runs after onStop has already queued the cache writes; drops the kept image views and
		// cleans both containers.
		recommendImageViewSet.clear();
		currentListContainer.clean();
		recommendListContainer.clean();

		super.onDestroy();
	}

	/**
	 * Hooks the host activity calls. Login success and the menu refresh both run refreshLoading, a
	 * full reload that also refreshes the header values.
	 */
	private final BaseFragmentActivity.OnActivityCallbackListener onActivityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {
		@Override
		public void onRefreshWhenLoginSucceeded() {
			refreshLoading();
		}

		@Override
		public void onRefreshByMenu() {
			refreshLoading();
		}

		@Override
		public void onBackPressed() {
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
			// Only the flag is set here. The full reload happens in the next onReload, once the
			// fragment is showing again.
			case Base.REQ_CODE_FOLLOW_RECOMMEND:
				if (Activity.RESULT_OK == resultCode) {
					needRefresh = true;
				}
				break;
			case Base.REQ_CODE_COVER_SETTING:
				if (Activity.RESULT_OK == resultCode && null != headerFrame) {
					headerFrame.refreshHeaderValues();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
		return onActivityCallbackListener;
	}

	@Override
	public void onSelected(final BaseFragment.SelectedType selectedType) {
		super.onSelected(selectedType);
		// Selecting the header tab reloads sortType from preferences first. onReload then reads
		// the same preference, finds the sort unchanged and reloads the loaded range in place,
		// unless needRefresh asks for a full reload.
		if (selectedType == BaseFragment.SelectedType.HEADER_TAB) {
			loadSortType();
			adapter.setSortType(sortType);
			updateSortTypeText();
			onReload();
		}
	}

	private void initParam(final Bundle args) {
		listType = (ListType) args.getSerializable("listType");
		// A missing list kind defaults to the logged-in user's following list.
		if (null == listType) {
			listType = ListType.MY_FOLLOWING;
		}

		userHash = args.getString("userhash");
		userNick = args.getString("usernick");
		// If either the hash or the nick is empty, both fall back to the logged-in user, so the
		// pair always describes one user.
		if (true == StringUtils.isEmpty(userHash) || true == StringUtils.isEmpty(userNick)) {
			userHash = UserProfileHelper.getUserHash();
			userNick = UserProfileHelper.getUserNick();
		}

		// No default is applied to the follow type; later code reads its name and ordinal
		// directly.
		followActivityType = (FollowType)args.getSerializable("type");
	}

	private void loadSortType() {
		final int sortTypeIndex = loadSortTypeOnPreference();
		sortType = SortableHelper.SortType.get(sortTypeIndex);
	}

	private int loadSortTypeOnPreference() {
		// The preference key is follow_ plus the enum name, such as follow_FOLLOWER, so each list
		// kind keeps its own sort. FOLLOW order is the default.
		return PreferencesUtils.getValue(getActivity(), "sortType", "follow_" + followActivityType.name(), SortableHelper.SortType.FOLLOW.index);
	}

	private void reload() {
		headerFrame.loadHeaderValues();
		// The saved top position is restored only when the header frame's
		// pullIsSelectByHeaderFrame returns true, and only for the logged-in user's own lists.
		if (true == headerFrame.pullIsSelectByHeaderFrame()) {
			if (true == listType.isMyContainer()) {
				final Activity activity = getActivity();
				if (activity instanceof InstanceStorable) {
					InstanceStorable instance = (InstanceStorable) activity;
					ListViewHelper.loadTopPosition(instance, listView);
				}
			}
		}
	}

	public void onClickSortType(final View view) {
		// The two arrays are parallel: dialog row i shows the text of the sort type whose index is
		// sortTypeIndexs[i].
		final int[] sortTypeTextResIds	= {SortableHelper.SortType.ALPHABET.textResId,	SortableHelper.SortType.UPDATE.textResId, SortableHelper.SortType.FOLLOW.textResId};
		final int[] sortTypeIndexs		= {SortableHelper.SortType.ALPHABET.index,		SortableHelper.SortType.UPDATE.index, SortableHelper.SortType.FOLLOW.index};
		final String[] sortTypeStrings = new String[sortTypeTextResIds.length];
		for (int i = 0; i < sortTypeStrings.length; i++) {
			sortTypeStrings[i] = getString(sortTypeTextResIds[i]);
		}

		// Preselects the row whose text resource matches the current sort. If nothing matches, row
		// 0 stays selected.
		int selectedTypeIndex = 0;
		for (int i = 0; i < sortTypeTextResIds.length; i++) {
			if (sortTypeTextResIds[i] == sortType.textResId) {
				selectedTypeIndex = i;
				break;
			}
		}

		NStatHelper.sendEvent(areaCode, "sortingoption");
		new AlertDialog.Builder(getActivity())
		.setSingleChoiceItems(sortTypeStrings, selectedTypeIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Picking the sort already in use only refreshes the label. A different sort
				// triggers a reload inside setSortTypeTextView.
				final int sortTypeIndex = sortTypeIndexs[which];
				final SortableHelper.SortType sortType = SortableHelper.SortType.get(sortTypeIndex);
				setSortTypeTextView(sortType);
				DialogHelper.dismissSafe(dialog);
			}
		})
		.setNegativeButton(R.string.cancel, null)
		.setCancelable(true)
		.show();
	}

	private void initImageDownloader() {
		recommendProfileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
		recommendProfileImageLoadListener.setManagedBitmap(false);
		recommendProfileImageLoadListener.setManagedAdapterView(false);

		// One pixel size serves the adapter's thumbnails, the recommend images and the prefetched
		// profile image URLs.
		imageRawSize = getResources().getDimensionPixelSize(R.dimen.recent_thumbnail);
	}

	private void initCache() {
		final StringBuilder sb = new StringBuilder();
		final StringBuilder recommendSb = new StringBuilder();
		// Cache keys are the user hash, an underscore, then the list kind. For example, the
		// following list uses the hash plus "_" plus ListType.MY_FOLLOWING. Any other viewed user
		// disables caching altogether.
		if (!StringUtils.isEmpty(userHash)) {
			sb.append(userHash + "_");
			if (!LoginFacade.isLoginedUser(userHash)) {
				cacheTarget = false;
			}
		} else {
			cacheTarget = false;
		}

		// The recommend key reuses only the user prefix; the list kind is appended separately.
		recommendSb.append(sb);

		// Any follow type other than FOLLOWING stores under the follower key.
		if (followActivityType.ordinal() == FollowType.FOLLOWING.ordinal()) {
			sb.append(ListType.MY_FOLLOWING);
		} else {
			sb.append(ListType.MY_FOLLOWER);
		}

		cacheKey = sb.toString();

		recommendSb.append(ListType.MY_RECOMMEND);
		recommendCacheKey = recommendSb.toString();
	}

	private void saveMainListCache() {
		if (null != currentListContainer) {
			// A modified non-empty list is copied field by field into a new container, and the
			// copy, not currentListContainer, is handed to truncation. An empty list is queued as
			// is on every stop, modified or not, so the cache also records that the list is empty.
			if (true == modified && 0 < currentListContainer.size()) {
				final ListContainer<GraphUser> container = new ListContainer<GraphUser>();
				container.itemsPerRow = currentListContainer.itemsPerRow;
				container.hasNext = currentListContainer.hasNext;
				container.totalCount = currentListContainer.totalCount;
				container.itemFactory = currentListContainer.itemFactory;
				container.list.addAll(currentListContainer.list);

				getCacheProxy().putInQueue(cacheCategory, cacheKey, ListContainerSyncManager.truncateListAndModifyFoldedCount(container));

				modified = false;
			} else if (0 == currentListContainer.size()) {
				getCacheProxy().putInQueue(cacheCategory, cacheKey, currentListContainer);
			}
		}
	}

	private void saveRecommendListCache() {
		if (null != recommendListContainer) {
			// Same rules as saveMainListCache: a modified non-empty list is written once per
			// change, and an empty one on every stop.
			if (true == recommendModified && 0 < recommendListContainer.size()) {
				getCacheProxy().putInQueue(recommendCacheCategory, recommendCacheKey, ListContainerSyncManager.truncateList(recommendListContainer));
				recommendModified = false;

			} else if (0 == recommendListContainer.size()) {
				getCacheProxy().putInQueue(recommendCacheCategory, recommendCacheKey, recommendListContainer);
			}
		}
	}

	protected void initList() {
		// The loading footer is shown while the header views are attached, then hidden once they
		// are in place.
		listView = RefreshableListHelper.getRefreshableListView(this);
		listView.showLoadingFooterView();
		listView.setOnRefreshListener(onRefreshListener);
		listView.setOnItemClickListener(onItemClickListener);

		// The adapter reads currentListContainer directly, so rows copied into it appear after
		// notifyDataSetChanged.
		adapter = new FollowAdapter(getActivity(), hashCode(), currentListContainer, sortType, imageRawSize);
		adapter.setAreaCode(areaCode);
		currentListContainer.setItemFactory(new ItemFactory.GraphUserFactory());

		listView.setDivider(null);

		final View recommendView = getRecommendView();
		final View listTitleView = getListTitleView();

		// The header frame puts the recommend grid and the list title above the rows.
		// onItemClickListener subtracts these header views from the tapped position.
		headerFrame.addHeader(listView, adapter, recommendView, listTitleView);

		listView.hideLoadingFooterView();

		// The area code and empty message depend on the follow type and on whether the viewed user
		// is logged in. For example, the logged-in user's followers give myp_flr and the follower
		// empty message.
		if (FollowType.FOLLOWING == followActivityType) {
			if (LoginFacade.isLoginedUser(userHash)) {
				areaCode = "myp_flw";
			} else {
				areaCode = "usr_flw";
			}

			followEmptyMessage = getString(R.string.exception_no_following);
		} else {
			if (LoginFacade.isLoginedUser(userHash)) {
				areaCode = "myp_flr";
			} else {
				areaCode = "usr_flr";
			}

			followEmptyMessage = getString(R.string.exception_no_follower);
		}
	}

	/**
	 * Pull-down clears the recommend image URL set and the adapter's fade-in effect before a full
	 * reload. The footer loads the page after the last row.
	 */
	private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(getActivity()) {
		@Override
		public void onHeaderRefresh() {
			NStatHelper.sendEvent(areaCode, "refresh");

			if (null != recommendProfileImageLoadListener) {
				recommendProfileImageLoadListener.clearUrlSet();
			}
			if (null != adapter) {
				adapter.clearFadeInEffect();
			}

			refreshLoading();
		}

		@Override
		public void onFooterRefresh() {
			NStatHelper.sendEvent(areaCode, "viewmore");

			final List<GraphUser> graphlist = currentListContainer.list;
			// The next page is keyed on the last row under the current sort. With no rows, nothing
			// is requested.
			if (0 < graphlist.size()) {
				final int graphUserPosition = graphlist.size() - 1;
				final GraphUser graphUser = graphlist.get(graphUserPosition);
				final Map<String, String> paramMap = SortableHelper.getSortParam(sortType, null);
				// MORE_LOADING at the last row's position appends the result. loadBothContent
				// false skips the recommend fetch.
				loadItem(LoadingType.MORE_LOADING, graphUserPosition, SortableHelper.getCompareParam(sortType, graphUser, paramMap), false);
			}
		}

		@Override
		public void onEmptyList() {
		}
	};

	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // List positions count the header views first. For example, with two header views,
            // position 2 is row 0 of the container.
            int currentPosition = position - listView.getHeaderViewsCount();
            // Taps on header or footer positions fall outside this range and are ignored.
            if (0 <= currentPosition && currentListContainer.size() > currentPosition) {
                final GraphUser current = currentListContainer.list.get(currentPosition);
                Base.LOG.debug("currentPosition = " + currentPosition + ", current.itemType = " + current.itemType);
                if (null != current) {
                	NStatHelper.sendEvent(areaCode, "userthumbnail");
                	MyFrameFragmentActivity.startActivity(getActivity(), current.userHash, current.userNick,
                			current.coverSkinType, current.coverHomeSkinType);
                }
            }
		}
	};

	private final View.OnClickListener onClickRecommendSearch = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			NStatHelper.sendEvent(areaCode, "findfriends");
			SearchFriendFragmentActivity.startActivity(getActivity());
		}
	};

	private final View.OnClickListener onClickRecommendMore = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			NStatHelper.sendEvent(areaCode, "recommenduserlist");
			UserRecommendActivity.startActivity(getActivity(), getCoverSkinType());
		}
	};

	/**
	 * Image and nick views of the four recommend slots, stored as the recommend view's tag.
	 * drawUserRecommend fills them and restore reloads their images.
	 */
	private final static class UserRecommendViewHolder {
		private ImageView[] imageViews = new ImageView[4];
		private TextView[] textViews = new TextView[4];
	}

	private View getRecommendView() {
		// The whole inflated header goes back to the header frame. recommendView keeps only its
		// follow_recommend part, which drawUserRecommend shows or hides.
		final View headerView = getUserRecommendView(getActivity(), listView);
		recommendView = headerView.findViewById(R.id.follow_recommend);
		((TextView)recommendView.findViewById(R.id.follow_recommend_search)).setOnClickListener(onClickRecommendSearch);

		final UserRecommendViewHolder viewHolder = new UserRecommendViewHolder();
		int index = 0;

		// Slots 1 to 4 share one click listener, which reads the UserRecommend from the tapped
		// view's tag. Each image view is also kept in recommendImageViewSet.
		View gridView = recommendView.findViewById(R.id.grid_item_1);
		viewHolder.imageViews[index] = (ImageView)gridView.findViewById(R.id.user_img);
		viewHolder.imageViews[index].setOnClickListener(userRecommendClickListener);
		viewHolder.textViews[index] = (TextView)gridView.findViewById(R.id.user_text);
		viewHolder.textViews[index].setOnClickListener(userRecommendClickListener);
		recommendImageViewSet.add(viewHolder.imageViews[index++]);

		gridView = recommendView.findViewById(R.id.grid_item_2);
		viewHolder.imageViews[index] = (ImageView)gridView.findViewById(R.id.user_img);
		viewHolder.imageViews[index].setOnClickListener(userRecommendClickListener);
		viewHolder.textViews[index] = (TextView)gridView.findViewById(R.id.user_text);
		viewHolder.textViews[index].setOnClickListener(userRecommendClickListener);
		recommendImageViewSet.add(viewHolder.imageViews[index++]);

		gridView = recommendView.findViewById(R.id.grid_item_3);
		viewHolder.imageViews[index] = (ImageView)gridView.findViewById(R.id.user_img);
		viewHolder.imageViews[index].setOnClickListener(userRecommendClickListener);
		viewHolder.textViews[index] = (TextView)gridView.findViewById(R.id.user_text);
		viewHolder.textViews[index].setOnClickListener(userRecommendClickListener);
		recommendImageViewSet.add(viewHolder.imageViews[index++]);

		gridView = recommendView.findViewById(R.id.grid_item_4);
		viewHolder.imageViews[index] = (ImageView)gridView.findViewById(R.id.user_img);
		viewHolder.imageViews[index].setOnClickListener(userRecommendClickListener);
		viewHolder.textViews[index] = (TextView)gridView.findViewById(R.id.user_text);
		viewHolder.textViews[index].setOnClickListener(userRecommendClickListener);
		recommendImageViewSet.add(viewHolder.imageViews[index++]);

		// The fifth grid cell opens the full recommended-user list instead of one user.
		gridView = recommendView.findViewById(R.id.grid_item_5);
		gridView.setOnClickListener(onClickRecommendMore);

		recommendView.setTag(viewHolder);

		return headerView;
	}

	protected View getUserRecommendView(final Context context, final ViewGroup parentView) {
		// Inflated with attachToRoot false: the list supplies layout params, but the view is not
		// added here; the header frame adds it.
		return LayoutInflater.from(context).inflate(R.layout.follow_recommend, parentView, false);
	}

	private View getListTitleView() {
		final View listTitleView = getListTitleView(getActivity(), listView);

		final View sortTypeLayout = listTitleView.findViewById(R.id.follow_sort_type_layout);
		sortTypeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onClickSortType(v);
			}
		});

		sortTypeView = listTitleView.findViewById(R.id.follow_sorttype);
		// This listener consumes every touch on the sort-type view, so the view's own touch
		// handling never runs.
		sortTypeView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return true;
			}
		});

		final TextView typeTextView = (TextView) listTitleView.findViewById(R.id.follow_type_text);
		// The title shows following or follower text. Any other type leaves the layout's own text.
		switch (followActivityType) {
		case FOLLOWER:
			typeTextView.setText(R.string.follower);
			break;
		case FOLLOWING:
			typeTextView.setText(R.string.following);
			break;
		default:
			break;
		}

		sortTypeTextView = (TextView) listTitleView.findViewById(R.id.follow_sort_type);
		setSortTypeTextView(sortType);

		return listTitleView;
	}

	protected View getListTitleView(final Context context, final ViewGroup parentView) {
		return LayoutInflater.from(context).inflate(R.layout.follow_list_title, parentView, false);
	}

	private void setSortTypeTextView(final SortableHelper.SortType newSortType) {
		// Only a real change saves the new sort, passes it to the adapter and reloads the whole
		// list from row 0 without recommendations. The label is refreshed in every case.
		if (sortType != newSortType) {
			sortType = newSortType;
			if (null != adapter) {
				adapter.setSortType(newSortType);
			}

			PreferencesUtils.setValue(getActivity(), "sortType", "follow_" + followActivityType.name(), newSortType.index);
			final Map<String, String> paramMap = SortableHelper.getSortParam(newSortType, null);
			loadItem(LoadingType.ENTIRE_LOADING, 0, paramMap, false);
		}

		updateSortTypeText();
	}

	private void updateSortTypeText() {
		sortTypeTextView.setText(getString(sortType.textResId));
	}

	/**
	 * Full reload used on initialize, which loads the header values. refreshLoading does the same
	 * reload but refreshes them instead.
	 */
	private void entireLoading() {
		entireLoading(null);
		headerFrame.loadHeaderValues();
	}

	private void refreshLoading() {
		entireLoading(null);
		headerFrame.refreshHeaderValues();
	}

	private void entireLoading(final Map<String, String> sourceParamMap) {
		// Sort parameters are added to the caller's map, or to a new one when null.
		// loadBothContent true lets the logged-in user's load fetch recommendations first.
		final Map<String, String> paramMap = SortableHelper.getSortParam(sortType, sourceParamMap);
		loadItem(LoadingType.ENTIRE_LOADING, 0, paramMap, true);
	}

	protected void loadItemInCachePriority() {
		// With no cache to read, the latch opens at once, so network tasks do not wait.
		if (false == cacheTarget) {
			latch.countDown();
			return;
		}

		DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
			private ListContainer<GraphUser> cachedListContainer;
			private boolean hasCachedList;
			private boolean hasRecommendList;

			@Override
			protected boolean executeDbWork() {
				// The recommend container is filled here on the worker; the user list is only held
				// until onSucceeded copies it on the UI side.
				recommendListContainer.copy(loadRecomItemInCachePriority());
				cachedListContainer = loadUserItemInCachePriority();
				hasCachedList = (null != cachedListContainer && 0 < cachedListContainer.size());
				hasRecommendList = (null != recommendListContainer && 0 < recommendListContainer.size());
				return hasCachedList || hasRecommendList;
			}

			@Override
			protected void onSucceeded() {
				if (true == hasCachedList) {
					setUserItemInCachePriority(cachedListContainer);
				}
				if (true == hasRecommendList) {
					drawUserRecommend();
				}

				adapter.notifyDataSetChanged();
				listView.notifyShowListCompleted();

				// Passes whether the list is still empty, so the empty-follow message shows when
				// the cache left no rows.
				final boolean empty = currentListContainer.size() == 0 ? true : false;
				ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_FOLLOW, new CharSequence[]{followEmptyMessage}, null, null, empty, true);

				// Opened only after the cached rows are drawn, so waiting network tasks deliver
				// their results afterwards.
				latch.countDown();
			}

			@Override
			protected void onFailed() {
				latch.countDown();
			}

			private ListContainer<GraphUser> loadUserItemInCachePriority() {
				return (ListContainer<GraphUser>) getCacheProxy().getFromCache(cacheCategory, cacheKey);
			}

			private ListContainer<UserRecommend> loadRecomItemInCachePriority() {
				ListContainer<UserRecommend> container = null;
				// Recommendations are read from cache only for the logged-in user; otherwise null
				// is returned.
				if (LoginFacade.isLoginedUser(userHash)) {
					container = (ListContainer<UserRecommend>) getCacheProxy().getFromCache(recommendCacheCategory, recommendCacheKey);
				}
	
				return container;
			}

			private void setUserItemInCachePriority(ListContainer<GraphUser> cachedListContainer) {
				if (null != cachedListContainer && 0 < cachedListContainer.size()) {
					currentListContainer.copy(cachedListContainer);
					listView.setLoadingFooterView(currentListContainer.hasNext);
					adapter.notifyDataSetChanged();
					listView.notifyShowListCompleted();

					// The sort selector is visible only when there are rows to sort.
					if (sortTypeView.getVisibility() != View.VISIBLE) {
						sortTypeView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sortTypeView.getVisibility() != View.GONE) {
						sortTypeView.setVisibility(View.GONE);
					}
				}
			}
		};

		dbTask.execute();
	}

	private void loadItem(final LoadingType loadingType, final int position, final Map<String, String> paramMap, final boolean loadBothContent) {
		// The full loading view appears only over an empty list; a non-empty list keeps its rows
		// while loading.
		if (currentListContainer.size() == 0) {
			ExceptionViewHelper.showLoadingView(listView);
		}

		// Recommendations load only when requested and only for the logged-in user. Their task
		// then starts the user-list load, so the two arrive one after the other.
		if (true == loadBothContent && true == LoginFacade.isLoginedUser(userHash)) {
			loadRecommendItem(loadingType, position, paramMap);
		} else {
			loadUserItem(loadingType, position, paramMap);
		}
	}

	private void loadUserItem(final LoadingType loadingType, final int position, final Map<String, String> paramMap) {
		// A request made while userTask runs is dropped, not queued.
		if (null == userTask) {
			userTask = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
				private ListContainer<GraphUser> lastListContainer;

				@Override
				public boolean executeExceptionSafely() {
					final UserProfileAPI api = new UserProfileAPI();
					try {
						// The FOLLOWING type calls getFolloweeList and the other type calls
						// getFollowerList.
						if (FollowType.FOLLOWING.ordinal() == followActivityType.ordinal()) {
							lastListContainer = api.getFolloweeList(userHash, paramMap, listSize);
						} else {
							lastListContainer = api.getFollowerList(userHash, paramMap, listSize);
						}
					} finally {
						// The wait sits in finally, so even a failed request waits for the cache
						// step. This keeps the cached draw ahead of the network result.
						LatchHelper.awaitSafely(latch);
					}

					// Profile images of the new rows are prefetched on the worker before the
					// result is shown.
					populateBackgroundImageDownload(lastListContainer);
					return true;
				}

				@Override
				public void onResult(final boolean result, final Exception e) {
					// Cleared before the attachment check, so a later request can start even if
					// this result is discarded.
					userTask = null;

					// Once the fragment is detached, no view is touched.
					if (!isAdded()) {
						return;
					}

					// Ends the matching refresh indicator. Every other loading type, such as
					// ENTIRE_LOADING or REPLACE_LOADING, ends both.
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
						// Only a non-empty result marks the list for the cache write on stop.
						if (0 < lastListContainer.size()) {
							modified = true;
						}

						switch (loadingType) {
						case REPLACE_LOADING:
							// The first visible child's top offset is taken before the data
							// changes. The list is then scrolled to the returned selection with
							// that offset, so the visible rows stay in place.
							final View firstView = listView.getChildAt(0);
							final int topOffset = (null == firstView ? 0 : firstView.getTop());

							final int selectionPosition = RefreshableListHelper.reflectResult(
									loadingType, listView, currentListContainer, lastListContainer, null, 0);

							adapter.notifyDataSetChanged();

							if (loadingType == LoadingType.REPLACE_LOADING) {
								listView.setSelectionFromTop(selectionPosition, topOffset);
							}
							break;
						default:
							// Other types merge at the given position: 0 for full loads and the
							// last row for MORE_LOADING.
							RefreshableListHelper.reflectResult(
									loadingType, listView, currentListContainer, lastListContainer, null, position);

							adapter.notifyDataSetChanged();
							break;
						}

						if (0 < currentListContainer.size()) {
							if (sortTypeView.getVisibility() != View.VISIBLE) {
								sortTypeView.setVisibility(View.VISIBLE);
							}
						} else {
							if (sortTypeView.getVisibility() != View.GONE) {
								sortTypeView.setVisibility(View.GONE);
							}
						}

						// A full load scrolls back to the top.
						if (loadingType == LoadingType.ENTIRE_LOADING) {
							listView.setSmoothSelectionTop();
						}
					} else {
						switch (loadingType) {
						case REFRESH_LOADING:
							// A not-modified refresh keeps the rows and refreshes the region from
							// the position parameter, or from 0 when none was given.
							if (e instanceof NotModifiedException) {
								final int currentPosition = paramMap.containsKey("position") ? Integer.parseInt(paramMap.get("position")) : 0;
								currentListContainer.refreshRegion(currentPosition);
								adapter.notifyDataSetChanged();
							}
							break;
						default:
							break;
						}
					}

					listView.notifyShowListCompleted();

					// The error or empty view receives the exception, if any, and whether the list
					// is empty.
					final boolean empty = currentListContainer.size() == 0 ? true : false;
					ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_FOLLOW, new CharSequence[]{followEmptyMessage}, null, e, empty, true);
				}
			}, (0 < currentListContainer.size()));
			userTask.execute();
		}
	}

	private void loadRecommendItem(final LoadingType loadingType, final int position, final Map<String, String> paramMap) {
		final HandyAsyncTaskRe task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
			private ListContainer<UserRecommend> lastListContainer;

			@Override
			public boolean executeExceptionSafely() {
				final UserProfileAPI api = new UserProfileAPI();
				try {
					// Only full and refresh loads fetch recommendations. Other types return false
					// and keep the current ones.
					if (LoadingType.ENTIRE_LOADING == loadingType || LoadingType.REFRESH_LOADING == loadingType) {
						lastListContainer = api.getRecommendUserList(0, null, listSize);
						return true;
					}
				} finally {
					// Waits on the latch like the user task, so cached recommendations are drawn
					// first.
					LatchHelper.awaitSafely(latch);
				}
				return false;
			}

			@Override
			public void onResult(final boolean result, final Exception e) {
				if (!isAdded()) {
					return;
				}

				if (result) {
					if (0 < lastListContainer.size()) {
						recommendModified = true;
					}

					// A failed fetch leaves the container unchanged, and the grid is drawn from it
					// either way.
					recommendListContainer.copy(lastListContainer);
				}

				drawUserRecommend();
				adapter.notifyDataSetChanged();
				listView.notifyShowListCompleted();

				// Unless the fragment was detached, the user list starts only after the recommend
				// step ends, whether it succeeded or not.
				loadUserItem(loadingType, position, paramMap);
			}
		});
		task.execute();
	}

	protected void drawUserRecommend() {
		// With no recommendations the grid is hidden; otherwise all four slots are filled.
		if (null != recommendListContainer && 0 < recommendListContainer.list.size()) {
			final int recommendListSize = recommendListContainer.size();
			final int[] recommendPosition = new int[4];
			Arrays.fill(recommendPosition, -1);
			final Random random = new SecureRandom();
			// pick distinct random positions; repeats are allowed once the list has no unused entry left
			for (int i = 0; i < recommendPosition.length; i++) {
				// For example, with 2 recommendations: slot 0 draws 1. A draw of 1 for slot 1 is
				// retried until 0 comes. Slots 2 and 3 then take any draw, because i is no longer
				// below the size.
				final int selectedIndex = random.nextInt(recommendListSize);

				for (int j = 0; j < recommendPosition.length; j++) {
					// The match test comes before the last-slot test, so a draw equal to slot 3 is
					// also rejected. Unfilled slots hold -1, which no draw equals.
					if (i < recommendListSize && recommendPosition[j] == selectedIndex) {
						--i;
						break;
					} else if (j == (recommendPosition.length - 1)) {
						recommendPosition[i] = selectedIndex;
						break;
					}
				}
			}

			// Each slot's views get the UserRecommend as their tag, later read by the click
			// listener and by restore.
			final UserRecommendViewHolder viewHolder = (UserRecommendViewHolder) recommendView.getTag();
			for (int i = 0; i < recommendPosition.length; i++) {
				final UserRecommend userRecommend = recommendListContainer.get(recommendPosition[i]);

				final ImageView imageView = viewHolder.imageViews[i];
				imageView.setTag(userRecommend);
				ImageFactory.loadImageSmall(hashCode(), userRecommend.getInitUserProfileUrlFit(imageRawSize), imageView, recommendProfileImageLoadListener);

				final TextView textView = viewHolder.textViews[i];
				textView.setTag(userRecommend);
				textView.setText(userRecommend.userNick);
			}

			if (recommendView.getVisibility() != View.VISIBLE) {
				recommendView.setVisibility(View.VISIBLE);
			}
		} else {
			if (recommendView.getVisibility() != View.GONE) {
				recommendView.setVisibility(View.GONE);
			}
		}
	}

	private void populateBackgroundImageDownload(final ListContainer<GraphUser> listContainer) {
		// Runs on the worker thread and starts a small-image download for each row's profile URL
		// at imageRawSize.
		if (null != listContainer) {
			for (BaseUser item : listContainer.list) {
				ImageFactory.backgourndDownloadSmall(hashCode(), item.getInitUserProfileUrlFit(imageRawSize), null);
			}
		}
	}

	private final View.OnClickListener userRecommendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			NStatHelper.sendEvent(areaCode, "recommenduserthumbnail");
			// The tag was set in drawUserRecommend. The profile opens for a result, so a follow
			// change there sets needRefresh.
			final UserRecommend userRecommend = (UserRecommend) v.getTag();
			MyFrameFragmentActivity.startActivityForResult(getActivity(), Base.REQ_CODE_FOLLOW_RECOMMEND
					, userRecommend.userHash, userRecommend.userNick
					, MyFrameFragmentActivity.TabType.PHOTO, userRecommend.coverSkinType
					, userRecommend.coverHomeSkinType);
		}
	};

	@Override
	protected void restore() {
		// Reloads the recommend images released in releaseBitmap, using each view's tagged user.
		// Views never filled have no tag and are skipped.
		for (ImageView imageView : recommendImageViewSet) {
			Object tagObject = imageView.getTag();
			if (null != tagObject && tagObject instanceof UserRecommend) {
				final UserRecommend userRecommend = (UserRecommend) tagObject;
				ImageFactory.loadImageSmall(hashCode(), userRecommend.getInitUserProfileUrlFit(imageRawSize), imageView, recommendProfileImageLoadListener);
			}
		}

		headerFrame.restoreBitmap();

		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	private void releaseBitmap() {
		for (ImageView imageView : recommendImageViewSet) {
			ImageFactory.releaseSmall(imageView);
		}

		if (null != headerFrame) {
			headerFrame.releaseBitmap();
		}
	}

	/**
	 * Chooses between the following and follower lists. The choice is tested by identity or
	 * ordinal, and its name goes into the sort preference key.
	 */
	public enum FollowType {
		FOLLOWING(0), FOLLOWER(1), 
		;

		int type;
		private FollowType(final int type) {
			this.type = type;
		}
	}

	public String getCoverSkinType() {
		String coverSkinType = null;
		// Only a MyHeaderFrame can supply the profile from memory. Otherwise, or when no profile
		// is loaded, null is returned and passed on to the recommend list screen.
		if (headerFrame instanceof MyHeaderFrame) {
			final UserProfile userProfile = ((MyHeaderFrame)headerFrame).loadHeaderValuesFromMemory();
			if (null != userProfile) {
				coverSkinType = userProfile.coverSkinType;
			}
		}

		return coverSkinType;
	}
}
