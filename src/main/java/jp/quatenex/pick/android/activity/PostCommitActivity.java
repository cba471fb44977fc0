/*
 * Runs the last screen of writing a post: it shows the photo or the edited post's image, a caption
 * box capped at 300 characters, the chosen tags, pointed users, country tag, privacy group,
 * hidden-tag toggle and SNS share buttons, and then submits the post. Caption, effective tags, the
 * decomment flag and the post mode live in the shared PostInfoHolder singleton, which onCreate
 * clears only on a fresh entry and keeps when the user comes back from tag selection, user
 * selection or image decoration. The PostMode read from the intent decides which panels are shown
 * and whether postImage, postText or modify runs inside the background task started by
 * onClickPostBtn. Selection screens report back through onActivityResult, and onResume then
 * redraws every indicator view from the stored fields. DuplicateInfo keeps one request id across
 * retries of an unchanged post, so a repeated submit carries the same id.
 */
package jp.quatenex.pick.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.api.TagAPI;
import jp.quatenex.pick.android.common.helper.DefaultTextWatcher;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.PointedSelectFrameFragmentActivity;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.helper.list.TagHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.container.ListContainerSyncManager;
import jp.quatenex.pick.android.model.container.PostInfoHolder;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.privacy.PrivacyGroup;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.profile.UserProfileDetail;
import jp.quatenex.pick.android.model.domain.profile.UserResidence;
import jp.quatenex.pick.android.model.domain.social.SnsList;
import jp.quatenex.pick.android.model.domain.social.SnsShareRequest;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.share.activity.BaseShareActivity;
import jp.quatenex.pick.android.share.controller.SocialServiceController;
import jp.quatenex.pick.android.share.model.Share;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.upload.UploadLocalProvider;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.JapanStringUtils;
import jp.quatenex.pick.android.util.PreferencesUtils;
import jp.quatenex.pick.android.util.StoreUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * 写真投稿アクティビティ.
 */
public class PostCommitActivity extends BaseShareActivity {
    private static final LogObject LOG = new LogObject("PostCommitActivity");

    /**
     * Event area code passed with every NStatHelper.sendEvent call made from this screen.
     */
    private static final String areaCode = "cmr_pst";
    /**
     * Intent extra key for a PostMode value; onCreate falls back to IMAGE when the extra is
     * missing or is not a PostMode.
     */
    public static final String PARAM_POST_MODE = "postMode";

    /**
     * Enforced by the LengthFilter set in initEditText and used for the remaining-character
     * counter, e.g. 280 typed characters show 20.
     */
    private static final int LIMIT_TEXT_MAX_LENGTH = 300;

    // テキスト入力欄の下に確保する余白(dp)
    private static final int SNS_FOLD_CLOSE_GAP_HEIGHT_DP = 57;

    private static final int UPDATE_SOCIAL_SERVICE = 1;
    private static final int UPDATE_DELAYED_TIME = 300;

    private static final int ANI_DURATION = 500; // 文字入力欄のアニメーションの時間(ms)

    /**
     * Preference remembering whether the country tag is joined; new posts read it in onCreate
     * (default true), and it is written after tag selection except in MODIFY mode.
     */
    public static final String PREFERENCE_LAST_COUNTRY_TAG = "joinCountryTag";
    /**
     * Preference remembering the decomment toggle; read on a fresh IMAGE entry and written by
     * onClickDecomment.
     */
    public static final String PREFERENCE_LAST_DECOMMENT_FLAG = "lastDecommentFlag";

    /**
     * Name of the hidden tag; it is matched case-insensitively against recommended tags and
     * removed from the holder by this name.
     */
    public static final String DECOMMENT_TAG_NAME = "|decomment";

    public static final String KEY_RESULT_IMAGE = "resultImage";

    /**
     * Keys of the saved instance state; the two request flags and the pointed user list are read
     * back in onCreate, the rest in onRestoreInstanceState.
     */
    public static final String INSTANCE_POST_TEXT = "postText";

    public static final String INSTANCE_REQUEST_TAG_SELECT = "requestTagSelect";
    public static final String INSTANCE_EFFECTIVE_TAG_LIST = "effectiveTagList";

    public static final String INSTANCE_REQUEST_USER_SELECT = "requestUserSelect";
    public static final String INSTANCE_POINTED_USER_LIST = "pointedUserList";
    public static final String INSTANCE_DUPLICATE_INFO = "duplicateInfo";

    public static final String INSTANCE_PRIVACY_GROUPID = "privacyGroupId";
    public static final String INSTANCE_PRIVACY_GROUPNAME = "privacyGroupName";

    public static final int USER_SELECT_LIMIT = 10;

    /**
     * Request codes that onActivityResult dispatches on; each selection request also sets a flag
     * so the holder is not cleared if the activity is recreated while away.
     */
    public static final int REQUEST_TAG_SELECT = 100;
    public static final int REQUEST_USER_SELECT = 101;
    public static final int REQUEST_LOGIN = 102;
    public static final int REQUEST_PRIVACY_SELECT = 103;

    /**
     * ポストモード.
     */
    public static enum PostMode {
        /**
         * IMAGE uploads the decoded bitmap, TEXT posts text through PostAPI, and MODIFY edits the
         * Post passed in the "postModel" extra.
         */
        IMAGE, TEXT, MODIFY;
    }

    /** ポストモード. */
    private PostMode postMode;

    /**
     * Singleton shared with other screens; this activity writes the caption on every keystroke and
     * the tag list and decomment flag on toggles, and clears it only on a fresh entry in onCreate.
     */
    private PostInfoHolder postInfoHolder = PostInfoHolder.getInstance();

    /** 編集中のポスト. */
    private Post post;

    /** ページ背景画像の参照. */
    private ImageView photoView;

    /** ページ背景画像のビットマップオブジェクト. */
    private Bitmap photoBitmap;

    /** SNS-PostYn画像ボタン. */
    private final HashMap<SocialType, ImageButton> snsListImageButton = new HashMap<SocialType, ImageButton>();

    /** 表示状態のSNSリスト. */
    private final List<SocialType> visiableSnsList = new ArrayList<SocialType>();

    /** 非表示状態のSNSリスト. */
    private final List<SocialType> invisiableSnsList = new ArrayList<SocialType>();

    /** ユーザー選択画面から戻ってきたことを示すフラグ. */
    private boolean requestUserSelect = false;

    /** タグ選択画面から戻ってきたことを示すフラグ. */
    private boolean requestTagSelect = false;

    /** 他のアプリからの投稿かを示すフラグ. */
    private boolean startedFromOtherApp = false;

    /** ページ背景画像の幅. */
    private int mediaFitWidth;

    /** ページ背景画像の高さ. */
    private int mediaFitHeight;

    /** 更新作業の場合，画像のURL. */
    private String modifyMediaUrl;

    /**
     * Created in onCreate with placeholder resources; this one draws pointed user icons,
     * tagImageLoadListener draws tag and country images, and imageLoadListener draws the modified
     * post's image.
     */
    private FadeInOnUniqueImageLoadListener profileImageLoadListener;

    private FadeInOnUniqueImageLoadListener tagImageLoadListener;

    private FadeInOnUniqueImageLoadListener imageLoadListener;

    /** メイン枠. */
    private ViewGroup mainLayout;

    /**
     * Made visible while the photo is revealed so taps on the raised panel reach
     * onClickMainLayoutBlocker, which slides the panel back.
     */
    private View mainLayoutBlocker;

    /** 入力欄のところのレイアウト枠. */
    private ViewGroup editTextLayout;

    private EditText editText;

    /**
     * Shows how many characters remain, updated by the text watcher.
     */
    private TextView writeCount;

    /** 投稿ボタン. */
    private View postBtn;

    /** CountryTage 画像のビューのレイアウト 参照. */
    private ImageView countryTagImageView;

    /** 国タグの一覧. */
    private ListContainer<TagCountry> countryTagContainer;

    /** 国タグを付けるかどうか. */
    private boolean isJoinCountryTag;

    /** ユーザーの居住国. */
    private UserResidence userResidence;

    /**
     * Users to point in the post; it is replaced whole by the user selection result, and
     * updateSelectUser shows at most ten of them.
     */
    private List<GraphUser> pointedUserList = new ArrayList<GraphUser>();

    /** ユーザーアイコンのビューのレイアウト 参照. */
    private View[] userImageLayoutFirst;

    /** ユーザーアイコンのビューのレイアウト 参照. */
    private View[] userImageLayoutSecond;

    /** タグアイコンのビューのレイアウト 参照. */
    private View[] tagLayout;

    /** 二重投稿チェックのためのエントリ. */
    private DuplicateInfo duplicateInfo = null;

    /** おすすめタグのキャッシュキー. */
    private String recommendCacheKey = "";

    /**
     * Cached after the first successful lookup so later toggles reuse it without another network
     * call.
     */
    private Tag decommentTag = null; // 非表示タグ

    /**
     * Starts as the public group and is replaced by the privacy selection result; it is sent with
     * IMAGE and TEXT posts but not with modify.
     */
    private long privacyGroupId = PrivacyGroup.DefaultGroup.PUBLIC.groupId;

    /**
     * Null for default groups; while blank, updatePrivacyGroup takes label and icon from
     * PrivacyGroup.DefaultGroup by id.
     */
    private String privacyGroupName;

    /**
     * These panels are shown or hidden per mode in onCreate: MODIFY hides privacy and SNS, TEXT
     * hides SNS and decomment, and IMAGE shows all three.
     */
    private ViewGroup snsShareLayout;

    private ImageView snsFoldImageView;

    private ViewGroup privacyLayout;

    private TextView privacyGroupNameText;

    private ViewGroup decommentLayout;

    private ToggleButton decommentToggleButton;

    /**
     * A null activity does nothing; the path is attached only for IMAGE mode with a non-empty
     * path, and restorePhotoBitmap treats a missing path as a share from another app.
     */
    public static void startActivity(Activity activity, PostMode postMode, String imagePath) {
        if (activity != null) {
            Intent intent = new Intent(activity, PostCommitActivity.class);
            intent.putExtra(PARAM_POST_MODE, postMode);
            if (postMode == PostMode.IMAGE && !TextUtils.isEmpty(imagePath)) {
                intent.putExtra("savedPhotoPath", imagePath);
            }
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Like the two restored request flags below, this extra marks a return to this screen
        // rather than a new post.
        boolean reentryImageDeco = getIntent().getBooleanExtra("reentryImageDeco", false);

        // Only the flags and the pointed user list are read here because they decide whether the
        // holder is cleared before the views are filled; the rest is restored in
        // onRestoreInstanceState after onCreate.
        if (savedInstanceState != null) {
            this.requestUserSelect = savedInstanceState.getBoolean(INSTANCE_REQUEST_USER_SELECT);
            this.requestTagSelect = savedInstanceState.getBoolean(INSTANCE_REQUEST_TAG_SELECT);
            Object instancePointedUserList = savedInstanceState.getSerializable(INSTANCE_POINTED_USER_LIST);
            if (instancePointedUserList instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<GraphUser> pointedUserList = (ArrayList<GraphUser>) instancePointedUserList;
                // An empty saved list leaves the field's own empty list in place.
                if (pointedUserList.size() > 0) {
                    this.pointedUserList = pointedUserList;
                }
            }
        }

        // 他の画面から戻ってきた場合は、保持している投稿情報をクリアしない
        boolean initialize = true;
        // Any one of the three flags keeps the holder's caption and tags; otherwise they are
        // cleared so data from an earlier post does not carry over.
        if (true == reentryImageDeco || true == this.requestUserSelect || true == this.requestTagSelect) {
            initialize = false;
        }

        if (true == initialize) {
            postInfoHolder.clearPostInfo();
        }

        Intent intent = getIntent();
        // A missing or wrongly typed extra makes this an IMAGE post.
        Object postModeExtra = intent.getSerializableExtra(PARAM_POST_MODE);
        if (!(postModeExtra instanceof PostMode)) {
            postMode = PostMode.IMAGE;
        } else {
            postMode = (PostMode) postModeExtra;
        }

        postInfoHolder.setPostMode(postMode);

        // The layout must be set before initViews and initEditText look up views, and initEditText
        // must run after the clearing above because it copies the holder's caption into the text
        // box.
        setContentView(R.layout.camera_post_commit_layout);

        initViews();
        initEditText();

        // 画像キャッシュマネージャー
        imageLoadListener = new FadeInOnUniqueImageLoadListener(0, 0);
        tagImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.tag_s);
        profileImageLoadListener = new FadeInOnUniqueImageLoadListener(0, R.drawable.default_146,
                R.drawable.list_profile_box_42x42_default);

        switch (postMode) {
            case MODIFY:
                // Loads the Post before the next lines read post.postType.
                this.initModifyMode(intent);

                // 非表示だけ
                privacyLayout.setVisibility(View.GONE);
                snsShareLayout.setVisibility(View.GONE);
                decommentLayout.setVisibility(PostType.IMAGE == post.postType ? View.VISIBLE : View.GONE);

                // On a fresh entry the toggle starts from the post's own flag; on a return the
                // holder's current value is kept.
                if (true == initialize) {
                    boolean lastDecommentFlag = post.decommentable;

                    postInfoHolder.setDecommentable(lastDecommentFlag);
                }

                break;

            case TEXT:
                // forcibly visible
                InputMethodManagerHelper.visibleSoftInputMode(this, editText);

                snsShareLayout.setVisibility(View.GONE);
                decommentLayout.setVisibility(View.GONE);

                break;

            // IMAGE mode only: registering the buttons here means toggleButton finds nothing to
            // update in TEXT or MODIFY mode.
            default:
                this.snsListImageButton.put(SocialType.FACEBOOK, (ImageButton) findViewById(R.id.facebook_post_btn));
                this.snsListImageButton.put(SocialType.TWITTER, (ImageButton) findViewById(R.id.twitter_post_btn));
                this.snsListImageButton.put(SocialType.WEIBO, (ImageButton) findViewById(R.id.weibo_post_btn));
                this.snsListImageButton.put(SocialType.RENREN, (ImageButton) findViewById(R.id.ren_post_btn));

                privacyLayout.setVisibility(View.VISIBLE);
                snsShareLayout.setVisibility(View.VISIBLE);
                decommentLayout.setVisibility(View.VISIBLE);

                if (true == initialize) {
                    // The remembered toggle defaults to off; when on, addDecommentTag adds the
                    // hidden tag, loading it first if it is not yet cached.
                    boolean lastDecommentFlag = PreferencesUtils.getValue(this, PREFERENCE_LAST_DECOMMENT_FLAG, false);

                    postInfoHolder.setDecommentable(lastDecommentFlag);
                    if (true == lastDecommentFlag) {
                        addDecommentTag();
                    }
                }

                break;
        }

        // onActivityResult finishes the screen on a non-OK REQUEST_LOGIN result when the post came
        // from another app.
        if (!LoginFacade.isLogined()) {
            doLogin();
        }

        // 国タグを読み込む
        this.countryTagContainer = TagHelper.loadCountryList(getResources(), false);

        if (PostMode.MODIFY == postMode) {
            isJoinCountryTag = post.joinCountryTag;
            int userResidenceCode = post.postCountryCode;
            // The first list entry whose tagId equals the post's country code becomes the
            // residence; with no match userResidence stays null and the country tag is hidden.
            for (TagCountry tagCountry : this.countryTagContainer.list) {
                if (tagCountry.tagId == userResidenceCode) {

                    userResidence = new UserResidence();
                    userResidence.code = tagCountry.tagId;
                    userResidence.name = tagCountry.tagName;

                    break;
                }
            }
        } else {

            String userHash = LoginFacade.getUserHash();
            // For new posts the residence comes from the cached profile; without a cached profile
            // or detail it stays null.
            UserProfile userProfile = UserProfileHelper.loadUserProfileInCache(userHash);

            if (userProfile != null) {
                UserProfileDetail userProfileDetail = userProfile.userProfileDetail;
                if (userProfileDetail != null) {
                    userResidence = userProfileDetail.residence;
                }
            }

            isJoinCountryTag = PreferencesUtils.getValue(this, PREFERENCE_LAST_COUNTRY_TAG, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        // Pings the same upload singleton that postImage later hands the bitmap to.
        ulp.ping();

        // Shrinks the text area so at least 57 dp stays free below the main panel.
        updateEditText(SNS_FOLD_CLOSE_GAP_HEIGHT_DP);
        updatePrivacyGroup();
        updateDecomment();
        updateCountryTag();
        updateSelectTag();

        // User icons are drawn in a later main-thread message rather than directly during resume.
        Handler associateHandler = new Handler();
        associateHandler.post(new Runnable() {
            public void run() {
                updateSelectUser();
            }
        });

        updateSnsPostYnStatus();
    }

    @Override
    protected void onStop() {
        // The bitmap is recycled when the screen stops; restorePhotoBitmap decodes it again
        // because it checks for a null bitmap.
        releasePhotoBitmap();
        super.onStop();
    }

    @Override
    protected void restore() {
        // IMAGE decodes the local file; MODIFY loads the post image by URL; TEXT has no URL, so
        // tapping the photo does nothing.
        if (PostMode.IMAGE == postMode) {
            restorePhotoBitmap();
        } else {
            if (StringUtils.isNotBlank(modifyMediaUrl)) {
                ImageFactory.loadImageSmall(hashCode(), modifyMediaUrl, photoView, imageLoadListener);
            } else {
                photoView.setOnClickListener(null);
            }
        }
    }

    @Override
    protected void release() {
        releasePhotoBitmap();

        super.release();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The caption and tag list come from the holder, not from the text box, since the watcher
        // mirrors every edit there.
        outState.putString(INSTANCE_POST_TEXT, postInfoHolder.getPostCaption());
        outState.putBoolean(INSTANCE_REQUEST_TAG_SELECT, requestTagSelect);
        outState.putSerializable(INSTANCE_EFFECTIVE_TAG_LIST, postInfoHolder.getEffectiveTagList());
        outState.putBoolean(INSTANCE_REQUEST_USER_SELECT, requestUserSelect);
        outState.putSerializable(INSTANCE_POINTED_USER_LIST, (ArrayList<GraphUser>) pointedUserList);
        outState.putSerializable(INSTANCE_DUPLICATE_INFO, duplicateInfo);
        outState.putLong(INSTANCE_PRIVACY_GROUPID, privacyGroupId);
        outState.putString(INSTANCE_PRIVACY_GROUPNAME, privacyGroupName);
        
        super.onSaveInstanceState(outState);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String captionText = savedInstanceState.getString(INSTANCE_POST_TEXT);
        postInfoHolder.setPostCaption(captionText);
        // When coming back from tag selection the saved list is skipped so it does not overwrite
        // the list kept in postInfoHolder.
        if (!this.requestTagSelect) {
            ArrayList<Tag> selectTagList = (ArrayList<Tag>) savedInstanceState.getSerializable(INSTANCE_EFFECTIVE_TAG_LIST);
            postInfoHolder.setEffectiveTagList(selectTagList);
        }
        // Restoring duplicateInfo lets a retry after recreation reuse the same request id.
        this.duplicateInfo = (DuplicateInfo) savedInstanceState.getSerializable(INSTANCE_DUPLICATE_INFO);
        this.privacyGroupId = savedInstanceState.getLong(INSTANCE_PRIVACY_GROUPID);
        this.privacyGroupName = savedInstanceState.getString(INSTANCE_PRIVACY_GROUPNAME);
    }

    /**
     * 他のアプリから写真を受信した場合、その写真ファイルのパスを取得する.
     * 
     * @param intent
     *            インテント
     * @return 写真ファイルのパス、無ければ空文字
     */
    private String getPathFromSendIntent(Intent intent) {
        // Only ACTION_SEND with an image/ MIME type and an EXTRA_STREAM Uri gives a path; anything
        // else returns an empty string, which then fails to decode.
        String path = "";
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    path = StoreUtils.getMediaPathFromUri(this, imageUri);
                }
            }
        }
        return path;
    }


    private void initModifyMode(Intent intent) {
        // The post comes from the "postModel" extra and its type is copied into the holder.
        this.post = (Post) intent.getSerializableExtra("postModel");
        postInfoHolder.setPostType(post.postType);

        this.editText.setText(post.postText);
        // Tags and users from the post are applied only when not coming back from the matching
        // selection screen, whose result replaces them.
        if (!this.requestTagSelect) {
            postInfoHolder.setEffectiveTagList(post.tags);
        }

        if (!this.requestUserSelect) {
            for (BaseUser baseUser : post.pointedUser) {
                pointedUserList.add(new GraphUser(baseUser));
            }
        }

        switch (post.postType) {
            case IMAGE:
                int width = DeviceUtils.getWidth();
                int height = DeviceUtils.getHeight();
                int margin = getResources().getDimensionPixelSize(R.dimen.post_main_list_margin);

                // A square fit from the shorter screen side minus both margins, e.g. 1080x1920
                // with a 24 px margin gives 1032x1032.
                mediaFitWidth = mediaFitHeight = Math.min(width, height) - 2 * margin;
                modifyMediaUrl = post.media.getInitMediaUrlFit(mediaFitWidth, mediaFitHeight);
                break;
            case TEXT:
                // forcibly visible
                InputMethodManagerHelper.visibleSoftInputMode(this, editText);
                break;
            default:
                break;
        }
    }

    /**
     * 画像を復元する.<br>
     * SDカードから写真を読み込む.
     */
    private void restorePhotoBitmap() {
        // Decodes only when no bitmap is held, so repeated calls after a decode do nothing.
        if (photoBitmap == null) {
            Intent intent = getIntent();
            String path = intent.getStringExtra("savedPhotoPath");
            if (!StringUtils.isEmpty(path)) {
                // A path that did not come from a task started in Pick still counts as started
                // from another app.
                if (!ActivityHelper.isTaskFromPick(this)) {
                    this.startedFromOtherApp = true;
                }
            } else {
                // With no path the image must come from a share intent.
                this.startedFromOtherApp = true;
                path = getPathFromSendIntent(intent);
            }

            // Decoding is limited to 1280; a null result shows a dialog whose OK button finishes
            // the activity.
            this.photoBitmap = ImageUtils.decodeFileWithLimit(path, 1280);
            if (this.photoBitmap == null) {
                // 写真読込失敗
                showErrorDialog();
            } else {
                adjustImageViewSize(this.photoBitmap.getWidth(), this.photoBitmap.getHeight());
                this.photoView.setImageBitmap(photoBitmap);
            }
        }

    }

    /**
     * 写真解放.
     */
    private void releasePhotoBitmap() {
        if (photoBitmap != null) {
            // After recycling, the view's drawable is also cleared so the view never draws a
            // recycled bitmap.
            photoBitmap.recycle();
            photoBitmap = null;
        }
        photoView.setImageDrawable(null);
    }

    /**
     * 写真読込に失敗し、エラーダイアログを表示する.
     */
    private void showErrorDialog() {
        // The dialog cannot be shown once the window token is gone; that exception is swallowed
        // and nothing is shown.
        try {
            new AlertDialogFragment.Builder(this).setMessage(R.string.photo_load_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int which) {
                            PostCommitActivity.this.finish();
                        }
                    }).show();
        } catch (WindowManager.BadTokenException e) {

        }
    }

    /**
     * テキスト編集欄のサイズを補正する.
     */
    private void updateEditText(int bottomGap) {
        // A height of zero means the panel is not laid out yet, so the work is retried once from
        // the next global layout callback.
        int height = mainLayout.getHeight();
        if (height == 0) {
            final ViewTreeObserver viewTreeObserver = mainLayout.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    removeListener();
                    if (mainLayout != null) {
                        updateEditText(bottomGap);
                    }
                }

                // When the captured observer is no longer alive, the listener is removed from the
                // panel's current observer instead.
                private void removeListener() {
                    if (!viewTreeObserver.isAlive()) {
                        ViewTreeObserver currentViewTreeObserver = mainLayout.getViewTreeObserver();
                        currentViewTreeObserver.removeGlobalOnLayoutListener(this);
                    } else {
                        viewTreeObserver.removeGlobalOnLayoutListener(this);
                    }
                }

            });
        } else if (bottomGap != 0) {
            // Density below 1 is raised to 1.5 on low resolution devices or to 1 otherwise before
            // converting dp to pixels.
            float density = DeviceUtils.getDensity();
            if (density < 1) {
                if(DeviceUtils.isLowResolution()) {
                    density = 1.5f;
                } else {
                    density = 1;
                }
            }
            // E.g. a 57 dp gap at density 2 needs 114 px; if the panel bottom leaves only 100 px,
            // the text area becomes its dimen height minus 114.
            int correctBottomGap = (int) (bottomGap * density);
            int currentBottomGap = DeviceUtils.getHeight() - mainLayout.getBottom();
            if (correctBottomGap > currentBottomGap) {
                int editTextLayoutHeight = getResources().getDimensionPixelSize(R.dimen.postcommit_text_height);
                ViewGroup.LayoutParams params = editTextLayout.getLayoutParams();
                params.height = editTextLayoutHeight - correctBottomGap;

                editTextLayout.setLayoutParams(params);
            }
        }
    }

    private void updatePrivacyGroup() {
        // MODIFY mode keeps the privacy panel hidden, so nothing is drawn.
        if (this.postMode == PostMode.MODIFY) {
            // 修正モードでは公開範囲を表示しない
        } else {
            if (StringUtils.isBlank(this.privacyGroupName)) {
                // An id that is not a default group leaves the label unchanged.
                PrivacyGroup.DefaultGroup defaultGroup = PrivacyGroup.DefaultGroup.get((int) this.privacyGroupId);

                if (defaultGroup != null) {
                    this.privacyGroupNameText.setText(defaultGroup.stringResId);
                    this.privacyGroupNameText.setCompoundDrawablesWithIntrinsicBounds(defaultGroup.drawableResId, 0, 0, 0);
                }
            } else {
                this.privacyGroupNameText.setText(this.privacyGroupName);
                // Custom groups show their name with one fixed icon.
                this.privacyGroupNameText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.post_icon_06, 0, 0, 0);
            }
        }
    }

    private void updateDecomment() {
        boolean lastDecommentFlag = this.postInfoHolder.getDecommentable();
        if (decommentToggleButton != null) {
            decommentToggleButton.setChecked(lastDecommentFlag);
        }
    }

    private void updateCountryTag() {
        // The country tag is hidden when not joined, when there is no residence, or when the
        // residence code is 1000 or 0.
        if (!this.isJoinCountryTag) {
            countryTagImageView.setVisibility(View.GONE);
        } else if (this.userResidence == null) {
            countryTagImageView.setVisibility(View.GONE);
        } else if (this.userResidence.code == 1000 || this.userResidence.code == 0) {
            countryTagImageView.setVisibility(View.GONE);
        } else {
            countryTagImageView.setVisibility(View.VISIBLE);

            int groupId = hashCode();
            boolean isJapanese = JapanStringUtils.isJapanese(this.userResidence.code);

            Resources res = getResources();
            int width = res.getDimensionPixelSize(R.dimen.postcommit_country_tag_width);
            int height = res.getDimensionPixelSize(R.dimen.postcommit_country_tag_height);

            for (TagCountry tagCountry : this.countryTagContainer.list) {
                // && binds tighter than ||, so for a residence JapanStringUtils reports as
                // Japanese the first entry with id 1062 or the residence code is used; otherwise
                // only the residence code matches.
                if (isJapanese && tagCountry.tagId == 1062 || tagCountry.tagId == this.userResidence.code) {
                    String url = tagCountry.getInitSkinBgUrlFitMig(width, height);
                    ImageFactory.loadImageSmall(groupId, url, countryTagImageView, tagImageLoadListener);
                    break;
                }
            }
        }
    }

    private void updateSelectTag() {
        // A one-shot layout listener runs updateAgainSelectTag once the slots below have been
        // filled and measured.
        LinearLayout layout = (LinearLayout) findViewById(R.id.tag_item_layout);
        ViewTreeObserver vto = layout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {

                updateAgainSelectTag(layout);
                ViewTreeObserver obs = layout.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });

        ArrayList<Tag> selectTagList = this.postInfoHolder.getEffectiveTagList();

        int arrayLength = tagLayout.length;

        for (int i = 0; i < arrayLength; i++) {
            ImageView imageView = (ImageView) tagLayout[i].findViewById(R.id.posting_tag_image);
            TextView textView = (TextView) tagLayout[i].findViewById(R.id.posting_tag_text);
            View verticalLine = tagLayout[i].findViewById(R.id.posting_tag_vertical_line);

            // Slot i shows the i-th effective tag: recommended tags as a small image, others as
            // their name; slots beyond the list are hidden.
            if (selectTagList.size() > i) {
                boolean recommendFlag = selectTagList.get(i).recommendedFlag;
                if (recommendFlag) {

                    String imageUrl = selectTagList.get(i).recommendedImageSmallUrl;
                    ImageFactory.loadImageSmall(hashCode(), imageUrl, imageView, tagImageLoadListener);

                    imageView.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.GONE);
                } else {
                    textView.setText(selectTagList.get(i).tagName);
                    imageView.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                }

                // 先頭のタグは国タグが表示される場合のみ区切り線を付ける
                boolean needSeparator = i > 0 || (i==0&& hasResidence() && true == this.isJoinCountryTag);
                verticalLine.setVisibility(needSeparator ? View.VISIBLE : View.GONE);
                tagLayout[i].setVisibility(View.VISIBLE);
            } else {
                verticalLine.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);

                tagLayout[i].setVisibility(View.GONE);
            }
        }
    }

    private boolean hasResidence() {
        return (this.userResidence != null) && (this.userResidence.code != 1000);
    }

    @Deprecated
    private void updateSnsPostYnStatus() {
    }

    /**
     * レイアウト確定後に、タグのテキスト幅を利用可能な幅に合わせて調整する.
     */
    private void updateAgainSelectTag(LinearLayout layout) {
        // Fits tag texts into the row: available width is the row width minus image slots, country
        // tag and separators; if all texts fit they keep their natural width, otherwise short
        // texts keep theirs and long ones share what is left.
        int arrayLength = tagLayout.length;

        int totalImageViewSize = 0;
        int totalTextViewCount = 0;
        int totalTextLineWidth = 0;
        int totalTextWidth = 0;

        Resources res = getResources();

        for (int i = 0; i < arrayLength; i++) {
            View verticalLine = tagLayout[i].findViewById(R.id.posting_tag_vertical_line);
            ImageView imageView = (ImageView) tagLayout[i].findViewById(R.id.posting_tag_image);
            TextView textView = (TextView) tagLayout[i].findViewById(R.id.posting_tag_text);

            // 1,verticalLine
            if (verticalLine.getVisibility() == View.VISIBLE) {
                int margin = res.getDimensionPixelSize(R.dimen.post_main_list_tag_item_margin);
                totalTextLineWidth += verticalLine.getWidth() + margin * 2;
            }

            // 2,calcurate imageView or textView
            if (imageView.getVisibility() == View.VISIBLE) {
                totalImageViewSize += res.getDimensionPixelSize(R.dimen.post_main_list_tag_item_size);
            } else if (textView.getVisibility() == View.VISIBLE) {
                TextPaint textPaint = textView.getPaint();
                int textWidth = (int) textPaint.measureText(textView.getText().toString());
                textWidth += (textView.getPaddingLeft() + textView.getPaddingRight());

                totalTextWidth += textWidth;
                totalTextViewCount++;
            }
        }

        // 3,国タグ

        if (this.isJoinCountryTag) {
            int width = res.getDimensionPixelSize(R.dimen.postcommit_country_tag_width);
            int margin = res.getDimensionPixelSize(R.dimen.post_main_list_tag_item_margin);
            totalImageViewSize += width + margin * 2;
        }

        // 4,利用可能な長さ（そして、長いテキストの計算）
        int layoutWidth = layout.getWidth();

        int avaliableSize = layoutWidth - totalImageViewSize - totalTextLineWidth;


        int maxWidthZerTextViewCount = 0;
        for (int i = 0; i < arrayLength; i++) {
            TextView textView = (TextView) tagLayout[i].findViewById(R.id.posting_tag_text);

            if (textView.getVisibility() == View.VISIBLE) {
                TextPaint textPaint = textView.getPaint();
                int textWidth = (int) textPaint.measureText(textView.getText().toString());
                textWidth += (textView.getPaddingLeft() + textView.getPaddingRight());

                // E.g. available 486 px with texts 300 and 200: the total 500 exceeds 486 and the
                // fair share is 243, so 300 is marked long, while 200 keeps its width, leaving 286
                // for one long text.
                if (totalTextWidth > avaliableSize && textWidth > avaliableSize / totalTextViewCount) {
                    textView.setMaxWidth(0);
                    // The view tag records whether this text was marked long, for the final pass.
                    textView.setTag(true);

                    maxWidthZerTextViewCount++;
                } else {
                    textView.setMaxWidth(textWidth);
                    textView.setTag(false);

                    avaliableSize -= textWidth;
                    totalTextViewCount--;
                }
            }
        }

        for (int i = 0; i < arrayLength; i++) {
            TextView textView = (TextView) tagLayout[i].findViewById(R.id.posting_tag_text);

            if (textView.getVisibility() == View.VISIBLE) {
                boolean isLongText = (Boolean) textView.getTag();
                if (isLongText) {
                    // Each long text gets an equal share of the width left over, e.g. 286 px split
                    // over one text stays 286.
                    textView.setMaxWidth(avaliableSize / maxWidthZerTextViewCount);
                }
            }
        }
    }

    private void updateSelectUser() {
        // Fills the five slots of the first row and then the five of the second; users beyond ten
        // are not shown and empty slots are hidden.
        int listSize = this.pointedUserList.size();
        Iterator<GraphUser> iterator = this.pointedUserList.iterator();

        int graphUserSize = getResources().getDimensionPixelSize(R.dimen.postcommit_graph_user_size);

        int firstLayoutLength = this.userImageLayoutFirst.length;
        int totalLength = this.userImageLayoutFirst.length + this.userImageLayoutSecond.length;

        for (int i = 0; i < totalLength; i++) {
            View[] userImageLayout;
            int userImageIndex;
            if (i < firstLayoutLength) {
                userImageLayout = this.userImageLayoutFirst;
                userImageIndex = i;
            } else {
                userImageLayout = this.userImageLayoutSecond;
                userImageIndex = i - firstLayoutLength;
            }

            ImageView imageView = (ImageView) userImageLayout[userImageIndex];
            if (listSize > i && iterator.hasNext()) {
                GraphUser user = iterator.next();

                ImageFactory.loadImageSmall(hashCode(), user.getInitUserProfileUrlFit(graphUserSize), imageView,
                        this.profileImageLoadListener);
                userImageLayout[userImageIndex].setVisibility(View.VISIBLE);
                userImageLayout[userImageIndex].invalidate();
            } else {
                userImageLayout[userImageIndex].setVisibility(View.GONE);
            }
        }
    }

    /**
     * ビューを初期化する.
     */
    private void initViews() {
        mainLayout = (ViewGroup) findViewById(R.id.post_main_layout);

        mainLayoutBlocker = findViewById(R.id.post_main_layout_blocker);

        snsShareLayout = (ViewGroup) findViewById(R.id.camera_post_sns_layout);
        postBtn = findViewById(R.id.post_btn);

        photoView = (ImageView) findViewById(R.id.post_back_ground_img);
        // Tapping the background photo slides the main panel up or down.
        this.photoView.setOnClickListener(onClickPhotoViewListener);

        // Five icon slots per row, ten in all, used by updateSelectUser.
        this.userImageLayoutFirst = new View[]{
            findViewById(R.id.posting_icon_image_layout_1),
            findViewById(R.id.posting_icon_image_layout_2),
            findViewById(R.id.posting_icon_image_layout_3),
            findViewById(R.id.posting_icon_image_layout_4), findViewById(R.id.posting_icon_image_layout_5)};

        this.userImageLayoutSecond = new View[]{
            findViewById(R.id.posting_icon_image_layout_6),
            findViewById(R.id.posting_icon_image_layout_7),
            findViewById(R.id.posting_icon_image_layout_8),
            findViewById(R.id.posting_icon_image_layout_9), findViewById(R.id.posting_icon_image_layout_10)};

        // Three tag slots; addDecommentTag only adds the hidden tag while fewer than three tags
        // are set.
        this.tagLayout = new View[]{
            findViewById(R.id.posting_tag_layout_1),
            findViewById(R.id.posting_tag_layout_2), findViewById(R.id.posting_tag_layout_3)};

        this.countryTagImageView = (ImageView) findViewById(R.id.country_tag_image);
        this.privacyLayout = (ViewGroup) findViewById(R.id.privacy_layout);
        this.privacyGroupNameText = (TextView) findViewById(R.id.privacy_group_name);
        
        this.decommentLayout = (ViewGroup) findViewById(R.id.camera_post_decomment_layout);
        this.decommentToggleButton = (ToggleButton) findViewById(R.id.decomment_toggle_button);
    }

    /**
     * テキスト入力欄を初期化する.
     */
    private void initEditText() {
        editTextLayout = (ViewGroup) findViewById(R.id.write_editor_layout);

        editText = (EditText) findViewById(R.id.write_editor);
        // The filter stops input at 300 characters; the watcher below shows a toast once the text
        // reaches that length.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LIMIT_TEXT_MAX_LENGTH)});

        writeCount = (TextView) findViewById(R.id.write_counter);
        writeCount.setText(String.valueOf(LIMIT_TEXT_MAX_LENGTH));
        TextWatcher watcher = new DefaultTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = editText.getText().toString();
                if (str.length() >= LIMIT_TEXT_MAX_LENGTH) {
                    ToastUx.show(String.format(Locale.US, getString(R.string.caption_limit), LIMIT_TEXT_MAX_LENGTH));
                }

                // The remaining count is taken from the changed text, and the caption is mirrored
                // into the holder on every change so saved state and other screens see it.
                writeCount.setText(String.valueOf(LIMIT_TEXT_MAX_LENGTH - s.length()));
                postInfoHolder.setPostCaption(s.toString());
            };
        };
        editText.addTextChangedListener(watcher);

        // 背景写真の表示中は入力欄へのタッチで元に戻す
        editText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;
                // On release, a touch while the photo is revealed slides the panel back and is
                // consumed, and a touch during the animation is dropped, so the box cannot be
                // edited in either state.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    ret = ignoreClick();
                }

                return ret;
            }
        });

        // 以前の値を回復する
        String captionText = this.postInfoHolder.getPostCaption();
        // The cursor is moved to the end of the restored caption; a null caption leaves the
        // selection alone.
        editText.setText(captionText);
        if (captionText != null) {
            editText.setSelection(captionText.length());
        }
    }

    /**
     * ImageViewの大きさを調整する.
     * 
     * @param imgWidth
     *            元画像の幅
     * @param imgHeight
     *            元画像の高さ
     */
    private void adjustImageViewSize(int imgWidth, int imgHeight) {
        // Width always equals the screen width; a landscape image keeps its ratio, e.g. 1280x960
        // on a 1080 px screen gives height 810, while portrait and square images get a square
        // view.
        Display display = getWindowManager().getDefaultDisplay();

        int screenWidth = display.getWidth();

        ViewGroup.LayoutParams lp = photoView.getLayoutParams();
        lp.width = screenWidth;

        if (imgWidth > imgHeight) {
            lp.height = (int) (imgHeight * ((float) screenWidth / imgWidth));
        } else {
            lp.height = screenWidth;
        }

        photoView.setLayoutParams(lp);
    }

    /**
     * Animation state: how far the panel moved, whether the photo is revealed, and whether a slide
     * is running, which ignoreClick checks.
     */
    private float moveDistance = 0.0f;
    private boolean isPhotoViewShown = false;
    private boolean isRunningAnimation = false;

    private void toggleMainLayoutAnimation() {
        // The keyboard is hidden and focus cleared so the box does not stay active under the
        // moving panel.
        InputMethodManagerHelper.hideIME(this, editText);
        editText.clearFocus();

        // アニメーション終わり前にクリックされた場合を防止
        mainLayout.setEnabled(false);
        photoView.setEnabled(false);

        isPhotoViewShown = !isPhotoViewShown;

        if (isPhotoViewShown) {
            View shadow = findViewById(R.id.post_main_layout_shadow);
            int shadowHeight = shadow.getHeight();

            // The panel rises from the photo's top to its own bottom minus the shadow height, e.g.
            // 1500 - 150 - 30 = 1320 px, leaving the shadow strip in view.
            moveDistance = (mainLayout.getBottom() - photoView.getTop()) - shadowHeight;

            mainLayout.setEnabled(false);
            editText.setLongClickable(false);
            // The blocker catches taps on the raised panel; it is removed and long clicks are
            // enabled again when sliding back.
            mainLayoutBlocker.setVisibility(View.VISIBLE);
        } else {
            mainLayout.setEnabled(true);
            editText.setLongClickable(true);
            mainLayoutBlocker.setVisibility(View.GONE);
        }

        TranslateAnimation transAni;
        if (isPhotoViewShown) {
            transAni = new TranslateAnimation(0, 0, 2.0f, -moveDistance);
        } else {
            transAni = new TranslateAnimation(0, 0, -moveDistance, 2.0f);
        }

        transAni.setFillEnabled(true);
        // Fill after keeps the panel at the animation's end position when it finishes.
        transAni.setFillAfter(true);
        transAni.setDuration(ANI_DURATION);
        transAni.setZAdjustment(Animation.ZORDER_BOTTOM);
        LayoutAnimationController controller = new LayoutAnimationController(transAni);

        mainLayout.setLayoutAnimation(controller);
        mainLayout.setLayoutAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
                isRunningAnimation = true;
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Views are enabled again only when the slide ends, so taps during the slide are
                // lost.
                mainLayout.clearAnimation();
                mainLayout.setEnabled(true);

                photoView.setEnabled(true);

                isRunningAnimation = false;
            }
        });
        mainLayout.startLayoutAnimation();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_TAG_SELECT:
                // The flag is reset whatever the result, so a later recreation clears the holder
                // as usual.
                this.requestTagSelect = false;
                if (resultCode == Activity.RESULT_OK) { 
                    if (intent != null) {
                        // The tag screen's choice defaults to joined; only new posts store it as a
                        // preference.
                        isJoinCountryTag = intent.getBooleanExtra("joinCountryTag", true);
                        if (PostMode.MODIFY != postMode) {
                            PreferencesUtils.setValue(this, PREFERENCE_LAST_COUNTRY_TAG, isJoinCountryTag);
                        }
                    }
                }

                break;
            case REQUEST_USER_SELECT:
                this.requestUserSelect = false;

                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        Object extraData = intent.getSerializableExtra("selectedUser");
                        if (extraData instanceof ArrayList) {
                            @SuppressWarnings("unchecked")
                            List<GraphUser> selectUserList = (ArrayList<GraphUser>) extraData;

                            // The returned list replaces the current one entirely.
                            this.pointedUserList = selectUserList;
                        }
                    }
                }
                break;
            case REQUEST_LOGIN:
                // A failed or canceled login ends the screen only when the post came from another
                // app.
                if (true == this.startedFromOtherApp && Activity.RESULT_OK != resultCode) {
                    this.finish();
                }

                break;

            case REQUEST_PRIVACY_SELECT:
                if (resultCode == Activity.RESULT_OK) {
                    if (intent != null) {
                        // A missing id falls back to the public group; updatePrivacyGroup redraws
                        // at once.
                        this.privacyGroupId = intent.getLongExtra("privacyGroupId",
                                PrivacyGroup.DefaultGroup.PUBLIC.groupId);

                        this.privacyGroupName = intent.getStringExtra("privacyGroupName");

                        this.updatePrivacyGroup();
                    }
                }

                break;
        }

    }

    @Override
    public void onShareChanged(Share share) {
    }

    @Override
    protected void onUpdatePermissionFailed(SocialType socialType) {
        super.onUpdatePermissionFailed(socialType);

        // A failed permission update flips that service's activation back and redraws the SNS
        // panel.
        SocialServiceController socialServiceController = this.socialServiceControllers.get(socialType);
        if (socialServiceController != null) {
            socialServiceController.toggleActivation();

            invalidateSnsLayout();
        }
    }

    @Override
    public void onSocialServiceChanged(SocialService socialService) {
        // Sorts each service into the visible list when it has an access token and is activated,
        // or into the invisible list otherwise; neither list ever holds a type twice.
        if (socialService != null) {
            SocialType type = socialService.getSocialType();
            boolean isSocialServiceConnected = StringUtils.isNotBlank(socialService.getAccessToken());
            if (true == isSocialServiceConnected) {

                if (true == socialService.isActivated()) {
                    if (SocialType.FACEBOOK == type) {
                        // For FACEBOOK the publish permission check is posted to run later on the
                        // handler, not inside this callback.
                        this.handler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                checkFacebookPublishPermission();
                            }
                        });
                    }
                    
                    if (false == this.visiableSnsList.contains(type)) this.visiableSnsList.add(type);
                    this.invisiableSnsList.remove(type);
                } else {
                    this.visiableSnsList.remove(type);
                    if (false == this.invisiableSnsList.contains(type)) this.invisiableSnsList.add(type);
                }
            } else {
                this.visiableSnsList.remove(type);
                if (false == this.invisiableSnsList.contains(type)) this.invisiableSnsList.add(type);
            }

            // A connect started by one of the SNS buttons ends here: once connected, the register
            // confirmation is shown and the pending service cleared.
            if (this.lastConnectSocialService != null && true == SocialHelper.checkConnected(socialService)) {
                this.lastConnectSocialService = null;
                SocialHelper.registerConfirm(this, socialService, null, true, true);
            }

            toggleButton();
        }
    }

    /**
     * Both lists keep the button visible; selected marks an activated service, unselected one that
     * is off or not connected.
     */
    private void toggleButton() {
        for (SocialType socialType : this.visiableSnsList) {
            ImageButton imageButton = this.snsListImageButton.get(socialType);
            if (imageButton != null) {
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setSelected(true);
            }
        }

        for (SocialType socialType : this.invisiableSnsList) {
            ImageButton imageButton = this.snsListImageButton.get(socialType);
            if (imageButton != null) {
                imageButton.setVisibility(View.VISIBLE);
                imageButton.setSelected(false);
            }
        }
    }

    /**
     * 画像投稿の場合のみ、Facebookの投稿権限を一度だけ要求する.
     */
    @SuppressWarnings("deprecation")
    private void checkFacebookPublishPermission() {
        // Only IMAGE posts ask for the publish permission.
        if (PostMode.IMAGE != postMode) {
            return;
        }

        // The right side reads as the flag being false, so the request is made at most once until
        // onClickFbPostYnBtn resets the flag; any exception from the request is ignored.
        if (!authManager.hasPublishPermission(SocialType.FACEBOOK) && true == checkedFacebookPublishPermission == false) {
            try {
                checkedFacebookPublishPermission = true;
                authManager.requestPublishPermission(SocialType.FACEBOOK);
            } catch (Exception e) {
                //ignore
            }
        }
    }

    private boolean checkedFacebookPublishPermission = false;

    /**
     * Returns true, which aborts the post, when there is no FACEBOOK controller, or when the
     * service is connected and activated without publish permission and the request call does not
     * throw; the user then presses post again.
     */
    private boolean needFacebookPublishPermissionFirst() {
        boolean need = false;

        SocialServiceController socialServiceController = socialServiceControllers.get(SocialType.FACEBOOK);

        if (socialServiceController == null) {
            need = true;
        } else if (socialServiceController.isConnected() && socialServiceController.isActivated()) {
            if (!authManager.hasPublishPermission(SocialType.FACEBOOK)) {
                try {
                    authManager.requestPublishPermission(SocialType.FACEBOOK);

                    need = true;
                } catch (Exception e) {
                    //ignore
                }
            }
        }

        return need;
    }
  
    private final View.OnClickListener onClickPhotoViewListener = new View.OnClickListener()   {
        public void onClick(View v) {
            toggleMainLayoutAnimation();
        }
    };
    
    public void onClickMainLayoutBlocker(View view) {
        toggleMainLayoutAnimation();
    }

    public void onClickPrivacy(View view) {
        PrivacyGroupSelectActivity.startActivityForResult(this, REQUEST_PRIVACY_SELECT, privacyGroupId);
    }

    public void onClickDecomment(View view) {
        // The toggle is stored in both the holder and the preference, so the next new IMAGE post
        // starts with the same choice.
        boolean lastDecommentFlag = decommentToggleButton.isChecked();
        postInfoHolder.setDecommentable(lastDecommentFlag);
        PreferencesUtils.setValue(this, PREFERENCE_LAST_DECOMMENT_FLAG, lastDecommentFlag);

        if (true == lastDecommentFlag) {
            NStatHelper.sendEvent(areaCode, "decommenton");

            addDecommentTag();
        } else {
            NStatHelper.sendEvent(areaCode, "decommentoff");

            // Turning it off removes the hidden tag by name and redraws the tag slots at once.
            postInfoHolder.removeEffectiveTagList(DECOMMENT_TAG_NAME);

            updateSelectTag();
        }
    }

    private void addDecommentTag() {
        // With three tags already set there is no room, so nothing is added.
        if (postInfoHolder.getEffectiveTagListSize() < 3) {
            // 非表示タグ処理
            if (decommentTag != null) {
                setupDecommentTag();
            } else {
                loadDecommentTagAndSet();
            }
        }

    }

    /**
     * 非表示タグを設置する.
     */
    private void setupDecommentTag() {
        // 重複しないように一旦削除してから追加する
        this.postInfoHolder.removeEffectiveTagList(DECOMMENT_TAG_NAME);

        // Adds the cached tag after the removal above and redraws the slots.
        this.postInfoHolder.addEffectiveTagList(decommentTag);

        updateSelectTag();
    }

    /**
     * おすすめタグの中から非表示タグを取得して設置する.
     */
    private void loadDecommentTagAndSet() {
        // The cache key is built once and only when logged in; while blank, the cache is neither
        // read nor written.
        if (StringUtils.isBlank(recommendCacheKey) && LoginFacade.isLogined()) {
            // ログインしている場合のみ、キャッシュからタグを読み込むのが可能.
            String userHash = LoginFacade.getUserHash();
            recommendCacheKey = userHash + "_recommendTag";
        }

        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            private ListContainer<Tag> lastRecommendTagContainer = null;

            public void findDecommentTag() {
                if (lastRecommendTagContainer != null && lastRecommendTagContainer.list != null) {
                    for (Tag tag : lastRecommendTagContainer.list) {
                        if (DECOMMENT_TAG_NAME.equalsIgnoreCase(tag.tagName)) {
                            decommentTag = tag;
                            break;
                        }
                    }
                }
            }

            @SuppressWarnings("unchecked")
            public boolean executeExceptionSafely() {
                if (!StringUtils.isBlank(recommendCacheKey)) {
                    lastRecommendTagContainer = (ListContainer<Tag>) getCacheProxy().getFromCache(
                            TagSelectActivity.recommendCacheCategory, recommendCacheKey);
                    findDecommentTag();
                }

                if (decommentTag == null) {
                    TagAPI api = new TagAPI();
                    lastRecommendTagContainer = api.getRecommendTags();
                    findDecommentTag();

                    if (!StringUtils.isBlank(recommendCacheKey) && lastRecommendTagContainer != null
                            && lastRecommendTagContainer.list != null) {
                        getCacheProxy().putInQueue(
                                TagSelectActivity.recommendCacheCategory,
                                recommendCacheKey,
                                ListContainerSyncManager.truncateList(lastRecommendTagContainer));
                    }
                }

                return decommentTag != null;
            }

            @Override
            public void onResult(boolean result, Exception e) {

                // The tag is added only on success; a failure leaves the tag list unchanged.
                if (true == result && null != decommentTag) {
                    setupDecommentTag();
                }
            }
        });

        task.execute();
    }

    public void onClickSelectTagBtn(View v) {

        if (true == needLoginFirst()) {
            return;
        }

        if (true == ignoreClick()) {
            return;
        }

        NStatHelper.sendEvent(areaCode, "tagselect");

        // Set before launching so a recreation while the tag screen is open keeps the holder's
        // data.
        this.requestTagSelect = true;

        String hideDecommentTagName = null;
        // && binds tighter than ||, so text posts in TEXT mode or text posts being modified hide
        // the hidden tag in the tag screen.
        if (PostMode.TEXT == postMode || post != null && PostType.TEXT == post.postType) {
            hideDecommentTagName = DECOMMENT_TAG_NAME;
        }

        TagSelectActivity.startActivityForResult(this, REQUEST_TAG_SELECT, isJoinCountryTag, userResidence, hideDecommentTagName);
    }

    public void onClickSelectUserBtn(View v) {
        if (true == needLoginFirst()) {
            return;
        }

        if (true == ignoreClick()) {
            return;
        }

        NStatHelper.sendEvent(areaCode, "userselect");

        // Set before launching so a recreation while selecting users keeps the holder's data.
        this.requestUserSelect = true;

        PointedSelectFrameFragmentActivity.startActivityForResult(this, REQUEST_USER_SELECT, (ArrayList<GraphUser>) pointedUserList);
    }

    public void onClickMainShadowBtn(View v) {
        // Only used to slide the panel back when the photo is revealed.
        if (true == ignoreClick()) {
            return;
        }
    }

    public void onClickFbPostYnBtn(View v) {
        if (true == needLoginFirst()) {
            return;
        }

        if (true == ignoreClick()) {
            return;
        }

        SocialServiceController socialServiceController = socialServiceControllers.get(SocialType.FACEBOOK);
        if (socialServiceController != null) {
            // 切り替える度に投稿権限を再確認する
            checkedFacebookPublishPermission = false;
            // A connected service just flips activation; otherwise a connect starts and the type
            // is remembered so onSocialServiceChanged shows the register confirmation.
            if (true == socialServiceController.isConnected()) {
                if (socialServiceController.isActivated()) {
                    NStatHelper.sendEvent(areaCode, "fbmpoff");
                } else {
                    NStatHelper.sendEvent(areaCode, "fbmpon");
                }
                socialServiceController.toggleActivation();
            } else {
                NStatHelper.sendEvent(areaCode, "fbon");
                this.lastConnectSocialService = socialServiceController.getSocialType();
                socialServiceController.connectSocialService();
            }

            invalidateSnsLayout();
        }

    }

    public void onClickTwPostYnBtn(View v) {
        if (true == needLoginFirst()) {
            return;
        }

        if (true == ignoreClick()) {
            return;
        }

        SocialServiceController socialServiceController = socialServiceControllers.get(SocialType.TWITTER);
        if (socialServiceController != null) {
            // Same flow as the Facebook button, without the permission reset.
            if (true == socialServiceController.isConnected()) {
                if (socialServiceController.isActivated()) {
                    NStatHelper.sendEvent(areaCode, "twtmpoff");
                } else {
                    NStatHelper.sendEvent(areaCode, "twtmpon");
                }

                socialServiceController.toggleActivation();
            } else {
                NStatHelper.sendEvent(areaCode, "twton");
                this.lastConnectSocialService = socialServiceController.getSocialType();

                socialServiceController.connectSocialService();
            }

            invalidateSnsLayout();
        }
    }

    public void onClickWeiboPostYnBtn(View v) {
        if (true == needLoginFirst()) {
            return;
        }

        if (true == ignoreClick()) {
            return;
        }

        SocialServiceController socialServiceController = socialServiceControllers.get(SocialType.WEIBO);
        if (socialServiceController != null) {
            // Same flow as the Twitter button for WEIBO.
            if (true == socialServiceController.isConnected()) {
                if (socialServiceController.isActivated()) {
                    NStatHelper.sendEvent(areaCode, "wbmpoff");
                } else {
                    NStatHelper.sendEvent(areaCode, "wbmpon");
                }

                socialServiceController.toggleActivation();
            } else {
                NStatHelper.sendEvent(areaCode, "wbon");
                this.lastConnectSocialService = socialServiceController.getSocialType();
                socialServiceController.connectSocialService();
            }

            invalidateSnsLayout();
        }
    }

    public void onClickRenPostYnBtn(View v) {
        if (true == needLoginFirst()) {
            return;
        }

        if (true == ignoreClick()) {
            return;
        }

        SocialServiceController socialServiceController = socialServiceControllers.get(SocialType.RENREN);
        if (socialServiceController != null) {
            // Same flow as the Twitter button for RENREN.
            if (true == socialServiceController.isConnected()) {
                if (socialServiceController.isActivated()) {
                    NStatHelper.sendEvent(areaCode, "renmpoff");
                } else {
                    NStatHelper.sendEvent(areaCode, "renmpon");
                }

                socialServiceController.toggleActivation();
            } else {
                NStatHelper.sendEvent(areaCode, "renon");
                this.lastConnectSocialService = socialServiceController.getSocialType();
                socialServiceController.connectSocialService();
            }

            invalidateSnsLayout();
        }
    }

    private void invalidateSnsLayout() {
        snsShareLayout.invalidate();
    }

    // アニメーション中、または背景写真の表示中はクリックを無視する（表示中なら元に戻す）
    private boolean ignoreClick() {
        // Returns true while a slide runs (the click is dropped) or while the photo is revealed
        // (the panel slides back and the click is consumed); false only when the panel is idle and
        // down.
        boolean ignored = true;
        if (!isRunningAnimation) {
            if (isPhotoViewShown) {
                toggleMainLayoutAnimation();
            } else {
                ignored = false;
            }
        }
        return ignored;
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(areaCode, "backbutton");

        switch (postMode) {
            case MODIFY:
            case TEXT:
                // MODIFY and TEXT leave at once with an empty caption; a non-empty caption falls
                // through to the confirmation dialog below.
                String caption = this.postInfoHolder.getPostCaption();
                if (true == StringUtils.isEmpty(caption)) {
                    back();

                    break;
                }

            default:
                new AlertDialogFragment.Builder(this).setTitle(R.string.dialog_highlight_to_quit_writing)
                        .setMessage(R.string.post_close_msg)
                        .setPositiveButton(R.string.dialog_highlight_to_quit_writing, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                back();
                            }
                        }, true).setNegativeButton(R.string.close, null).show();
                break;

            // IMAGE posts go back without asking.
            case IMAGE:
                back();

                break;
        }
    }

    private void back() {
        Intent i = new Intent();
        // The result carries reentryImageDeco so the caller can tell that this screen was left
        // with Back.
        i.putExtra("reentryImageDeco", true);
        setResult(RESULT_CANCELED, i);

        super.onBackPressed();
    }

    /**
     * Set while a submit is under way so a second tap on post does nothing; cleared on early
     * returns and failed results, while a successful post ends the screen.
     */
    private boolean commitOngoingFlag = false;

    private void beginCommitOngoing() {
        this.commitOngoingFlag = true;
        this.postBtn.setClickable(false);
    }

    private void endCommitOngoing() {
        this.commitOngoingFlag = false;

        this.postBtn.setClickable(true);
    }

    /**
     * 投稿ボタン.
     * 
     * @param v
     */
    public void onClickPostBtn(final View v) {
        NStatHelper.sendEvent(areaCode, "postbutton");

        if (true == commitOngoingFlag) {
            return;
        }

        beginCommitOngoing();

        if (true == needLoginFirst()) {
            endCommitOngoing();

            return;
        }

        // Only IMAGE posts wait for the Facebook publish permission.
        if (PostMode.IMAGE == postMode && true == needFacebookPublishPermissionFirst()) {
            endCommitOngoing();
            
            return;
        }

        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {

            @Override
            public boolean executeExceptionSafely() {
                boolean succeeded = true;

                switch (postMode) {
                    case MODIFY:
                        // Each mode runs its own submit method, and its boolean becomes the task
                        // result.
                        succeeded = modify();
                        break;
                    case TEXT:
                        succeeded = postText();
                        break;
                    case IMAGE:
                        succeeded = postImage();
                        break;
                }

                return succeeded;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // Blind and deleted post errors are handed to throwErrorCode and end handling
                // here; both codes are kept out of the task's own error display below.
                if (e != null && e instanceof InvalidStatusCodeExceptionEx) {
                    InvalidStatusCodeExceptionEx invalidStatus = (InvalidStatusCodeExceptionEx) e;
                    ErrorCode errorCode = ErrorCode.valueOf(invalidStatus.actualCode);

                    switch (errorCode) {
                        case CODE_BLIND_POST:
                            throwErrorCode(post, errorCode);
                            return;
                        case CODE_DELETED_POST:
                            throwErrorCode(post, errorCode);
                            return;
                    }
                }

                // Success leaves the screen; failure lets the user press post again.
                if (true == result) {
                    endOfActivity();
                } else {
                    endCommitOngoing();
                }
            }

            private void endOfActivity() {
                // MODIFY returns the updated Post to the caller as RESULT_OK.
                if (PostMode.MODIFY == postMode) {
                    Intent intent = new Intent();
                    intent.putExtra("postModel", post);
                    setResult(RESULT_OK, intent);

                    finish();
                } else {
                    if (true == startedFromOtherApp) {
                        // For posts from another app with the preference set (default true), a
                        // dialog lets the user go to the main screen as a new task or back to the
                        // previous stack.
                        boolean isEnteredPostWrite = PreferencesUtils.getValue(PostCommitActivity.this, "BaseConstant",
                                "entered_post_write", true);
                        if (true == isEnteredPostWrite) {
                            new AlertDialogFragment.Builder(PostCommitActivity.this)
                                    .setTitle(R.string.dialog_highlight_to_quit_editing)
                                    .setMessage(R.string.complete_post_continue_previous)
                                    .setPositiveButton(R.string.dialog_highlight_to_quit_editing,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ActivityHelper.startMainClearTaskNewTask(PostCommitActivity.this);
                                                }
                                            }, true)
                                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ActivityHelper.startMainPreviouseStack(PostCommitActivity.this);
                                        }
                                    }).show();
                        } else {
                            ActivityHelper.startMainClearTaskNewTask(PostCommitActivity.this);
                        }
                    } else {
                        ActivityHelper.startMainClearTaskNewTask(PostCommitActivity.this);
                    }
                }
            }

        });

        task.addAlwaysHideErrorCode(ErrorCode.CODE_BLIND_POST);
        task.addAlwaysHideErrorCode(ErrorCode.CODE_DELETED_POST);
        // The progress dialog cannot be canceled while the post is being sent.
        task.setCancelable(false);

        task.execute();
    }

    public void onClickCloseBtn(View v) {
        new AlertDialogFragment.Builder(this).setTitle(R.string.dialog_highlight_to_quit_writing)
                .setMessage(R.string.post_close_msg)
                .setPositiveButton(R.string.dialog_highlight_to_quit_writing, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                }, true).setNegativeButton(R.string.close, null).show();
    }

    /**
     * 投稿画面を閉じる.
     */
    private void close() {
        // Entered from Pick, the main activity is brought back on top with ignoreReset; otherwise
        // the screen returns RESULT_OK with its own intent.
        if (true == ActivityHelper.isTaskFromPick(this)) {
            // ピックから入った時に投稿画面を閉じる
            Intent intent = new Intent(this, MainFrameFragmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("ignoreReset", true);
            PostCommitActivity.this.startActivity(intent);
            PostCommitActivity.this.finish();
        } else {
            // 他のアプリから呼ばれた時に投稿画面を閉じる
            Intent i = getIntent();
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * SNSに対する投稿用のリクエストを作る.
     * 
     * @return SNSに対する投稿用のリクエスト
     */
    @SuppressWarnings("deprecation")
    private SnsShareRequest getSnsShareRequest() {
        // The SNS caption is always empty; only services that are both connected and activated are
        // listed, each with its token, secret, user id and SnsType code.
        SnsShareRequest snsShareRequest = new SnsShareRequest();

        // 1.デバイスID
        snsShareRequest.deviceId = DeviceUtils.getDeviceId(getApplicationContext());

        // 2.投稿テキスト
        snsShareRequest.caption = "";

        // 3.Snsリスト
        snsShareRequest.snsList = new ArrayList<SnsList>();

        Set<Map.Entry<SocialType, SocialServiceController>> set = socialServiceControllers.entrySet();
        for (Iterator<Map.Entry<SocialType, SocialServiceController>> i = set.iterator(); i.hasNext();) {
            Map.Entry<SocialType, SocialServiceController> entry = i.next();
            SocialType socialType = entry.getKey();

            SocialServiceController socialServiceController = entry.getValue();

            if (!socialServiceController.isConnected() || !socialServiceController.isActivated()) {
                continue;
            }

            SnsList snsList = new SnsList();

            SocialService socialService = socialServiceController.getData();

            snsList.accessToken = socialService.getAccessToken();
            snsList.accessTokenSecret = socialService.getAccessTokenSecret();
            snsList.userId = socialService.getUserId();

            snsList.snsTypeCode = SnsType.get(socialType).getCode();

            snsShareRequest.snsList.add(snsList);
        }

        return snsShareRequest;
    }

    /**
     * 写真投稿.
     */
    private boolean postImage() {
        // Without a decoded bitmap nothing is uploaded and the post fails.
        if (photoBitmap == null)
            return false;

        String postText = this.postInfoHolder.getPostCaption();

        ArrayList<BaseUser> selectUserList = new ArrayList<BaseUser>();
        selectUserList.addAll(pointedUserList);
        ArrayList<Tag> selectTagList = this.postInfoHolder.getEffectiveTagList();

        SnsShareRequest snsShareRequest = getSnsShareRequest();

        boolean decommentable = this.postInfoHolder.getDecommentable();

        // 二重投稿チェックのためのエントリ.
        if (duplicateInfo == null) {
            duplicateInfo = new DuplicateInfo(postText, selectUserList, selectTagList, snsShareRequest);
        } else {
            DuplicateInfo newDuplicateInfo = new DuplicateInfo(postText, selectUserList, selectTagList, snsShareRequest);
            if (!duplicateInfo.equals(newDuplicateInfo)) {
                duplicateInfo = newDuplicateInfo;
            }
        }

        PostWrite postWrite = new PostWrite(PostType.IMAGE, duplicateInfo.getDuplicateInfoId(), privacyGroupId, postText, selectUserList,
                isJoinCountryTag, selectTagList, snsShareRequest, decommentable);

        UploadLocalProvider ulp = UploadLocalProvider.getInstance();
        // Returns true once the post is handed to uploadEx; this method does not wait on or
        // inspect any upload result.
        ulp.uploadEx(postWrite, photoBitmap);

        return true;
    }

    /**
     * テキスト投稿.
     */
    private boolean postText() {
        boolean result = false;

        String postText = this.postInfoHolder.getPostCaption();
        // A blank caption shows a toast and fails without calling the API.
        if (StringUtils.isBlank(postText)) {
            ToastUx.show(R.string.post_empty_text);
        } else {
            ArrayList<BaseUser> selectUserList = new ArrayList<BaseUser>();
            selectUserList.addAll(pointedUserList);
            List<Tag> selectTagList = postInfoHolder.getEffectiveTagList();

            SnsShareRequest snsShareRequest = getSnsShareRequest();

            if (duplicateInfo == null) {
                duplicateInfo = new DuplicateInfo(postText, selectUserList, selectTagList, snsShareRequest);
            } else {
                DuplicateInfo newDuplicateInfo = new DuplicateInfo(postText, selectUserList, selectTagList,
                        snsShareRequest);
                if (!duplicateInfo.equals(newDuplicateInfo)) {
                    duplicateInfo = newDuplicateInfo;
                }
            }

            PostAPI api = new PostAPI();

            // text post not send sns info
            Post post = api.postText(this.duplicateInfo.getDuplicateInfoId(), privacyGroupId, postText, selectUserList, isJoinCountryTag, selectTagList, null, false);

            // Success needs a returned post with an id of zero or more.
            if (post != null && post.postId > -1) {
                result = true;
            }
        }

        return result;
    }

    /**
     * 修正.
     */
    private boolean modify() {
        boolean result = true;
        // Reads the caption from the text box rather than the holder.
        String postText = editText.getText().toString();
        switch (post.postType) {
            case TEXT:
                // Blank text fails only for TEXT posts; non-blank text falls through to the
                // default branch, so image posts may be saved with an empty caption.
                if (StringUtils.isBlank(postText)) {
                    ToastUx.show(R.string.post_empty_text);
                    result = false;
                    break;
                }
            default:
                // The caller's Post is updated in place before sending, and endOfActivity returns
                // this same object.
                post.postText = postText;
                post.joinCountryTag = isJoinCountryTag;
                post.tags = postInfoHolder.getEffectiveTagList();

                post.pointedUser = new ArrayList<BaseUser>();
                post.pointedUser.addAll(pointedUserList);

                post.decommentable = postInfoHolder.getDecommentable();

                PostAPI api = new PostAPI();
                // The result is true whether or not modifyPost reports anything; exceptions go to
                // the task's error handling.
                api.modifyPost(this.post);

                break;
        }

        return result;
    }


    /**
     * Returns true and shows the login dialog when not logged in; callers stop on true.
     */
    private boolean needLoginFirst() {
        boolean needLogin;
        if (LoginFacade.isLogined()) {
            needLogin = false;
        } else {
            // ログインダイアログを表示する
            DialogHelper.showDialog(this, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
            needLogin = true;
        }

        return needLogin;
    }

    /** 二重投稿の場合チェックするための保存オブジェクト. */
    private static final class DuplicateInfo implements Serializable {
        private static final long serialVersionUID = -5539683929904086903L;

        private long duplicateInfoId = 0;
        private String captionText;
        private List<BaseUser> selectUserList;
        private List<Tag> selectTagList;

        private SnsShareRequest snsShareRequest;

        public DuplicateInfo(String captionText, List<BaseUser> selectUserList, List<Tag> selectTagList, SnsShareRequest snsShareRequest) {
            // The id is taken from System.nanoTime when the object is built, so a new object means
            // a new id.
            this.duplicateInfoId = System.nanoTime();

            this.captionText = captionText;
            this.selectUserList = selectUserList;
            this.selectTagList = selectTagList;

            this.snsShareRequest = snsShareRequest;
        }

        public long getDuplicateInfoId() {
            return duplicateInfoId;
        }

        @Override
        public boolean equals(Object o) {
            // Equal means the same caption, the same users by userHash in order, the same tags by
            // tagId in order, and the same SNS request; e.g. the same two tags in swapped order
            // make a new id.
            boolean result = true;

            if (!(o instanceof DuplicateInfo)) {
                result = false;
            } else {
                DuplicateInfo di = (DuplicateInfo) o;

                if (!this.captionText.equals(di.captionText)) {
                    result = false;
                } else {
                    int selectUserListSize = this.selectUserList.size();
                    if (selectUserListSize != di.selectUserList.size()) {
                        result = false;
                    } else {
                        for (int i = 0; i < selectUserListSize; i++) {
                            BaseUser userA = this.selectUserList.get(i);
                            BaseUser userB = di.selectUserList.get(i);

                            if (!userA.userHash.equals(userB.userHash)) {
                                result = false;
                                break;
                            }
                        }
                    }

                    if (true == result) {
                        int selectTagListSize = this.selectTagList.size();
                        if (selectTagListSize != di.selectTagList.size()) {
                            result = false;
                        } else {
                            for (int i = 0; i < selectTagListSize; i++) {
                                Tag tagA = this.selectTagList.get(i);
                                Tag tagB = di.selectTagList.get(i);

                                if (tagA.tagId != tagB.tagId) {
                                    result = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (true == result) {
                        if (!this.snsShareRequest.deviceId.equals(di.snsShareRequest.deviceId)) {
                            result = false;
                        } else if (!this.snsShareRequest.caption.equals(di.snsShareRequest.caption)) {
                            result = false;
                        } else {
                            int snsListSize = this.snsShareRequest.snsList.size();
                            if (snsListSize != di.snsShareRequest.snsList.size()) {
                                result = false;
                            } else {
                                // SNS entries are matched by type code, so their order does not
                                // matter, unlike users and tags; token, secret and user id must
                                // match, with null equal only to null.
                                Map<String, SnsList> tempCompareMap = new HashMap<String, SnsList>();
                                for (SnsList snsList : this.snsShareRequest.snsList) {
                                    tempCompareMap.put(snsList.snsTypeCode, snsList);
                                }

                                for (SnsList snsList : di.snsShareRequest.snsList) {
                                    SnsList tempSnsList = tempCompareMap.get(snsList.snsTypeCode);
                                    if (tempSnsList == null) {
                                        result = false;
                                        break;
                                    }

                                    if (tempSnsList.accessToken != null ) {
                                        if(!tempSnsList.accessToken.equals(snsList.accessToken)) {
                                            result = false;
                                            break;
                                        }
                                    } else if(snsList.accessToken != null) {
                                        result = false;
                                        break;
                                    }

                                    if(tempSnsList.accessTokenSecret != null ) {
                                        if(!tempSnsList.accessTokenSecret.equals(snsList.accessTokenSecret)) {
                                            result = false;
                                            break;
                                        }
                                    } else if(snsList.accessTokenSecret != null) {
                                        result = false;
                                        break;
                                    }

                                    if(tempSnsList.userId != null) {
                                        if(!tempSnsList.userId.equals(snsList.userId)) {
                                            result = false;
                                            break;
                                        }
                                    } else if(snsList.userId != null) {
                                        result = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

    }
}
