/*
 * Shows the logged-in user's direct-message conversations in a pull-to-refresh list, filling it
 * first from a cache and then from the network. onCreate makes a one-count latch that the cache
 * read counts down on every outcome, and the network load in loadDmList waits on it in the
 * background, so cached rows are in place before network rows are merged. Each row can be swiped
 * to show delete and block buttons, and a long press sets a flag that swallows the next click.
 * Results from the detail screen remove or replace a row and set modified, and onDestroy writes
 * the list back to the cache only when modified is set.
 */
package jp.quatenex.pick.android.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.OnTouchListenerWithGesture;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.DmDetailActivity;
import jp.quatenex.pick.android.activity.DmSelectUserActivity;
import jp.quatenex.pick.android.api.BlockAPI;
import jp.quatenex.pick.android.api.DmAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.cache.CacheAdministrator;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.DefaultOnRefreshListener;
import jp.quatenex.pick.android.helper.list.ListItemSwipeHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.notice.BadgeUpdateHelper;
import jp.quatenex.pick.android.helper.view.SwipeGestureListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.domain.dm.DirectMessage;
import jp.quatenex.pick.android.model.type.ItemType;
import jp.quatenex.pick.android.model.type.LoadingType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.DateUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class DmFragment extends BaseFragment {

	/**
	 * groupId ties every image download from this instance to one group. cacheKey is set only when
	 * logged in, so a logged-out fragment keeps the empty key and loadListInCachePriority skips
	 * the cache; for a user hash "abc" the key is "abc_dm".
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dm_main);
		groupId = hashCode();
		latch = new CountDownLatch(1);
		if (LoginFacade.isLogined()) {
			cacheKey = LoginFacade.getUserHash() + CACHE_KEY;
		}
	}

    /**
     * The order is required: getView uses profileImageLoadListner and swipeHelper, and the cache
     * read's onSucceeded calls adapter and listView, so both must exist before
     * loadListInCachePriority starts.
     */
    public void onInitialize() {
    	super.onInitialize();
    	
		initImageDownloader();
		initListView();
		loadListInCachePriority();
	}

	/**
	 * Reloads the first page on every resume; if a load is still running, loadDmList returns at
	 * once and this request is dropped.
	 */
	public void onResume() {
		super.onResume();
		
		TitleHelper.initHeaderListenerForContainedActivity(getActivity(), listView, null);
		
		loadDmList(0, LoadingType.New.HEADER_LOADING, 0);
	}

	/**
	 * Closes any row left swiped open before the fragment goes to the background.
	 */
	public void onPause() {
		swipeHelper.clearLastFlippedLayout();
		
		super.onPause();
	}
	
	/**
	 * Writes the list to the cache before the base class tears down.
	 */
	public void onDestroy() {
		saveListToCachePriority();
		super.onDestroy();
    }
	
	
	@Override
    public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
        return activityCallbackListener;
    }
	
	/**
	 * Only redraws existing rows; nothing is fetched here.
	 */
	@Override
	protected void restore() {
		if (adapter == null || listView.getCount() == 0) {
			return;
		}
		
		adapter.notifyDataSetChanged();
	}

    //----------------------------------------------------------------------------------------------
    //
	private static final String AREA_CODE = "nws_dmg";
	/**
	 * Suffix appended to the login user hash to form cacheKey.
	 */
	private static final String CACHE_KEY = "_dm";

	/**
	 * Download group id passed to ImageFactory for both preloads and row images.
	 */
	private int groupId;
	/**
	 * Running list load; while non-null, loadDmList ignores new calls, and onResult sets it back
	 * to null.
	 */
	private HandyAsyncTaskRe task;
	/**
	 * Count of one, counted down once by the cache read on success, failure or blank key; the
	 * network task waits on it.
	 */
	private CountDownLatch latch;
	private DmAdapter adapter;
	private ListItemSwipeHelper swipeHelper;
	/**
	 * Holds every gesture listener made by getView; after each list load all of them get
	 * cancelLongPress and the list is emptied, so it only grows between loads.
	 */
	private final List<DmItemSwipeGestureListener> swipeListenerList = new ArrayList<DmItemSwipeGestureListener>();
	private FadeInOnUniqueImageLoadListener profileImageLoadListner;

    /**
     * Backing data read directly by DmAdapter; the cache read copies into it and network results
     * are merged into it.
     */
    private ListContainer<DirectMessage> curListContainer = new ListContainer<DirectMessage>();
    private CacheProxy.Category cacheCategory = CacheProxy.Category.DIRECT_MESSAGE_LIST;
    private String cacheKey = "";
	/**
	 * Set when network results or detail-screen results change the list; gates
	 * saveListToCachePriority.
	 */
	private boolean modified = false;

	/**
	 * Set by a row's long press and cleared by the next click on the item, the profile image or
	 * the button area, so that click does nothing else.
	 */
	private boolean longPress = false;

	//----------------------------------------------------------------------------------------------
    //
    public String getLoginUserHash() {
        // Empty string when logged out; DirectMessage uses this hash to tell which side of a
        // conversation is the partner.
        return !LoginFacade.isLogined() ? "" : LoginFacade.getUserHash();
    }

	private void initImageDownloader() {
		profileImageLoadListner = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146,
				R.drawable.list_profile_box_80x80_default);
	}

	/**
	 * Wires refresh callbacks, the header button, the swipe helper and the adapter; swipeHelper
	 * must be created before the adapter because getView uses it.
	 */
	private void initListView() {
        listView = RefreshableListHelper.getRefreshableListView(this);
        listView.setOnRefreshListener(new DefaultOnRefreshListener(getActivity()) {
			@Override
            public void onHeaderRefresh() {
				NStatHelper.sendEvent(AREA_CODE, "refresh");
				
                swipeHelper.clearLastFlippedLayout();
                
                if (profileImageLoadListner != null) {
                	profileImageLoadListner.clearUrlSet();
                }
                loadDmList(0, LoadingType.New.HEADER_LOADING, 0);
            }

			@Override
            public void onFooterRefresh() {
				if (curListContainer.size() > 0) {
					NStatHelper.sendEvent(AREA_CODE, "viewmore");
					loadDmList(curListContainer.getLastId(), LoadingType.New.FOOTER_LOADING, 0);
				}
            }
            
			@Override
            public void onEmptyList() {
				ExceptionViewHelper.showView(listView, ExceptionViewHelper.ViewType.EMPTY_DM_MAIN);
            }
        });
        
        // 리스트 위쪽에 새 메시지 버튼
        View headerView = getHeaderView();
        // The header button opens DmSelectUserActivity to start a new conversation.
        headerView.findViewById(R.id.dm_header_btn).setOnClickListener(clickDmSelectUser);
        listView.addHeaderView(headerView);
        
        // Only the pre-swipe hook does work: it logs the slide and clears the pressed state of
        // every visible child so the swiped row does not stay highlighted.
        swipeHelper = new ListItemSwipeHelper(getActivity(), new ListItemSwipeHelper.OnUserSwipeListener() {
			@Override
            public void onClearLastSwipe(ViewFlipper vf) {
            }

			@Override
            public void onPreSwiped(ViewFlipper vf) {
                NStatHelper.sendEvent(AREA_CODE, "slide");                
				int childCount = listView.getChildCount();
				for (int i = 0; i < childCount; i++) {
					listView.getChildAt(i).setPressed(false);
				}
            }

			@Override
            public void onPostSwiped(ViewFlipper vf) {
            }
        });
        
        adapter = new DmAdapter();
        listView.setAdapter(adapter);
	}
	
	/**
	 * Inflated with the list as parent but not attached, so the layout params fit the list while
	 * addHeaderView does the adding.
	 */
	private View getHeaderView() {
		return getActivity().getLayoutInflater().inflate(R.layout.dm_main_btn_layout, listView, false);
	}
	
	public void onClickDmSelectUser(View v) {
		NStatHelper.sendEvent(AREA_CODE, "userselectbutton");

		Intent intent = new Intent(getActivity(), DmSelectUserActivity.class);
		startActivity(intent);
	}
	
    /**
     * With a blank cacheKey the latch is counted down at once so the network load is not held
     * waiting. executeDbWork reports success only for a non-null, non-empty cached container, and
     * both onSucceeded and onFailed count the latch down, so the network task is released on every
     * outcome.
     */
    public void loadListInCachePriority() {
		if (StringUtils.isBlank(cacheKey)) {
			latch.countDown();
			return;
		}

		if (curListContainer.size() == 0) {
			ExceptionViewHelper.showLoadingView(listView);
        }
		
        DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
        	ListContainer<DirectMessage> cachedListContainer;
        	
        	
            @Override
            protected boolean executeDbWork() {
                // The cache returns an untyped object that is cast to the list container type.
                cachedListContainer = (ListContainer<DirectMessage>) getCacheProxy().getFromCache(cacheCategory, cacheKey);
                return cachedListContainer != null && cachedListContainer.size() > 0;
            }

            @Override
            protected void onSucceeded() {
				Base.LOG.debug("DmFragment cacheListContainer size=" + cachedListContainer.size());
				
				// 전체 백업 리스트
				curListContainer.copy(cachedListContainer);
				// After copying, the footer loader is shown only if the cached container says more
				// pages exist, and the empty view follows the row count.
				adapter.notifyDataSetChanged();
				listView.setLoadingFooterView(curListContainer.hasNext);
				ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_DM_MAIN, null,
						curListContainer.size() == 0);
				
				// Counted down only after the copy, so the network merge waiting on the latch
				// always sees the cached rows rather than having them copied over its results.
				latch.countDown();
            }

            @Override
            protected void onFailed() {
            	latch.countDown();
            }
        };
        dbTask.execute();
    }
    
    /**
     * modified 값 확인하여 현재 화면의 데이터 메모리 캐시에 저장
     */
    public void saveListToCachePriority() {
    	// Queues a truncated copy made by ListContainerSyncManager rather than the whole list, and
    	// resets modified so a second call does not queue the same data again.
    	if (modified && cacheKey.length() > 0) {
    		getCacheProxy().putInQueue(cacheCategory, cacheKey, ListContainerSyncManager.truncateList(curListContainer));
    		modified = false;
    	}
    }
    
    
	/**
	 * lastId 0 requests the first page and a row id requests the page after it. Only one load runs
	 * at a time: a call while task is set returns without loading and without updating the badge
	 * count.
	 */
	public void loadDmList(final long lastId, final LoadingType.New loadingType, final int position) {
        if (task != null) {
			return;
        }
        if (curListContainer.size() == 0) {
			ExceptionViewHelper.showLoadingView(listView);
        }
        
		task = new ErrorAwareAsyncTask(getActivity(), new HandyAsyncCommand() {
			ListContainer<DirectMessage> lastListContainer;
			

			@Override
			public boolean executeExceptionSafely() {
				Base.LOG.debug("getAllUserDmList start lastId" + lastId);
				
				try {
					// The await sits in finally, so even when the API call throws, the background
					// step still waits for the cache read before the task finishes.
					lastListContainer = new DmAPI().getAllUserDmList(lastId);
				} finally {
					LatchHelper.awaitSafely(latch);
				}
				
				// Starts thumbnail downloads from the worker thread before results reach the UI.
				populateBackgroundImageDownload(lastListContainer);
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				// Cleared before the isAdded check, so a detached fragment still leaves the way
				// open for the next load.
				task = null;
				if (isAdded() == false) {
					return;
				}
				
				// Both refresh indicators are closed whichever end triggered the load.
				listView.onHeaderRefreshComplete();
				listView.onFooterRefreshComplete();
				
				if (result) {
					Base.LOG.debug("getAllUserDmList listSize:" + lastListContainer.list.size());
					// A listCount of zero empties the list instead of merging, so conversations
					// that are gone on the server disappear; either way modified is set so
					// onDestroy saves the result.
					if (lastListContainer.listCount != 0) {
						RefreshableListHelper.processNewLoadingType(loadingType, listView, curListContainer,
								lastListContainer, adapter, true);
					} else {
						curListContainer.clean();
					}
                    
					modified = true;
				} else {
					Base.LOG.warn("getAllUserDmList result false ", e);
				}
                
                // Row views are about to be rebound, so every old gesture listener is stopped from
                // raising a late long press that would swallow the next click.
                for (DmItemSwipeGestureListener swipeListner : swipeListenerList) {
                    swipeListner.cancelLongPress();
                }
                swipeListenerList.clear();
                swipeHelper.clearLastFlippedLayout();
                
                // 강제로 touch cancel 해주고 애니메이션 clear
                MotionEvent me = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                if (me != null) {
                    try {
                        // The synthetic ACTION_CANCEL resets any touch the list is tracking;
                        // recycle in finally returns the event even if the list throws.
                        listView.onTouchEvent(me);
                    } finally {
                        me.recycle();
                    }
                }
                clearAnimation(listView);
                
				adapter.notifyDataSetChanged();
				listView.notifyShowListCompleted();
				// Passes the exception and the emptiness of the list so the error or empty view
				// matches the final state.
				ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_DM_MAIN, e, curListContainer.size() == 0);
			}
		},
		curListContainer.size() > 0);
		
		task.execute();

		BadgeUpdateHelper.updateBadgeCount(getActivity());
	}
	
	/**
	 * Walks the whole view tree depth-first, clearing the animation on each group and child; a
	 * null group does nothing.
	 */
	private void clearAnimation(ViewGroup vg) {
        if (vg != null) {
	        vg.clearAnimation();
	        int childCount = vg.getChildCount();
	        for (int i = 0; i < childCount; i++) {
	            View view = vg.getChildAt(i);
	            view.clearAnimation();
	            if (view instanceof ViewGroup) {
	                clearAnimation((ViewGroup) view);
	            }
	        }
        }
    }
	
	/**
	 * Runs on the worker thread; a null container is ignored. It uses the same thumbnail size and
	 * URL method as getView, so the preloaded URLs match the ones the rows later request.
	 */
	void populateBackgroundImageDownload(final ListContainer<DirectMessage> listContainer) {
		if (listContainer == null) {
			return ; 
		}
		
        final int thumbWidth = getResources().getDimensionPixelSize(R.dimen.profile_thumbnail);
        final int thumbHeight = getResources().getDimensionPixelSize(R.dimen.profile_thumbnail);

        for (DirectMessage dm : listContainer.list) {
            ImageFactory.backgourndDownloadSmall(groupId,
                    dm.getInitPartnerThumbURL(getLoginUserHash(), thumbWidth, thumbHeight), null);
                           
        }
	}
	
	/**
	 * A tap on the button area only consumes a pending long press.
	 */
	public void onClickFlipper(View v) {
		Base.LOG.debug("onClickFlipper longPress:" + longPress);
		longPress = false;
	}
	
	/**
	 * A click that follows a long press is swallowed once. The row's tag holds the DirectMessage
	 * set in getView.
	 */
	public void onClickDmItem(View v) {
		Base.LOG.debug("onClickDmItem longPress:" + longPress);
		if (longPress) {
			longPress = false;
			return;
		}
		
		DirectMessage dm = (DirectMessage) v.getTag();
        if (dm != null) {
            NStatHelper.sendEvent(AREA_CODE, "itemarea");
            final String myHash = getLoginUserHash(); 
			// Request code Base.REQ_CODE_DM_CONFIRM must match the check in
			// activityCallbackListener.onActivityResult.
			DmDetailActivity.startActivityForResult(getActivity(), dm.getPartnerNick(myHash),
					dm.getPartnerHash(myHash), Base.REQ_CODE_DM_CONFIRM);
		}
	}
	
	/**
	 * Opens the partner's profile screen, passing the partner hash, nick and both cover skin types
	 * from the message.
	 */
	public void onClickProfile(View v) {
		Base.LOG.debug("onClickProfile longPress:" + longPress);
		if (longPress) {
			longPress = false;
			return;
		}
		
		DirectMessage dm = (DirectMessage) v.getTag();
        if (dm != null) {
            NStatHelper.sendEvent(AREA_CODE, "userthumbnail");
            final String myHash = getLoginUserHash();             
			MyFrameFragmentActivity.startActivity(getActivity(), dm.getPartnerHash(myHash),
					dm.getPartnerNick(myHash), dm.coverSkinType, dm.coverHomeSkinType);
		}
	}
	
	/**
	 * Asks for confirmation first; on OK the conversation is deleted and the row's flipper is
	 * toggled back from the button side.
	 */
	public void onClickDeleteBtn(final View v) {
        final DirectMessage dm = (DirectMessage) v.getTag();
        
        if (dm != null) {
            new AlertDialogFragment.Builder(getActivity())
                    .setMessage(R.string.dm_delete_all_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteDM(dm);
                            swipeHelper.toggleViewFlipper(v);
                            DialogHelper.dismissSafe(dialog);
                        }
                    }).setSimpleNegativeButton().show();
        }
	}
	
    /**
     * The confirmation text and the logged event depend on the current block state; OK toggles the
     * flipper before starting the request.
     */
    public void onClickBlockBtn(final View v) {
        final DirectMessage dm = (DirectMessage) v.getTag();
        if (dm != null) {
            NStatHelper.sendEvent(AREA_CODE, dm.isBlock() ? "unblockbutton" : "blockbutton");
            
            new AlertDialogFragment.Builder(getActivity())
                    .setMessage(dm.isBlock() ? R.string.dm_unblock_user_confirm
                            : R.string.dm_block_user_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            swipeHelper.toggleViewFlipper(v);
                            changeBlockState(dm);
                            DialogHelper.dismissSafe(dialog);
                        }
                    }).setSimpleNegativeButton().show();
        }
    }
	
	/**
	 * Deletes the conversation with the partner on the server. On success it also drops that
	 * partner's detail cache when logged in and removes the row by object equality.
	 */
	public void deleteDM(final DirectMessage dm) {
		if (dm != null) {
            NStatHelper.sendEvent(AREA_CODE, "deletebutton");
            
            ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(getActivity(), new HandyAsyncCommand() {

				@Override
				public boolean executeExceptionSafely() {
					Base.LOG.debug("deleteDM id:" + dm.messageId);
					new DmAPI().deleteAllDm(dm.getPartnerHash(getLoginUserHash()), dm.messageId);
					return true;
				}

				@Override
				public void onResult(boolean result, Exception e) {
					if (isAdded()) {
						if (result) {
							if (LoginFacade.isLogined()) {
								CacheAdministrator<ListContainer<DirectMessage>> cacheAdministrator =
										new CacheAdministrator<ListContainer<DirectMessage>>(getActivity(), CacheProxy.Category.DIRECT_MESSAGE_DETAIL);
								String userHash = UserProfileHelper.getUserHash();
								// For user hash "u1" and partner "p9" this gives "u1_dmDetail_p9".
								String cacheKey = userHash + "_dmDetail_" + dm.getPartnerHash(userHash); 
								cacheAdministrator.deleteCache(cacheKey);
							}
							curListContainer.list.remove(dm);
							adapter.notifyDataSetChanged();
							listView.notifyShowListCompleted();
						}
						// Runs on success and failure alike, so a failed delete shows its error
						// through the same view.
						ExceptionViewHelper.showError(listView, ExceptionViewHelper.ViewType.EMPTY_DM_MAIN, e,
								curListContainer.size() == 0);
					}
				}
			});
            task.execute();
        }
	}
	
    /**
     * The background step returns the BlockAPI result, choosing unblock or block from the current
     * state; only a true result flips the local flag, and a false result or exception logs and
     * shows a toast.
     */
    public void changeBlockState(final DirectMessage dm) {
        if (dm != null) {
            ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(getActivity(), new HandyAsyncCommand() {

                @Override
                public boolean executeExceptionSafely() {
                    final String myHash = getLoginUserHash();
                    
                    Base.LOG.debug("blockUser partnerNick:" + dm.getPartnerNick(myHash)
                            + "block:" + dm.isBlock());
                    return (dm.isBlock() ? new BlockAPI().unblockUser(dm.getPartnerHash(myHash))
                            : new BlockAPI().blockUser(dm.getPartnerHash(myHash)));                    
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    if (isAdded()) {
                        if (result) {
                            // The local flag is flipped only after the server accepted the change,
                            // so the row's icon and button text follow the server state.
                            boolean isBlock = !dm.isBlock();
                            dm.setBlock(isBlock);
                            adapter.notifyDataSetChanged();
                            listView.notifyShowListCompleted();                            
                        } else {
                            Base.LOG.warn("blockUser, unblockUser fail", e);
                            ToastUx.showExceptionError(e);
                        }
                    }
                }
            });
            task.execute();
        }
    }
	
	/**
	 * Checks only the given row. Rows whose itemType is not GENERAL are skipped, and a GENERAL row
	 * is removed when its partner hash equals partnerHash; returns true only when a row was
	 * removed.
	 */
	private boolean findAndDeleteData(int row, String partnerHash) {
		boolean ret = false;
		final DirectMessage dm = curListContainer.get(row);
		
		// partnerHash 같은 메시지 찾아서 지우기
		if (dm.itemType != ItemType.GENERAL) {
			// 만들어지는 과정의 더미 데이터는 건너 뜀
		} else {
			// Partner side is resolved against the current login hash.
			final String myHash = getLoginUserHash();
			
			if (partnerHash.equals(dm.getPartnerHash(myHash))) {
				curListContainer.remove(row);
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns true for any GENERAL row with the same partner, whether or not it was replaced, so
	 * the caller stops at the first row for that conversation. The row is replaced only when the
	 * new message is not the same messageId and its created value compares later; an older one
	 * leaves the row as is.
	 */
	private boolean findAndChangeData(int row, DirectMessage newDm) {
		boolean ret = false;

		final String myHash = getLoginUserHash();
		final String partnerHash = newDm.getPartnerHash(myHash);

		final DirectMessage listDm = curListContainer.get(row);

		// newDm의 상대방(partnerHash 에 해당하는) 메시지 찾기
		if (listDm.itemType != ItemType.GENERAL) {
			// 만들어지는 과정의 더미 데이터는 건너 뜀
			
		} else if (partnerHash.equals(listDm.getPartnerHash(myHash))) {
			// 동일 메시지인지 확인
			if (listDm.messageId == newDm.messageId) {
				// 동일 메시지
				Base.LOG.debug("findAndChangeData same msg");
				
			} else {
				// 새 메시지인 경우 data 변경
				if (listDm.created.compareTo(newDm.created) < 0) {
					// Replaced in place, so the conversation keeps its position in the list.
					curListContainer.list.set(row, newDm);
					Base.LOG.debug("findAndChangeData new msg. data change");
				} else {
					Base.LOG.debug("findAndChangeData old msg");
				}
			}
	
			ret = true;
		}
		
		return ret;
	}

    
    /**
     * Each click listener is created once and shared by all rows; the handler finds its message
     * through the clicked view's tag.
     */
    private final View.OnClickListener clickDmItem = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickDmItem(v);
        }
    };
    
    private final View.OnClickListener clickProfile = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickProfile(v);
        }
    };
    
    private final View.OnClickListener clickFlipper = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickFlipper(v);
        }
    };
    
    private final View.OnClickListener clickDmSelectUser = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickDmSelectUser(v);
        }
    };
    
    private final View.OnClickListener clickDeleteBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickDeleteBtn(v);
        }
    };
    
    private final View.OnClickListener clickBlockBtn = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickBlockBtn(v);
        }
    };
    
    /**
     * Returned by getOnActivityCallbackListener. A menu refresh reloads the first page; login and
     * back-press callbacks do nothing.
     */
    private final BaseFragmentActivity.OnActivityCallbackListener activityCallbackListener = new BaseFragmentActivity.OnActivityCallbackListener() {
        @Override
        public void onRefreshByMenu() {
            loadDmList(0, LoadingType.New.HEADER_LOADING, 0);
        }
        @Override
        public void onRefreshWhenLoginSucceeded() {
        }
        @Override
        public void onBackPressed() {
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, final Intent data) {
            // Acts only on RESULT_OK for Base.REQ_CODE_DM_CONFIRM with data. A true "DELETE" extra
            // removes the row for "PARTNER_HASH"; otherwise the "DM" extra updates the matching
            // row.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == Base.REQ_CODE_DM_CONFIRM && data != null) {
                    boolean isAllDeleted = data.getBooleanExtra("DELETE", false);
                    if (isAllDeleted) {
                        String partnerHash = data.getStringExtra("PARTNER_HASH");
                        
                        // The loop stops at the first match, so at most one row changes and
                        // indexes shifted by a removal are never read.
                        for (int i = 0; i < curListContainer.size(); i++) {
                            if (findAndDeleteData(i, partnerHash)) {
                                modified = true;
                                adapter.notifyDataSetChanged();
                                listView.notifyShowListCompleted();
                                break;
                            }
                        }
                    } else {
                        Bundle bundle = data.getExtras();
                        DirectMessage dm = (DirectMessage) bundle.get("DM");
                        if (dm != null) {
                            // Same first-match rule as the delete branch, using findAndChangeData.
                            for (int i = 0; i < curListContainer.size(); i++) {
                                if (findAndChangeData(i, dm)) {
                                    modified = true;
                                    adapter.notifyDataSetChanged();
                                    listView.notifyShowListCompleted();
                                    break;
                                }
                            }
                        }
                    }                
                }
            }
        }
    };
    
    
    /**
     * Stored as each row view's tag and also handed whole to
     * ListItemSwipeHelper.registerOnTouchListenerWithReflection when a row is bound.
     */
    private static final class ViewHolder {
        ViewFlipper vf;
        View blockBtn;
        TextView blockBtnText;
        View deleteBtn;
        View btnLayout;
        View itemLayout;
        ImageView profileImg;
        ImageView blockImg;
        TextView userNick;
        TextView date;
        TextView message;
    }
    
    /**
     * Once cancelLongPress is called, this listener never reports a long press again; otherwise a
     * long press sets the fragment's longPress flag before the base handling runs.
     */
    private final class DmItemSwipeGestureListener extends SwipeGestureListener {
        boolean cancelLongPress = false;
        
        public DmItemSwipeGestureListener(ViewFlipper vf, ListItemSwipeHelper swipeHelper) {
            super(vf, swipeHelper);
        }
        
        public void cancelLongPress() {
            cancelLongPress = true;
        }
        
        @Override
        public void onLongPress(MotionEvent e) {
            if (!cancelLongPress) {
                Base.LOG.debug("onLongPress");
                
                longPress = true;
                
                super.onLongPress(e);
            }
        }
    }

	/**
	 * Reads curListContainer directly, so callers must notify it after every change to that
	 * container.
	 */
	private class DmAdapter extends BaseAdapter {
	    /**
	     * Creates a new gesture listener on every bind and records it in swipeListenerList so the
	     * next list load can cancel it.
	     */
	    private void registerOnTouchListener(ViewHolder holder) {
	        DmItemSwipeGestureListener swipeListener = new DmItemSwipeGestureListener(holder.vf, swipeHelper);
			swipeListenerList.add(swipeListener);
			GestureDetector gestureDetector = new GestureDetector(swipeListener);
			View.OnTouchListener onTouchListener = new OnTouchListenerWithGesture(gestureDetector);
            ListItemSwipeHelper.registerOnTouchListenerWithReflection(holder, onTouchListener);
	    }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DirectMessage dm = curListContainer.list.get(position);
            
            ViewHolder holder;
            
            // A view is reused only if it carries a holder tag; anything else is inflated fresh
            // and wired with the shared listeners.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.dm_main_item, parent, false);
                
                holder = new ViewHolder();
                holder.vf = (ViewFlipper) convertView.findViewById(R.id.flipper);
                holder.itemLayout = convertView.findViewById(R.id.layout);
                holder.itemLayout.setOnClickListener(clickDmItem);
                holder.profileImg = (ImageView) convertView.findViewById(R.id.dm_profile);
                holder.profileImg.setOnClickListener(clickProfile);
                holder.blockImg = (ImageView) convertView.findViewById(R.id.dm_block);
                holder.userNick = (TextView) convertView.findViewById(R.id.dm_name);
                holder.date = (TextView) convertView.findViewById(R.id.dm_time);
                holder.message = (TextView) convertView.findViewById(R.id.dm_msg);
                
                holder.btnLayout = convertView.findViewById(R.id.dm_main_item_flip);
                holder.btnLayout.setOnClickListener(clickFlipper);
                holder.deleteBtn = convertView.findViewById(R.id.delete_btn);
                holder.deleteBtn.setOnClickListener(clickDeleteBtn);
                holder.blockBtn = convertView.findViewById(R.id.block_btn);
                holder.blockBtn.setOnClickListener(clickBlockBtn);
                holder.blockBtnText = (TextView) convertView.findViewById(R.id.block_btn_text);
                
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                
                // A recycled view still showing flipper child 1 makes the helper clear its last
                // flipped layout before the row is rebound.
                if (1 == holder.vf.getDisplayedChild()) {
                    swipeHelper.clearLastFlippedLayout();
                }
            }
            
            convertView.setPressed(false);
					
            registerOnTouchListener(holder);
                                                
            final String myHash = getLoginUserHash();          
            
            final int thumbWidth = getResources().getDimensionPixelSize(R.dimen.profile_thumbnail);
            final int thumbHeight = getResources().getDimensionPixelSize(R.dimen.profile_thumbnail);
            
            ImageFactory.loadImageSmall(groupId, dm.getInitPartnerThumbURL(myHash, thumbWidth, thumbHeight),
                    holder.profileImg, profileImageLoadListner);       
            
            // Shows the other party: the target's nick when the login user sent the message,
            // otherwise the sender's nick.
            holder.userNick.setText(dm.isSender(myHash) ? dm.targetUserNick : dm.userNick);
            holder.blockImg.setVisibility(dm.isBlock() ? View.VISIBLE : View.GONE);
            holder.date.setText(DateUtils.getDateString(dm.created));
            holder.message.setText(dm.messageText);
                
			// Messages flagged newMessage get a different background selector.
			if (dm.newMessage) {
				holder.itemLayout.setBackgroundResource(R.drawable.selector_message_item_new);
			} else {
				holder.itemLayout.setBackgroundResource(R.drawable.selector_message_item);
			}
			holder.itemLayout.invalidate();
            
            holder.blockBtnText.setText(dm.isBlock() ? R.string.dm_unblock_button : R.string.dm_block_button);
            
			// Each clickable view carries the same DirectMessage so the shared handlers can read
			// it from the view they receive.
			holder.itemLayout.setTag(dm);
			holder.profileImg.setTag(dm);
			holder.deleteBtn.setTag(dm);
			holder.blockBtn.setTag(dm);
			holder.blockBtnText.setTag(dm); // text가 차단 여부에 따라 변경
			holder.btnLayout.setMinimumHeight(0);
			
			return convertView;				
		}

		@Override
		public final int getCount() {
			return curListContainer.size();
		}
		
		@Override
		public final Object getItem(int position) {
			return curListContainer.get(position);
		}
		
		@Override
		public final long getItemId(int position) {
			// Ids are positions, so they change whenever rows are added or removed.
			return position;
		}
	}
}
