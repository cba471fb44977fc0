/*
 * Shows a paged, pull-to-refresh list of users that can be picked as direct-message recipients,
 * and opens the message screen for the tapped user. onCreate sizes the profile images, builds the
 * list and adapter over the shared currentListContainer, then starts the first load. Every load
 * goes through loadItem, which fetches a page from DmAPI using the creation date of the last
 * loaded user as a cursor, queues thumbnail downloads, and merges the page into the container in
 * onResult. The task field allows only one load at a time, so refresh, load-more and menu-refresh
 * requests made while a load is running are dropped.
 */
package jp.quatenex.pick.android.activity;

import android.os.Bundle;
import android.view.View;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.DmSelectUserAdapter;
import jp.quatenex.pick.android.api.DmAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.DateUtils;
import jp.quatenex.pick.android.util.DeviceUtils;

public class DmSelectUserActivity extends BaseActivity {
	/**
	 * Area code sent with each analytics event from this screen.
	 */
	private static final String AREA_CODE = "nws_dmu";
	private DmSelectUserAdapter<GraphUser> adapter;
	protected int profileImageRawSize;
	/**
	 * Backing list shared by the adapter and every load; its last item supplies the paging cursor.
	 */
	private final ListContainer<GraphUser> currentListContainer = new ListContainer<GraphUser>();
	/**
	 * Non-null while a load is running; loadItem checks it to avoid overlapping loads, and
	 * onResult clears it.
	 */
	private HandyAsyncTaskRe task;
	private final View.OnClickListener listener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each row view carries its user as the tag; a view without a tag is ignored.
			BaseUser data = (BaseUser) v.getTag();
			if (data != null) {
				NStatHelper.sendEvent(AREA_CODE, "userthumbnail");
				DmDetailActivity.startActivity(DmSelectUserActivity.this, data.userNick, data.userHash);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dm_select_user);
		
		TitleHelper.setTitleText(this, getString(R.string.select_user));
		
		initProxyPostfix();
		
		// The list and adapter must exist before loadItem runs, since it shows the loading view on
		// listView and onResult notifies adapter.
		initList(); 
		
		currentListContainer.setItemFactory(new ItemFactory.GraphUserFactory());
		loadItem(LoadingType.ENTIRE_LOADING);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		TitleHelper.initHeaderListenerForContainedActivity(this, listView, null);
	}
	
	@Override
	protected void restore() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	private void initProxyPostfix() {
		// Width of one of three thumbnail columns: screen width minus two side paddings and two
		// gaps, divided by three with truncation; for example 1080 - (16*2 + 8*2) = 1032 gives 344
		// pixels.
		int padding = getResources().getDimensionPixelSize(R.dimen.grid_view_padding_side) * 2
				+ getResources().getDimensionPixelSize(R.dimen.grid_view_padding_gap) * 2;
		int width = DeviceUtils.getWidth() - padding;
		profileImageRawSize = width / 3;
	}
	
	protected void initList() {
		listView = RefreshableListHelper.getRefreshableListView(this);
		listView.setDivider(null);
		listView.showLoadingFooterView();
		
		listView.setOnRefreshListener(new DefaultOnRefreshListener(this) {
			@Override
			public void onHeaderRefresh() {
				NStatHelper.sendEvent(AREA_CODE, "refresh");				
				if (adapter != null) {
					adapter.clearFadeInEffect();
				}
				// A refresh fetches from the top with an empty date cursor, see
				// executeExceptionSafely.
				loadItem(LoadingType.REFRESH_LOADING);
			}

			@Override
			public void onFooterRefresh() {
				NStatHelper.sendEvent(AREA_CODE, "viewmore");
				loadItem(LoadingType.MORE_LOADING);
			}

			@Override
			public void onEmptyList() {
				ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EMPTY_DM_USER);
			}
		});

		// The activity hash code is the group id; populateBackgroundImageDownload passes the same
		// id for its thumbnail downloads.
		adapter = new DmSelectUserAdapter<GraphUser>(
				this, hashCode(), currentListContainer.list,
				listener, null);
		listView.setAdapter(adapter);
		TitleHelper.initListLayout(this, listView);
	}

	private void loadItem(final LoadingType loadingType) {
		if (task == null) {
			// The full-screen loading view appears only when nothing is shown yet; otherwise the
			// existing rows stay visible.
			if ( currentListContainer.size() == 0) {
				ExceptionViewHelper.showLoadingView(listView);
			}
			task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
				ListContainer<GraphUser> lastListContainer;
				
				@Override
				public boolean executeExceptionSafely() {
					// An empty cursor asks the API for the first page.
					String created = "";
					
					if(loadingType != LoadingType.REFRESH_LOADING && currentListContainer.list.size() > 0) // unless refreshing, continue from the last loaded item
					{
						// The paging key is the created date of the last row; for a load-more
						// after 20 rows, row index 19 supplies the date string.
						GraphUser data = currentListContainer.list.get(currentListContainer.list.size() - 1);
						created = DateUtils.getStringFromDate(data.created);
					}
					
					DmAPI api = new DmAPI();
					lastListContainer = api.getPossibleDmUserListByDate(created);
					// Thumbnail downloads are queued here, before the page is merged in onResult;
					// a null container is skipped inside the method.
					populateBackgroundImageDownload(lastListContainer);
					// A null response counts as failure, and onResult then leaves the list
					// unchanged.
					return lastListContainer != null;
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
					// Cleared first so that a later refresh or load-more can start another task.
					task = null;
					// Both indicators are completed, whichever kind of load ran.
					listView.onHeaderRefreshComplete();
					listView.onFooterRefreshComplete();
					
					if(result) {
						// Merges the new page according to loadingType, and only on success.
						RefreshableListHelper.reflectResult(loadingType, listView, currentListContainer, lastListContainer, null, 0);
					}
					
					adapter.notifyDataSetChanged();
					listView.notifyShowListCompleted();
					// The last argument tells showError whether the list is still empty after this
					// load.
					ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_DM_USER, e, currentListContainer.size() == 0);
				}
			}, currentListContainer.size() != 0);
			task.execute();
		}
	}
	
	private void populateBackgroundImageDownload(final ListContainer<GraphUser> container) {
		if (container != null) { 
			int groupId = hashCode(); 
			for (BaseUser data : container.list) {
				ImageFactory.backgourndDownloadSmall(groupId, data.getInitUserProfileUrlFit(profileImageRawSize), null);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(AREA_CODE, "backbutton");
		super.onBackPressed();
	}

	@Override
	public void onRefreshByMenu() {
		loadItem(LoadingType.REFRESH_LOADING);
	}
}
