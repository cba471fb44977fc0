/*
 * Builds and drives the header shown above a user's post list: the profile image, a cover image
 * gallery, a cover message or a suggestion to write one, four count tabs, a follow button and a
 * favorite button in the title bar. Loaded profile data and scroll positions are kept in a
 * MyHeaderFrameState object that the owning activity stores through InstanceStorable, so every
 * click handler and update reads the same state. addHeader must run first: it inflates the views,
 * wires the events, marks the selected tab and attaches the header to the list. After that,
 * loadHeaderValuesInCache and loadHeaderValues run side by side, and the network task waits on a
 * one-count latch until the cache path has shown its result. updateData then pushes the stored
 * profile into every view.
 */
package jp.quatenex.pick.android.helper.frame;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.RefreshableListView;
import jp.quatenex.common.android.widget.gallery.GalleryEx;
import jp.quatenex.common.android.widget.listview.CommonListView;
import jp.quatenex.common.android.widget.textview.AutoFitTextView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.activity.BaseActivity;
import jp.quatenex.pick.android.activity.InstanceStorable;
import jp.quatenex.pick.android.activity.MyCoverMessageActivity;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.activity.ProfileActivity;
import jp.quatenex.pick.android.activity.setting.SettingMyCoverSkinActivity;
import jp.quatenex.pick.android.adapter.CoverImageGalleryAdapter;
import jp.quatenex.pick.android.animation.PopupAnimationProvider;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.FavoriteAPI;
import jp.quatenex.pick.android.api.FollowAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.fragment.BaseFragment;
import jp.quatenex.pick.android.fragment.FollowFragment;
import jp.quatenex.pick.android.fragment.PostGridFragment;
import jp.quatenex.pick.android.fragment.PostListFragment;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.FrameSelectable;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.FavoriteHelper;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.cover.Cover;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserStatistics;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.DatabaseAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.PreferencesUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class MyHeaderFrame implements HeaderFrame {

	/**
	 * Text put into all four count views when populateStatistics gets null, for example after a
	 * failed load or for an unavailable user.
	 */
	private static final String DEFAULT_STAT_VAL = "0";

	/**
	 * Besides naming the class, this is passed to PreferencesUtils as the preferences name under
	 * which the message-suggest flag is kept.
	 */
	private static final String TAG = MyHeaderFrame.class.getSimpleName();

	/**
	 * Preference key for the suggestion flag; a stored true means the suggestion is shown, and
	 * getShowMessageSuggest falls back to true when nothing is stored.
	 */
	public static final String PREFERENCE_MESSAGE_SUGGEST_CLOSE = "message_suggest_close";

	/**
	 * Created on the constructing thread and used only to post the delayed layer-type workaround.
	 */
	private final Handler handler = new Handler();

	private final FragmentActivity owner;

	private final int groupId;

	/**
	 * True when userHash is the logged-in user. Set in the constructor and refreshed on each
	 * updateData; it picks the event area code, hides the follow button and allows the message
	 * suggestion.
	 */
	private boolean isLoginedUser = false;

	private final String userHash;

	private final String userNick;

	/**
	 * Area code sent with every NStatHelper event from this header; the constructor switches it to
	 * "myp_hdr" for the user's own page.
	 */
	private String areaCode = "usr_hdr";

	private View tabMenuBar;

	private View myFrameTab;

	private AutoFitTextView myPagePhotoCount;

	private AutoFitTextView myPagePickCount;

	private AutoFitTextView myPageFolloweeCount;

	private AutoFitTextView myPageFollowerCount;

	/**
	 * Labels under the four counts, filled in holdView in the same order as tabs, so index i
	 * styles the label of tab i.
	 */
	private TextView[] subText = new TextView[4];

	/**
	 * Indices into tabs and subText, and the base cases of getItemCode; the photo and pick tabs
	 * also have grid variants at index + GRID_TAB_DIFF.
	 */
	public static final int PHOTO_INDEX = 0;
	public static final int PICK_INDEX = 1;
	public static final int FOLLOWING_INDEX = 2;
	public static final int FOLLOWER_INDEX = 3;

	private ViewGroup coverLayout;

	private ImageView userProfileImage;

	private ViewGroup coverMessageLayout;

	private TextView coverMessageText;

	private ViewGroup coverMessageSuggestLayout;

	private View coverMessageSuggestClose;

	private GalleryEx coverImageGallery;

	private View[] tabs = new View[4];

	private ViewGroup followButtonLayout;

	private TextView followButtonText;

	/**
	 * Package-private listener called with the profile after each cache hit and after each network
	 * load; on a network failure it can receive null.
	 */
	OnLoadListener onLoadListener = null;

	private CoverImageGalleryAdapter coverImageAdapter;

	private ImageView coverCameraImage;

	/**
	 * Set by initSelectedFrame. Values of TAB_COUNT or more mean grid variants, and initValue maps
	 * them back by subtracting TAB_COUNT; for example 5 marks tabs[1].
	 */
	private int selectedTab = 0;

	/**
	 * Static, so it is shared by every instance. A tab click sets it, and
	 * pullIsSelectByHeaderFrame reads it and clears it.
	 */
	private static boolean isSelectByHeaderFrame = false;

	/**
	 * One-count latch created per instance. Once counted down it stays open, so only the first
	 * network load per instance waits for the cache load.
	 */
	private final CountDownLatch latch;

	/**
	 * When true, the next successful network load resets the stored cover position to the first
	 * cover and clears this flag.
	 */
	private boolean initCover = false;

	private ImageView favoriteButton;

	/**
	 * Loads the profile thumbnail with a default image and a background image; bitmap and
	 * adapter-view management are turned off in the constructor.
	 */
	private final FadeInOnUniqueImageLoadListener profileImageLoadListener;
	/**
	 * Maximum pixel width of the cover message text, computed once from the screen width in the
	 * constructor and applied in inflate.
	 */
	private final int maxWidthMessage;

	private static final int TAB_COUNT = 4;

	/**
	 * Equals TAB_COUNT, which lets initValue turn a grid index back into a tab index by
	 * subtracting TAB_COUNT.
	 */
	private static final int GRID_TAB_DIFF = 4; // GRID 처음탭 Index

	/**
	 * Offset of this header's first tab within the owner's tab numbering: the MY_PHOTO tab index
	 * when the owner is MainFrameFragmentActivity, otherwise 0.
	 */
	private int zeroBaseTab = 0;

	/**
	 * Delay in milliseconds before the layer-type workaround runs.
	 */
	private final int INVALIDATE_WORKAROUND_INTERVAL = 500;

	/**
	 * Sets up image loading and sizes before the fields that depend on owner; profileImageRawSize
	 * is declared at the end of the class but is assigned here.
	 */
	public MyHeaderFrame(FragmentActivity owner, int groupId, String userHash, String userNick) {
		profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.mypage_profile_bg_default);
		profileImageLoadListener.setManagedBitmap(false);
		profileImageLoadListener.setManagedAdapterView(false);
		profileImageRawSize = owner.getResources().getDimensionPixelSize(R.dimen.myprofile_profile_image_size);
		maxWidthMessage = getMessageTextViewWidth(owner);

		this.owner = owner;
		this.groupId = groupId;
		this.userHash = userHash;
		this.userNick = userNick;
		this.isLoginedUser = LoginFacade.isLoginedUser(userHash);

		if (true == isLoginedUser) {
			areaCode = "myp_hdr";
		}

		if (owner instanceof MainFrameFragmentActivity) {
			zeroBaseTab = MainFrameFragmentActivity.TabType.MY_PHOTO.tabIdx;
		}

		latch = new CountDownLatch(1);
	}

	public void setOnUpdateListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}

	/**
	 * Persists the suggestion flag; the suggestion close button writes false here, and the flag is
	 * only read for the user's own profile.
	 */
	public static void setShowMessageSuggest(boolean show) {
		PreferencesUtils.setValue(PickApplication.getContext(), TAG, PREFERENCE_MESSAGE_SUGGEST_CLOSE, show);
	}

	public static boolean getShowMessageSuggest() {
		return PreferencesUtils.getValue(PickApplication.getContext(), TAG, PREFERENCE_MESSAGE_SUGGEST_CLOSE, true);
	}

	/**
	 * Screen width minus the side margin on both sides and the balloon's left and right padding.
	 * For example, a width of 1080 with a margin of 30 and paddings of 20 and 24 gives 1080 - 60 -
	 * 20 - 24 = 976 pixels.
	 */
	public static int getMessageTextViewWidth(final Context context) {
		int sizeMargin = context.getResources().getDimensionPixelSize(R.dimen.cover_message_side_margin);
		int meesagePaddingLeft = context.getResources().getDimensionPixelSize(R.dimen.cover_message_balloon_padding_left);
		int meesagePaddingRight = context.getResources().getDimensionPixelSize(R.dimen.cover_message_balloon_padding_right);

		return DeviceUtils.getWidth() - (sizeMargin * 2) - meesagePaddingLeft - meesagePaddingRight;
	}

	/**
	 * Called by the scroll listener when the header comes back into view. It reloads the profile
	 * thumbnail from the stored profile, restores the cover bitmaps and relays out the list.
	 */
	@Override
	public void restoreBitmap() {
		UserProfile userProfile = loadHeaderValuesInActivity();
		if (userProfile != null) {
			ImageFactory.loadImageSmall(groupId, ImageUrlBuilder.buildValidUrl(userProfile.getValidMediaImageThumbnailUrl(), profileImageRawSize), userProfileImage,
					profileImageLoadListener);
		}
		if (coverImageAdapter != null) {
			coverImageAdapter.restoreBitmap();
		}
		notifyCoverDataSetChanged();
	}

	/**
	 * Counterpart of restoreBitmap: frees the profile thumbnail and the cover bitmaps while the
	 * header is scrolled away.
	 */
	@Override
	public void releaseBitmap() {
		ImageFactory.releaseSmall(userProfileImage);
		if (coverImageAdapter != null) {
			coverImageAdapter.releaseBitmap();
		}
	}

	/**
	 * inflate must come before initEvent and initValue because both use the views it looks up. The
	 * header frame is added as not selectable, while the extra headers are added after it with the
	 * list's default settings.
	 */
	@Override
	public void addHeader(RefreshableListView listView, BaseAdapter adapter, View... headerViews) {
		inflate();
		initEvent();
		initValue();

		listView.addHeaderView(myFrameTab, null, false);

		if (headerViews != null && headerViews.length > 0) {
			for (View header: headerViews) {
				listView.addHeaderView(header);
			}
		}

		initListAdapter(listView, adapter);
	}

	/**
	 * Same setup as the varargs overload, with no extra header views.
	 */
	@Override
	public void addHeader(RefreshableListView listView, BaseAdapter adapter) {
		inflate();
		initEvent();
		initValue();

		listView.addHeaderView(myFrameTab, null, false);

		initListAdapter(listView, adapter);
	}

	/**
	 * releasePosition is the number of header views. When the first visible item index goes past
	 * it, the header is off screen and the bitmaps are released. The restored flag makes each
	 * change of direction fire only once. For example, with 2 headers, scrolling to item 3
	 * releases the bitmaps and scrolling back to 2 or lower restores them.
	 */
	private void initListAdapter(RefreshableListView listView, BaseAdapter adapter) {
		listView.setAdapter(adapter);

		final int releasePosition = listView.getHeaderViewsCount();
		listView.addOnScrollListenerEx(new CommonListView.OnScrollListenerEx() {
			private boolean restored = true;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (firstVisibleItem > releasePosition) {
					if (true == restored) {
						restored = false;
						releaseBitmap();
					}
				} else {
					if (false == restored) {
						restored = true;
						restoreBitmap();
					}
				}
			}
		});
	}

	/**
	 * The layout is inflated with no parent. Its root becomes myFrameTab through holdView, and
	 * addHeader then attaches it to the list.
	 */
	public void inflate() {
		View headerFrame = owner.getLayoutInflater().inflate(R.layout.my_frame_tab, null);

		holdView(headerFrame);

		// 커버 메시지 가로 사이즈 계산후 설정해준다.(화면 크기에 따른 최대 사이즈 설정)
		coverMessageText.setMaxWidth(maxWidthMessage);
	}

	/**
	 * Looks up every header child view. It also creates a fresh cover adapter on each call, so any
	 * earlier adapter's items are dropped from the gallery.
	 */
	public void holdView(View myFrameTab) {
		this.myFrameTab = myFrameTab;

		tabMenuBar = myFrameTab.findViewById(R.id.tab_menu_bar);

		coverLayout = (ViewGroup) myFrameTab.findViewById(R.id.tab_layout);
		coverImageGallery = (GalleryEx) myFrameTab.findViewById(R.id.cover_image_gallery);
		myPagePhotoCount = (AutoFitTextView) myFrameTab.findViewById(R.id.photo_count_text);
		myPagePickCount = (AutoFitTextView) myFrameTab.findViewById(R.id.pick_count_text);
		myPageFolloweeCount = (AutoFitTextView) myFrameTab.findViewById(R.id.followee_count_text);
		myPageFollowerCount = (AutoFitTextView) myFrameTab.findViewById(R.id.follower_count_text);
		userProfileImage = (ImageView) myFrameTab.findViewById(R.id.profile_iv);
		coverMessageLayout = (ViewGroup) myFrameTab.findViewById(R.id.cover_message_layout);
		coverMessageText = (TextView) myFrameTab.findViewById(R.id.cover_message_text);
		coverMessageSuggestLayout = (ViewGroup) myFrameTab.findViewById(R.id.cover_message_suggest_layout);
		coverMessageSuggestClose = myFrameTab.findViewById(R.id.cover_message_suggest_close);
		followButtonLayout = (ViewGroup) myFrameTab.findViewById(R.id.follow_btn_layout);
		followButtonText = (TextView) myFrameTab.findViewById(R.id.follow_btn_text);

		coverCameraImage = (ImageView) myFrameTab.findViewById(R.id.cover_camera_image);

		coverImageAdapter = new CoverImageGalleryAdapter(owner, groupId, R.layout.cover_image_item);
		coverImageGallery.setAdapter(coverImageAdapter);

		subText[0] = (TextView) myFrameTab.findViewById(R.id.tab1_sub_text);
		subText[1] = (TextView) myFrameTab.findViewById(R.id.tab2_sub_text);
		subText[2] = (TextView) myFrameTab.findViewById(R.id.tab3_sub_text);
		subText[3] = (TextView) myFrameTab.findViewById(R.id.tab4_sub_text);

		tabs[0] = myFrameTab.findViewById(R.id.tab1);
		tabs[1] = myFrameTab.findViewById(R.id.tab2);
		tabs[2] = myFrameTab.findViewById(R.id.tab3);
		tabs[3] = myFrameTab.findViewById(R.id.tab4);
	}

	/**
	 * Wires the gallery tap, the profile image, the four tabs, the message areas and the
	 * suggestion close button. Each handler reads the current profile from the stored frame state
	 * rather than from a field.
	 */
	protected void initEvent() {
		coverImageGallery.setOnGalleryExListener(new GalleryEx.OnGalleryExListener() {
			@Override
			public void onSingleTapUp() {
				// With no covers and a loaded profile, only the owner is sent to cover skin
				// settings, and the method returns either way. With no profile loaded, it falls
				// through to the selected-item check.
				if (coverImageAdapter.getCount() == 0) {
					UserProfile userProfile = loadHeaderValuesInActivity();
					if (userProfile != null) {
						if (true == LoginFacade.isLoginedUser(userProfile.userHash)) {
							NStatHelper.sendEvent(areaCode, "defaultcoverimage");
							SettingMyCoverSkinActivity.startActivityForResult(owner, Base.REQ_CODE_COVER_SETTING);
						}
						return;
					}
				}
				Object object = coverImageGallery.getSelectedItem();
				if (object instanceof Cover) {
					Cover cover = (Cover) object;
					// A cover with postId 0 has no post to open, so the tap does nothing.
					if (0L != cover.postId) {
						String userNick = null;
						String coverSkinType = null;
						UserProfile userProfile = loadHeaderValuesInActivity();
						if (userProfile != null) {
							userNick = userProfile.userNick;
							coverSkinType = userProfile.coverSkinType;
						}
						NStatHelper.sendEvent(areaCode, "coverimage");
						PostEndActivity.startActivity(owner, cover.postId, userNick, coverSkinType, null, null);
					}
				}
			}

			@Override
			public void onItemSelected(int position) {
			}

			@Override
			public void onChangeLayout(int width, int height) {
			}
		}
		);

		userProfileImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NStatHelper.sendEvent(areaCode, "biguserthumbnail");
				String coverSkinType = null;
				String homeSkinType = null;
				UserProfile userProfile = loadHeaderValuesInActivity();
				if (userProfile != null) {
					coverSkinType = userProfile.coverSkinType;
					homeSkinType = userProfile.homeSkinType;
				}
				ProfileActivity.startActivityForResult(owner, Base.REQ_CODE_PROFILE, userHash, userNick, coverSkinType, homeSkinType);
			}
		});

		// Each tab click saves the gallery selection together with the list's first visible
		// position and top offset before switching frames, so the next frame can restore the
		// scroll position.
		for (int i = 0; i < tabs.length; i++) {
			final int idx = i;
			tabs[idx].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final int defaultTop = 0;
					NStatHelper.sendEvent(areaCode, getItemCode(idx));

					boolean isThumbnailType = true;
					if (owner instanceof MyFrameFragmentActivity) {
						isThumbnailType = ((MyFrameFragmentActivity) owner).isThumbnailType;
					} else if (owner instanceof MainFrameFragmentActivity) {
						isThumbnailType = ((MainFrameFragmentActivity) owner).isThumbnailTypeMy;
					}

					isSelectByHeaderFrame = true;
					RefreshableListView listView = getListView();
					if (listView != null) {
						int position = listView.getFirstVisiblePositionWithoutOverHeader();
						View firstView = listView.getChildAt(0);
						int offset = firstView != null ? firstView.getTop() : defaultTop;
						saveHeaderValuesInActivityExtra(coverImageGallery.getSelectedItemPosition(), position, offset);
					}

					// In thumbnail mode the photo and pick tabs open their grid frames. For
					// example, with zeroBaseTab 0, idx 1 selects frame 5 while idx 2 selects frame
					// 2.
					if (true == isThumbnailType && idx < 2) {
						selectFrame(zeroBaseTab + idx + GRID_TAB_DIFF);
					} else {
						selectFrame(zeroBaseTab + idx);
					}
				}
			}
			);
		}

		// The same listener serves the message balloon and the suggestion; it does nothing until a
		// profile is stored.
		View.OnClickListener onMyCoverMessageStartClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserProfile userProfile = loadHeaderValuesInActivity();
				if (userProfile != null) {
					MyCoverMessageActivity.startActivity(owner, userProfile.userHash, userProfile.userNick, userProfile.getValidMediaImageThumbnailUrl(), userProfile.coverSkinType,
							isLoginedUser);
				}
			}
		};
		coverMessageLayout.setOnClickListener(onMyCoverMessageStartClickListener);
		coverMessageSuggestLayout.setOnClickListener(onMyCoverMessageStartClickListener);
		// Hiding the suggestion can shrink the cover when there is no cover image and no message,
		// so the height is recomputed before the choice is persisted.
		coverMessageSuggestClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TransitionHelper.setVisibility(coverMessageSuggestLayout, View.GONE, null);
				MyHeaderFrameState mhs = loadHeaderValuesInActivityWithExtra();
				if (mhs != null) {
					int coverHeight = getCoverHeight(mhs, isLoginedUser);
					setCoverImageHeight(coverHeight);
				}
				setShowMessageSuggest(false);
			}
		});
	}

	public String getUserHash() {
		return userHash;
	}

	public ImageView getUserProfileImage() {
		return userProfileImage;
	}

	public View[] getTabs() {
		return tabs;
	}

	public ImageView getCoverCameraImage() {
		return coverCameraImage;
	}

	/**
	 * For a MyFrameFragmentActivity whose user is not available, the counts are zeroed and no tab
	 * is marked. Otherwise selectedTab must lie in 0 to 7: values 0 to 3 mark that tab and 4 to 7
	 * mark the tab TAB_COUNT lower.
	 */
	protected void initValue() {
		if (owner instanceof MyFrameFragmentActivity) {
			MyFrameFragmentActivity myFrameFragmentActivity = (MyFrameFragmentActivity) owner;
			if (!myFrameFragmentActivity.isAvailableUser()) {
				populateStatistics(null);
				return;
			}
		}

		if (selectedTab < TAB_COUNT) {
			tabs[selectedTab].setSelected(true);
		} else {
			tabs[selectedTab - TAB_COUNT].setSelected(true);
		}
	}

	/**
	 * Does nothing when the owner cannot select frames.
	 */
	protected void selectFrame(int tabIdx) {
		if (owner instanceof FrameSelectable) {
			((FrameSelectable) owner).selectFrame(tabIdx);
		}
	}

	/**
	 * Returns null unless the owner is a BaseFragmentActivity.
	 */
	protected Fragment getCurrentFragment() {
		Fragment currentFragment = null;
		if (owner instanceof BaseFragmentActivity) {
			currentFragment = ((BaseFragmentActivity) owner).getCurrentFragment();
		}
		return currentFragment;
	}

	/**
	 * Refreshes through whichever base type the owner is, and does nothing for other owners.
	 */
	protected void onRefreshByMenu() {
		if (owner instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) owner).onRefreshByMenu();
		} else if (owner instanceof BaseActivity) {
			((BaseActivity) owner).onRefreshByMenu();
		}
	}

	/**
	 * Returns null when there is no current fragment or it is not a BaseFragment; callers check
	 * for this.
	 */
	protected RefreshableListView getListView() {
		RefreshableListView listView = null;
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof BaseFragment) {
			listView = ((BaseFragment) fragment).getListView();
		}
		return listView;
	}

	public static int getCoverImageWidth() {
		return DeviceUtils.getWidth();
	}

	/**
	 * A 4:3 cover height from the screen width, using integer division; for example, a width of
	 * 1080 gives 810.
	 */
	public static int getCoverImageHeight() {
		return DeviceUtils.getWidth() * 3 / 4;
	}

	/**
	 * The gallery gets the given height, and the outer cover layout gets that height plus the tab
	 * menu height so the tabs stay below the cover. The casts require the gallery to sit in a
	 * RelativeLayout and the cover layout in a LinearLayout.
	 */
	public void setCoverImageHeight(int height) {
		RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) coverImageGallery.getLayoutParams();
		rlp.height = height;
		coverImageGallery.setLayoutParams(rlp);

		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) coverLayout.getLayoutParams();
		llp.height = rlp.height + owner.getResources().getDimensionPixelSize(R.dimen.my_tab_menu_height);
		coverLayout.setLayoutParams(llp);

		RefreshableListView listView = getListView();
		if (listView != null) {
			listView.updateLayout();
		}
	}

	/**
	 * The pressed state is added first because StateListDrawable uses the first matching entry and
	 * the empty state set matches everything. Any exception is printed and the background is left
	 * unchanged.
	 */
	public void setMessageBalloon(int drawableResId, int drawableResIdPressedResId) {
		try {
			StateListDrawable sd = new StateListDrawable();
			sd.addState(new int[] { android.R.attr.state_pressed }, owner.getResources().getDrawable(drawableResIdPressedResId));
			sd.addState(new int[] { }, owner.getResources().getDrawable(drawableResId));
			coverMessageLayout.setBackgroundDrawable(sd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tiles the given drawable across the tab menu bar.
	 */
	public void setTabMenuBackground(int drawableResId) {
		BitmapDrawable background = ImageUtils.getTile(owner, drawableResId);
		tabMenuBar.setBackgroundDrawable(background);
	}

	/**
	 * Each tab gets its own StateListDrawable: the skin drawable when the tab is pressed or
	 * selected, and the shadow drawable otherwise.
	 */
	public void setTabMenuPressed(int drawableResId) {
		for (View tab: tabs) {
			StateListDrawable sd = new StateListDrawable();
			sd.addState(new int[] { android.R.attr.state_pressed }, owner.getResources().getDrawable(drawableResId));
			sd.addState(new int[] { android.R.attr.state_selected }, owner.getResources().getDrawable(drawableResId));
			sd.addState(new int[] { }, owner.getResources().getDrawable(R.drawable.mytab_shadow));
			tab.setBackgroundDrawable(sd);
		}
	}

	/**
	 * Pressed and selected both use the pressed color, so the selected tab looks pressed. Counts
	 * and labels share one shadow with radius 1 and a 2-pixel downward offset.
	 */
	public void setTabMenuTextColor(int normal, int pressed, int shadow) {
		ColorStateList csl = new ColorStateList(
				new int[][] { { android.R.attr.state_pressed }, { android.R.attr.state_selected }, { } },
				new int[] { pressed, pressed, normal });
		int shadowColor = shadow;

		myPagePhotoCount.setTextColor(csl);
		myPagePickCount.setTextColor(csl);
		myPageFolloweeCount.setTextColor(csl);
		myPageFollowerCount.setTextColor(csl);

		myPagePhotoCount.setShadowLayer(1, 0, 2, shadowColor);
		myPagePickCount.setShadowLayer(1, 0, 2, shadowColor);
		myPageFolloweeCount.setShadowLayer(1, 0, 2, shadowColor);
		myPageFollowerCount.setShadowLayer(1, 0, 2, shadowColor);

		subText[0].setTextColor(csl);
		subText[1].setTextColor(csl);
		subText[2].setTextColor(csl);
		subText[3].setTextColor(csl);

		subText[0].setShadowLayer(1, 0, 2, shadowColor);
		subText[1].setShadowLayer(1, 0, 2, shadowColor);
		subText[2].setShadowLayer(1, 0, 2, shadowColor);
		subText[3].setShadowLayer(1, 0, 2, shadowColor);
	}

	public void setCoverSkinType(String type) {
		int index = SkinType.getTypeToIndex(type);
		setCoverSkinType(index);
	}

	/**
	 * An unknown index makes getCoverSkin return null, and nothing is restyled. Under
	 * MainFrameFragmentActivity the title used is that activity's own "my" title.
	 */
	public void setCoverSkinType(int index) {
		SkinType.CoverSkin type = SkinType.getCoverSkin(index);
		if (type != null) {
			if (owner instanceof MainFrameFragmentActivity) {
				MainFrameFragmentActivity main = (MainFrameFragmentActivity) owner;
				TitleHelper.setTitleBackground(main.getTitleMy(), type.titleBackGroundResId);
			}
			else {
				TitleHelper.setTitleBackground(owner, type.titleBackGroundResId);
			}

			setMessageBalloon(type.messageBalloonResId, type.messageBalloonPressedResId);
			setTabMenuBackground(type.tabMenuResId);
			setTabMenuPressed(type.tabMenuPressedResId);
			setTabMenuTextColor(type.tabMenuTextColorNormal, type.tabMenuTextColorPressed, type.tabMenuTextColorShadow);
		}
	}

	/**
	 * Returns the flag set by the last tab click and clears it, so a second call returns false
	 * until another tab is clicked.
	 */
	@Override
	public boolean pullIsSelectByHeaderFrame() {
		boolean isSelectByHeaderFrame = MyHeaderFrame.isSelectByHeaderFrame;
		MyHeaderFrame.isSelectByHeaderFrame = false;
		return isSelectByHeaderFrame;
	}

	@Override
	public void initSelectedFrame(int idx) {
		this.selectedTab = idx;
	}

	private String getItemCode(int idx) {
		String s = "";
		// The photo and pick tabs also have grid variants, GRID_TAB_DIFF further on; any other
		// index yields an empty code.
		switch (idx) {
			case PHOTO_INDEX:
			case PHOTO_INDEX + GRID_TAB_DIFF:
				s = "phototab";
				break;
			case PICK_INDEX:
			case PICK_INDEX + GRID_TAB_DIFF:
				s = "picktab";
				break;
			case FOLLOWING_INDEX:
				s = "followtab";
				break;
			case FOLLOWER_INDEX:
				s = "followertab";
				break;
		}
		return s;
	}

	protected CacheProxy getCacheProxy() {
		CacheProxy proxy = null;
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof BaseFragment) {
			proxy = ((BaseFragment) fragment).getCacheProxy();
		}
		return proxy;
	}

	/**
	 * Swaps the click listener on the same layout, so the button alternates between following and
	 * unfollowing. It also changes the text, the shadow direction and the selected state.
	 */
	private void toggleFollowButton(final boolean followed) {
		if (true == followed) {
			followButtonLayout.setOnClickListener(unfollowButtonListener);
			followButtonText.setText(R.string.profile_follow_ing);
			followButtonText.setShadowLayer(1, 0, -2, Color.rgb(41, 144, 70));
			followButtonLayout.setSelected(true);
		} else {
			followButtonLayout.setOnClickListener(followButtonListener);
			followButtonText.setText(R.string.profile_follow);
			followButtonText.setShadowLayer(1, 0, 2, Color.rgb(237, 246, 239));
			followButtonLayout.setSelected(false);
		}
	}

	/**
	 * For the user's own page, initCover is set when the skin settings check returns true, so that
	 * the cover position resets after loading. The background task fetches the profile, stores it
	 * in the frame state and the cache, then always runs updateData and notifies the listener,
	 * even on failure.
	 */
	@Override
	public void loadHeaderValues() {
		if (true == isLoginedUser) {
			if (true == SettingMyCoverSkinActivity.getLastModifiedCheckOnce()) {
				initCover = true;
			}
		}

		HandyAsyncTaskRe task = new ErrorAwareAsyncTask(owner, new HandyAsyncCommand() {
			UserProfile userProfile = null;

			@Override
			public boolean executeExceptionSafely() {
				UserProfileAPI api = new UserProfileAPI();
				try {
					userProfile = api.getUserProfileInformation(userHash, true, true);
				} finally {
					// The network fetch blocks here until the cache load counts the latch down, so
					// the cached profile is stored and shown before fresh results can overwrite
					// it. The latch is counted down by loadHeaderValuesInCache; if that is never
					// called, this thread waits on the latch.
					LatchHelper.awaitSafely(latch);
				}
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				if (result) {
					if (true == initCover) {
						initCover = false;
						MyHeaderFrameState mhfs = getMyHeaderFrameState();
						if (mhfs != null) {
							mhfs.coverPosition = 0;
						}
					}

					saveHeaderValuesInActivity(this.userProfile);
					saveHeaderValuesInCache(this.userProfile);
				} else {
					// A status-code error zeroes the counts. For a deleted or missing user it also
					// clears the title and shows the error toast; other failures leave the views
					// as they are.
					if (e != null && e instanceof InvalidStatusCodeExceptionEx) {
						InvalidStatusCodeExceptionEx invalidStatusCodeExceptionEx = (InvalidStatusCodeExceptionEx) e;
						populateStatistics(null);

						if (invalidStatusCodeExceptionEx.actualCode == ErrorCode.CODE_USER_DELETED.code
								|| invalidStatusCodeExceptionEx.actualCode == ErrorCode.CODE_USER_NOT_EXIST.code) {
							TitleHelper.setTitleText(owner, "");
							ToastUx.showExceptionError(invalidStatusCodeExceptionEx);
						}
					}
				}
				updateData();
				if (onLoadListener != null) {
					onLoadListener.onLoad(this.userProfile);
				}
			}
		}, false);
		task.execute();
	}

	/**
	 * Forces the cover position back to the first cover before reloading.
	 */
	@Override
	public void refreshHeaderValues() {
		initCover = true;
		loadHeaderValues();
	}

	/**
	 * The favorite button may be absent from the title, in which case favoriteButton is null and
	 * toggleFavoriteButton does nothing.
	 */
	@Override
	public void callOnInitialize() {
		View favoriteView = TitleHelper.getFavoriteButtonView(owner, userHash);
		if (favoriteView != null) {
			favoriteButton = (ImageView) favoriteView;
			favoriteButton.setOnClickListener(onClickFavoriteListener);
		} else {
			favoriteButton = null;
		}
	}

	@Override
	public void callOnResume() {
		updateData();
	}

	/**
	 * Keeps the gallery selection so that updateData can select the same cover again later.
	 */
	@Override
	public void callOnPause() {
		saveHeaderValuesInActivityExtra(coverImageGallery.getSelectedItemPosition());
	}

	private void updateData() {
		MyHeaderFrameState mhs = loadHeaderValuesInActivityWithExtra();
		updateData(mhs);
	}

	/**
	 * With no stored profile it only refreshes the layout. Cover items must be set before
	 * getCoverHeight, because that method selects a cover and selectCoverImage ignores positions
	 * beyond the gallery's current count.
	 */
	private void updateData(final MyHeaderFrameState mhs) {
		if (mhs == null || mhs.userProfile == null) {
			notifyCoverDataSetChanged();
			return;
		}

		isLoginedUser = LoginFacade.isLoginedUser(userHash);
		UserProfile userProfile = mhs.userProfile;
		// update user profile info
		ImageFactory.loadImageSmall(groupId, ImageUrlBuilder.buildValidUrl(userProfile.getValidMediaImageThumbnailUrl(), profileImageRawSize), userProfileImage,
				profileImageLoadListener);

		// update cover skinType
		setCoverSkinType(userProfile.coverSkinType);

		// update album items
		coverImageAdapter.setItems(userProfile.coverList);
		int coverHeight = getCoverHeight(mhs, isLoginedUser);
		setCoverImageHeight(coverHeight);
		coverImageGallery.updateLayout();

		// update statistics
		populateStatistics(userProfile.userStatistics);

		updateCoverMessage(userProfile, isLoginedUser);

		// update follow/unfollow button
		if (true == isLoginedUser) {
			// The user's own page never shows a follow button; other users show it in their
			// current follow state.
			TransitionHelper.setVisibility(followButtonLayout, View.GONE, null);
		} else {
			TransitionHelper.setVisibility(followButtonLayout, View.VISIBLE, null);
			toggleFollowButton(userProfile.followedByCurrentLoginUser);
		}

		// update favorite button
		toggleFavoriteButton(userProfile.favorite);

		// update home skin
		Fragment fragment = getCurrentFragment();
		// Only grid and list post fragments receive the profile's home skin settings.
		if (fragment instanceof PostGridFragment) {
			((PostGridFragment) fragment).reloadHomeSkin(
					userProfile.homeSkinType,
					userProfile.homeSkinBorderType,
					userProfile.homeSkinTransparency,
					userProfile.homeSkinBGImageUrl);
		} else if (fragment instanceof PostListFragment) {
			((PostListFragment) fragment).reloadHomeSkin(
					userProfile.homeSkinType,
					userProfile.homeSkinBorderType,
					userProfile.homeSkinTransparency,
					userProfile.homeSkinBGImageUrl);
		}
		
		workaourndInvalidate();
		notifyCoverDataSetChanged();
	}

	/**
	 * On Honeycomb or higher, when the header is not yet a software layer, it switches to one
	 * after 500 ms and refreshes. Later calls find the software layer already set and post
	 * nothing.
	 */
	private void workaourndInvalidate() {
		if (true == DeviceUtils.isHoneycombOrHigher() && View.LAYER_TYPE_SOFTWARE != myFrameTab.getLayerType()) {
			handler.postDelayed(new Runnable() {
				@SuppressLint("InlinedApi")
				@Override
				public void run() {
					if (DeviceUtils.isHoneycombOrHigher()) {
						myFrameTab.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
					notifyCoverDataSetChanged();
				}
			}, INVALIDATE_WORKAROUND_INTERVAL);
		}
	}

	/**
	 * Clamps a stored cover position that is out of range to 0, then selects it. For example, with
	 * 3 covers and position 5, cover 0 is selected and saved. A cover image gives the 4:3 height.
	 * Without one the minimum height is used, unless the message is enabled and either text exists
	 * or the owner's suggestion is on, which gives the maximum height.
	 */
	protected int getCoverHeight(MyHeaderFrameState mhs, boolean isLoginedUser) {
		UserProfile userProfile = mhs.userProfile;
		boolean useCoverImage = false;
		if (userProfile.coverList != null) {
			int coverListSize = userProfile.coverList.size();
			if (coverListSize > 0) {
				if (mhs.coverPosition < 0 || coverListSize <= mhs.coverPosition) {
					mhs.coverPosition = 0;
				}
				selectCoverImage(mhs.coverPosition);
				useCoverImage = true;
			}
		}

		int coverHeight = owner.getResources().getDimensionPixelSize(R.dimen.my_cover_no_image_min_height);
		if (true == useCoverImage) {
			coverHeight = getCoverImageHeight();
		} else {
			if (true == userProfile.coverMessageShowFlag) {
				boolean showMessageSuggest = false;
				if (true == isLoginedUser) {
					showMessageSuggest = getShowMessageSuggest();
				}

				if (false == StringUtils.isEmpty(userProfile.coverMessage) || true == (showMessageSuggest)) {
					coverHeight = owner.getResources().getDimensionPixelSize(R.dimen.my_cover_no_image_max_height);
				}
			}
		}

		return coverHeight;
	}

	/**
	 * Follows the same rules as getCoverHeight: text shows the balloon, an empty message shows the
	 * suggestion only to the owner with the flag on, and otherwise both stay hidden.
	 */
	protected void updateCoverMessage(UserProfile userProfile, boolean isLoginedUser) {
		if (!userProfile.coverMessageShowFlag) {
			coverMessageLayout.setVisibility(View.GONE);
			coverMessageSuggestLayout.setVisibility(View.GONE);
		} else if (!StringUtils.isEmpty(userProfile.coverMessage)) {
			coverMessageText.setText(userProfile.coverMessage);
			TransitionHelper.setVisibility(coverMessageLayout, View.VISIBLE, null);
			coverMessageSuggestLayout.setVisibility(View.GONE);
		} else {
			boolean showMessageSuggest = false;
			if (true == isLoginedUser) {
				showMessageSuggest = getShowMessageSuggest();
			}

			if (true == showMessageSuggest) {
				coverMessageLayout.setVisibility(View.GONE);
				TransitionHelper.setVisibility(coverMessageSuggestLayout, View.VISIBLE, null);
			} else {
				coverMessageLayout.setVisibility(View.GONE);
				coverMessageSuggestLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A position outside the gallery's count is neither saved nor selected, but the layout is
	 * still refreshed.
	 */
	public void selectCoverImage(int position) {
		if (coverImageGallery != null) {
			int count = coverImageGallery.getCount();
			if (position >= 0 && position < count) {
				saveHeaderValuesInActivityExtra(position);
				coverImageGallery.setSelection(position);
			}
		}
		notifyCoverDataSetChanged();
	}

	/**
	 * Moves back to the first cover before telling the adapter to show only the first image.
	 */
	public void setFirstImageOnly(boolean firstImageOnly) {
		selectCoverImage(0);

		if (coverImageAdapter != null) {
			coverImageAdapter.setFirstImageOnly(firstImageOnly);
		}
		notifyCoverDataSetChanged();
	}

	/**
	 * Relays out the list when one is present, then redraws the covers and restores their bitmaps.
	 */
	public void notifyCoverDataSetChanged() {
		RefreshableListView listView = getListView();
		if (listView != null) {
			listView.updateLayout();
		}

		if (coverImageAdapter != null) {
			coverImageAdapter.notifyDataSetChanged();
			coverImageAdapter.restoreBitmap();
		}
	}

	/**
	 * Null statistics reset all four counts to DEFAULT_STAT_VAL; otherwise each count is formatted
	 * by StringUtils.getLimitedInteger.
	 */
	private void populateStatistics(UserStatistics userStatistics) {
		if (userStatistics != null) {
			myPagePhotoCount.setText(StringUtils.getLimitedInteger(userStatistics.postCount));
			myPagePickCount.setText(StringUtils.getLimitedInteger(userStatistics.repickCount));
			myPageFolloweeCount.setText(StringUtils.getLimitedInteger(userStatistics.followingCount));
			myPageFollowerCount.setText(StringUtils.getLimitedInteger(userStatistics.followedCount));
		} else {
			myPagePhotoCount.setText(DEFAULT_STAT_VAL);
			myPagePickCount.setText(DEFAULT_STAT_VAL);
			myPageFolloweeCount.setText(DEFAULT_STAT_VAL);
			myPageFollowerCount.setText(DEFAULT_STAT_VAL);
		}
	}

	/**
	 * checkFollowable blocks repeat taps while a follow request runs. It is reset after the login
	 * prompt and after every result, whether the request succeeded or not.
	 */
	private final View.OnClickListener followButtonListener = new View.OnClickListener() {
		private boolean checkFollowable = true;

		@Override
		public void onClick(View v) {
			if (true == checkFollowable) {
				checkFollowable = false;

				NStatHelper.sendEvent(areaCode, "followbutton");
				if (false == LoginFacade.isLogined()) {
					DialogHelper.showDialog(owner, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
					checkFollowable = true;
				} else {
					PopupAnimationProvider.showFollowUp(owner);

					HandyAsyncTaskRe task = new ErrorAwareAsyncTask(owner, new HandyAsyncCommand() {
						@Override
						public boolean executeExceptionSafely() {
							FollowAPI api = new FollowAPI();
							return api.setFollow(userHash);
						}

						@Override
						public void onResult(boolean result, Exception e) {
							if (result) {
								ToastUx.show(R.string.mypage_follow_ok);
								toggleFollowButton(true);

								// When the follow list is showing, the whole screen is refreshed;
								// otherwise only the header is reloaded.
								if (getCurrentFragment() instanceof FollowFragment) {
									onRefreshByMenu();
								} else {
									loadHeaderValues();
								}
							}
							checkFollowable = true;
						}
					});
					task.execute();
				}
			}
		}
	};

	/**
	 * A confirmation dialog comes first; checkUnfollowable guards only the request, so each tap
	 * still opens a new dialog.
	 */
	private final View.OnClickListener unfollowButtonListener = new View.OnClickListener() {
		private boolean checkUnfollowable = true;

		@Override
		public void onClick(View v) {
			NStatHelper.sendEvent(areaCode, "unfollowrbutton");
			new AlertDialogFragment.Builder(owner, true).setMessage(R.string.confirm_dialog_user_profile_unfollow).setSimpleNegativeButton().setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							unfollow();
						}
					}
			).show();
		}

		private void unfollow() {
			if (true == checkUnfollowable) {
				checkUnfollowable = false;

				PopupAnimationProvider.showFollowDown(owner);

				HandyAsyncTaskRe task = new ErrorAwareAsyncTask(owner, new HandyAsyncCommand() {
					@Override
					public boolean executeExceptionSafely() {
						FollowAPI api = new FollowAPI();
						return api.setUnFollow(userHash);
					}

					@Override
					public void onResult(boolean result, Exception e) {
						if (result) {
							toggleFollowButton(false);
							if (getCurrentFragment() instanceof FollowFragment) {
								onRefreshByMenu();
							} else {
								loadHeaderValues();
							}
						}
						checkUnfollowable = true;
					}
				});
				task.execute();
			}
		}
	};

	/**
	 * Adds or removes the favorite depending on the stored profile's flag; with no profile stored,
	 * only the event is sent.
	 */
	private final View.OnClickListener onClickFavoriteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			NStatHelper.sendEvent(areaCode, "favorite");
			UserProfile userProfile = loadHeaderValuesInActivity();
			if (userProfile != null) {
				if (userProfile.favorite) {
					FavoriteHelper.removeFavorite(owner, userProfile.userHash, FavoriteAPI.FavoriteType.USER, new FavoriteRemoveListener());
				} else {
					FavoriteHelper.addFavorite(owner, userProfile.userHash, FavoriteAPI.FavoriteType.USER, new FavoriteAddListener());
				}
			}
		}
	};

	/**
	 * Updates the button before the request and writes the stored flag on success, and restores
	 * both the button and the flag on failure.
	 */
	private final class FavoriteRemoveListener implements FavoriteHelper.OnRequest {
		@Override
		public void onPrepared() {
			PopupAnimationProvider.showFavoriteDown(owner, favoriteButton);
			toggleFavoriteButton(false);
		}

		@Override
		public void onSuccess() {
			UserProfile userProfile = loadHeaderValuesInActivity();
			if (userProfile != null) {
				userProfile.favorite = false;
			}
		}

		@Override
		public void onFailed(Exception e) {
			toggleFavoriteButton(true);
			UserProfile userProfile = loadHeaderValuesInActivity();
			if (userProfile != null) {
				userProfile.favorite = true;
			}
		}
	}

	/**
	 * Mirror of FavoriteRemoveListener for adding a favorite: the button is selected up front and
	 * deselected again if the request fails.
	 */
	private final class FavoriteAddListener implements FavoriteHelper.OnRequest {
		@Override
		public void onPrepared() {
			PopupAnimationProvider.showFavoriteUp(owner, favoriteButton);
			toggleFavoriteButton(true);
		}

		@Override
		public void onSuccess() {
			UserProfile userProfile = loadHeaderValuesInActivity();
			if (userProfile != null) {
				userProfile.favorite = true;
			}
		}

		@Override
		public void onFailed(Exception e) {
			toggleFavoriteButton(false);
			UserProfile userProfile = loadHeaderValuesInActivity();
			if (userProfile != null) {
				userProfile.favorite = false;
			}
		}
	}

	/**
	 * Makes the button visible each time it is set, so it appears once a profile has loaded.
	 */
	private void toggleFavoriteButton(boolean isSelected) {
		if (favoriteButton != null) {
			TransitionHelper.setVisibility(favoriteButton, View.VISIBLE, null);
			favoriteButton.setSelected(isSelected);
		}
	}

	@Override
	public void saveHeaderValuesInCache() {
		UserProfile userProfile = loadHeaderValuesInActivity();
		saveHeaderValuesInCache(userProfile);
	}

	/**
	 * A null profile is not written to the cache.
	 */
	public void saveHeaderValuesInCache(UserProfile userProfile) {
		if (userProfile != null) {
			UserProfileHelper.saveUserProfileInCache(userProfile);
		}
	}

	@Override
	public void loadHeaderValuesInCache() {
		UserProfile userProfile = loadHeaderValuesInActivity();
		// When the activity already holds a profile no cache task starts, and the latch is
		// counted down right away.
		if (userProfile == null) {
			// On a cache hit the profile is stored and shown, and the listener is notified, before
			// the latch opens. On a miss the latch opens with nothing shown.
			DatabaseAsyncTaskRe dbTask = new DatabaseAsyncTaskRe() {
				private UserProfile userProfile;

				@Override
				protected boolean executeDbWork() {
					userProfile = UserProfileHelper.loadUserProfileInCache(userHash);
					return userProfile != null;
				}

				@Override
				protected void onSucceeded() {
					saveHeaderValuesInActivity(this.userProfile);
					updateData();
					if (onLoadListener != null) {
						onLoadListener.onLoad(this.userProfile);
					}
					latch.countDown();
				}

				@Override
				protected void onFailed() {
					latch.countDown();
				}
			};
			dbTask.execute();
		} else {
			latch.countDown();
		}
	}

	/**
	 * Creates a state object on first use and stores it on the owner, replacing any stored object
	 * of another type. It returns null when the owner is not InstanceStorable, which makes every
	 * save here a no-op and every load return null.
	 */
	private MyHeaderFrameState getMyHeaderFrameState() {
		MyHeaderFrameState myHeaderFrameState = null;
		if (owner instanceof InstanceStorable) {
			InstanceStorable instanceStorable = (InstanceStorable) owner;
			Object obj = instanceStorable.getInstance();
			if (obj instanceof MyHeaderFrameState) {
				myHeaderFrameState = (MyHeaderFrameState) obj;
			} else {
				myHeaderFrameState = new MyHeaderFrameState();
				instanceStorable.setInstance(myHeaderFrameState);
			}
		}
		return myHeaderFrameState;
	}

	/**
	 * Records the cover selection plus the list's first visible position and its top offset.
	 */
	private void saveHeaderValuesInActivityExtra(int coverPosition, int position, int offset) {
		MyHeaderFrameState mhfs = getMyHeaderFrameState();
		if (mhfs != null) {
			mhfs.coverPosition = coverPosition;
			mhfs.position = position;
			mhfs.offset = offset;
		}
	}

	private void saveHeaderValuesInActivityExtra(int coverPosition) {
		MyHeaderFrameState mhfs = getMyHeaderFrameState();
		if (mhfs != null) {
			mhfs.coverPosition = coverPosition;
		}
	}

	private void saveHeaderValuesInActivity(UserProfile userProfile) {
		if (userProfile != null) {
			MyHeaderFrameState mhfs = getMyHeaderFrameState();
			if (mhfs != null) {
				mhfs.userProfile = userProfile;
			}
		}
	}

	private MyHeaderFrameState loadHeaderValuesInActivityWithExtra() {
		return getMyHeaderFrameState();
	}

	/**
	 * Returns null when no state exists or no profile has been loaded yet.
	 */
	private UserProfile loadHeaderValuesInActivity() {
		UserProfile userProfile = null;
		MyHeaderFrameState mhfs = getMyHeaderFrameState();
		if (mhfs != null) {
			userProfile = mhfs.userProfile;
		}
		return userProfile;
	}

	/**
	 * Public access to the profile currently held in the owner's stored state.
	 */
	public UserProfile loadHeaderValuesFromMemory() {
		return loadHeaderValuesInActivity();
	}

	/**
	 * Held by the owner activity: the last loaded profile, the selected cover index, and the list
	 * position and offset saved on a tab click.
	 */
	public static class MyHeaderFrameState {
		public UserProfile userProfile;
		public int coverPosition;
		public int position;
		public int offset;
	}

	/**
	 * Receives the profile from each cache hit and each network load; on a network failure the
	 * value can be null.
	 */
	public interface OnLoadListener {
		public void onLoad(UserProfile userProfile);
	}

	/**
	 * Pixel size of the profile image, used to build the thumbnail URL; it is set in the
	 * constructor.
	 */
	private int profileImageRawSize;
}
