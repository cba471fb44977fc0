/*
 * Runs a user's home screen as six tabs: PHOTO and PICK post lists, each in a list form
 * (PostListFragment) and a grid form (PostGridFragment), plus FOLLOWING and FOLLOWER lists. The
 * static launchers pack user, tab and skin extras into the intent, onCreate reads them, and
 * onInitialize builds the tabs and picks the starting one. A single persisted isThumbnailType flag
 * decides which form photo and pick requests land on. The title toggle flips that flag and swaps
 * to the counterpart tab. Each resume refetches the profile to put a residence country image
 * beside the nick in the title.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.widget.textview.AutoFitTextImageView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.InstanceStorable;
import jp.quatenex.pick.android.activity.setting.SettingActivity;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.fragment.FollowFragment;
import jp.quatenex.pick.android.fragment.PostGridFragment;
import jp.quatenex.pick.android.fragment.PostListFragment;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.frame.FrameTypePreferencesHelper;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;
import jp.quatenex.pick.android.helper.image.CountryImageHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.helper.notice.NoticeVersionBadgeHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.UserInfo;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.model.domain.profile.UserStatistics;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class MyFrameFragmentActivity extends BaseFragmentActivity {
    /**
     * Preference key under which the list-versus-grid choice is read in onCreate and written by
     * the toggle button, so the choice carries over to the next launch.
     */
    public static final String PREF_KEY_OF_MY_THUMBNAIL_TYPE_SHOWN = "myThumbnailTypeShown";
    // User Info
    private UserInfo userInfo;

    // 사용자의 마이홈 정보
    private String homeSkinType;
    /**
     * userProfileUrl and userStatistics are only stored and returned through the public accessors
     * further down; nothing in this class fills them itself.
     */
    private String userProfileUrl;
    private UserStatistics userStatistics;

    // 통계 이벤트 전송 시 사용하는 영역 코드
    private String areaCode = "myp_hdr";
    /**
     * Set in onCreate from LoginFacade for the hash in the intent; true marks the logged-in user's
     * own page, which gates the settings badge check in onResume and keeps areaCode at its
     * own-page value.
     */
    private boolean isLoginedUser = false;

    // 이미지형/ 카드형 버튼 관련.
    public boolean isThumbnailType;
    /**
     * Title toggle whose icon changeImageButton keeps in step with isThumbnailType.
     */
    private ImageView imageBtn;

    // Title에 나라이미지 표시에 필요한 변수들
    private FadeInOnUniqueImageLoadListener countryImageLoadListener;
    /**
     * Country tag list loaded once in onCreate and searched by residence code when the profile
     * arrives.
     */
    private ListContainer<TagCountry> tagCountryListContainer;
    /**
     * Looked up again on every profile load; when the title has no such view, no country image is
     * shown.
     */
    private AutoFitTextImageView titleTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_frame_fragment_activity);
        // The lookup needs the layout set on the line above, or findViewById finds nothing.
        imageBtn = (ImageView) findViewById(R.id.list_or_thumbnail_toggle_btn);

        // Extras are applied once per creation here; the title background and notice display are
        // not repeated in onNewIntent.
        initParameter(getIntent(), savedInstanceState);
        isThumbnailType = FrameTypePreferencesHelper.isThumbnailType(PREF_KEY_OF_MY_THUMBNAIL_TYPE_SHOWN);

        // Reads the user hash and nick from the same extra keys the launchers write; later code
        // dereferences userInfo without a null check, so this call must return a value.
        userInfo = TitleHelper.initLeftTitleAndGetUserInfo(this,
                "userhash", "usernick");

        isLoginedUser = LoginFacade.isLoginedUser(userInfo.userHash);
        // On another user's page, statistics events from this screen are tagged with the
        // other-user area code instead of the own-page one.
        if (!isLoginedUser) {
            areaCode = "usr_hdr";
        }

        countryImageLoadListener = new FadeInOnUniqueImageLoadListener(0, 0);
        tagCountryListContainer = TagHelper.loadCountryList(getResources(), false);
    }

    @Override
    protected void onInitialize() {
        // The tabs must exist before selectFrame can switch to one.
        addFragment();
        int currentPageIndex = getInstanceFragmentIndex();
        // -1 means no stored tab index, so the intent's "tabIdx" is used, falling back to PHOTO
        // (0); selectFrame then turns PHOTO into IMAGE_PHOTO if grid mode is on.
        if (-1 == currentPageIndex) {
            currentPageIndex = TabType.PHOTO.tabIdx;
            Intent intent = getIntent();
            if (intent != null) {
                currentPageIndex = intent.getIntExtra("tabIdx", TabType.PHOTO.tabIdx);
            }
        }
        selectFrame(currentPageIndex);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        int currentPageIdx = getInstanceFragmentIndex();
        // For a new intent the extra wins over the stored index: any non-null intent replaces it,
        // defaulting to PHOTO when it lacks "tabIdx", so the stored index is kept only when the
        // intent is null.
        if (intent != null) {
            currentPageIdx = intent.getIntExtra("tabIdx", TabType.PHOTO.tabIdx);
        }
        // -1 is replaced before selectFrame because getTabTypeFromTabIdx indexes the enum array
        // directly and would throw on it.
        if (-1 == currentPageIdx) {
            currentPageIdx = TabType.PHOTO.tabIdx;
        }

        selectFrame(currentPageIdx);
    }

    @Override
    protected void restore() {
    }

    /**
     * Reads only the intent; a null coverSkinType leaves the title background untouched, and
     * homeSkinType is kept for the post fragments built in addFragment.
     */
    public void initParameter(Intent intent, Bundle savedInstanceState) {
        // 스킨정보를 초기화 한다.
        String coverSkinType = intent.getStringExtra("coverSkinType");
        if (coverSkinType != null) {
            SkinType.CoverSkin type = SkinType.getCoverSkin(coverSkinType);
            TitleHelper.setTitleBackground(this, type.titleBackGroundResId);
        }

        homeSkinType = intent.getStringExtra("homeSkinType");

        boolean checkNotice = intent.getBooleanExtra("checkNotice", false);
        // Only the startActivity overloads put this extra; startActivityWithFlag and
        // startActivityForResult leave it out, so the false default applies for them.
        if (true == checkNotice) {
            LineNotice.showNotices(true, null);
        }
    }

    /**
     * Activity 을 시작한다. 디폴트 탭 : 앨범<br/>
     * [비동기] 등록된 국가가 있을 경우 국가 정보(이미지)를 가져온다.
     */
    public static void startActivity(final Context context, final String userHash, final String userNick,
            final String coverSkinType, final String homeSkinType,
            final boolean checkNotice) {
        // Forwards with PHOTO as the tab and passes checkNotice through.
        startActivity(context, userHash, userNick, TabType.PHOTO, coverSkinType, homeSkinType, checkNotice);
    }

    /**
     * Activity 을 시작한다. 디폴트 탭 : 앨범<br/>
     * [비동기] 등록된 국가가 있을 경우 국가 정보(이미지)를 가져온다.
     */
    public static void startActivity(final Context context, final String userHash, final String userNick,
            final String coverSkinType, final String homeSkinType) {
        // Defaults both the tab (PHOTO) and checkNotice (false).
        startActivity(context, userHash, userNick, TabType.PHOTO, coverSkinType, homeSkinType, false);
    }

    /**
     * Activity 을 원하는 탭으로 시작한다. <br/>
     * [비동기] 등록된 국가가 있을 경우 국가 정보(이미지)를 가져온다.
     */
    public static void startActivity(final Context context, final String userHash, final String userNick,
            final TabType tabType, final String coverSkinType, final String homeSkinType) {
        startActivity(context, userHash, userNick, tabType, coverSkinType, homeSkinType, false);
    }

    /**
     * Activity 을 원하는 탭으로 시작한다. <br/>
     * [비동기] 등록된 국가가 있을 경우 국가 정보(이미지)를 가져온다.
     */
    public static void startActivity(final Context context, final String userHash, final String userNick,
            final TabType tabType, final String coverSkinType, final String homeSkinType, final boolean checkNotice) {

        Intent intent = new Intent(context, MyFrameFragmentActivity.class);

        intent.putExtra("userhash", userHash);
        intent.putExtra("usernick", userNick);
        // tabType must be non-null because its index is read here; that index becomes the starting
        // tab in onInitialize or onNewIntent.
        intent.putExtra("tabIdx", tabType.tabIdx);
        intent.putExtra("coverSkinType", coverSkinType);
        intent.putExtra("homeSkinType", homeSkinType);
        intent.putExtra("checkNotice", checkNotice);

        context.startActivity(intent);
    }

    /**
     * Puts the same extras as startActivity except checkNotice, and adds the caller's Intent flags
     * before launching.
     */
    public static void startActivityWithFlag(final Context context, final String userHash, final String userNick,
            final TabType tabType, final String coverSkinType, final String homeSkinType, final int flags) {

        Intent intent = new Intent(context, MyFrameFragmentActivity.class);
        intent.addFlags(flags);

        intent.putExtra("userhash", userHash);
        intent.putExtra("usernick", userNick);
        intent.putExtra("tabIdx", tabType.tabIdx);
        intent.putExtra("coverSkinType", coverSkinType);
        intent.putExtra("homeSkinType", homeSkinType);

        context.startActivity(intent);
    }

    /**
     * Activity 을 원하는 탭으로 시작한다. <br/>
     * [비동기] 등록된 국가가 있을 경우 국가 정보(이미지)를 가져온다.
     */
    public static void startActivityForResult(final Activity activity, final int requestCode, final String userHash, final String userNick,
            final TabType tabType, final String coverSkinType, final String homeSkinType) {

        Intent intent = new Intent(activity, MyFrameFragmentActivity.class);

        intent.putExtra("userhash", userHash);
        intent.putExtra("usernick", userNick);
        intent.putExtra("tabIdx", tabType.tabIdx);
        intent.putExtra("coverSkinType", coverSkinType);
        intent.putExtra("homeSkinType", homeSkinType);

        // The caller later receives, with this requestCode, the "userProfile" extra that
        // onBackPressed sets.
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 로그인 되어 있는지 확인을하고, 타인 페이지가 아닌 내 페이지일때에 행동한다.
        if (isLoginedUser) {
            // Own page only: the callback shows or hides the new badge on the settings button, and
            // onPause cancels the check.
            NoticeVersionBadgeHelper.check(new NoticeVersionBadgeHelper.OnHasNoticeListener() {
                @Override
                public void onHasNotice(final boolean hasNotice) {
                    TitleHelper.showSettingsNewBadge(MyFrameFragmentActivity.this, hasNotice);
                }
            });
        }
        // The profile is refetched on every resume, so the country image in the title is refreshed
        // each time the screen returns to the foreground.
        loadUsrProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        NoticeVersionBadgeHelper.cancel();
    }

    @Override
    public void onBackPressed() {
        MyHeaderFrame.MyHeaderFrameState hfs = null;
        // getInstance() is consulted only when this activity is an InstanceStorable, and its value
        // is used only if it is header state.
        if (this instanceof InstanceStorable) {
            Object obj = getInstance();
            if (obj instanceof MyHeaderFrame.MyHeaderFrameState) {
                hfs = (MyHeaderFrame.MyHeaderFrameState) obj;
            }
        }

        // With no profile held, no result is set here, so a caller that used
        // startActivityForResult gets whatever result was set before (RESULT_CANCELED by default).
        if (hfs != null && hfs.userProfile != null) {
            Intent data = new Intent();
            data.putExtra("userProfile", hfs.userProfile);
            setResult(RESULT_OK, data);
        }

        // The result is set before handing on so that it is in place when the activity finishes.
        super.onBackPressed();
    }

    /**
     * 탭을 추가한다. ListType 이 사용됨
     */
    private void addFragment() {
        // Tabs are added in the same order as TabType indexes 0 to 5, and selectTab passes those
        // indexes to setCurrentTab, so this order and the enum must change together; each tag is
        // the enum name, which onTabChanged parses back with valueOf.
        Bundle anydoBundle = new Bundle();
        anydoBundle.putInt("selected_frame_idx", 0);
        anydoBundle.putSerializable("listType", ListType.MY_PHOTO);
        anydoBundle.putString("userhash", userInfo.userHash);
        anydoBundle.putString("usernick", userInfo.userNick);
        anydoBundle.putString("homeSkinType", homeSkinType);
        addFragment(TabType.PHOTO.toString(), TabType.PHOTO.toString(), PostListFragment.class, anydoBundle);

        anydoBundle = new Bundle();
        anydoBundle.putInt("selected_frame_idx", 1);
        anydoBundle.putSerializable("listType", ListType.MY_PICK);
        anydoBundle.putString("userhash", userInfo.userHash);
        anydoBundle.putString("usernick", userInfo.userNick);
        anydoBundle.putString("homeSkinType", homeSkinType);
        addFragment(TabType.PICK.toString(), TabType.PICK.toString(), PostListFragment.class, anydoBundle);

        anydoBundle = new Bundle();
        anydoBundle.putInt("selected_frame_idx", 2);
        anydoBundle.putSerializable("listType", ListType.MY_FOLLOWING);
        // The follow tabs get a FollowType and, unlike the post tabs, no homeSkinType.
        anydoBundle.putSerializable("type", FollowFragment.FollowType.FOLLOWING);
        anydoBundle.putString("userhash", userInfo.userHash);
        anydoBundle.putString("usernick", userInfo.userNick);
        addFragment(TabType.FOLLOWING.toString(), TabType.FOLLOWING.toString(), FollowFragment.class, anydoBundle);

        anydoBundle = new Bundle();
        anydoBundle.putInt("selected_frame_idx", 3);
        anydoBundle.putSerializable("listType", ListType.MY_FOLLOWER);
        anydoBundle.putSerializable("type", FollowFragment.FollowType.FOLLOWER);
        anydoBundle.putString("userhash", userInfo.userHash);
        anydoBundle.putString("usernick", userInfo.userNick);
        addFragment(TabType.FOLLOWER.toString(), TabType.FOLLOWER.toString(), FollowFragment.class, anydoBundle);


        anydoBundle = new Bundle();
        // The grid tabs carry the same selected_frame_idx as their list counterparts (0 for photo,
        // 1 for pick), although their tab indexes are 4 and 5.
        anydoBundle.putInt("selected_frame_idx", 0);
        anydoBundle.putSerializable("listType", ListType.MY_IMAGE_PHOTO);
        anydoBundle.putString("userhash", userInfo.userHash);
        anydoBundle.putString("usernick", userInfo.userNick);
        anydoBundle.putString("homeSkinType", homeSkinType);
        addFragment(TabType.IMAGE_PHOTO.toString(), TabType.IMAGE_PHOTO.toString(), PostGridFragment.class, anydoBundle);

        anydoBundle = new Bundle();
        anydoBundle.putInt("selected_frame_idx", 1);
        anydoBundle.putSerializable("listType", ListType.MY_IMAGE_PICK);
        anydoBundle.putString("userhash", userInfo.userHash);
        anydoBundle.putString("usernick", userInfo.userNick);
        anydoBundle.putString("homeSkinType", homeSkinType);
        addFragment(TabType.IMAGE_PICK.toString(), TabType.IMAGE_PICK.toString(), PostGridFragment.class, anydoBundle);
    }

    // // ----------------------------------------------------------------
    // Action
    // //----------------------------------------------------------------
    public void onClickSettingsBtn(View view) {
        // Tagged with areaCode, so the event reads myp_hdr on the user's own page and usr_hdr
        // otherwise.
        NStatHelper.sendEvent(areaCode, "settingbutton");
        SettingActivity.startActivityForResult(this, Base.REQ_CODE_SETTINGS);
    }

    // // ----------------------------------------------------------------
    // Setter / Getter
    // //----------------------------------------------------------------
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public boolean isAvailableUser() {
        // Requires both a user object and a hash that StringUtils.isNotBlank accepts.
        return (userInfo != null && StringUtils.isNotBlank(userInfo.userHash));
    }

    private void displayToggleButton(final TabType tabType) {
        // 사람 리스트만 비활성화.
        if (TabType.FOLLOWING != tabType && TabType.FOLLOWER != tabType) {
            TitleHelper.showListOrThumbnailToggleBtn(this);
            TitleHelper.autoFitTitleText(this);
        } else {
            TitleHelper.hideListOrThumbnailToggleBtn(this);
            TitleHelper.autoFitTitleText(this);
        }
    }

    private void changeImageButton() {
        // Thumbnail icon while grid mode is on, list icon otherwise.
        imageBtn.setImageResource(isThumbnailType ? R.drawable.title_icon_thumbnail : R.drawable.title_icon_list);
    }

    public void onClickListOrThumbnailToggleBtn(View view) {
        // The flag is flipped, persisted, and then the current tab is swapped to its counterpart;
        // for example, on PICK (1) in list mode, a tap sets isThumbnailType true and changeTab
        // selects IMAGE_PICK (5).
        isThumbnailType = !isThumbnailType;
        if (isThumbnailType) {
            NStatHelper.sendEvent(areaCode, "imageview");
        } else {
            NStatHelper.sendEvent(areaCode, "listview");
        }
        // Saved at once so that the next launch opens in the same mode through onCreate.
        FrameTypePreferencesHelper.commitShowType(PREF_KEY_OF_MY_THUMBNAIL_TYPE_SHOWN, isThumbnailType);

        changeTab();
    }

    private void changeTab() {
        // Swaps each post tab with its other form regardless of isThumbnailType; the follow tabs
        // fall to default and stay put, though the icon is still redrawn.
        switch (getCurrentTabType()) {
            case PHOTO:
                selectTab(TabType.IMAGE_PHOTO);
                break;
            case PICK:
                selectTab(TabType.IMAGE_PICK);
                break;
            case IMAGE_PHOTO:
                selectTab(TabType.PHOTO);
                break;
            case IMAGE_PICK:
                selectTab(TabType.PICK);
                break;
            default:
                break;
        }
        changeImageButton();
    }

	private void selectTab(TabType tabType) {
		// The enum's tabIdx is passed straight through as the tab position.
		setCurrentTab(tabType.tabIdx);
    }

	private TabType getCurrentTabType() {
		// Maps the base class's raw position back to a TabType; a position outside 0..5 throws.
		return TabType.getTabTypeFromTabIdx(super.getCurrentTab());
    }

	@Override
	public int getSelectedFrame() {
		// Returns the raw position, so a grid tab reports 4 or 5, not the 0 or 1 given to its
		// fragment as selected_frame_idx.
		return getCurrentTab();
	}

	@Override
	public void selectFrame(int pageIdx) {
		// Throws for indexes outside 0..5, so callers must pass a valid index; callers in this
		// class replace -1 first.
		TabType tabType = TabType.getTabTypeFromTabIdx(pageIdx);

		switch (tabType) {
		case PHOTO:
		case IMAGE_PHOTO:
			// Either photo index lands on the form the current mode asks for; for example,
			// selectFrame(0) with isThumbnailType true selects IMAGE_PHOTO (4), and selectFrame(4)
			// in list mode selects PHOTO (0).
			selectTab(isThumbnailType ? TabType.IMAGE_PHOTO : TabType.PHOTO);
			break;

		case PICK:
		case IMAGE_PICK:
			selectTab(isThumbnailType ? TabType.IMAGE_PICK : TabType.PICK);
			break;

		case FOLLOWING:
			selectTab(TabType.FOLLOWING);
			break;

		case FOLLOWER:
			selectTab(TabType.FOLLOWER);
			break;

		default:
			break;
		}
		changeImageButton();
		// Uses the requested type; since both forms of a pair show the toggle, the visibility
		// matches the tab actually chosen.
		displayToggleButton(tabType);
	}

	@Override
	public void onTabChanged(String tabId) {
		super.onTabChanged(tabId);
		// Tab ids are the enum names set in addFragment; an id that is not a TabType name makes
		// valueOf throw IllegalArgumentException.
		displayToggleButton(TabType.valueOf(tabId));
	}

	/**
	 * Holders for values that other code supplies; this class only stores and returns them.
	 */
	public void setCachedUserStatistics(UserStatistics userStatistics) {
		this.userStatistics = userStatistics;
	}

	public UserStatistics getCachedUserStatistics() {
		return userStatistics;
	}

	public void setUserProfileUrl(String userProfileUrl) {
		this.userProfileUrl = userProfileUrl;
	}

	public String getUserProfileUrl() {
		return userProfileUrl;
	}

	private void loadUsrProfile() {
		// The command's userProfile field carries the API result from executeExceptionSafely to
		// onResult.
		HandyAsyncTaskRe task = new ErrorAwareAsyncTask(this,
				new HandyAsyncCommand() {
					UserProfile userProfile = null;

					@Override
					public boolean executeExceptionSafely() {
						UserProfileAPI api = new UserProfileAPI();
						userProfile = api.getUserProfileInformation(
								userInfo.userHash, true, true);
						// Returns true whenever the API call returns; the else branch in onResult
						// handles the failing case using the exception passed in.
						return true;
					}

					@Override
					public void onResult(boolean result,
							Exception exception) {

						if (result) {
							// Only the detail part of the profile is used here, to place the
							// residence country image in the title.
							setUserCountryImage(userProfile.userProfileDetail);
						} else {
							if (exception != null && exception instanceof InvalidStatusCodeExceptionEx) {

								InvalidStatusCodeExceptionEx ex = (InvalidStatusCodeExceptionEx) exception;
								// Only a deleted or nonexistent user produces a toast; any other
								// error code or exception type is dropped without notice here.
								if (ex.actualCode == ErrorCode.CODE_USER_DELETED.code
										|| (ex.actualCode == ErrorCode.CODE_USER_NOT_EXIST.code)) {
									ToastUx.showExceptionError(ex);
								}
							}
						}
					}
				}, false);
		task.execute();
	}

	private void setUserCountryImage(UserProfileDetail userProfileDetail) {
		int imageWidth;
		int imageHeight;
		String imageUrl;

		// All four conditions must hold: detail present, residence shown, residence set and a
		// positive code; for example, code 0 leaves the title without an image.
		if (userProfileDetail != null
				&& userProfileDetail.showResidence
				&& userProfileDetail.residence != null
				&& userProfileDetail.residence.code > 0) {

			imageUrl = CountryImageHelper.findCountryImageUrl(
					tagCountryListContainer.list,
					userProfileDetail.residence.code);

			// With no URL for the code, the title is left as it is.
			if (!StringUtils.isEmpty(imageUrl)) {

				// 국가 이미지 타입에 따라 이미지의 크기가 다르기 때문에 타입에 따라 알맞는 사이즈로 지정하도록한다.
				if (CountryImageHelper.isBadgeTypeImage(imageUrl)) {
					// Badge 타입 이미지
					imageWidth = getResources().getDimensionPixelSize(
							R.dimen.profile_country_image_badge_width);
					imageHeight = getResources().getDimensionPixelSize(
							R.dimen.profile_country_image_badge_height);
				} else {
					// Rectangle 타입 이미지
					imageWidth = getResources()
							.getDimensionPixelSize(
									R.dimen.profile_country_image_rectangle_width);
					imageHeight = getResources()
							.getDimensionPixelSize(
									R.dimen.profile_country_image_rectangle_height);
				}

				// The nick text is set again before the image is sized and shown, so text and
				// image are updated together.
				titleTextView = TitleHelper.getTitleTextView(this);
				if (titleTextView != null) {

					titleTextView.getTextView().setText(userInfo.userNick);
					titleTextView.setImageSize(imageWidth, imageHeight);
					titleTextView.showImageView();

					// The single listener created in onCreate is reused for every load.
					ImageFactory.loadImageSmall(hashCode(), imageUrl,
							titleTextView.getImageView(),
							countryImageLoadListener);
				}
			}
		}
	}

	public enum TabType {
		/**
		 * Each tabIdx equals its declaration position, which getTabTypeFromTabIdx and the order in
		 * addFragment both rely on.
		 */
		PHOTO(0), PICK(1), FOLLOWING(2), FOLLOWER(3), IMAGE_PHOTO(4), IMAGE_PICK(
				5);
		/** tab index */
		public int tabIdx;

		TabType(int tabIdx) {
			this.tabIdx = tabIdx;
		}

        static TabType getTabTypeFromTabIdx(int tabIdx) {
            TabType[] tabTypes = values();
            // Indexes values() directly, so this works only while tabIdx equals the ordinal; for
            // example, 5 returns IMAGE_PICK, while 6 or -1 throws ArrayIndexOutOfBoundsException.
            return tabTypes[tabIdx];
        }
    }
}
