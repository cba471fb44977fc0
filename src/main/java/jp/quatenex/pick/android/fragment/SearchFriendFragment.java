/*
 * Searches users by nickname and shows the matches in a pull-to-refresh list. The search box is
 * capped at 20 characters by a text watcher. The enter key or the IME search action starts a full
 * load, a header pull reloads the last keyword that succeeded, and a footer pull asks for the next
 * page. All of these go through loadItem, which runs one background request at a time and merges
 * its result into listContainer, which the adapter renders. Tapping a row opens that user's page,
 * using the GraphUser stored as a tag on the row view.
 */
package jp.quatenex.pick.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.text.MessageFormat;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.SearchFriendAdapter;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.SearchFriendFragmentActivity;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class SearchFriendFragment extends BaseFragment {
    
    /**
     * Milliseconds to wait before closing the header refresh indicator when there is no keyword to
     * reload.
     */
    protected static final int DELAYED_COMPLETE_TIME = 200;
    
    /**
     * Maximum number of characters in the search box; the text watcher enforces it and the toast
     * message shows it.
     */
    private static final int LIMIT_TEXT_LENGTH = 20;

    /**
     * Area code sent with every statistics event and passed to the adapter.
     */
    private static final String AREA_CODE = SearchFriendFragmentActivity.TabType.PICK.nStatCode;

    /**
     * Shared result list. It is cleaned on a full load or a blank keyword and filled after each
     * successful request. Its size decides whether loading or empty views appear, and its
     * nextSequenceId drives paging.
     */
    protected final ListContainer<GraphUser> listContainer = new ListContainer<GraphUser>();
    
    /**
     * Set only when a request succeeds, so header refresh and paging reuse the last keyword that
     * loaded, not whatever is typed now.
     */
    protected String searchedUserNick; // 검색어는 여기서 관리.
    
    private EditText editText;
    
    /**
     * Non-null while a request is in flight; loadItem drops new requests until onResult sets it
     * back to null.
     */
    private HandyAsyncTaskRe task;
    
    protected BaseAdapter adapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Provides the search box and list that initWidget and initList look up through the
        // activity.
        setContentView(R.layout.search_friend_main);
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        listContainer.setItemFactory(new ItemFactory.GraphUserFactory());
        initWidget();
        initList();
        initTitle();
    }
    
    @Override
    public void onPause() {
        InputMethodManagerHelper.hideIME(getActivity(), editText);
        super.onPause();
    }
    
    @Override
    protected void restore() {
        // Redraws only when a keyword is held; with no keyword the list was already emptied by
        // setEmptyList.
        boolean hasSearchedUserNick = StringUtils.isNotBlank(searchedUserNick);
        if (adapter != null && hasSearchedUserNick) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
        return activityCallbackListener;
    }
    
    protected void initWidget() {
        editText = (EditText) getActivity().findViewById(R.id.find_friend_edit_text);
        editText.setOnEditorActionListener(editorActionListener);
        editText.addTextChangedListener(defaultTextWatcher);
    }
    
    protected void initList() {
        // Listeners and the adapter are attached here, and loadItem and the refresh callbacks use
        // listView and adapter without null checks, so onInitialize must run first.
        listView = RefreshableListHelper.getRefreshableListView(this);
        listView.setDivider(null);
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(onItemClickListener);
        adapter = new SearchFriendAdapter(getActivity(), listContainer, AREA_CODE);
        listView.setAdapter(adapter);
    }
    
    protected void initTitle() {
        TitleHelper.setTitleText(getActivity(), getString(R.string.find_friends));
        TitleHelper.initListLayout(getActivity(), listView);
    }
    
    /**
     * A blank keyword clears the list instead of searching. Otherwise the call is ignored while a
     * task is running. nextSequenceId is 1 for a first page.
     */
    protected void loadItem(final LoadingType loadingType, final String userNick, final int nextSequenceId) {
        if (StringUtils.isBlank(userNick)) {
            setEmptyList();
        } else {
            if (task == null) {
                switch (loadingType) {
                    case ENTIRE_LOADING:
                        // Only a full load throws away current rows and scrolls to the top;
                        // refresh and more-loading keep them so the new page can be merged in.
                        listContainer.clean();
                        listView.notifyShowListCompleted();
                        adapter.notifyDataSetChanged();

                        listView.setSmoothSelectionTop();
                        break;
                }
                // The loading view appears only when there is nothing to show, for example right
                // after a full load emptied the container.
                if (listContainer.size() == 0) {
                    ExceptionViewHelper.showLoadingView(listView);
                }
                task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
                    ListContainer<GraphUser> lastListContainer;
                    
                    @Override
                    public boolean executeExceptionSafely() {
                        UserProfileAPI api = new UserProfileAPI();
                        // Requests up to 100 users starting at nextSequenceId; a null container
                        // counts as failure and reaches onResult as false.
                        lastListContainer = api.getNormalizedSearchList(userNick, nextSequenceId, 100);

                        return lastListContainer != null;
                    }
                    
                    @Override
                    public void onResult(boolean result, Exception e) {
                        // Cleared before the isAdded check, so a later loadItem can start again
                        // even if this result is discarded.
                        task = null;
                        if (SearchFriendFragment.this.isAdded()) {// task 완료 전에 fragment가 분리되었을 수 있음
                            setApiCompleted();
                            if (result) {
                                // The keyword is stored only here, so a failed search leaves the
                                // previous keyword in place for refresh and paging.
                                searchedUserNick = userNick;
                                switch (loadingType) {
                                    case REFRESH_LOADING:
                                        // On a refresh the hasNext flag of the fresh page is
                                        // copied onto the container before the result is merged.
                                        listContainer.hasNext = lastListContainer.hasNext;
                                        break;
                                }
                                RefreshableListHelper.reflectResult(loadingType, listView, listContainer, lastListContainer, null, 0);
                                adapter.notifyDataSetChanged();
                                listView.notifyShowListCompleted();
                            }
                            handleExceptionView(result, e);
                        }
                    }
                    
                    // Stops the indicator that matches the load type; ENTIRE_LOADING falls to the
                    // default branch and stops both header and footer.
                    private void setApiCompleted() {
                        switch (loadingType) {
                            case AUTO_LOADING:
                            case REFRESH_LOADING:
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
                    
                    protected void handleExceptionView(boolean result, Exception e) {
                        // With no rows, the empty-search view shows the no-results message with
                        // the keyword formatted into it. With rows present, the same view type is
                        // passed without a message and with the flag false.
                        boolean isEmpty = listContainer.size() == 0 ? true : false;
                        if (isEmpty) {
                            CharSequence searchException = MessageFormat.format(getString(R.string.exception_no_search), userNick);
                            ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_SEARCH, new CharSequence[] {searchException}, null,
                                    e, true, true);
                        } else {
                            ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_SEARCH, e, false);
                        }
                    }

                }, listContainer.size() == 0 ? false : true);
                // Starts the background request. onResult later clears task and updates the list.
                task.execute();
            }
        }
    }
    
    private void setEmptyList() {
        // Clearing the keyword makes header refresh only close its indicator and makes restore
        // skip the redraw; both indicators are stopped in case a pull was active.
        searchedUserNick = null;
        listContainer.clean();
        listView.onHeaderRefreshComplete();
        listView.onFooterRefreshComplete();
        adapter.notifyDataSetChanged();
        listView.notifyShowListCompleted();
    }

    /*
     * EditText
     */
    protected void setEditText(String text) {
        // editText is assigned only in initWidget, so calls before initialization do nothing.
        if (editText != null) {
            editText.setText(text);
        }
    }
    
    protected String getEditText() {
        Editable editable = editText.getText();
        // Returns null when the widget has no Editable.
        String editableText = editable == null ? null : editable.toString();
        return editableText;
    }
    
    /*
     * EditText 글 갯수 제한. 20글자 이하.
     */
    private final DefaultTextWatcher defaultTextWatcher = new DefaultTextWatcher() {
        // Last text seen before a change whose length was within the limit; used to undo an
        // overlong edit.
        String inputText;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            super.beforeTextChanged(s, start, count, after);
            String currentEditText = SearchFriendFragment.this.getEditText();
            // Only text of 20 characters or fewer is remembered, so a restore never puts back
            // overlong text.
            if (currentEditText != null && currentEditText.length() <= LIMIT_TEXT_LENGTH) {
                inputText = currentEditText;
            } 
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String currentEditText = SearchFriendFragment.this.getEditText();
            // If a paste turns a 5-character entry into 25 characters, the box is reset to the
            // 5-character text, the cursor moves to its end and a toast names the limit. The reset
            // is short enough that the watcher's next call does nothing.
            if (!StringUtils.isBlank(currentEditText) && currentEditText.length() > LIMIT_TEXT_LENGTH) {
                editText.setText(inputText);
                editText.setSelection(inputText.length());

                String toastMessage = getString(R.string.find_friends_to_long, LIMIT_TEXT_LENGTH);
                ToastUx.show(toastMessage);
            }
        }
    };
    
    /*
     * 키보드 검색이벤트
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // A hardware enter press is counted only on key down; event can be null for IME
            // actions, hence the null check.
            boolean pressEnter = (event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
            boolean imeSearch = (actionId == EditorInfo.IME_ACTION_SEARCH);
            if (pressEnter || imeSearch) {
                NStatHelper.sendEvent(AREA_CODE, "inputform");
                String currentEditText = SearchFriendFragment.this.getEditText();
                // A blank box clears results instead of sending a request.
                if (StringUtils.isBlank(currentEditText)) {
                    setEmptyList();
                } else {
                    // A new search always starts from the first page; the keyboard is hidden once
                    // the request is started.
                    loadItem(LoadingType.ENTIRE_LOADING, currentEditText, 1);
                    InputMethodManagerHelper.hideIME(getActivity(), editText);
                }
                // Returning true consumes the action so the editor does not handle it again.
                return true;
            } else {
                return false;
            }
        }
    };
    
    /*
     * OnRefreshListener
     */
    private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(getActivity()) {
        @Override
        public void onHeaderRefresh() {
            // With no keyword there is nothing to reload, so the pulled header is closed after the
            // delay.
            if (StringUtils.isBlank(searchedUserNick)) {
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onHeaderRefreshComplete();
                    }
                }, DELAYED_COMPLETE_TIME);
            } else {
                // The adapter's fade-in effect is cleared before the list is reloaded.
                if (adapter != null && adapter instanceof SearchFriendAdapter) {
                    ((SearchFriendAdapter) adapter).clearFadeInEffect();
                }
                // Reloads the last successful keyword from the first page, ignoring what is
                // currently typed.
                loadItem(LoadingType.REFRESH_LOADING, searchedUserNick, 1);
            }
        }

        @Override
        public void onFooterRefresh() {
            NStatHelper.sendEvent(AREA_CODE, "viewmore");
            // Next page from the container's nextSequenceId, cast to int; with a blank keyword
            // loadItem clears the list instead.
            loadItem(LoadingType.MORE_LOADING, searchedUserNick, (int) listContainer.nextSequenceId);
        }

        @Override
        public void onEmptyList() { }
    };

    /*
     * OnItemClickListener
     */
    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows whose tag is not a GraphUser are ignored.
            Object tagObj = view.getTag(R.id.tag_user);
            if (tagObj instanceof GraphUser) {
                GraphUser graphUser = (GraphUser) tagObj;
                if (graphUser != null) {
                    NStatHelper.sendEvent(AREA_CODE, "userthumbnail");
                    MyFrameFragmentActivity.startActivity(getActivity(), graphUser.userHash, graphUser.userNick, graphUser.coverSkinType, graphUser.coverHomeSkinType);
                }
            }
        }
    };

    /*
     * ActivityCallbackListener
     */
    private final BaseFragmentActivity.OnActivityCallbackListener activityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {
        @Override
        public void onRefreshWhenLoginSucceeded() { }
        
        @Override
        public void onRefreshByMenu() {
            // Unlike header refresh, a menu refresh searches the text currently in the box and
            // does nothing when it is blank.
            String keyword = SearchFriendFragment.this.getEditText();
            if (StringUtils.isNotBlank(keyword)) {
                loadItem(LoadingType.ENTIRE_LOADING, keyword, 1);        
            }
        }

        @Override
        public void onBackPressed() {
            // Back press only records a statistics event; the callback does not otherwise handle
            // it.
            NStatHelper.sendEvent(AREA_CODE, "backbutton");
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    };
}
