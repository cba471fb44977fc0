/*
 * Runs the app's main screen: four bottom-bar sections (hot picks, friends, news, my page), each
 * with sub-tabs backed by fragments and a title bar of its own. A click goes through
 * selectFrameOrListTop or selectFrame to selectTab, which maps the index to a TabType, swaps in
 * the variant for the saved view mode, records the section's last sub-tab and hands off to
 * setupGnbAndTab to update the bottom buttons, current fragment and title bar. onResume refreshes
 * the login layout, badges, upload progress and social token state; the resumeFromOthers flag
 * picks a full or a light refresh. Badge updaters, new-post checkers and a move-to-top flag are
 * shared through the bean container, and a static field exposes the live instance.
 */
package jp.quatenex.pick.android.fragmentactivity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.login.Account;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.widget.OnTouchListenerEx;
import jp.quatenex.common.android.widget.PostSourceLayout;
import jp.quatenex.common.android.widget.textview.AutoFitTextImageView;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.activity.MoveTopReserver;
import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.activity.setting.SettingActivity;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.fragment.DmFragment;
import jp.quatenex.pick.android.fragment.FavoriteFragment;
import jp.quatenex.pick.android.fragment.FollowFragment;
import jp.quatenex.pick.android.fragment.NewsFragment;
import jp.quatenex.pick.android.fragment.PostGridFragment;
import jp.quatenex.pick.android.fragment.PostListFragment;
import jp.quatenex.pick.android.fragment.PostListUsersFragment;
import jp.quatenex.pick.android.fragment.TagCountryFragment;
import jp.quatenex.pick.android.fragment.TagHomeFragment;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.activity.ActivityStackManager;
import jp.quatenex.pick.android.helper.cache.CacheChecker;
import jp.quatenex.pick.android.helper.image.CameraImageHelper;
import jp.quatenex.pick.android.helper.image.CountryImageHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.image.ImageActionHelper;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.helper.notice.BadgePolling;
import jp.quatenex.pick.android.helper.notice.BadgeUpdateHelper;
import jp.quatenex.pick.android.helper.notice.NoticeVersionBadgeHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.model.domain.social.LineAuthEx;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.push.C2DMFacade;
import jp.quatenex.pick.android.push.NotificationUtils;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.share.controller.SocialServiceController;
import jp.quatenex.pick.android.share.fragmentactivity.BaseShareFragmentActivity;
import jp.quatenex.pick.android.share.line.LineHelper;
import jp.quatenex.pick.android.share.model.Share;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.sound.SoundProvider;
import jp.quatenex.pick.android.upload.UploadLocalProvider;
import jp.quatenex.pick.android.upload.UploadState;
import jp.quatenex.pick.android.util.PreferencesUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Builds on the share base activity: handler, authManager, socialServiceControllers, disconnect,
 * tryLogin, doLogin and the tab host calls addFragment, getCurrentTab, setCurrentTab and
 * setCurrentTabGnb are all inherited rather than declared here.
 */
public class MainFrameFragmentActivity extends BaseShareFragmentActivity {

    /**
     * Callback that list fragments use to report whether a list type has unseen posts; the two
     * instances below are registered in the bean container under the names "hotNewPostChecker" and
     * "friendNewPostChecker".
     */
    public static interface NewPostChecker {
        void update(ListType listType, boolean update);
    }

    /**
     * Receives the total badge count for the bottom bar; implemented by badgeUpdater and
     * registered by class in updateState on every resume.
     */
    public static interface BottomBadgeUIUpdater {
        void setCounter(int counter);
    }

    /**
     * Receives the news and direct-message counts shown in the news title bar; implemented by
     * newsTabBadgeUpdater and registered by class in initTabNews.
     */
    public static interface TopBadgeUIUpdater {
        void updateNewsBadgeCounter(int newsBadgeCount);
        void updateDmBadgeCounter(int dmBadgeCount);
    }

    /**
     * Touch handling for the My button: the nickname label appears while the finger is down, is
     * hidden again on cancel unless the My section is already current, and a completed click runs
     * the same path as the bottom-bar onClick handler.
     */
    private class MyButtonViewTouchListenerEx extends OnTouchListenerEx.SimpleClickTouchListener {
        public MyButtonViewTouchListenerEx(Context context) {
            super(context, true);
        }

        @Override
        public boolean isSupportSoundEffect(View v) {
            // Returning true for every view lets the base listener play its click sound for the My
            // button.
            return true;
        }

        @Override
        public void onPressed() {
            // Shows the label at press time, before the click completes, so it is visible during
            // the touch even when another section is current.
            nickNameTextView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onRelease() {
        }

        @Override
        public void onCancel() {
            // setupGnbAndTab keeps the label visible whenever My is the current section, so a
            // cancelled press only hides it for the other sections.
            if (currentGnbTabType != GnbTabType.MY) {
                nickNameTextView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick() {
            // Passes null because onClickMyBtn never reads its view argument.
            onClickMyBtn(null);
        }
    }

    /**
     * Every sub-tab across the four sections; tabIdx is the global tab index used with the tab
     * host and in intents, and section matches the SECTION_* constants and GnbTabType.tabIdx. Each
     * tabIdx equals the constant's position in this list, which getTabTypeFromTabIdx depends on.
     */
    public static enum TabType {
        /**
         * Hot-pick section (0): hot and new lists each come in list, grid (IMAGE) and user-view
         * (USER) variants, plus tag and country tabs.
         */
        HOTPICK_HOT(0, 0),
        HOTPICK_NEW(1, 0),
        HOTPICK_IMAGE_HOT(2, 0),
        HOTPICK_IMAGE_NEW(3, 0),
        HOTPICK_USER_HOT(4, 0),
        HOTPICK_USER_NEW(5, 0),
        HOTPICK_TAG(6, 0),
        HOTPICK_COUNTRY(7, 0),

        /**
         * Friends section (1): hot and new in list and grid variants, plus favorites.
         */
        FRIENDS_HOT(8, 1),
        FRIENDS_NEW(9, 1),
        FRIENDS_IMAGE_HOT(10, 1),
        FRIENDS_IMAGE_NEW(11, 1),
        FRIENDS_FAVORITE(12, 1),

        /**
         * News section (2): notices and direct messages.
         */
        NEWS_NEWS(13, 2),
        NEWS_MESSAGE(14, 2),

        /**
         * My section (3): the grid variants of photos and picks sit at the end of the list, after
         * following and followers.
         */
        MY_PHOTO(15, 3),
        MY_PICK(16, 3),
        MY_FOLLOWING(17, 3),
        MY_FOLLOWER(18, 3),
        MY_IMAGE_PHOTO(19, 3),
        MY_IMAGE_PICK(20, 3)
        ;

        public int tabIdx;
        public int section;
        private TabType(int idx, int section) {
            tabIdx = idx;
            this.section = section;
        }

        /**
         * Indexes the values array directly, so a new constant must be appended with a tabIdx
         * equal to its position; any index outside 0..20 throws ArrayIndexOutOfBoundsException,
         * for example an intent carrying 25.
         */
        static TabType getTabTypeFromTabIdx(int index) {
            final TabType[] typeList = TabType.values();
            return typeList[index];
        }
    }

    /**
     * Bottom navigation sections; tabIdx is both the slot in the buttons array and the same number
     * as the section field of the section's TabTypes.
     */
    public static enum GnbTabType {
        HOTPICK(0),
        FRIENDS(1),
        NEWS(2),
        MY(3);

        public int tabIdx;
        private GnbTabType(int idx) {
            tabIdx = idx;
        }

        /**
         * Same positional lookup as TabType, valid for 0..3 only.
         */
        static GnbTabType getGnbTabTypeFromTabIdx(int index) {
            final GnbTabType[] typeList = GnbTabType.values();
            return typeList[index];
        }
    }

    /**
     * Display styles for the hot-pick hot and new lists; the ordinal is what gets stored in
     * preferences.
     */
    public static enum ViewMode {
        USER,//유저
        GRID,//썸네일
        LIST //리스트
        ;

        /**
         * Maps each ordinal to its constant; filled once in the static block below when the enum
         * class is loaded.
         */
        private static final SparseArray<ViewMode> LOOKUP = new SparseArray<ViewMode>();
        static {
            for (final ViewMode value : values()) {
                LOOKUP.append(value.ordinal(), value);
            }
        }

        /**
         * Overloads the generated valueOf(String); an ordinal without an entry falls back to GRID,
         * so a stored value of 7 or -1 reads back as GRID.
         */
        public static ViewMode valueOf(int ordinal) {
            return LOOKUP.get(ordinal, GRID);
        }

        /**
         * The ordinal is the persisted form, so reordering the constants would change the meaning
         * of values already stored in preferences.
         */
        public int getValue() {
            return ordinal();
        }
    }

    /**
     * Also used as the preference group name in every PreferencesUtils call below, so changing it
     * moves where all these settings are stored.
     */
    public static final String TAG = "MainFrameFragmentActivity";

    /**
     * Section numbers; they must stay equal to TabType.section values and to GnbTabType.tabIdx
     * because selectTab and setupGnbAndTab use them interchangeably.
     */
    public static final int SECTION_HOTPICK = 0;
    public static final int SECTION_FRIENDS = 1;
    public static final int SECTION_NEWS = 2;
    public static final int SECTION_MY = 3;

    /**
     * Created in initMember with a listener whose callbacks are empty.
     */
    private CameraImageHelper cameraImageHelper;
    /**
     * Defaults used on first run and by clearThumbnailTypeInfo: hot opens in user view, new in
     * grid view, friends and my pages in thumbnail (grid) view.
     */
    public static final ViewMode DEF_THUMB_TYPE_HOTPICK_HOT = ViewMode.USER;
    public static final ViewMode DEF_THUMB_TYPE_HOTPICK_NEW = ViewMode.GRID;
    public static final boolean DEF_THUMB_TYPE_FRIENDS = true;
    public static final boolean DEF_THUMB_TYPE_MY = true;

    /**
     * Upper bound on displayed badge numbers; larger counts show as this value.
     */
    private static final int BAGDE_MAX_COUNTER = 9999;

    /**
     * Milliseconds the first back press stays armed before a second press is needed again.
     */
    private static final int FINISH_RESET_TIME = 3000;

    /**
     * Categories for statistics events sent from the title bars; updateGnbTabLayout copies the one
     * for the visible section into currentAreaCode.
     */
    private static final String AREA_CODE_HOTPICK = "hpc_hdr";
    private static final String AREA_CODE_FRIENDS = "fds_hdr";
    private static final String AREA_CODE_NEWS = "nws_hdr";
    private static final String AREA_CODE_MY = "myp_hdr";

    /**
     * Shared bean container through which fragments find this activity's updaters, checkers and
     * move-to-top flag.
     */
    private final BeanContainer container = BeanContainerImpl.instance();

    /**
     * Preference keys read and written through the static accessors below, so other screens can
     * set flags that this activity picks up in onCreate or onResume.
     */
    public static final String PREFERENCE_DO_LOGIN = "do_login";
    public static final String PARAM_TAB_IDX = "tabIdx";
    public static final String PARAM_IGNORE_RESET = "ignoreReset";
    public static final String PREFERENCE_CLEAR_SOCIAL_TOKEN = "clear_social_token";
    public static final String PREFERENCE_LAST_LOGIN_HASH = "last_login_hash";
    public static final String PREFERENCE_CHECK_NEW_BADGE = "check_new_badge";
    /**
     * Delay in milliseconds before a scheduled social-state clear runs.
     */
    private static final int CLEAR_SOCIAL_TOKEN_TIME = 1500;

    public static final String PREFERENCE_THUMBNAILTYPE_HOTPICK_HOT = "thumbnailtype_hotpick_hot";
    public static final String PREFERENCE_THUMBNAILTYPE_HOTPICK_NEW = "thumbnailtype_hotpick_new";
    public static final String PREFERENCE_THUMBNAILTYPE_FRIENDS = "thumbnailtype_friends";
    public static final String PREFERENCE_THUMBNAILTYPE_MY = "thumbnailtype_my";

    /**
     * Bundle key for the current tab in saved state; it happens to be the same string as
     * PARAM_TAB_IDX.
     */
    private static final String TAB_IDX_KEY = "tabIdx";

    /**
     * Null until the first updateGnbTabLayout call; the title-bar click handlers pass it as the
     * event category.
     */
    private String currentAreaCode;

    private PostSourceLayout postSourceLayout;
    private ImageView postButton;

    private ImageView searchFriendsButton;

    private TextView totalBadgeText;
    private ImageView newBadgeImageView;
    private ImageView gnbFriendsImage;
    private ProgressBar gnbProgressUpload;

    private View logoutStatusRow;
    private View loginStatusRow;

    private ImageView hotBtnInLogoutStatus;

    /**
     * Bottom-bar buttons indexed by GnbTabType.tabIdx; filled in populateTab and read in
     * setupGnbAndTab.
     */
    private View[] buttons = new View[GnbTabType.values().length];

    /**
     * True makes the next onResume do the full refresh in resumeFromOthers; false selects the
     * lighter resumeFromPick. It is set false before launching internal screens, when the screen
     * turns off in onPause, when the activity stack is non-empty in onStop, and on any activity
     * result; the light path sets it back to true.
     */
    private boolean resumeFromOthers = true;

    private ImageView profileImageView;

    /**
     * Country list loaded once in initMember and searched by residence code when drawing the flag
     * next to the nickname.
     */
    private ListContainer<TagCountry> tagCountryListContainer;
    private FadeInOnUniqueImageLoadListener countryImageLoadListener;

    /**
     * Pixel size of the My button image, passed to the URL builder so the requested thumbnail
     * matches the view.
     */
    private int profileImageRawSize;
    private FadeInOnUniqueImageLoadListener profileImageLoadListner;
    /**
     * Started in updateState while logged in and stopped in onPause or when updateState sees a
     * logged-out user.
     */
    private BadgePolling badgePollingUtil = null;
    private TextView nickNameTextView;

    /**
     * Non-null while a profile load is running; loadUserProfile does nothing while it is set, so
     * at most one load runs at a time, and onResult clears it.
     */
    private HandyAsyncTaskRe profileTask;

    /**
     * Allows a single forced API retry after a failed profile load; once used it stays false for
     * the activity's lifetime.
     */
    private boolean retryLoadUserProfile = true;
    /**
     * Becomes true after the first profile is displayed; from then on every tab change asks for a
     * fresh profile from the API in onTabChanged.
     */
    private boolean loadedUserProfileDatabase = false;

    /**
     * Set by the first back press and reset after FINISH_RESET_TIME; if still true in onDestroy,
     * the application is told it is terminating.
     */
    private boolean readyToFinish = false;

    /**
     * Most recently created instance, exposed statically; onDestroy clears it only if it still
     * points at the instance being destroyed, so an older instance cannot clear a newer one.
     */
    private static MainFrameFragmentActivity mainFragmentActivity = null;

    /**
     * Returns null before the first onCreate and after the current instance is destroyed.
     */
    public static MainFrameFragmentActivity getMainFrameFragmentActivity() {
        return mainFragmentActivity;
    }

    /**
     * Compared with the requested section in setupGnbAndTab to tell a section switch from a
     * sub-tab switch.
     */
    private GnbTabType currentGnbTabType = GnbTabType.HOTPICK; //default value

    /**
     * Bundle keys for the last sub-tab of each section.
     */
    public static final String INSTANCE_SELECTEDTABIDXIN_HOTPICK = "selectedtabidxin_hotpick";
    public static final String INSTANCE_SELECTEDTABIDXIN_FRIENDS = "selectedtabidxin_friends";
    public static final String INSTANCE_SELECTEDTABIDXIN_NEWS = "selectedtabidxin_news";
    public static final String INSTANCE_SELECTEDTABIDXIN_MY = "selectedtabidxin_my";

    /**
     * Last selected tabIdx per section, already remapped to the view-mode variant; selectGnb
     * returns to these when the user switches sections, and they survive recreation through the
     * saved-state keys.
     */
    public int selectedTabIdxInHotpick = TabType.HOTPICK_HOT.tabIdx;
    public int selectedTabIdxInFriends = TabType.FRIENDS_HOT.tabIdx;
    public int selectedTabIdxInNews = TabType.NEWS_NEWS.tabIdx;
    public int selectedTabIdxInMy = TabType.MY_PHOTO.tabIdx;

    /**
     * In-memory view modes, loaded from preferences in the initTab methods and changed by the
     * title-bar toggles together with the stored value.
     */
    public ViewMode thumbnailTypeHotpickHot = DEF_THUMB_TYPE_HOTPICK_HOT;
    public ViewMode thumbnailTypeHotpickNew = DEF_THUMB_TYPE_HOTPICK_NEW;
    public boolean isThumbnailTypeFriends = DEF_THUMB_TYPE_FRIENDS;
    public boolean isThumbnailTypeMy = DEF_THUMB_TYPE_MY;

    /**
     * Writes the defaults to preferences only; the in-memory fields keep their values until the
     * initTab methods read preferences again.
     */
    public void clearThumbnailTypeInfo() {
        PreferencesUtils.setValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_HOTPICK_HOT, DEF_THUMB_TYPE_HOTPICK_HOT.getValue());
        PreferencesUtils.setValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_HOTPICK_NEW, DEF_THUMB_TYPE_HOTPICK_NEW.getValue());
        PreferencesUtils.setValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_FRIENDS, DEF_THUMB_TYPE_FRIENDS);
        PreferencesUtils.setValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_MY, DEF_THUMB_TYPE_MY);
    }

    /**
     * Null until updateGnbTabLayout has shown a section's title bar.
     */
    public ViewGroup getCurrentTitleLayout() {
        return currentTitleLayout;
    }

    public ViewGroup getTitleMy() {
        return titleMy;
    }

    /**
     * Stored in application preferences so it can be set before this activity exists; onCreate
     * reads it, clears it and starts a login.
     */
    public static void setDoLoginWhenOnCreate(boolean doLogin) {
        PreferencesUtils.setValue(PickApplication.getContext(), TAG, PREFERENCE_DO_LOGIN, doLogin);
    }

    public static boolean getDoLoginWhenOnCreate() {
        return PreferencesUtils.getValue(PickApplication.getContext(), TAG, PREFERENCE_DO_LOGIN, false);
    }

    /**
     * Consumed in updateState, which resets it and schedules the clearing of stored social names
     * and connections.
     */
    public static void setClearSocialToken(boolean clear) {
        PreferencesUtils.setValue(PickApplication.getContext(), TAG, PREFERENCE_CLEAR_SOCIAL_TOKEN, clear);
    }

    public static boolean getClearSocialToken() {
        return PreferencesUtils.getValue(PickApplication.getContext(), TAG, PREFERENCE_CLEAR_SOCIAL_TOKEN, false);
    }

    /**
     * User hash of the previous login; updateState compares it with the current user once and
     * clears it, and an empty value means there is nothing to compare.
     */
    public static void setLastLoginHash(String userhash) {
        PreferencesUtils.setValue(PickApplication.getContext(), TAG, PREFERENCE_LAST_LOGIN_HASH, userhash);
    }

    public static String getLastLoginHash() {
        return PreferencesUtils.getValue(PickApplication.getContext(), TAG, PREFERENCE_LAST_LOGIN_HASH, "");
    }

    /**
     * Consumed in resumeFromPick to refresh the settings badge even on a light resume.
     */
    public static void setCheckNewBadge(boolean flag) {
        PreferencesUtils.setValue(PickApplication.getContext(), TAG, PREFERENCE_CHECK_NEW_BADGE, flag);
    }

    public static boolean getCheckNewBadge() {
        return PreferencesUtils.getValue(PickApplication.getContext(), TAG, PREFERENCE_CHECK_NEW_BADGE, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the static instance is set first, initParameter may immediately open
        // another screen, and helpers are built before the duplicate-instance check so fields are
        // never null.
        super.onCreate(savedInstanceState);

        mainFragmentActivity = this;

        Intent intent = getIntent();

        initParameter(intent, savedInstanceState);
        initMember();

        // A duplicate launch finishes at once without setting a layout or recording app start.
        if (true == isActivityMultiInstanced()) {
            finish();
        } else {
            initInstance();

            // The layout must be set before initContentLayout, which looks up its views.
            setContentView(R.layout.main_frame_fragment_activity);
            initContentLayout();

            // The flag is cleared before doLogin so the login is started only once per request.
            if (true == getDoLoginWhenOnCreate()) {
                setDoLoginWhenOnCreate(false);
                doLogin();
            }
        }
    }

    /**
     * Fragments are added before populateTab and selectTab so the tab indices exist when the first
     * tab is chosen.
     */
    @Override
    protected void onInitialize() {
        addFragmentHotpick();
        addFragmentFriends();
        addFragmentNews();
        addFragmentMy();

        populateTab();

        // The default is the last hot-pick tab, which initParameter may have restored from saved
        // state.
        final int startTabIdx = getIntent().getIntExtra(PARAM_TAB_IDX, selectedTabIdxInHotpick);
        // Passing false forces the full selection even when the host already reports this index as
        // current, so the title bar and bottom bar get set up.
        selectTab(startTabIdx, false);
    }

    /**
     * Restores per-section sub-tabs from saved state and, when the intent asks to open a user's
     * page, launches that screen.
     */
    private void initParameter(Intent intent, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            selectedTabIdxInHotpick = savedInstanceState.getInt(INSTANCE_SELECTEDTABIDXIN_HOTPICK, TabType.HOTPICK_HOT.tabIdx);
            selectedTabIdxInFriends = savedInstanceState.getInt(INSTANCE_SELECTEDTABIDXIN_FRIENDS, TabType.FRIENDS_HOT.tabIdx);
            selectedTabIdxInNews = savedInstanceState.getInt(INSTANCE_SELECTEDTABIDXIN_NEWS, TabType.NEWS_NEWS.tabIdx);
            selectedTabIdxInMy = savedInstanceState.getInt(INSTANCE_SELECTEDTABIDXIN_MY, TabType.MY_PHOTO.tabIdx);
        }
        if (intent != null) {
            if (true == intent.getBooleanExtra("startMyFromMain", false)) {
                String userHash = intent.getStringExtra("userhash");
                String userNick = intent.getStringExtra("usernick");
                // The intent's extras are reset before the launch so handling the same intent
                // again, from onNewIntent or recreation, does not reopen the page.
                intent.putExtra("startMyFromMain", false);
                intent.putExtra("userhash", "");
                intent.putExtra("usernick", "");
                MyFrameFragmentActivity.startActivity(this, userHash, userNick, null, null, true);
            }
        }
    }

    /**
     * Creates helpers and listeners that do not need the layout.
     */
    private void initMember() {
        badgePollingUtil = new BadgePolling(this);

        cameraImageHelper = new CameraImageHelper(this, 4, 3);
        cameraImageHelper.setListener(selectListener);

        // Both base flags are turned off here; this activity calls extendAccessTokenIfNeeded
        // itself in updateState and checkInfoReleaseStatusEx in resumeFromOthers.
        extendAccessTokenIfNeededOnResume = false;

        checkInfoReleaseStatusOnResume = false;

        profileImageRawSize = getResources().getDimensionPixelSize(R.dimen.gnb_my_image_size);
        // Placeholder drawables are shown for the My button image until the profile thumbnail
        // loads.
        profileImageLoadListner = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146, R.drawable.gnb_profile_box_42x42_default);
        profileImageLoadListner.setManagedBitmap(false);
        profileImageLoadListner.setManagedAdapterView(false);

        countryImageLoadListener = new FadeInOnUniqueImageLoadListener(0, 0);
        countryImageLoadListener.setManagedBitmap(false);

        // Loaded once; updateUserCountryImage searches this list by residence code.
        tagCountryListContainer = TagHelper.loadCountryList(getResources(), false);
    }

    /**
     * Runs only for the first instance: records app start and clears cached data on a worker
     * thread when the checker decides it is needed.
     */
    private void initInstance() {
        NstatFactory.appStart();

        new CacheChecker(this).executeClearOnThreadIfNeedToClear();
    }

    private void initContentLayout() {
        loginStatusRow = findViewById(R.id.login_status_row);
        logoutStatusRow = findViewById(R.id.logout_status_row);

        postButton = (ImageView) findViewById(R.id.post_btn);

        totalBadgeText = (TextView) findViewById(R.id.total_badge_text);
        // A count of 0 hides the total badge until badgeUpdater reports a count.
        updateBadgeText(totalBadgeText, 0);

        profileImageView = (ImageView) findViewById(R.id.my_btn_image);
        nickNameTextView = (TextView) findViewById(R.id.my_btn_text);

        newBadgeImageView = (ImageView) findViewById(R.id.my_new_badge);
        gnbFriendsImage = (ImageView) findViewById(R.id.gnb_friends_image);
        gnbProgressUpload = (ProgressBar) findViewById(R.id.gnb_progress_upload);

        hotBtnInLogoutStatus = (ImageView) findViewById(R.id.hot_btn_in_logout_status);

        ViewGroup myBtn = (ViewGroup) findViewById(R.id.my_btn);
        myBtn.setOnTouchListener(new MyButtonViewTouchListenerEx(this));

        postSourceLayout = (PostSourceLayout) findViewById(R.id.post_source_layout);
        // Hands the post button to the source layout that toggles the post source selector.
        postSourceLayout.setPostButtonImageView(postButton);

        // One listener for the four post sources, dispatching by view id.
        View.OnClickListener onPostClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                case R.id.post_source_linecamera:
                    onClickSourceLineCameraBtn(v);
                    break;
                case R.id.post_source_camera:
                    onClickSourceCameraBtn(v);
                    break;
                case R.id.post_source_gallery:
                    onClickSourceGalleryBtn(v);
                    break;
                case R.id.post_source_note:
                    onClickSourceNoteBtn(v);
                    break;
                }
            }
        };

        View postLineCamera = findViewById(R.id.post_source_linecamera);
        postLineCamera.setOnClickListener(onPostClickListener);

        View postCamera = findViewById(R.id.post_source_camera);
        postCamera.setOnClickListener(onPostClickListener);

        View postGallery = findViewById(R.id.post_source_gallery);
        postGallery.setOnClickListener(onPostClickListener);

        View postNote = findViewById(R.id.post_source_note);
        postNote.setOnClickListener(onPostClickListener);
    }

    /**
     * Re-runs intent handling for an existing instance; unless PARAM_IGNORE_RESET is set, it
     * switches to the requested tab, defaulting to index 0 (HOTPICK_HOT).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        initParameter(intent, null);

        if (false == intent.getBooleanExtra(PARAM_IGNORE_RESET, false)) {
            final int tabIdx = intent.getIntExtra(PARAM_TAB_IDX, TabType.HOTPICK_HOT.tabIdx);
            // selectFrame returns early when that tab is already current, but the move-to-top
            // reservation below is still made.
            selectFrame(tabIdx);
            // The raw index is used to find the section; the view-mode remap in selectTab stays
            // within a section, so the section is the same either way.
            final TabType tabType = TabType.getTabTypeFromTabIdx(tabIdx);
            switch (tabType.section) {
            case SECTION_FRIENDS:
                // Raises a one-shot flag that a consumer of the registered MoveTopReserver pops
                // later, only for friends tabs.
                moveTopReserver.pushReservation();
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves each section's last sub-tab plus the current tab so the screen comes back where it
        // was.
        outState.putInt(INSTANCE_SELECTEDTABIDXIN_HOTPICK, selectedTabIdxInHotpick);
        outState.putInt(INSTANCE_SELECTEDTABIDXIN_FRIENDS, selectedTabIdxInFriends);
        outState.putInt(INSTANCE_SELECTEDTABIDXIN_NEWS, selectedTabIdxInNews);
        outState.putInt(INSTANCE_SELECTEDTABIDXIN_MY, selectedTabIdxInMy);
        outState.putInt(TAB_IDX_KEY, getCurrentTab());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);

        // Reads the same values initParameter already restored, then reselects the saved tab; a
        // missing key gives index 0, HOTPICK_HOT.
        selectedTabIdxInHotpick = state.getInt(INSTANCE_SELECTEDTABIDXIN_HOTPICK, TabType.HOTPICK_HOT.tabIdx);
        selectedTabIdxInFriends = state.getInt(INSTANCE_SELECTEDTABIDXIN_FRIENDS, TabType.FRIENDS_HOT.tabIdx);
        selectedTabIdxInNews = state.getInt(INSTANCE_SELECTEDTABIDXIN_NEWS, TabType.NEWS_NEWS.tabIdx);
        selectedTabIdxInMy = state.getInt(INSTANCE_SELECTEDTABIDXIN_MY, TabType.MY_PHOTO.tabIdx);

        selectFrame(state.getInt(TAB_IDX_KEY));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStop releases the profile image, so it is reloaded here from the URL kept in the
        // view's tag.
        restoreProfileImage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Background login runs first so the login check below sees its result.
        tryLoginExtend();

        final boolean isLogined = LoginFacade.isLogined();

        updateLayout(isLogined);
        updateState(isLogined);

        // A full refresh follows a return from outside the app; a return from an internal screen
        // takes the light path and re-arms the flag.
        if (true == resumeFromOthers) {
            resumeFromOthers(isLogined);
        } else {
            resumeFromPick(isLogined);
            resumeFromOthers = true;
        }

        // Notice polling runs only while resumed; onPause stops it.
        LineNotice.startNoticePolling();
    }

    /**
     * Full refresh for logged-in users: retries pending uploads, checks the profile info release
     * status and initializes the device user id, then updates the settings badge and shows
     * notices.
     */
    protected void resumeFromOthers(boolean isLogined) {
        if (true == isLogined) {
            UploadLocalProvider ulp = UploadLocalProvider.getInstance();
            ulp.retry();

            SocialHelper.checkInfoReleaseStatusEx(this, null, null);
            LoginFacade.initDeviceUserId();
        }


        updateBadgeSettings(isLogined);

        LineNotice.showNotices(true, null);
    }

    /**
     * Light resume path: refreshes the settings badge only when another screen has asked for it
     * through setCheckNewBadge.
     */
    protected void resumeFromPick(boolean isLogined) {
        if (true == getCheckNewBadge()) {
            setCheckNewBadge(false);
            updateBadgeSettings(isLogined);
        }
    }

    /**
     * Asks asynchronously whether there is an unread notice and shows or hides both the My button
     * dot and the settings dot; when logged out the dots are left as they are. onPause cancels the
     * check.
     */
    private void updateBadgeSettings(final boolean isLogined) {
        if (true == isLogined) {
            NoticeVersionBadgeHelper.check(new NoticeVersionBadgeHelper.OnHasNoticeListener() {
                public void onHasNotice(boolean hasNotice) {
                    final int visibility = (hasNotice ? View.VISIBLE : View.GONE);
                    TransitionHelper.setVisibility(newBadgeImageView, visibility, null);
                    TransitionHelper.setVisibility(settingBadgeMy, visibility, null);
                }
            });
        }
    }

    /**
     * Shared by onResume and updateByGNB: login rows, badge count and upload progress.
     */
    public void updateLayout(boolean isLogined) {
        updateLoginStatusUI(isLogined);

        if (true == isLogined) {
            BadgeUpdateHelper.updateBadgeCount(this);
        }

        updateUploadState(isLogined);
    }

    /**
     * Per-resume state reset: clears the post-writing flag, cancels notifications, closes the post
     * source selector, re-registers this instance's beans, starts or stops badge polling, repairs
     * push registration, and handles social token cleanup.
     */
    private void updateState(boolean isLogined) {
        PreferencesUtils.setValue(this, "BaseConstant", "entered_post_write", false);

        new NotificationUtils(this).cancelNotification();

        if (postSourceLayout != null) {
            postSourceLayout.togglePostSourceSelector(false);
        }

        // Registered on each resume so the container's beans point at this instance's objects.
        container.registerBean(BottomBadgeUIUpdater.class, badgeUpdater);
        container.registerBean(MoveTopReserver.class, moveTopReserver);

        if (true == isLogined) {
            if (badgePollingUtil != null) {
                badgePollingUtil.startBadgePolling();
            }
        } else {
            if (badgePollingUtil != null) {
                badgePollingUtil.stopBadgePolling();
            }
        }

        C2DMFacade facade = new C2DMFacade(this);
        facade.makeupForFault(isLogined);

        // Tracks whether a clear was scheduled, so the token is not extended just before being
        // cleared.
        boolean tokenClearExecuted = false;

        if (true == getClearSocialToken()) {
            setClearSocialToken(false);
            postClearSocialFriend();
            tokenClearExecuted = true;
        }

        // For a logged-in user, a stored previous hash that differs from the current one schedules
        // clearing of the old user's social connections; for example stored "a1" and current "b2"
        // triggers it. The stored hash is emptied first so the comparison happens once.
        if (true == isLogined) {
            final String lastLoginHash = getLastLoginHash();
            if (StringUtils.isEmpty(lastLoginHash) == false) {
                setLastLoginHash("");
                final String currentUserHash = LoginFacade.getUserHash();
                if (lastLoginHash.equals(currentUserHash) == false) {
                    postClearOldLoginSocial();
                    tokenClearExecuted = true;
                }
            }
        }

        if (false == tokenClearExecuted) {
            if (null != authManager) {
                // Any exception from the token extension is discarded so the rest of resume is not
                // interrupted.
                try {
                    authManager.extendAccessTokenIfNeeded();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Removing before posting means repeated calls within the delay collapse into one run after
     * CLEAR_SOCIAL_TOKEN_TIME.
     */
    public void postClearSocialFriend() {
        handler.removeCallbacks(clearSocialFriendRunnable);
        handler.postDelayed(clearSocialFriendRunnable, CLEAR_SOCIAL_TOKEN_TIME);
    }

    /**
     * Schedules the old-login cleanup after CLEAR_SOCIAL_TOKEN_TIME.
     */
    public void postClearOldLoginSocial() {
        handler.removeCallbacks(clearSocialFriendRunnable);
        handler.postDelayed(clearOldLoginSocialRunnable, CLEAR_SOCIAL_TOKEN_TIME);
    }

    /**
     * Blanks the stored social names, resets the friend-open flags to the default for all three
     * services, then disconnects Facebook.
     */
    private final Runnable clearSocialFriendRunnable = new Runnable() {
        @Override
        public void run() {
            SocialHelper.setSocialName(MainFrameFragmentActivity.this, SnsType.FACEBOOK, "");
            SocialHelper.setSocialName(MainFrameFragmentActivity.this, SnsType.TWITTER, "");
            SocialHelper.setSocialName(MainFrameFragmentActivity.this, SnsType.LINE, "");
            SocialHelper.setSocialOpened(MainFrameFragmentActivity.this, SnsType.FACEBOOK, SocialHelper.DEFAULT_FRIEND_OPEN);
            SocialHelper.setSocialOpened(MainFrameFragmentActivity.this, SnsType.TWITTER, SocialHelper.DEFAULT_FRIEND_OPEN);
            SocialHelper.setSocialOpened(MainFrameFragmentActivity.this, SnsType.LINE, SocialHelper.DEFAULT_FRIEND_OPEN);
            disconnect(SocialType.FACEBOOK, false);
        }
    };

    /**
     * Same reset as above; then, if authManager exists, silences the Facebook controller's
     * dialogs, reinitializes the Facebook session and sets disconnectFacebook so
     * onSocialServiceChanged disconnects it once a connected state is reported. Twitter is
     * disconnected directly.
     */
    private final Runnable clearOldLoginSocialRunnable = new Runnable() {
        @Override
        public void run() {
            SocialHelper.setSocialName(MainFrameFragmentActivity.this, SnsType.FACEBOOK, "");
            SocialHelper.setSocialName(MainFrameFragmentActivity.this, SnsType.TWITTER, "");
            SocialHelper.setSocialName(MainFrameFragmentActivity.this, SnsType.LINE, "");
            SocialHelper.setSocialOpened(MainFrameFragmentActivity.this, SnsType.FACEBOOK, SocialHelper.DEFAULT_FRIEND_OPEN);
            SocialHelper.setSocialOpened(MainFrameFragmentActivity.this, SnsType.TWITTER, SocialHelper.DEFAULT_FRIEND_OPEN);
            SocialHelper.setSocialOpened(MainFrameFragmentActivity.this, SnsType.LINE, SocialHelper.DEFAULT_FRIEND_OPEN);
            if (authManager != null) {
                SocialServiceController controller = socialServiceControllers.get(SocialType.FACEBOOK);
                if (controller != null) {
                    controller.enableSuccessDialog(false);
                    controller.enableFailDialog(false);
                }
                authManager.initFaceBook();
                disconnectFacebook = true;
                authManager.onResume();
            }
            disconnect(SocialType.TWITTER, false);
        }
    };

    /**
     * Set by clearOldLoginSocialRunnable; while true, a Facebook service change that reports
     * connected triggers a disconnect.
     */
    private boolean disconnectFacebook = false;

    @Override
    public void onSocialServiceChanged(SocialService socialService) {
        if (true == disconnectFacebook) {
            SocialType socialType = socialService.getSocialType();
            if (SocialType.FACEBOOK == socialType) {
                if (true == SocialHelper.checkConnected(socialService)) {
                    disconnect(SocialType.FACEBOOK, false);
                }
            }
        }
    }

    @Override
    public void onShareChanged(Share share) {
    }

    @Override
    protected void onPause() {
        // A screen turned off while paused marks the next resume as light, so waking the device
        // does not run the full refresh.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            if (powerManager.isScreenOn() == false) {
                resumeFromOthers = false;
            }
        }

        // Polling stops whenever the screen leaves the foreground; updateState restarts it on
        // resume if logged in.
        if (badgePollingUtil != null) {
            badgePollingUtil.stopBadgePolling();
        }

        NoticeVersionBadgeHelper.cancel();
        LineNotice.stopNoticePolling();

        super.onPause();
    }

    @Override
    protected void onStop() {
        // A non-empty activity stack means the user moved into another screen of the app, so the
        // next resume is treated as light.
        ActivityStackManager actStackManager = container.getBean(ActivityStackManager.class);
        if (actStackManager.getStackSize() > 0) {
            resumeFromOthers = false;
        }
        // Releases the small bitmaps held by the profile and flag images; onStart reloads the
        // profile image and the next profile load redraws the flag.
        ImageFactory.releaseSmall(profileImageView);
        ImageFactory.releaseSmall(titleTextView.getImageView());
        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        // Paired with addUpdataDataListener in updateUploadState, which runs again on the next
        // logged-in resume.
        ulp.removeUpdateDataListener(updateStateListener);
        super.onStop();
    }

    @Override
    protected void restore() {
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points at this instance.
        if (this == mainFragmentActivity) {
            mainFragmentActivity = null;
        }

        // True only when the activity is closing through the double back press.
        if (true == readyToFinish) {
            PickApplication.getPickApplication().terminated(true, this);
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // A visible post source selector is closed first and consumes the press.
        if (postSourceLayout != null && postSourceLayout.getVisibility() != View.GONE) {
            postSourceLayout.togglePostSourceSelector(false);
            return;
        }

        // Double-press to exit: a press at 0 ms shows the toast and arms the flag, a press at 2000
        // ms exits, while a press at 3500 ms finds the flag reset and shows the toast again.
        if (false == readyToFinish) {
            ToastUx.show(R.string.finish_toast);
            readyToFinish = true;
            handler.postDelayed(readyToFinishReset, FINISH_RESET_TIME);
        } else {

            // The pending reset is removed so readyToFinish stays true for onDestroy's termination
            // check.
            handler.removeCallbacks(readyToFinishReset);

            NStatHelper.sendEvent("bas", "exitbutton");
            super.onBackPressed();
        }
    }

    /**
     * Each queued upload counts as 100 progress units on the bar, so per-item progress values are
     * treated as 0..100; with 3 items the bar max is 300.
     */
    final int COUNT_PER_UPLOAD_ITEM = 100;
    /**
     * Progress totals shared by updateStateListener and updateUploadProgress.
     */
    int uploadTotalCount = 0;
    int uploadCompleteCount = 0;
    int uploadProgressingCount = 0;

    /**
     * Live upload events from the provider: added shows the bar, begin and failed swap the bar's
     * drawable, completed banks 100 units, progress updates the running item's share, and flushed
     * resets the counters and hides the bar.
     */
    private UploadLocalProvider.UpdateStateListener updateStateListener = new UploadLocalProvider.UpdateStateListener() {
        @Override
        public void updateState(UploadState uploadState) {
            updateUploadProgress(uploadState);
        }

        @Override
        public void added(int asynctaskHashcode) {
            gnbFriendsImage.setImageResource(R.drawable.selector_gnb_btn_friends_progress);
            TransitionHelper.setVisibility(gnbProgressUpload, View.VISIBLE, null);
        }

        @Override
        public void deleted(int asynctaskHashcode) {
        }

        @Override
        public void flushed() {
            uploadTotalCount = 0;
            uploadCompleteCount = 0;
            uploadProgressingCount = 0;
            gnbFriendsImage.setImageResource(R.drawable.selector_gnb_btn_friends);
            TransitionHelper.setVisibility(gnbProgressUpload, View.GONE, null);
        }

        @Override
        public void begin(int asynctaskHashcode) {
            setGnbProgressDrawable(R.drawable.layer_upload_progressbar_gnb);
        }

        @Override
        public void completed(int asynctaskHashcode) {
            // The bar is not redrawn here; the banked units show on the next progress or drawable
            // change.
            uploadCompleteCount += COUNT_PER_UPLOAD_ITEM;
            uploadProgressingCount = 0;
        }

        @Override
        public void failed(int asynctaskHashcode) {
            setGnbProgressDrawable(R.drawable.layer_upload_progressbar_gnb_error);
        }

        @Override
        public void progress(int asynctaskHashcode, int progress) {
            uploadProgressingCount = progress;
            // Example: one upload finished (100) and the next at 40 gives a bar value of 140.
            gnbProgressUpload.setProgress(uploadCompleteCount + uploadProgressingCount);
        }

        @Override
        public void notifyMessage(int asynctaskHashcode, String message) {
        }
    };

    /**
     * Only for logged-in users: subscribes to live updates (removed in onStop) and asks for the
     * current state so the bar is correct right away; results that are not an UploadState are
     * ignored.
     */
    private void updateUploadState(boolean isLogined) {
        if (true == isLogined) {
            UploadLocalProvider ulp = UploadLocalProvider.getInstance();
            ulp.addUpdataDataListener(updateStateListener);
            ulp.getUploadState(new UploadLocalProvider.GetResultListener() {
                @Override
                public void result(Object object) {
                    if (object instanceof UploadState) {
                          updateUploadProgress((UploadState) object);
                    }
                }
            });
        }
    }

    /**
     * Recomputes the bar from the full state list: an empty list hides it; otherwise the max is
     * items × 100, finished items add their progress to the completed total, and the last running
     * or failed item in the list sets the running share.
     */
    private void updateUploadProgress(UploadState uploadState) {
        final List<UploadState.State> stateList = uploadState.getStateList();
        final int restCount = stateList.size();
        if (restCount == 0) {
            // With no remaining items the friends icon returns to its plain form and the bar is
            // hidden.
            gnbFriendsImage.setImageResource(R.drawable.selector_gnb_btn_friends);
            TransitionHelper.setVisibility(gnbProgressUpload, View.GONE, null);
        } else {
            gnbFriendsImage.setImageResource(R.drawable.selector_gnb_btn_friends_progress);
            TransitionHelper.setVisibility(gnbProgressUpload, View.VISIBLE, null);
            // Example: 3 items give a max of 300; if one is finished at 100 and one running at 30,
            // the bar shows 130.
            uploadTotalCount = restCount * COUNT_PER_UPLOAD_ITEM;
            uploadCompleteCount = 0;
            // The normal drawable is set first so the error drawable appears only when the list
            // contains a failed item.
            setGnbProgressDrawable(R.drawable.layer_upload_progressbar_gnb);
            for (UploadState.State state : stateList) {
                // 2: completed, 3: running, 4: failed
                switch (state.getState()) {
                case 2:
                    uploadCompleteCount += state.getProgress();
                    break;
                case 4:
                    setGnbProgressDrawable(R.drawable.layer_upload_progressbar_gnb_error);
                    uploadProgressingCount = state.getProgress();
                    break;
                case 3:
                    uploadProgressingCount = state.getProgress();
                    break;
                }
            }
            gnbProgressUpload.setMax(uploadTotalCount);
            gnbProgressUpload.setProgress(uploadCompleteCount + uploadProgressingCount);
        }
    }

    /**
     * Copies the bar's current drawing rectangle onto the new drawable so it draws at the same
     * size.
     */
    private void setGnbProgressDrawable(int drawableId) {
        Rect bounds = new Rect();
        gnbProgressUpload.getDrawingRect(bounds);
        Drawable progressDrawable = getResources().getDrawable(drawableId);
        progressDrawable.setBounds(bounds);
        // ProgressBar ignores a setProgress call with an unchanged value, so setting 1 first makes
        // the following call a real change and the bar redraws with the new drawable.
        gnbProgressUpload.setProgress(1);
        gnbProgressUpload.setProgressDrawable(progressDrawable);
        gnbProgressUpload.setProgress(uploadCompleteCount + uploadProgressingCount);
    }

    /**
     * True only when this activity is not the root of its task and was started by an intent with
     * an action; onCreate then finishes it instead of creating a second main screen.
     */
    public boolean isActivityMultiInstanced() {
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            final String intentAction = intent.getAction();
            if (intentAction != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Disarms the double back press after FINISH_RESET_TIME.
     */
    private Runnable readyToFinishReset = new Runnable() {
        @Override
        public void run() {
            readyToFinish = false;
        }
    };

    /**
     * Loads the persisted account and attempts a background login only when it is valid.
     */
    private void tryLoginExtend() {
        // 백그라운드 로그인을 시도한다.
        PersistentLoginAccount loginAccount = new PersistentLoginAccount(this);
        loginAccount.load();
        if (loginAccount.isValid()) {
            tryLogin();
        }
    }

    /**
     * Maps a reported list type to the hot-pick title's new-post dots: any hot variant drives dot
     * 0, any new variant drives dot 1; my-page containers and other list types change nothing.
     * INVISIBLE keeps the dot's layout space.
     */
    private final NewPostChecker newPostCheckerHotNew = new NewPostChecker() {

        @Override
        public void update(ListType listType, boolean update) {
            if (false == listType.isMyContainer()) {
                switch (listType) {
                case ALL_HOT_PICK:
                case ALL_IMAGE_HOT_PICK:
                case ALL_USER_HOT_PICK:
                    TransitionHelper.setVisibility(checkNewImagesHotpickTab[0], (update ? View.VISIBLE : View.INVISIBLE), null);
                    break;
                case ALL_NEW_PICK:
                case ALL_IMAGE_NEW_PICK:
                case ALL_USER_NEW_PICK:
                    TransitionHelper.setVisibility(checkNewImagesHotpickTab[1], (update ? View.VISIBLE : View.INVISIBLE), null);
                    break;
                }
            }
        }

    };

    /**
     * Friends version: hot and grid-hot drive dot 0, new and grid-new drive dot 1, set directly
     * without a transition.
     */
    private final NewPostChecker newPostCheckerFriends = new NewPostChecker() {

        @Override
        public void update(ListType listType, boolean update) {
            if (false == listType.isMyContainer()) {
                switch (listType) {
                case FRIENDS_HOT_PICK:
                case FRIENDS_IMAGE_HOT_PICK:
                    checkNewImagesFriendsTab[0].setVisibility(update ? View.VISIBLE : View.INVISIBLE);
                    break;
                case FRIENDS_NEW_PICK:
                case FRIENDS_IMAGE_NEW_PICK:
                    checkNewImagesFriendsTab[1].setVisibility(update ? View.VISIBLE : View.INVISIBLE);
                    break;
                }
            }
        }
    };

    /**
     * Writes the news and direct-message counts to their title-bar badges through the same capping
     * and hiding as the total badge.
     */
    private final TopBadgeUIUpdater newsTabBadgeUpdater = new TopBadgeUIUpdater() {

        @Override
        public void updateNewsBadgeCounter(int newsBadgeCount) {
            updateBadgeText(newsBadgeText, newsBadgeCount);
        }

        @Override
        public void updateDmBadgeCounter(int dmBadgeCount) {
            updateBadgeText(dmBadgeText, dmBadgeCount);
        }

    };

    /**
     * Listener for cameraImageHelper; both callbacks are empty.
     */
    private final CameraImageHelper.SelectListener selectListener = new CameraImageHelper.SelectListener() {

        @Override
        public void onSelected(Uri imageUri) {
        }

        @Override
        public void onCancel() {
        }
    };

    /**
     * Receives results that ImageActionHelper decodes in onActivityResult: shots from the in-app
     * camera go straight to the post screen, while device camera and album picks go through
     * cropping first.
     */
    ImageActionHelper.OnImageActionListener onActionListener = new ImageActionHelper.OnImageActionListener() {

        // Remembers whether the current crop started from an album pick, so a cancelled crop can
        // return to the album.
        boolean cropFromChooseAlbum = false;

        public void onEndTakeLineCamera(boolean resultOk, String path) {
            if (resultOk) {
                commit(path);
            }
        }

        public void onEndEditLineCamera(boolean resultOk, String path) {
            if (resultOk) {
                commit(path);
            }
        }

        public void onEndCropEditLineCamera(boolean resultOk, String path) {
            if (resultOk) {
                commit(path);
            }
        }

        public void onEndTakeCamera(boolean resultOk, String path) {
            if (resultOk) {
                cropFromChooseAlbum = false;
                crop(path);
            }
        }

        public void onEndChooseAlbum(boolean resultOk, String path) {
            if (resultOk) {
                cropFromChooseAlbum = true;
                crop(path);
            }
        }

        // A successful crop opens the post screen; a cancelled crop reopens the album only if the
        // image came from it, so camera → crop → cancel simply ends. The flag is cleared in every
        // case.
        public void onEndCropImage(boolean resultOk, String path) {
            if (resultOk) {
                commit(path);
            } else if (cropFromChooseAlbum) {
                chooseAlbum();
            }
            cropFromChooseAlbum = false;
        }

        @Override
        public void onEndChooseStamp(boolean resultOk) {
            // do nothing
        }

        // An empty or null path is ignored and no crop is started.
        private void crop(String path) {
            if (!TextUtils.isEmpty(path)) {
                ImageActionHelper.cropImage(MainFrameFragmentActivity.this, path, false);
            }
        }

        // An empty or null path is ignored and no post screen is opened.
        private void commit(String path) {
            if (!TextUtils.isEmpty(path)) {
                PostCommitActivity.startActivity(MainFrameFragmentActivity.this, PostCommitActivity.PostMode.IMAGE, path);
            }
        }
    };

    /**
     * Registered in updateState so other components can pop the reservation made in onNewIntent.
     */
    private final MoveTopReserver moveTopReserver = new MoveTopReserverImpl();

    /**
     * One-shot flag: popReservation returns true once after any number of pushes, then false until
     * the next push.
     */
    private static class MoveTopReserverImpl implements MoveTopReserver {

        boolean reserved = false;

        @Override
        public void pushReservation() {
            reserved = true;
        }

        @Override
        public boolean popReservation() {
            if (reserved) {
                reserved = false;
                return true;
            }
            return false;
        }
    }

    /**
     * Adds the hot-pick fragments; the tag and the tab id are both the TabType name, and the
     * "listType" argument tells the fragment which list to show. Across the four addFragment
     * methods twenty-one fragments are added in TabType declaration order, so the n-th one added
     * corresponds to tabIdx n.
     */
    private void addFragmentHotpick() {
        Bundle argsHotHot = new Bundle();
        argsHotHot.putSerializable("listType", ListType.ALL_HOT_PICK);
        addFragment(
            TabType.HOTPICK_HOT.toString(), //WARNING tag name should be unique.
            TabType.HOTPICK_HOT.toString(),
            PostListFragment.class,
            argsHotHot
            );
        Bundle argsHotNew = new Bundle();
        argsHotNew.putSerializable("listType", ListType.ALL_NEW_PICK);
        addFragment(
            TabType.HOTPICK_NEW.toString(), //WARNING tag name should be unique.
            TabType.HOTPICK_NEW.toString(),
            PostListFragment.class,
            argsHotNew
            );
        Bundle argsHotImage = new Bundle();
        argsHotImage.putSerializable("listType", ListType.ALL_IMAGE_HOT_PICK);
        addFragment(
            TabType.HOTPICK_IMAGE_HOT.toString(), //WARNING tag name should be unique.
            TabType.HOTPICK_IMAGE_HOT.toString(),
            PostGridFragment.class,
            argsHotImage
            );
        Bundle argsNewImage = new Bundle();
        argsNewImage.putSerializable("listType", ListType.ALL_IMAGE_NEW_PICK);
        addFragment(
            TabType.HOTPICK_IMAGE_NEW.toString(), //WARNING tag name should be unique.
            TabType.HOTPICK_IMAGE_NEW.toString(),
            PostGridFragment.class,
            argsNewImage
            );
        Bundle argsHotUser = new Bundle();
        argsHotUser.putSerializable("listType", ListType.ALL_USER_HOT_PICK);
        addFragment(
            TabType.HOTPICK_USER_HOT.toString(), //WARNING tag name should be unique.
            TabType.HOTPICK_USER_HOT.toString(),
            PostListUsersFragment.class,
            argsHotUser
            );
        Bundle argsNewUser = new Bundle();
        argsNewUser.putSerializable("listType", ListType.ALL_USER_NEW_PICK);
        addFragment(
            TabType.HOTPICK_USER_NEW.toString(), //WARNING tag name should be unique.
            TabType.HOTPICK_USER_NEW.toString(),
            PostListUsersFragment.class,
            argsNewUser
            );
        // The tag and country tabs follow the same unique-tag rule as the lists above.
        Bundle bundleTag = new Bundle();
        bundleTag.putSerializable("listType", ListType.ALL_TAG_PICK);
        addFragment(
            TabType.HOTPICK_TAG.toString(),
            TabType.HOTPICK_TAG.toString(),
            TagHomeFragment.class,
            bundleTag
            );
        Bundle bundleCountry = new Bundle();
        bundleCountry.putSerializable("listType", ListType.ALL_COUNTRY_PICK);
        addFragment(
            TabType.HOTPICK_COUNTRY.toString(),
            TabType.HOTPICK_COUNTRY.toString(),
            TagCountryFragment.class,
            bundleCountry
            );
    }

    /**
     * Adds the friends fragments for tabIdx 8 to 12.
     */
    private void addFragmentFriends() {
        Bundle argsHot = new Bundle();
        argsHot.putSerializable("listType", ListType.FRIENDS_HOT_PICK);
        addFragment(
            TabType.FRIENDS_HOT.toString(), //WARNING tag name should be unique.
            TabType.FRIENDS_HOT.toString(),
            PostListFragment.class,
            argsHot
            );
        Bundle argsNew = new Bundle();
        argsNew.putSerializable("listType", ListType.FRIENDS_NEW_PICK);
        addFragment(
            TabType.FRIENDS_NEW.toString(), //WARNING tag name should be unique.
            TabType.FRIENDS_NEW.toString(),
            PostListFragment.class,
            argsNew
            );
        Bundle argsHotImage = new Bundle();
        argsHotImage.putSerializable("listType", ListType.FRIENDS_IMAGE_HOT_PICK);
        addFragment(
            TabType.FRIENDS_IMAGE_HOT.toString(), //WARNING tag name should be unique.
            TabType.FRIENDS_IMAGE_HOT.toString(),
            PostGridFragment.class,
            argsHotImage
            );
        Bundle argsNewImage = new Bundle();
        argsNewImage.putSerializable("listType", ListType.FRIENDS_IMAGE_NEW_PICK);
        addFragment(
            TabType.FRIENDS_IMAGE_NEW.toString(), //WARNING tag name should be unique.
            TabType.FRIENDS_IMAGE_NEW.toString(),
            PostGridFragment.class,
            argsNewImage
            );
        // The favorites tab receives an empty bundle, with no list type.
        Bundle argsFavorite = new Bundle();
        addFragment(
            TabType.FRIENDS_FAVORITE.toString(), //WARNING tag name should be unique.
            TabType.FRIENDS_FAVORITE.toString(),
            FavoriteFragment.class,
            argsFavorite
            );
    }

    /**
     * Adds the news and direct-message fragments for tabIdx 13 and 14, both with empty bundles.
     */
    private void addFragmentNews() {
        Bundle argsNews = new Bundle();
        addFragment(
            TabType.NEWS_NEWS.toString(), //WARNING tag name should be unique.
            TabType.NEWS_NEWS.toString(),
            NewsFragment.class,
            argsNews
            );
        Bundle argsDM = new Bundle();
        addFragment(
            TabType.NEWS_MESSAGE.toString(), //WARNING tag name should be unique.
            TabType.NEWS_MESSAGE.toString(),
            DmFragment.class,
            argsDM
            );
    }

    /**
     * Adds the my-page fragments for tabIdx 15 to 20; "selected_frame_idx" runs 0..3 for the list
     * tabs and repeats 0 and 1 for the two grid tabs, so each grid tab shares an index with its
     * list counterpart.
     */
    private void addFragmentMy() {
        Bundle argsMyPhoto = new Bundle();
        argsMyPhoto.putSerializable("listType", ListType.MY_PHOTO);
        argsMyPhoto.putInt("selected_frame_idx", 0);
        addFragment(
            TabType.MY_PHOTO.toString(), //WARNING tag name should be unique.
            TabType.MY_PHOTO.toString(),
            PostListFragment.class,
            argsMyPhoto
            );
        Bundle argsMyPick = new Bundle();
        argsMyPick.putSerializable("listType", ListType.MY_PICK);
        argsMyPick.putInt("selected_frame_idx", 1);
        addFragment(
            TabType.MY_PICK.toString(), //WARNING tag name should be unique.
            TabType.MY_PICK.toString(),
            PostListFragment.class,
            argsMyPick
            );
        Bundle argsMyFollowing = new Bundle();
        argsMyFollowing.putSerializable("listType", ListType.MY_FOLLOWING);
        // Following and followers use the same fragment class, told apart by the "type" argument.
        argsMyFollowing.putSerializable("type", FollowFragment.FollowType.FOLLOWING);
        argsMyFollowing.putInt("selected_frame_idx", 2);
        addFragment(
            TabType.MY_FOLLOWING.toString(), // WARNING tag name should be unique.
            TabType.MY_FOLLOWING.toString(),
            FollowFragment.class,
            argsMyFollowing
            );

        Bundle argsMyFollower = new Bundle();
        argsMyFollower.putSerializable("listType", ListType.MY_FOLLOWER);
        argsMyFollower.putSerializable("type", FollowFragment.FollowType.FOLLOWER);
        argsMyFollower.putInt("selected_frame_idx", 3);
        addFragment(
            TabType.MY_FOLLOWER.toString(), // WARNING tag name should be unique.
            TabType.MY_FOLLOWER.toString(),
            FollowFragment.class,
            argsMyFollower
            );

        Bundle argsMyImagePhoto = new Bundle();
        argsMyImagePhoto.putSerializable("listType", ListType.MY_IMAGE_PHOTO);
        argsMyImagePhoto.putInt("selected_frame_idx", 0);
        addFragment(
            TabType.MY_IMAGE_PHOTO.toString(), //WARNING tag name should be unique.
            TabType.MY_IMAGE_PHOTO.toString(),
            PostGridFragment.class,
            argsMyImagePhoto
            );

        Bundle argsMyImagePick = new Bundle();
        argsMyImagePick.putSerializable("listType", ListType.MY_IMAGE_PICK);
        argsMyImagePick.putInt("selected_frame_idx", 1);
        addFragment(
            TabType.MY_IMAGE_PICK.toString(), //WARNING tag name should be unique.
            TabType.MY_IMAGE_PICK.toString(),
            PostGridFragment.class,
            argsMyImagePick
            );
    }

    /**
     * Wires each section's title bar, then stores the bottom-bar buttons in GnbTabType order: hot,
     * feed (friends), news, my.
     */
    private void populateTab() {
        initTabHotpick();
        initTabFriends();
        initTabNews();
        initTabMy();

        buttons[0] = findViewById(R.id.hot_btn);
        buttons[1] = findViewById(R.id.feed_btn);
        buttons[2] = findViewById(R.id.news_btn);
        buttons[3] = findViewById(R.id.my_btn);
    }

    private ViewGroup titleHotpick;

    /**
     * Hot-pick title buttons in order hot, new, tag, country; dots 0 and 1 are driven by
     * newPostCheckerHotNew, dots 2 and 3 by the tooltip triggers at the end of initTabHotpick.
     */
    private View[] buttonsHotpickTab = new View[4];
    private View[] checkNewImagesHotpickTab = new View[4];
    private ImageView thumbToggleBtnHotpick;

    /**
     * Registers the hot-pick new-post checker, loads both view modes, and wires the title bar, the
     * view-mode toggle, the four sub-tab buttons and the tooltip dots.
     */
    private void initTabHotpick() {
        container.registerBean("hotNewPostChecker", newPostCheckerHotNew);

        // Stored ordinals are converted back to ViewMode; an unknown ordinal falls back to GRID.
        final int hotViewModeOrdinal = PreferencesUtils.getValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_HOTPICK_HOT, DEF_THUMB_TYPE_HOTPICK_HOT.getValue());
        thumbnailTypeHotpickHot = ViewMode.valueOf(hotViewModeOrdinal);
        final int newViewModeOrdinal = PreferencesUtils.getValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_HOTPICK_NEW, DEF_THUMB_TYPE_HOTPICK_NEW.getValue());
        thumbnailTypeHotpickNew = ViewMode.valueOf(newViewModeOrdinal);

        titleHotpick = (ViewGroup) findViewById(R.id.title_tab_hotpick);
        titleHotpick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the title bar scrolls the current fragment's list to the top.
                TitleHelper.selectTopCurrentFragmentList(MainFrameFragmentActivity.this);
            }
        });

        buttonsHotpickTab[0] = titleHotpick.findViewById(R.id.hotpick_tab1);
        buttonsHotpickTab[1] = titleHotpick.findViewById(R.id.hotpick_tab2);
        buttonsHotpickTab[2] = titleHotpick.findViewById(R.id.hotpick_tab3);
        buttonsHotpickTab[3] = titleHotpick.findViewById(R.id.hotpick_tab4);
        checkNewImagesHotpickTab[0] = titleHotpick.findViewById(R.id.hotpick_check_new1);
        checkNewImagesHotpickTab[1] = titleHotpick.findViewById(R.id.hotpick_check_new2);
        checkNewImagesHotpickTab[2] = titleHotpick.findViewById(R.id.hotpick_check_new3);
        checkNewImagesHotpickTab[3] = titleHotpick.findViewById(R.id.hotpick_check_new4);

        thumbToggleBtnHotpick = (ImageView) titleHotpick.findViewById(R.id.list_or_thumbnail_toggle_btn);
        thumbToggleBtnHotpick.setVisibility(View.VISIBLE);
        // Cycles the view mode of the current hot-pick list: hot goes list → user → grid → list,
        // new goes list ↔ grid. Example: on HOTPICK_HOT a tap sets USER, shows the user-view icon,
        // stores ordinal 0 and switches to HOTPICK_USER_HOT. Any other current tab, including tag
        // and country, leaves everything unchanged.
        thumbToggleBtnHotpick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int tabIdx = getCurrentTab();
                final TabType tabType = TabType.getTabTypeFromTabIdx(tabIdx);
                String pageType = null;
                int imageResId = -1;
                int changedTabIdx = -1;
                switch (tabType) {
                case HOTPICK_USER_HOT:
                    pageType = "gridview";
                    imageResId = R.drawable.title_icon_thumbnail;
                    changedTabIdx = TabType.HOTPICK_IMAGE_HOT.tabIdx;
                    thumbnailTypeHotpickHot = ViewMode.GRID;
                    break;
                case HOTPICK_IMAGE_HOT:
                    pageType = "listview";
                    imageResId = R.drawable.title_icon_list;
                    changedTabIdx = TabType.HOTPICK_HOT.tabIdx;
                    thumbnailTypeHotpickHot = ViewMode.LIST;
                    break;
                case HOTPICK_HOT:
                    pageType = "userview";
                    imageResId = R.drawable.title_icon_userview;
                    changedTabIdx = TabType.HOTPICK_USER_HOT.tabIdx;
                    thumbnailTypeHotpickHot = ViewMode.USER;
                    break;
                case HOTPICK_IMAGE_NEW:
                    pageType = "listview";
                    imageResId = R.drawable.title_icon_list;
                    changedTabIdx = TabType.HOTPICK_NEW.tabIdx;
                    thumbnailTypeHotpickNew = ViewMode.LIST;
                    break;
                case HOTPICK_NEW:
                    pageType = "gridview";
                    imageResId = R.drawable.title_icon_thumbnail;
                    changedTabIdx = TabType.HOTPICK_IMAGE_NEW.tabIdx;
                    thumbnailTypeHotpickNew = ViewMode.GRID;
                    break;
                default:
                    return;
                }
                // Persists the mode that was just changed, choosing the key by hot or new family.
                switch (tabType) {
                case HOTPICK_USER_HOT:
                case HOTPICK_IMAGE_HOT:
                case HOTPICK_HOT:
                    PreferencesUtils.setValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_HOTPICK_HOT, thumbnailTypeHotpickHot.getValue());
                    break;
                case HOTPICK_IMAGE_NEW:
                case HOTPICK_NEW:
                case HOTPICK_USER_NEW:
                    PreferencesUtils.setValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_HOTPICK_NEW, thumbnailTypeHotpickNew.getValue());
                    break;
                }
                NStatHelper.sendEvent(currentAreaCode, pageType);
                thumbToggleBtnHotpick.setImageResource(imageResId);
                // The mode field is updated before this call because selectTab remaps HOTPICK_HOT
                // and HOTPICK_NEW by the current mode; with a stale USER mode, selecting
                // HOTPICK_HOT would be remapped to HOTPICK_USER_HOT.
                selectFrame(changedTabIdx);
            }
        });

        // The hot button opens the hot variant for the current mode; tapping it while that variant
        // is already shown scrolls to the top instead.
        buttonsHotpickTab[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "hot");
                switch (thumbnailTypeHotpickHot) {
                    case USER:
                        selectFrameOrListTop(TabType.HOTPICK_USER_HOT.tabIdx);
                        break;
                    case GRID:
                        selectFrameOrListTop(TabType.HOTPICK_IMAGE_HOT.tabIdx);
                        break;
                    case LIST:
                        selectFrameOrListTop(TabType.HOTPICK_HOT.tabIdx);
                        break;
                }
            }
        });
        buttonsHotpickTab[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "new");
                switch (thumbnailTypeHotpickNew) {
                case USER:
                    selectFrameOrListTop(TabType.HOTPICK_USER_NEW.tabIdx);
                    break;
                case GRID:
                    selectFrameOrListTop(TabType.HOTPICK_IMAGE_NEW.tabIdx);
                    break;
                case LIST:
                    selectFrameOrListTop(TabType.HOTPICK_NEW.tabIdx);
                    break;
                }
            }
        });
        // The tag button also hides its new dot for good once tapped.
        buttonsHotpickTab[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "tag");
                selectFrameOrListTop(TabType.HOTPICK_TAG.tabIdx);
                // new badge remove
                TransitionHelper.setVisibility(checkNewImagesHotpickTab[2], View.GONE, null);
            }
        });
        buttonsHotpickTab[3].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "country");
                selectFrameOrListTop(TabType.HOTPICK_COUNTRY.tabIdx);
                // new badge remove
                TransitionHelper.setVisibility(checkNewImagesHotpickTab[3], View.GONE, null);
            }
        });
        // Each tooltip trigger returns whether its "new" dot should be shown for the tag or
        // country tab.
        boolean showToolTip = false;
        ToolTipHelper toolTipHelper = ToolTipHelper.getInstance();
        showToolTip = toolTipHelper.triggerToolTip(ToolTipHelper.ToolTipType.NEW_TAGHOME);
        if (showToolTip) {
            TransitionHelper.setVisibility(checkNewImagesHotpickTab[2], View.VISIBLE, null);
        }
        showToolTip = toolTipHelper.triggerToolTip(ToolTipHelper.ToolTipType.NEW_COUNTRY);
        if (showToolTip) {
            TransitionHelper.setVisibility(checkNewImagesHotpickTab[3], View.VISIBLE, null);
        }
    }

    private ViewGroup titleFriends;

    /**
     * Friends title buttons: hot, new, favorites; only hot and new have new-post dots.
     */
    private View[] buttonsFriendsTab = new View[3];
    private View[] checkNewImagesFriendsTab = new View[2];
    private ImageView thumbToggleBtnFriends;

    /**
     * Registers the friends new-post checker, loads the thumbnail flag and wires the title bar,
     * search button, toggle and sub-tab buttons.
     */
    private void initTabFriends() {
        container.registerBean("friendNewPostChecker", newPostCheckerFriends);

        isThumbnailTypeFriends = PreferencesUtils.getValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_FRIENDS, DEF_THUMB_TYPE_FRIENDS);

        titleFriends = (ViewGroup) findViewById(R.id.title_tab_friends);
        titleFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitleHelper.selectTopCurrentFragmentList(MainFrameFragmentActivity.this);
            }
        });

        buttonsFriendsTab[0] = titleFriends.findViewById(R.id.friends_tab1);
        buttonsFriendsTab[1] = titleFriends.findViewById(R.id.friends_tab2);
        buttonsFriendsTab[2] = titleFriends.findViewById(R.id.friends_tab3);

        checkNewImagesFriendsTab[0] = titleFriends.findViewById(R.id.friends_check_new1);
        checkNewImagesFriendsTab[1] = titleFriends.findViewById(R.id.friends_check_new2);

        searchFriendsButton = (ImageView) titleFriends.findViewById(R.id.search_friends);
        searchFriendsButton.setVisibility(View.VISIBLE);

        thumbToggleBtnFriends = (ImageView) titleFriends.findViewById(R.id.list_or_thumbnail_toggle_btn);
        thumbToggleBtnFriends.setVisibility(View.VISIBLE);
        // Flips the stored preference rather than the field, then stores it. The frame changes
        // only when a hot or new variant is showing; on favorites only the icon and the preference
        // change, and the next hot or new selection picks up the new mode through
        // getTypeApplyThumbnailType.
        thumbToggleBtnFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isThumbnailTypeFriends = !PreferencesUtils.getValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_FRIENDS, DEF_THUMB_TYPE_FRIENDS);
                PreferencesUtils.setValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_FRIENDS, isThumbnailTypeFriends);
                if (isThumbnailTypeFriends) {
                    NStatHelper.sendEvent(currentAreaCode, "imageview");
                    thumbToggleBtnFriends.setImageResource(R.drawable.title_icon_thumbnail);
                    final int tabIdx = getCurrentTab();
                    final TabType tabType = TabType.getTabTypeFromTabIdx(tabIdx);
                    switch (tabType) {
                    case FRIENDS_HOT:
                        selectFrame(TabType.FRIENDS_IMAGE_HOT.tabIdx);
                        break;
                    case FRIENDS_NEW:
                        selectFrame(TabType.FRIENDS_IMAGE_NEW.tabIdx);
                        break;
                    }
                } else {
                    NStatHelper.sendEvent(currentAreaCode, "listview");
                    thumbToggleBtnFriends.setImageResource(R.drawable.title_icon_list);
                    final int tabIdx = getCurrentTab();
                    final TabType tabType = TabType.getTabTypeFromTabIdx(tabIdx);
                    switch (tabType) {
                    case FRIENDS_IMAGE_HOT:
                        selectFrame(TabType.FRIENDS_HOT.tabIdx);
                        break;
                    case FRIENDS_IMAGE_NEW:
                        selectFrame(TabType.FRIENDS_NEW.tabIdx);
                        break;
                    }
                }
            }
        });

        buttonsFriendsTab[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "hot");
                // Chooses the grid or list variant of the hot list from the current flag.
                if (true == isThumbnailTypeFriends) {
                    selectFrameOrListTop(TabType.FRIENDS_IMAGE_HOT.tabIdx);
                } else {
                    selectFrameOrListTop(TabType.FRIENDS_HOT.tabIdx);
                }
            }
        });
        buttonsFriendsTab[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "new");
                if (true == isThumbnailTypeFriends) {
                    selectFrameOrListTop(TabType.FRIENDS_IMAGE_NEW.tabIdx);
                } else {
                    selectFrameOrListTop(TabType.FRIENDS_NEW.tabIdx);
                }
            }
        });
        buttonsFriendsTab[2].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "favorite");
                selectFrameOrListTop(TabType.FRIENDS_FAVORITE.tabIdx);
            }
        });
    }

    private ViewGroup titleNews;

    /**
     * The array's runtime type is Button[], so the views found for news_tab1 and news_tab2 must be
     * Buttons or the store throws ArrayStoreException.
     */
    private View[] buttonsNewsTab = new Button[2];
    private TextView newsBadgeText;
    private TextView dmBadgeText;

    /**
     * Registers the news badge updater, wires the title bar and both sub-tab buttons, and starts
     * both badges at 0, which hides them.
     */
    private void initTabNews() {
        container.registerBean(TopBadgeUIUpdater.class, newsTabBadgeUpdater);

        titleNews = (ViewGroup) findViewById(R.id.title_tab_news);
        titleNews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitleHelper.selectTopCurrentFragmentList(MainFrameFragmentActivity.this);
            }
        });

        buttonsNewsTab[0] = titleNews.findViewById(R.id.news_tab1);
        buttonsNewsTab[1] = titleNews.findViewById(R.id.news_tab2);

        newsBadgeText = (TextView) titleNews.findViewById(R.id.news_badge_text);
        dmBadgeText = (TextView) titleNews.findViewById(R.id.dm_badge_text);

        newsTabBadgeUpdater.updateNewsBadgeCounter(0);
        newsTabBadgeUpdater.updateDmBadgeCounter(0);

        buttonsNewsTab[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "newsbutton");
                selectFrameOrListTop(TabType.NEWS_NEWS.tabIdx);
            }
        });
        buttonsNewsTab[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent(currentAreaCode, "dmbutton");
                selectFrameOrListTop(TabType.NEWS_MESSAGE.tabIdx);
            }
        });
    }

    /**
     * My-page title bar; it has no sub-tab buttons here, only the settings button, settings dot,
     * nickname title and view toggle.
     */
    private ViewGroup titleMy;
    private ImageView thumbToggleBtnMy;

    private AutoFitTextImageView titleTextView;
    private View settingBtnMy;
    private ImageView settingBadgeMy;

    /**
     * Loads the my-page thumbnail flag, shows the cached nickname in the title, and wires the
     * settings button and the toggle.
     */
    private void initTabMy() {
        isThumbnailTypeMy = PreferencesUtils.getValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_MY, DEF_THUMB_TYPE_MY);

        titleMy = (ViewGroup) findViewById(R.id.title_tab_my);
        titleMy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TitleHelper.selectTopCurrentFragmentList(MainFrameFragmentActivity.this);
            }
        });

        // The title view also hosts the country flag drawn by updateUserCountryImage and released
        // in onStop.
        titleTextView = TitleHelper.getTitleTextView(this);
        titleTextView.getTextView().setText(UserProfileHelper.getUserNick());

        settingBtnMy = titleMy.findViewById(R.id.settings_btn);
        settingBtnMy.setVisibility(View.VISIBLE);

        settingBadgeMy = (ImageView) titleMy.findViewById(R.id.settings_new_badge);

        thumbToggleBtnMy = (ImageView) titleMy.findViewById(R.id.list_or_thumbnail_toggle_btn);
        thumbToggleBtnMy.setVisibility(View.VISIBLE);
        // Same toggle pattern as friends, switching between the photo and pick list and grid
        // variants; on following or followers only the icon and preference change.
        thumbToggleBtnMy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isThumbnailTypeMy = !PreferencesUtils.getValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_MY, DEF_THUMB_TYPE_MY);
                PreferencesUtils.setValue(getApplicationContext(), TAG, PREFERENCE_THUMBNAILTYPE_MY, isThumbnailTypeMy);
                if (isThumbnailTypeMy) {
                    NStatHelper.sendEvent(currentAreaCode, "imageview");
                    thumbToggleBtnMy.setImageResource(R.drawable.title_icon_thumbnail);
                    final int tabIdx = getCurrentTab();
                    final TabType tabType = TabType.getTabTypeFromTabIdx(tabIdx);
                    switch (tabType) {
                    case MY_PHOTO:
                        selectFrame(TabType.MY_IMAGE_PHOTO.tabIdx);
                        break;
                    case MY_PICK:
                        selectFrame(TabType.MY_IMAGE_PICK.tabIdx);
                        break;
                    }
                } else {
                    NStatHelper.sendEvent(currentAreaCode, "listview");
                    thumbToggleBtnMy.setImageResource(R.drawable.title_icon_list);
                    final int tabIdx = getCurrentTab();
                    final TabType tabType = TabType.getTabTypeFromTabIdx(tabIdx);
                    switch (tabType) {
                    case MY_IMAGE_PHOTO:
                        selectFrame(TabType.MY_PHOTO.tabIdx);
                        break;
                    case MY_IMAGE_PICK:
                        selectFrame(TabType.MY_PICK.tabIdx);
                        break;
                    }
                }
            }
        });
    }

    private ViewGroup currentTitleLayout = null;

    /**
     * Hides all four title bars and shows the one for the section, sets the statistics area code
     * and current title layout, and sets the toggle icon from the section's view mode before
     * marking the selected sub-tab.
     */
    public void updateGnbTabLayout(GnbTabType gnbTabType, TabType tabType) {
        titleHotpick.setVisibility(View.GONE);
        titleFriends.setVisibility(View.GONE);
        titleNews.setVisibility(View.GONE);
        titleMy.setVisibility(View.GONE);
        switch (gnbTabType) {
        case HOTPICK:
            currentAreaCode = AREA_CODE_HOTPICK;
            titleHotpick.setVisibility(View.VISIBLE);
            currentTitleLayout = titleHotpick;
            // Only the hot and new families get a toggle icon; for tag and country the icon is
            // left as is and updateTabLayout hides the toggle.
            if (tabType == TabType.HOTPICK_USER_HOT || tabType == TabType.HOTPICK_IMAGE_HOT || tabType == TabType.HOTPICK_HOT) {
                switch (thumbnailTypeHotpickHot) {
                case USER:
                    thumbToggleBtnHotpick.setImageResource(R.drawable.title_icon_userview);
                    break;
                case GRID:
                    thumbToggleBtnHotpick.setImageResource(R.drawable.title_icon_thumbnail);
                    break;
                case LIST:
                    thumbToggleBtnHotpick.setImageResource(R.drawable.title_icon_list);
                    break;
                }
            } else if (tabType == TabType.HOTPICK_USER_NEW || tabType == TabType.HOTPICK_IMAGE_NEW || tabType == TabType.HOTPICK_NEW) {
                switch (thumbnailTypeHotpickNew) {
                case USER:
                    thumbToggleBtnHotpick.setImageResource(R.drawable.title_icon_userview);
                    break;
                case GRID:
                    thumbToggleBtnHotpick.setImageResource(R.drawable.title_icon_thumbnail);
                    break;
                case LIST:
                    thumbToggleBtnHotpick.setImageResource(R.drawable.title_icon_list);
                    break;
                }
            }
            break;
        case FRIENDS:
            currentAreaCode = AREA_CODE_FRIENDS;
            titleFriends.setVisibility(View.VISIBLE);
            currentTitleLayout = titleFriends;
            if (isThumbnailTypeFriends) {
                thumbToggleBtnFriends.setImageResource(R.drawable.title_icon_thumbnail);
            } else {
                thumbToggleBtnFriends.setImageResource(R.drawable.title_icon_list);
            }
            break;
        case NEWS:
            currentAreaCode = AREA_CODE_NEWS;
            titleNews.setVisibility(View.VISIBLE);
            currentTitleLayout = titleNews;
            break;
        case MY:
            currentAreaCode = AREA_CODE_MY;
            titleMy.setVisibility(View.VISIBLE);
            currentTitleLayout = titleMy;
            if (isThumbnailTypeMy) {
                thumbToggleBtnMy.setImageResource(R.drawable.title_icon_thumbnail);
            } else {
                thumbToggleBtnMy.setImageResource(R.drawable.title_icon_list);
            }
            break;
        }
        updateTabLayout(tabType);
    }

    /**
     * Marks the selected sub-tab button and shows the view toggle only where a list has
     * alternative views; tag, country, favorites, following and followers hide it. My-page tabs
     * have no button array here, so only the toggle changes.
     */
    private void updateTabLayout(TabType tabType) {
        switch (tabType) {
        case HOTPICK_USER_HOT:
            toggleTabSelectMark(buttonsHotpickTab, buttonsHotpickTab[0]);
            TransitionHelper.setVisibility(thumbToggleBtnHotpick, View.VISIBLE, null);
            break;
        case HOTPICK_IMAGE_HOT:
            toggleTabSelectMark(buttonsHotpickTab, buttonsHotpickTab[0]);
            TransitionHelper.setVisibility(thumbToggleBtnHotpick, View.VISIBLE, null);
            break;
        case HOTPICK_HOT:
            toggleTabSelectMark(buttonsHotpickTab, buttonsHotpickTab[0]);
            TransitionHelper.setVisibility(thumbToggleBtnHotpick, View.VISIBLE, null);
            break;
        case HOTPICK_IMAGE_NEW:
            toggleTabSelectMark(buttonsHotpickTab, buttonsHotpickTab[1]);
            TransitionHelper.setVisibility(thumbToggleBtnHotpick, View.VISIBLE, null);
            break;
        case HOTPICK_NEW:
            toggleTabSelectMark(buttonsHotpickTab, buttonsHotpickTab[1]);
            TransitionHelper.setVisibility(thumbToggleBtnHotpick, View.VISIBLE, null);
            break;
        case HOTPICK_USER_NEW:
            toggleTabSelectMark(buttonsHotpickTab, buttonsHotpickTab[1]);
            TransitionHelper.setVisibility(thumbToggleBtnHotpick, View.VISIBLE, null);
            break;
        case FRIENDS_HOT:
            toggleTabSelectMark(buttonsFriendsTab, buttonsFriendsTab[0]);
            TransitionHelper.setVisibility(searchFriendsButton, View.VISIBLE, null);
            TransitionHelper.setVisibility(thumbToggleBtnFriends, View.VISIBLE, null);
            break;
        case FRIENDS_NEW:
            toggleTabSelectMark(buttonsFriendsTab, buttonsFriendsTab[1]);
            TransitionHelper.setVisibility(searchFriendsButton, View.VISIBLE, null);
            TransitionHelper.setVisibility(thumbToggleBtnFriends, View.VISIBLE, null);
            break;
        case FRIENDS_IMAGE_HOT:
            toggleTabSelectMark(buttonsFriendsTab, buttonsFriendsTab[0]);
            TransitionHelper.setVisibility(searchFriendsButton, View.VISIBLE, null);
            TransitionHelper.setVisibility(thumbToggleBtnFriends, View.VISIBLE, null);
            break;
        case FRIENDS_IMAGE_NEW:
            toggleTabSelectMark(buttonsFriendsTab, buttonsFriendsTab[1]);
            TransitionHelper.setVisibility(searchFriendsButton, View.VISIBLE, null);
            TransitionHelper.setVisibility(thumbToggleBtnFriends, View.VISIBLE, null);
            break;
        case MY_PHOTO:
            TransitionHelper.setVisibility(thumbToggleBtnMy, View.VISIBLE, null);
            break;
        case MY_PICK:
            TransitionHelper.setVisibility(thumbToggleBtnMy, View.VISIBLE, null);
            break;
        case MY_IMAGE_PHOTO:
            TransitionHelper.setVisibility(thumbToggleBtnMy, View.VISIBLE, null);
            break;
        case MY_IMAGE_PICK:
            TransitionHelper.setVisibility(thumbToggleBtnMy, View.VISIBLE, null);
            break;
        case HOTPICK_TAG:
            toggleTabSelectMark(buttonsHotpickTab, buttonsHotpickTab[2]);
            TransitionHelper.setVisibility(thumbToggleBtnHotpick, View.GONE, null);
            break;
        case HOTPICK_COUNTRY:
            toggleTabSelectMark(buttonsHotpickTab, buttonsHotpickTab[3]);
            TransitionHelper.setVisibility(thumbToggleBtnHotpick, View.GONE, null);
            break;
        case FRIENDS_FAVORITE:
            toggleTabSelectMark(buttonsFriendsTab, buttonsFriendsTab[2]);
            TransitionHelper.setVisibility(searchFriendsButton, View.VISIBLE, null);
            TransitionHelper.setVisibility(thumbToggleBtnFriends, View.GONE, null);
            break;
        case NEWS_NEWS:
            toggleTabSelectMark(buttonsNewsTab, buttonsNewsTab[0]);
            break;
        case NEWS_MESSAGE:
            toggleTabSelectMark(buttonsNewsTab, buttonsNewsTab[1]);
            break;
        case MY_FOLLOWING:
            TransitionHelper.setVisibility(thumbToggleBtnMy, View.GONE, null);
            break;
        case MY_FOLLOWER:
            TransitionHelper.setVisibility(thumbToggleBtnMy, View.GONE, null);
            break;
        }
    }

    /**
     * Clears the selected state of every button in the group, then selects the given one.
     */
    private void toggleTabSelectMark(View[] buttons, View button) {
        for (View v : buttons) {
            v.setSelected(false);
        }
        button.setSelected(true);
    }

    /**
     * Replaces a base list tab with the variant for the saved view mode, staying within the same
     * section. Example: FRIENDS_HOT with the thumbnail flag on becomes FRIENDS_IMAGE_HOT;
     * HOTPICK_HOT in LIST mode stays as it is. Only the base list tabs are remapped; a grid or
     * user variant passed in comes back unchanged even if the mode differs.
     */
    public TabType getTypeApplyThumbnailType(TabType tabType) {
        TabType newTabType = tabType;
        switch (tabType) {
        case HOTPICK_HOT:
            switch (thumbnailTypeHotpickHot) {
            case USER:
                newTabType = TabType.HOTPICK_USER_HOT;
                break;
            case GRID:
                newTabType = TabType.HOTPICK_IMAGE_HOT;
                break;
            }
            break;
        case HOTPICK_NEW:
            switch (thumbnailTypeHotpickNew) {
            case USER:
                newTabType = TabType.HOTPICK_USER_NEW;
                break;
            case GRID:
                newTabType = TabType.HOTPICK_IMAGE_NEW;
                break;
            }
            break;
        case FRIENDS_HOT:
            if (true == isThumbnailTypeFriends) {
                newTabType = TabType.FRIENDS_IMAGE_HOT;
            }
            break;
        case FRIENDS_NEW:
            if (true == isThumbnailTypeFriends) {
                newTabType = TabType.FRIENDS_IMAGE_NEW;
            }
            break;
        case MY_PHOTO:
            if (true == isThumbnailTypeMy) {
                newTabType = TabType.MY_IMAGE_PHOTO;
            }
            break;
        case MY_PICK:
            if (true == isThumbnailTypeMy) {
                newTabType = TabType.MY_IMAGE_PICK;
            }
            break;
        }
        return newTabType;
    }

    /**
     * Reports the host's current tab index as the selected frame.
     */
    @Override
    public int getSelectedFrame() {
        return getCurrentTab();
    }

    /**
     * A second tap on the current sub-tab scrolls its list to the top instead of reselecting it;
     * the comparison uses the index before any view-mode remap.
     */
    public void selectFrameOrListTop(int tabIdx) {
        final int oldTab = getCurrentTab();
        if (oldTab == tabIdx) {
            TitleHelper.selectTopCurrentFragmentList(this);
        } else {
            selectFrame(tabIdx);
        }
    }

    /**
     * Reselecting the current tab does nothing.
     */
    @Override
    public void selectFrame(int tab) {
        selectTab(tab, true);
    }

    /**
     * With the flag set, an index equal to the current tab returns early; otherwise the index is
     * remapped by view mode, recorded as its section's last sub-tab, and applied through
     * setupGnbAndTab.
     */
    public void selectTab(int tabIdx, boolean ignoreIfAlreadySelected) {
        if (true == ignoreIfAlreadySelected) {
            if (tabIdx == getCurrentTab()) {
                return;
            }
        }

        // HOTPICK is the fallback section, although every TabType section is 0..3 and matched by
        // one of the cases below.
        GnbTabType gnbTabType = GnbTabType.HOTPICK;
        TabType tabType = TabType.getTabTypeFromTabIdx(tabIdx);
        tabType = getTypeApplyThumbnailType(tabType);
        switch (tabType.section) {
        case SECTION_HOTPICK:
            selectedTabIdxInHotpick = tabType.tabIdx;
            gnbTabType = GnbTabType.HOTPICK;
            break;
        case SECTION_FRIENDS:
            selectedTabIdxInFriends = tabType.tabIdx;
            gnbTabType = GnbTabType.FRIENDS;
            break;
        case SECTION_NEWS:
            selectedTabIdxInNews = tabType.tabIdx;
            gnbTabType = GnbTabType.NEWS;
            break;
        case SECTION_MY:
            selectedTabIdxInMy = tabType.tabIdx;
            gnbTabType = GnbTabType.MY;
            break;
        }

        setupGnbAndTab(gnbTabType, tabType);
    }

    /**
     * Returns to the section's last sub-tab; the my page instead resets to photos in the current
     * view mode, so with the thumbnail flag on it opens MY_IMAGE_PHOTO (19) whatever was last
     * shown there.
     */
    public void selectGnb(GnbTabType gnbTabType) {
        int tabIdx = TabType.HOTPICK_HOT.tabIdx;
        switch (gnbTabType) {
        case HOTPICK:
            tabIdx = selectedTabIdxInHotpick;
            break;
        case FRIENDS:
            tabIdx = selectedTabIdxInFriends;
            break;
        case NEWS:
            tabIdx = selectedTabIdxInNews;
            break;
        case MY:
            if (true == isThumbnailTypeMy) {
                selectedTabIdxInMy = TabType.MY_IMAGE_PHOTO.tabIdx;
            } else {
                selectedTabIdxInMy = TabType.MY_PHOTO.tabIdx;
            }
            tabIdx = selectedTabIdxInMy;
            break;
        }

        TabType tabType = TabType.getTabTypeFromTabIdx(tabIdx);
        tabType = getTypeApplyThumbnailType(tabType);

        setupGnbAndTab(gnbTabType, tabType);
    }

    /**
     * Applies a selection: detects a section change, updates the selected state of the logout-row
     * hot button and the bottom buttons, shows the nickname only for the my page, switches the
     * fragment, refreshes the title bar and closes the post source selector.
     */
    private void setupGnbAndTab(GnbTabType gnbTabType, TabType tabType) {

        boolean selectedByGnb = false;
        if (currentGnbTabType != gnbTabType) {
            selectedByGnb = true;
        }
        currentGnbTabType = gnbTabType;

        if (hotBtnInLogoutStatus != null) {
            hotBtnInLogoutStatus.setSelected((gnbTabType == GnbTabType.HOTPICK));
        }

        for (int idx = 0; idx < buttons.length; ++idx) {
            View v = buttons[idx];
            if (v != null) {
                v.setSelected(gnbTabType.tabIdx == idx);
            }
        }

        if (nickNameTextView != null) {
            // The my button is the last slot, index 3, matching GnbTabType.MY.tabIdx.
            final int myBtnIdx = buttons.length - 1;
            nickNameTextView.setVisibility((gnbTabType.tabIdx == myBtnIdx) ? View.VISIBLE : View.GONE);
        }

        // A section switch goes through setCurrentTabGnb and a switch within the section through
        // setCurrentTab.
        if (true == selectedByGnb) {
            setCurrentTabGnb(tabType.tabIdx);
        } else {
            setCurrentTab(tabType.tabIdx);
        }

        updateGnbTabLayout(gnbTabType, tabType);

        if (postSourceLayout != null) {
            postSourceLayout.togglePostSourceSelector(false);
        }
    }

    /**
     * After the first profile has been displayed, each tab change requests a fresh profile from
     * the API; the request is skipped while another load is running.
     */
    @Override
    public void onTabChanged(String tabId) {
        super.onTabChanged(tabId);

        if (loadedUserProfileDatabase) {
            loadUserProfile(true);
        }
    }

    /**
     * Caps the number and hides the badge when it is not positive; for example 12000 shows "9999"
     * and 0 hides the badge.
     */
    private void updateBadgeText(TextView textView, int counter) {
        int badgeCounter = Math.min(counter, BAGDE_MAX_COUNTER);
        textView.setText(Integer.toString(badgeCounter));
        TransitionHelper.setVisibility(textView, (badgeCounter > 0 ? View.VISIBLE : View.GONE ), null);
    }

    /**
     * Run after every bottom-bar tap: the same login, layout and badge refresh as onResume,
     * without the state reset or polling changes.
     */
    private void updateByGNB() {
        tryLoginExtend();

        boolean isLogined = LoginFacade.isLogined();

        updateLayout(isLogined);
        updateBadgeSettings(isLogined);
    }

    /**
     * The statistics category depends on whether the user is logged in. Tapping the current
     * section passes its last sub-tab, which is the current tab, so the list scrolls to the top.
     */
    public void onClickHotBtn(View v) {
        if (LoginFacade.isLogined()) {
            NStatHelper.sendEvent("gnb_lgd", "hotpick");
        } else {
            NStatHelper.sendEvent("gnb_nlg", "hotpick");
        }
        if (GnbTabType.HOTPICK == currentGnbTabType) {
            selectFrameOrListTop(selectedTabIdxInHotpick);
        } else {
            selectGnb(GnbTabType.HOTPICK);
        }

        updateByGNB();
    }

    public void onClickFriendsBtn(View v) {
        NStatHelper.sendEvent("gnb_lgd", "friends");
        if (GnbTabType.FRIENDS == currentGnbTabType) {
            selectFrameOrListTop(selectedTabIdxInFriends);
        } else {
            selectGnb(GnbTabType.FRIENDS);
        }

        updateByGNB();
    }

    public void onClickNewsBtn(View v) {
        NStatHelper.sendEvent("gnb_lgd", "news");
        if (GnbTabType.NEWS == currentGnbTabType) {
            selectFrameOrListTop(selectedTabIdxInNews);
        } else {
            selectGnb(GnbTabType.NEWS);
        }

        updateByGNB();
    }

    public void onClickMyBtn(View v) {
        NStatHelper.sendEvent("gnb_lgd", "my");
        if (GnbTabType.MY == currentGnbTabType) {
            selectFrameOrListTop(selectedTabIdxInMy);
        } else {
            selectGnb(GnbTabType.MY);
        }

        updateByGNB();
    }

    /**
     * When already logged in it only refreshes the login layout; otherwise it starts a login and
     * marks the next resume as a return from inside the app.
     */
    public void onClickLoginBtn(View v) {
        NStatHelper.sendEvent("gnb_nlg", "login");
        final boolean isLogined = LoginFacade.isLogined();
        if (true == isLogined) {
            updateLoginStatusUI(isLogined);
        } else {
            doLogin();
            resumeFromOthers = false;
        }
    }

    /**
     * Plays the camera button sound if enabled, then opens or closes the post source selector
     * depending on whether it is currently visible.
     */
    public void onClickCameraBtn(View v) {
        NStatHelper.sendEvent("gnb_lgd", "camera");
        SoundProvider soundProvider = SoundProvider.getInstance(getApplicationContext());
        if (soundProvider.isSoundEnable(SoundProvider.TYPE.TYPE_CAMERA_BUTTON)) {
            soundProvider.play(SoundProvider.TYPE.TYPE_CAMERA_BUTTON);
        }

        if (postSourceLayout != null) {
            final boolean isVisiablePostSourceLayout = (postSourceLayout.getVisibility() == View.VISIBLE);
            if (isVisiablePostSourceLayout) {
                postSourceLayout.togglePostSourceSelector(false);
            } else {
                postSourceLayout.togglePostSourceSelector(true);
            }
        }
    }

    /**
     * Marks post writing as started, which updateState resets on the next resume, and marks the
     * return as internal before opening the in-app camera.
     */
    public void onClickSourceLineCameraBtn(View v) {
        NStatHelper.sendEvent("gnb_lgd", "takeaphoto");

        PreferencesUtils.setValue(this, "BaseConstant", "entered_post_write", true);

        resumeFromOthers = false;
        ImageActionHelper.takeLineCamera(this);
    }

    public void onClickSourceCameraBtn(View v) {
        NStatHelper.sendEvent("gnb_lgd", "takeaphoto");

        Intent intent = new Intent("jp.quatenex.linecamera.android.IMAGE_CAPTURE");
        File tmpFile = new File(Environment.getExternalStorageDirectory(), "tmp_" + System.currentTimeMillis());
        Uri uri = Uri.fromFile(tmpFile);
        intent.putExtra("output", uri);
        // Same post-writing and resume flags as the in-app camera path, set before
        // ImageActionHelper launches the camera.
        PreferencesUtils.setValue(this, "BaseConstant", "entered_post_write", true);

        resumeFromOthers = false;
        ImageActionHelper.takeCamera(this);
    }

    public void onClickSourceGalleryBtn(View v) {
        NStatHelper.sendEvent("gnb_lgd", "selectaphoto");
        chooseAlbum();
    }

    /**
     * Also used when a crop of an album image is cancelled, to reopen the album.
     */
    private void chooseAlbum() {
        resumeFromOthers = false;
        ImageActionHelper.chooseAlbum(this);
    }

    /**
     * Opens the text post screen directly; unlike the image sources it leaves resumeFromOthers
     * unchanged.
     */
    public void onClickSourceNoteBtn(View view) {
        NStatHelper.sendEvent("gnb_lgd", "writeanote");
        PostCommitActivity.startActivity(this, PostCommitActivity.PostMode.TEXT, null);
    }

    /**
     * The friend-search entry points log an event under the visible section's area code, then open
     * the search screen, on a given service tab where one is named.
     */
    public void onClickSearchFriends(View view) {
        NStatHelper.sendEvent(currentAreaCode, "findfriends");
        SearchFriendFragmentActivity.startActivity(this);
    }

    public void onClickSearchLine(View view) {
        NStatHelper.sendEvent(currentAreaCode, "linktoline");
        SearchFriendFragmentActivity.startActivity(this, SearchFriendFragmentActivity.TabType.LINE);
    }

    public void onClickSearchFacebook(View view) {
        NStatHelper.sendEvent(currentAreaCode, "linktofacebook");
        SearchFriendFragmentActivity.startActivity(this, SearchFriendFragmentActivity.TabType.FACEBOOK);
    }

    public void onClickSearchTwitter(View view) {
        NStatHelper.sendEvent(currentAreaCode, "linktotwitter");
        SearchFriendFragmentActivity.startActivity(this, SearchFriendFragmentActivity.TabType.TWITTER);
    }

    public void onClickSearchPick(View view) {
        NStatHelper.sendEvent(currentAreaCode, "linktopick");
        SearchFriendFragmentActivity.startActivity(this, SearchFriendFragmentActivity.TabType.PICK);
    }

    public void onClickSettingsBtn(View v) {
        NStatHelper.sendEvent(currentAreaCode, "settingbutton");
        // Base.REQ_CODE_SETTINGS comes back through onActivityResult and forces a profile reload.
        SettingActivity.startActivityForResult(this, Base.REQ_CODE_SETTINGS);
    }

    /**
     * Registered in updateState; writes the total count to the bottom-bar badge.
     */
    BottomBadgeUIUpdater badgeUpdater = new BottomBadgeUIUpdater() {

        @Override
        public void setCounter(int counter) {
            updateBadgeText(totalBadgeText, counter);
        }
    };

    /**
     * Switches to the logged-in layout as soon as the login succeeds.
     */
    @Override
    protected void onSucceededLogin() {
        super.onSucceededLogin();

        updateLoginStatusUI(true);
    }

    /**
     * Logged in: shows the login row and the animated post button, loads the profile from cache
     * and refreshes the title nickname. Logged out: hides the post button and moves back to the
     * hot-pick section.
     */
    private void updateLoginStatusUI(boolean isLogined) {
        if (isLogined) {
            loginStatusRow.setVisibility(View.VISIBLE);
            logoutStatusRow.setVisibility(View.GONE);

            postButton.setVisibility(View.VISIBLE);
            postButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.main_post_button_visible));

            loadUserProfile(false);
            if (titleTextView != null) {
                final TextView textView = titleTextView.getTextView();
                if (textView != null) {
                    textView.setText(UserProfileHelper.getUserNick());
                }
            }
        } else {
            loginStatusRow.setVisibility(View.GONE);
            logoutStatusRow.setVisibility(View.VISIBLE);

            postButton.setVisibility(View.GONE);

            if (GnbTabType.HOTPICK != currentGnbTabType) {
                selectGnb(GnbTabType.HOTPICK);
            }
        }
    }

    /**
     * Single-flight profile load for logged-in users: shows the account nickname at once, then
     * loads the profile from the API or from cache on a background task. Success updates the
     * images and caches an API result; failure retries once through the API. Example: a cache miss
     * triggers one forced API load, and a second failure stops there.
     */
    private void loadUserProfile(final boolean forceApi) {
        if ((profileTask == null) && LoginFacade.isLogined()) {
            Account account = null;
            try {
                account = LoginFacade.getAccount();
            } catch (Exception e) {
            }
            if (account != null) {
                String nickName = account.getNickname();
                if (nickName != null && !"".equals(nickName)) {
                    nickNameTextView.setText(nickName);
                }
            }

            profileTask = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
                private UserProfile userProfile;

                @Override
                public boolean executeExceptionSafely() {
                    boolean result = false;
                    final String userHash = LoginFacade.getUserHash();
                    if (forceApi) {
                        UserProfileAPI api = new UserProfileAPI();
                        userProfile = api.getUserProfileInformation(userHash, true, true);
                    } else {
                        userProfile = UserProfileHelper.loadUserProfileInCache(userHash);
                    }
                    // Success means a profile was obtained from the chosen source.
                    result = (userProfile == null) ? false : true;
                    return result;
                }

                @Override
                public void onResult(boolean success, Exception exception) {
                    // Cleared before anything else so the retry below is not blocked by the
                    // single-flight check.
                    profileTask = null;
                    if (success) {
                        updateUserProfileImage(profileImageView, userProfile);
                        updateUserCountryImage(userProfile.userProfileDetail);

                        if (forceApi) {
                            UserProfileHelper.saveUserProfileInCache(userProfile);
                        }
                    } else {
                        if (retryLoadUserProfile) {
                            retryLoadUserProfile = false;
                            loadUserProfile(true);
                        }
                    }
                }
            });
            profileTask.execute();
        }
    }

    /**
     * Shows the nickname and thumbnail and keeps the thumbnail URL in the view's tag so
     * restoreProfileImage can reload it after onStop; the first successful call also enables the
     * reload on tab change.
     */
    private void updateUserProfileImage(ImageView imageView, UserProfile userProfile) {
        if (userProfile != null) {
            nickNameTextView.setText(userProfile.userNick);
            ImageFactory.loadImageSmall(hashCode(), ImageUrlBuilder.buildValidUrl(userProfile.getValidMediaImageThumbnailUrl(), profileImageRawSize), imageView, profileImageLoadListner);
            imageView.setTag(R.id.tag_image_url, userProfile.getValidMediaImageThumbnailUrl());

            if (loadedUserProfileDatabase == false) {
                loadedUserProfileDatabase = true;
            }
        }
    }

    /**
     * Reloads the thumbnail only if a URL string was stored in the tag by an earlier profile load.
     */
    private void restoreProfileImage() {
        Object obj = profileImageView.getTag(R.id.tag_image_url);
        if (obj instanceof String) {
            String userProfileImageValidUrl = (String) obj;
            ImageFactory.loadImageSmall(hashCode(), ImageUrlBuilder.buildValidUrl(userProfileImageValidUrl, profileImageRawSize), profileImageView, profileImageLoadListner);
        }
    }

    /**
     * Draws the residence flag only when the profile shows its residence with a positive country
     * code and a URL is found; badge-style images and rectangular ones get different dimension
     * resources.
     */
    private void updateUserCountryImage(UserProfileDetail userProfileDetail) {
        if (userProfileDetail != null && userProfileDetail.showResidence && (userProfileDetail.residence != null) && userProfileDetail.residence.code > 0) {
            String url = CountryImageHelper.findCountryImageUrl(tagCountryListContainer.list, userProfileDetail.residence.code);
            if (false == StringUtils.isEmpty(url)) {
                int imageWidth;
                int imageHeight;
                if (CountryImageHelper.isBadgeTypeImage(url)) {
                    imageWidth = getResources().getDimensionPixelSize(R.dimen.profile_country_image_badge_width);
                    imageHeight = getResources().getDimensionPixelSize(R.dimen.profile_country_image_badge_height);
                } else {
                    imageWidth = getResources().getDimensionPixelSize(R.dimen.profile_country_image_rectangle_width);
                    imageHeight = getResources().getDimensionPixelSize(R.dimen.profile_country_image_rectangle_height);
                }
                // Without the title view there is nowhere to show the flag, so nothing is drawn.
                if (titleTextView == null) {
                    return;
                }

                titleTextView.setImageSize(imageWidth, imageHeight);
                titleTextView.showImageView();

                ImageFactory.loadImageSmall(hashCode(), url, titleTextView.getImageView(), countryImageLoadListener);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any activity result marks the coming resume as a return from inside the app.
        resumeFromOthers = false;
        // A successful result for request code 100 rechecks info release and stores the current
        // auth with the default friend-open setting; both callbacks are empty.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            SocialHelper.checkInfoReleaseStatusEx(this, null, null);
            final LineAuthEx lineAuthEx = new LineAuthEx(SocialHelper.DEFAULT_FRIEND_OPEN, LoginFacade.getLineAuth());
            LineHelper.storeLineAuthEx(this, lineAuthEx, new LineHelper.OnHandle() {
                @Override
                public void onSuccess(LineAuthEx lineAuthEx) {

                }

                @Override
                public void onFailed(Exception e) {

                }
            });
        }
        switch (requestCode) {
        // Results from settings (Base.REQ_CODE_SETTINGS) and the other listed requests force a
        // profile reload. All other codes go to ImageActionHelper.
        case Base.REQ_CODE_SETTINGS:
        case Base.REQ_CODE_PROFILE:
        case Base.REQ_CODE_POST_END:
            loadUserProfile(true);
            break;
        default:
            boolean consumed = ImageActionHelper.onActivityResult(requestCode, resultCode, data, onActionListener);
            // Only results that ImageActionHelper consumed with RESULT_OK mark post writing as
            // started; posting defers the write to a later turn of the main message loop than this
            // callback.
            if (consumed && resultCode == RESULT_OK) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PreferencesUtils.setValue(MainFrameFragmentActivity.this, "BaseConstant", "entered_post_write", true);
                    }
                });
            }
            break;
        }
    }

    /**
     * Choosing settings or search from the menu marks the next resume as a return from inside the
     * app; the item is still handled by the base class.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item != null) {
            switch (item.getItemId()) {
            case R.id.settings_menu:
                resumeFromOthers = false;
                break;
            case R.id.search_menu:
                resumeFromOthers = false;
                break;
            }
        }
        return super.onMenuItemSelected(featureId, item);
    }

}
