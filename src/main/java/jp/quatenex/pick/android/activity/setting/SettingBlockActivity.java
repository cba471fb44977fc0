/*
 * Shows the block list and lets the user block or unblock others by nickname. onCreate builds a
 * refreshable list with a search header, and loadList fetches pages of BlockUser into
 * curListContainer, which BlockAdapter reads directly. The block button or the Enter key runs
 * SearchUserAsyncCommand. When the nickname matches exactly, it calls BlockHelper.addBlock, and
 * BlockListener moves or inserts that user at the top of the list. Unblock buttons call
 * BlockHelper.removeBlock, and UnBlockListener removes the row by hash. Only one list load runs at
 * a time, guarded by the task field, and each change ends in handleExceptionView to choose between
 * the rows and the empty view.
 */
package jp.quatenex.pick.android.activity.setting;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.Account;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.textview.BackKeyPreImeEditText;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.BlockAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.BlockHelper;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.block.BlockUser;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.DateUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class SettingBlockActivity extends BaseSettingActivity {

	/**
	 * Area code passed to NStatHelper.sendEvent for this screen's events; the menu refresh sends
	 * "hdm" instead.
	 */
	private static final String AREA_CODE = "set_blk";

	// 리스트의 사이즈.
	private final int DEFAULT_LIST_SIZE = ListViewHelper.getListItemSize();

	/**
	 * Non-null only while a list load is running; loadList drops new requests until onResult sets
	 * it back to null.
	 */
	private HandyAsyncTaskRe task;

	private BlockAdapter adapter;

	// background image download
	private FadeInOnUniqueImageLoadListener profileImageLoadListner;

	/**
	 * Pixel width used to pick the profile image URL, both when prefetching in
	 * populateBackgroundImageDownload and when binding rows.
	 */
	private int thumbnailWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_block);

		TitleHelper.setTitleText(this, getString(R.string.setting_pick_block));

		initImageDownloader();
		initListView();

		TitleHelper.initListLayout(this, listView);

		// First load with no paging parameters; the container is still empty, so the loading view
		// is shown.
		loadList(LoadingType.ENTIRE_LOADING, null);
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The adapter exists once onCreate has run; redrawing here shows the current container
		// contents whenever the activity becomes visible again.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(AREA_CODE, "backbutton");
		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh_only_menu, menu);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh_menu:
				NStatHelper.sendEvent("hdm", "refresh");
				onRefreshByMenu();
				break;
		}
		// The superclass still handles the item after the refresh branch, so its result is what
		// gets returned.
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public void onRefreshByMenu() {
		loadList(LoadingType.ENTIRE_LOADING, null);
	}

	/** 차단한 사용자의 프로필 화면으로 이동한다. */
	public void onClickBlockUserProfile(View view) {

		NStatHelper.sendEvent(AREA_CODE, "blockeduser");
		
		// mappingModel stores the row's BlockUser as the layout's tag; with no tag nothing is
		// opened.
		BlockUser item = (BlockUser) view.getTag();
		if (item != null) {
			MyFrameFragmentActivity.startActivity(this, item.userHash, item.userNick, null, null);
		}
	}

	/** 사용자 리스트 차단 해제 */
	public void onClickUnBlockBtn(View view) {

		NStatHelper.sendEvent(AREA_CODE, "unblockbutton");
		
		final BlockUser unBlockUser = (BlockUser) view.getTag();
		// The listener keeps only the hash, so the row is found again by hash after the removal
		// succeeds.
		final UnBlockListener listener = new UnBlockListener(unBlockUser.userHash);
		BlockHelper.removeBlock(this, unBlockUser.userHash, listener);
	}

	/** 사용자를 신고 차단한다. */
	public void onClickBlockBtn(View view) {

		NStatHelper.sendEvent(AREA_CODE, "blockbutton");
		
		// The keyboard is hidden before any check, so it also closes when the field is blank.
		InputMethodManagerHelper.hideIME(this, editText);

		String userNick = editText.getText().toString();
		if (StringUtils.isBlank(userNick)) {
			return;
		}

		Account account = LoginFacade.getAccount();
		// Blocking one's own nickname is refused with a dialog before any search is started.
		if (account != null && userNick.equals(account.getNickname())) {
			// 자기 자신을 미안함 신고를 하려고 합니다.
			new AlertDialogFragment.Builder(this).setMessage(R.string.self_user_blocked).setSimplePositiveButton().show();
			return;
		}

		// 신고할 사용자의 닉을 찾아서 그걸 반환해야 한다.
		searchUserAsyncCommand.setUserNick(userNick);
		ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, searchUserAsyncCommand);
		task.setCancelable(false);
		task.execute();
	}
	
	/**
	 * 검색창의 삭제 버튼을 클릭한다.
	 */
	public void onClickEditTextDelete(View view) {
		clearEditText();
	}

	//<editor-fold desc="# 정보 초기화">
	// -------------------------------------------------------------------------------
	//
	// 정보 초기화 할 부분입니다.
	//
	// -------------------------------------------------------------------------------

	private void initImageDownloader() {
		profileImageLoadListner = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.list_profile_box_80x80_default);
		this.thumbnailWidth = getResources().getDimensionPixelSize(R.dimen.profile_thumbnail);
	}

	private void initListView() {
		listView = RefreshableListHelper.getRefreshableListView(this);
		listView.setOnRefreshListener(new DefaultOnRefreshListener(this) {

			@Override
			public void onHeaderRefresh() {
				
				NStatHelper.sendEvent(AREA_CODE, "refresh");
				
				// profile 이미지가 바뀔수 있으므로 캐쉬를 지운다. 
				if (profileImageLoadListner != null) {
					profileImageLoadListner.clearUrlSet();
				}
				loadList(LoadingType.ENTIRE_LOADING, null);
			}

			@Override
			public void onFooterRefresh() {
				// Paging uses the blockDate of the last row as a cursor; for example, with 20 rows
				// loaded, row 20's blockDate is sent. An empty list requests nothing.
				int size = curListContainer.size();
				if (size > 0) {
					BlockUser user = curListContainer.get(size - 1);
					Map<String, String> param = new HashMap<String, String>();
					param.put("blockDate", user.blockDate);
					loadList(LoadingType.MORE_LOADING, param);
				}
			}

			@Override
			public void onEmptyList() {
				handleExceptionView(null);
			}
		});

		listView.addHeaderView(getHeaderView());

		adapter = new BlockAdapter();
		listView.setAdapter(adapter);
		listView.setDivider(null);
	}

	/**
	 * Rows shown by BlockAdapter; list loads, blocking and unblocking all change it in place.
	 */
	private final ListContainer<BlockUser> curListContainer = new ListContainer<BlockUser>();

	//<editor-fold desc="Header View">
	/** header 관련 */
	private BackKeyPreImeEditText editText;
	private ImageView editTextClearImageView;

	protected View getHeaderView() {
		View header = getLayoutInflater().inflate(R.layout.setting_block_header, listView, false);

		editTextClearImageView = (ImageView) header.findViewById(R.id.block_edittext_delete);
		editText = (BackKeyPreImeEditText) header.findViewById(R.id.block_edittext);

		// 타이핑 변화가 있을 때만 최초 추가/삭제.
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

				// The clear icon is shown only while text is present; the visibility checks skip
				// calls that would change nothing.
				if (editable != null && editable.length() > 0) {
					if (editTextClearImageView.getVisibility() != View.VISIBLE) {
						editTextClearImageView.setVisibility(View.VISIBLE);
					}
				} else {
					if (editTextClearImageView.getVisibility() != View.GONE) {
						editTextClearImageView.setVisibility(View.GONE);
					}
				}
			}
		});

		// 엔터 이벤트를 클릭해주면 button의 버튼 클릭 처리.
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {

				boolean isDoAction = false;
				// A hardware Enter key-down or the IME Done action both trigger blocking and
				// consume the event. onClickBlockBtn reads the text from editText, not from v.
				if ((keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					onClickBlockBtn(v);
					isDoAction = true;
				}

				return isDoAction;
			}
		});

		return header;
	}

	protected void clearEditText() {
		Editable edit = editText.getText();
		// The text is reset only when it is non-empty, so an already empty field triggers no
		// text-change callback.
		if (edit.length() > 0) {
			editText.setText("");
		}
	}
	//</editor-fold>

	//</editor-fold>

	// -------------------------------------------------------------------------------
	// 
	// 데이터 처리입니다.
	// 
	// -------------------------------------------------------------------------------
	
	//<editor-fold desc="# 데이터 처리">
	private void loadList(LoadingType loadingType, Map<String, String> paramMap) {

		// Requests made while a load runs are dropped, not queued; for example, a footer refresh
		// during the first load is ignored.
		if (task != null) {
			return;
		}

		// The loading view is used only when there is nothing to show; otherwise the existing rows
		// stay visible during the load.
		if (curListContainer.size() == 0) {
			ExceptionViewHelper.showLoadingView(listView);
		}
		task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {

			private ListContainer<BlockUser> lastListContainer;

			@Override
			public boolean executeExceptionSafely() {
				// Runs off the main thread; thumbnails are queued for download before the result
				// is returned, and a null container counts as failure.
				lastListContainer = new BlockAPI().getBlockUser(DEFAULT_LIST_SIZE, paramMap);
				populateBackgroundImageDownload(lastListContainer);
				return (lastListContainer != null);
			}

			@Override
			public void onResult(boolean success, Exception e) {
				// The task is cleared first so the next refresh can start; both refresh indicators
				// are reset whichever one triggered the load.
				task = null;
				listView.onHeaderRefreshComplete();
				listView.onFooterRefreshComplete();

				if (success) {
					// Only a successful result is merged according to the loading type; on failure
					// the current rows are kept and the error goes to handleExceptionView.
					RefreshableListHelper.reflectResult(loadingType, listView, curListContainer, lastListContainer, adapter, 0);
				}
				adapter.notifyDataSetChanged();
				listView.notifyShowListCompleted();
				
				handleExceptionView(e);
			}

		}, curListContainer.size() > 0);
		task.execute();
	}

	private void populateBackgroundImageDownload(final ListContainer<BlockUser> list) {
		if (list == null) {
			return;
		}
		
		// The same activity hash is passed to loadImageSmall in mappingModel, so prefetches and
		// displayed images share one key.
		final int hash = this.hashCode();
		for (BlockUser one : list.list) {
			ImageFactory.backgourndDownloadSmall(hash, one.getInitUserProfileUrlFit(thumbnailWidth), null);
		}
	}

	private void handleExceptionView(Exception e) {
		// With no rows, the empty message is shown together with any exception; otherwise the
		// error is shown with the rows kept.
		boolean isEmptyList = curListContainer.size() == 0;
		if (isEmptyList) {
			String message = getString(R.string.setting_block_empty);
			ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_PERSON, new CharSequence[]{message}, null, e, true, true);
		} else {
			ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_PERSON, e , false);
		}
	}
	//</editor-fold>

	// -------------------------------------------------------------------------------
	//
	// 사용자가 신고할 대상을 검색하고 신고를 한다.
	// 
	// -------------------------------------------------------------------------------

	private final SearchUserAsyncCommand searchUserAsyncCommand = new SearchUserAsyncCommand();

	/**
	 * 사용자가 신고할 대상을 검색한다.
	 */
	private final class SearchUserAsyncCommand implements HandyAsyncCommand {

		private final UserProfileAPI userProfileApi = new UserProfileAPI();

		private String userNick;

		private String encodedUserNick;

		private ListContainer<BaseUser> lastListContainer;

		public void setUserNick(String userNick) {
			this.userNick = userNick;
			// Single-argument URLEncoder.encode uses the platform default charset; the raw
			// nickname is kept for the exact comparison in onResult.
			this.encodedUserNick = URLEncoder.encode(userNick);
		}

		@Override
		public boolean executeExceptionSafely() {
			lastListContainer = userProfileApi.getPickUserSearchList(encodedUserNick, "", ListViewHelper.getGirdItemSize());
			// An empty search result counts as failure, which onResult reports as not found
			// because no exception was thrown.
			return (lastListContainer != null && lastListContainer.size() > 0 ? true : false);
		}

		@Override
		public void onResult(boolean success, Exception ex) {
			boolean alertNotFound = false;
			boolean alertException = false;
			if (success) {
				// Only the first result is checked, with a case-sensitive equals; for example,
				// searching "abc" when "abcd" comes back first shows the not-found dialog.
				BaseUser targetUser = lastListContainer.get(0);
				if (targetUser.userNick.equals(userNick)) {
					BlockListener listener = new BlockListener(targetUser);
					BlockHelper.addBlock(SettingBlockActivity.this, targetUser.userHash, listener);
				} else {
					// 검색 리스트에서 현재 검색한 nick과 일치하는 놈이 없습니다.
					alertNotFound = true;
				}
			} else {
				// A failure with an exception shows the general error; a failure without one means
				// no user came back.
				if (ex != null) {
					// 예외 처리가 발생했습니다.
					alertException = true;
				} else {
					// 사용자가 존재하지 않습니다.
					alertNotFound = true;
				}
			}

			if (alertNotFound) {
				new AlertDialogFragment.Builder(SettingBlockActivity.this).setMessage(R.string.setting_block_not_found).setSimplePositiveButton().show();
			} else if (alertException) {
				new AlertDialogFragment.Builder(SettingBlockActivity.this).setMessage(R.string.exception_general).setSimplePositiveButton().show();
			}

			// Both fields are cleared after every search; setUserNick must run again before the
			// next execute.
			userNick = null;
			encodedUserNick = null;
		}
	}

	/**
	 * 사용자를 미안함 신고한다.
	 */
	private final class BlockListener implements BlockHelper.OnRequest {

		// 미안함 신고 당한 사용자
		final BaseUser blockedUser;

		public BlockListener(BaseUser blockedUser) {
			this.blockedUser = blockedUser;
		}

		@Override
		public void onPrepared() {
		}

		@Override
		public void onSuccess() {

			NStatHelper.sendEvent(AREA_CODE, "addausertoblocklist");
			
			// 블럭 리스트에 추가하고 editText를 초기화 한다.
			clearEditText();

			// The container is changed before notifying the adapter, so the redraw shows the new
			// order.
			mergeBlockUser();
			adapter.notifyDataSetChanged();
			listView.notifyShowListCompleted();

			handleExceptionView(null);
		}

		@Override
		public void onFailed(Exception e) {
			new AlertDialogFragment.Builder(SettingBlockActivity.this).setMessage(R.string.exception_general).setSimplePositiveButton().show();
			handleExceptionView(e);
		}

		/**
		 * 차단한 사용자를 리스트에 병합한다.
		 */
		private void mergeBlockUser() {

			// Scans by hash. A match is moved to index 0; otherwise a new BlockUser is built from
			// the BaseUser fields and inserted at index 0. For example, blocking C in [A, B, C]
			// gives [C, A, B].
			int deleteIdx = -1;
			boolean findLast = false;
			final int size = curListContainer.size();

			for (int i = 0; i < size; i++) {
				BlockUser user = curListContainer.get(i);
				if (user.userHash.equals(blockedUser.userHash)) {
					deleteIdx = i;
					findLast = true;
					break;
				}
			}

			if (!findLast) {
				// 이전에 존재하지 않았다.
				// 리스트의 최상단에 새롭게 추가를 해야 한다.
				BlockUser newBlockUser = new BlockUser();
				newBlockUser.userNick = blockedUser.userNick;
				newBlockUser.userHash = blockedUser.userHash;
				newBlockUser.setUserProfileImageProxyUrl(blockedUser.getUserProfileImageProxyUrl());
				newBlockUser.setUserProfileImageObsUrl(blockedUser.getUserProfileImageObsUrl());
				newBlockUser.onPostExecute();

				curListContainer.add(0, newBlockUser);
			} else {
				// 리스트에 존재하므로, 최상단으로 끌어올리는 작업을 수행해야 한다.
				BlockUser user = curListContainer.get(deleteIdx);
				user.onPostExecute();

				curListContainer.remove(deleteIdx);
				curListContainer.add(0, user);
			}
		}
	}

	/**
	 * 사용자를 미안함 신고 취소한다.
	 */
	private final class UnBlockListener implements BlockHelper.OnRequest {

		// 미안함 신고 취소 할 사용자
		final String userHash;

		public UnBlockListener(String userHash) {
			this.userHash = userHash;
		}

		@Override
		public void onPrepared() {
		}

		@Override
		public void onSuccess() {
			mergeUnBlockUser();
			adapter.notifyDataSetChanged();
			listView.notifyShowListCompleted();

			handleExceptionView(null);
		}

		@Override
		public void onFailed(Exception e) {
			new AlertDialogFragment.Builder(SettingBlockActivity.this).setMessage(R.string.exception_general).setSimplePositiveButton().show();
		}

		private void mergeUnBlockUser() {

			final int size = curListContainer.size();

			for (int i = 0; i < size; i++) {
				BlockUser user = curListContainer.get(i);
				// Only the first row with the hash is removed, and the break stops the loop before
				// the shifted indices are read; an unknown hash leaves the list unchanged.
				if (userHash.equals(user.userHash)) {
					curListContainer.remove(i);
					break;
				}
			}
		}
	}

	// -------------------------------------------------------------------------------
	// 
	// Dynamic View, Adapter 부분입니다.
	// 
	// -------------------------------------------------------------------------------
	
	//<editor-fold desc="# adater">
	private static final class ViewHolder {

		/**
		 * Row container; its tag holds the BlockUser read by onClickBlockUserProfile.
		 */
		ViewGroup layout;

		ImageView profileImg;

		TextView userNick;

		TextView date;

		/**
		 * Unblock area; its tag holds the BlockUser read by onClickUnBlockBtn.
		 */
		ViewGroup userUnblock;

	}

	private final class BlockAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return curListContainer.size();
		}

		@Override
		public BlockUser getItem(int position) {
			return curListContainer.get(position);
		}

		@Override
		public long getItemId(int position) {
			// IDs are positions, so they change whenever a row is inserted at the top or removed.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// New rows inflate the layout once and cache the child views in a ViewHolder tag;
			// recycled rows reuse that holder.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.setting_block_item, parent, false);

				holder = new ViewHolder();
				holder.layout = (ViewGroup) convertView.findViewById(R.id.layout);
				holder.profileImg = (ImageView) convertView.findViewById(R.id.profile_img);
				holder.userNick = (TextView) convertView.findViewById(R.id.user_name);
				holder.date = (TextView) convertView.findViewById(R.id.user_time);
				holder.userUnblock = (ViewGroup) convertView.findViewById(R.id.user_unblock);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			BlockUser item = getItem(position);
			mappingModel(holder, item);

			return convertView;
		}

		protected void mappingModel(ViewHolder holder, BlockUser item) {
			if (holder != null && item != null) {
				// Uses the same width-fitted URL and activity hash as the background prefetch.
				ImageFactory.loadImageSmall(SettingBlockActivity.this.hashCode(), item.getInitUserProfileUrlFit(thumbnailWidth), holder.profileImg, profileImageLoadListner);
				holder.userNick.setText(item.userNick);
				holder.date.setText(DateUtils.getDateString(item.getBlocked()));
				// These tags carry the item to the click handlers, so they must be reset on every
				// bind, or recycled rows would point at stale users.
				holder.layout.setTag(item);
				holder.userUnblock.setTag(item);
			}
		}
	}
	//</editor-fold>
}
