/*
 * Shows a refreshable ranking of users for one tag, with a tag header frame above the list.
 * Lifecycle callbacks drive the header frame: they load and save its cached values and release and
 * restore its bitmaps. onResume, pull-to-refresh, a successful login and the menu refresh all go
 * through refreshLoading, while the footer asks for the next page using listContainerSize as the
 * offset. loadList runs one TagAPI request at a time and merges the result into
 * currentListContainer, whose list is shared with TagRankingAdapter. It then rebuilds the
 * separator rows, recomputes display ranks, notifies the adapter and queues profile image
 * downloads.
 */
package jp.quatenex.pick.android.fragment;

import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Iterator;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.TagRankingAdapter;
import jp.quatenex.pick.android.api.TagAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.frame.HeaderFrame;
import jp.quatenex.pick.android.helper.frame.TagHeaderFrame;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.domain.tag.TagRanker;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;

public class TagRankingFragment extends BaseFragment {
    // MY RANK가 있을 때의 list 위치
    private static final int MY_RANK_SEPARATOR_INDEX = 0;
    /**
     * With a MY RANK section the rows are: its separator at 0, the user's own row at 1, the others
     * separator at 2, and the other rankers from 3 on.
     */
    private static final int MY_RANK_INDEX = 1;
    private static final int OTHER_RANK_SEPARATOR_INDEX = 2;
    private static final int OTHER_RANK_INDEX = 3;
    
    // MY RANK가 없을 때의 list 위치
    private static final int RANK_SEPARATOR_INDEX = 0;
    /**
     * Without MY RANK a single separator sits at 0 and ranks start at index 1; this separator
     * index equals MY_RANK_SEPARATOR_INDEX.
     */
    private static final int RANK_INDEX = 1;
    
    /**
     * Used both as the area name for NStatHelper events and as the adapter's area code.
     */
    private static final String AREA_CODE = "tag_pcs";
    
    /**
     * Its list reference is passed to the adapter in initList, so the adds and removes made here
     * are what the list view renders after notifyDataSetChanged.
     */
    private final ListContainer<TagRanker> currentListContainer = new ListContainer<TagRanker>();
    
    private HeaderFrame headerFrame;
    
    // separator를 제외한 실제 항목 수. 더 보기 요청 시 위치 값으로 사용한다.
    private int listContainerSize = 0;

    private TagRankingAdapter adapter;
    
    /**
     * Non-null while a request is in flight; onResult sets it back to null.
     */
    private HandyAsyncTaskRe task;
    
    private Tag tag;
    
    /**
     * Selects the TagAPI variant and is set once in onCreate from the tag's runtime type.
     */
    private boolean isCountryTag = false;
    
    /**
     * Set to true when the first row of a loaded list has a nonzero myRanking; calcRanking uses it
     * to choose between the two index layouts.
     */
    private boolean hasMyRanking = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.post_my_list);
        
        Bundle args = getArguments();

        Serializable tagObj = args.getSerializable("tagModel");

        // A missing or non-Tag argument falls back to an empty Tag, so tag is never null after
        // onCreate.
        if (tagObj instanceof Tag) {
            tag = (Tag) tagObj;
        } else {
            tag = new Tag();
        }
        
        isCountryTag = tag instanceof TagCountry ? true : false;
        
        headerFrame = new TagHeaderFrame((BaseFragmentActivity) getActivity(), tag);
        // -1 is the default when no frame index was passed, and then initSelectedFrame is skipped.
        int frameIndex = args.getInt("selected_frame_idx", -1);
        if (-1 != frameIndex) {
            headerFrame.initSelectedFrame(frameIndex);
        }
    }
    
    @Override
    public void onInitialize() {
        super.onInitialize();
        
        // initList creates listView and the adapter and adds the header to the list before the
        // header frame is initialized and filled from cache.
        initList();
        headerFrame.callOnInitialize();
        headerFrame.loadHeaderValuesInCache();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, null);
        headerFrame.callOnResume();
        // Every resume refetches the header values and the first page.
        refreshLoading();
    }

    @Override
    public void onSelected(SelectedType type) {
        super.onSelected(type);
        
        if (listView != null) {
            listView.setSmoothSelectionTop();
        }
    }

    @Override
    public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
        return onActivityCallbackListener;
    }

    @Override
    public void onStop() {
        // Header 값을 Cache에 저장해 둔다.
        if (headerFrame != null) {
            // Header values are written to the cache on each stop, and onInitialize reads them
            // back with loadHeaderValuesInCache.
            headerFrame.saveHeaderValuesInCache();
        }

        super.onStop();
    }
    
    @Override
    protected void restore() {
        // Header bitmaps are restored here to pair with releaseBitmap in release, and the adapter
        // is then asked to redraw its rows.
        if (headerFrame != null) {
            headerFrame.restoreBitmap();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
    
    @Override
    protected void release() {
        if (headerFrame != null) {
            headerFrame.releaseBitmap();
        }
        super.release();
    }

    protected void initList() {
        listView = RefreshableListHelper.getRefreshableListView(this);
        adapter = new TagRankingAdapter(getActivity(), hashCode(), currentListContainer.list);
        adapter.setAreaCode(AREA_CODE);
        headerFrame.addHeader(listView, adapter);
        listView.setOnRefreshListener(onRefreshListener);
    }
    
    private void refreshLoading() {
        headerFrame.refreshHeaderValues();
        // Offset 0 with AUTO_LOADING asks for the top of the ranking, and reflectResult applies
        // that page through replaceHeader instead of appending it.
        loadList(LoadingType.AUTO_LOADING, 0);
    }

    private final DefaultOnRefreshListener onRefreshListener = new DefaultOnRefreshListener(
            getActivity()) {
        @Override
        public void onHeaderRefresh() {
            NStatHelper.sendEvent(AREA_CODE, "refresh");
            if (adapter != null) {
                adapter.clearFadeInEffect();
            }
            refreshLoading();
        }

        @Override
        public void onFooterRefresh() {
            NStatHelper.sendEvent(AREA_CODE, "viewmore");
            // listContainerSize leaves out the separators and, with MY RANK, the user's own row,
            // so it is the offset of the next page. For example, 5 fetched rows with myRanking set
            // give an offset of 4.
            loadList(LoadingType.MORE_LOADING, listContainerSize);
        }
            
        public void onEmptyList() {
            ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EMPTY_PERSON);
        };
    };
    
    private final BaseFragmentActivity.OnActivityCallbackListener onActivityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {
        @Override
        public void onRefreshWhenLoginSucceeded() {
            refreshLoading();
        }

        @Override
        public void onRefreshByMenu() {
            refreshLoading();
        };
        
        @Override
        public void onBackPressed() {
        	// tag header의 back button click - backbutton
        	NStatHelper.sendEvent("tag_hdr", "backbutton");
        };
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        };
    };
    
    /**
     * lastId is used as a position offset in the ranking, not as an item id, and 0 means the first
     * page.
     */
    private void loadList(final LoadingType loadingType, final long lastId) {
        // A call made while a request is running is dropped rather than queued.
        if (task == null) {
            // 처음 로딩의 경우 컨텐츠가 하나도 없는 경우에만 loading view를 표시한다.
            if (currentListContainer.size() == 0) {
                ExceptionViewHelper.showLoadingView(listView);
            }
            task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
                ListContainer<TagRanker> lastListContainer;
                
                public boolean executeExceptionSafely() {
                    TagAPI api = new TagAPI(isCountryTag);
                    lastListContainer = api.getTagRanking(tag.tagId, lastId);
                    // A null result from the API makes the command report failure.
                    return lastListContainer != null;
                };

                public void onResult(boolean success, Exception e) {
                    // Cleared before the isAdded check, so a later load can start even when this
                    // result is thrown away.
                    task = null;
                    if (! isAdded()) {
                        return;
                    }
                    // Both refresh indicators are stopped, whichever of them started the load.
                    listView.onHeaderRefreshComplete();
                    listView.onFooterRefreshComplete();
                    if (success) {
                        reflectResult(loadingType, lastListContainer);
                        // The footer loader is kept only while the merged container reports
                        // another page.
                        listView.setLoadingFooterView(currentListContainer.hasNext);
                        populateBackgroundImageDownload(lastListContainer);
                    }
                    adapter.notifyDataSetChanged();
                    listView.notifyShowListCompleted();
                    // The last argument tells the helper whether the list is still empty after
                    // this load, including after a failed load.
                    ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_PERSON, e, currentListContainer.size() == 0);
                }
                
                private void reflectResult(LoadingType loadingType, ListContainer<TagRanker> lastListContainer) {
                	// 기존에 넣어 둔 SEPARATOR 항목을 먼저 제거한다.
                	Iterator<TagRanker> iterator = currentListContainer.list.iterator();
                	while(iterator.hasNext()) {
                		TagRanker tagRanker = iterator.next();
                		if(tagRanker.viewType == TagRankingAdapter.RowType.SEPARATOR.viewTypeCode) {
                			iterator.remove();
                		}
                	}
                    // ENTIRE_LOADING and MORE_LOADING add the fetched page with mergeMore;
                    // AUTO_LOADING goes through replaceHeader.
                    switch (loadingType) {
                        case ENTIRE_LOADING:
                        case MORE_LOADING:
                            currentListContainer.mergeMore(lastListContainer);
                            break;
                        case AUTO_LOADING:
                            currentListContainer.replaceHeader(lastListContainer);
                            break;
                    }
                    
                    listContainerSize = currentListContainer.size();
                    if(listContainerSize > 0) {
                    	// The first row's myRanking alone decides whether the MY RANK section is
                    	// built.
                    	TagRanker tagRanker = currentListContainer.get(0);
                    	if(tagRanker != null) {
	                    	if(tagRanker.myRanking != 0) {
	                    		hasMyRanking = true;
	                    		
	                    		// MY RANK가 설정이 되어 있는 title이 있기 때문에 위치가 전체적으로 변동이 생기므로 -1 해준다.
	                    		listContainerSize--;
	                    		
	                    		TagRanker myTagRanker = new TagRanker();
	                    		myTagRanker.userNick = getString(R.string.tag_rank_my_title);;
	                    		myTagRanker.viewType = TagRankingAdapter.RowType.SEPARATOR.viewTypeCode;
	                            currentListContainer.add(MY_RANK_SEPARATOR_INDEX, myTagRanker);
	
	                            // Section skeleton. 서버에서 안 넣어 주기 때문에 가상으로 넣어 주어야 한다.
	                            TagRanker othersTagRanker = new TagRanker();
	                            othersTagRanker.userNick = getString(R.string.tag_rank_others_title);;
	                            othersTagRanker.viewType = TagRankingAdapter.RowType.SEPARATOR.viewTypeCode;
	                            // Inserted after the MY separator, so index 2 lands right after
	                            // the user's own row. Five rows become MY separator, own row,
	                            // OTHERS separator and four others.
	                            currentListContainer.add(OTHER_RANK_SEPARATOR_INDEX, othersTagRanker);
	                    	} else {
	                    		// MY RANK가 없으면 OTHERS separator만 넣어 준다.
	                    		TagRanker othersTagRanker = new TagRanker();
	                            othersTagRanker.userNick = getString(R.string.tag_rank_others_title);;
	                            othersTagRanker.viewType = TagRankingAdapter.RowType.SEPARATOR.viewTypeCode;
	                            currentListContainer.add(RANK_SEPARATOR_INDEX, othersTagRanker);
	                    	}
                    	}
                    }
                    
                    // Called with the size after the separators are inserted, so every row is
                    // visited.
                    calcRanking(currentListContainer.size());
                }
                
                // Ranks follow list position. With MY RANK and 7 rows, index 1 takes its server
                // myRanking and indexes 3 to 6 get ranks 1 to 4. Without MY RANK, index i gets
                // rank i.
                private void calcRanking(int currentListContainerSize) {
                	if(currentListContainerSize > 0) {
	                	for(int i = 0 ; i < currentListContainerSize ; i++) {
	                		TagRanker tagRanker = currentListContainer.get(i);
	
	                		// separator 위치가 아닌 항목은 NORMAL로 설정한다.
	                		if(i != MY_RANK_SEPARATOR_INDEX && i != OTHER_RANK_SEPARATOR_INDEX && i != RANK_SEPARATOR_INDEX) {
	                			tagRanker.viewType = TagRankingAdapter.RowType.NORMAL.viewTypeCode;
	                		}
	                		
	                		if(hasMyRanking) {
	                			if(i == MY_RANK_INDEX) {
	                				tagRanker.ranking = tagRanker.myRanking;
	                			} else if(i >= OTHER_RANK_INDEX) {
	                				tagRanker.ranking = i -OTHER_RANK_INDEX + 1;
	                			}
	                		}
	                		else {
	                			if(i >= RANK_INDEX) {
	                				tagRanker.ranking = i -RANK_INDEX + 1;
	                			}
	                		}
	                	}
                	}
                }

                private void populateBackgroundImageDownload(ListContainer<TagRanker> lastListContainer) {
                    if (adapter == null) {
                        return;
                    }
                    // Inside this anonymous command, hashCode() is the command's own, not the
                    // fragment hashCode that initList passes to the adapter.
                    int executeId = hashCode();
                    int size = adapter.getProfileImageRawSize();
                    for (BaseUser item : lastListContainer.list) {
                        // Only the newly fetched page is queued, at the profile image size the
                        // adapter reports.
                        String profileImageUrl = item.getInitUserProfileUrlFit(size);
                        ImageFactory.backgourndDownloadSmall(executeId, profileImageUrl, null);
                    }
                }
            }, currentListContainer.size() > 0);
            task.execute();
        }
    }
}
