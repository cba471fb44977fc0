/*
 * Shows a scrollable list of posts for one ListType. It fetches pages through PostAPI in
 * background tasks and merges each result into curListContainer, whose list backs the
 * PostListAdapter reached through adapterWrapper. When the header frame allows caching,
 * onInitialize first fills the list from a cached container on a database task while the network
 * load starts. The shared latch makes every network task wait until that cache step has finished,
 * so fresh results are merged over the cached rows. onStop writes the scroll position and a
 * truncated copy of the list back to the cache queue. At most one load task runs at a time,
 * tracked in currentLoadListTask.
 */
package jp.quatenex.pick.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.FeedbackListActivity;
import jp.quatenex.pick.android.activity.InstanceStorable;
import jp.quatenex.pick.android.activity.MoveTopReserver;
import jp.quatenex.pick.android.activity.PickListActivity;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.adapter.PostListAdapter;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.DialogHelper;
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
import jp.quatenex.pick.android.helper.list.PreLoadingRunner;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.model.able.Searchable;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.post.Post;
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

/**
 * listView, handler and container are used here without being declared, so they are inherited from
 * BaseFragment or its ancestors. The fragment's work starts in onCreate and continues in
 * onInitialize, which must run before any listener that touches listView or adapterWrapper can
 * fire.
 */
public class PostListFragment extends BaseFragment {
	/**
	 * 업로드 영역의 reactCompleteAll을 지연 처리할 때의 딜레이(ms).
	 */
	private static final int UPLOAD_REACT_COMPLETE_ALL_DELAY = 100;
	
	/**
	 * Holds the entity tags that PostAPI.useEtag works with, and only REFRESH_LOADING and
	 * AUTO_LOADING requests hand it over. It is cleared in onDestroy, and also when a result
	 * arrives after the fragment is detached, which drops every stored tag.
	 */
	private final HashMap<String, String> etagMap = new HashMap<String, String>();
	
	/**
	 * Page size passed to every getPostList call, whatever the loading type.
	 */
	protected final int ITEM_LIST_SIZE = ListViewHelper.getListItemSize();
	
	/**
	 * The one container that the adapter draws from: initListAdapter passes curListContainer.list
	 * itself, so changes made through the container show up after notifyDataSetChanged. It is
	 * registered with ListContainerSyncManager in onInitialize and unregistered in onDestroy.
	 */
	protected final ListContainer<Post> curListContainer = new ListContainer<Post>();
	
	/**
	 * Set once in initParam, falling back to ALL_HOT_PICK when the arguments carry none. It
	 * selects the API query, the cache category and key, the header layout, and the skin and
	 * empty-view branches throughout.
	 */
	protected ListType listType;
	
	/**
	 * Event area code passed to NStatHelper for refresh and view-more events. initParam switches
	 * it to listType.nclickMyAreaCode when the list is a "my" container and the page owner is the
	 * logged-in user.
	 */
	protected String nclickAreaCode;
	protected Tag tag;
	/**
	 * These four skin values are rewritten by reloadHomeSkin on every call; any null argument
	 * there is replaced with the matching value from the in-memory header profile.
	 */
	protected String homeSkinType;
	protected String homeSkinBorderType;
	protected String homeSkinTransparency;
	protected String homeSkinBGImageUrl;
	
	/**
	 * Created in onCreate, but its inner PostListAdapter and PreLoadingRunner exist only after
	 * initListAdapter runs from initList. Until then its methods do nothing or return defaults:
	 * isEmpty true, counts 0, getItem null.
	 */
	protected PostListHelper.AdapterWrapper adapterWrapper;
	/**
	 * Built by HeaderFrameFactory in onCreate. Its concrete type matters later: only an
	 * EmptyProfileFrame makes the list cacheable, and only a MyHeaderFrame supplies the profile
	 * used for skins and pick-list navigation.
	 */
	private HeaderFrame headerFrame;
	private final UploadHeaderHelper uploadHeaderHelper = new UploadHeaderHelper();
	/**
	 * Page owner taken from the arguments; when both hash and nick are blank, the logged-in user's
	 * values are used instead.
	 */
	private String userHash;
	private String userNick;
	/**
	 * Non-null while a list load is running. loadList returns at once in that case, so a second
	 * request is dropped, not queued. onResult resets it before anything else.
	 */
	private HandyAsyncTaskRe currentLoadListTask = null;
	
	/*
	 * Cache
	 */
	private CacheProxy.Category cacheCategory;
	private String cacheKey;

	// 캐시 로딩이 끝날 때까지 목록 로딩의 결과 반영을 기다리게 한다.
	private final CountDownLatch latch = new CountDownLatch(1);
	/**
	 * Cleared by initCache when the list must not use the cache. It then disables both the cache
	 * read in loadListInCachePriority and the cache write in onStop.
	 */
	private boolean cacheTarget = true;
	/**
	 * Set when the upload header reports that all uploads are complete. The next load result
	 * consumes it in checkBackgroundUpload, which schedules uploadHeaderHelper.reactCompleteAll
	 * after UPLOAD_REACT_COMPLETE_ALL_DELAY ms.
	 */
	private boolean needReactCompleteAll = false;
	/**
	 * Scroll position and child offset recorded at the end of onResume. resultSuccess passes their
	 * difference from the current position to PostListHelper.checkMoveTop.
	 */
	private int initialBeforePosition = 0;
	private int initialYPosition = 0;

	/*
	 * Listener
	 */
	private final BaseFragmentActivity.OnActivityCallbackListener onActivityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {
		
		// refreshLoading(true) differs from the other refresh paths only in calling
		// headerFrame.refreshHeaderValues instead of loadHeaderValues; the list itself is reloaded
		// the same way.
		@Override
		public void onRefreshWhenLoginSucceeded() {
			refreshLoading(true); // 로그인 성공 후 자동 갱신
		}
		
		@Override
		public void onRefreshByMenu() {
			refreshLoading(true); // 상단 메뉴로 자동 갱신
		}
		
		// Only logs the event for user and tag frames. Nothing here consumes the back press or
		// changes navigation.
		@Override
		public void onBackPressed() {
			// back키 이벤트 로그 카운팅
			if (getActivity() instanceof MyFrameFragmentActivity) {
				NStatHelper.sendEvent("usr_hdr", "backbutton");
			} else if (getActivity() instanceof TagFrameFragmentActivity) {
				NStatHelper.sendEvent("tag_hdr", "backbutton");
			}
		}
		
		// Dispatches results forwarded by the host activity. Request codes not listed here,
		// including REQ_CODE_POST_END and REQ_CODE_PROFILE used when starting activities below,
		// fall through to default and are ignored.
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			switch (requestCode) {
			/*
			 * FeedbackListActivity, PickListActivity
			 * 
			 * 각각의 Activity에서 post 오류("deleted post" or "blinded post" or "접근 불가 post")가 전달되었을 때 처리한다.
			 */
			case Base.REQ_CODE_FEEDBACK:
			case Base.REQ_CODE_PICK:
				// Base.RESULT_POST_ERROR is the result code these activities use to report a post
				// error, with the post and ErrorCode in the extras.
				if (resultCode == Base.RESULT_POST_ERROR) {
					resultPostError(data);
				}
				break;
			// The cover-setting screen reports changes with RESULT_OK, and only then is the header
			// reloaded. A null headerFrame is skipped.
			case Base.REQ_CODE_COVER_SETTING:
				if (Activity.RESULT_OK == resultCode) {
					if (headerFrame != null) {
						headerFrame.refreshHeaderValues();
					}
				}
				break;
			default:
				break;
			}
		}
		
		// Each extra is checked with instanceof, which is also false for null, so a missing or
		// wrong-typed extra ends the method quietly. The three handled error codes show a dialog
		// and redraw the list. Any other code is ignored.
		private void resultPostError(Intent data) {
			if (data == null) {
				return;
			}
			
			Serializable postData = data.getSerializableExtra("postModel");
			if (postData instanceof Post == false) {
				return;
			}

			Post post = (Post) postData;
			Serializable paramData = data.getSerializableExtra("errorCode");
			if (paramData instanceof ErrorCode == false) {
				return;
			}
			
			ErrorCode errorCode = (ErrorCode) paramData;
			// A null activity (fragment detached) passes the cast and is caught by the check
			// below, before any dialog is shown.
			BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
			if (activity == null) {
				return;
			}
			
			switch (errorCode) {
			// A blinded post maps to StatusType.BLIND. Deleted and access-denied posts both use
			// StatusType.DELETE and differ only in the dialog constant.
			case CODE_BLIND_POST:
				activity.showErrorCodeDialog(post.postId, StatusType.BLIND, DialogHelper.DIALOG_ALERT_BLIND_POST_REPORT_MAX_NESS);
				if (adapterWrapper != null) {
					adapterWrapper.notifyDataSetChanged();
				}
				break;
			case CODE_DELETED_POST:
				activity.showErrorCodeDialog(post.postId, StatusType.DELETE, DialogHelper.DIALOG_ALERT_DELETED_POST_REPORT);
				if (adapterWrapper != null) {
					adapterWrapper.notifyDataSetChanged();
				}
				break;
			case CODE_ACCESS_DENIED_POST:
				activity.showErrorCodeDialog(post.postId, StatusType.DELETE, DialogHelper.DIALOG_BEEN_END_GUEST_BOOK_POST);
				if (adapterWrapper != null) {
					adapterWrapper.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Pull-to-refresh callbacks for the list. Pulling the header clears the adapter's fade-in
	 * effect and runs a full refresh. Pulling the footer fetches the next page after the last
	 * loaded item. An empty list needs no action here.
	 */
	private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(getActivity()) {

		@Override
		public void onHeaderRefresh() {
			NStatHelper.sendEvent(nclickAreaCode, "refresh");
			adapterWrapper.onHeaderRefresh();
			refreshLoading(true);
		}
		
		@Override
		public void onFooterRefresh() {
			NStatHelper.sendEvent(nclickAreaCode, "viewmore");
			// lastId from curListContainer.getLastId asks for items after the last loaded one;
			// position stays 0 because MORE_LOADING appends at the end.
			loadList(LoadingType.MORE_LOADING, 0, curListContainer.getLastId());
		}
		
		@Override
		public void onEmptyList() {
			// nothing
		}
		
	};
	
	/*
	 * 접힌(FOLDED) 항목을 클릭하면 해당 위치의 목록을 이어서 로딩한다.
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		// Only clicks on FOLDED placeholders are handled; every other post click is handled by the
		// adapter's own listener callbacks.
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long id) {
			// Header views come first in the ListView, so subtracting their count gives a row
			// index among the list rows; a click on a header ends up negative and is ignored.
			itemPosition = itemPosition - listView.getHeaderViewsCount();
			if (itemPosition < 0) {
				return;
			}
			
			// The helper turns the list-view row into an index into curListContainer, using the
			// view type count. The value stored in viewType is used only as that index and is
			// range-checked against the container size.
			int viewType = PostListHelper.getListContainerPositionFromListView(listView, adapterWrapper.getViewTypeCount(), itemPosition);
			if (viewType < 0 || viewType > curListContainer.size()-1) {
				return;
			}
			
			Post clickedPost = curListContainer.get(viewType);
			if (clickedPost.itemType == ItemType.FOLDED) {
				NStatHelper.sendEvent(nclickAreaCode, "viewmore2");
				
				// The state is switched before the load starts so the row is drawn as loading at
				// once. If the load fails, resultFailure turns the first FOLDED_LOADING item found
				// back into FOLDED.
				clickedPost.itemType = ItemType.FOLDED_LOADING;
				adapterWrapper.notifyDataSetChanged();
				
				// The folded gap is filled with items following the last real item above it. Its
				// container index is passed as position so RefreshableListHelper.reflectResult can
				// insert the page at that spot.
				long lastId = curListContainer.searchLastId(viewType - 1);
				loadList(LoadingType.FOLDED_LOADING, viewType, lastId);
			}
		}
		
	};
	
	/**
	 * Starts image preloading when scrolling stops. While the top of the list is in view, it also
	 * reports to the new-post checker.
	 */
	private final CommonListView.OnScrollListenerEx onScrollListener = new CommonListView.OnScrollListenerEx() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				adapterWrapper.startPreLoading();
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Worked case with 2 header views: firstVisibleItem 3 returns. firstVisibleItem 2 with
			// the first child at top -5 (partly scrolled off) returns. firstVisibleItem 0 or 1, or
			// 2 with top 0 or more, reaches update(listType, false).
			if (curListContainer.size() == 0) {
				return;
			}
			
			int headerViewCount = listView.getHeaderViewsCount();
			
			//  상단 메시지 체크만 하면 되기에 맨 상단이 아니면 체크 하지 않는다. 
			if (firstVisibleItem > headerViewCount) {
				return;
			} else if (firstVisibleItem == headerViewCount) {
				View top = listView.getChildAt(0);
				if (top.getTop() < 0) {
					return;
				}
			}

			MainFrameFragmentActivity.NewPostChecker newPostChecker = getNewPostChecker();
			if (newPostChecker != null) {
				newPostChecker.update(listType, false);
			}
		}
	};
	
	/**
	 * Listener of PostList
	 */
	private final PostListHelper.OnPostListListener onPostListListener = new PostListHelper.OnPostListListener() {
		
		// Cover skin passed to the feedback screen: none for tag lists; the header profile's cover
		// skin for pick lists shown under a MyHeaderFrame (null if the profile is not in memory);
		// otherwise the post's own cover skin. startPickActivity uses the same rule.
		@Override
		public void startFeedbackActivity(Post postModel) {
			if (listType.isTagRelated()) {
				FeedbackListActivity.startActivityForResult(getActivity(), postModel, Base.REQ_CODE_FEEDBACK, null);
			} else if (listType.isPickList() && headerFrame instanceof MyHeaderFrame) {
				UserProfile userProfile = ((MyHeaderFrame) headerFrame).loadHeaderValuesFromMemory();
				if (userProfile != null) {
					FeedbackListActivity.startActivityForResult(getActivity(), postModel, Base.REQ_CODE_FEEDBACK, userProfile.coverSkinType);
				} else {
					FeedbackListActivity.startActivityForResult(getActivity(), postModel, Base.REQ_CODE_FEEDBACK, null);
				}
			} else {
				FeedbackListActivity.startActivityForResult(getActivity(), postModel, Base.REQ_CODE_FEEDBACK, postModel.coverSkinType);
			}
		}
		
		@Override
		public void startPickActivity(Post postModel) {
			if (listType.isTagRelated()) {
				PickListActivity.startActivityForResult(getActivity(), postModel, Base.REQ_CODE_PICK, null);
			} else if (listType.isPickList() && headerFrame instanceof MyHeaderFrame) {
				UserProfile userProfile = ((MyHeaderFrame) headerFrame).loadHeaderValuesFromMemory();
				if (userProfile != null) {
					PickListActivity.startActivityForResult(getActivity(), postModel, Base.REQ_CODE_PICK, userProfile.coverSkinType);
				} else {
					PickListActivity.startActivityForResult(getActivity(), postModel, Base.REQ_CODE_PICK, null);
				}
			} else {
				PickListActivity.startActivityForResult(getActivity(), postModel, Base.REQ_CODE_PICK, postModel.coverSkinType);
			}
		}
		
		// Tag lists pass no nick, hash or skin. Pick lists under a MyHeaderFrame take all three
		// from the in-memory profile. Other lists take nick and skin from the item when it is a
		// Post or SimplePost, with userHash left null. Tag and listType are always passed on.
		@Override
		public void startPostEndActivity(Searchable searchableItem) {
			String userNick = null;
			String userHash = null;
			String coverSkinType = null;
			
			if (false == listType.isTagRelated()) {
				if (listType.isPickList()) {
					if (headerFrame instanceof MyHeaderFrame) {
						UserProfile userProfile = ((MyHeaderFrame) headerFrame).loadHeaderValuesFromMemory();
						if (userProfile != null) {
							coverSkinType = userProfile.coverSkinType;
							userNick = userProfile.userNick;
							userHash = userProfile.userHash;
						}
					}
				} else {
					if (searchableItem instanceof Post) {
						Post post = (Post) searchableItem;
						userNick = post.userNick;
						coverSkinType = post.coverSkinType;
					} else if (searchableItem instanceof SimplePost) {
						SimplePost simplePost = (SimplePost) searchableItem;
						userNick = simplePost.userNick;
						coverSkinType = simplePost.coverSkinType;
					}
				}
			}
			
			PostEndActivity.startActivityForResult(getActivity(), 
					searchableItem.getKey(), Base.REQ_CODE_POST_END
					, userNick
					, userHash
					, coverSkinType
					, tag
					, listType
					);
		}
		
		/**
		 * 나(logonUserHash)라면 결과를 받도록 startActivityForResult, 다른사람이라면 startActivity로 분기
		 */
		@Override
		public void startMyFrameFragmentActivity(String userHash, String userNick, String coverSkinType, String homeSkinType) {
			String logonUserHash = UserProfileHelper.getUserHash();
			// Only the logged-in user's own page is opened for result, with request
			// Base.REQ_CODE_PROFILE. This requires UserProfileHelper.getUserHash() to be non-null.
			if (logonUserHash.equals(userHash)) {
				MyFrameFragmentActivity.startActivityForResult(getActivity(), Base.REQ_CODE_PROFILE, userHash, userNick, MyFrameFragmentActivity.TabType.PHOTO, coverSkinType, homeSkinType);
			} else {
				MyFrameFragmentActivity.startActivity(getActivity(), userHash, userNick, coverSkinType, homeSkinType);
			}
		}
		
		// Header values are reloaded only when the page owner is the logged-in user. The changed
		// post is then handed to ListContainerSyncManager, with which curListContainer is
		// registered.
		@Override
		public void changePickCount(Post clickedPost) {
			if (LoginFacade.isLoginedUser(userHash)) {
				headerFrame.loadHeaderValues();
			}
			
			ListContainerSyncManager.updateListContainer(clickedPost);
		}

		// Acts only on the MY_PICK list of the logged-in user's own page; any other list or owner
		// leaves the list untouched. The adapter removes the post directly, and the empty-pick
		// view is shown once the adapter becomes empty.
		@Override
		public void removePick(Post post, int viewType) {
			if (listType != ListType.MY_PICK || LoginFacade.isLoginedUser(userHash) == false) {
				return;
			}

			adapterWrapper.remove(post);
			adapterWrapper.notifyDataSetChanged(); // 즉시 반영
			if (listType == ListType.MY_PICK) {
				ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_PICK, null, adapterWrapper.isEmpty());
			} else {
				ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_POST, null, adapterWrapper.isEmpty());
			}
		}
		
		@Override
		public void needLogin() {
			DialogHelper.showDialog(getActivity(), DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
		}
		
		// Same error-to-dialog mapping as resultPostError, but raised from inside the adapter.
		// Here the list is redrawn even when the activity is gone and no dialog can be shown.
		@Override
		public void onPostError(Post myPost, ErrorCode errorCode) {
			if (myPost == null || errorCode == null) {
				return;
			}
			BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
			switch (errorCode) {
			case CODE_BLIND_POST:
				if (activity != null) {
					activity.showErrorCodeDialog(myPost.postId, StatusType.BLIND, DialogHelper.DIALOG_ALERT_BLIND_POST_REPORT_MAX_NESS);
				}
				adapterWrapper.notifyDataSetChanged();
				break;
			case CODE_DELETED_POST:
				if (activity != null) {
					activity.showErrorCodeDialog(myPost.postId, StatusType.DELETE, DialogHelper.DIALOG_ALERT_DELETED_POST_REPORT);
				}
				adapterWrapper.notifyDataSetChanged();
				break;
			case CODE_ACCESS_DENIED_POST:
				if (activity != null) {
					activity.showErrorCodeDialog(myPost.postId, StatusType.DELETE, DialogHelper.DIALOG_BEEN_END_GUEST_BOOK_POST);
				}
				adapterWrapper.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Listener of Business Logic for UploadHeaderHelper
	 */
	private final UploadHeaderHelper.UploadHeaderListener uploadHeaderListener = new UploadHeaderHelper.UploadHeaderListener() {
		
		// Marks the list as shown once the upload header has been inflated, unless the list is
		// still showing its inner progress view.
		@Override
		public void layoutInflateComplete() {
			if (listView.isShowInnerProgress() == false) {
				listView.notifyShowListCompleted();
			}
		}
		
		// Example with an overscroll header count of 1: a first visible position of 2 or more
		// counts as scrolled down, and autoLoading keeps the scroll position. Positions 0 or 1 run
		// refreshLoading(false), which for a non-empty list is a REFRESH_LOADING that ends with a
		// smooth scroll to the top.
		@Override
		public void uploadCompleteAll() {
			needReactCompleteAll = true;
			
			// 상단 근처를 보고 있으면 refresh loading, 아니면 auto loading
			int topPosition = listView.getFirstVisiblePosition();
			if (topPosition >= listView.getOverscrollHeaderCount() + 1) {
				autoLoading();
			} else {
				refreshLoading(false);
			}
		}
		
	};
	
	/**
	 * The order matters. initParam must set listType, userHash, userNick and tag before the header
	 * factory uses them. headerFrame must exist before initCache checks its type. Arguments must
	 * be non-null, since they are read without a check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		initParam(args);
		int headerLayoutResId = HeaderFrameFactory.getLayoutResId(listType, R.layout.post_main_list); 
		setContentView(headerLayoutResId);

		headerFrame = HeaderFrameFactory.createHeaderFrameHelper((BaseFragmentActivity) getActivity()
				, hashCode()
				, listType, userHash, userNick, tag);

		// NOTE : selected_frame_idx가 전달되면 해당 frame을 선택된 상태로 초기화한다.
		int selectedFrameIdx = args.getInt("selected_frame_idx", -1);
		if (selectedFrameIdx != -1) {
			headerFrame.initSelectedFrame(selectedFrameIdx);
		}
		
		initCache();
		adapterWrapper = getPostListAdapter();
	}

	/**
	 * Reads the fragment arguments. Only homeSkinType, userhash, usernick, tagModel and listType
	 * are read here.
	 */
	private void initParam(Bundle param) {
		homeSkinType = param.getString("homeSkinType");
		userHash = param.getString("userhash");
		userNick = param.getString("usernick");
		// The fallback applies only when both values are blank; if just one is blank, both are
		// kept as given.
		if (true == StringUtils.isBlank(userHash) && true == StringUtils.isBlank(userNick)) {
			userHash = UserProfileHelper.getUserHash();
			userNick = UserProfileHelper.getUserNick();
		}

		Serializable tagObj = param.getSerializable("tagModel");
		if ((tagObj instanceof Tag)) {
			tag = (Tag) tagObj;
		} else {
			// A fresh Tag replaces a missing or wrong-typed argument, so tag.tagId can be read
			// later (cache key, API call, sync registration) without null checks.
			tag = new Tag();
		}

		listType = (ListType) param.getSerializable("listType");
		if (listType == null) {
			listType = ListType.ALL_HOT_PICK;
		}
		nclickAreaCode = listType.nclickAreaCode;
		boolean isMyContainer = listType.isMyContainer();
		boolean isLoginedUser = LoginFacade.isLoginedUser(userHash);
		if ((isMyContainer == true) && (isLoginedUser == true)) {
			nclickAreaCode = listType.nclickMyAreaCode;
		}
	}

	/**
	 * The list is cached only when headerFrame is an EmptyProfileFrame and the list is not a "my"
	 * container viewed by someone other than its owner. Example key: logged in as "h",
	 * ALL_HOT_PICK, tagId 12 gives "h_all_hot_pick_12"; logged out with tagId 0 gives
	 * "all_hot_pick".
	 */
	private void initCache() {
		boolean isMyContainer = listType.isMyContainer();
		boolean isLoginedUser = LoginFacade.isLoginedUser(userHash);
		if (((isMyContainer == true) && (isLoginedUser == false))
				|| ((headerFrame instanceof EmptyProfileFrame) == false)) {
			// Cache는 headerFrame이 EmptyProfileFrame인 경우에만 처리한다.
			cacheTarget = false;
		} else {
			StringBuilder sb = new StringBuilder();
			if (LoginFacade.isLogined()) {
				sb.append(LoginFacade.getUserHash()).append("_"); // 로그인 사용자별로 cache key를 구분한다.
			}
			// Locale.US keeps the lowercase enum name the same on every device locale, so the same
			// list always maps to the same key.
			sb.append(listType.name().toLowerCase(Locale.US));
			if (tag.tagId > 0) {
				sb.append("_").append(tag.tagId);
			}
			cacheKey = sb.toString();
			cacheCategory = listType.getCacheCategory();
		}
	}
	
	/**
	 * Returns a wrapper that delegates to a PostListAdapter and a PreLoadingRunner, both created
	 * later in initListAdapter. Each delegating method checks for a missing adapter or runner.
	 */
	protected PostListHelper.AdapterWrapper getPostListAdapter() {
		return new PostListHelper.AdapterWrapper() {
			PostListAdapter adapter;
			PreLoadingRunner preLoadingRunner;
			
			@Override
			public void stopPreLoading() {
				if (preLoadingRunner != null) {
					preLoadingRunner.stop();
				}
			}
			
			@Override
			public void stopBitmapDownload() {
			}
			
			@Override
			public void startPreLoading() {
				if (preLoadingRunner != null) {
					preLoadingRunner.start();
				}
			}

			@Override
			public void remove(Post post) {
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
			public boolean isEmpty() {
				if (adapter != null) {
					return adapter.isEmpty();
				}
				return true;
			}
			
			// pickerUserHash is set only for pick lists under a MyHeaderFrame. The fragment's
			// hashCode is used as the group id for both the adapter and the PreLoadingRunner; the
			// same value was passed to HeaderFrameFactory in onCreate.
			@Override
			public void initListAdapter() {
				String pickerUserHash = null;
				if ((true == listType.isPickList()) && (headerFrame instanceof MyHeaderFrame)) {
					MyHeaderFrame myHeaderFrame = (MyHeaderFrame) headerFrame;
					pickerUserHash = myHeaderFrame.getUserHash();
				}

				int groupId = PostListFragment.this.hashCode();
				adapter = new PostListAdapter(getActivity(), groupId, listView, curListContainer.list,
						nclickAreaCode, listType, pickerUserHash);
				adapter.setOnPostListListener(onPostListListener);

				// getMediaFitSize fills the two-element array that the PreLoadingRunner receives.
				int[] mediaFitSize = new int[2];
				PostListAdapter.getMediaFitSize(mediaFitSize);
				preLoadingRunner = new PreLoadingRunner(getActivity(), groupId, listView, adapter, mediaFitSize, null);
			}

			@Override
			public BaseAdapter getListAdapter() {
				return adapter;
			}

			@Override
			public void setImageBackgroundColor(SkinType.SkinItem skinItem, String transparencyString) {
				if (adapter != null) {
					adapter.setImageBackgroundColor(skinItem, transparencyString);
				}
			}

			@Override
			public int getItemViewType(int position) {
				if (adapter != null) {
					return adapter.getItemViewType(position);
				}
				return 0;
			}

			@Override
			public Post getItem(int position) {
				if (adapter != null) {
					return adapter.getItem(position);
				}
				return null;
			}

			@Override
			public int getViewTypeCount() {
				if (adapter != null) {
					return adapter.getViewTypeCount();
				}
				return 0;
			}

			@Override
			public void onHeaderRefresh() {
				if (adapter != null) {
					adapter.clearFadeInEffect();
				}
			}
		};
	}
	
	/**
	 * The steps run in a fixed order. The item factory and sync registration come before anything
	 * fills the container. initList creates listView and the adapter. The cache read then starts
	 * asynchronously, and refreshLoading(false) starts the network load, whose result waits on the
	 * latch for the cache step.
	 */
	@Override
	public void onInitialize() {
		super.onInitialize();
		curListContainer.setItemFactory(new ItemFactory.PostFactory());// ListContainer의 항목 생성용 factory 등록
		ListContainerSyncManager.registerListContainer(this, listType, curListContainer, tag.tagId);
		
		initList();
		
		headerFrame.callOnInitialize();
		headerFrame.loadHeaderValuesInCache();
		loadListInCachePriority();
		
		reloadHomeSkin(this.homeSkinType, null, null, null);
		
		refreshLoading(false);
	}

	/**
	 * If the header frame reports a pull selection, a "my" container restores its saved top
	 * position and then auto-loads. Any other list jumps to the top and does a full refresh.
	 * Without a pull selection, it only auto-loads.
	 */
	private void reload() {
		if (true == headerFrame.pullIsSelectByHeaderFrame()) {
			if (true == listType.isMyContainer()) {
				Activity activity = getActivity();
				if (activity instanceof InstanceStorable) {
					ListViewHelper.loadTopPosition((InstanceStorable) activity, listView);
				}
			} else {
				listView.setSelectionTop();
				refreshLoading(false);
				return;
			}
		}
		
		autoLoading();
	}
	
	/**
	 * reloadHomeSkin with all nulls re-reads every skin value from the in-memory profile. A
	 * pending MoveTopReserver reservation sets move_top_tag, which resultEnd later turns into a
	 * smooth scroll to the top before clearing the tag.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		this.BITMAP_LIFECYCLE_EARLY = false;
		
		reload();
		
		reloadHomeSkin(null, null, null, null);
		
		TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, listType);
		MoveTopReserver moveTopReserver = container.getNullableBean(MoveTopReserver.class);
		if (moveTopReserver != null && moveTopReserver.popReservation()) {
			listView.setTag(R.id.move_top_tag, Boolean.TRUE);
		}
		
		if (true == listType.isBackgroundUploadRelated()) {
			uploadHeaderHelper.callOnResume();
		}
		
		headerFrame.callOnResume();
		
		// 유저페이지의 유효성 체크
		if (getActivity() instanceof MyFrameFragmentActivity) {
			MyFrameFragmentActivity myFrameFragmentActivity = (MyFrameFragmentActivity) getActivity();
			if (myFrameFragmentActivity.isAvailableUser() == false) {
				ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EXCEPTION_NOTEXISTS);
				return;
			}
		}

		// reload가끝난 후에 beforePosition, beforeTop 위치 확인해 놓기
		initialBeforePosition = listView.getFirstVisiblePosition();
		View firstView = listView.getChildAt(0);
		initialYPosition = (firstView == null) ? 0 : firstView.getTop();

		// social에서 tip 띄우기
		if (listType.isFriendsList()) {
			ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
			if (toolTipHelper.triggerToolTip(ToolTipHelper.ToolTipType.SOCIAL_SEARCH)) {
				toolTipHelper.showToolTip(getActivity(), ToolTipHelper.ToolTipType.SOCIAL_SEARCH, 250);
			}
		}
	}
	
	/**
	 * Folded-item click counts are reset on every selection. Only a GNB selection of a "my"
	 * container also scrolls to the top and selects cover image 0.
	 */
	@Override
	public void onSelected(SelectedType selectType) {
		super.onSelected(selectType);
		
		curListContainer.initFoldedItemClickCount();
		
		switch (selectType) {
		case GNB:
			if (true == listType.isMyContainer()) {
				if (listView != null) {
					listView.setSelectionTop();
				}

				if (headerFrame instanceof MyHeaderFrame) {
					((MyHeaderFrame) headerFrame).selectCoverImage(0);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * For "my" containers, the top position saved here is the one reload restores through
	 * ListViewHelper.loadTopPosition on the next resume.
	 */
	@Override
	public void onPause() {
		adapterWrapper.stopBitmapDownload();

		// MyContainer인 경우 ListView의 최상단 위치를 저장한다.
		if (true == listType.isMyContainer()) {
			Activity activity = getActivity();
			if (activity instanceof InstanceStorable) {
				ListViewHelper.saveTopPosition((InstanceStorable) activity, listView);
			}
		}
		
		headerFrame.callOnPause();
		
		super.onPause();
	}
	
	/**
	 * Stops preloading and upload-header work, saves the list and scroll position for cacheable
	 * lists, then stores the header values.
	 */
	@Override
	public void onStop() {
		if (listType.isFriendsList()) {
			ToolTipHelper.getInstance().hideToolTip(ToolTipHelper.ToolTipType.SOCIAL_SEARCH);
		}
		
		adapterWrapper.stopPreLoading();
		if (true == listType.isBackgroundUploadRelated()) {
			uploadHeaderHelper.callOnStop();
		}
		
		// 현재 스크롤 위치와 함께 목록을 cache에 저장한다.
		if (true == cacheTarget && (listView != null)) {
			int positionY = 0;
			View child = listView.getChildAt(0);
			if (child != null) {
				positionY = child.getTop();
			}
			int firstPosition = listView.getFirstVisiblePosition();
			int headerCount = listView.getHeaderViewsCount();
			// Example: 2 headers, first visible position 7, view type count 3. itemPosition is 5,
			// so rowsPosition is 1 and rowPosition is 2. setSelection later rebuilds 1*3+2+2 = 7.
			// When itemPosition is 0 or less, both stay 0.
			int itemPosition = firstPosition - headerCount; //헤더를 빼고 item내에서의 position만 순수하게 만든다
			int rowsPosition = 0;
			int rowPosition = 0;
			if (itemPosition > 0) {
				rowsPosition = itemPosition / adapterWrapper.getViewTypeCount();
				rowPosition = itemPosition % adapterWrapper.getViewTypeCount();
			}
			curListContainer.setListViewPosition(rowsPosition, rowPosition, headerCount, positionY);
			// Only a truncated copy of the container, with the position just set, is queued to the
			// cache.
			getCacheProxy().putInQueue(cacheCategory, cacheKey, ListContainerSyncManager.truncateList(curListContainer));
		}
		
		if (headerFrame != null) {
			headerFrame.saveHeaderValuesInCache();
		}
		
		super.onStop();
	}
	
	/**
	 * Unregisters from ListContainerSyncManager and drops the stored entity tags before the base
	 * class tears down.
	 */
	@Override
	public void onDestroy() {
		ListContainerSyncManager.unregisterListContainer(this);
		etagMap.clear();
		
		super.onDestroy();
	}
	
	/*
	 **********************************************************
	 * util method
	 ***********************************************************
	 */
	@Override
	public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
		return onActivityCallbackListener;
	}
	
	/**
	 * Restores the header bitmaps and redraws the list so rows rebuild their images.
	 */
	@Override
	protected void restore() {
		if (headerFrame != null) {
			headerFrame.restoreBitmap();
		}
		if (adapterWrapper != null) {
			adapterWrapper.notifyDataSetChanged();
		}
	}
	
	/**
	 * The list background is released only for a user-background skin. The drawable is detached
	 * and its image tag cleared before its bitmap is recycled, and a bitmap that is already
	 * recycled is left alone.
	 */
	@Override
	protected void release() {
		if (headerFrame != null) {
			headerFrame.releaseBitmap();
		}
		
		if (listView != null && SkinType.isUserBackgroundSkinType(homeSkinType)) {
			Drawable drawable = listView.getBackground();
			if (drawable == null) {
				return;
			}
			
			listView.setBackgroundDrawable(null);
			listView.setTag(R.id.tag_image_url, null);
			
			if (drawable instanceof BitmapDrawable) {
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap != null && bitmap.isRecycled() == false) {
					bitmap.recycle();
				}
			}
		}
		
		super.release();
	}
	
	/*
	 **********************************************************
	 * refresh & load method
	 ***********************************************************
	 */
	private void refreshLoading(boolean displayAvatar) {
		if (true == listType.isBackgroundUploadRelated()) {
			uploadHeaderHelper.refresh();
		}
		
		if (true == displayAvatar) {
			headerFrame.refreshHeaderValues();
		} else {
			headerFrame.loadHeaderValues();
		}
		
		if (curListContainer.size() == 0) {
			if (headerFrame instanceof EmptyProfileFrame) {
				loadList(LoadingType.AUTO_LOADING, 0, 0);
			} else {
				loadList(LoadingType.ENTIRE_LOADING, 0, 0);
			}
		} else {
			loadList(LoadingType.REFRESH_LOADING, 0, 0);
		}
	}
	
	/**
	 * Reloads header values and fetches from the head with AUTO_LOADING. That path keeps the
	 * current scroll position unless the move-top flag is set.
	 */
	private void autoLoading() {
		headerFrame.loadHeaderValues();
		loadList(LoadingType.AUTO_LOADING, 0, 0);
	}
	
	/**
	 * listView must be set before initListAdapter, because the adapter and the PreLoadingRunner
	 * both receive it. The upload header view is added before headerFrame.addHeader runs, and
	 * addHeader receives the adapter that initListAdapter has just created.
	 */
	protected void initList() {
		listView = RefreshableListHelper.getRefreshableListView(this);
		listView.setFastScrollEnabled(true);
		listView.setOnRefreshListener(onRefreshListener);
		listView.setOnItemClickListener(onItemClickListener);
		listView.addOnScrollListenerEx(onScrollListener);
		listView.setDivider(null);
		listView.setBackgroundResource(R.color.post_list_default_bg);
		
		adapterWrapper.initListAdapter();
		
		FragmentActivity activity = getActivity();
		if (activity != null && true == listType.isBackgroundUploadRelated()) {
			LinearLayout view = uploadHeaderHelper.initUploadHeaderLayout(activity);
			uploadHeaderHelper.setUploadHeaderListener(uploadHeaderListener);
			listView.addHeaderView(view);
		}
		
		headerFrame.addHeader(listView, adapterWrapper.getListAdapter());
	}
	
	/**
	 * Skips the cache read and opens the latch at once when the list is not cacheable or
	 * CacheChecker says it is time to clear. Otherwise a database task loads the cached container,
	 * and the latch opens only when that task finishes, whether it succeeds or fails.
	 */
	public void loadListInCachePriority() {
		if ((true != cacheTarget) || (true == new CacheChecker(getActivity()).isTimeToClear())) {
			latch.countDown();
			return;
		}
		
		DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
			ListContainer<Post> cachedListContainer;
			
			@SuppressWarnings("unchecked")
			@Override
			protected boolean executeDbWork() {
				cachedListContainer = (ListContainer<Post>) getCacheProxy().getFromCache(cacheCategory, cacheKey);
				return ((cachedListContainer != null) && (cachedListContainer.size() > 0));
			}
			
			@Override
			protected void onSucceeded() {
				// Copies the cached container into curListContainer, sets the loading footer from
				// hasNext, and redraws the list before restoring the position.
				curListContainer.copy(cachedListContainer);
				listView.setLoadingFooterView(curListContainer.hasNext);
				adapterWrapper.notifyDataSetChanged();
				listView.notifyShowListCompleted();
				
				setSelection();
				beginSelectPostId(false);

				if (listType == ListType.MY_PICK) {
					ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_PICK, null, (curListContainer.size() == 0));
				} else {
					ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_POST, null, (curListContainer.size() == 0));
				}

				// The latch opens only after the cached rows are in place, so a waiting network
				// result is always merged on top of them, never overwritten by them.
				latch.countDown();
			}
			
			@Override
			protected void onFailed() {
				latch.countDown();
			}
			
			// The saved position is restored only for a non-empty, non-tag list without a pending
			// move-top flag. The cached headerCount, position and rowPosition are combined back
			// into a ListView position.
			private void setSelection() {
				if ((curListContainer.size() > 0) &&
						(false == PostListHelper.hasMoveTopFlag(listView)) &&
						(false == listType.isTagRelated())) {//tagList아닌경우에만
					int headerCount = cachedListContainer.headerCount;
					int rowPosition = cachedListContainer.rowPosition;
					int rowsPosition = cachedListContainer.position;
					// cache에 저장된 row 위치를 ListView의 position으로 변환한다.
					int position = rowsPosition * adapterWrapper.getViewTypeCount() + rowPosition + headerCount; 
					int top = cachedListContainer.yPosition;
					listView.setSelectionFromTop(position, top);
					
					// 같은 위치를 다음 메시지 처리 시점에 한 번 더 지정한다.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelectionFromTop(position, top);
						}
					});
				}
			}
		};
		dbTask.execute();
	}
	
	/**
	 * position is a container index used only by FOLDED_LOADING and NotModified refreshes, and is
	 * 0 otherwise. lastId is 0 for head loads. A call made while another load is running is
	 * ignored.
	 */
	private void loadList(final LoadingType loadingType, final int position, final long lastId) {
		if (currentLoadListTask != null) {
			return;
		}
		
		// The full loading view is shown only when nothing is displayed yet. Loads that start over
		// a non-empty list keep the current rows visible.
		if (curListContainer.size() == 0) {
			ExceptionViewHelper.showLoadingView(listView);
		}

		HandyAsyncTaskRe task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
			ListContainer<Post> lastListContainer = null;
			
			@Override
			public boolean executeExceptionSafely() {
				PostAPI postApi = new PostAPI();
				switch (loadingType) {
				case REFRESH_LOADING:
				case AUTO_LOADING:
					// Entity tags are used only for head refreshes. A refresh answered with a
					// NotModifiedException is handled in resultFailure.
					postApi.useEtag(etagMap);
					break;
				default:
					break;
				}
				
				// The latch is awaited in finally, so even a failed or throwing request does not
				// deliver its result before the cache step has filled the list.
				try {
					lastListContainer = postApi.getPostList(listType, userHash, tag.tagId, lastId, ITEM_LIST_SIZE);
				} finally {
					// cache 로딩이 끝날 때까지 기다린다.
					LatchHelper.awaitSafely(latch);
				}
				return (lastListContainer != null);
			}

			// currentLoadListTask is cleared first so a later loadList can start. A result
			// arriving after the fragment is detached is discarded after its entity tags are
			// cleared.
			@Override
			public void onResult(boolean isSuccess, Exception exception) {
				currentLoadListTask = null;

				if (isAdded() == false) {
					if (etagMap != null) {
						etagMap.clear();
					}
					return;
				}

				// Each result goes through begin, then success or failure, then end, so refresh
				// indicators stop and the empty or error view is updated on every outcome.
				resultBegin();
				if (isSuccess) {
					resultSuccess();
				} else {
					resultFailure(exception);
				}
				resultEnd(exception);
			}
			
			// REFRESH and AUTO loads end the header indicator, MORE_LOADING ends the footer
			// indicator, and ENTIRE or FOLDED loads end both.
			private void resultBegin() {
				checkBackgroundUpload();
				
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
			}
			
			// The first visible row, its view type, its offset and a clone of its post are
			// captured before the new page is merged. After the merge, they are used to keep the
			// same post in view.
			private void resultSuccess() {
				int beforePosition = listView.getFirstVisiblePositionWithoutOverHeader();
				int beforeViewType = adapterWrapper.getItemViewType(listView.getFirstVisiblePosition());
				View topView = listView.getChildAt(0);
				int yPosition = (topView == null) ? 0 : topView.getTop();

				Post beforeTopPost = null;
				if ((beforePosition >= 0) && (beforePosition < listView.getCount())) {
					beforeTopPost = (Post) listView.getItemAtPosition(beforePosition);
					if (beforeTopPost != null) {
						beforeTopPost = (Post) beforeTopPost.clone();
					}
				}
				
				PostListHelper.checkMoveTop(listView, (initialBeforePosition - beforePosition), (initialYPosition - yPosition));
				// Runs before reflectResult, while curListContainer still holds the old first id
				// to compare against.
				checkNewPost(lastListContainer);
				
				// reflectResult merges the page according to loadingType and position, and returns
				// the number of new rows added above the current ones. That count feeds
				// restoreScrollPosition below.
				int newUpperRowCount = RefreshableListHelper.reflectResult(loadingType, listView, curListContainer, lastListContainer, null, position);
				adapterWrapper.notifyDataSetChanged();
				listView.notifyShowListCompleted();
				
				switch (loadingType) {
				case REFRESH_LOADING:
				case ENTIRE_LOADING:
					listView.setSmoothSelectionTop();
					break;
				default:
					boolean moveTop = PostListHelper.hasMoveTopFlag(listView);
					if (false == moveTop) {
						restoreScrollPosition(newUpperRowCount, beforePosition, beforeViewType, beforeTopPost, yPosition);
					}
					break;
				}
				// Preloading is posted so it starts after the list has laid out the merged rows.
				listView.post(new Runnable() {
					@Override
					public void run() {
						adapterWrapper.startPreLoading();
					}
				});
			}
			
			// A NotModified refresh keeps the current data and only calls refreshRegion(position)
			// and redraws. A failed folded load turns the first FOLDED_LOADING item back into
			// FOLDED so it can be clicked again. Other failures change nothing here.
			private void resultFailure(Exception exception) {
				switch (loadingType) {
				case REFRESH_LOADING:
					if (exception instanceof NotModifiedException) {
						curListContainer.refreshRegion(position);
						adapterWrapper.notifyDataSetChanged();
						listView.notifyShowListCompleted();
					}
					break;
				case FOLDED_LOADING:
					for (Post post : curListContainer.list) {
						if (post.itemType == ItemType.FOLDED_LOADING) {
							post.itemType = ItemType.FOLDED;
							break;
						}
					}
					adapterWrapper.notifyDataSetChanged();
					listView.notifyShowListCompleted();
					break;
				default:
					break;
				}
			}
			
			// Empty-view type is chosen with pick lists first, then friends lists, then EMPTY_POST
			// for everything else. It is shown with the exception when the container is empty.
			private void resultEnd(Exception exception) {
				ExceptionViewHelper.ViewType viewType = ExceptionViewHelper.ViewType.EMPTY_POST;
				if (listType.isPickList()) {
					viewType = ExceptionViewHelper.ViewType.EMPTY_PICK;
				} else if (listType.isFriendsList()) {
					viewType = ExceptionViewHelper.ViewType.EMPTY_FRIENDS;
				}
				ExceptionViewHelper.showError(listView, viewType, exception, (curListContainer.size() == 0));
				
				// A pending move-top flag becomes a smooth scroll to the top on the next message,
				// and the flag is cleared at once. Without the flag, beginSelectPostId(true)
				// scrolls to a preselected post and clears the selection.
				if (PostListHelper.hasMoveTopFlag(listView)) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listView.setSmoothSelectionTop();
						}
					});
					listView.setTag(R.id.move_top_tag, Boolean.FALSE);
				} else {
					beginSelectPostId(true);
				}
			}
			
			// Example: the current first id is 100 and the new page's first id is 105, so
			// update(listType, true) is sent. Equal or smaller ids, or a missing container, send
			// nothing.
			private void checkNewPost(ListContainer<Post> newListContainer) {
				if ((curListContainer != null) && 
						(newListContainer != null) && 
						(curListContainer.getFirstId() < newListContainer.getFirstId())) {
					MainFrameFragmentActivity.NewPostChecker newPostChecker = getNewPostChecker();
					if (newPostChecker != null) {
						newPostChecker.update(listType, true);
					}
				}
			}
			
			// Example: 2 new upper rows with a view type count of 3 move the anchor from position
			// 4 to 10. The helper may return a corrected position; -1 means no position was found
			// and the scroll is left unchanged.
			private void restoreScrollPosition(int newUpperRowCount, int beforePosition, int beforeViewType, Post beforeTopPost, int yPosition) {
				int correctNewUppperRowCount = newUpperRowCount * adapterWrapper.getViewTypeCount();
				int correctNewPosition = beforePosition + correctNewUppperRowCount;
				int correctPosition = PostListHelper.restoreListViewPosition(listView, curListContainer.list, adapterWrapper.getViewTypeCount(), correctNewPosition, beforeViewType, beforeTopPost);
				if (correctPosition != -1) {
					listView.setSelectionFromTop(correctPosition, yPosition);
					
					// 같은 위치를 다음 메시지 처리 시점에 한 번 더 지정한다.
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelectionFromTop(correctPosition, yPosition);
						}
					});
				}
			}
			
			// Runs only for upload-related lists with a pending completion. The flag is cleared
			// before the delayed reactCompleteAll is posted, so each completion is reacted to
			// once.
			private void checkBackgroundUpload() {
				if (true == listType.isBackgroundUploadRelated() && true == needReactCompleteAll) {
					needReactCompleteAll = false;
					listView.postDelayed(new Runnable() {
						@Override
						public void run() {
							uploadHeaderHelper.reactCompleteAll();
						}
					}, UPLOAD_REACT_COMPLETE_ALL_DELAY);
				}
			}
			
		}, curListContainer.size() > 0);
		
		currentLoadListTask = task;
		task.execute();
	}
	
	/**
	 * A blank bean name means this list type has no new-post checker, and callers skip the update.
	 */
	private MainFrameFragmentActivity.NewPostChecker getNewPostChecker() {
		String beanName = listType.getNewPostCheckerBeanName();
		return StringUtils.isBlank(beanName) ? null : (MainFrameFragmentActivity.NewPostChecker) container.getBean(beanName);
	}

	/**
	 * Uses the post id held by TagFrameFragmentActivity, where 0 means none. Example: match at
	 * container index 5, view type count 3, itemsPerRow 3, 1 header gives 15/3+1 = 6; a match at
	 * index 0 gives 0+1 = 1. With endOfSelect true the id is cleared even when no post matched.
	 */
	private void beginSelectPostId(boolean endOfSelect) {
		Activity activity = getActivity();
		if ((activity == null) || (activity instanceof TagFrameFragmentActivity)) {
			long beginSelectPostId = TagFrameFragmentActivity.getSelectedPostId();
			if (0L != beginSelectPostId) {
				int listContainerSize = curListContainer.size();
				for (int position = 0; position < listContainerSize; position++) {
					Post item = curListContainer.get(position);
					if (beginSelectPostId == item.postId) {
						TagFrameFragmentActivity.setSelectedPostId(0L);
						
						int selectionPos = (position > 0 ? position * adapterWrapper.getViewTypeCount() : 0)
								/ curListContainer.itemsPerRow + listView.getHeaderViewsCount();
						handler.post(new Runnable() {
							@Override
							public void run() {
								listView.setSelection(selectionPos);
							}
						});
						break;
					}
				}
				if (true == endOfSelect) {
					TagFrameFragmentActivity.setSelectedPostId(0L);
				}
			}
		}
	}
	
	/**
	 * Explicit non-null arguments win. Each null argument falls back to the in-memory profile
	 * value, which is itself null when the header frame is not a MyHeaderFrame.
	 */
	public void reloadHomeSkin(String homeSkinType, String homeSkinBorderType, String homeSkinTransparency, String homeSkinBGImageUrl) {
		this.homeSkinType = (homeSkinType == null ? getHomeSkinType() : homeSkinType);
		this.homeSkinBorderType = (homeSkinBorderType == null ? getHomeSkinBorderType() : homeSkinBorderType);
		this.homeSkinTransparency = (homeSkinTransparency == null ? getHomeSkinTransparency() : homeSkinTransparency);
		this.homeSkinBGImageUrl = (homeSkinBGImageUrl == null ? getHomeSkinBGImageUrl() : homeSkinBGImageUrl);
		updateHomeSkin(this.homeSkinType, this.homeSkinBorderType, this.homeSkinTransparency, this.homeSkinBGImageUrl);
	}
	
	/**
	 * Lists that are not "my" containers always get a fixed background color chosen by fragment
	 * class. For "my" containers, a BLIND skin status replaces the skin type with "01". A null
	 * skin type skips the background and the border. A user skin loads the profile's background
	 * image; otherwise the color or pattern of the matching SkinItem is used.
	 */
	protected void updateHomeSkin(String homeSkinType, String homeSkinBorderType, String homeSkinTransparency, String homeSkinBGImageUrl) {
		boolean myContainer = listType.isMyContainer();
		boolean skinTypeBlank = StringUtils.isBlank(homeSkinType);
		boolean warningExceptionMedia = !myContainer || (myContainer && skinTypeBlank);
		if (warningExceptionMedia) {
			ExceptionViewHelper.setErrorViewBackgroundColor(listView, R.color.common_bg);
		} else {
			ExceptionViewHelper.setErrorViewBackgroundColor(listView, R.color.transparent);
		}

		if (myContainer == false) {
			if (this instanceof PostListUsersFragment) {
				listView.setBackgroundResource(R.color.common_bg);
			} else {
				listView.setBackgroundResource(R.color.post_list_default_bg);
			}
		} else {
			UserProfile userProfile = getUserProfile();
			if (null != userProfile) {
				StatusType userStatus = userProfile.homeSkinStatus;
				switch (userStatus) {
				case BLIND:
					homeSkinType = "01";
					break;
				default:
					break;
				}
			}

			boolean userItem = SkinType.isUserBackgroundSkinType(homeSkinType);
			if (userItem || (homeSkinType != null)) {
				SkinType.SkinItem skinItem = SkinType.getHomeSkinBackground(homeSkinType);
				
				if (userItem) {
					PostListHelper.loadUserBGImage(this, listView, userProfile, R.color.post_list_default_bg);
				} else {
					if (skinItem.listResId == 0) {
						listView.setBackgroundColor(skinItem.listColor);
						listView.setPatternBackground(false, 0);
						listView.setTag(R.id.tag_image_url, null);
					} else {
						listView.setBackgroundColor(0); //color.transparent
						listView.setPatternBackground(true, skinItem.listResId);
						listView.setTag(R.id.tag_image_url, null);
					}
				}

				// The border item is looked up separately from the background one. A null result
				// leaves the adapter's image background color unchanged.
				skinItem = SkinType.getHomeSkinBorder(homeSkinBorderType);
				if (skinItem != null) {
					adapterWrapper.setImageBackgroundColor(skinItem, homeSkinTransparency);
				}
			}
		}
	}
	
	/**
	 * Profile values exist only in memory on a MyHeaderFrame. For any other header type, this and
	 * the four skin getters below all return null.
	 */
	protected UserProfile getUserProfile() {
		return (headerFrame instanceof MyHeaderFrame) ? ((MyHeaderFrame) headerFrame).loadHeaderValuesFromMemory() : null;
	}
	
	protected String getHomeSkinType() {
		UserProfile userProfile = getUserProfile();
		return (userProfile != null) ? userProfile.homeSkinType : null;
	}

	protected String getHomeSkinBorderType() {
		UserProfile userProfile = getUserProfile();
		return (userProfile != null) ? userProfile.homeSkinBorderType : null;
	}
	
	protected String getHomeSkinTransparency() {
		UserProfile userProfile = getUserProfile();
		return (userProfile != null) ? userProfile.homeSkinTransparency : null;
	}
	
	protected String getHomeSkinBGImageUrl() {
		UserProfile userProfile = getUserProfile();
		return (userProfile != null) ? userProfile.homeSkinBGImageUrl : null;
	}
	
}
