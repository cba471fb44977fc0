/*
 * Shows the user's saved list of other users as a pull-to-refresh list, with a sortable title
 * header and paging at the bottom. Every load goes through loadItem, which runs one background
 * fetch at a time through the task field. It then merges the result into currentListContainer and
 * updates the adapter, the scroll position and the empty or error view. The sort type is read from
 * preferences before the list is built, so the adapter and header start with it; picking another
 * one saves it and starts a full reload. Header and footer pulls, menu and login callbacks, and
 * onReload all end in loadItem.
 */
package jp.quatenex.pick.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.FavoriteAdapter;
import jp.quatenex.pick.android.api.FavoriteAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper;
import jp.quatenex.pick.android.helper.list.SortableHelper.SortType;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.ItemFactory;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.PreferencesUtils;

/**
 * 저장한 친구(favorite) Fragement
 */
public class FavoriteFragment extends BaseFragment {

    /**
     * Area tag passed to the adapter and sent with every NStatHelper event from this screen.
     */
    private static final String areaCode = "fds_fvr";

    private FavoriteAdapter adapter;
    /**
     * Holds the rows shown by the adapter; the adapter and every load share this one instance, so
     * loads change it in place rather than replacing it.
     */
    private final ListContainer<GraphUser> currentListContainer = new ListContainer<GraphUser>();

    /**
     * Current sort order; it goes into the request parameters and the adapter, and it picks the
     * header text.
     */
    private SortableHelper.SortType sortType;
    /**
     * Pixel size used to pick the profile image URL for background downloads; it is the same size
     * handed to the adapter.
     */
    private int imageRawSize;
    private TextView sortTypeTextView;

    private View favoriteTitleView;
    private View sortTypeView;

    /**
     * Non-null while a fetch is running; loadItem checks it to drop overlapping loads, and
     * onResult sets it back to null.
     */
    private HandyAsyncTaskRe task;
    /**
     * ETag values kept between requests; only auto and refresh loads pass this map to the API, so
     * only they can get a not-modified answer.
     */
    private final HashMap<String, String> etagMap = new HashMap<String, String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_my_list);
        // The factory must be set before the first load, since the container uses it to build
        // GraphUser rows from the response.
        currentListContainer.setItemFactory(new ItemFactory.GraphUserFactory());
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        // Order matters: the sort type and image size must be ready before initList hands them to
        // the adapter, and the list must exist before entireLoading touches listView.
        loadSortType();
        initImageDownloader();
        initList();
        entireLoading();
    }

    @Override
    public void onReload() {
        super.onReload();
        Map<String, String> param = new HashMap<String, String>();
        SortableHelper.getSortParam(sortType, param);
        // Adds compare parameters based on the current size and the last row. This lets the server
        // answer for the rows already on screen, which the REPLACE load then swaps in.
        SortableHelper.getBackConditionCompareParam(currentListContainer.size(), currentListContainer.get(currentListContainer.size() - 1),
                param);
        loadItem(LoadingType.REPLACE_LOADING, 0, param);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the header listener is bound to the list again after the
        // fragment returns.
        TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, null);
    }

    @Override
    public void onDestroy() {
        // Drops the cached ETags so a later instance does not send stale validators.
        etagMap.clear();

        currentListContainer.clean();

        super.onDestroy();
    }

    @Override
    public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
        return onActivityCallbackListener;
    }

    private final BaseFragmentActivity.OnActivityCallbackListener onActivityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        // A new login or a menu refresh reloads from the start with no ETags, so the whole list is
        // replaced.
        @Override
        public void onRefreshWhenLoginSucceeded() {
            entireLoading();
        }

        @Override
        public void onRefreshByMenu() {
            entireLoading();
        }

        @Override
        public void onBackPressed() {
        }

    };

    private void loadSortType() {
        // Falls back to ADD order when no saved value exists under the "favorite" group.
        int sortTypeIndex = PreferencesUtils.getValue(getActivity(), "sortType", "favorite", SortType.ADD.index);
        sortType = SortType.get(sortTypeIndex);
    }

    /**
     * Builds a single-choice dialog whose rows are, in order, alphabet, update and add. The
     * dialog's which index maps back through sortTypeIndexs, so the two arrays must stay in the
     * same order.
     */
    public void onClickSortType(View view) {
        final int[] sortTypeIndexs = { SortType.ALPHABET.index,
                SortType.UPDATE.index, SortType.ADD.index };

        final int[] sortTypeTextResIds = { SortType.ALPHABET.textResId,
                SortType.UPDATE.textResId, SortType.ADD.textResId };

        // sort type 스트링 만들기
        String[] sortTypeStrings = new String[sortTypeTextResIds.length];
        for (int i=0;i<sortTypeStrings.length;i++) {
            sortTypeStrings[i] = getString(sortTypeTextResIds[i]);
        }

        // 이전에 설정하지 sort타입 미리 설정
        int selectedIndex = 0;
        // Preselects the current order; for example, with UPDATE active the loop stops at i = 1,
        // so the second row is checked. If nothing matches, the first row is checked.
        for (int i=0;i<sortTypeTextResIds.length;i++) {
            if (sortTypeTextResIds[i] == sortType.textResId) {
                selectedIndex = i;
                break;
            }
        }

        NStatHelper.sendEvent(areaCode, "sortingoption");

        new AlertDialog.Builder(getActivity()).setSingleChoiceItems(
                sortTypeStrings,
                selectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int sortTypeIndex = sortTypeIndexs[which];
                        // This local shadows the field; setSortTypeTextView compares it with the
                        // field to decide whether to reload.
                        SortType sortType = SortType.get(sortTypeIndex);

                        // Choosing the order that is already active only resets the label; a
                        // different one saves it and starts a full reload.
                        setSortTypeTextView(sortType);

                        // dialog dismiss
                        DialogHelper.dismissSafe(dialog);
                    }
                }).setNegativeButton(R.string.cancel, null).setCancelable(true)
                .show();
    }

    private void initImageDownloader() {
        imageRawSize = getResources().getDimensionPixelSize(R.dimen.recent_thumbnail);
    }

    protected void initList() {
        // my 전용 리스트 뷰
        listView = RefreshableListHelper.getRefreshableListView(this);

        // 로딩 푸터를 먼저 보여준다.
        listView.showLoadingFooterView();

        // 리스너 등록
        listView.setOnRefreshListener(onRefreshListener);
        listView.setOnItemClickListener(onItemClickListener);
        // The header goes in before setAdapter, which older ListView versions require for header
        // views.
        listView.setDivider(null);

        // 타이틀 뷰 넣기
        View titleView = getListTitleView();
        listView.addHeaderView(titleView);

        // adapter 세팅
        adapter = new FavoriteAdapter(getActivity(), hashCode(), currentListContainer, sortType, imageRawSize);
        // The loading footer is shown while the list is set up and hidden at the end of initList.
        adapter.setAreaCode(areaCode);
        listView.setAdapter(adapter);

        // 프로그레스 감춘다.
        listView.hideLoadingFooterView();
    }

    /**
     * Inflates the title header, keeps the title and sort views so handleExceptionOrEmpty can show
     * or hide them, and binds the sort view to open the dialog.
     */
    private View getListTitleView() {
        View titleView = getListTitleView(getActivity(), listView);

        favoriteTitleView = titleView.findViewById(R.id.favorite_title);

        // sort type 관련 뷰들
        sortTypeView = titleView.findViewById(R.id.favorite_sort_type_layout);
        sortTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSortType(v);
            }
        });
        sortTypeTextView = (TextView) titleView.findViewById(R.id.favorite_sort_type);
        // sortTypeTextView must be assigned first, since setSortTypeTextView writes to it whether
        // or not the order changed.
        setSortTypeTextView(sortType);   // 기본 타입 정렬 텍스트 설정하기

        return titleView;
    }

    protected View getListTitleView(Context context, ViewGroup parentView) {
        return LayoutInflater.from(context).inflate(
                R.layout.favorite_list_title, parentView, false);
    }

    private void setSortTypeTextView(SortType newSortType) {
        // Compares by identity, which works because SortType values are enum-like constants from
        // SortType.get.
        if (sortType != newSortType) {
            sortType = newSortType;
            if (adapter != null) {
                adapter.setSortType(sortType);
            }

            // 정렬 변경 시 다시 초기화 해야 한다.
            // sortType 변경시 다시 response해야 한다.
            PreferencesUtils.setValue(getActivity(), "sortType", "favorite",
                    newSortType.index);

            // A sort change starts over from position 0 with fresh sort parameters and no compare
            // values. While a load is running, loadItem drops this request.
            Map<String, String> param = SortableHelper.getSortParam(sortType, null);
            loadItem(LoadingType.ENTIRE_LOADING, 0, param);
        }

        sortTypeTextView.setText(getString(sortType.textResId));
    }

    /**
     * Exception hlep 및 빈 list 보여주기
     */
    private void handleExceptionOrEmpty(Exception ex) {
        // user favorite 관련 뷰들 show/hide
        final boolean isEmpty = currentListContainer.list.isEmpty();

        // Shows the title and sort views only when the load succeeded and rows exist. An empty
        // success shows the empty-favorites view with a coloured star; any exception goes to
        // showError with the empty flag.
        if (ex == null && !isEmpty) {
            favoriteTitleView.setVisibility(View.VISIBLE);
            sortTypeView.setVisibility(View.VISIBLE);
        } else {
            favoriteTitleView.setVisibility(View.GONE);
            sortTypeView.setVisibility(View.GONE);
        }

        // error 처리
        if (ex == null && isEmpty) {
            // 빈 리스트

            String emptyTitleFormatter = getString(R.string.favorite_friends_empty_title);
            // Finds where the star text will land. The span below is only correct if the text
            // before %s is unchanged by formatting; for example, "Tap %s" with a one-character
            // star colours range 4 to 5.
            int starStart = emptyTitleFormatter.indexOf("%s");
            String starTxt = getString(R.string.favorite_friends_empty_title_star);
            int starEnd = starStart + starTxt.length();

            SpannableString emptyTitleMessage = SpannableString.valueOf(String.format(Locale.US, emptyTitleFormatter, starTxt));

            emptyTitleMessage.setSpan(new ForegroundColorSpan(
                    getResources().getColor(R.color.favorite_empty_star_color)),
                    starStart, starEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The empty view's only button is onClickDemoButton, which opens a fixed user page.
            ExceptionViewHelper.showView(
                    listView,
                    ExceptionViewHelper.ViewType.EMPTY_FAVORITE,
                    new CharSequence[] { emptyTitleMessage },
                    new View.OnClickListener[] { onClickDemoButton });
        } else {
            // 에러
            ExceptionViewHelper.showError(
                    listView,
                    ExceptionViewHelper.ViewType.EMPTY_FAVORITE,
                    ex, 
                    isEmpty);
        }
    }

    private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(
        getActivity()) {
        @Override
        public void onHeaderRefresh() {
            // Clears the adapter's fade-in state before a pull from the top, so rows from the new
            // full load are not treated as already seen.
            NStatHelper.sendEvent(areaCode, "refresh");
            if (adapter != null) {
                adapter.clearFadeInEffect();
            }
            entireLoading();
        }

        /**
         * 맨 아래로 새로고침 (more loading)
         */
        @Override
        public void onFooterRefresh() {
            NStatHelper.sendEvent(areaCode, "viewmore");

            final ListContainer<GraphUser> container = currentListContainer;
            List<GraphUser> list = container.list;

            // Does nothing on an empty list, since there is no last row to page after.
            if (list.size() > 0) {
                int pos = list.size() - 1;

                GraphUser lastGraphUser = list.get(pos);

                Map<String, String> param = SortableHelper.getSortParam(sortType,
                        null);

                // Asks for rows after the last one by the current order. The last index is passed
                // as position so reflectResult knows where to append.
                loadItem(LoadingType.MORE_LOADING, pos, SortableHelper.getCompareParam(sortType, lastGraphUser, param));
            }
        }

        @Override
        public void onEmptyList() {
            // 아무 동작 하지 않음
        }
    };

    /**
     * A full reload from position 0 without ETags, using only the sort parameters.
     */
    private void entireLoading() {
        Base.LOG.debug("FavoriteFragment.entireLoading() - " + FavoriteFragment.this);
        Map<String, String> param = SortableHelper.getSortParam(sortType, null);
        loadItem(LoadingType.ENTIRE_LOADING, 0, param);
    }

    /**
     * Starts a background fetch of the favorites and applies the result on completion. Any call
     * made while another fetch is running is ignored, so the caller's parameters are lost.
     */
    private void loadItem(final LoadingType loadingType, final int position,
            final Map<String, String> param) {
        // 중복 실행 제한
        if (task != null) {
            return;
        }

        // The full-screen loading view is shown only when nothing is on screen yet, so a refresh
        // keeps the current rows visible.
        if (currentListContainer.size() == 0) {
            ExceptionViewHelper.showLoadingView(listView);
        }

        task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
            private ListContainer<GraphUser> lastListContainer;

            @Override
            public boolean executeExceptionSafely() {
                FavoriteAPI favoriteApi = new FavoriteAPI();
                switch (loadingType) {
                case AUTO_LOADING:
                case REFRESH_LOADING:
                    // Only these two types send ETags; a not-modified reply then comes back as a
                    // NotModifiedException, which onResult handles below.
                    lastListContainer = favoriteApi.getUserFavorites(param, etagMap);
                    break;
                default:
                    lastListContainer = favoriteApi.getUserFavorites(param, null);
                    break;
                }

                // Starts image downloads still on the background thread, before the rows reach the
                // adapter; the group id matches the one given to the adapter.
                populateBackgroundImageDownload(lastListContainer);

                // A null container counts as failure, so onResult gets false with whatever
                // exception the task caught.
                return lastListContainer != null;
            }

            @Override
            public void onResult(boolean result, Exception currentEx) {
                // 동작이 끝났으니 null
                task = null;

                // If the fragment was detached while the fetch ran, no views are touched; the
                // ETags are cleared so the next load does not send them.
                if (!isAdded()) {
                    if (etagMap != null) {
                        etagMap.clear();
                    }
                    return;
                }

                // progress view를 먼저 종료시켜야 한다.
                switch (loadingType) {
                // Stops the pull indicator that matches the load type; other types stop both,
                // since a full load may begin from either end.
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
                }

                if (result) {
                    // For REPLACE, the first visible child's top offset is kept, so the list stays
                    // at the same pixel position after rows are swapped at newPos.
                    int scrollTop = 0;
                    switch (loadingType) {
                    case REPLACE_LOADING:
                        View firstChild = listView.getChildAt(0);
                        scrollTop = firstChild == null ? 0 : firstChild.getTop();

                        // 전체 갯수가 달려야 한다.
                        int newPos = RefreshableListHelper.reflectResult(loadingType, listView,
                                currentListContainer, lastListContainer, null, 0);

                        adapter.notifyDataSetChanged();

                        listView.setSelectionFromTop(newPos, scrollTop);
                        break;
                    default:
                        // Other types merge at the given position: 0 for full loads, and the last
                        // index for footer pages.
                        RefreshableListHelper.reflectResult(loadingType, listView, currentListContainer,
                                lastListContainer, null, position);

                        adapter.notifyDataSetChanged();
                        break;
                    }

                    // 전체 로딩 후 리스트의 시작을 선택한다.
                    if (loadingType == LoadingType.ENTIRE_LOADING) {
                        listView.setSmoothSelectionTop();
                    }
                } else {
                    switch (loadingType) {
                    case REFRESH_LOADING:
                        if (currentEx instanceof NotModifiedException) {
                            // Reads the region start from the "position" parameter if present,
                            // else 0, and lets the container refresh its rows from there.
                            int refreshPos = param.containsKey("position") ? Integer.parseInt(param.get("position")) : 0;

                            // 지정된 영역 새로고침
                            currentListContainer.refreshRegion(refreshPos);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }

                // 에러처리하기
                handleExceptionOrEmpty(currentEx);

                // progress view와 exceptionview가 함께 있을 수 없기 때문에 progress view가 종료된 후
                // exceptionview를
                // 보여주거나 감추도록 한다.
                listView.notifyShowListCompleted();
            }

        }, currentListContainer.size() > 0);

        // The last constructor argument tells the task whether rows already exist, presumably so
        // it can treat errors differently when something is on screen.
        task.execute();
    }

    /**
     * 백그라운드 다운로드 
     */
    private void populateBackgroundImageDownload(
            ListContainer<GraphUser> loadedItemListContainer) {
        if (loadedItemListContainer != null) {
            // The fragment's hash code groups these downloads with the adapter's, which received
            // the same id.
            int groupId = hashCode();
            for (GraphUser item : loadedItemListContainer.list) {
                ImageFactory.backgourndDownloadSmall(groupId, item.getInitUserProfileUrlFit(imageRawSize), null);
            }
        }
    }

    private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Subtracts the title header; with one header, a tap at list position 3 maps to row 2.
            // Taps on the header give a negative index and are ignored.
            int itemPosition = position - listView.getHeaderViewsCount(); // header
            if (itemPosition >= 0 && currentListContainer.size() > itemPosition) {
                GraphUser current = currentListContainer.list.get(itemPosition);

                Base.LOG.debug("currentPosition = " + itemPosition
                        + ", current.itemType = " + current.itemType);

                if (current != null) {
                    final String userHash = current.userHash;

                    NStatHelper.sendEvent(areaCode, "userthumbnail");

                    // Opens the tapped user's page with the nick and skin values needed to style
                    // it.
                    MyFrameFragmentActivity.startActivity(getActivity(), userHash, current.userNick, current.coverSkinType, current.coverHomeSkinType);
                }
            }
        }
    };

    private final View.OnClickListener onClickDemoButton = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(areaCode, "linktoa2k5button");

            // Opens a fixed user page with a hard-coded hash and nick, and no skin values.
            MyFrameFragmentActivity.startActivity(getActivity(), "ceexvx5ty73g05vorfsa", "A2-K5", null, null);
        }
    };

    @Override
    protected void restore() {
        // Only redraws the existing rows; no data is fetched.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
