/*
 * Shows a tag list in one of two modes: a home list with a search-box header, a favorites section
 * and pull-to-refresh, or a search-result list with a result-count header. Tag pages come from
 * TagAPI and favorites from FavoriteAPI, each in a background task. A non-null task field drops
 * any new request of that kind while one is running. Both APIs share one etagMap, which is cleared
 * on destroy or when a task finishes after the fragment is detached. The list, adapter and
 * supplyAdapter must be built in onInitialize before any load runs, and each load restores the
 * scroll position after the adapter is notified.
 */
package jp.quatenex.pick.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.TagSuggestionActivity;
import jp.quatenex.pick.android.adapter.TagAdapter;
import jp.quatenex.pick.android.adapter.TagHomeAdapter;
import jp.quatenex.pick.android.api.FavoriteAPI;
import jp.quatenex.pick.android.api.TagAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.helper.frame.HeaderFrameFactory;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.tag.TagHome;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class TagHomeFragment extends BaseFragment {

  /**
   * Event area used for the search box and back button, unlike nclickAreaCode, which comes from
   * listType and is used for refresh and view-more events.
   */
  private static final String TAG_AREA_CODE = "hpc_tag";

  /**
   * HOME_LIST adds the refreshable list, search box and favorites section; SEARCH_LIST uses a
   * non-refreshing list, the search endpoint and the result-count header.
   */
  public enum MODE {
    HOME_LIST,
    SEARCH_LIST
  }

  /**
   * Number of items requested per page from either tag endpoint.
   */
  private static final int ITEM_LIST_SIZE = 50;

  /**
   * Request code handed to TagSuggestionActivity when the search box is tapped.
   */
  public static final int RESULT_TAG_SUGGESTION = 11;
  
  /**
   * Its list is handed to the supply adapter in buildSupplyAdapter, and onResult fills it through
   * copy.
   */
  private final ListContainer<TagHome> favoriteListContainer = new ListContainer<TagHome>();
  /**
   * Its list backs TagHomeAdapter; nextSequenceId is the lastId for the next page and hasNext
   * controls the loading footer.
   */
  private final ListContainer<TagHome> tagListContainer = new ListContainer<TagHome>();

  private final HashMap<String, String> etagMap = new HashMap<String, String>();
  /**
   * Each task field is non-null only while its request runs; it is cleared first thing in
   * onResult.
   */
  private HandyAsyncTaskRe favoriteLoadListTask;
  private HandyAsyncTaskRe tagLoadListTask;

  private TagHomeAdapter adapter;
  private TagAdapter.TagSupplyAdapter<TagHome> supplyAdapter;

  private MODE mode = MODE.HOME_LIST;

  private ListType listType;

  private String nclickAreaCode;

  private int maxItemSizeInRow;

  private String searchWord;

  /**
   * onRefreshByMenu redraws and then reloads the first page, and the favorites too in logged-in
   * home mode; onBackPressed logs the same event for either frame activity and nothing for others.
   */
  private final BaseFragmentActivity.OnActivityCallbackListener activityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {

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
      if (getActivity() instanceof MyFrameFragmentActivity) {
        NStatHelper.sendEvent(TAG_AREA_CODE, "backbutton");
      } else if (getActivity() instanceof TagFrameFragmentActivity) {
        NStatHelper.sendEvent(TAG_AREA_CODE, "backbutton");
      }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.taghome_main);
    initParam();
    // initParam must run first because the header factory needs listType.
    HeaderFrameFactory.createHeaderFrameHelper((BaseFragmentActivity) getActivity(), hashCode(), listType, null, null, null);

    ToolTipHelper.getInstance().disableToolTip(ToolTipHelper.ToolTipType.NEW_TAGHOME);
  }

  @Override
  public void onInitialize() {
    super.onInitialize();
    // initList has to run before entireLoading, since loadTagList uses listView and adapter.
    initList();
    
    if (MODE.SEARCH_LIST == mode) {
      TitleHelper.initListLayout(getActivity(), listView);
      TitleHelper.setTitleText(getActivity(), searchWord);
    }

    entireLoading();
  }

  @Override
  public void onResume() {
    super.onResume();
    TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, listType);

    // Favorites reload on every resume in logged-in home mode; if a favorites load is still
    // running, this call returns at once.
    if (MODE.HOME_LIST == mode && LoginFacade.isLogined()) {
      loadFavoriteList();
    }
  }

  @Override
  public void onSelected(SelectedType selectedType) {
    // Re-selecting the header tab in home mode reloads the whole list and scrolls to the top;
    // search mode ignores it.
    if (selectedType == SelectedType.HEADER_TAB && MODE.HOME_LIST == mode && listView != null) {
      entireLoading();
      listView.setSmoothSelectionTop();
    }
  }

  @Override
  public void onDestroy() {
    favoriteListContainer.clean();
    tagListContainer.clean();
    etagMap.clear();
    super.onDestroy();
  }

  @Override
  protected void restore() {
    // Relies on initList having already created adapter.
    adapter.notifyDataSetChanged();
  }

  @Override
  public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
    return activityCallbackListener;
  }

  /**
   * Needs non-null arguments. Missing listType defaults to ALL_TAG_PICK and missing mode to
   * HOME_LIST. searchWord can stay null in home mode.
   */
  private void initParam() {
    Bundle bundle = getArguments();
    listType = (ListType) bundle.getSerializable("listType");
    if (listType == null) {
      listType = ListType.ALL_TAG_PICK;
    }
    mode = (MODE) bundle.getSerializable("mode");
    if (mode == null) {
      mode = MODE.HOME_LIST;
    }
    searchWord = bundle.getString("searchWord");
    // Read after the default is applied, so it never comes from a null listType.
    nclickAreaCode = listType.nclickAreaCode;
  }

  /**
   * Sums the TagHelper view height for each supply row's rowType, e.g. rows of 30, 120 and 30
   * pixels give 180. Height is 0 when there is no supply adapter, as in search mode, or when it
   * has no rows.
   */
  private void calcAddedViewHeight() {
    if (supplyAdapter == null) {
      listView.setAddedViewHeight(0);
      return;
    }
    List<TagHome> list = supplyAdapter.getItemList();
    if (list == null || list.isEmpty()) {
      listView.setAddedViewHeight(0);
      return;
    }

    int addHeight = 0;
    list = supplyAdapter.getItemList();
    for (TagHome item : list) {
      addHeight += TagHelper.getTagHomeItemViewHeight(getActivity(), item.rowType);
    }
    listView.setAddedViewHeight(addHeight);
  }

  private void entireLoading() {
    // lastId 0 requests the first page.
    loadTagList(LoadingType.ENTIRE_LOADING, 0, 0);
  }

  private void refreshLoading() {
    loadTagList(LoadingType.REFRESH_LOADING, 0, 0);

    if (MODE.HOME_LIST == mode && LoginFacade.isLogined()) {
      loadFavoriteList();
    }
  }

  /**
   * Home mode gets a list bound to this fragment plus the search box header; search mode gets a
   * list without refresh and a hidden result-count header.
   */
  protected void initList() {
    if (MODE.HOME_LIST == mode) {
      listView = RefreshableListHelper.getRefreshableListView(this);
    } else {
      listView = RefreshableListHelper.getRefreshableListViewWithoutRefresh(getActivity());
    }
    listView.setFastScrollEnabled(true);
    listView.setOnRefreshListener(onRefreshListener);
    listView.setDivider(null);

    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View headView;
    if (MODE.HOME_LIST == mode) {
      headView = inflater.inflate(R.layout.tag_search_box, null);
      View searchBox = headView.findViewById(R.id.tag_suggestion_edit_text);
      // 検索窓では編集できないようにする
      searchBox.setClickable(false);
      searchBox.setEnabled(false);
      // The hit-test view takes the taps that the disabled box ignores.
      View searchHitTest = headView.findViewById(R.id.tag_search_hittest);
      searchHitTest.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // Scrolls to the top, then passes the title bar height to the suggestion screen. The
          // height is 0 outside MainFrameFragmentActivity or when there is no title layout.
          listView.setSelectionTop();
          
          int titleHeight = 0;
          Activity activity = getActivity();
          if (activity instanceof MainFrameFragmentActivity) {
            ViewGroup titleLayout = ((MainFrameFragmentActivity) activity).getCurrentTitleLayout();
            if (titleLayout != null) {
              titleHeight = titleLayout.getHeight();
            }
          }
          NStatHelper.sendEvent(TAG_AREA_CODE, "inputform");
          TagSuggestionActivity.startActivityForResult(getActivity(),
              RESULT_TAG_SUGGESTION, true, titleHeight);
        }
      });
    } else {
      headView = inflater.inflate(R.layout.taghome_result_header_item, null);
      tagSearchResultText = (TextView) headView.findViewById(R.id.search_result_text);
      tagSearchResultText.setVisibility(View.GONE);
      tagSearchResultTextLine = headView.findViewById(R.id.search_result_text_line);
      tagSearchResultTextLine.setVisibility(View.GONE);
    }
    listView.addHeaderView(headView);

    Resources res = getResources();
    int listViewMargin = res.getDimensionPixelSize(R.dimen.taghome_list_view_margin);
    int listItemViewWidth = res.getDimensionPixelSize(R.dimen.taghome_list_item_width);
    // How many items fit in one row, from the list margin and item width; both adapters use it.
    maxItemSizeInRow = TagHelper.getMaxItemCount(res, listViewMargin, listItemViewWidth);
    adapter = new TagHomeAdapter(getActivity(), hashCode(), tagListContainer.list, listViewMargin, listItemViewWidth,
        maxItemSizeInRow, nclickAreaCode, searchWord);
    // Tapping a favorites error row retries the favorites load when logged in.
    adapter.setExceptionClickListener(favoriteExceptionClickListener, null);
    if (MODE.HOME_LIST == mode) {
      adapter.setTextRes(R.color.tag_suggestion_text_color_normal, R.color.tag_suggestion_text_color_highlight);
      // Must follow the maxItemSizeInRow calculation, which the supply adapter takes.
      buildSupplyAdapter();
      adapter.setSupplyAdapter(supplyAdapter);
    } else {
      adapter.setTextRes(R.color.tag_search_text_color_normal, R.color.tag_search_text_color_highlight);
    }
    listView.setAdapter(adapter);
  }

  /**
   * Builds the favorites section: an icon separator, a text row used while there are no favorites,
   * and a separator before the hot-tag list, followed by the favorite items.
   */
  private void buildSupplyAdapter() {
    TagHome favoriteHeaderItem = new TagHome();
    favoriteHeaderItem.rowType = TagHelper.RowType.SEPARATOR_WITH_ICON;
    favoriteHeaderItem.tagName = getString(R.string.tagcountry_favorite_countries);
    TagHome favoriteNoneItem = new TagHome();
    favoriteNoneItem.rowType = TagHelper.RowType.TEXT;
    favoriteNoneItem.tagName = getString(R.string.favorite_tag_empty);
    TagHome headerItem = new TagHome();
    headerItem.rowType = TagHelper.RowType.SEPARATOR;
    headerItem.tagName = getString(R.string.taghome_hot_tag);
    supplyAdapter =
        new TagAdapter.TagSupplyAdapter<TagHome>(favoriteHeaderItem, favoriteNoneItem, headerItem, favoriteListContainer.list,
            maxItemSizeInRow);
  }

  /**
   * Matches case-insensitively with Locale.US after URL-decoding the keyword, and colours only the
   * first match. For text "7 tags" and keyword "7" it colours characters 0 to 1. It returns text
   * unchanged when either argument is null or there is no match.
   */
  @SuppressLint("DefaultLocale")
  public CharSequence highlightText(String text, String keyword) {
    if (text == null || keyword == null) {
      return text;
    }
    String textLowerCase = text.toLowerCase(Locale.US);
    String keywordLowerCase = URLDecoder.decode(keyword).toLowerCase(Locale.US);
    int position = textLowerCase.indexOf(keywordLowerCase);
    if (position < 0) {
      return text;
    }
    SpannableString spannable = new SpannableString(text);
    spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.tag_suggestion_text_color_highlight)),
        position, position + keywordLowerCase.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
    return new SpannedString(spannable);
  }

  /**
   * Pulling the header clears fade-in effects and reloads; pulling the footer fetches the page
   * after nextSequenceId.
   */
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
    public void onEmptyList() {
    }

    @Override
    public void onFooterRefresh() {
      NStatHelper.sendEvent(nclickAreaCode, "viewmore");
      loadTagList(LoadingType.MORE_LOADING, 0, tagListContainer.nextSequenceId);
    }
  };

  private final View.OnClickListener favoriteExceptionClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (LoginFacade.isLogined()) {
        loadFavoriteList();
      }
    }
  };

  /**
   * Set only in search mode and null in home mode; loadTagList checks for null before using them.
   */
  private TextView tagSearchResultText;
  private View tagSearchResultTextLine;

  /**
   * Returns early while a tag load runs. When nothing is listed yet, it sizes the supply rows and
   * shows the loading view before fetching.
   */
  private void loadTagList(final LoadingType loadingType, final int addCount, final long lastId) {
    if (tagLoadListTask != null) {
      return;
    }

    if (tagListContainer.size() == 0) {
      calcAddedViewHeight();
      ExceptionViewHelper.showLoadingView(listView);
    }

    ErrorAwareAsyncTask task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
      
      ListContainer<TagHome> lastListContainer;

      @Override
      public boolean executeExceptionSafely() {
        TagAPI tagApi = new TagAPI();
        switch (loadingType) {
          case ENTIRE_LOADING:
          case REFRESH_LOADING:
            // The shared etagMap is used only for first-page loads, not for MORE_LOADING.
            tagApi.useEtag(etagMap);
            break;
          default:
            break;
        }
        if (MODE.HOME_LIST == mode) {
          lastListContainer = tagApi.getTagHome(lastId, ITEM_LIST_SIZE);
        } else {
          lastListContainer = tagApi.getTagHomeSearch(searchWord, lastId, ITEM_LIST_SIZE);
        }
        // Always reports success, so a failed request reaches onResult only through the exception.
        return true;
      }

      @Override
      public void onResult(boolean result, Exception oopsed) {
        tagLoadListTask = null;
        // A detached fragment discards the result and clears the shared etagMap.
        if (!isAdded()) {
          if (etagMap != null) {
            etagMap.clear();
          }
          return;
        }

        // ENTIRE_LOADING stops both the header and footer indicators.
        switch (loadingType) {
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
        // 以前の先頭から、位置を覚えておく。
        View topView = listView.getChildAt(0);
        int topOffset = (topView == null ? 0 : topView.getTop());
        int topIndex = listView.getFirstVisiblePosition();
        // The top item is copied before the container is cleaned and refilled, so
        // getRestoreListViewPosition can still find the matching item.
        TagHome topTag = null;
        if (topIndex >= 0 && topIndex < listView.getCount()) {
          topTag = (TagHome) listView.getItemAtPosition(topIndex);
          if (topTag != null) {
            topTag = (TagHome) topTag.clone();
          }
        }
        if (result) {
          // First-page loads replace the list; MORE_LOADING appends the new page to it.
          switch (loadingType) {
            case ENTIRE_LOADING:
            case REFRESH_LOADING:
              tagListContainer.clean();
              tagListContainer.mergeMore(lastListContainer);
              break;
            case MORE_LOADING:
              tagListContainer.mergeMore(lastListContainer);
              break;
            default:
              break;
          }
          
          listView.setLoadingFooterView(tagListContainer.hasNext);
          if (MODE.SEARCH_LIST == mode && tagSearchResultText != null) {
            // The total count comes from the latest response. The formatted text, e.g. for count
            // 7, has its first "7" coloured, and the header lines show only for counts above zero.
            tagListContainer.listCount = lastListContainer.listCount;
            if (tagListContainer.listCount > 0) {
              String text =
                  String.format(Locale.US, getString(R.string.taghome_result_count), tagListContainer.listCount);
              tagSearchResultText.setText(highlightText(text, String.valueOf(tagListContainer.listCount)));
              tagSearchResultText.setVisibility(View.VISIBLE);
              tagSearchResultTextLine.setVisibility(View.VISIBLE);
            } else {
              tagSearchResultText.setVisibility(View.GONE);
              tagSearchResultTextLine.setVisibility(View.GONE);
            }
          }
        } else {
          // A failed load leaves the current list as it is.
          switch (loadingType) {
            case ENTIRE_LOADING:
            case REFRESH_LOADING:
              if (oopsed instanceof NotModifiedException) {
              }
              break;
            default:
              break;
          }
        }
        // The adapter is notified first, then the scroll position is restored from the saved item
        // and offset.
        adapter.notifyDataSetChanged();
        int ajPosition = TagHelper.getRestoreListViewPosition(listView, topIndex, topTag);
        listView.setSelectionFromTop(ajPosition, topOffset);
        listView.notifyShowListCompleted();

        // The empty message depends on the mode. showError gets both the emptiness and any
        // exception.
        boolean isEmpty = tagListContainer.size() == 0;
        
        String viewEmpty = getString(R.string.exception_no_contents);
        switch (mode) {
          case SEARCH_LIST:
            viewEmpty = getString(R.string.tag_search_no_result);
            break;
          default:
            break;
        }
        boolean hasSync = false;
        ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_SEARCH, new CharSequence[] { viewEmpty }, null, oopsed, isEmpty, hasSync);
        // The supply rows are measured again when the list is empty or the load failed.
        if (isEmpty || oopsed != null) {
          calcAddedViewHeight();
        }
      }
    }, false);
    // The guard is set before execute, so calls during the request return early.
    tagLoadListTask = task;
    task.execute();
  }

  /**
   * Uses supplyAdapter, so it is only called in home mode. It shows a progress row when no
   * favorites are loaded yet.
   */
  private void loadFavoriteList() {
    if (favoriteLoadListTask != null) {
      return;
    }

    if (favoriteListContainer.size() == 0) {
      supplyAdapter.updateItem(TagHelper.SupplyType.BODY, TagHelper.RowType.PROGRESS, null);
      adapter.notifyDataSetChanged();
    }

    ErrorAwareAsyncTask task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
      
      private ListContainer<TagHome> lastListContainer;

      @Override
      public boolean executeExceptionSafely() {
        FavoriteAPI favoriteApi = new FavoriteAPI();
        lastListContainer = favoriteApi.getTagFavorites(etagMap);
        // A null container reports failure.
        return lastListContainer != null;
      }

      @Override
      public void onResult(boolean result, Exception oopsed) {
        favoriteLoadListTask = null;
        if (!isAdded()) {
          if (etagMap != null) {
            etagMap.clear();
          }
          return;
        }

        // The header indicator also finishes here, because refreshLoading starts both loads.
        listView.onHeaderRefreshComplete();
        // On NotModifiedException the stored favorites stay. The row type follows their current
        // count and the scroll position is not restored.
        if (oopsed instanceof NotModifiedException) {
          if (favoriteListContainer.size() == 0) {
            supplyAdapter.updateItem(TagHelper.SupplyType.BODY, TagHelper.RowType.TEXT, getString(R.string.favorite_tag_empty));
          } else {
            supplyAdapter.updateItem(TagHelper.SupplyType.BODY, TagHelper.RowType.FAVORITE, null);
          }
          adapter.notifyDataSetChanged();
          listView.notifyShowListCompleted();
        } else {
          // 以前の先頭から、位置を覚えておく。
          View topView = listView.getChildAt(0);
          int topOffset = (topView == null ? 0 : topView.getTop());
          int topIndex = listView.getFirstVisiblePosition();
          TagHome topTag = null;
          if (topIndex >= 0 && topIndex < listView.getCount()) {
            topTag = (TagHome) listView.getItemAtPosition(topIndex);
            if (topTag != null) {
              topTag = (TagHome) topTag.clone();
            }
          }
          // The body row type follows the new count before copy updates the container. On failure
          // an error row is shown only if no favorites are loaded yet.
          if (result) {
            if (lastListContainer.size() == 0) {
              supplyAdapter.updateItem(TagHelper.SupplyType.BODY, TagHelper.RowType.TEXT, getString(R.string.favorite_tag_empty));
            } else {
              supplyAdapter.updateItem(TagHelper.SupplyType.BODY, TagHelper.RowType.FAVORITE, null);
            }
            favoriteListContainer.copy(lastListContainer);
          } else {
            if (favoriteListContainer.size() == 0) {
              supplyAdapter.updateItem(TagHelper.SupplyType.BODY, TagHelper.RowType.FAVORITE_EXCEPTION, getString(R.string.exception_temporal_favorite));
            }
          }
          adapter.notifyDataSetChanged();
          int ajPosition = TagHelper.getRestoreListViewPosition(listView, topIndex, topTag);
          listView.setSelectionFromTop(ajPosition, topOffset);
          listView.notifyShowListCompleted();

          // Re-measures the supply rows only while the tag list is empty.
          if (tagListContainer.size() == 0) {
            calcAddedViewHeight();
          }
        }
      }
    }, false);
    favoriteLoadListTask = task;
    task.execute();
  }

}
