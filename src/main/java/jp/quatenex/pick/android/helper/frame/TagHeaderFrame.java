/*
 * Builds and runs the header above a tag's list: a tab strip with hot, new and ranking counts, an
 * optional recommended-tag image, and the title bar's favorite button. Header data can come from
 * three places held in TagHeaderRepository: the network fetch, a copy kept by the activity, and
 * the local cache. getTagHeader prefers them in that order. loadHeaderValuesInCache counts down a
 * one-shot latch when its cache read ends, and the network task waits on that latch after
 * fetching, so a cached header is drawn before the network result. addHeader assigns the views
 * that populateView writes to, and callOnInitialize finds the favorite button.
 */
package jp.quatenex.pick.android.helper.frame;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.RefreshableListView;
import jp.quatenex.common.android.widget.textview.AutoFitTextView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.animation.PopupAnimationProvider;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.FavoriteAPI;
import jp.quatenex.pick.android.api.TagAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.FavoriteHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.domain.tag.TagHeader;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class TagHeaderFrame implements HeaderFrame {
	private static final String areaCode = "tag_hdr";
	private static final String TAGHEADER_CACHEKEY_PREFIX = "tagHeader_";
	private static final String CACHEKEY_SUFFIX_COUNTRY = "_country";
	private static final CacheProxy.Category cacheCategory = CacheProxy.Category.TAG_HEADER;
	/**
	 * Static, so it is shared by every instance. A tab click sets it and pullIsSelectByHeaderFrame
	 * reads and clears it.
	 */
	private static boolean isSelectByHeaderFrame = false;
	private static final int HOT_INDEX = 0;
	private static final int NEW_INDEX = 1;
	private static final int RANKING_INDEX = 2;
	/**
	 * Frame indexes 3 and 4 are the grid versions of hot and new, so tab i maps to frame i, or to
	 * i + 3 in thumbnail mode.
	 */
	private static final int GRID_TAB_DIFF = 3;
	
	private ImageView favoriteButton;
	private ImageView tagImage;
	private AutoFitTextView hotPostCount;
	private AutoFitTextView newPostCount;
	private AutoFitTextView rankingCount;
	/**
	 * Indexed like HOT_INDEX, NEW_INDEX and RANKING_INDEX.
	 */
	private View[] tabs = new View[3];

	private Tag tag;
	private boolean isCountryTag = false;
	/**
	 * Holds a frame index, so it can be 3 or 4 as well as 0 to 2.
	 */
	private int selectedTab = HOT_INDEX;
	private final BaseFragmentActivity owner;
	/**
	 * Count of one, so only the first countDown matters. Once it is released, later network loads
	 * no longer wait.
	 */
	private final CountDownLatch latch;
	private final String cacheKey;
	private final TagHeaderRepository tagHeaderRepository;
	private FadeInOnUniqueImageLoadListener tagImageLoadListner;
	private HandyAsyncTaskRe task;

	@Override
	public boolean pullIsSelectByHeaderFrame() {
		// Read and reset together, so each tab click yields true only once.
		boolean isSelectByHeaderFrame = TagHeaderFrame.isSelectByHeaderFrame;
		TagHeaderFrame.isSelectByHeaderFrame = false;
		return isSelectByHeaderFrame;
	}

	private final View.OnClickListener onClickFavoriteListener = new View.OnClickListener() {
		public void onClick(View v) {
			NStatHelper.sendEvent(areaCode, "favorite");
			
			// With no positive tag id or no loaded header yet, a click only sends the event.
			if (0 < tag.tagId && null != tagHeaderRepository) {
				final TagHeader tagHeader = tagHeaderRepository.getTagHeader();
				if (null != tagHeader) {
					String id = String.valueOf(tag.tagId);
					FavoriteAPI.FavoriteType type;
					if (isCountryTag){
						type = FavoriteAPI.FavoriteType.COUNTRY;
						}
					else{
						type = FavoriteAPI.FavoriteType.TAG;
					}

					// The current favorite state chooses add or remove. Each listener flips the
					// button in onPrepared and reverts it in onFailed.
					if (tagHeader.favorite) {
						FavoriteHelper.removeFavorite(owner, id, type, new FavoriteRemoveListener());
						} 
					else {
						FavoriteHelper.addFavorite(owner, id, type, new FavoriteAddListener());
					}
				}
			}
		}
	};

	public TagHeaderFrame(BaseFragmentActivity owner, Tag tag) {
		this.owner = owner;
		this.tag = tag;
		this.isCountryTag = tag instanceof TagCountry;

		latch = new CountDownLatch(1);
		// A tag with id 42 gets key "tagHeader_42", or "tagHeader_42_country" as a country tag, so
		// the two kinds never share a cache entry.
		if (true == isCountryTag) {
			cacheKey = TAGHEADER_CACHEKEY_PREFIX + tag.tagId + TagHeaderFrame.CACHEKEY_SUFFIX_COUNTRY;
		} else {
			cacheKey = TAGHEADER_CACHEKEY_PREFIX + tag.tagId;
		}

		tagHeaderRepository = new TagHeaderRepository();

		tagImageLoadListner = new FadeInOnUniqueImageLoadListener(0, R.drawable.tag);
		tagImageLoadListner.setManagedBitmap(false);
		tagImageLoadListner.setManagedAdapterView(false);
	}

	@Override
	public void addHeader(RefreshableListView listView, BaseAdapter adapter, View... headerViews) {
		// These extra headers are added before the tab header, so they sit above it in the list.
		if (headerViews != null && headerViews.length > 0) {
			for (View view : headerViews) {
				listView.addHeaderView(view);
			}
		}
		addHeader(listView, adapter);
	}
	
	@Override
	public void addHeader(RefreshableListView listView, BaseAdapter adapter) {
		listView.setEmptyView(null);
		ViewGroup tagContainerTab = (ViewGroup) owner.getLayoutInflater()
				.inflate(R.layout.tag_frame_tab, null);
		// Added before setAdapter and as not selectable, so the tab strip cannot be clicked as a
		// list row.
		listView.addHeaderView(tagContainerTab, null, false);
		listView.setAdapter(adapter);
		
		// initialize the view
		tagImage = (ImageView) tagContainerTab.findViewById(R.id.tag_iv);
		tagImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "tagthumbnail");
			}
		});

		// Looked up on the inflated header itself, since it is not yet attached to the window.
		hotPostCount = (AutoFitTextView) tagContainerTab
				.findViewById(R.id.tag_hot_count_text);
		newPostCount = (AutoFitTextView) tagContainerTab
				.findViewById(R.id.tag_new_count_text);
		rankingCount = (AutoFitTextView) tagContainerTab
				.findViewById(R.id.ranking_count_text);

		tabs[0] = tagContainerTab.findViewById(R.id.tab1);
		tabs[1] = tagContainerTab.findViewById(R.id.tab2);
		tabs[2] = tagContainerTab.findViewById(R.id.tab3);
		
		// For example, selectedTab 4 (grid new) highlights tabs[1].
		if(selectedTab <  GRID_TAB_DIFF){
			tabs[selectedTab].setSelected(true);
		}
		else {
			tabs[selectedTab - GRID_TAB_DIFF].setSelected(true);
		}
		
		for (int i = 0; i < tabs.length; i++) {
			final int idx = i;
			tabs[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					NStatHelper.sendEvent(areaCode, getItemCode(idx));
					isSelectByHeaderFrame = true;
					// In thumbnail mode only hot and new (idx 0 and 1) switch to grid frames 3 and
					// 4. Ranking always opens frame 2.
					if(((TagFrameFragmentActivity)owner).isThumbnailType && idx < 2){
						owner.selectFrame(idx + GRID_TAB_DIFF);
					} 
					else {
						owner.selectFrame(idx);
					}
				}
			});
		}
	}
	
	@Override
	public void initSelectedFrame(int selectedIndex){
		selectedTab = selectedIndex;
	}
	
	/**
	 * Grid indexes 3 and 4 report the same codes as hot and new. Any index not listed yields an
	 * empty string.
	 */
	private String getItemCode(int clickedIndex) {
		String itemCode = "";
		switch (clickedIndex) {
		case HOT_INDEX:
		case GRID_TAB_DIFF:
			itemCode =  "hottab";
			break;
		case NEW_INDEX:
		case 4:
			itemCode = "newtab";
			break;
		case RANKING_INDEX:
			itemCode =  "pickerstab";
			break;
		}
		return itemCode;
	}

	public void loadHeaderValues() {
		// Only one fetch runs at a time. A call made while a task is pending is dropped.
		if (null != task) {
			return;
		}
		
		task = new ErrorAwareAsyncTask(owner, new HandyAsyncCommand() {

			@Override
			public boolean executeExceptionSafely() {
				TagAPI tagAPI = new TagAPI(isCountryTag);
				try {
					// Stored as realTagHeader, which outranks the activity and cache copies in
					// getTagHeader.
					tagHeaderRepository.realTagHeader = tagAPI.getTagGnbCount(tag.tagId);
				}
				finally {
					// Waiting in finally means that even a failed fetch holds onResult back until
					// the cache read has ended.
					LatchHelper.awaitSafely(latch);
				}
				return true;
			}

			@Override
			public void onResult(boolean success, Exception exception) {
				// Cleared first so that a later refresh can start a new task.
				task = null;
				if (success) {
					// The header is handed to the activity only on success. populateView still
					// runs on failure and shows whichever fallback header exists.
					saveContainerValues();
				}
				populateView();
			}
		}, false);
		task.execute();
	}

	public void refreshHeaderValues() {
		loadHeaderValues();
	}

	/**
	 * Keeps the header on the activity so that callOnResume can restore it.
	 */
	private void saveContainerValues() {
		TagHeader tagHeader = tagHeaderRepository.getTagHeader();
		if (null == tagHeader) {
			return;
		}
		((TagFrameFragmentActivity) owner).setCachedTagHeader(tagHeader);
	}

	private void populateView() {
		loadTagIcon();

		TagHeader tagHeader = tagHeaderRepository.getTagHeader();
		if (null != tagHeader) {
			// These views are set in addHeader, so that method must have run before this one.
			hotPostCount.setText(String.valueOf(tagHeader.hotCount));
			newPostCount.setText(String.valueOf(tagHeader.newCount));
			rankingCount.setText(String.valueOf(tagHeader.ranking));

			toggleFavoriteButton(tagHeader.favorite);

			// The title changes only for a non-blank name and only when the activity allows it.
			if (StringUtils.isNotBlank(tagHeader.tagName)) {
				TagFrameFragmentActivity tagOwner = (TagFrameFragmentActivity) owner;
				boolean allowUpdateTitleText = tagOwner.isAllowUpdateTitleText();
				if( allowUpdateTitleText) {
					tagOwner.setTitleTagName(tagHeader.tagName);
					tagOwner.updateTagName(tagHeader.tagName);
				}
			}
		}
	}

	private void loadTagIcon() {
		// A tag that is not recommended leaves the image view as it is and loads nothing.
		if (tag.recommendedFlag) {
			tagImage.setVisibility(View.VISIBLE);
		} else {
			return;
		}
		ImageFactory.loadImageSmall(owner.hashCode(),
				tag.recommendedImageUrl, tagImage, tagImageLoadListner);
	}

	// -------------------------------------------------------------------------------------------
	//
	// Favorite
	//
	// -------------------------------------------------------------------------------------------
	private final class FavoriteAddListener implements FavoriteHelper.OnRequest {

		@Override
		public void onPrepared() {
			// Shows the animation and selects the button before the request completes. onFailed
			// undoes the selection.
			PopupAnimationProvider.showFavoriteUp(owner, favoriteButton);
			toggleFavoriteButton(true);
		}

		@Override
		public void onSuccess() {
			// 즐겨찾기 저장 성공
			if (null != tagHeaderRepository) {
				TagHeader tagHeader = tagHeaderRepository.getTagHeader();
				if( null != tagHeader) {
					// Keeps the header's flag in step, so the next click on the button removes the
					// favorite.
					tagHeader.favorite = true;
				}
			}
		}

		@Override
		public void onFailed(Exception e) {
			toggleFavoriteButton(false);
			if (null != tagHeaderRepository) {
				TagHeader tagHeader = tagHeaderRepository.getTagHeader();
				if( null != tagHeader) {
					tagHeader.favorite = false;
				}
			}
		}
	}

	/**
	 * Mirror of FavoriteAddListener: it deselects the button first, then on failure restores the
	 * selection and the header's flag.
	 */
	private final class FavoriteRemoveListener implements FavoriteHelper.OnRequest {

		@Override
		public void onPrepared() {
			PopupAnimationProvider.showFavoriteDown(owner, favoriteButton);
			toggleFavoriteButton(false);
		}

		@Override
		public void onSuccess() {
			// 즐겨찾기 삭제 성공
			if (null != tagHeaderRepository) {
				TagHeader tagHeader = tagHeaderRepository.getTagHeader();
				if( null != tagHeader) {
					tagHeader.favorite = false;
				}
			}
		}

		@Override
		public void onFailed(Exception e) {
			toggleFavoriteButton(true);
			if (null != tagHeaderRepository) {
				TagHeader tagHeader = tagHeaderRepository.getTagHeader();
				if( null != tagHeader) {
					tagHeader.favorite = true;
				}
			}
		}
	}

	/**
	 * Does nothing until callOnInitialize has found a button. It also makes the button visible,
	 * since it may start hidden.
	 */
	private void toggleFavoriteButton(boolean selected) {
		if( null != favoriteButton) {
			TransitionHelper.setVisibility(
					favoriteButton,
					View.VISIBLE,
					null);
			favoriteButton.setSelected(selected);
		}
	}
	// -------------------------------------------------------------------------------------------
	//
	// Bitmap
	//
	// -------------------------------------------------------------------------------------------
	public void restoreBitmap() {
		// Reloads through loadTagIcon, so only recommended tags get their image back.
		loadTagIcon();
	}

	public void releaseBitmap() {
		// Frees the small image held by tagImage. restoreBitmap loads it again.
		ImageFactory.releaseSmall(tagImage);
	}

	// -------------------------------------------------------------------------------------------
	//
	// Storage
	//
	// -------------------------------------------------------------------------------------------
	public void loadHeaderValuesInCache() {
		DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
			@Override
			protected boolean executeDbWork() {
				boolean result = false;

				CacheProxy cacheProxy = getCacheProxy();
				if (null == cacheProxy) {
					return result;
				}

				// Reads under the same category and key that saveHeaderValuesInCache writes to.
				tagHeaderRepository.cacheTagHeader = (TagHeader) cacheProxy
						.getFromCache(cacheCategory, cacheKey);
				// Reports whether a cached header was found.
				result = null != tagHeaderRepository.cacheTagHeader;

				return result;
			}

			@Override
			protected void onSucceeded() {
				populateView();

				// Counted down after populateView, so the cached values are on screen before the
				// waiting network task finishes.
				latch.countDown();
			}

			@Override
			protected void onFailed() {
				// Released here as well, so a missing cache entry does not leave the network task
				// waiting.
				latch.countDown();
			}
		};

		dbTask.execute();
	}

	public void saveHeaderValuesInCache() {
		// Saves whichever header getTagHeader prefers, which may be the network copy or a
		// fallback.
		TagHeader tagHeader = tagHeaderRepository.getTagHeader();
		if (null == tagHeader) {
			return;
		}

		CacheProxy cacheProxy = getCacheProxy();
		if (null == cacheProxy) {
			return;
		}

		// Queued rather than written now, under the key built in the constructor.
		cacheProxy.putInQueue(cacheCategory, cacheKey, tagHeader);
	}

	// -------------------------------------------------------------------------------------------
	//
	// Lifecycle
	//
	// -------------------------------------------------------------------------------------------
	public void callOnInitialize() {
		// The button belongs to the title bar, not to the inflated header, and can be absent.
		View favButtonView = TitleHelper.getFavoriteButtonView(owner, null);

		if (null != favButtonView) {
			favoriteButton = (ImageView)favButtonView;
			favoriteButton.setOnClickListener(onClickFavoriteListener);
		} else {
			favoriteButton = null;
		}
	}

	public void callOnResume() {
		// Picks up the header that saveContainerValues handed to the activity, then redraws.
		tagHeaderRepository.containerTagHeader = ((TagFrameFragmentActivity) owner).getCachedTagHeader();
		populateView();
	}

	public void callOnPause() {

	}

	// -------------------------------------------------------------------------------------------
	//
	// Utility
	//
	// -------------------------------------------------------------------------------------------
	protected CacheProxy getCacheProxy() {
		// Returns null unless the current fragment is a BaseFragment. Callers skip caching when it
		// is null.
		CacheProxy cacheProxy = null;

		Fragment fragment = owner.getCurrentFragment();
		if (fragment instanceof BaseFragment) {
			cacheProxy = ((BaseFragment)fragment).getCacheProxy();
		}

		return cacheProxy;
	}

	/**
	 * Holds the three possible header sources, which are filled independently by the network task,
	 * callOnResume and the cache read.
	 */
	private static final class TagHeaderRepository {
		TagHeader containerTagHeader;
		TagHeader cacheTagHeader;
		TagHeader realTagHeader;

		TagHeader getTagHeader() {
			TagHeader tagHeader = null;

			// Network first, then the activity copy, then the cache. It returns null when none is
			// set.
			if (null != realTagHeader) {
				tagHeader = realTagHeader;
			} else if (null != containerTagHeader) {
				tagHeader = containerTagHeader;
			} else if (null != cacheTagHeader) {
				tagHeader = cacheTagHeader;
			}

			return tagHeader;
		}
	}

}
