/*
 * Shows a pull-to-refresh list of news entries, filled first from a per-user cache and then from
 * the server. onCreate creates a one-count latch. onInitialize builds the list view and adapter,
 * sets the cache key and starts the cache read, which counts the latch down whether it succeeds,
 * fails or is skipped. Each server load waits on that latch in the background before its result is
 * merged, so cached data is applied before fresh data. Changes set a modified flag, and onDestroy
 * writes the list back to the cache only when that flag is set.
 */
package jp.quatenex.pick.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.NewsAdapter;
import jp.quatenex.pick.android.api.NewsAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.notice.BadgeUpdateHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.container.NewsListContainer;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.news.News;
import jp.quatenex.pick.android.model.domain.push.PushBadgePayload;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * 新着情報フラグメントクラス<br>
 * 
 */
public class NewsFragment extends BaseFragment {

	/**
	 * Sent with each NStatHelper event raised here ("refresh", "viewmore", "viewmore2") and handed
	 * to the adapter.
	 */
	private static final String AREA_CODE = "nws_nws";
	/**
	 * Appended to the user hash to form cacheKey; a hash "abc" gives "abc_news".
	 */
	private static final String CACHE_KEY = "_news";
	/**
	 * The adapter is built on this same container, so cache and server results are copied or
	 * merged into it in place rather than replacing it.
	 */
	private final ListContainer<News> curListContainer = new ListContainer<News>();
	private NewsAdapter adapter;
	private HandyAsyncTaskRe task;
	private CacheProxy.Category cacheCategory = CacheProxy.Category.NEWS_LIST;
	/**
	 * Stays empty when no user is logged in, and an empty key turns off both the cache read and
	 * the cache write.
	 */
	private String cacheKey = "";
	/**
	 * Set when the shown list changes through a server merge, a single-post confirmation or a
	 * status update; cleared once the list is queued for the cache.
	 */
	private boolean modified = false;
	/**
	 * Counted down once by the cache read; background server loads wait on it before merging.
	 */
	private CountDownLatch latch;
	/**
	 * True from the start of the badge update in onActivityResult until its onResult; while true,
	 * loadNewsList skips its own badge update.
	 */
	private boolean badgeUpdate = false;

	private final BaseFragmentActivity.OnActivityCallbackListener activityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {

		@Override
		public void onBackPressed() {
		}

		@Override
		public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
			// Requests with code Base.REQ_CODE_NEWS_CONFIRM come back from the post detail screen;
			// other request codes are ignored.
			if (requestCode == Base.REQ_CODE_NEWS_CONFIRM) {
				badgeUpdate = true;
				BadgeUpdateHelper.updateBadgeCount(getActivity(), new BadgeUpdateHelper.OnResultListener() {

					@Override
					public void onSuccess(final PushBadgePayload badge) {
						// The callback can arrive after the fragment is detached, when
						// getActivity() would not give a usable activity.
						if (isAdded()) {
							ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
							if (toolTipHelper.triggerToolTip(ToolTipHelper.ToolTipType.PULLDOWN_CLEAR)) {
								toolTipHelper.showToolTip(getActivity(), ToolTipHelper.ToolTipType.PULLDOWN_CLEAR);
								// The flag is set back to true only by onSelected when the tab is
								// chosen from the GNB.
								ToolTipHelper.ToolTipType.PULLDOWN_CLEAR.visiable = false;
							}
						}
					}

					@Override
					public void onResult(final boolean result, final Exception exception) {
						badgeUpdate = false;
					}
				});
				if (data != null) {
					// A missing extra reads as 0, which is treated as "no post", so nothing is
					// updated.
					long postId = data.getLongExtra("postId", 0L);
					if (0 != postId) {
						if (resultCode == Activity.RESULT_OK) {
							newsConfirmed(postId);
						} else if (resultCode == ErrorCode.CODE_BLIND_POST.code || //
								resultCode == ErrorCode.CODE_DELETED_POST.code) {
							// A blind or deleted post is marked confirmed like a normal return,
							// and its entry is then fetched again to pick up the new post status.
							newsConfirmed(postId);
							postStatusChanged(postId);
						}
					}
				}
			}
		}

		@Override
		public void onRefreshByMenu() {
			loadNewsList(0L, LoadingType.AUTO_LOADING, 0);
		}

		@Override
		public void onRefreshWhenLoginSucceeded() {
			loadNewsList(0L, LoadingType.ENTIRE_LOADING, 0);
		}

	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Base.LOG.debug("NewsFragment onCreate");
		setContentView(R.layout.news_main);
		// One count, released by loadListInCachePriority on every path, including when there is no
		// cache key.
		latch = new CountDownLatch(1);
	}

	@Override
	public void onInitialize() {
		super.onInitialize();

		// Order matters: listView and adapter must exist before the cache read uses them, and
		// cacheKey must be set before loadListInCachePriority checks it.
		initListView();
		initCache();
		loadListInCachePriority();
	}

	@Override
	public void onResume() {
		super.onResume();
		TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, null);
		// Each resume fetches the newest page; the background part of this load waits on the
		// latch, so it cannot merge before the cache read is done.
		loadNewsList(0L, LoadingType.AUTO_LOADING, 0);
	}

	@Override
	public void onSelected(SelectedType slected) {
		if (SelectedType.GNB == slected) {
			ToolTipHelper.ToolTipType.PULLDOWN_CLEAR.visiable = true;
		}
	}

	@Override
	public void onStop() {
		ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
		toolTipHelper.hideToolTip(ToolTipHelper.ToolTipType.PULLDOWN_CLEAR);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// Runs before super.onDestroy while curListContainer still holds the shown list.
		saveListToCachePriority();
		super.onDestroy();
	}

	@Override
	protected void restore() {
		// Redraws only when an adapter exists and the list view has at least one row.
		if (adapter != null && listView.getCount() != 0) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
		return activityCallbackListener;
	}

	/**
	 * キャッシュを初期化する
	 */
	private void initCache() {
		if (LoginFacade.isLogined()) {
			cacheKey = LoginFacade.getUserHash() + CACHE_KEY;
		}
	}

	/** リストビューの初期化 */
	public void initListView() {
		listView = RefreshableListHelper.getRefreshableListView(this);
		listView.setOnRefreshListener(new DefaultOnRefreshListener(getActivity()) {
			@Override
			public void onHeaderRefresh() {
				// With entries on screen, everything up to the newest entry is first confirmed on
				// the server and the reload follows; with an empty list the reload runs directly.
				NStatHelper.sendEvent(AREA_CODE, "refresh");
				final ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
				toolTipHelper.hideToolTip(ToolTipHelper.ToolTipType.PULLDOWN_CLEAR);
				toolTipHelper.disableToolTip(ToolTipHelper.ToolTipType.PULLDOWN_CLEAR);
				if (adapter != null) {
					adapter.clearFadeInEffect();
				}
				if (curListContainer.list.size() > 0) {
					confirmAllNewsAndHeadRefresh();
				} else {
					loadNewsList(0L, LoadingType.AUTO_LOADING, 0);
				}
			}

			@Override
			public void onFooterRefresh() {
				NStatHelper.sendEvent(AREA_CODE, "viewmore");

				if (curListContainer.size() > 0) {
					// Pages older entries using the last entry's id as the search base; nothing is
					// requested while the list is empty.
					loadNewsList(curListContainer.getLastId(), LoadingType.MORE_LOADING, 0);
				}
			}

			@Override
			public void onEmptyList() {
				ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EMPTY_NEWS);
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Converts the adapter position to a list index; with one header view, position 1
				// is index 0.
				int currentPosition = position - listView.getHeaderViewsCount();
				if (currentPosition >= 0 && currentPosition <= (curListContainer.size() - 1)) {
					News current = curListContainer.list.get(currentPosition);
					if (current.itemType == ItemType.FOLDED) {
						NStatHelper.sendEvent(AREA_CODE, "viewmore2");
						// The folded row switches to a loading state and is redrawn before the
						// request starts.
						current.itemType = ItemType.FOLDED_LOADING;
						adapter.notifyDataSetChanged();
						// The id of the entry just above the fold is the search base; a fold at
						// index 0 uses 0, the same base as a top refresh.
						long lastId = 0;
						if (currentPosition > 0) {
							lastId = curListContainer.list.get(currentPosition - 1).getId();
						}
						loadNewsList(lastId, LoadingType.FOLDED_LOADING, currentPosition);
					}
				}
			}
		});

		curListContainer.setItemFactory(new ItemFactory.NewsFactory());
		adapter = new NewsAdapter(getActivity(), hashCode(), curListContainer, AREA_CODE);
		listView.setAdapter(adapter);
	}

	/**
	 * Listを取得する
	 */
	public void loadListInCachePriority() {
		// Without a cache key there is nothing to read, so the latch is released at once so server
		// loads do not wait for it.
		if (cacheKey.length() <= 0) {
			latch.countDown();
		} else {
			// Listがない場合だけローディングを表示する
			if (curListContainer.size() == 0) {
				ExceptionViewHelper.showLoadingView(listView);
			}
			DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
				ListContainer<News> cachedListContainer;

				@Override
				protected boolean executeDbWork() {
					cachedListContainer = (ListContainer<News>) getCacheProxy().getFromCache(cacheCategory, cacheKey); // リスト取得

					// A missing or empty cached list counts as failure, which leads to onFailed
					// and leaves the current list unchanged.
					return cachedListContainer != null && cachedListContainer.size() > 0;
				}

				@Override
				protected void onSucceeded() {
					Base.LOG.debug("NewsFragment cacheListContainer size=" + cachedListContainer.size());
					// Copied into the existing container because the adapter reads that object.
					curListContainer.copy(cachedListContainer);
					adapter.notifyDataSetChanged();
					// Shows the loading footer only when the cached container says more entries
					// exist.
					listView.setLoadingFooterView(curListContainer.hasNext);

					ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_NEWS, null, curListContainer.size() == 0);
					// Released on both success and failure so waiting server loads can go on.
					latch.countDown();
				}

				@Override
				protected void onFailed() {
					latch.countDown();
				}
			};

			dbTask.execute();
		}
	}

	/**
	 * Listを保存する
	 */
	public void saveListToCachePriority() {
		if (modified && cacheKey.length() > 0) {
			// Only a truncated copy is queued, and only after a change and only for a logged-in
			// user.
			getCacheProxy().putInQueue(cacheCategory, cacheKey, ListContainerSyncManager.truncateList(curListContainer));
			modified = false;
		}
	}

	/**
	 * 新着情報をサーバーから取得する
	 * @param lastId 検索基準ID
	 * @param loadingType 読み込み種類
	 * @param position 挿入位置
	 */
	public void loadNewsList(final long lastId, final LoadingType loadingType, final int position) {

		// The full loading view is shown only when nothing is on screen; otherwise the existing
		// rows stay visible during the load.
		if (curListContainer.size() == 0) {
			ExceptionViewHelper.showLoadingView(listView);
		}

		task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
			NewsListContainer lastListContainer;

			@Override
			public boolean executeExceptionSafely() {
				Base.LOG.debug("News list loading start lastId:" + lastId);
				try {
					lastListContainer = new NewsAPI().getNewsList(lastId);
				} finally {
					// The wait sits in finally, so a server load never gets past this point, with
					// a result or with an exception, before the cache read has been applied.
					LatchHelper.awaitSafely(latch);
				}
				if (adapter != null) {
					// Image downloads for the new entries start here on the background side,
					// before the result reaches the UI thread.
					adapter.populateBackgroundImageDownload(lastListContainer);
				}
				return true;
			}

			@Override
			public void onResult(final boolean result, final Exception exception) {
				// Cleared first so the field holds only a task that is still running.
				task = null;
				if (isAdded()) {
					// Both refresh indicators are closed whatever the loading type, because the
					// same method serves header, footer and folded loads.
					listView.onHeaderRefreshComplete();
					listView.onFooterRefreshComplete();
					if (result) {
						Base.LOG.debug(String.format("News loading cnt:%d hasNext:%s", lastListContainer.size(),
								lastListContainer.hasNext));
						for (News news : lastListContainer.list) {
							Base.LOG.debug(news.toString());
						}
						// The loading type and position decide how the new page is merged: a top
						// refresh, an append for "more", or an insert at the folded row.
						RefreshableListHelper.reflectResult(loadingType, listView, curListContainer, lastListContainer, adapter, position);
						modified = true;
					} else {
						Base.LOG.warn("News list loading end. result false ", exception);
					}
					// Shows the empty view or an error only when the list is still empty after the
					// merge.
					ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_NEWS, exception, curListContainer.size() == 0);
				}
			}
		}, curListContainer.size() > 0);
		task.execute();
		// バッジ更新
		if (!badgeUpdate) {
			// Skipped while the badge update from onActivityResult is still pending.
			BadgeUpdateHelper.updateBadgeCount(getActivity());
		}
	}

	/** ヘッダリフレッシュ時の全件エントリ確認API＆ﾍｯﾀﾞﾘﾌﾚｯｼｭAPI実行 */
	public void confirmAllNewsAndHeadRefresh() {
		// Reads the first entry, so the caller must make sure the list is not empty;
		// onHeaderRefresh checks this.
		final long newsId = curListContainer.list.get(0).newsId;

		// 全件確認APIを呼び出す
		HandyAsyncTaskRe task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
			@Override
			public boolean executeExceptionSafely() {
				NewsAPI api = new NewsAPI();
				api.newsConfirmBefore(newsId);
				return true;
			}

			@Override
			public void onResult(final boolean result, final Exception exception) {
				// The reload below runs whether the confirmation succeeded or failed, so a
				// pull-down always ends in a fresh load.
				if (isAdded()) {
					if (result) {
						allNewsConfirmed();
					} else {
						Base.LOG.warn("confirmAllNewsAndHeadRefresh. result false ", exception);
					}
					// APIを呼び出して完了後にヘッドリフレッシュ実行
					loadNewsList(0L, LoadingType.AUTO_LOADING, 0);
				}
			}
		});
		task.execute();
	}

	/** curListContainer内のnewsをすべて確認済みにする */
	private void allNewsConfirmed() {
		// Marks the local entries confirmed to match the server; it does not set modified, so the
		// following reload is what updates the cache.
		for (Iterator<News> iter = curListContainer.list.iterator(); iter.hasNext();) {
			News news = iter.next();
			news.confirmFlag = true;
		}
		if (curListContainer.list.size() > 0) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 新着確認済み処理
	 * @param postId 記事ID
	 */
	private void newsConfirmed(final long postId) {
		// Several entries can refer to the same post, so every match is marked, and the list is
		// redrawn only when one matched.
		if (0 != postId) {
			boolean dataChanged = false;
			for (News news : curListContainer.list) {
				if (news.postId == postId) {
					news.confirmFlag = true;
					dataChanged = true;
				}
			}
			if (dataChanged) {
				modified = true;
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 投稿状態が変わった場合の再読み込み処理
	 * @param postId 記事ID
	 */
	private void postStatusChanged(final long postId) {
		if (0 != postId) {
			for (News news : curListContainer.list) {
				if (news.postId == postId) {
					// Only the first entry for the post is reloaded; the status that comes back is
					// then written to every entry with that post id.
					reloadNews(news.newsId);
					return;
				}
			}
		}
	}

	/** バッググラウンド処理により、新着情報をリロードする */
	private void reloadNews(final long newsId) {
		HandyAsyncTaskRe task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
			NewsListContainer listContainer;

			public boolean executeExceptionSafely() {
				// The first entry of the response is taken as the reloaded news; an empty response
				// changes nothing.
				listContainer = new NewsAPI().getNewsList(newsId, 1);
				return true;
			}

			public void onResult(final boolean result, final Exception exception) {
				if (isAdded()) {
					if (result) {
						if (listContainer.list.size() > 0) {
							News news = listContainer.list.get(0);
							updatePostStatus(news.postId, news.postStatusCode);
						}
					} else {
						Base.LOG.warn("updateNews loading end. result false ", exception);
					}
				}
			}
		});
		task.execute();
	}

	/**
	 * 公開状態のアップデート
	 * 
	 * @param postId
	 *            記事ID.
	 * @param postStatusCode
	 *            公開状態
	 */
	private void updatePostStatus(final long postId, final String postStatusCode) {
		// A zero id or a blank status is ignored, so a reload without a status never clears the
		// current value.
		if (0 != postId && !StringUtils.isBlank(postStatusCode)) {
			boolean dataChanged = false;
			for (News news : curListContainer.list) {
				if (news.postId == postId) {
					news.postStatusCode = postStatusCode;
					dataChanged = true;
				}
			}
			if (dataChanged) {
				modified = true;
				adapter.notifyDataSetChanged();
			}
		}
	}

}
