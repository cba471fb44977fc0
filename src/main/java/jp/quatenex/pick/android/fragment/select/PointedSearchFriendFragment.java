/*
 * Runs a friend search by nick on top of the recently-user selection screen. Pressing enter or the
 * search action passes the typed nick to loadSearchUser, which calls loadItem. loadItem runs one
 * asynchronous normalized search at a time and merges each result page into listContainer. Header
 * refresh repeats the last successful nick from page 1, and footer refresh continues from
 * listContainer.nextSequenceId. The supply adapter puts selected users whose followFlag is false
 * between two separator rows. When storing is enabled, the nick is read from PostInfoHolder in
 * initArgs, shown in initUI and written back in onDestroy.
 */
package jp.quatenex.pick.android.fragment.select;

import static jp.quatenex.pick.android.model.type.LoadingType.ENTIRE_LOADING;
import static jp.quatenex.pick.android.model.type.LoadingType.MORE_LOADING;
import static jp.quatenex.pick.android.model.type.LoadingType.REFRESH_LOADING;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.ArrayAdapterEx.SupplyAdapter;
import jp.quatenex.pick.android.adapter.UserSelectAdapter;
import jp.quatenex.pick.android.adapter.UserSelectAdapter.GraphUserEx;
import jp.quatenex.pick.android.adapter.UserSelectAdapter.RowType;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.common.helper.TouchDelegateHelper;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.ExceptionViewHelper.ViewType;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.PostInfoHolder;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class PointedSearchFriendFragment extends PointedRecentlyUserFragment {

	/**
	 * Milliseconds to wait before closing the header refresh indicator when there is no nick to
	 * search.
	 */
	private static final int DELAYED_COMPLETE_TIME = 200;
	/**
	 * Maximum search text length; the text watcher reverts longer input to the last text that fit.
	 */
	private static final int LIMIT_TEXT_LENGTH = 20;

	/**
	 * Nick of the last successful search or the restored stored nick; null after clearListView.
	 * Header and footer refresh reuse it, and onDestroy persists it.
	 */
	private String searchedUserNick;

	/**
	 * Extra rows served by supplyAdapter; they are rebuilt from selectUserList on every
	 * notifyDataSetChanged.
	 */
	protected final List<GraphUserEx> graphUserExList = new ArrayList<GraphUserEx>();
	
	private EditText editText;
	private ImageView editDelete;
	
	private final SupplyAdapter<GraphUser> supplyAdapter = new SupplyAdapter<GraphUser>() {

		@Override
		public GraphUser getItem(int position) {
			return graphUserExList.get(position);
		}

		@Override
		public int getCount() {
			return graphUserExList.size();
		}

		@Override
		public void notifyDataSetChanged() {
			// Cleared before each rebuild so rows never pile up across notifications.
			if (!graphUserExList.isEmpty()) {
				graphUserExList.clear();
			}

			if (selectUserList != null) {
				// If every selected user has followFlag set, nothing is supplied and no separators
				// appear. For example, selected [A followed, B not] yields three rows:
				// SELECTED_SEPARATOR, B, RESULT_SEPARATOR.
				boolean needSupplyAdapter = false;
				for (GraphUser graphUser : selectUserList) {
					if (!graphUser.followFlag) {
						needSupplyAdapter = true;
						break;
					}
				}
				if (needSupplyAdapter == false) {
					return;
				}

				graphUserExList.add(new GraphUserEx(null, RowType.SELECTED_SEPARATOR));
				for (GraphUser graphUser : selectUserList) {
					if (!graphUser.followFlag) {
						graphUserExList.add(new GraphUserEx(graphUser));
					}
				}
				graphUserExList.add(new GraphUserEx(null, RowType.RESULT_SEPARATOR));
			}
		}
	};

	@Override
	protected int getLayoutResId() {
		return R.layout.search_friend_with_icon_main;
	}

	@Override
	protected boolean isSupportCache() {
		return false;
	}

	/**
	 * Subclasses return false to neither restore nor save the nick through PostInfoHolder.
	 */
	protected boolean isSupportStoreSearchUserNick() {
		return true;
	}

	@Override
	protected void initArgs(Bundle arguments) {
		super.initArgs(arguments);

		if (isSupportStoreSearchUserNick()) {
			PostInfoHolder postInfoHolder = PostInfoHolder.getInstance();
			searchedUserNick = postInfoHolder.getLastFriendSearchStr();
		}
	}

	@Override
	protected void initUI() {
		super.initUI();
		final FragmentActivity activity = getActivity();

		editText = (EditText) activity.findViewById(R.id.search_edit_text);
		editText.setOnEditorActionListener(editorActionListener);
		editText.addTextChangedListener(defaultTextWatcher);
		// Focus is cleared and requested again around showing the keyboard. Honeycomb or higher
		// shows it implicitly, while older versions toggle it with SHOW_FORCED.
		editText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				editText.clearFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (DeviceUtils.isHoneycombOrHigher()) {
					inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				} else {
					inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_IMPLICIT);
				}
				editText.requestFocus();
			}
		});

		TouchDelegateHelper.extendClickRect(editText);

		// Refills the field with the stored nick; initUI relies on initArgs having read it first.
		if (isSupportStoreSearchUserNick() && StringUtils.isNotBlank(searchedUserNick)) {
			setEditText(searchedUserNick);
		}

		editDelete = (ImageView) activity.findViewById(R.id.search_edit_delete);
		editDelete.setOnClickListener(onClickEditDelete);
	}

	protected void setEditTextHint(int resId) {
		// A zero resource id is ignored, keeping the layout's own hint.
		if (resId != 0) {
			editText.setHint(resId);
		}
	}

	@Override
	public void onPause() {
		hideSoftInput();
		super.onPause();
	}

	/**
	 * Hides the keyboard using the window token of whichever view has focus, not necessarily
	 * editText. It does nothing when there is no activity or focused view. Older versions find the
	 * focus through the Window and pass flag 0 instead of HIDE_NOT_ALWAYS.
	 */
	private void hideSoftInput() {
		if (editText != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (DeviceUtils.isHoneycombOrHigher()) {
				IBinder windowToken = null;
				Activity activity = getActivity();
				if (activity != null) {
					View view = activity.getCurrentFocus();
					if (view != null) {
						windowToken = view.getWindowToken();
					}
				}
				if (windowToken != null) {
					imm.hideSoftInputFromWindow(windowToken, InputMethodManager.HIDE_NOT_ALWAYS);
				}
			} else {
				IBinder windowToken = null;
				Activity activity = getActivity();
				if (activity != null) {
					Window window = activity.getWindow();
					if (window != null) {
						View view = window.getCurrentFocus();
						if (view != null) {
							windowToken = view.getWindowToken();
						}
					}
				}
				if (windowToken != null) {
					imm.hideSoftInputFromWindow(windowToken, 0);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		if (isSupportStoreSearchUserNick()) {
			PostInfoHolder postInfoHolder = PostInfoHolder.getInstance();
			postInfoHolder.setLastFriendSearchStr(searchedUserNick);
		}
		super.onDestroy();
	}

	@Override
	protected void handleAdapter(UserSelectAdapter adapter) {
		adapter.setSelectUserInsertTop(false);
	}

	@Override
	protected SupplyAdapter<GraphUser> getSupplyAdapter() {
		return supplyAdapter;
	}

	@Override
	protected void loadEntire() {
		// The initial load searches the stored nick from page 1; a blank nick makes loadItem just
		// clear the list.
		loadItem(ENTIRE_LOADING, searchedUserNick, 1);
	}

	@Override
	protected void loadHeaderRefresh() {
		// With no nick there is nothing to refresh, so only the header indicator is closed after
		// DELAYED_COMPLETE_TIME ms.
		if (StringUtils.isBlank(searchedUserNick)) {
			listView.postDelayed(new Runnable() {

				public void run() {
					listView.onHeaderRefreshComplete();
				}
			}, DELAYED_COMPLETE_TIME);
			return;
		}

		if (adapter != null) {
			adapter.clearFadeInEffect();
		}

		loadItem(REFRESH_LOADING, searchedUserNick, 1);
	}

	@Override
	protected void loadFooterRefresh() {
		NStatHelper.sendEvent(areaCode, "viewmore");

		// Continues from the sequence id reported with the previous page, narrowed to int.
		int nextSequenceId = (int) listContainer.nextSequenceId;
		loadItem(MORE_LOADING, searchedUserNick, nextSequenceId);
	}

	protected void loadSearchUser(String userNick) {
		loadItem(ENTIRE_LOADING, userNick, 1);
	}

	/**
	 * A blank nick clears the list and resets searchedUserNick. Otherwise a request starts only
	 * when no task is pending and fetches up to 100 users starting at nextSequenceId.
	 */
	private void loadItem(final LoadingType loadingType, final String userNick, final int nextSequenceId) {
		if (StringUtils.isBlank(userNick)) {
			clearListView();
			return;
		}

		// Calls made while a task is pending are dropped, not queued.
		if (task == null) {
			switch (loadingType) {
				case ENTIRE_LOADING:
					// A full load empties the container and redraws before the request, so old
					// results vanish at once.
					listContainer.clean();

					listView.notifyShowListCompleted();

					adapter.notifyDataSetChanged();
					break;
			}

			// The loading view appears only when no rows are shown, so refresh and paging keep the
			// current list visible.
			if (listContainer.size() == 0) {
				ExceptionViewHelper.showLoadingView(listView);
			}

			task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {

				ListContainer<GraphUser> lastListContainer;

				@Override
				public boolean executeExceptionSafely() {
					UserProfileAPI userProfileAPI = new UserProfileAPI();
					lastListContainer = userProfileAPI.getNormalizedSearchList(userNick, nextSequenceId, 100);
					// A null container counts as a failure.
					return lastListContainer != null;
				}

				@Override
				public void onResult(boolean result, Exception exception) {
					// Cleared first so a new load can start even if the fragment was detached
					// meanwhile.
					task = null;

					// The UI is touched only while the fragment is still attached.
					if (PointedSearchFriendFragment.this.isAdded()) {
						setApiCompleted();

						if (result) {
							// The nick is recorded only on success, so later refreshes reuse the
							// last working search, not whatever text is typed.
							searchedUserNick = userNick;

							switch (loadingType) {
								case REFRESH_LOADING:
									// On refresh, hasNext is copied from the new page before
									// merging.
									listContainer.hasNext = lastListContainer.hasNext;
									break;
							}

							RefreshableListHelper.reflectResult(loadingType, listView, listContainer, lastListContainer, null, 0);

							adapter.notifyDataSetChanged();

							listView.notifyShowListCompleted();
						}

						// Runs on failure too, so an empty or error view replaces the loading
						// view.
						handleExceptionView(result, exception);
					}
				}

				// Refresh and auto loads close the header, paging closes the footer, and any other
				// type, such as a full load, closes both.
				private void setApiCompleted() {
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

				protected void handleExceptionView(boolean result, Exception exception) {
					// With no rows, the resource pattern is formatted with userNick as its first
					// argument; with rows, only the exception is reported.
					boolean onlyStrings = (listContainer.size() == 0);

					if (onlyStrings) {
						String text = MessageFormat.format(getString(R.string.exception_no_search), userNick);
						ExceptionViewHelper.showError(listView, ViewType.EMPTY_SEARCH, new CharSequence[] {text}, null, exception, true, true);

					} else {
						ExceptionViewHelper.showError(listView, ViewType.EMPTY_SEARCH, exception, false);
					}
				}
			}, (listContainer.size() == 0) ? false : true);

			task.execute();
		}
	}

	/**
	 * Also nulls searchedUserNick, so onDestroy then stores null.
	 */
	private void clearListView() {
		searchedUserNick = null;

		listContainer.clean();

		listView.onHeaderRefreshComplete();
		listView.onFooterRefreshComplete();

		adapter.notifyDataSetChanged();

		listView.notifyShowListCompleted();
	}

	// EditText
	protected void setEditText(String text) {
		if (editText != null) {
			editText.setText(text);
		}
	}

	/**
	 * Returns null when there is no Editable; editText must already be set by initUI.
	 */
	protected String getEditText() {
		Editable editable = editText.getText();
		return editable == null ? null : editable.toString();
	}

	// Text Changed Listener
	private final DefaultTextWatcher defaultTextWatcher = new DefaultTextWatcher() {

		// Last text within LIMIT_TEXT_LENGTH, captured before each change as the revert target.
		private String inputText;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			super.beforeTextChanged(s, start, count, after);

			final String text = getEditText();
			// Only text that fits is remembered, so the revert target never exceeds the limit.
			if (text != null && text.length() <= LIMIT_TEXT_LENGTH) {
				inputText = text;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = getEditText();
			// Blank text returns early, so clearing the field is never reverted.
			if (StringUtils.isBlank(text)) {
				return;
			}

			int length = text.length();
			// With a limit of 20, typing a 21st character restores the previous 20-character text,
			// moves the caret to its end and shows a toast. The nested setText passes this check
			// because the restored text fits.
			if (length > LIMIT_TEXT_LENGTH) {
				editText.setText(inputText);
				editText.setSelection(inputText.length());

				final String message = getString(R.string.find_friends_to_long, LIMIT_TEXT_LENGTH);
				ToastUx.show(message);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			final String text = s.toString();
			final boolean isEditDelete = StringUtils.isBlank(text);
			// The delete icon is hidden while the text is blank.
			TransitionHelper.setVisibility(editDelete, (isEditDelete ? View.GONE : View.VISIBLE), null);
		}
	};

	// EditText Action Listener
	private final OnEditorActionListener editorActionListener = new OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;

			// Accepts either an Enter key down event or the IME search action.
			final boolean enterEvent = ((event != null)&&
										(event.getAction() == KeyEvent.ACTION_DOWN)&&
										(event.getKeyCode() == KeyEvent.KEYCODE_ENTER));
			final boolean searchAction = (actionId == EditorInfo.IME_ACTION_SEARCH);

			if (enterEvent || searchAction) {
				NStatHelper.sendEvent(areaCode, "inputform");

				String userNick = getEditText();
				// Blank input leaves handled false, so default editor handling continues.
				if (StringUtils.isNotBlank(userNick)) {
					loadSearchUser(userNick);
					InputMethodManagerHelper.hideIME(getActivity(), editText);
					handled = true;
				}
			}

			return handled;
		}
	};

	// EditText Delete Click Listener
	private final OnClickListener onClickEditDelete = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clearing the text hides the delete icon through the watcher but leaves the list and
			// searchedUserNick unchanged.
			setEditText(null);
		}
	};

}
