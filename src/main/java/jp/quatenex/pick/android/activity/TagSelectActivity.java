/*
 * Lets the user choose up to MAX_TAG_ITEM tags from three lists (tags typed in through a
 * suggestion screen, frequently used tags and recommended tags) and switch a country tag on or
 * off. The chosen tags are returned to the caller through PostInfoHolder. Data loads as a chain:
 * the cached frequent list, then the cached recommended list, then both lists from TagAPI over the
 * network, and finally an error or empty view. The chain starts only when a logged-in user gives a
 * cache key, or when a refresh calls loadFreqTagItem. The selection is held twice: each adapter
 * keeps its own selected list, and selectedTagList holds the union of all three. handleTag and
 * mappingSelectedTagList keep the two in step.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.TagImageAdapter;
import jp.quatenex.pick.android.adapter.TagTextAdapter;
import jp.quatenex.pick.android.api.TagAPI;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.helper.view.ViewTreeObserverHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.container.PostInfoHolder;
import jp.quatenex.pick.android.model.domain.profile.UserResidence;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.JapanStringUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class TagSelectActivity extends BaseActivity implements Refreshable, ExceptionViewHelper.ErrorView {

	/**
	 * Cache category for the recommended list, paired with RECOMMEND_CACHE_KEY as a suffix after
	 * the user hash in initCache.
	 */
	public static final CacheProxy.Category recommendCacheCategory = CacheProxy.Category.RECOMMEND_TAG_LIST;
	
	public static final String RECOMMEND_CACHE_KEY = "_recommendTag";
	private static final CacheProxy.Category freqCacheCategory = CacheProxy.Category.FREQUENT_TAG_LIST;
	private static final String FREQ_CACHE_KEY = "_freqTag";
	
	/**
	 * Area code sent with every NStatHelper event from this screen and also passed to each
	 * adapter.
	 */
	private static final String areaCode = "cmr_tag";

	/**
	 * Comes from the intent, with a default of true, and changes with the toggle in
	 * onClickCountryTag. It is returned to the caller as the "joinCountryTag" result extra.
	 */
	private boolean isJoinCountryTag;
	private UserResidence userResidence;
	/**
	 * Tag name that setRecommendAdapter removes from the recommended list, matching without regard
	 * to case. While it is non-empty, the recommended list is not saved to cache.
	 */
	private String hideDecommentTagName;
	
	private final PostInfoHolder postInfoHolder = PostInfoHolder.getInstance();
	
	private TextView titleText;
	private ViewGroup titleButtonLayout;
	private Button tagAddButton;
	private ImageView countryTagImageView;
	private TextView countryTagTextView;
	private ToggleButton countryTagToggleButton;
	private TextView countryTagTitleTextView;
	
	private ScrollView tagSelectBodyLayout;
	private ViewGroup countryTagLayout;

	private ListView freqListView;
	private ListView recommendListView;
	private ListView userInputListView;

	private TagTextAdapter userInputAdapter;
	private TagTextAdapter freqAdapter;
	private TagImageAdapter recommendAdapter;

	private EditText editText;

	/**
	 * The adapters are built on these containers' list objects, so the fields are final and new
	 * data is copied into them rather than replacing them.
	 */
	private final ListContainer<Tag> freqTagListContainer = new ListContainer<Tag>();
	private final ListContainer<Tag> recommendTagListContainer = new ListContainer<Tag>();
	private final ListContainer<Tag> userInputTagListContainer = new ListContainer<Tag>();

	/**
	 * Read from resources in initUI and searched by updateCountryTag for the flag image.
	 */
	private ListContainer<TagCountry> countryTagListContainer;

	/**
	 * The union of the selected tags across all three lists. It is seeded from PostInfoHolder,
	 * capped at MAX_TAG_ITEM by handleTag and by the edit-text click, and written back only in
	 * onClickAddBtn.
	 */
	private final List<Tag> selectedTagList = new ArrayList<Tag>();
	
	/**
	 * This key and freqCacheKey stay empty unless the user is logged in. A blank key skips both
	 * the cache load and the cache save.
	 */
	private String recommendCacheKey = "";
	/**
	 * Set by the cache loads. loadRecommendTagItem uses these flags so that a network failure
	 * shows the empty screen only when no cached list was shown either.
	 */
	private boolean recommendCacheLoaded = false;
	private boolean freqCacheLoaded;
	private String freqCacheKey = "";

	/**
	 * Set by any tag toggle or country toggle and never cleared. It enables the add button and
	 * makes the back button ask for confirmation.
	 */
	private boolean modified = false;
	private int groupId;
	private FadeInOnUniqueImageLoadListener countryImageLoadListener;
	/**
	 * freqResult and the two exceptions hold the outcome of the latest network loads, and
	 * loadRecommendTagItem combines them. recommendModified also allows the recommended list to be
	 * saved to cache on destroy.
	 */
	private boolean freqResult;
	private boolean recommendModified;
	private Exception freqException;
	private Exception recommendException;
	private ViewTreeObserverHelper viewTreeObserverHelper;
	
	public static final int MAX_TAG_ITEM = 3; 
	/**
	 * Request code for TagSuggestionActivity; onActivityResult acts only on results carrying this
	 * code.
	 */
	public static final int TAG_ACTIVTY_REQ_CODE = 5201;

	/**
	 * tagIdx is set for each constant but is not read in this class.
	 */
	public enum TagType {
		USER_INPUT_TAG(0), FREQ_TAG(1), RECOMMEND_TAG(2);

		int tagIdx;

		TagType(int tagIdx) {
			this.tagIdx = tagIdx;
		}
	};

	/**
	 * Puts the three extras that initParam reads back. The caller receives RESULT_OK with
	 * "joinCountryTag" or RESULT_CANCELED under the given request code.
	 */
	public static void startActivityForResult(Activity context, int code, boolean joinCountryTag, UserResidence userResidence, String hideDecommentTagName) {
		Intent intent = new Intent(context, TagSelectActivity.class);
		
		intent.putExtra("joinCountryTag", joinCountryTag);
		intent.putExtra("userResidence", userResidence);
		intent.putExtra("hideDecommentTagName", hideDecommentTagName);

		context.startActivityForResult(intent, code);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_select_main);

		tagSelectBodyLayout = (ScrollView) findViewById(R.id.tag_body_layout);
		// Identity-based id that groups the image loads of this screen's adapters and of the
		// country flag.
		groupId = this.hashCode();

		Intent intent = getIntent();
		initParam(intent);
		
		ViewGroup titleLayout = (ViewGroup) findViewById(R.id.title_layout);
		// The helper drives viewTreeObserverListener, which shrinks the title text; it is started
		// in onStart and ended in onStop.
		viewTreeObserverHelper = new ViewTreeObserverHelper(titleLayout, 1, viewTreeObserverListener);

		initUI();
		initListView();

		// The loading view stays up until an ExceptionViewHelper.showError call from the load
		// chain replaces it.
		ExceptionViewHelper.showLoadingView(this);
		
		// initCache must run first, because loadFreqListInCachePriority does nothing while
		// freqCacheKey is blank.
		initCache();
		loadFreqListInCachePriority();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (viewTreeObserverHelper != null) {
			viewTreeObserverHelper.begin();
		}
		
		// Refreshes the country row each time the screen becomes visible again.
		updateCountryTag();
		
		if (recommendAdapter != null) {
			recommendAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void restore() {
		
	}
	
	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(areaCode, "backbutton");
		
		// Both paths cancel without writing selectedTagList back, so PostInfoHolder keeps its
		// earlier tags. The dialog appears only after a change.
		if (!isModified()) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			new AlertDialogFragment.Builder(this).setTitle(R.string.dialog_highlight_to_quit_editing)
					.setMessage(R.string.setting_coverimage_quit_confirm).setPositiveButton(R.string.dialog_highlight_to_quit_editing,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									DialogHelper.dismissSafe(dialog);
									setResult(RESULT_CANCELED);
									finish();
								}
							}, true).setNegativeButton(R.string.close, null).show();
		}
	}

	@Override
	protected void onStop() {
		if (viewTreeObserverHelper != null) {
			viewTreeObserverHelper.end();
		}
		
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// Queues the lists for caching before destroy. The frequent list is saved whenever it is
		// non-empty; the recommended list only after a successful network load.
		saveFreqListToCachePriority();
		saveRecommendListToCachePriority();
		super.onDestroy();
	}

	private void initParam(Intent intent) {
		isJoinCountryTag = intent.getBooleanExtra("joinCountryTag", true);
		
		Serializable temp = intent.getSerializableExtra("userResidence");
		// The instanceof check also rejects a missing extra, leaving userResidence null so that
		// the country row is hidden.
		if (temp instanceof UserResidence) {
			userResidence = (UserResidence) temp;
		}
		
		hideDecommentTagName = intent.getStringExtra("hideDecommentTagName");
		
		List<Tag> postInfoHolderTagList = postInfoHolder.getEffectiveTagList();
		// Copies the elements into this screen's own list, so toggles here leave the holder's list
		// unchanged until onClickAddBtn.
		selectedTagList.addAll(postInfoHolderTagList);
	}

	private void initUI() {
		titleText = (TextView) findViewById(R.id.title_text);
		titleButtonLayout = (ViewGroup) findViewById(R.id.title_button);
		tagAddButton = (Button) findViewById(R.id.tag_add_btn);
		// Disabled until something changes; setTagAddButton only ever turns it on.
		tagAddButton.setEnabled(false);
		setTagAddButton();
		
		countryImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.error_image_33x22);
		countryTagTitleTextView = (TextView) findViewById(R.id.user_country_tag_header);
		countryTagLayout = (ViewGroup) findViewById(R.id.user_country_tag_layout);
		countryTagImageView = (ImageView) findViewById(R.id.country_tag_flag);
		countryTagTextView = (TextView) findViewById(R.id.country_tag_text);
		countryTagToggleButton = (ToggleButton) findViewById(R.id.country_tag_btn);
		countryTagToggleButton.setChecked(isJoinCountryTag);

		// Loaded once per creation; updateCountryTag matches userResidence.code against tagId in
		// this list.
		countryTagListContainer = TagHelper.loadCountryList(getResources(), false);
		
		editText = (EditText) findViewById(R.id.find_tag_edit_text);
		// TYPE_NULL together with no focus keeps the keyboard closed; the field only acts as a
		// button that opens the suggestion screen.
		editText.setInputType(InputType.TYPE_NULL);
		editText.setCursorVisible(false);
		editText.setFocusable(false);
		editText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "inputform");
				
				// Enforces the same cap as handleTag before opening the suggestion screen. For
				// example, with 3 tags already chosen only the limit toast is shown.
				int selectedTagListSize = selectedTagList.size();
				if (selectedTagListSize >= MAX_TAG_ITEM) {
					String message = String.format(Locale.US, getString(R.string.tag_select_limit), MAX_TAG_ITEM);
					ToastUx.show(message);
				} else {
					// The chosen tag comes back through onActivityResult as RESULT_SAVE_TAG.
					TagSuggestionActivity.startActivityForResult(TagSelectActivity.this, TAG_ACTIVTY_REQ_CODE);					
				}
			}
		});
	}

	private void initListView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//@formatter:off
		//사용자 추가 항목
		userInputListView = (ListView) findViewById(R.id.user_input_tag_list);
		userInputListView.setOnScrollListener(null);
		userInputListView.setDivider(null);
		userInputListView.setFocusable(false);
		TextView userInputHeaderView = (TextView) inflater.inflate(R.layout.tag_sub_title, null);
		userInputHeaderView.setText(R.string.input_tag);
		
		// Added as a non-selectable header; changeListViewHeight adds tag_sub_title_height to
		// cover it.
		userInputListView.addHeaderView(userInputHeaderView, null, false);

		//자주 사용
		freqListView = (ListView) findViewById(R.id.freq_tag_list);
		freqListView.setOnScrollListener(null);
		freqListView.setDivider(null);
		freqListView.setFocusable(false);
		TextView freqHeaderView = (TextView) inflater.inflate(R.layout.tag_sub_title, null);
		freqHeaderView.setText(R.string.frequently_used_tag);
		freqListView.addHeaderView(freqHeaderView, null, false);

		//추천
		recommendListView = (ListView) findViewById(R.id.recommend_tag_list);
		recommendListView.setOnScrollListener(null);
		recommendListView.setDivider(null);
		recommendListView.setFocusable(false);
		TextView recommendHeaderView = (TextView) inflater.inflate(R.layout.tag_sub_title, null);
		recommendHeaderView.setText(R.string.recommend_tag);
		recommendListView.addHeaderView(recommendHeaderView, null, false);
		//@formatter:on

		setUserInputAdapter();
		setFreqAdapter();
		setRecommendAdapter();
	}

	/**
	 * After binding or notifying, resizes the ListView to its full content height so that every
	 * row shows inside the enclosing ScrollView.
	 */
	private void setUserInputAdapter() {
		if (userInputAdapter == null) {
			userInputAdapter = new TagTextAdapter(this, userInputTagListContainer.list, TagType.USER_INPUT_TAG, onTagAdapterListener);
			userInputAdapter.setAreaCode(areaCode);
			userInputListView.setAdapter(userInputAdapter);
		} else {
			userInputAdapter.notifyDataSetChanged();
		}

		changeListViewHeight(userInputListView, userInputAdapter, false);
	}

	private void setFreqAdapter() {
		if (freqAdapter == null) {
			freqAdapter = new TagTextAdapter(this, freqTagListContainer.list, TagType.FREQ_TAG, onTagAdapterListener);
			freqAdapter.setAreaCode(areaCode);
			freqListView.setAdapter(freqAdapter);
		} else {
			freqAdapter.notifyDataSetChanged();
		}

		changeListViewHeight(freqListView, freqAdapter, false);
	}

	private void setRecommendAdapter() {
		// Drops only the first tag that matches. The break right after remove ends the for-each
		// loop before its iterator would fail on the modified list.
		if (!StringUtils.isEmpty(hideDecommentTagName)) {
			for (Tag tag : recommendTagListContainer.list) {
				if (hideDecommentTagName.equalsIgnoreCase(tag.tagName)) {
					recommendTagListContainer.list.remove(tag);
					break;
				}
			}
		}
		
		if (recommendAdapter == null) {
			recommendAdapter = new TagImageAdapter(this, groupId, recommendTagListContainer.list, onTagAdapterListener);
			recommendAdapter.setAreaCode(areaCode);
			recommendListView.setAdapter(recommendAdapter);			
		} else {
			recommendAdapter.notifyDataSetChanged();
		}

		changeListViewHeight(recommendListView, recommendAdapter, true);
	}
	
	/**
	 * Hides the country row when there is no residence or its code is 1000 or 0. Otherwise it
	 * shows the residence name and loads the flag of the first matching country. When no country
	 * matches, no image is loaded.
	 */
	private void updateCountryTag() {
		if (userResidence == null) {
			countryTagTitleTextView.setVisibility(View.GONE);
			countryTagLayout.setVisibility(View.GONE);
			return;
		}
		if (userResidence.code == 1000 || userResidence.code == 0) {
			countryTagTitleTextView.setVisibility(View.GONE);
			countryTagLayout.setVisibility(View.GONE);
		} else {
			countryTagTitleTextView.setVisibility(View.VISIBLE);
			countryTagLayout.setVisibility(View.VISIBLE);
			countryTagTextView.setText(userResidence.name);
			
			boolean isJapanese = JapanStringUtils.isJapanese(userResidence.code);
			for (TagCountry country : countryTagListContainer.list) {
				if (isJapanese && country.tagId == 1062) {	//1062는 일본 태그아이디, 응답값과 비교용도	
					ImageFactory.loadImageSmall(groupId, country.thumbnailAndroidUrl, countryTagImageView, countryImageLoadListener);
					break;
				}
				
				if (country.tagId == userResidence.code) {
					ImageFactory.loadImageSmall(groupId, country.thumbnailAndroidUrl, countryTagImageView, countryImageLoadListener);
					break;
				}
			}
		}
	}

	/**
	 * Computes the height as count × row height + dividers + header. For example, 3 text rows of
	 * 40 px with a 2 px separator, a 0 px divider and a 30 px header give 3×42 + 0×2 + 30 = 156
	 * px. With no rows, the list, header included, is hidden.
	 */
	private void changeListViewHeight(ListView list, BaseAdapter adapter, boolean isRecommendTag) {
		int itemCount = adapter.getCount();

		int childHeight;
		if (isRecommendTag) {
			childHeight = getResources().getDimensionPixelSize(R.dimen.tag_image_item_height);
		} else {
			childHeight = getResources().getDimensionPixelSize(R.dimen.tag_text_item_height)
					+ getResources().getDimensionPixelSize(R.dimen.tag_seperator_height);
		}

		if (itemCount > 0) {
			int itemTotalHeight = adapter.getCount() * childHeight;
			itemTotalHeight += list.getDividerHeight() * (adapter.getCount() - 1);
			itemTotalHeight += getResources().getDimensionPixelSize(R.dimen.tag_sub_title_height);

			ViewGroup.LayoutParams params = list.getLayoutParams();
			params.height = itemTotalHeight;
			list.setLayoutParams(params);
			list.setVisibility(View.VISIBLE);
		} else {
			list.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keys are prefixed with the user hash, so each logged-in user has separate cache entries.
	 */
	private void initCache() {
		if (LoginFacade.isLogined()) {
			String userHash = LoginFacade.getUserHash();
			recommendCacheKey = userHash + RECOMMEND_CACHE_KEY;
			freqCacheKey = userHash + FREQ_CACHE_KEY;
		}
	}

	/**
	 * A cache hit fills and shows the frequent list; a hit or a miss both continue to the
	 * recommended-list cache. If the key is blank, the chain stops here.
	 */
	private void loadFreqListInCachePriority() {
		if (!StringUtils.isBlank(freqCacheKey)) {
			DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
				private ListContainer<Tag> lastFreqTagContainer;

				@Override
				protected boolean executeDbWork() {
					lastFreqTagContainer = (ListContainer<Tag>) getCacheProxy().getFromCache(freqCacheCategory, freqCacheKey);
					// Set on the database task's worker and read later by loadRecommendTagItem
					// once the network results arrive.
					freqCacheLoaded = (lastFreqTagContainer != null && lastFreqTagContainer.size() > 0);
					return freqCacheLoaded;
				}

				@Override
				protected void onSucceeded() {
					freqTagListContainer.copy(lastFreqTagContainer);

					editText.setOnFocusChangeListener(null);

					updateCountryTag();
					setFreqAdapter();
					loadRecommendListInCachePriority();
				}

				@Override
				protected void onFailed() {
					loadRecommendListInCachePriority();
				}
			};
			dbTask.execute();
		}
	}

	private void saveFreqListToCachePriority() {
		if (freqTagListContainer.size() != 0 && freqCacheKey.length() != 0) {
			getCacheProxy().putInQueue(freqCacheCategory, freqCacheKey, ListContainerSyncManager.truncateList(freqTagListContainer));
		}
	}

	private void loadRecommendListInCachePriority() {
		if (!StringUtils.isBlank(recommendCacheKey)) {
			DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
				private ListContainer<Tag> lastRecommendTagContainer;

				@Override
				protected boolean executeDbWork() {
					lastRecommendTagContainer = (ListContainer<Tag>) getCacheProxy().getFromCache(recommendCacheCategory, recommendCacheKey);
					recommendCacheLoaded = (lastRecommendTagContainer != null && lastRecommendTagContainer.size() > 0);
					return recommendCacheLoaded;
				}

				@Override
				protected void onSucceeded() {
					recommendTagListContainer.copy(lastRecommendTagContainer);

					// The same call with no exception and emptyContent false that the network path
					// makes, so the cached lists are shown instead of the loading view.
					ExceptionViewHelper.showError(TagSelectActivity.this, ExceptionViewHelper.ViewType.EXCEPTION_NOTEXISTS, null, false);

					editText.setOnFocusChangeListener(null);

					setRecommendAdapter();
					// Runs after both cached lists are in place, so that tags already chosen are
					// marked in the list that holds them.
					mappingSelectedTagList();
					// A hit or a miss both go on to the network load, which can replace the cached
					// lists.
					loadFreqTagItem();
				}

				@Override
				protected void onFailed() {
					loadFreqTagItem();
				}
			};
			dbTask.execute();
		}
	}

	private void saveRecommendListToCachePriority() {
		if (StringUtils.isEmpty(hideDecommentTagName) && recommendModified && recommendTagListContainer.size() > 0 && recommendCacheKey.length() > 0) {
			// Cleared before queuing, so a second call does not queue the same list again.
			recommendModified = false;
			getCacheProxy().putInQueue(recommendCacheCategory, recommendCacheKey, ListContainerSyncManager.truncateList(recommendTagListContainer));
		}
	}
	
	private void loadFreqTagItem() {
		// The loading view replaces the body only when there is no frequent list to show. A
		// refresh with lists already on screen keeps them visible while loading.
		if (freqTagListContainer.size() == 0) {
			tagSelectBodyLayout.setVisibility(View.GONE);
			ExceptionViewHelper.showLoadingView(this);
		}

		HandyAsyncTaskRe task = new HandyAsyncTaskRe(this, new HandyAsyncCommand() {
			private ListContainer<Tag> lastFreqTagContainer;

			@Override
			public boolean executeExceptionSafely() {
				TagAPI api = new TagAPI();
				lastFreqTagContainer = api.getFrequentlyUsedTags();	
				return lastFreqTagContainer != null;
			}

			@Override
			public void onResult(boolean isOK, Exception exception) {
				// Stored for the combined check in loadRecommendTagItem. The recommended load
				// follows even when this load fails, so both results are always judged together.
				freqResult = isOK;
				freqException = exception;

				if (isOK) {
					freqTagListContainer.copy(lastFreqTagContainer);
				}

				loadRecommendTagItem();
			}
		});
		task.execute();
	}

	private void loadRecommendTagItem() {
		HandyAsyncTaskRe task = new HandyAsyncTaskRe(this, new HandyAsyncCommand() {

			private ListContainer<Tag> lastRecommendTagContainer;

			@Override
			public boolean executeExceptionSafely() {
				TagAPI api = new TagAPI();
				lastRecommendTagContainer = api.getRecommendTags();
				return lastRecommendTagContainer != null;
			}

			@Override
			public void onResult(boolean isOK, Exception exception) {
				// Reused as the success flag of this load; it also later allows the list to be
				// saved to cache.
				recommendModified = isOK;
				recommendException = exception;

				if (isOK) {
					recommendTagListContainer.copy(lastRecommendTagContainer);

					// The body is shown again only when the recommended load succeeds. A
					// frequent-only success after an empty start leaves the body hidden.
					tagSelectBodyLayout.setVisibility(View.VISIBLE);

					updateCountryTag();
					setFreqAdapter();
					setRecommendAdapter();
					mappingSelectedTagList();
				}

				boolean emptyContent = false;

				// For example, if the frequent load succeeds but the recommended load fails with
				// an exception and neither cache was loaded, the screen becomes empty and shows
				// recommendException. If either cache had loaded, the cached lists stay on screen.
				if ((!freqResult || !recommendModified) && (freqException != null || recommendException != null)) {
					if (!freqCacheLoaded && !recommendCacheLoaded) {
						emptyContent = true;
					}
				}

				Exception shownException = null;
				if (emptyContent) {
					tagSelectBodyLayout.setVisibility(View.GONE);
					countryTagTitleTextView.setVisibility(View.GONE);
					countryTagLayout.setVisibility(View.GONE);
					// The frequent-list exception is preferred when both loads failed.
					shownException = (freqException == null ? recommendException : freqException);
				}

				ExceptionViewHelper.showError(TagSelectActivity.this, ExceptionViewHelper.ViewType.EXCEPTION_NOTEXISTS, shownException, emptyContent);
			}
		});
		task.execute();
	}

	////////////////////////////////////////////////////////////////////////////////
	// Tag Handling
	////////////////////////////////////////////////////////////////////////////////
	
	public void onClickAddBtn(View v) {
		NStatHelper.sendEvent(areaCode, "addbutton");
		
		// The only place the selection reaches PostInfoHolder; the caller reads the tags from
		// there.
		postInfoHolder.setEffectiveTagList(selectedTagList);

		Intent intent = new Intent();
		intent.putExtra("joinCountryTag", isJoinCountryTag);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void onClickCountryTag(View view) {
		// The toggle has already flipped by the time this click handler runs, so its state is the
		// new choice.
		isJoinCountryTag = countryTagToggleButton.isChecked();
		if (isJoinCountryTag) {
			NStatHelper.sendEvent(areaCode, "countrytagon");
		} else {
			NStatHelper.sendEvent(areaCode, "countrytagoff");
		}
		
		if (!modified) {
			modified = true;
		}
		setTagAddButton();
	}

	/**
	 * Called by the adapters with their own selected list. It returns whether the tag ended up
	 * selected, so the adapter can mark the row.
	 */
	public interface OnTagListener {
		public boolean onTagClicked(List<Tag> tagList, Tag tag);
	}

	private final OnTagListener onTagAdapterListener = new OnTagListener() {
		@Override
		public boolean onTagClicked(List<Tag> tagList, Tag tag) {
			return handleTag(tagList, tag);
		}
	};

	/**
	 * Places each tag from selectedTagList into the selected list of the adapter that shows it,
	 * checking frequent tags first, then recommended tags. Tags found in neither are added to the
	 * user-input list. Matching uses Tag.equals through contains. All three adapters must already
	 * exist, as initListView guarantees.
	 */
	private void mappingSelectedTagList() {
		if (selectedTagList.size() <= 0) {
			return;
		}

		boolean changeDataSet = false;
		List<Tag> freqSelectedTagList = freqAdapter.getSelectedTagList();
		List<Tag> recommendSelectedTagList = recommendAdapter.getSelectedTagList();
		List<Tag> userInputSelectedTagList = userInputAdapter.getSelectedTagList();

		for (Tag selectedTag : selectedTagList) {
			boolean exist = false;

			if (freqTagListContainer.list.contains(selectedTag)) {
				if (!freqSelectedTagList.contains(selectedTag)) {
					freqSelectedTagList.add(selectedTag);
					changeDataSet = true;
				}
			} else if (recommendTagListContainer.list.contains(selectedTag)) {
				if (!recommendSelectedTagList.contains(selectedTag)) {
					recommendSelectedTagList.add(selectedTag);
					changeDataSet = true;
				}
			} else {
				exist = userInputTagListContainer.list.contains(selectedTag);
				if (!exist) {
					userInputTagListContainer.add(selectedTag);
				}
				if (!userInputSelectedTagList.contains(selectedTag)) {
					userInputSelectedTagList.add(selectedTag);
					changeDataSet = true;
				}
			}
		}

		// Adapters are refreshed only when a selected list grew.
		if (changeDataSet) {
			setFreqAdapter();
			setRecommendAdapter();
			setUserInputAdapter();
		}
	}

	/**
	 * Toggles tag in the adapter's list and in selectedTagList. Removal needs no check, but an add
	 * is refused with a toast once 3 tags are chosen in total, and then false is returned.
	 * modified is set even when the add was refused.
	 */
	private boolean handleTag(List<Tag> list, Tag tag) {
		boolean selected = false;

		List<Tag> totalList = selectedTagList;
		boolean contain = list.contains(tag);
		if (contain) {
			list.remove(tag);
			totalList.remove(tag);
			selected = false;
		} else {
			int tagSize = totalList.size();

			if (tagSize >= MAX_TAG_ITEM) {
				String message = String.format(Locale.US, getString(R.string.tag_select_limit), MAX_TAG_ITEM);
				ToastUx.show(message);
			} else {
				list.add(tag);
				// Avoids a duplicate entry when the same tag was already chosen through another
				// list.
				if (!totalList.contains(tag)) {
					totalList.add(tag);
				}
				selected = true;
			}
		}

		if (!modified) {
			modified = true;
		}
		setTagAddButton();

		return selected;
	}

	/**
	 * The label becomes the save text plus the count, for example "(2)" when two tags are chosen.
	 * Enabling only goes one way: once the button is on, this method never turns it off.
	 */
	private void setTagAddButton() {
		if (tagAddButton != null) {
			int size = selectedTagList.size();
			boolean existCount = size > 0;

			StringBuilder tagAddButtonTextStringBuilder = new StringBuilder();
			StringBuilder append = tagAddButtonTextStringBuilder.append(getString(R.string.setting_write_profile_save));
			if (existCount) {
				append.append(" (").append(size).append(")");
			}
			tagAddButton.setText(tagAddButtonTextStringBuilder.toString());

			boolean alreadyMidified = tagAddButton.isEnabled();
			if (!alreadyMidified) {
				tagAddButton.setEnabled(isModified());
				tagAddButton.requestLayout();
			}
		}
	}

	private boolean isModified() {
		return modified;
	}
	
	/**
	 * On each layout pass, while the title's right edge reaches the button area, the text shrinks
	 * by 1 px. setTextSize requests a new layout, so passes repeat until the title fits.
	 */
	private final ViewTreeObserverHelper.Listener viewTreeObserverListener = new ViewTreeObserverHelper.Listener() {

		@Override
		public void onGlobalLayout() {
			if (titleText != null && titleButtonLayout != null) {
				int[] titleTextLocation = new int[2];
				titleText.getLocationOnScreen(titleTextLocation);
				int[] titleButtonLayoutLocation = new int[2];
				titleButtonLayout.getLocationOnScreen(titleButtonLayoutLocation);
				
				int titleTextRight = titleTextLocation[0] + titleText.getWidth();
				int titleButtonLayoutLeft = titleButtonLayoutLocation[0];
				
				if (titleTextRight >= titleButtonLayoutLeft) {
					titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleText.getTextSize() - 1);
				}
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent is ignored, and only RESULT_SAVE_TAG is handled.
		if (requestCode == TAG_ACTIVTY_REQ_CODE && data != null) {
			switch(resultCode) {
				case TagSuggestionActivity.RESULT_SAVE_TAG :
					Tag paramSaveTag = (Tag) data.getSerializableExtra("paramSaveTag");
					// A tag found in the frequent list is toggled there. Any other tag is appended
					// to the user-input list if it is missing and toggled there, so handleTag's
					// cap still applies.
					if (freqTagListContainer.list.contains(paramSaveTag)) {
						handleTag(freqAdapter.getSelectedTagList(), paramSaveTag);
						setFreqAdapter();
					} else {							
						boolean existTagOnUserInputList = userInputTagListContainer.list.contains(paramSaveTag);
						if(!existTagOnUserInputList) {							
							userInputTagListContainer.add(paramSaveTag);
						}
						handleTag(userInputAdapter.getSelectedTagList(), paramSaveTag);
						setUserInputAdapter();
					}
					break;
			}
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh_menu:
				// A refresh restarts the network part of the chain and skips the cache reads.
				loadFreqTagItem();
				break;
			default:
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh_only_menu, menu);
		return true;
	}

	@Override
	public void onRefreshByMenu() {
		loadFreqTagItem();
	}

	@Override
	public boolean isRefreshableByMenu() {
		return true;
	}

	@Override
	public void onRefreshWhenLoginSucceeded() {
		onRefreshByMenu();
	}
	
	@Override
	public ViewGroup getErrorViewGroup() {
		// The container in which ExceptionViewHelper shows the loading, empty and error views for
		// this screen.
		return (ViewGroup) findViewById(R.id.exception_layout);
	}
}
