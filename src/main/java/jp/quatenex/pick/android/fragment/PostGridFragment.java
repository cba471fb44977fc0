/*
 * Shows a grid of posts for one list type (optionally narrowed to a user or a tag), fed by paged
 * network loads, a disk cache and several ways of reloading. onCreate reads the arguments, builds
 * the header frame and decides the cache key, and onInitialize then sets up the list and starts a
 * cache read and a network load together. Each network load runs on a background task and waits on
 * a shared latch until the cache read has finished, so cached items are in place before any server
 * result is merged. All loads share currentListContainer, whose backing list is also the adapter's
 * data. At most one load runs at a time, because a new one is refused while currentLoadListTask is
 * set. onStop writes a trimmed snapshot of the list and scroll position back to the cache.
 */
package jp.quatenex.pick.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.InstanceStorable;
import jp.quatenex.pick.android.activity.MoveTopReserver;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.adapter.PostGridAdapter;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.helper.UploadHeaderHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.cache.CacheChecker;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.frame.EmptyProfileFrame;
import jp.quatenex.pick.android.helper.frame.HeaderFrame;
import jp.quatenex.pick.android.helper.frame.HeaderFrameFactory;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.helper.list.PostListHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class PostGridFragment extends BaseFragment {

	/**
	 * Page size used for every request; only MORE_LOADING can add to it, to fill out the last grid
	 * row.
	 */
	private final int ITEM_LIST_SIZE = ListViewHelper.getGirdItemSize();
	/**
	 * Most items kept when the list is saved to the cache in onStop; the snapshot is trimmed to
	 * this count before being queued.
	 */
	private static final int CACHE_LIST_SIZE = 99;

	/**
	 * Shared with the adapter through its list field and registered with ListContainerSyncManager,
	 * so changes here are what the grid draws.
	 */
	private final ListContainer<SimplePost> currentListContainer = new ListContainer<SimplePost>(3);
	/**
	 * Entity tags from earlier responses, handed to PostAPI on refresh and auto loads so that an
	 * unchanged list can come back as NotModifiedException instead of a full body.
	 */
	private final HashMap<String, String> etagMap = new HashMap<String, String>();

	private HeaderFrame headerFrame;
	private PostGridAdapter adapter;

	private ListType listType;
	private String userHash;
	private String userNick;
	private Tag tag;
	protected String areaCode = "hpc_hot";

	private String homeSkinType;
	private String homeSkinBorderType;
	private String homeSkinTransparency;
	private String homeSkinBGImageUrl;

	private CacheProxy.Category cacheCategory;
	private String cacheKey;

	private UploadHeaderHelper uploadHeaderHelper = new UploadHeaderHelper();
	/**
	 * Non-null while a load task is running; loadList returns at once while it is set, and
	 * onResult clears it before doing anything else.
	 */
	private HandyAsyncTaskRe currentLoadListTask = null;
	private static final int UPLOAD_REACT_COMPLETE_ALL_DELAY = 100;

	/**
	 * onInitialize전에 Cache를 읽어들이기 위하여 countDown되는 Latch
	 * */
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Cleared by initCache for lists that must not read or write the cache.
	 */
	private boolean cacheTarget = true; // 캐시 프로세스가 적용된되는 List인가
	/**
	 * Blocks a second folded-section load until the first one's result has been handled.
	 */
	private boolean nowFoldedLoading = false;
	/**
	 * Set when every background upload completes and consumed by the next load result, which then
	 * lets the upload header react once.
	 */
	private boolean needReactCompleteAll = false;

	// move top시에 초기 위치 인덱스
	private int initialBeforePosition = 0;
	/**
	 * Together with initialBeforePosition, recorded in onResume and compared in resultSuccess with
	 * the position just before a result is merged.
	 */
	private int initialYPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		initParam(args);

		setContentView(HeaderFrameFactory.getLayoutResId(listType, R.layout.post_main_list));

		headerFrame = HeaderFrameFactory.createHeaderFrameHelper((BaseFragmentActivity) getActivity(), hashCode(), listType, userHash, userNick,
				tag);

		// 선택가능한 프레임존재시
		int frameIndex = args.getInt("selected_frame_idx", -1);
		// An index of -1, the default when the argument is missing, means no frame is preselected.
		if (-1 != frameIndex) {
			headerFrame.initSelectedFrame(frameIndex);
		}

		// 전체 및 피드는 상-하위 2개의 영역코드가 있음
		areaCode = listType.nclickAreaCode;
		// The second area code applies only when a "my" list is viewed by the logged-in owner of
		// userHash.
		if (listType.isMyContainer() && LoginFacade.isLoginedUser(userHash)) {
			areaCode = listType.nclickMyAreaCode;
		}

		// Runs after headerFrame exists, because initCache's decision depends on the header
		// frame's type.
		initCache();
	}

	/**
	 * Fills in defaults for missing arguments: the hot-pick list type, the logged-in user when
	 * neither hash nor nick is given, and an empty Tag when no Tag was passed.
	 */
	private void initParam(Bundle args) {
		listType = (ListType) args.getSerializable("listType");
		if (null == listType) {
			listType = ListType.ALL_IMAGE_HOT_PICK;
		}

		homeSkinType = args.getString("homeSkinType");

		userHash = args.getString("userhash");
		userNick = args.getString("usernick");
		if (true == StringUtils.isEmpty(userHash) && true == StringUtils.isEmpty(userNick)) {
			userHash = UserProfileHelper.getUserHash();
			userNick = UserProfileHelper.getUserNick();
		}

		Serializable tagObj = args.getSerializable("tagModel");
		if (tagObj instanceof Tag) {
			tag = (Tag) tagObj;
		} else {
			tag = new Tag();
		}
	}

	@Override
	public void onInitialize() {
		super.onInitialize();
		initList();
		headerFrame.callOnInitialize();

		// Header values and the list are both read from the cache first; refreshLoading(false)
		// then asks the server for fresh data.
		headerFrame.loadHeaderValuesInCache();
		loadListInCachePriority();
		reloadHomeSkin(homeSkinType, null, null, null); // screen 생성시 값설정을 위하여
														// skintype은 생성자의 값을 이용함

		refreshLoading(false);
	}

	/**
	 * Chooses between keeping the list and reloading it. When the header frame reports a
	 * pull-style selection, lists other than "my" lists jump to the top and run a normal refresh,
	 * and "my" lists restore their saved scroll position. Every other path, including that "my"
	 * list case, falls through to autoLoading.
	 */
	private void reload() {
		if (true == headerFrame.pullIsSelectByHeaderFrame()) {
			// 새로고침까지 여부는 headerframe에서 onSelected로 판단해서 함

			if (true != listType.isMyContainer()) {
				listView.setSelectionTop();
				refreshLoading(false);
				return;
				// 자동 새로고침 하지 않음
			}

			// 마이링크일 경우 이전 스크롤 위치 이동. 단 포스트 상세보기 갔다가 돌아온 경우만 가능하게
			Activity activity = getActivity();
			if (activity instanceof InstanceStorable) {
				ListViewHelper.loadTopPosition((InstanceStorable) activity, listView); // 기존위치로
	        }
		}
		autoLoading(); // 그 외에는 무조건 자동 새로고침
	}

	@Override
	public void onResume() {
		super.onResume();
		// reload runs before the skin and header calls below; its load result arrives later on the
		// task's callback.
		reload();

		reloadHomeSkin(null, null, null, null); // 현재 DB값을 반영하기 위하여

		/**
		 * 컨테이너는 해당 함수를 가지지 않으므로 getNullableBean을 해야함
		 * 
		 * MoveTopReserver 형 변수가 있는지 체크하여 있으면 리스트 로딩된 뒤에 리스트도 움직이도록 예약을 걸어놓음
		 * */
		if (container.getNullableBean(MoveTopReserver.class) != null && container.getNullableBean(MoveTopReserver.class).popReservation()) {
			// The list is tagged here and read back through PostListHelper.hasMoveTopFlag, which
			// makes the next load result scroll to the top and skips restoring the cached scroll
			// position.
			listView.setTag(R.id.move_top_tag, true);
		}

		if (true == listType.isBackgroundUploadRelated()) {
			uploadHeaderHelper.callOnResume();
		}
		
		TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, listType);
		headerFrame.callOnResume();

		// 화면에 남아있는 상태에서 다른 계정으로 로그인시 대응
		// 사용 불가능한 계정이면 여기서 처리하고 끝냄
		if (getActivity() instanceof MyFrameFragmentActivity) {
			MyFrameFragmentActivity myFrameFragmentActivity = ((MyFrameFragmentActivity) getActivity());
			if (false == myFrameFragmentActivity.isAvailableUser()) {
				ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EXCEPTION_NOTEXISTS);
				return;
			}
		}
		
		// 본 초기값은 beginSelectedPostId에 의한 자동선택 전에만 유효.. 추후 수정 필요
		initialBeforePosition = listView.getFirstVisiblePositionWithoutOverHeader();
		View view = listView.getChildAt(0);
		initialYPosition = view == null ? 0 : view.getTop();
		
		if (listType.isFriendsList()) {
			ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
			if (toolTipHelper.triggerToolTip(ToolTipHelper.ToolTipType.SOCIAL_SEARCH)) {
				toolTipHelper.showToolTip(getActivity(), ToolTipHelper.ToolTipType.SOCIAL_SEARCH, 250); // 딜레이가 조금 있어야 잘 보임
			}
		}
	}

	@Override
	public void onSelected(BaseFragment.SelectedType selectedType) {
		super.onSelected(selectedType);
		// Each reselection resets the container's count of clicks on folded items.
		currentListContainer.initFoldedItemClickCount();

		switch (selectedType) {
		case GNB:
			if (true == listType.isMyContainer()) {
				if (null != listView) {
					listView.setSelectionTop();
				}
				// Reselecting a "my" list from the GNB also returns the cover image to index 0.
				if (headerFrame instanceof MyHeaderFrame) {
					((MyHeaderFrame) headerFrame).selectCoverImage(0);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause() {
		// 마이링크일 경우 스크롤 위치 저장해 놓음
		if (true == listType.isMyContainer()) {
			Activity activity = getActivity();
			if (activity instanceof InstanceStorable) {
				ListViewHelper.saveTopPosition((InstanceStorable) activity, listView); // 현재
				// 위치
			}
        }
		headerFrame.callOnPause();
		super.onPause();
	}
	
	@Override
	protected void restore() {
		if (null != headerFrame) {
			headerFrame.restoreBitmap();
		}

		if (null != adapter) {
			adapter.restoreBitmap();
		}
	}

	@Override
	protected void release() {
		if (null != headerFrame) {
			headerFrame.releaseBitmap();
		}

		// background에 bitmap이 남아있으면 clear해줌
		if (null != listView) {
			// Only user background skins load a bitmap into the list background, so only those are
			// recycled here.
			if (true == SkinType.isUserBackgroundSkinType(homeSkinType)) {

				Drawable drawable = listView.getBackground();
				if (null == drawable) {
					return;
				}

				// The background is detached and its URL tag cleared before the bitmap is
				// recycled, so the view no longer points at a recycled bitmap.
				listView.setBackgroundDrawable(null);
				listView.setTag(R.id.tag_image_url, null);

				if (drawable instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) drawable;
					Bitmap bm = bd.getBitmap();
					if (bm != null && false == bm.isRecycled()) {
						bm.recycle();
					}
				}
			}
		}

		super.release();
	}

	@Override
	public void onStop() {
		if (listType.isFriendsList()) {
			ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
			toolTipHelper.hideToolTip(ToolTipHelper.ToolTipType.SOCIAL_SEARCH);
		}

		if (true == listType.isBackgroundUploadRelated()) {
			uploadHeaderHelper.callOnStop();
		}
		// The snapshot is taken when the handler runs this posted task, not at the moment onStop
		// is called.
		handler.post(new Runnable() { // 명시적으로 Handler메모리를 해제하는 것을 가정하에서 사용하자
                    public void run() {
                        // 캐시 프로세스가 설정된 List는 stop과 동시에 저장할 수 있게 함
                        if (true == cacheTarget && null != listView) {
                            // A separate container is filled so that the truncation below trims
                            // the copy and leaves the live list intact.
                            ListContainer<SimplePost> toCacheList = new ListContainer<SimplePost>();

                            toCacheList.itemsPerRow = currentListContainer.itemsPerRow;
                            toCacheList.hasNext = currentListContainer.hasNext;
                            toCacheList.totalCount = currentListContainer.totalCount;
                            toCacheList.itemFactory = currentListContainer.itemFactory;
                            toCacheList.list.addAll(currentListContainer.list);

                            View v = listView.getChildAt(0);
                            int yPosition = (v == null) ? 0 : (v.getTop());
                            int beforePosition = listView.getFirstVisiblePosition();
                            // Stores the scroll position with the cached copy;
                            // loadListInCachePriority restores it through position and yPosition.
                            toCacheList.setListViewPostion(beforePosition, yPosition, CACHE_LIST_SIZE); // Grid일 경우
                            // 후반부만 짜른다

                            getCacheProxy().putInQueue(cacheCategory, cacheKey, ListContainerSyncManager.truncateListAndModifyFoldedCount(toCacheList, CACHE_LIST_SIZE));
                        }
                    }
                });

		if (null != adapter) {
			// Preloading is triggered from scroll events, so it is stopped along with the screen.
			adapter.cancelPreloading();  // adapter는 스크롤 리스너 수준의 preloader임
        }
		if (null != headerFrame) {
            // 프로필 헤더 값 캐쉬에 저장 (ex: 코버)
            headerFrame.saveHeaderValuesInCache();
        }
        super.onStop();
	}

	@Override
	public void onDestroy() {
		// Unregisters this fragment so that later sync updates no longer reach its container.
		ListContainerSyncManager.unregisterListContainer(this);

		// 화면 종료 시 Etag 정보를 비움
		if (false == etagMap.isEmpty()) {
			etagMap.clear();
		}

		super.onDestroy();
	}

	@Override
	public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
		return onActivityCallbackListener;
	}

	private void initCache() {
		cacheCategory = listType.getCacheCategory();
		// Caching is turned off for a "my" list whose owner is not the logged-in user, and for any
		// header frame that is not an EmptyProfileFrame.
		if ((true == listType.isMyContainer() && false == LoginFacade.isLoginedUser(userHash))
				|| true == !(headerFrame instanceof EmptyProfileFrame)) {

			cacheTarget = false;
		} else {
			// Key layout is optional "<loggedInHash>_", then the list type name in lower case,
			// then "_<tagId>" when tagId is positive; for example hash abc, type
			// ALL_IMAGE_HOT_PICK and tag 12 give abc_all_image_hot_pick_12.
			StringBuilder builder = new StringBuilder();
			if (true == LoginFacade.isLogined()) {
				builder.append(LoginFacade.getUserHash() + "_");
			}
			builder.append(listType.name().toLowerCase(Locale.US));

			if (0 < tag.tagId) {
				builder.append("_" + tag.tagId);
			}
			cacheKey = builder.toString();
		}
	}

	protected void initList() {
		listView = RefreshableListHelper.getRefreshableListView(this);
		listView.setFastScrollEnabled(true);
		listView.setOnRefreshListener(onRefreshListener);
		listView.setOnItemClickListener(onItemClickListener);

		// The adapter receives the container's own list, so every merge into currentListContainer
		// only needs notifyDataSetChanged to show up.
		adapter = new PostGridAdapter(getActivity(), hashCode(), currentListContainer.list, listType, userHash);
		adapter.setOnPostListener(onPostListener);
		adapter.setAreaCode(areaCode);
		adapter.initPreloading(listView);
		currentListContainer.setItemFactory(new ItemFactory.SimplePostFactory());

		// Registration needs listType and tagId so ListContainerSyncManager can match this
		// container to changes made from other screens.
		ListContainerSyncManager.registerListContainer(this, listType, currentListContainer, tag.tagId);

		listView.setDivider(null);
		listView.addOnScrollListenerEx(onScrollListener);

		FragmentActivity activity = getActivity();
		if (activity != null) {
			if (true == listType.isBackgroundUploadRelated()) {
				LinearLayout uploadHeader = uploadHeaderHelper.initUploadHeaderLayout(activity);

				uploadHeaderHelper.setUploadHeaderListener(new UploadHeaderHelper.UploadHeaderListener() {

					@Override
					public void layoutInflateComplete() {
						// Once the upload header has inflated, the list is marked shown unless its
						// inner progress view is still up.
						if (false == listView.isShowInnerProgress()) {
							listView.notifyShowListCompleted();
						}
					}

					@Override
					public void uploadCompleteAll() {
						needReactCompleteAll = true;

						int topPosition = listView.getFirstVisiblePosition();
						// When the user is scrolled below the overscroll headers plus one row, an
						// auto load keeps the position; nearer the top a full refresh also reloads
						// the header.
						if (topPosition >= listView.getOverscrollHeaderCount() + 1) {
							autoLoading();

						} else {
							refreshLoading(false);
						}
					}

				});

				listView.addHeaderView(uploadHeader);
			}
		}

		// Header views must be added before the adapter is attached, which headerFrame.addHeader
		// does with the adapter passed in.
		headerFrame.addHeader(listView, adapter);
	}

	/**
	 * Loads the posts hidden behind a folded placeholder at the clicked item index. It walks back
	 * from that index to the nearest item with a non-zero id and loads everything after that id;
	 * when every earlier item has id 0 it loads from id 0.
	 */
	private void loadFolded(int currentPosition) {
		SimplePost current = currentListContainer.get(currentPosition);
		switch (current.itemType) {
		case GENERAL:
		case FOLDED:
		case FOLDED_LOADING:
		case FOLDED_PADDING:
		case EMPTY_HEAD:
		case EMPTY:
		case DELETED:
			SimplePost lastItem;
			boolean lastLoaded = false;

			for (int i = currentPosition; i >= 0; i--) {
				lastItem = this.currentListContainer.get(i);
				// On the first pass a clicked FOLDED item switches to FOLDED_LOADING, so the grid
				// shows it as loading while the request runs.
				if (ItemType.FOLDED == current.itemType) {
					current.itemType = ItemType.FOLDED_LOADING;
					adapter.notifyDataSetChanged();
				}

				long lastId = lastItem.getId();
				// Items with id 0 are skipped, so the anchor is the closest earlier item with a
				// real id.
				if (0L == lastId) {
					continue;
				}

				lastLoaded = true;
				loadList(LoadingType.FOLDED_LOADING, currentPosition, lastId);

				break;

			}
			if (false == lastLoaded) {
				loadList(LoadingType.FOLDED_LOADING, currentPosition, 0L); // 기존의
																			// 모든게
																			// 접혀있는
																			// 경우
			}
			break;
		default:
			break;
		}
	}

	/**
	 * With headerRefresh true the header is fetched again, and with false it may come from stored
	 * values. An empty list shows the loading view and needs a first page, requested as
	 * AUTO_LOADING for an EmptyProfileFrame and as ENTIRE_LOADING for any other frame. A non-empty
	 * list gets a REFRESH_LOADING.
	 */
	private void refreshLoading(boolean headerRefresh) {
		if (true == listType.isBackgroundUploadRelated()) {
			uploadHeaderHelper.refresh();
		}
		if (true == headerRefresh) {
			headerFrame.refreshHeaderValues();
		} else {
			headerFrame.loadHeaderValues();
		}

		if (currentListContainer.size() == 0) {
			ExceptionViewHelper.showLoadingView(listView);
			if (headerFrame instanceof EmptyProfileFrame) {
				loadList(LoadingType.AUTO_LOADING);
			} else {
				loadList(LoadingType.ENTIRE_LOADING);
			}
		} else {
			loadList(LoadingType.REFRESH_LOADING);
		}
	}

	/**
	 * Unlike refreshLoading, the list load is always AUTO_LOADING and the header reload comes
	 * after it.
	 */
	private void autoLoading() {
		if (currentListContainer.size() == 0) {
			ExceptionViewHelper.showLoadingView(listView);
		}
		loadList(LoadingType.AUTO_LOADING);
		headerFrame.loadHeaderValues();
	}

	// 캐시가 필요없는 Tab일경우에도 onInitialize는 Cache로딩 여부와 관계없이 동시 동작함
	protected void loadListInCachePriority() {
		// Every branch counts the latch down once, either after the database read succeeds or
		// fails or immediately when the cache is skipped, so loads waiting in getPostList are
		// never blocked indefinitely.
		if (true == cacheTarget && false == new CacheChecker(getActivity()).isTimeToClear()) {
			DatabaseAsyncTaskRe readTask = new DatabaseAsyncTaskRe() {
				ListContainer<SimplePost> cachedListContainer;

				@SuppressWarnings("unchecked")
				@Override
				protected boolean executeDbWork() {
					// Runs off the UI thread; an empty cached container counts as failure, so
					// onFailed handles that case.
					cachedListContainer = (ListContainer<SimplePost>) getCacheProxy().getFromCache(cacheCategory, cacheKey);
					return null != cachedListContainer && 0 < cachedListContainer.size();
				}

				@Override
				protected void onSucceeded() {
					// The cached list is applied only if no server result has filled the container
					// yet; exceptions during the copy are swallowed and the list stays as it was.
					if (0 == currentListContainer.size()) {
						try {
							currentListContainer.copy(cachedListContainer);

							listView.setLoadingFooterView(currentListContainer.hasNext);
							adapter.notifyDataSetChanged();
							listView.notifyShowListCompleted();

							setSelection();
						} catch (Exception e) {

						}
					}
					// With false, a preselected post id that is not found in the cached items is
					// kept so the next network result can try again.
					beginSelectPostId(false);

					// The empty-post view is shown only when the container is still empty after
					// the cache copy.
					ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_POST, null, 0 == currentListContainer.size() ? true
							: false);

					latch.countDown();
				}

				@Override
				protected void onFailed() {
					latch.countDown();
				}

				// The cached scroll position is restored only when the list has items, no move-top
				// is reserved, and the list is not tag related.
				private void setSelection() {
					// PostPagerFragmentActivity로 부터 move top에 대한 인자값이 있으면 샐행되지 않으며
					// 태그리스트의 경우는 수행되지 않는다.
					if (0 < currentListContainer.size() && (false == PostListHelper.hasMoveTopFlag(listView) && false == listType.isTagRelated())) {
						// The same position is applied again on the next handler turn because a
						// single call does not always take effect.
						listView.setSelectionFromTop(cachedListContainer.position, cachedListContainer.yPosition);
						handler.post(new Runnable() {
							// 한 번에 이동하지 않는 경우가 있어 두 번 설정함
							public void run() {
								listView.setSelectionFromTop(cachedListContainer.position, cachedListContainer.yPosition);
							}
						});
					}
				}

			};
			readTask.execute();
		} else {
			latch.countDown();
		}
	}

	private void loadList(LoadingType loadingType) {
		loadList(loadingType, 0, 0L);
	}

	/**
	 * Starts one background load. position is a container index used by folded loading and
	 * NotModified handling, and lastId is the id after which items are requested; the single-task
	 * guard and the folded flag decide whether the call is dropped.
	 */
	private void loadList(final LoadingType loadingType, final int position, final long lastId) {
		if (null != currentLoadListTask) {
			return;
		}

		if (LoadingType.FOLDED_LOADING == loadingType) {
			if (true == nowFoldedLoading) {
				return;
			}
			nowFoldedLoading = true;
		}

		// The final argument tells ErrorAwareAsyncTask whether the list already has items.
		final HandyAsyncTaskRe task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {

			ListContainer<SimplePost> lastListContainer = null;
			int beforePosition = 0;
			int yPosition = 0;

			@Override
			public boolean executeExceptionSafely() {
				// Runs on the background thread; a null container is treated as failure, and any
				// exception reaches onResult as e.
				lastListContainer = getPostList(loadingType, position, lastId);
				return null != lastListContainer;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				// Cleared first so that the next loadList call, even one made by the callbacks
				// below, is accepted.
				currentLoadListTask = null;

				// 비동기처리이기에 activity가 없을 수 있음
				if (false == isAdded()) {
					// If the fragment has been detached, the stored tags are dropped and the
					// folded flag reset, but nothing touches the views.
					if (null != etagMap) {
						etagMap.clear();
					}

					if (LoadingType.FOLDED_LOADING == loadingType) {
						nowFoldedLoading = false;
					}

					return;
				}

				// The order is fixed: finish the pull or footer indicators, merge or handle
				// failure, then update the empty view and any reserved scroll.
				resultBegin();

				if (true == result) {
					resultSuccess();

				} else {
					resultFailure(e);
				}

				resultEnd(e);
			}

			// Ends whichever refresh indicator this loading type started; for folded loads it also
			// restores the first placeholder that was marked as loading.
			private void resultBegin() {
				checkBackgroundUpload();

				switch (loadingType) {
				case REFRESH_LOADING:
				case AUTO_LOADING:
					listView.onHeaderRefreshComplete();
					break;
				case FOLDED_LOADING:
					nowFoldedLoading = false;
					restoreFoldedLoadingAll(loadingType);
					break;
				case MORE_LOADING:
					listView.onFooterRefreshComplete();
					break;
				default:
					listView.onHeaderRefreshComplete();
					listView.onFooterRefreshComplete();
					break;
				}
			}

			private void resultSuccess() {
				// The position before the merge is saved so the same content can be kept on screen
				// after rows are inserted above it.
				beforePosition = listView.getFirstVisiblePositionWithoutOverHeader();
				View v = listView.getChildAt(0);
				yPosition = (v == null) ? 0 : (v.getTop());
				
				PostListHelper.checkMoveTop(listView, initialBeforePosition - beforePosition, initialYPosition - yPosition);
				
				// Compares the first id of the loaded batch with the first id already shown; a
				// larger new id means newer posts arrived.
				boolean newPostFlag = (currentListContainer.getFirstId() < lastListContainer.getFirstId()) ? true : false; // TODO
																															// 이거 수정하자..
				int upperRowCount = RefreshableListHelper.reflectResult(loadingType, listView, currentListContainer, lastListContainer, null,
						position);

				adapter.notifyDataSetChanged();

				// reflectResult merges the batch and returns how many rows were added above the
				// visible area; for example, with 4 rows before and 2 rows inserted above, the
				// list is set to row 6 at the same y offset.
				final int afterPosition = beforePosition + upperRowCount;

				// New posts are flagged only when the user is no longer at the top, either because
				// rows were pushed in above or because the first visible row is past the headers.
				if (true == newPostFlag && (afterPosition > beforePosition || listView.getFirstVisiblePosition() > listView.getHeaderViewsCount())) {
					MainFrameFragmentActivity.NewPostChecker newPostChecker = getNewPostChecker();
					if (null != newPostChecker) {
						newPostChecker.update(listType, true);
					}
				}

				listView.setSelectionFromTop(afterPosition, yPosition);
				listView.post(new Runnable() {
					// 안움직일 수 있으니 두번 동작시켜보자
					@Override
					public void run() {
						listView.setSelectionFromTop(afterPosition, yPosition);
					}
				});

				adapter.doPreloading();
			}

			private void resultFailure(Exception e) {
				switch (loadingType) {
				case REFRESH_LOADING:
					// A NotModified refresh leaves the items unchanged, but the region at position
					// is still refreshed in the container and redrawn.
					if (e instanceof NotModifiedException) {
						currentListContainer.refreshRegion(position);
						adapter.notifyDataSetChanged();
					}
					break;
				default:
					break;
				}

			}

			private void resultEnd(Exception e) {
				ExceptionViewHelper.ViewType viewType = ExceptionViewHelper.ViewType.EMPTY_POST;
				// The empty view depends on the list kind: picks, friends, or posts for everything
				// else.
				if (listType.isPickList()) {
					viewType = ExceptionViewHelper.ViewType.EMPTY_PICK;
				} else if (listType.isFriendsList()) {
					viewType = ExceptionViewHelper.ViewType.EMPTY_FRIENDS;
				}

				ExceptionViewHelper
						.showError(listView, viewType, e, 0 == currentListContainer.size() ? true : false);

				// This runs after every result, successful or not, so a reserved move-top or
				// preselected post is handled even when the load fails.
				moveTopIfReserved();
			}

			/**
			 * 업로드 상태 체크
			 * */
			private void checkBackgroundUpload() {
				if (true == listType.isBackgroundUploadRelated()) {
					// The flag is consumed here, so reactCompleteAll is scheduled once for each
					// time every upload completed.
					if (true == needReactCompleteAll) {
						needReactCompleteAll = false;

						// The reaction is delayed by UPLOAD_REACT_COMPLETE_ALL_DELAY milliseconds
						// after the load result.
						listView.postDelayed(new Runnable() {

							@Override
							public void run() {
								uploadHeaderHelper.reactCompleteAll();
							}
						}, UPLOAD_REACT_COMPLETE_ALL_DELAY);
					}
				}
			}

		}, currentListContainer.size() > 0);
		// The task is stored before execute, so any loadList call made afterwards sees the guard.
		currentLoadListTask = task;
		task.execute();
	}

	/**
	 * 리스트 불러오기는 자동새로고침/수동새로고침/스크롤접기/스크롤다음/태그로 구성된다.
	 */
	@SuppressWarnings("unchecked")
	protected ListContainer<SimplePost> getPostList(LoadingType loadingType, final int position, final long lastId) {
		PostAPI api = new PostAPI();
		try {
			switch (loadingType) {
			case REFRESH_LOADING:
			case AUTO_LOADING:
				// Only refresh and auto loads send the stored entity tags; paging and folded loads
				// always get a full response.
				api.useEtag(etagMap);
				break;
			default:
				break;
			}

			return api
					.getSimplePostList(listType, userHash, tag.tagId, lastId, getListSizeForLoadItem(loadingType, position));
		} finally {
			// Waits for the cache read even when the request throws, so no result is handed to
			// onResult before the cached list has been applied.
			LatchHelper.awaitSafely(latch);
		}
	}

	/**
	 * Sets only the first placeholder found in the FOLDED_LOADING state back to FOLDED and then
	 * stops; the adapter is notified for every loading type.
	 */
	private void restoreFoldedLoadingAll(LoadingType loadingType) {
		if (loadingType == LoadingType.FOLDED_LOADING) {
			int size = currentListContainer.size();
			for (int i = 0; i < size; i++) {
				if (currentListContainer.get(i).itemType == ItemType.FOLDED_LOADING) {
					currentListContainer.get(i).itemType = ItemType.FOLDED;
					break;
				}
			}
		}

		adapter.notifyDataSetChanged();
	}

	/**
	 * For MORE_LOADING the request is enlarged so the incomplete last row fills up. Trailing empty
	 * cells are left out of the count. With 3 per row and 10 real items, 3 - 10 % 3 = 2 extra
	 * items are requested. With 9 items the result is 3, which is not below itemsPerRow, so
	 * nothing is added.
	 */
	private int getListSizeForLoadItem(LoadingType loadingType, final int position) {
		int listSize = ITEM_LIST_SIZE;

		if (loadingType.ordinal() == LoadingType.MORE_LOADING.ordinal()) {
			int itemsPerRow = currentListContainer.itemsPerRow;
			int currentListSize = currentListContainer.size();
			int bottomEmptyCount = currentListContainer.getStraightEmptyCountBottomUp(currentListSize - 1);
			int alignNeedCount = itemsPerRow - (currentListSize - bottomEmptyCount) % itemsPerRow;

			if (0 < alignNeedCount && alignNeedCount < itemsPerRow) {
				listSize += alignNeedCount; // 아이템을 받기 전에 grid는 isEmpty체크
											// 안한 상태이므로 이전 Row를 정렬해주기 위함
			}
		}

		return listSize;
	}

	protected MainFrameFragmentActivity.NewPostChecker getNewPostChecker() {
		// List types without a checker bean name have no new-post badge, and callers must handle
		// the null.
		return (listType.getNewPostCheckerBeanName() == null) ? null : (MainFrameFragmentActivity.NewPostChecker) container.getBean(listType
				.getNewPostCheckerBeanName());
	}
	
	private void moveTopIfReserved() {
		// When a move-top was reserved, the list scrolls smoothly to the top on the next handler
		// turn and the tag is reset, so this happens once.
		if (PostListHelper.hasMoveTopFlag(listView)) {
			// MoveTop 동작 시
			handler.post(new Runnable() {
				public void run() {
					listView.setSmoothSelectionTop();
				}
			});
			// tag를 초기화 한다.
			listView.setTag(R.id.move_top_tag, false);
		} else {
			// MoveTop 동작이 아닌 재선택을 통해 조회된 경우
			beginSelectPostId(true);
		}
	}
	
	/**
	 *  선택 예약된 포스트가 있으면 해당 위치로 리스트를 이동한다.
	 */
	private void beginSelectPostId(boolean endOfSelect) {
		// Only a TagFrameFragmentActivity host, or no host at all, reads the shared preselected
		// post id.
		Activity activity = getActivity();
		if (activity == null || activity instanceof TagFrameFragmentActivity) {
			long beginSelectPostId = TagFrameFragmentActivity.getSelectedPostId();
			if (0 != beginSelectPostId) {
				int curListContainerSize = currentListContainer.size();
				SimplePost item;
				for (int i = 0; i < curListContainerSize; i++) {
					item = currentListContainer.get(i);
					if (beginSelectPostId == item.postId) {
						TagFrameFragmentActivity.setSelectedPostId(0L);
						// Converts the item index into a list row by dividing by items per row and
						// skipping header views; with index 7, 3 per row and 2 headers this gives
						// row 4.
						final int selectionPos = i/currentListContainer.itemsPerRow + listView.getHeaderViewsCount();
						listView.setSelection(selectionPos);
						handler.post(new Runnable() {
							// 안움직일 수 있으니 두번 동작시켜보자
							public void run() {
								listView.setSelection(selectionPos);
							}
						});
						break;
					}
				}
				// With true, the shared id is cleared even when the post was not in this batch, so
				// the preselection is tried no more than once after a network load.
				if (true == endOfSelect) {
					TagFrameFragmentActivity.setSelectedPostId(0L);
				}
			}
		}
	}

	/**
	 * Only "my" lists use the profile skin; every other list gets the common background colour and
	 * nothing else.
	 */
	protected void updateHomeSkin(String homeSkinType, String homeSkinBorderType, String homeSkinTransparency, String homeSkinBGImageUrl) {
		boolean isMyContainer = listType.isMyContainer();

		if (false == isMyContainer) {
			listView.setBackgroundResource(R.color.common_bg);
			return;
		}

		UserProfile userProfile = getUserProfile();

		if (null != userProfile) {
			switch (userProfile.homeSkinStatus) {
			case BLIND:
				// A blinded skin status replaces the skin type with the fixed code "01" before it
				// is looked up.
				homeSkinType = "01";
				break;
			default:
				break;
			}
		}

		boolean isUserItem = SkinType.isUserBackgroundSkinType(homeSkinType);
		if (!isUserItem) {
			// Without any skin type there is nothing to look up, so background, border and
			// transparency all stay as they are.
			if (null == homeSkinType) {
				return;
			}
		}

		SkinType.SkinItem homeBG = SkinType.getHomeSkinBackground(homeSkinType);

		if (true == isUserItem) {
			// 유저 스킨인경우
			PostListHelper.loadUserBGImage(this, listView, userProfile, R.color.common_bg);
		} else {

			// A skin item without a grid resource uses a solid colour; one with a resource makes
			// the list transparent and tiles the pattern instead.
			if (0 == homeBG.gridResId) {
				listView.setBackgroundColor(homeBG.gridColor);
				listView.setPatternBackground(false, 0);
				listView.setTag(R.id.tag_image_url, null);
			} else {
				listView.setBackgroundColor(Color.TRANSPARENT);
				listView.setPatternBackground(true, homeBG.gridResId);
				listView.setTag(R.id.tag_image_url, null);
			}

		}

		/* border, transparency */
		SkinType.SkinItem homeBorder = SkinType.getHomeSkinBorder(homeSkinBorderType);
		// Border colour and transparency go to the adapter only when the border type resolves to a
		// skin item.
		if (null != homeBorder) {
			adapter.setImageBackgroundColor(homeBorder, homeSkinTransparency);
		}
	}

	// homeSkin 새로고침시 변경된 값으로 다시 그려주기 위해서는 아래 함수 추가
	public void reloadHomeSkin(String homeSkinType, String homeSkinBorderType, String homeSkinTransparency, String homeSkinBGImageUrl) {
		// Each null argument falls back to the value in the in-memory user profile, so calling
		// with all nulls, as onResume does, re-applies the stored skin.
		this.homeSkinType = (homeSkinType == null) ? getHomeSkinType() : homeSkinType;
		this.homeSkinBorderType = (homeSkinBorderType == null) ? getHomeSkinBorderType() : homeSkinBorderType;
		this.homeSkinTransparency = (homeSkinTransparency == null) ? getHomeSkinTransparency() : homeSkinTransparency;
		this.homeSkinBGImageUrl = (homeSkinBGImageUrl == null) ? getHomeSkinBGImageUrl() : homeSkinBGImageUrl;
		updateHomeSkin(this.homeSkinType, this.homeSkinBorderType, this.homeSkinTransparency, this.homeSkinBGImageUrl);
	}

	protected UserProfile getUserProfile() {
		// Only a MyHeaderFrame keeps a profile in memory; every other header yields null, and the
		// skin getters below then return null.
		return (headerFrame instanceof MyHeaderFrame) ? ((MyHeaderFrame) headerFrame).loadHeaderValuesFromMemory() : null;
	}

	public String getHomeSkinType() {
		UserProfile userProfile = getUserProfile();
		return (null != userProfile) ? userProfile.homeSkinType : null;
	}

	public String getHomeSkinBorderType() {
		UserProfile userProfile = getUserProfile();
		return (null != userProfile) ? userProfile.homeSkinBorderType : null;
	}

	public String getHomeSkinTransparency() {
		UserProfile userProfile = getUserProfile();
		return (null != userProfile) ? userProfile.homeSkinTransparency : null;
	}

	public String getHomeSkinBGImageUrl() {
		UserProfile userProfile = getUserProfile();
		return (null != userProfile) ? userProfile.homeSkinBGImageUrl : null;
	}

	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			NStatHelper.sendEvent(areaCode, "viewmore2");

			// Converts the clicked list row into the index of that row's first item by removing
			// the header views and multiplying by 3; row 5 with 2 headers gives index 9.
			int decreasePosition = listView.getHeaderViewsCount(); // header도
																	// 포함된
																	// position
			position = (position - decreasePosition) * 3;

			// Rows that map outside the container, such as header rows or the footer, are ignored.
			if (0 <= position && currentListContainer.size() > position) {
				loadFolded(position);
			}
		}
	};

	CommonListView.OnScrollListenerEx onScrollListener = new CommonListView.OnScrollListenerEx() {
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
				adapter.doPreloading();
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			int headerViewCount = listView.getHeaderViewsCount();

			// The checker is told there are no new posts once the list is back at the top: a
			// header is still visible, or the first row after the headers starts at or below the
			// top edge.
			if (firstVisibleItem <= headerViewCount &&
					(firstVisibleItem < headerViewCount ||
							listView.getChildAt(0).getTop() >= 0)) { // headerview가 여러개일 때를 고려하여 headerViewCount로 계산
				MainFrameFragmentActivity.NewPostChecker newPostChecker = getNewPostChecker();
				if (null != newPostChecker) {
					newPostChecker.update(listType, false);
				}
			}
		}
	};

	/**
	 * Pull-down refreshes everything, including the header and fade-in state, while the footer
	 * requests the next page after the last loaded id.
	 */
	private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(getActivity()) {
		@Override
		public void onHeaderRefresh() {
			NStatHelper.sendEvent(areaCode, "refresh");

			if (null != adapter) {
				adapter.clearFadeInEffect();
			}

			refreshLoading(true);
		}

		@Override
		public void onFooterRefresh() {
			NStatHelper.sendEvent(areaCode, "viewmore");

			List<SimplePost> list = currentListContainer.list;
			// No next page is requested while the list is empty.
			if (0 < list.size()) {
				loadList(LoadingType.MORE_LOADING, 0, currentListContainer.getLastId());
			}
		}

		@Override
		public void onEmptyList() {
		}
	};

	/**
	 * Chooses the author details passed to the post detail screen. Tag lists pass none. Pick lists
	 * take nick, hash and cover skin from the profile held by the header frame. Other lists take
	 * the nick and cover skin from the tapped post and leave the hash null.
	 */
	private final PostListHelper.OnPostListener onPostListener = new PostListHelper.OnPostListener() {
		@Override
		public void startPostEndActivity(Searchable searchableItem) {
			String userNick = null;
			String userHash = null;
			String coverSkinType = null;

			if (false == listType.isTagRelated()) {
				if (true == listType.isPickList()) {
					if (headerFrame instanceof MyHeaderFrame) {
						UserProfile userProfile = ((MyHeaderFrame) headerFrame).loadHeaderValuesFromMemory();

						if (null != userProfile) {
							coverSkinType = userProfile.coverSkinType;
							userNick = userProfile.userNick;
							userHash = userProfile.userHash;
						}
					}
				} else if (searchableItem instanceof SimplePost) {
					SimplePost simplePost = (SimplePost) searchableItem;
					userNick = simplePost.userNick;
					coverSkinType = simplePost.coverSkinType;
				}
			}

			PostEndActivity.startActivityForResult(getActivity(), searchableItem.getKey(), Base.REQ_CODE_POST_END, userNick,
					userHash, coverSkinType, tag, listType);
		}
	};

	/**
	 * Hooks through which the host activity forwards login, menu refresh, back key and activity
	 * results to this list.
	 */
	BaseFragmentActivity.OnActivityCallbackListener onActivityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {

		@Override
		public void onRefreshWhenLoginSucceeded() {

		}

		@Override
		public void onRefreshByMenu() {
			refreshLoading(true);
		}

		@Override
		public void onBackPressed() {
			// 뒤로가기
			if (getActivity() instanceof MyFrameFragmentActivity) {
				NStatHelper.sendEvent("usr_hdr", "backbutton");
			} else if (getActivity() instanceof TagFrameFragmentActivity) {
				NStatHelper.sendEvent("tag_hdr", "backbutton");
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
			case Base.REQ_CODE_POST_END:
				// Result code Base.RESULT_POST_ERROR from the post detail screen reports an edit or
				// delete to apply to this list.
				if (Base.RESULT_POST_ERROR == resultCode) {
					// Other result codes from the post detail screen leave the list untouched.
					resultPostError(data);
				}
				break;

			case Base.REQ_CODE_COVER_SETTING:
				if (Activity.RESULT_OK == resultCode) {
					headerFrame.refreshHeaderValues();
				}

				break;

			default:
				break;
			}
		}

		// 포스트 상세 수정 or 삭제 후 반영
		private void resultPostError(Intent data) {
			if (data != null) {
				// Only an unpick made from the MY_IMAGE_PICK list is applied here; the post stays
				// in the list, marked deleted, so the other items keep their grid positions.
				long postId = data.getLongExtra("postId", 0);
				// 내 픽 리스트에서 픽을 해제한 경우 해당 포스트를 찾아 삭제 상태로 변경한다
				if (data.getBooleanExtra("unPick", false) && listType.ordinal() == ListType.MY_IMAGE_PICK.ordinal()) {

					int deletedIndex = ListContainerSyncManager.findIndex(currentListContainer.list, postId);
					if (-1 != deletedIndex) {
						SimplePost simplePost = currentListContainer.get(deletedIndex);
						if (simplePost != null) { // 안보임처리
							// The DELETE status is what the adapter uses to hide the cell once
							// notified.
							simplePost.status = StatusType.DELETE;
						}

						if (null != adapter) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

	};

}
