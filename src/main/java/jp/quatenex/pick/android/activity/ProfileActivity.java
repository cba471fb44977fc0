/*
 * Shows one user's profile. loadProfileData fetches a UserProfile through UserProfileAPI into
 * profileData, and showProfile with its show* helpers renders that object into the views. Follow,
 * block, favorite, image upload and image delete all change the same profileData, then either
 * re-render or reload. Personal info is first drawn on a single line. ProfileLayoutListener, run
 * by a ViewTreeObserverHelper that is begun in onStart and ended in onStop, moves the country onto
 * a second line when that line wraps. Country images load into an ImageView that is never shown,
 * and CountryImageLoadListener copies each result onto a TextView as a left compound drawable.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.common.android.widget.textview.AutoFitTextImageView;
import jp.quatenex.common.android.widget.textview.AutoFitTextView;
import jp.quatenex.common.android.widget.textview.span.AlignImageSpan;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.setting.SettingProfileActivity;
import jp.quatenex.pick.android.animation.PopupAnimationProvider;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.FavoriteAPI;
import jp.quatenex.pick.android.api.FollowAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.DefaultAsyncCommand;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.dialogfragment.ShareInputDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.TagFrameFragmentActivity;
import jp.quatenex.pick.android.helper.BlockHelper;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.FavoriteHelper;
import jp.quatenex.pick.android.helper.LanguageHelper;
import jp.quatenex.pick.android.helper.ShortcutHelper;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.activity.ActivityStackManager;
import jp.quatenex.pick.android.helper.image.CountryImageHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.image.ProfileImageUploadHelper;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.helper.view.ViewTreeObserverHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.UserInfo;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.profile.UserBirthDay;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.model.domain.profile.UserStatistics;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.type.GenderType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.share.activity.BaseShareActivity;
import jp.quatenex.pick.android.share.controller.SocialServiceController;
import jp.quatenex.pick.android.share.model.Share;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.JapanStringUtils;
import jp.quatenex.pick.android.util.PreferencesUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Refreshable lets the menu refresh reload the profile. ErrorView supplies the exception_layout
 * group in which ExceptionViewHelper shows loading and error states in place of the profile body.
 */
public class ProfileActivity extends BaseShareActivity implements Refreshable, ExceptionViewHelper.ErrorView {
    public static final String PICK_PROFILE_URL = "http://pick.example/";

    /**
     * Hash and nick read from the launch extras by TitleHelper. Follow, favorite and the upload
     * helper use this identity, while block, unblock and image delete use profileData.userHash.
     */
    private UserInfo userInfo;
    /**
     * Null until the first load succeeds or a saved state is restored. Most click handlers check
     * it before acting.
     */
    private UserProfile profileData;
    /**
     * Set when Twitter sharing was requested before the account was connected. shareAfterAuth
     * consumes it once tokens arrive. It is saved in the instance state so a recreated activity
     * still shares after authorising.
     */
    private boolean twitterShareAfterAuth = false;
    /**
     * False while a follow or unfollow request is running. changeFollowStatus ignores taps until
     * onResult sets it back to true, so a double tap cannot send two requests.
     */
    private boolean followRequest = true;
    /**
     * Cover skin name from the intent. Null keeps the default title background. It is passed on
     * unchanged to MyFrameFragmentActivity along with homeSkinType.
     */
    private String coverSkinType = null;
    private String homeSkinType;

    private ViewGroup followButtonLayout;
    private TextView followButtonText;

    private ViewGroup reportLayout;
    private TextView reportUser;
    private TextView reportBlockSplit;
    private TextView blockUser;

    private ViewGroup privacyLayout;
    /**
     * The profile load in flight, or null when none is running. loadProfileData starts a new
     * request only while this is null, so resumes and menu refreshes that overlap do not issue
     * parallel loads.
     */
    private HandyAsyncTaskRe task;

    private ImageViewEx userProfileImage;
    private ImageView profileShortcutPreview;
    private ImageView userProfileCamera;
    private TextView userProfileImageBlind;
    private TextView personalInfo;
    private TextView personalBloodType;
    private TextView personalCountry;
    private TextView personalCountry2;
    private TextView languages;
    private TextView pickingCreated;
    private TextView description;

    private AutoFitTextView myPagePhotoCount;
    private AutoFitTextView myPagePickCount;
    private AutoFitTextView myPageFolloweeCount;
    private AutoFitTextView myPageFollowerCount;

    private ViewGroup favoriteCountLayout;
    private TextView favoriteCountText;

    /**
     * Handles camera or album capture, crop and upload of a new profile image. It reports progress
     * through the listener set in initCameraHelper, and onActivityResult forwards results to it.
     */
    private ProfileImageUploadHelper imageUploadHelper;

    /**
     * Loads the country image shown beside the nick in the title bar.
     */
    private FadeInOnUniqueImageLoadListener titleCountryImageLoadListener;
    /**
     * Target-switching listener: showProfileDetail points it at personalCountry, and the layout
     * listener points it at personalCountry2.
     */
    private CountryImageLoadListener countryImageDownloadListener;
    private ProfileImageLoadListener profileImageLoadListener;
    private OnFactoryListener.SimpleOnImageLoadListener shortcutImageLoadListener;
    private AutoFitTextImageView titleTextView;
    /**
     * Never attached to the layout. It is only the load target whose drawable gets copied onto a
     * country TextView. Its tag_image_url tag remembers the country URL so the image can be
     * requested again after release or a relayout.
     */
    private ImageView countryLoadImageView;

    private ScrollView profileBodyLayout;
    private TextView profileUrl;
    
    /**
     * Calls layoutListener on layout passes of profileBodyLayout between begin() in onStart and
     * end() in onStop.
     */
    private ViewTreeObserverHelper viewTreeObserverHelper; 
    private ProfileLayoutListener layoutListener;
    
    private ViewGroup personalSubViewGroup;
    
    private ImageView favoriteButton;

    /**
     * Pixel sizes read from dimens in initialize. They size the shortcut preview request and the
     * home-screen shortcut built in onClickAddProfile.
     */
    int shortcutImageWidth;
    int shortcutImageHeight;
    int shortcutFrameWidth;
    int shortcutFrameHeight;
    
    /**
     * The extra keys written here must match the ones read back: coverSkinType and homeSkinType in
     * onCreate, and userhash and usernick in TitleHelper.initLeftTitleAndGetUserInfo.
     */
    public static void startActivityForResult(Activity context, int requestCode, String userHash, String userNick, String coverSkinType, String homeSkinType) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("userhash", userHash);
        intent.putExtra("usernick", userNick);
        intent.putExtra("coverSkinType", coverSkinType);
        intent.putExtra("homeSkinType", homeSkinType);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved state is restored first, so a saved profileData is already present when
        // initCameraHelper hands it to the upload helper below.
        restoreBundle(savedInstanceState);
        initialize();
        
        // Must come before any findViewById below, or every view lookup would return null.
        setContentView(R.layout.profile_main);
        
        profileBodyLayout = (ScrollView)findViewById(R.id.profile_body_layout);
        
        Intent intent = getIntent();
        coverSkinType = intent.getStringExtra("coverSkinType");
        
        // Without a cover skin the title keeps the layout's default background.
        if (coverSkinType != null) {
            SkinType.CoverSkin type = SkinType.getCoverSkin(coverSkinType);
            TitleHelper.setTitleBackground(this, type.titleBackGroundResId);
        }

        homeSkinType = intent.getStringExtra("homeSkinType");

        // userInfo must be set before initCameraHelper, because the upload helper is built with
        // this nick and hash.
        userInfo = TitleHelper.initLeftTitleAndGetUserInfo(this, "userhash", "usernick");

        profileImageLoadListener = new ProfileImageLoadListener();

        titleCountryImageLoadListener = new FadeInOnUniqueImageLoadListener(0, 0);

        countryImageDownloadListener = new CountryImageLoadListener();
        // This listener's bitmap is freed explicitly by releaseBitmap when the activity releases
        // resources.
        countryImageDownloadListener.setManagedBitmap(false);
        countryImageDownloadListener.setManagedAdapterView(false);
        
        // The shortcut preview listener is given the default background drawable.
        shortcutImageLoadListener = new OnFactoryListener.SimpleOnImageLoadListener(0, R.drawable.mypage_profile_bg_default);
        shortcutImageLoadListener.setManagedAdapterView(false);

        initCameraHelper();
        initProfileViews();

        titleTextView = TitleHelper.getTitleTextView(this);
        
        layoutListener = new ProfileLayoutListener();
        // Watches the scroll body so ProfileLayoutListener can read the line counts of the
        // personal info views after they are laid out.
        viewTreeObserverHelper = new ViewTreeObserverHelper(profileBodyLayout, 1, layoutListener);
        
        // Created in code rather than inflated, because it only receives country images and is
        // never displayed.
        countryLoadImageView = new ImageView(this);
        
        TitleHelper.initScrollLayout(this, profileBodyLayout);

        // The title may have no favorite button. favoriteButton then stays null, and
        // toggleFavoriteButton and the favorite popups have nothing to update. The user hash tag
        // is what onClickFavoriteListener reads back.
        View favoriteView = TitleHelper.getFavoriteButtonView(this, userInfo.userHash);
        if(favoriteView != null) {
            favoriteButton = (ImageView) favoriteView;
            favoriteButton.setTag(R.id.tag_userhash, userInfo.userHash);
            favoriteButton.setOnClickListener(onClickFavoriteListener);
        } else {
            favoriteButton = null;
        }
    }
    
    /**
     * Caches the shortcut image and frame sizes in pixels. It runs before the views are set up
     * because restoreBitmap and showProfileImage use these sizes when requesting the preview.
     */
    public void initialize(){
        Resources res = getResources();
        shortcutImageWidth = res.getDimensionPixelSize(R.dimen.home_shortcut_image_width);
        shortcutImageHeight = res.getDimensionPixelSize(R.dimen.home_shortcut_image_height);
        
        shortcutFrameWidth = res.getDimensionPixelSize(R.dimen.home_shortcut_frame_width);
        shortcutFrameHeight = res.getDimensionPixelSize(R.dimen.home_shortcut_frame_height);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // begin and end are paired with onStart and onStop so the layout listener only fires while
        // the screen is visible.
        viewTreeObserverHelper.begin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground. If a load is still running, the task guard in
        // loadProfileData turns this into a no-op.
        loadProfileData();
    }

    @Override
    protected void onStop() {
        viewTreeObserverHelper.end();
        super.onStop();
    }

    /**
     * Resource hook from the base class that requests the images again after release freed them.
     */
    @Override
    protected void restore() {
        restoreBitmap();
    }

    @Override
    protected void release() {
        // Frees the country bitmap before the base class releases its own resources.
        releaseBitmap();
        super.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The whole profile is stored as a Serializable. Both onCreate and onRestoreInstanceState
        // read it back through restoreBundle.
        outState.putSerializable("userProfile", profileData);
        outState.putBoolean("reserve_twitter_share_after_auth", twitterShareAfterAuth);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreBundle(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera, album and crop results go to the upload helper. The null check covers results
        // that arrive before initCameraHelper has run.
        if (imageUploadHelper != null) {
            imageUploadHelper.activityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRefreshByMenu() {
        loadProfileData();
    }

    @Override
    public ViewGroup getErrorViewGroup() {
        return (ViewGroup) findViewById(R.id.exception_layout);
    }

    /**
     * On a fresh start the bundle is null, and the fields keep their defaults: no profile, no
     * pending Twitter share.
     */
    private void restoreBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            profileData = (UserProfile) savedInstanceState.getSerializable("userProfile");
            twitterShareAfterAuth = savedInstanceState.getBoolean("reserve_twitter_share_after_auth", false);
        }
    }

    /**
     * The upload brackets its work with TitleHelper's running-job counter. onPreExecute increments
     * it, and both onSuccess and onFailed decrement it, so the counter stays balanced whatever the
     * outcome. On success the returned profile replaces profileData and is drawn, including the
     * title country image.
     */
    private void initCameraHelper() {
        imageUploadHelper = new ProfileImageUploadHelper(this, AlbumToCropChannel.StrategyType.CROP_ONLY,
                userInfo.userNick, userInfo.userHash);
        imageUploadHelper.setListener(new ProfileImageUploadHelper.UploadListener() {

                    @Override
                    public void onPreExecute(Uri imageUri) {
                        TitleHelper.incrementRunningJob();
                    }

                    @Override
                    public void onSuccess(UserProfile profile) {
                        TitleHelper.decrementRunningJob();
                        profileData = profile;
                        showProfile();
                        setUserCountryImage(profileData.userProfileDetail);
                    }

                    @Override
                    public void onFailed() {
                        TitleHelper.decrementRunningJob();
                        ToastUx.show(R.string.exception_temporal);
                    }
                });
        // Only a restored profile exists at this point. A fresh start gets its profile from
        // loadProfileData instead.
        if (profileData != null) {
            imageUploadHelper.setUserProfile(profileData);
        }
    }

    private void initProfileViews() {
        userProfileImage = (ImageViewEx) findViewById(R.id.profile_user_img);
        userProfileCamera = (ImageView) findViewById(R.id.profile_camera);
        userProfileImageBlind = (TextView) findViewById(R.id.profile_user_img_blind);
        personalInfo = (TextView) findViewById(R.id.profile_personal_info);
        personalBloodType = (TextView) findViewById(R.id.profile_personal_bloodtype);
        personalCountry = (TextView) findViewById(R.id.profile_personal_country);
        personalCountry2 = (TextView) findViewById(R.id.profile_personal_country2);
        personalSubViewGroup = (ViewGroup) findViewById(R.id.profile_personal_sub_viewgroup);
        languages = (TextView) findViewById(R.id.profile_language_text);
        pickingCreated = (TextView) findViewById(R.id.profile_pick_info_text);
        description = (TextView) findViewById(R.id.profile_description_text);
        myPagePhotoCount = (AutoFitTextView) findViewById(R.id.photo_count_text);
        myPagePickCount = (AutoFitTextView) findViewById(R.id.pick_count_text);
        myPageFolloweeCount = (AutoFitTextView) findViewById(R.id.followee_count_text);
        myPageFollowerCount = (AutoFitTextView) findViewById(R.id.follower_count_text);

        favoriteCountLayout = (ViewGroup) findViewById(R.id.profile_favorite_layout);
        favoriteCountText = (TextView) findViewById(R.id.profile_favorite_count_text);

        followButtonLayout = (ViewGroup) findViewById(R.id.follow_btn_layout);
        followButtonText = (TextView) findViewById(R.id.follow_btn_text);

        profileShortcutPreview = (ImageView) findViewById(R.id.profile_shortcut_preview);

        privacyLayout = (ViewGroup) findViewById(R.id.privacy_selector);
        
        profileUrl = (TextView) findViewById(R.id.profile_url);

        reportLayout = (ViewGroup) findViewById(R.id.report_layout);
        reportUser = (TextView) findViewById(R.id.report_user);
        // Report and block are bound to listener fields here. The other buttons call the public
        // onClick* methods of this class.
        reportUser.setOnClickListener(onClickReportListener);
        reportBlockSplit = (TextView) findViewById(R.id.report_block_split);
        
        blockUser = (TextView) findViewById(R.id.block_user);
        blockUser.setOnClickListener(onClickBlockListener);
    }

    /**
     * Requests the large profile image at device width by profile_image_height, and the shortcut
     * preview at the shortcut size. A blank profile URL shows the default image. The country image
     * is requested first, from the URL remembered on the off-screen view.
     */
    private void restoreBitmap() {
        resotreCountryImage();
        if (userProfileImage != null && profileData != null) {
            final int width = DeviceUtils.getWidth();
            final int height = getResources().getDimensionPixelSize(R.dimen.profile_image_height);
            String profileImageUrl = profileData.getInitMediaUrlFit(width, height);
            if (StringUtils.isNotBlank(profileImageUrl)) {
                ImageFactory.loadImageBig(this.hashCode(), profileImageUrl, userProfileImage,
                        profileImageLoadListener);
            } else {
                setDefaultProfileImage();
            }
            ImageFactory.loadImageSmall(this.hashCode(),
                    profileData.getInitMediaUrlFit(shortcutImageWidth, shortcutImageHeight),
                    profileShortcutPreview,
                    shortcutImageLoadListener);
        }
    }

    /**
     * The tag is set only once showProfileDetail has matched a country. Before that, or when no
     * country matched, no request is made.
     */
    private void resotreCountryImage() {
        Object tagObj = countryLoadImageView.getTag(R.id.tag_image_url);
        if (tagObj instanceof String) {
            String countryUrl = (String) tagObj;
            ImageFactory.loadImageSmall(this.hashCode(), countryUrl, countryLoadImageView,
                    countryImageDownloadListener);
        }
    }

    private void releaseBitmap() {
        countryImageDownloadListener.releaseBitmap();
    }

    /**
     * When this activity is the only one on the stack, it finishes and opens
     * MainFrameFragmentActivity on the matching "my" tab instead of stacking a new screen.
     * Example: PHOTO with the thumbnailtype_my preference at its default true gives tabIdx
     * MY_IMAGE_PHOTO, while false gives MY_PHOTO. Otherwise MyFrameFragmentActivity opens on top
     * for this user.
     */
    private void startMyContainerActivity(MyFrameFragmentActivity.TabType type) {
        ActivityStackManager stackManager = container.getBean(ActivityStackManager.class);

        if (stackManager.getStackSize() == 1) {
            finish();

            Intent intent = new Intent(this, MainFrameFragmentActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a running MainFrameFragmentActivity, which receives
            // the intent, rather than creating a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Chooses between the image-grid and the list variant of the photo and pick tabs. It
            // defaults to true when the preference was never saved.
            boolean isThumbnailTypeMy = PreferencesUtils.getValue(this, MainFrameFragmentActivity.class.getSimpleName(),
                    "thumbnailtype_my", true);

            
            // FOLLOWER and FOLLOWING have a single tab each. Any other type adds no tabIdx extra.
            switch (type) {

            case PHOTO:
                intent.putExtra("tabIdx", (isThumbnailTypeMy ?
                        MainFrameFragmentActivity.TabType.MY_IMAGE_PHOTO.tabIdx : MainFrameFragmentActivity.TabType.MY_PHOTO.tabIdx));
                break;
            case PICK:
                intent.putExtra("tabIdx", (isThumbnailTypeMy ?
                        MainFrameFragmentActivity.TabType.MY_IMAGE_PICK.tabIdx : MainFrameFragmentActivity.TabType.MY_PICK.tabIdx));
                break;
            case FOLLOWER:
                intent.putExtra("tabIdx", MainFrameFragmentActivity.TabType.MY_FOLLOWER.tabIdx);
                break;
            case FOLLOWING:
                intent.putExtra("tabIdx", MainFrameFragmentActivity.TabType.MY_FOLLOWING.tabIdx);
                break;
            default:
                break;
            }

            startActivity(intent);
        } else {
            MyFrameFragmentActivity.startActivity(this, userInfo.userHash, userInfo.userNick, type, coverSkinType, homeSkinType);
        }
    }

    /**
     * Only the first load hides the body and shows the loading view. Later reloads leave the
     * current profile on screen until the new one arrives.
     */
    private void loadProfileData() {
        if (profileData == null) {
            profileBodyLayout.setVisibility(View.GONE);
            ExceptionViewHelper.showLoadingView(this);
        }

        if (task == null) {
            task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
                // Carries the result from executeExceptionSafely, which runs in the background, to
                // onResult on the UI thread.
                private UserProfile lastProfileData;
                @Override
                public boolean executeExceptionSafely() {
                    UserProfileAPI api = new UserProfileAPI();
                    lastProfileData = api.getUserProfileInformation(userInfo.userHash, true, false, true);
                    return (lastProfileData != null);
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    // Cleared before the result is handled, on success and failure alike, so the
                    // next resume or refresh can start a new load.
                    task = null;
                    if (result) {
                        profileData = lastProfileData;
                        // The fresh profile is cached before anything is drawn from it.
                        UserProfileHelper.saveUserProfileInCache(profileData);

                        showProfile();
                        setUserCountryImage(profileData.userProfileDetail);
                        // After the body becomes visible, showProfileDetail runs again through the
                        // handler. The personal info line is rebuilt, and the layout listener then
                        // measures it in the visible layout.
                        TransitionHelper.setVisibility(profileBodyLayout, View.VISIBLE, new TransitionHelper.TransitionHelperListener() {
                            
                            @Override
                            public void endTransition(View view) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showProfileDetail();
                                    }
                                });
                            }
                            
                            @Override
                            public void beginTransition(View view) {}
                        });
                        
                        // A user cannot follow themselves, so the button is hidden on their own
                        // profile.
                        if (LoginFacade.isLoginedUser(lastProfileData.userHash)) {
                            followButtonLayout.setVisibility(View.GONE);
                        } else {
                            followButtonLayout.setVisibility(View.VISIBLE);
                            changeFollowBtnStatus();
                        }

                        // Keeps the upload helper's profile in step with the one on screen.
                        imageUploadHelper.setUserProfile(lastProfileData);
                    }
                    
                    // isEmpty is true only if no profile was ever loaded. The body is then hidden
                    // and the EMPTY_PERSON error fills the screen. A failed reload after an
                    // earlier success keeps the old profile visible.
                    boolean isEmpty = profileData == null;
                    if(isEmpty) {
                        TransitionHelper.setVisibility(profileBodyLayout, View.GONE, null);
                    } 
                    ExceptionViewHelper.showError(ProfileActivity.this,
                            ExceptionViewHelper.ViewType.EMPTY_PERSON, e, isEmpty);
                }

                private void changeFollowBtnStatus() {
                    // The followed state uses the "following" text, an upward green shadow and the
                    // selected background. The unfollowed state uses the plain text and a downward
                    // pale shadow.
                    if (true == profileData.followedByCurrentLoginUser) {
                        followButtonText.setText(R.string.profile_follow_ing);
                        followButtonText.setShadowLayer(1, 0, -2, Color.rgb(41, 144, 70));
                        followButtonLayout.setSelected(true);
                    } else {
                        followButtonText.setText(R.string.profile_follow);
                        followButtonText.setShadowLayer(1, 0, 2, Color.rgb(237, 246, 239));
                        followButtonLayout.setSelected(false);
                    }
                }

            });

            task.execute();
        }
    }

    /**
     * Runs with a progress indicator. On success the server's updated profile replaces
     * profileData, goes to the upload helper, is redrawn and is cached. Failure leaves everything
     * unchanged.
     */
    private void deleteProfileImage(final String userHash) {
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new DefaultAsyncCommand() {
            private UserProfile updateProfileData;

            @Override
            public boolean executeExceptionSafely() {
                UserProfileAPI api = new UserProfileAPI();
                updateProfileData = api.deleteUserProfileImage(userHash);
                return updateProfileData != null;
            }

            @Override
            public void onSucceeded() {
                profileData = updateProfileData;
                imageUploadHelper.setUserProfile(updateProfileData);
                showProfile();
                UserProfileHelper.saveUserProfileInCache(profileData);
            }
        });
        
        task.execute();
    }

    /**
     * isLogonUser is worked out once. It decides the camera and blind label, the favorite count,
     * the description placeholder and the report/block area. The order matters only in that every
     * helper reads the same profileData.
     */
    private void showProfile() {
        TitleHelper.setTitleText(this, profileData.userNick);

        boolean isLogonUser = LoginFacade.isLoginedUser(profileData.userHash);

        showProfileImage(isLogonUser);
        showFavoriteCount(isLogonUser);
        showProfileDetail();
        showProfileDescription(isLogonUser);
        showStatisticsData();
        profileUrl.setText(profileData.getUrl());

        showSpecialBehavior(isLogonUser);

    }

    /**
     * Only the owner sees the camera button and, when the image is blinded, the blind label. A
     * blinded image shows the default picture to everyone and loads no shortcut preview.
     */
    private void showProfileImage(boolean isLogonUser) {
        if (isLogonUser) {
            TransitionHelper.setVisibility(userProfileCamera, View.VISIBLE, null);
            if (profileData.blindProfileImage) {
                userProfileImageBlind.setVisibility(View.VISIBLE);
            } else {
                userProfileImageBlind.setVisibility(View.GONE);
            }
        } else {
            TransitionHelper.setVisibility(userProfileCamera, View.GONE, null);
            userProfileImageBlind.setVisibility(View.GONE);
        }

        if (!profileData.blindProfileImage) {
            final int width = DeviceUtils.getWidth();
            final int height = getResources().getDimensionPixelSize(R.dimen.profile_image_height);
            String profileImageUrl = profileData.getInitMediaUrlFit(width, height);
            // An empty or blank media URL falls back to the default picture instead of requesting
            // an image.
            if (StringUtils.isNotBlank(profileImageUrl)) {
                ImageFactory.loadImageBig(this.hashCode(), profileImageUrl, userProfileImage,
                        profileImageLoadListener);
            } else {
                setDefaultProfileImage();
            }
            ImageFactory.loadImageSmall(this.hashCode(),
                    profileData.getInitMediaUrlFit(shortcutImageWidth, shortcutImageHeight),
                    profileShortcutPreview,
                    shortcutImageLoadListener);
        } else {
            setDefaultProfileImage();
        }
    }

    /**
     * The favorite button always mirrors profileData.favorite. The count is shown only on the
     * owner's own profile and only when above zero; for example, an owner with 0 favorites sees no
     * count row.
     */
    private void showFavoriteCount(boolean isLogonUser) {
        toggleFavoriteButton(profileData.favorite);
        if (isLogonUser && profileData.userStatistics.favoriteCount > 0) {
            TransitionHelper.setVisibility(favoriteCountLayout, View.VISIBLE, null);
            favoriteCountText.setText(StringUtils.getLimitedInteger(profileData.userStatistics.favoriteCount));
        } else {
            TransitionHelper.setVisibility(favoriteCountLayout, View.GONE, null);
        }
    }

    /**
     * Builds the one-line summary: optional gender, then birthday with age, then a trailing
     * separator when a country exists. The country name goes into personalCountry with its flag.
     * The same data is handed to the layout listener, which may move the country to a second line.
     */
    private void showProfileDetail() {
        List<String> generalInfoList = new ArrayList<String>();
        String countryInfo = null;
        TagCountry userCountry = null;

        UserProfileDetail userDetail = profileData.userProfileDetail;
        if (userDetail != null) {

            // NONE adds no gender entry, so the line starts with the birthday.
            if (userDetail.genderType != GenderType.NONE) {
                String genderType = getString(userDetail.genderType.getDescriptionStrId());
                generalInfoList.add(genderType);
            }

            UserBirthDay userBirthDay = userDetail.birthDay;
            if (userBirthDay != null) {
                // Month/day is always shown. When the birthday is not blinded, the year is
                // prepended and an age is computed. With birthDay.year given as year, the result
                // is "year/10/20".
                String birthDay = userBirthDay.month + "/" + userBirthDay.day;
                String yearsOld = null;
                if (!userDetail.blindBirthDay) {
                    birthDay = userBirthDay.year + "/" + birthDay;

                    // The age starts as the year difference and drops by one if this year's
                    // birthday has not come yet. Example: difference 30, birthday in month 10,
                    // current month 5 gives 29. Same month, birthday day 20 and today day 12 also
                    // gives 29.
                    int age = Calendar.getInstance().get(java.util.Calendar.YEAR) - userBirthDay.year;
                    int curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1; // Calendar months are zero-based
                    int curDay = Calendar.getInstance().get(Calendar.DATE);
                    if (userBirthDay.month > curMonth) {
                        age--;
                    } else if (userBirthDay.month == curMonth) {
                        if (userBirthDay.day > curDay) {
                            age--;
                        }
                    }
                    // The trailing space separates the age label from the date. A difference of 29
                    // yields "29 <age label> year/10/20".
                    yearsOld = String.valueOf(age) + " " + getString(R.string.setting_profile_age) + " ";
                }

                // A blinded year gives only month/day and no age, since the age would reveal the
                // year.
                if (yearsOld != null) {
                    generalInfoList.add(yearsOld + birthDay);
                } else {
                    generalInfoList.add(birthDay);
                }
            }

            // Residence codes 1000 and 0 produce no country text and no flag.
            if (userDetail.residence.code != 1000 && 
            		userDetail.residence.code != 0) {
                countryInfo = userDetail.residence.name;

                // When isJapanese holds, the list entry with tagId 1062 is taken whatever the code
                // is. Otherwise the entry whose tagId equals the residence code is taken. The
                // first match wins, and the matched entry's recommendedImageSmallUrl is
                // overwritten with its thumbnail URL.
                boolean isJapanese = JapanStringUtils.isJapanese(userDetail.residence.code);
                // ResidenceInfo set
                ListContainer<TagCountry> tagCountryListContainer = TagHelper.loadCountryList(getResources(), false);
                for (TagCountry tagCountry : tagCountryListContainer.list) {
                    if (isJapanese && tagCountry.tagId == 1062) {
                        userCountry = tagCountry;
                        userCountry.recommendedImageSmallUrl = userCountry.thumbnailAndroidUrl;
                        break;
                    } else {
                        if (tagCountry.tagId == userDetail.residence.code) {
                            userCountry = tagCountry;
                            userCountry.recommendedImageSmallUrl = userCountry.thumbnailAndroidUrl;
                            break;
                        }
                    }
                }

                // The URL is kept on the off-screen view so restoreBitmap and the layout listener
                // can request it again. The flag goes first to personalCountry, the one-line
                // layout.
                if (userCountry != null) {
                    countryLoadImageView.setTag(R.id.tag_image_url, userCountry.thumbnailAndroidUrl);
                    countryImageDownloadListener.setView(personalCountry);
                    ImageFactory.loadImageSmall(this.hashCode(), userCountry.thumbnailAndroidUrl, countryLoadImageView,
                            countryImageDownloadListener);
                }

            }

        }

        // Every call resets the two-line state left by an earlier wrap, so the layout listener
        // measures the one-line layout from scratch.
        personalSubViewGroup.setVisibility(View.GONE);
        personalCountry2.setVisibility(View.GONE);
        personalCountry2.setTag(R.id.tag_post, null);
        personalCountry2.setText("");
        // Passing countryInfo adds only a trailing separator image, not the name. The name itself
        // is shown by personalCountry next to this text.
        personalInfo.setText(getSpannableString(generalInfoList, null, countryInfo));
        
        if (countryInfo != null) {
            personalCountry.setVisibility(View.VISIBLE);
            personalCountry.setText(countryInfo);
            if (userCountry != null) {
                // onClickCountry reads this TagCountry to open the country's tag screen.
                personalCountry.setTag(R.id.tag_post, userCountry);
            }
        } else {
            personalCountry.setVisibility(View.GONE);
        }

        // Passes the data on, because the listener must rebuild the text if the one-line layout
        // wraps.
        layoutListener.setPersonalInfo(generalInfoList, countryInfo, userCountry);

    }

    /**
     * Four cases. Not blinded with text shows it in the normal colour. Not blinded and empty hides
     * the view. Blinded on the owner's profile shows the blind notice in the blind colour. Blinded
     * for anyone else hides it.
     */
    private void showProfileDescription(boolean isLogonUser) {
        if (!profileData.blindProfile) {
            if (profileData.profile != null && profileData.profile.length() > 0) {
                description.setVisibility(View.VISIBLE);
                description.setText(profileData.profile);
                description.setTextColor(getResources().getColor(R.color.profile_description_text_color));
            } else {
                description.setVisibility(View.GONE);
            }
        } else {
            if (isLogonUser) {
                description.setVisibility(View.VISIBLE);
                description.setText(getString(R.string.setting_profile_blind));
                description.setTextColor(getResources().getColor(R.color.profile_description_blind_text_color));
            } else {
                description.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If userStatistics is null nothing is updated, and the views keep whatever they showed
     * before.
     */
    private void showStatisticsData() {
        UserStatistics userStatistics = profileData.userStatistics;
        if(userStatistics != null) {
            // userProfileDetail may be null, as in showProfileDetail. Then the history is hidden.
            UserProfileDetail userDetail = profileData.userProfileDetail;
            if (userDetail != null && !userDetail.blindActivityHistory) {
                String pickYear = getResources().getString(R.string.setting_history_pick_year);
                String pickMonth = getResources().getString(R.string.setting_history_pick_month);
                String pickDay = getResources().getString(R.string.setting_history_pick_day);
                String pickDuration = getResources().getString(R.string.setting_history_pick_duration);

                StringBuilder pickHistory = new StringBuilder();
                // The history is built from the day part outwards. Example: year 1, month 2, day 3
                // gives "<duration> : 1<year> 2<month> 3<day> (yyyy/MM/dd)". A month or year part
                // of 0 is left out, but the day part is always present, even when 0.
                pickHistory.append(userStatistics.pickActivityElapsedDay + pickDay);

                if (userStatistics.pickActivityElapsedMonth != 0) {
                    pickHistory.insert(0, userStatistics.pickActivityElapsedMonth + pickMonth + " ");
                }
                if (userStatistics.pickActivityElapsedYear != 0) {
                    pickHistory.insert(0, userStatistics.pickActivityElapsedYear + pickYear + " ");
                }

                // The pattern carries its own leading space and parentheses. Locale.US keeps the
                // digits in ASCII on every device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat(" (yyyy/MM/dd)", Locale.US);
                String pickStartDate = dateFormat.format(userStatistics.created);

                pickHistory.insert(0, pickDuration + " : ");
                pickHistory.append(pickStartDate);

                pickingCreated.setText(pickHistory);
                pickingCreated.setVisibility(View.VISIBLE);
            } else {
                pickingCreated.setVisibility(View.GONE);
            }

            LanguageHelper langHelper = new LanguageHelper(this);

            // Without profile details the language list is empty, and the language line is hidden.
            String languageNames = userDetail != null ? langHelper.getLanguageName(userDetail.languageCodeList) : "";
            if (StringUtils.isEmpty(languageNames)) {
                languages.setVisibility(View.GONE);
            } else {
                languages.setText(getString(R.string.setting_profile_language) + " : " + languageNames);
                languages.setVisibility(View.VISIBLE);
            }

            // All four counters go through getLimitedInteger, which formats large values for
            // display.
            myPagePhotoCount.setText(StringUtils.getLimitedInteger(userStatistics.postCount));
            myPagePickCount.setText(StringUtils.getLimitedInteger(userStatistics.repickCount));
            myPageFolloweeCount.setText(StringUtils.getLimitedInteger(userStatistics.followingCount));
            myPageFollowerCount.setText(StringUtils.getLimitedInteger(userStatistics.followedCount));
        }
    }

    /**
     * Owners see neither the report/block links nor the privacy selector. For other users both
     * links are underlined, and the block link reads unblock when profileData.blocked is set.
     */
    private void showSpecialBehavior(boolean isLogonUser) {
        if (isLogonUser) {
            reportLayout.setVisibility(View.GONE);
            privacyLayout.setVisibility(View.GONE);
        } else {
            TransitionHelper.setVisibility(reportLayout, View.VISIBLE, null);

            String linkStr = getResources().getString(R.string.profile_link);

            SpannableString spanReportUserString = new SpannableString(linkStr);
            spanReportUserString.setSpan(new UnderlineSpan(), 0, spanReportUserString.length(), 0);
            reportUser.setText(spanReportUserString);

            reportBlockSplit.setText(" | ");

            String s =
                    profileData.blocked ? getString(R.string.profile_unblock_user_btn)
                            : getString(R.string.profile_block_user_btn);

            SpannableString spanBlockUserString = new SpannableString(s);
            spanBlockUserString.setSpan(new UnderlineSpan(), 0, spanBlockUserString.length(), 0);
            blockUser.setText(spanBlockUserString);

            privacyLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns off the expanded display and centres the placeholder. ProfileImageLoadListener turns
     * expansion back on when a real image loads.
     */
    private void setDefaultProfileImage() {
        userProfileImage.setExpand(false);
        userProfileImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        userProfileImage.setImageResource(R.drawable.profile_default);
    }
    
    /**
     * Joins the entries with "|" characters, each covered by an AlignImageSpan that draws the
     * profile_line image in place of the character. Each non-empty blood type or country argument
     * adds a separator only when text already precedes it, and only the blood type text itself is
     * appended. Example: ["A","B"] with country "C" gives "A|B|" with two image spans. No entries
     * and country only gives an empty string.
     */
    private Spannable getSpannableString(List<String> generalInfoList, String bloodTypeInfo, String countryInfo) {
        final String splitString = "|";
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (generalInfoList != null) {
            final int generalInfoListSize = generalInfoList.size();
            
            for (int i = 0; i < generalInfoListSize; i++) {
                String generalInfo = generalInfoList.get(i);
                builder.append(generalInfo);

                if (i + 1 < generalInfoListSize) {
                    // The span covers exactly the one separator character. EXCLUSIVE_EXCLUSIVE
                    // keeps it from growing over text appended after it.
                    final int spanStartPosition = builder.length();
                    builder.append(splitString);
                    final int spanEndPosition = spanStartPosition + splitString.length();
                    builder.setSpan(new AlignImageSpan(this, R.drawable.profile_line), spanStartPosition, spanEndPosition,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        if (bloodTypeInfo != null && bloodTypeInfo.length() > 0) {
            if (builder.length() > 0) {
                final int spanStartPosition = builder.length();
                builder.append(splitString);
                final int spanEndPosition = spanStartPosition + splitString.length();

                builder.setSpan(new AlignImageSpan(this, R.drawable.profile_line), spanStartPosition, spanEndPosition,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            builder.append(bloodTypeInfo);
        }
        
        if (countryInfo != null && countryInfo.length() > 0) {
            if (builder.length() > 0) {
                final int spanStartPosition = builder.length();
                builder.append(splitString);
                final int spanEndPosition = spanStartPosition + splitString.length();

                builder.setSpan(new AlignImageSpan(this, R.drawable.profile_line), spanStartPosition, spanEndPosition,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        
        return builder;
    }

    /**
     * Shows the country image beside the nick in the title bar, but only when the residence is set
     * to be shown and its code is positive. Badge-type images and rectangular images get different
     * dimension pairs.
     */
    private void setUserCountryImage(UserProfileDetail userProfileDetail) {
        if (userProfileDetail != null && userProfileDetail.showResidence
                && userProfileDetail.residence != null && userProfileDetail.residence.code > 0) {
            ListContainer<TagCountry> tagCountryListContainer = TagHelper.loadCountryList(getResources(), false);
            String countryImageUrl = CountryImageHelper.findCountryImageUrl(tagCountryListContainer.list,
                    userProfileDetail.residence.code);
            if (!StringUtils.isEmpty(countryImageUrl)) {

                final int imageWidth;
                final int imageHeight;
                if (CountryImageHelper.isBadgeTypeImage(countryImageUrl)) {
                    imageWidth = getResources().getDimensionPixelSize(R.dimen.profile_country_image_badge_width);
                    imageHeight = getResources().getDimensionPixelSize(R.dimen.profile_country_image_badge_height);
                } else {
                    imageWidth = getResources().getDimensionPixelSize(R.dimen.profile_country_image_rectangle_width);
                    imageHeight = getResources().getDimensionPixelSize(R.dimen.profile_country_image_rectangle_height);
                }

                // Looked up again because the title view may not have existed when onCreate stored
                // it. A null title leaves the title unchanged.
                titleTextView = TitleHelper.getTitleTextView(this);
                if (titleTextView != null) {
                    // The nick is rewritten from userInfo, and the image area is sized and shown
                    // before the load starts.
                    titleTextView.getTextView().setText(userInfo.userNick);
                    titleTextView.setImageSize(imageWidth, imageHeight);
                    titleTextView.showImageView();

                    ImageFactory.loadImageSmall(this.hashCode(), countryImageUrl, titleTextView.getImageView(),
                            titleCountryImageLoadListener);
                }
            }
        }
    }
    
    /**
     * Shows the button and sets its selected state from the given flag. It does nothing when the
     * title has no favorite button.
     */
    private void toggleFavoriteButton(boolean isSelected){
        if(favoriteButton != null) {
            TransitionHelper.setVisibility(favoriteButton, View.VISIBLE, null);
            favoriteButton.setSelected(isSelected);
        }
    }

    /**
     * The popup and the API call both follow the state before the request: unfollowed sends
     * setFollow, followed sends setUnFollow. On success the local flag is flipped, a toast
     * confirms a new follow, and the profile reloads to refresh the counts and the button. On
     * failure only the guard is reset.
     */
    private void changeFollowStatus() {
        if (followRequest) {
            followRequest = false;

            if (!profileData.followedByCurrentLoginUser) {
                PopupAnimationProvider.showFollowUp(this);
            } else {
                PopupAnimationProvider.showFollowDown(this);
            }

            HandyAsyncTaskRe task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
                @Override
                public boolean executeExceptionSafely() {
                    FollowAPI api = new FollowAPI();
                    if (!profileData.followedByCurrentLoginUser) {
                        return api.setFollow(userInfo.userHash);
                    } else {
                        return api.setUnFollow(userInfo.userHash);
                    }
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    followRequest = true;
                    if (result) {
                        // Flipped locally so the toast reflects the new state. The reload below
                        // then replaces profileData with the server's copy.
                        profileData.followedByCurrentLoginUser = profileData.followedByCurrentLoginUser ? false : true;

                        if (profileData.followedByCurrentLoginUser) {
                            ToastUx.show(R.string.mypage_follow_ok);
                        }

                        loadProfileData();
                    }
                }
            });

            task.execute();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Events
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void onClickFollow(View v) {
        // N-STAT
        if (!profileData.followedByCurrentLoginUser) { // follow
            // The analytics event is sent before the login check, so logged-out taps are counted
            // too.
            NStatHelper.sendEvent("pfl_mai", "followbutton");
        } else { // unfollow
            NStatHelper.sendEvent("pfl_mai", "unfollowbutton");
        }

        if (!LoginFacade.isLogined()) {
            DialogHelper.showDialog(this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
        } else {
            // Unfollowing needs a confirmation dialog. Following starts at once.
            if (profileData.followedByCurrentLoginUser) {

                new AlertDialogFragment.Builder(this, true)
                        .setMessage(R.string.confirm_dialog_user_profile_unfollow)
                        .setSimpleNegativeButton()
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                changeFollowStatus();
                            }
                        })
                        .show();

            } else {
                changeFollowStatus();
            }
        }

    }

    /**
     * Ignored until a profile has loaded. A logged-out user is asked to log in, and a logged-in
     * user opens the report form with the whole profile.
     */
    private final View.OnClickListener onClickReportListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (profileData != null) {
        		if (!LoginFacade.isLogined()) {
        			DialogHelper.showDialog(ProfileActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
        		} else {
        			NStatHelper.sendEvent("pfl_etc", "reportthisuser");
        			ReportFormActivity.startActivity(ProfileActivity.this, profileData);
        		}
        	}
        }
    };
    
    /**
     * Blocking asks for confirmation first. Unblocking is sent immediately.
     */
    private final View.OnClickListener onClickBlockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (profileData != null) {
        		if (!LoginFacade.isLogined()) {
        			DialogHelper.showDialog(ProfileActivity.this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
        		} else if (!profileData.blocked) {
        			NStatHelper.sendEvent("pfl_etc", "blockthisuser");
        			new AlertDialogFragment.Builder(ProfileActivity.this)
        				.setMessage(R.string.profile_block_dialog_message)
        				.setPositiveButton(R.string.dm_block_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								requestBlock();
							}
						})
						.setSimpleNegativeButton()
						.show();
        		} else {
        			NStatHelper.sendEvent("pfl_etc", "unblockthisuser");
        			requestUnblock();
        		}
            }
        }
        
        // On success a confirmation is shown, and the local flag is set and redrawn, so the link
        // now offers to unblock. The null check covers the success callback arriving when no
        // profile is held.
        private void requestBlock() {
        	BlockHelper.addBlock(ProfileActivity.this, profileData.userHash, new BlockHelper.OnRequest() {
        		public void onPrepared() {}
        		public void onSuccess() {
        			new AlertDialogFragment.Builder(ProfileActivity.this)
        				.setMessage(R.string.profile_block_success_message)
        				.setSimplePositiveButton()
        				.show();
        			if (profileData != null) {
        				profileData.blocked = true;
        				showProfile();
        			}
        		}
        		public void onFailed(Exception ex) {
        			ToastUx.showExceptionError(ex);
        		}
            });
        }
        
        // Mirrors requestBlock. Success clears the flag and redraws, so the link offers to block
        // again.
        private void requestUnblock() {
        	BlockHelper.removeBlock(ProfileActivity.this, profileData.userHash, new BlockHelper.OnRequest() {
        		public void onPrepared() {}
        		public void onSuccess() {
        			ToastUx.show(R.string.ok);
        			if (profileData != null) {
        				profileData.blocked = false;
        				showProfile();
        			}
        		}
        		public void onFailed(Exception ex) {
        			ToastUx.showExceptionError(ex);
        		}
        	});
        }

    };
    
    /**
     * The user hash comes from the tag set on the button in onCreate. The current favorite flag
     * chooses between add and remove. Nothing happens before a profile has loaded.
     */
    private final View.OnClickListener onClickFavoriteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent("pfl_hdr", "favorite");
            Object tagObj = v.getTag(R.id.tag_userhash);
            if(tagObj instanceof String && profileData != null) {
                String userHash = (String)tagObj;
                if (profileData.favorite) { // remove favorite
                    FavoriteHelper.removeFavorite(ProfileActivity.this, userHash,FavoriteAPI.FavoriteType.USER, new FavoriteRemoveListener());
                } else { // add favorite
                    FavoriteHelper.addFavorite(ProfileActivity.this, userHash,FavoriteAPI.FavoriteType.USER, new FavoriteAddListener());
                }
            }
        }
    };
   

    public void onClickSettingsBtn(View v) {
        NStatHelper.sendEvent("pfl_hdr", "setting");
        SettingProfileActivity.startActivity(this);
    }

    /**
     * The photo tab maps to MyFrameFragmentActivity.TabType.PHOTO. The pick, followee and follower
     * tabs below map to PICK, FOLLOWING and FOLLOWER the same way.
     */
    public void onClickPhoto(View v) {
        // N-STAT
        NStatHelper.sendEvent("pfl_mai", "phototab");
        startMyContainerActivity(MyFrameFragmentActivity.TabType.PHOTO);
    }

    public void onClickPick(View v) {
        // N-STAT
        NStatHelper.sendEvent("pfl_mai", "picktab");
        startMyContainerActivity(MyFrameFragmentActivity.TabType.PICK);
    }

    public void onClickFollowee(View v) {
        // N-STAT
        NStatHelper.sendEvent("pfl_mai", "followtab");
        startMyContainerActivity(MyFrameFragmentActivity.TabType.FOLLOWING);
    }

    public void onClickFollower(View v) {
        // N-STAT
        NStatHelper.sendEvent("pfl_mai", "followertab");
        startMyContainerActivity(MyFrameFragmentActivity.TabType.FOLLOWER);
    }

    public void onClickCamera(View v) {
        showPhotoDialog();
    }

    /**
     * The tag is a TagCountry only when showProfileDetail or the layout listener matched the
     * residence to a country list entry. Otherwise the tap does nothing.
     */
    public void onClickCountry(View view) {
        Object tagObject = view.getTag(R.id.tag_post);
        if (tagObject != null && tagObject instanceof TagCountry) {
            TagFrameFragmentActivity.startActivity(this, (TagCountry) tagObject);
        }
    }
    
    /**
     * Builds the shortcut from whatever bitmap the preview currently shows, framed with
     * pick_frame_home. It proceeds only when the preview holds a BitmapDrawable whose bitmap is
     * not null.
     */
    public void onClickAddProfile(View view) {
        NStatHelper.sendEvent("pfl_etc", "addshortcut");
        
        if(profileData != null){
            Drawable shortcut = profileShortcutPreview.getDrawable();
            if(shortcut instanceof BitmapDrawable){
                Bitmap bitmap = ((BitmapDrawable) shortcut).getBitmap();
                if(bitmap != null){
                    ShortcutHelper.addShortcut(getApplicationContext(), profileData.userHash, profileData.userNick,
                                    shortcutFrameWidth, shortcutFrameHeight, R.drawable.pick_frame_home, shortcutFrameWidth,shortcutFrameHeight,
                                    bitmap, shortcutImageWidth, shortcutImageHeight);
                }
            }
        }
    }
    
    /**
     * A logged-in user opens the privacy group screen for this profile.
     */
    public void onClickAddPrivacy(View view) {
        NStatHelper.sendEvent("pfl_etc", "privacy");
        
        if (!LoginFacade.isLogined()) {
            DialogHelper.showDialog(this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
        } else {
            ProfilePrivacyGroupActivity.startActivity(this, profileData);
        }
    }

    /**
     * Copies the URL text set by showProfile through the legacy text ClipboardManager. A
     * NullPointerException from the copy is logged, and the confirmation is then skipped.
     */
    public void onClickProfileUrlCopy(View view) {
        NStatHelper.sendEvent("pfl_shr", "copyaurl");
        
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            try {
                clipboard.setText(profileUrl.getText());

                new AlertDialogFragment.Builder(this)
                        .setMessage(R.string.copy_complete_url)
                        .setSimplePositiveButton()
                        .show();
            } catch (NullPointerException e) {
                Base.LOG.error(e.getMessage(), e);
            }
        }
    }

    /**
     * A connected Twitter account opens the share dialog with the profile URL at once. Otherwise
     * the share is deferred: the flag and lastConnectSocialService are set, and the connection
     * flow starts, ending in onSocialServiceChanged. Without a Twitter controller nothing happens.
     */
    public void onClickTwitter(View v) {
        // N-STAT
        NStatHelper.sendEvent("pfl_shr", "sharewithtwitter");
        
        if (!LoginFacade.isLogined()) {
            DialogHelper.showDialog(this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
        } else {
            SocialServiceController socialServiceController = socialServiceControllers.get(SocialType.TWITTER);
            if (socialServiceController != null) {
                if (true == socialServiceController.isConnected()) {
                    if (profileData != null) {
                        SocialService socialService = socialServiceController.getData();
                        new ShareInputDialogFragment.Builder(this)
                                .setShare(ShareInputDialogFragment.SHARE.TWITTER,
                                        socialService,
                                        profileData.getUrl(), null)
                                .setCanceledOnTouchOutside(false)
                                .setWidthFillParent(true)
                                .show();
                    }
                } else {
                    twitterShareAfterAuth = true;
                    lastConnectSocialService = socialServiceController.getSocialType();
                    socialServiceController.connectSocialService();
                }
            }
        }

    }

    /**
     * The delete option appears only when the profile has a thumbnail URL. Choices are identified
     * by comparing the picked text with resource strings, so the array entries must equal
     * setting_profile_camera, setting_profile_album and setting_coverimage_delete exactly.
     */
    private void showPhotoDialog() {
        boolean isSupportDelete = false;

        if (profileData != null && StringUtils.isNotBlank(profileData.mediaImageProxyThumbnailUrl)) {
            isSupportDelete = true;
        }

        Resources res = getResources();

        final String[] strArray;
        if (isSupportDelete) {
            strArray = res.getStringArray(R.array.setting_introduction_photo_support_delete);

        } else {
            strArray = res.getStringArray(R.array.setting_introduction_photo);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, strArray);

        AlertDialog dialog =
                new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selectedString = strArray[which];
                        if (StringUtils.isBlank(selectedString)) {
                            return;
                        }
                        Resources res = getResources();
                        if (selectedString.equals(res.getString(R.string.setting_profile_camera))) {
                            imageUploadHelper.captureImage();
                        } else if (selectedString.equals(res.getString(R.string.setting_profile_album))) {
                            imageUploadHelper.chooseImage();
                        } else if (selectedString.equals(res.getString(R.string.setting_coverimage_delete))) {
                            new AlertDialogFragment.Builder(ProfileActivity.this)
                                    .setTitle(R.string.delete)
                                    .setMessage(R.string.setting_coverimage_delete_confirm)
                                    .setPositiveButton(R.string.delete,
                                    		new DialogInterface.OnClickListener() {
                                    			@Override
                                    			public void onClick(DialogInterface dialog, int which) {
                                    				// Deletion runs only after the second, confirming
                                    				// dialog.
                                    				deleteProfileImage(profileData.userHash);
                                    			}
                                    		}, true)
                                    .setNegativeButton(R.string.close, null)
                                    .show();

                        }
                    }
                }).setCancelable(true)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
        dialog.show();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Delegate
    //////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Moves the country onto its own line when the personal info does not fit on one line.
     */
    private class ProfileLayoutListener extends ViewTreeObserverHelper.Listener {
        /**
         * Copies of the last values given to setPersonalInfo, used to rebuild the text when the
         * one-line layout wraps.
         */
        String countryInfo;
        List<String> generalInfoList;
        TagCountry userCountry;
        
        public void setPersonalInfo(List<String> generalInfoList, String countryInfo, TagCountry userCountry) {
            this.generalInfoList = generalInfoList;
            this.countryInfo = countryInfo;
            this.userCountry = userCountry;
        }
        
        @Override
        public void onGlobalLayout() {
            // Acts only when the summary or the country wraps. The summary then keeps only the
            // general entries, and the first-line country is cleared and untagged.
            // personalBloodType receives getSpannableString(null, null, countryInfo), which is
            // empty because no text precedes the country separator. The country name and its tag
            // move to personalCountry2.
            if (personalInfo.getLineCount() > 1 || personalCountry.getLineCount() > 1) {
                personalInfo.setText(getSpannableString(generalInfoList, null, null));
                personalCountry.setVisibility(View.GONE);
                personalCountry.setTag(R.id.tag_post, null);
                personalCountry.setText("");
                
                personalSubViewGroup.setVisibility(View.VISIBLE);
                
                personalBloodType.setText(getSpannableString(null, null, countryInfo));
                
                if (countryInfo != null) {
                    personalCountry2.setVisibility(View.VISIBLE);
                    personalCountry2.setText(countryInfo);
                    
                    if (userCountry != null) {
                        personalCountry2.setTag(R.id.tag_post, userCountry);
                        // The listener is retargeted and the image requested again, so the flag
                        // attaches to the second-line country instead of the hidden first one.
                        countryImageDownloadListener.setView(personalCountry2);
                        
                        Object tagObj = countryLoadImageView.getTag(R.id.tag_image_url);
                        if (tagObj instanceof String) {
                            String countryUrl = (String) tagObj;
                            ImageFactory.loadImageSmall(ProfileActivity.this.hashCode(), countryUrl, countryLoadImageView,
                                    countryImageDownloadListener);
                        }
                    }

                } else {
                    personalCountry2.setVisibility(View.GONE);
                }

            }
        }
    }
    
    /**
     * Loads into the off-screen ImageView, then moves the drawable onto countryTextView. The
     * fresh, already-loaded and memory-loaded callbacks all take the same path.
     */
    private final class CountryImageLoadListener extends FadeInOnUniqueImageLoadListener {
        TextView countryTextView;

        public CountryImageLoadListener() {
            super(0, R.drawable.error_image_33x22);
        }

        public void setView(TextView countryTextView) {
            this.countryTextView = countryTextView;
        }

        /**
         * Clears the drawable from the current text view, then frees the small image held by the
         * off-screen view.
         */
        public void releaseBitmap() {
            if (countryTextView != null) {
                countryTextView.setCompoundDrawables(null, null, null, null);
            }
            ImageFactory.releaseSmall(countryLoadImageView);
        }

        @Override
        public void onLoaded(boolean success, String url, ImageView iv, String path) {
            super.onLoaded(success, url, iv, path);
            Drawable countryDrawable = iv.getDrawable();
            setCountryDrawable(countryDrawable);
        }

        @Override
        public void onAlreadyLoaded(String url, ImageView iv, String path) {
            super.onAlreadyLoaded(url, iv, path);
            Drawable countryDrawable = iv.getDrawable();
            setCountryDrawable(countryDrawable);
        }

        @Override
        public void onMemoryLoaded(String url, ImageView iv, String path) {
            super.onMemoryLoaded(url, iv, path);
            Drawable countryDrawable = iv.getDrawable();
            setCountryDrawable(countryDrawable);
        }

        /**
         * Scales the drawable to the text height and keeps its aspect ratio. Example: a 30x20
         * image with profile_textsize 40 px gives a ratio of 2.0 and bounds of 60x40. A null
         * drawable, as after a failed load with no image, leaves the text view as it was.
         */
        private void setCountryDrawable(Drawable countryDrawable) {
            if (countryDrawable != null) {
                int countryPadding = getResources()
                        .getDimensionPixelSize(R.dimen.profile_country_padding);
                countryTextView.setCompoundDrawablePadding(countryPadding);

                int countryHeight = getResources().getDimensionPixelSize(R.dimen.profile_textsize);
                float ratio = (float) countryHeight / countryDrawable.getIntrinsicHeight();
                int countryWidth = (int) (countryDrawable.getIntrinsicWidth() * ratio);
                countryDrawable.setBounds(0, 0, countryWidth, countryHeight);
                countryTextView.setCompoundDrawables(countryDrawable, null, null, null);
            }

        }

    }
    
    /**
     * The button is unselected in onPrepared, before the server answers. onSuccess then stores
     * false. onFailed puts the flag back to true, so the next tap tries the removal again.
     */
    private final class FavoriteRemoveListener implements FavoriteHelper.OnRequest {

        @Override
        public void onPrepared() {
            PopupAnimationProvider.showFavoriteDown(ProfileActivity.this, favoriteButton);
            toggleFavoriteButton(false);
        }

        @Override
        public void onSuccess() {
            if(profileData != null){
                profileData.favorite = false;
            }
        }

        @Override
        public void onFailed(Exception ex) {
            toggleFavoriteButton(false);
            if(profileData != null){
                profileData.favorite = true;
            }
        }
    }
    
    /**
     * The button is selected in onPrepared, before the server answers. onSuccess stores true.
     * onFailed unselects the button and stores false, so the next tap tries to add again.
     */
    private final class FavoriteAddListener implements FavoriteHelper.OnRequest {

        @Override
        public void onPrepared() {
            PopupAnimationProvider.showFavoriteUp(ProfileActivity.this, favoriteButton);
            toggleFavoriteButton(true);
        }

        @Override
        public void onSuccess() {
            if(profileData != null){
                profileData.favorite = true;
            }
        }

        @Override
        public void onFailed(Exception ex) {
            toggleFavoriteButton(false);
            if(profileData != null){
                profileData.favorite = false;
            }
        }
    }

    /**
     * A successful load turns on expanded display for the real image. A failure switches to the
     * centred default picture.
     */
    private final class ProfileImageLoadListener extends FadeInOnUniqueImageLoadListener {

        public ProfileImageLoadListener() {
            super(0, R.drawable.profile_default);
        }

        @Override
        public void onLoaded(boolean success, String url, ImageView iv, String path) {
            super.onLoaded(success, url, iv, path);

            if (success) {
                userProfileImage.setExpand(true);
            } else {
                setDefaultProfileImage();
            }
        }
    }
    
    //////////////////////////////////////////////////////////////////////////////////////////////
    // Twitter
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onShareChanged(Share share) {}

    /**
     * The work runs on the UI thread because it may show dialogs. A deferred share is attempted
     * first. A connection started from this screen, marked by lastConnectSocialService, is cleared
     * once connected, and the registration confirm is shown.
     */
    @Override
    public void onSocialServiceChanged(final SocialService socialService) {
        if (socialService != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shareAfterAuth(socialService);
                    if (lastConnectSocialService != null
                            && true == SocialHelper.checkConnected(socialService)) {
                        lastConnectSocialService = null;

                        SocialHelper.registerConfirm(ProfileActivity.this, socialService,
                                null, true, true);
                    }
                }
            });
        }
    }

    /**
     * Fires only for Twitter, only while a share is pending and only when both the access token
     * and the secret are present. The flag is cleared before the dialog so the share happens once.
     * Without a loaded profile the pending request is dropped.
     */
    protected void shareAfterAuth(SocialService socialService) {
        switch (socialService.getSocialType()) {
            case TWITTER:
                if (true == twitterShareAfterAuth &&
                        true == StringUtils.isNotBlank(socialService.getAccessToken()) &&
                        true == StringUtils.isNotBlank(socialService.getAccessTokenSecret())) {
                    twitterShareAfterAuth = false;

                    if (profileData != null) {
                        new ShareInputDialogFragment.Builder(this)
                                .setShare(ShareInputDialogFragment.SHARE.TWITTER,
                                        socialService,
                                        profileData.getUrl(), null)
                                .setCanceledOnTouchOutside(false)
                                .setWidthFillParent(true)
                                .show();
                    }
                }
                break;
            default:
                break;
        }
    }

}
