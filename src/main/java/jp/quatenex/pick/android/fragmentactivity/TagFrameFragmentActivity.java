/*
 * Shows posts for one tag in five tabs: hot and new, each in a list and a grid variant, plus a
 * ranking. The Tag from the intent decides the header: a recommended tag shows its image, a
 * country tag shows a flag image and its name, and any other tag hides the image area and lets
 * other code set the title text. selectFrame and the list/thumbnail toggle map hot and new to
 * their list or grid tab according to isThumbnailType, which is read from and saved to
 * preferences. A static selected post id is exposed through one-off and plain getters.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.fragment.PostGridFragment;
import jp.quatenex.pick.android.fragment.PostListFragment;
import jp.quatenex.pick.android.fragment.TagRankingFragment;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.frame.FrameTypePreferencesHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.domain.tag.TagHeader;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class TagFrameFragmentActivity extends BaseFragmentActivity {

	/**
	 * LOOKUP maps each tabIdx to its constant; an index with no constant returns null.
	 */
	public enum TabType {

		HOT(0), NEW(1), RANKING(2), IMAGE_HOT(3), IMAGE_NEW(4);
		private static final SparseArray<TabType> LOOKUP = new SparseArray<TabType>();
		static {
			for (TabType typeType : TabType.values()) {
				LOOKUP.put(typeType.tabIdx, typeType);
			}
		}

		Integer tabIdx;

		private TabType(int idx) {
			this.tabIdx = idx;
		}

		static TabType getTabTypeFromTabIdx(int tabIdx) {
			return  LOOKUP.get(tabIdx);
		}
	}

	/**
	 * Preference key under which the list or thumbnail choice is read in onCreate and saved by the
	 * toggle button.
	 */
	public static final String PREF_KEY_OF_MY_THUMBNAIL_TYPE_SHOWN = "myThumbnailTypeShown";

	public static void startActivity(Context context, Tag tag) {
		Intent intent = new Intent(context, TagFrameFragmentActivity.class);
		intent.putExtra("tagModel", tag);
		context.startActivity(intent);
	}

	public static void startActivity(Context context, Tag tag, TabType tabType) {
		Intent intent = new Intent(context, TagFrameFragmentActivity.class);
		intent.putExtra("tagModel", tag);
		intent.putExtra("tabIdx", tabType.tabIdx);
		context.startActivity(intent);
	}

	public static void startActivity(Context context, Tag tag, TabType tabType, long postId) {
		Intent intent = new Intent(context, TagFrameFragmentActivity.class);
		intent.putExtra("tagModel", tag);
		intent.putExtra("tabIdx", tabType.tabIdx);
		intent.putExtra("postId", postId);
		context.startActivity(intent);
	}

	private static final String areaCode = "tag_hdr";

	public boolean isThumbnailType;

	private ImageView imageBtn;

	private FadeInOnUniqueImageLoadListener tagImageLoadListner;
	private ImageView tagImage;

	/**
	 * Static, so it is shared by all instances and outlives this activity; onCreate overwrites it
	 * from the intent, with 0 when no postId extra was given.
	 */
	private static long selectedPostId = 0L;

	/**
	 * Returns the stored id and resets it to 0, so a second call returns 0 until a new id is set.
	 */
	public static long getSelectedPostIdOneOff() {
		long selected = selectedPostId;
		selectedPostId = 0L;
		return selected;
	}

	public static long getSelectedPostId() {
		return selectedPostId;
	}

	public static void setSelectedPostId(long selectedPostId) {
		TagFrameFragmentActivity.selectedPostId = selectedPostId;
	}

	private TagHeader tagHeader;
	/**
	 * True only when neither the tag image nor the flag is shown; other code reads it through
	 * isAllowUpdateTitleText.
	 */
	private boolean allowUpdateTitleText;

	private ImageView flagImage;
	private ViewGroup imageViewGroup;

	private FadeInOnUniqueImageLoadListener flagImageLoadListner;

	private TextView flagTextView;

	private Tag tag;

	private boolean isCountryTag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_frame_fragment_activity);

		tagImageLoadListner = new FadeInOnUniqueImageLoadListener(0, R.drawable.tag_s);
		tagImageLoadListner.setManagedBitmap(false);
		tagImageLoadListner.setManagedAdapterView(false);
		flagImageLoadListner = new FadeInOnUniqueImageLoadListener(0, R.drawable.error_image_33x22);
		flagImageLoadListner.setManagedBitmap(false);
		flagImageLoadListner.setManagedAdapterView(false);

		// The tagModel extra is needed on every start; each startActivity helper puts it, and
		// setTitleVisiableMode and onStart dereference it.
		Intent intent = getIntent();
		tag = (Tag) intent.getSerializableExtra("tagModel");
		isCountryTag = tag instanceof TagCountry;
		selectedPostId = intent.getExtras().getLong("postId");
		isThumbnailType = FrameTypePreferencesHelper.isThumbnailType(PREF_KEY_OF_MY_THUMBNAIL_TYPE_SHOWN);

		imageBtn = (ImageView) findViewById(R.id.list_or_thumbnail_toggle_btn);
		imageViewGroup = (ViewGroup) findViewById(R.id.title_imageview_layout);
		tagImage = (ImageView) findViewById(R.id.tag_iv);
		flagImage = (ImageView) findViewById(R.id.country_flag);
		flagTextView = (TextView) findViewById(R.id.title_text);
		// A country tag's name is shown beside its flag; other tags leave the title text to
		// setTitleTagName.
		if (true == isCountryTag) {
			flagTextView.setText(tag.tagName);
		}
		setTitleVisiableMode();
	}

	/**
	 * Needs the views found in onCreate. The recommended flag is checked first, so a recommended
	 * country tag shows the tag image, not the flag.
	 */
	private void setTitleVisiableMode() {
		if (tag.recommendedFlag) {
			imageViewGroup.setVisibility(ViewGroup.VISIBLE);
			tagImage.setVisibility(ImageView.VISIBLE);
			flagImage.setVisibility(ImageView.GONE);
			allowUpdateTitleText = false;
		} else if (isCountryTag) {
			imageViewGroup.setVisibility(ViewGroup.VISIBLE);
			tagImage.setVisibility(ImageView.GONE);
			flagImage.setVisibility(ImageView.VISIBLE);
			allowUpdateTitleText = false;
		} else {
			imageViewGroup.setVisibility(ViewGroup.GONE);
			tagImage.setVisibility(ImageView.GONE);
			flagImage.setVisibility(ImageView.GONE);
			allowUpdateTitleText = true;
		}
	}

	@Override
	protected void onInitialize() {
		// Fragments are added in the order of their tabIdx values, 0 to 4.
		addFragment();
		// A saved index wins; otherwise the intent's tabIdx is used, defaulting to NEW (1).
		int index = getInstanceFragmentIndex();
		if (-1 == index) {
			index = TabType.NEW.tabIdx;
			Intent intent = getIntent();
			if (intent != null) {
				index = intent.getIntExtra("tabIdx", TabType.NEW.tabIdx);
			}
		}
		selectFrame(index);
	}

	private void addFragment() {
		// The list and grid variants of a tab share one selected_frame_idx: HOT and IMAGE_HOT get
		// 0, NEW and IMAGE_NEW get 1, RANKING gets 2. Country tags get the COUNTRY list types and
		// other tags the TAG ones.
		Bundle bundle = new Bundle();
		bundle.putSerializable("listType", isCountryTag ? ListType.COUNTRY_HOT_PICK : ListType.TAG_HOT_PICK);
		bundle.putSerializable("tagModel", tag);
		bundle.putInt("selected_frame_idx", 0);
		addFragment(TabType.HOT.toString(), TabType.HOT.toString(), PostListFragment.class, bundle);
		bundle = new Bundle();
		bundle.putSerializable("listType", isCountryTag ? ListType.COUNTRY_NEW_PICK : ListType.TAG_NEW_PICK);
		bundle.putSerializable("tagModel", tag);
		bundle.putInt("selected_frame_idx", 1);
		addFragment(TabType.NEW.toString(), TabType.NEW.toString(), PostListFragment.class, bundle);
		bundle = new Bundle();
		bundle.putSerializable("tagModel", tag);
		bundle.putInt("selected_frame_idx", 2);
		addFragment(TabType.RANKING.toString(), TabType.RANKING.toString(), TagRankingFragment.class, bundle);
		bundle = new Bundle();
		bundle.putSerializable("listType", isCountryTag ? ListType.COUNTRY_IMAGE_HOT_PICK : ListType.TAG_IMAGE_HOT_PICK);
		bundle.putSerializable("tagModel", tag);
		bundle.putInt("selected_frame_idx", 0);
		addFragment(TabType.IMAGE_HOT.toString(), TabType.IMAGE_HOT.toString(), PostGridFragment.class, bundle);
		bundle = new Bundle();
		bundle.putSerializable("listType", isCountryTag ?  ListType.COUNTRY_IMAGE_NEW_PICK : ListType.TAG_IMAGE_NEW_PICK);
		bundle.putSerializable("tagModel", tag);
		bundle.putInt("selected_frame_idx", 1);
		addFragment(TabType.IMAGE_NEW.toString(), TabType.IMAGE_NEW.toString(), PostGridFragment.class, bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The image goes into whichever view setTitleVisiableMode made visible, with the listener
		// created for that view in onCreate; a plain tag loads nothing.
		if (tag.recommendedFlag) {
			ImageFactory.loadImageSmall(hashCode(), tag.recommendedImageMediumUrl,
					tagImage, tagImageLoadListner);
		} else if (isCountryTag) {
			ImageFactory.loadImageSmall(hashCode(), tag.recommendedImageSmallUrl, flagImage, flagImageLoadListner);
		}
	}

	@Override
	protected void restore() {
	}

    /**
     * Each image view is released only if it was found, before super.release() runs.
     */
    @Override
    protected void release() {
        if (tagImage != null) {
            ImageFactory.releaseSmall(tagImage);
        }
        if (flagImage != null) {
            ImageFactory.releaseSmall(flagImage);
        }
        super.release();
    }

	/**
	 * Tab tags are the enum names from toString(), so valueOf turns the tag back into a TabType.
	 */
	@Override
	public void onTabChanged(String s) {
		super.onTabChanged(s);
		displayToggleButton(TabType.valueOf(s));
	}

	/**
	 * The ranking tab has no list or grid variant, so the toggle is hidden there.
	 */
	private void displayToggleButton(TabType tabType) {
		if (TabType.RANKING == tabType) {
			TitleHelper.hideListOrThumbnailToggleBtn(this);
		} else {
			TitleHelper.showListOrThumbnailToggleBtn(this);
		}
	}

	/**
	 * Maps a requested tab to the variant matching isThumbnailType: with thumbnails on, index 0
	 * (HOT) selects IMAGE_HOT (3), and with them off, index 4 (IMAGE_NEW) selects NEW (1). The
	 * index must have a TabType, since a null lookup makes the switch throw NullPointerException.
	 * Toggle visibility follows the requested type, which is RANKING only when RANKING is chosen.
	 */
	@Override
	public void selectFrame(int index) {
		TabType tabType = TabType.getTabTypeFromTabIdx(index);
		switch (tabType) {
		case HOT:
		case IMAGE_HOT:
			selectTab(isThumbnailType ? TabType.IMAGE_HOT : TabType.HOT);
			break;
		case NEW:
		case IMAGE_NEW:
			selectTab(isThumbnailType ? TabType.IMAGE_NEW : TabType.NEW);
			break;
		case RANKING:
			selectTab(TabType.RANKING);
			break;
		default:
			break;
		}

		changeImageButton();

		displayToggleButton(tabType);
	}

	private void changeImageButton() {
		imageBtn.setImageResource(isThumbnailType ? R.drawable.title_icon_thumbnail : R.drawable.title_icon_list);
	}

	/**
	 * The flag is flipped before saving and changing tabs so the stored choice, the new tab and
	 * the button icon all follow the new mode.
	 */
	public void onClickListOrThumbnailToggleBtn(View view) {
		isThumbnailType = !isThumbnailType;
		if (isThumbnailType) {
			NStatHelper.sendEvent(areaCode, "imageview");
		} else {
			NStatHelper.sendEvent(areaCode, "listview");
		}

		FrameTypePreferencesHelper.commitShowType(PREF_KEY_OF_MY_THUMBNAIL_TYPE_SHOWN, isThumbnailType);
		changeTab();
	}

	/**
	 * Swaps the current tab with its list or grid counterpart, e.g. NEW (1) becomes IMAGE_NEW (4);
	 * RANKING stays as it is and only the icon is refreshed.
	 */
	private void changeTab() {
		switch (getCurrentTabType()) {
		case HOT:
			selectTab(TabType.IMAGE_HOT);
			break;
		case IMAGE_HOT:
			selectTab(TabType.HOT);
			break;
		case NEW:
			selectTab(TabType.IMAGE_NEW);
			break;
		case IMAGE_NEW:
			selectTab(TabType.NEW);
			break;
		default:
			break;
		}
		changeImageButton();
	}

	private void selectTab(TabType tabType) {
		setCurrentTab(tabType.tabIdx);
	}

	private TabType getCurrentTabType() {
		return TabType.getTabTypeFromTabIdx(super.getCurrentTab());
	}

	@Override
	public int getSelectedFrame() {
		return getCurrentTab();
	}

	/**
	 * Only stored here and returned by getCachedTagHeader.
	 */
	public void setCachedTagHeader(TagHeader tagHeader) {
		this.tagHeader = tagHeader;
	}

	public TagHeader getCachedTagHeader() {
		return tagHeader;
	}

	public boolean isAllowUpdateTitleText() {
		return allowUpdateTitleText;
	}

	/**
	 * Blank names are ignored, so the current title text stays.
	 */
	public void setTitleTagName(String tagName) {
		if (!StringUtils.isBlank(tagName)) {
			flagTextView.setText(tagName);
		}
	}

	/**
	 * Changes the name on the Tag object this activity holds; blank names are ignored.
	 */
	public void updateTagName(String tagName) {
		if (!StringUtils.isBlank(tagName)) {
			this.tag.tagName = tagName;
		}
	}
}
