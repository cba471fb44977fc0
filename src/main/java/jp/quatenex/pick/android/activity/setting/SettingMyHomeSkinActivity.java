/*
 * Lets the user choose a home skin (background type, border type and image transparency), previews
 * it on a grid of their own posts, and saves it through CoverAPI. onCreate builds the sample rows
 * and sizes the grid. It then starts two background loads: the post list, whose background step
 * waits on countDownLatch until the profile is known, and the user profile. The chosen values live
 * in five string fields shared by the click listeners, the seek bar, state saving and
 * registerHomeSkin, and reloadHomeSkin fills any still null from the profile. A custom background
 * image comes from CameraImageHelper, is drawn as the list background bitmap, and is recycled when
 * replaced or on destroy.
 */
package jp.quatenex.pick.android.activity.setting;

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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.SeekBarEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.PostGridAdapter;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.CoverAPI;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.asynchronous.LatchHelper;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.image.CameraImageHelper;
import jp.quatenex.pick.android.helper.list.PostListHelper;
import jp.quatenex.pick.android.helper.list.RefreshableListHelper;
import jp.quatenex.pick.android.helper.view.ViewTreeObserverHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.cover.HomeSkin;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StoreUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class SettingMyHomeSkinActivity extends BaseSettingActivity implements ExceptionViewHelper.ErrorView {

    /**
     * Bundle keys under which onSaveInstanceState stores the five pending skin values and
     * restoreHomeSkin reads them back.
     */
    private static final String INSTANCE_HOME_SKIN_TYPE = "instanceHomeSkinType";

    private static final String INSTANCE_HOME_BORDER_SKIN_TYPE = "instanceHomeBorderSkinType";

    private static final String INSTANCE_HOME_TRANSPARENCY = "instanceHomeTransparency";

    private static final String INSTANCE_HOME_BG_IMAGE_URL = "instanceHomeBGImageUrl";

    private static final String INSTANCE_HOME_BG_MIG_IMAGE_URL = "instanceHomeBGMigImageUrl";

    /**
     * Milliseconds the transparency value bubble stays up after the last touch on the seek bar
     * before skinTransparencyBarValueGoneRunnable hides it.
     */
    private static final int TRANSPARENCY_VALUE_DELAY = 2000;

    /**
     * Read once when the class loads; used for thumbnail sizing, the background image width and
     * the device-fit background URL.
     */
    private static final int DEVICE_WIDTH = DeviceUtils.getWidth();
    
    private static final String SAMPLE_URL = "http://images.example/sample/340x255.jpg";

    /**
     * Area name passed with every NStatHelper event sent from this screen.
     */
    private static final String AREA_CODE = "set_bgd";
    
    /**
     * Released by loadUserProfile once a cached profile with both skin types exists or the profile
     * request finishes; loadList's background work waits on it so its onResult can read
     * userProfile. A second countDown on a latch already at zero has no effect.
     */
    private final CountDownLatch countDownLatch = new CountDownLatch(1);

    private ViewGroup settingsLayout;

    private ViewGroup skinBackgroundLayout;

    private ViewGroup skinBorderLayout;

    private TextView skinTransparencyBarValueText;

    private ViewGroup skinTransparencyBarValue;

    private TextView skinBackgroundTitle;

    private TextView skinBorderTitle;

    private ViewGroup skinBackgroundScroller;

    private ViewGroup skinBorderScroller;

    /**
     * Selector overlay now shown in the background row; the click listener hides it before showing
     * the new one, so only one stays visible.
     */
    private View selectedBackgroundItemView;

    /**
     * Same role as selectedBackgroundItemView, for the border row.
     */
    private View selectedBorderItemView;

    private SeekBarEx skinTransparencyBar;

    private PostGridAdapter adapter;

    private ImageView userBackgroundSampleItemView;

    private View userBackgroundItemView;

    private String userHash;

    private UserProfile userProfile;

    /**
     * Backs the grid adapter, which was given this container's list, so loadList refills this same
     * container instead of replacing it.
     */
    private final ListContainer<SimplePost> currentListContainer = new ListContainer<SimplePost>(3);

    private ViewTreeObserverHelper viewTreeObserverHelper;

    /**
     * Number of full grid rows that fit, counted by getGridHeight; loadList asks for rowCount * 3
     * - 1 posts.
     */
    private int rowCount = 0;

    /**
     * Set when an image is picked so onResume re-runs selectHomeSkin after the picker returns;
     * cleared on cancel and once used.
     */
    private boolean invalidateSelector = false;

    /**
     * Side of each square sample thumbnail, DEVICE_WIDTH / 6.4; a 1080 px wide device gives 168
     * px.
     */
    private int userItemThumbnailWidth;

    private CameraImageHelper cameraImageHelper;

    /**
     * Pending choice kept as the strings sent to CoverAPI: background type such as "01", border
     * type, and transparency from "0" to "1".
     */
    private String homeSkinType;

    private String homeSkinBorderType;

    private String homeSkinTransparency;

    /**
     * Background URL stored on the server side; set to null when a new local image is picked.
     */
    private String homeSkinBGImageUrl;

    /**
     * Source of the image actually shown: the profile's device-fit background URL, or a local file
     * path after picking. updateHomeSkin loads from this one.
     */
    private String homeSkinBGMigImageUrl;

    private TextView blindTextView;

    /**
     * Opens this screen with a plain intent and no extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SettingMyHomeSkinActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved values are restored before any load so that reloadHomeSkin keeps them instead of
        // taking the profile's.
        if (savedInstanceState != null) {
            restoreHomeSkin(savedInstanceState);
        }
        setContentView(R.layout.setting_my_home_skin);

        userHash = UserProfileHelper.getUserHash();

        // Order matters: initLayout computes userItemThumbnailWidth used by the sample rows, and
        // initList computes rowCount before loadList reads it.
        initLayout();
        initBackgroundSample();
        initBorderSample();
        initList();

        cameraImageHelper = new CameraImageHelper(this, 10, 16);
        cameraImageHelper.setListener(selectListener);

        // The list load starts first, but its background step blocks on countDownLatch until
        // loadUserProfile releases it.
        loadList();
        loadUserProfile();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with end in onStop, so the layout listener is active only between onStart and
        // onStop.
        viewTreeObserverHelper.begin();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 화면 재개 시 어댑터의 이미지 복원
        adapter.restoreBitmap();
        // After an image pick, the user item is re-marked as selected once the screen is back in
        // front.
        if (invalidateSelector) {
            invalidateSelector = false;
            selectHomeSkin();
        }
    }

    @Override
    protected void onStop() {
        viewTreeObserverHelper.end();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 백그라운드 이미지 해제
        releaseListViewBG();
        // The user thumbnail bitmap is recycled together with the list background.
        releaseThumbnailImage();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        // Without a loaded profile isModified is false, so the screen closes with no prompt;
        // otherwise a dialog asks before unsaved changes are dropped.
        if (!isModified()) {
            finish();
        } else {
            new AlertDialogFragment.Builder(this)
                    .setTitle(R.string.dialog_highlight_to_quit_editing).setMessage(R.string.setting_coverimage_quit_confirm)
                    .setPositiveButton(R.string.dialog_highlight_to_quit_editing, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, true).setNegativeButton(R.string.close, null).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results go to cameraImageHelper, which reports a picked image through
        // selectListener.
        if (cameraImageHelper != null) {
            cameraImageHelper.activityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the pending skin values are saved; the profile and the post list are loaded again
        // in onCreate.
        outState.putString(INSTANCE_HOME_SKIN_TYPE, homeSkinType);
        outState.putString(INSTANCE_HOME_BORDER_SKIN_TYPE, homeSkinBorderType);
        outState.putString(INSTANCE_HOME_TRANSPARENCY, homeSkinTransparency);
        outState.putString(INSTANCE_HOME_BG_IMAGE_URL, homeSkinBGImageUrl);
        outState.putString(INSTANCE_HOME_BG_MIG_IMAGE_URL, homeSkinBGMigImageUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restoreHomeSkin also runs from onCreate, so this second pass reads the same bundle and
        // sets the same values.
        restoreHomeSkin(savedInstanceState);
    }

    @Override
    public void onRefreshByMenu() {
        // Menu refresh reloads only the post list; its onResult re-applies and re-selects the
        // current skin.
        loadList();
    }

    @Override
    public ViewGroup getErrorViewGroup() {
        // Gives ExceptionViewHelper the container where loadList's error or empty view is shown.
        return (ViewGroup) findViewById(R.id.exception_layout);
    }

    /**
     * Missing keys fall back to background "01", border "01" and transparency "1"; the two URLs
     * may stay null and are filled later by reloadHomeSkin.
     */
    protected void restoreHomeSkin(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            homeSkinType = savedInstanceState.getString(INSTANCE_HOME_SKIN_TYPE);
            if (homeSkinType == null) {
                homeSkinType = "01";
            }

            homeSkinBorderType = savedInstanceState.getString(INSTANCE_HOME_BORDER_SKIN_TYPE);
            if (homeSkinBorderType == null) {
                homeSkinBorderType = "01";
            }

            homeSkinTransparency = savedInstanceState.getString(INSTANCE_HOME_TRANSPARENCY);
            if (homeSkinTransparency == null) {
                homeSkinTransparency = "1";
            }

            homeSkinBGImageUrl = savedInstanceState.getString(INSTANCE_HOME_BG_IMAGE_URL);

            homeSkinBGMigImageUrl = savedInstanceState.getString(INSTANCE_HOME_BG_MIG_IMAGE_URL);
        }
    }

    private void initLayout() {
        TitleHelper.setTitleText(this, getString(R.string.setting_home_skin));

        settingsLayout = (ViewGroup) findViewById(R.id.settings_layout);
        blindTextView = (TextView) findViewById(R.id.skin_user_img_blind);

        skinBackgroundTitle = (TextView) findViewById(R.id.skin_background_title);
        skinBackgroundScroller = (ViewGroup) findViewById(R.id.skin_background_scrollview);
        skinBackgroundLayout = (ViewGroup) findViewById(R.id.skin_background_layout);

        skinBorderTitle = (TextView) findViewById(R.id.skin_border_title);
        skinBorderScroller = (ViewGroup) findViewById(R.id.skin_border_scrollview);
        skinBorderLayout = (ViewGroup) findViewById(R.id.skin_border_layout);

        skinTransparencyBar = (SeekBarEx) findViewById(R.id.skin_transparency_bar);
        skinTransparencyBar.setOnSeekBarChangeListener(seekBarChangeListener);
        // The change listener updates the preview transparency; the touch listener shows the value
        // bubble above the thumb.
        skinTransparencyBar.setOnTouchListener(seekBarTouchListener);

        skinTransparencyBarValue = (ViewGroup) findViewById(R.id.skin_transparency_bar_value);
        skinTransparencyBarValueText = (TextView) findViewById(R.id.skin_transparency_bar_value_text);

        userItemThumbnailWidth = (int) (DEVICE_WIDTH / 6.4f);

        final ViewGroup skinSettingLayout = (ViewGroup) findViewById(R.id.skin_setting_layout);
        // Watches the settings layout so viewTreeObserverListener can align both scroll rows once
        // the titles have a width.
        viewTreeObserverHelper = new ViewTreeObserverHelper(skinSettingLayout, 1, viewTreeObserverListener);
    }

    /**
     * Fills the background row in this order: camera button, a hidden user-image item tagged -1,
     * then one item per SkinType background tagged position + 1, so the first sample matches type
     * "01".
     */
    private void initBackgroundSample() {
        final LayoutInflater inflater = getLayoutInflater();
        final List<SkinType.SkinItem> sample = SkinType.getHomeSkinBackgroundList();
        Resources res = getResources();
        final int topMargin = res.getDimensionPixelSize(R.dimen.skin_setting_home_sample_top_margin);

        final View cameraItem = generateBackgroundView(inflater, R.layout.home_skin_camera_item, userItemThumbnailWidth, topMargin, 0, cameraClickListener);
        skinBackgroundLayout.addView(cameraItem);

        // Uses the second overload with backgroundResId 0, so no sample background is set; the
        // real image is put into userBackgroundSampleItemView later.
        userBackgroundItemView = generateBackgroundView(inflater, R.layout.home_skin_user_item, 0, userItemThumbnailWidth, topMargin, -1);
        userBackgroundSampleItemView = (ImageView) userBackgroundItemView.findViewById(R.id.home_skin_sample);
        userBackgroundItemView.setVisibility(View.GONE);
        skinBackgroundLayout.addView(userBackgroundItemView);

        final int sampleSize = sample.size();
        for (int position = 0; position < sampleSize; position++) {
            final SkinType.SkinItem skinItem = sample.get(position);
            final int typeValue = position + 1;
            View item = generateBackgroundView(inflater, R.layout.home_skin_item, skinItem.sampleResId, userItemThumbnailWidth, topMargin, typeValue);
            skinBackgroundLayout.addView(item);
        }
    }

    /**
     * Builds the camera item as a sized square tagged with typeValue, wired to the given listener
     * rather than to a selection listener.
     */
    private View generateBackgroundView(final LayoutInflater inflater, int layoutResId, int size, int topMargin, int typeValue,
            View.OnClickListener listener) {

        final View item = inflater.inflate(layoutResId, null, false);
        item.setTag(R.id.tag_cover_skin_type, typeValue);

        final View itemImage = item.findViewById(R.id.home_skin_sample);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) itemImage.getLayoutParams();
        marginLayoutParams.width = size;
        marginLayoutParams.height = size;
        marginLayoutParams.setMargins(0, topMargin, 0, 0);

        itemImage.setLayoutParams(marginLayoutParams);
        itemImage.setOnClickListener(listener);
        return item;
    }

    /**
     * Builds a selectable sample: a square image with an optional background resource, whose click
     * shows its home_skin_over selector and applies typeValue as the background type.
     */
    private View generateBackgroundView(final LayoutInflater inflater, int layoutResId, int backgroundResId, int size, int topMargin, int typeValue) {

        final View item = inflater.inflate(layoutResId, null);
        item.setTag(R.id.tag_cover_skin_type, typeValue);

        final View itemImage = item.findViewById(R.id.home_skin_sample);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) itemImage.getLayoutParams();
        marginLayoutParams.width = size;
        marginLayoutParams.height = size;
        marginLayoutParams.setMargins(0, topMargin, 0, 0);
        if (backgroundResId != 0) {
            itemImage.setBackgroundResource(backgroundResId);
        }

        itemImage.setLayoutParams(marginLayoutParams);
        final View itemSelector = item.findViewById(R.id.home_skin_over);
        itemImage.setOnClickListener(new BackgroundSampleClickListener(itemSelector, typeValue));

        return item;
    }

    /**
     * Border row: position 0 is tagged -1 and the rest by their index, so border type "01" parses
     * to 1 and selects the second item.
     */
    private void initBorderSample() {
        final LayoutInflater inflater = getLayoutInflater();
        final List<SkinType.SkinItem> sample = SkinType.getHomeSkinBorderList();
        final int topMargin = getResources().getDimensionPixelSize(R.dimen.skin_setting_home_sample_top_margin);
        final int sampleSize = sample.size();
        for (int position = 0; position < sampleSize; position++) {
            final SkinType.SkinItem skinItem = sample.get(position);
            final int borderTypeValue = (position == 0) ? -1 : position;
            final View item = generateBorderView(inflater, skinItem.sampleResId, userItemThumbnailWidth, topMargin, borderTypeValue);
            skinBorderLayout.addView(item);
        }
    }

    /**
     * Same as the background sample builder, but it always sets the background resource and uses
     * BorderSampleClickListener.
     */
    private View generateBorderView(final LayoutInflater inflater, int backgroundResId, int size, int topMargin, int typeValue) {

        final View item = inflater.inflate(R.layout.home_skin_item, null);
        item.setTag(R.id.tag_cover_skin_type, typeValue);

        final View itemImage = item.findViewById(R.id.home_skin_sample);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) itemImage.getLayoutParams();
        marginLayoutParams.width = size;
        marginLayoutParams.height = size;
        marginLayoutParams.setMargins(0, topMargin, 0, 0);

        itemImage.setLayoutParams(marginLayoutParams);
        itemImage.setBackgroundResource(backgroundResId);

        final View itemSelector = item.findViewById(R.id.home_skin_over);
        itemImage.setOnClickListener(new BorderSampleClickListener(itemSelector, typeValue));
        return item;
    }

    /**
     * Sets up the preview grid with no refresh and no load-more; the list stays transparent until
     * updateHomeSkin applies a skin.
     */
    private void initList() {
        listView = RefreshableListHelper.getNonRefreshableListView(this);
        listView.enableMoreList(false);
        listView.setBackgroundColor(Color.TRANSPARENT);

        adapter = new PostGridAdapter(this, 0, currentListContainer.list, ListType.MY_IMAGE_PHOTO, userHash);

        // The adapter is given a listener whose isFaedIn always returns false.
        adapter.setOnPostInitialize(new PostListHelper.OnPostInitializeListener() {

            @Override
            public boolean isFaedIn() {
                return false;
            }
        });

        listView.setAdapter(adapter);

        // The dummy non-click layout gets the same height as the grid so it covers exactly the
        // grid area.
        final int gridHeight = getGridHeight();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
        layoutParams.height = gridHeight;
        listView.setLayoutParams(layoutParams);

        final View dummyNonClickLayout = findViewById(R.id.dummy_nonclick_layout);
        FrameLayout.LayoutParams dummyLayoutParams = (FrameLayout.LayoutParams) dummyNonClickLayout.getLayoutParams();
        dummyLayoutParams.height = gridHeight;
        dummyNonClickLayout.setLayoutParams(dummyLayoutParams);
    }

    /**
     * Adds rows of imageMargin * 2 + imageSize until the next would pass the space below the
     * title. With 1000 px, margin 4 and size 200, rows of 208 reach 832 after four; 1040
     * overflows, so it returns 1040 - 208 - 4 = 828 and rowCount is 4. A row landing exactly on
     * the limit ends the loop without the trim.
     */
    private int getGridHeight() {
        int deviceHeight = DeviceUtils.getHeight();
        int titleHeight = getResources().getDimensionPixelSize(R.dimen.titleLayout_height);
        int gridHeight = deviceHeight - titleHeight;
        int height = 0;
        int imageMargin = PostGridAdapter.getGridImageMargin(this);
        int imageSize = PostGridAdapter.getGridImageSize(imageMargin);
        int rowHeight = imageMargin * 2 + imageSize;
    
        while (height < gridHeight) {
            height += rowHeight;
            if (height > gridHeight) {
                height = height - rowHeight - imageMargin;
                break;
            }

            rowCount++;
        }
        return height;
    }

    /**
     * Fetches the user's own image posts for the preview grid, then applies and marks the current
     * skin.
     */
    private void loadList() {
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            ListContainer<SimplePost> lastListContainer = null;

            @Override
            public boolean executeExceptionSafely() {
                try {
                    PostAPI postApi = new PostAPI();
                    // One slot fewer than rowCount * 3 because makeSamplePost puts a sample post
                    // first; with rowCount 4 it asks for 11, giving 12 items.
                    int sampleItemCount = rowCount * 3 - 1;
                    lastListContainer = postApi.getSimplePostList(ListType.MY_IMAGE_PHOTO, userHash, 0, 0L, sampleItemCount);
                    return lastListContainer != null;
                } finally {
                    // Placed in finally so the wait happens even if the request throws; onResult
                    // therefore runs after userProfile holds its cached or fetched value.
                    LatchHelper.awaitSafely(countDownLatch);
                }
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // The container is cleared even on failure and the sample post is still added, so
                // the grid always shows at least that item.
                currentListContainer.clean();

                if (true == result) {
                    currentListContainer.copy(lastListContainer);
                }

                makeSamplePost();
                adapter.notifyDataSetChanged();
                listView.notifyShowListCompleted();

                // Settings controls are shown only once a profile exists; otherwise they are
                // hidden.
                setVisibility(userProfile != null);

                // reloadHomeSkin fills unset values from the profile before selectHomeSkin marks
                // the matching samples.
                reloadHomeSkin();
                selectHomeSkin();

                // The last flag is true when the settings layout is hidden.
                ExceptionViewHelper.showError(SettingMyHomeSkinActivity.this, ExceptionViewHelper.ViewType.EMPTY_NEWS, e, settingsLayout.getVisibility() == View.GONE ? true : false);
            }

            private void makeSamplePost() {
                SimplePost sample = new SimplePost();
                sample.setMediaUrl(SAMPLE_URL);

                // Inserted at index 0 so the sample is the first grid cell.
                currentListContainer.add(0, sample);
            }

            private void setVisibility(boolean visiable) {
                if (visiable) {
                    TransitionHelper.setVisibility(settingsLayout, View.VISIBLE, null);
                } else {
                    TransitionHelper.setVisibility(settingsLayout, View.GONE, null);
                }
            }
        });
        task.execute();

    }

    /**
     * The cached profile is used at once; if it already has both skin types, the latch is released
     * without waiting for the network.
     */
    private void loadUserProfile() {
        userProfile = UserProfileHelper.loadUserProfileInCache(userHash);
        if (userProfile != null && StringUtils.isNotBlank(userProfile.homeSkinType) && StringUtils.isNotBlank(userProfile.homeSkinBorderType)) {
            countDownLatch.countDown();
        }

        HandyAsyncTaskRe task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
            UserProfile userProfile;

            @Override
            public boolean executeExceptionSafely() {
                UserProfileAPI api = new UserProfileAPI();
                userProfile = api.getUserProfileInformation(userHash, true, true);
                return userProfile != null;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // Counted down whether or not the request succeeded, so loadList never waits past
                // this result.
                countDownLatch.countDown();

                // On success the fresh profile replaces the field and the cache; on failure the
                // cached one, if any, stays.
                if (result) {
                    SettingMyHomeSkinActivity.this.userProfile = userProfile;
                    UserProfileHelper.saveUserProfileInCache(userProfile);
                }
            }

        });
        task.execute();
    }

    /**
     * Does nothing unless all three values are set. For a user background type it uploads the
     * bitmap now drawn behind the list, and fails without a request if there is none; otherwise it
     * posts only the type strings.
     */
    private void registerHomeSkin() {
        if (homeSkinType == null || homeSkinBorderType == null || homeSkinTransparency == null) {
            return;
        }

        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            HomeSkin homeSkin;

            @Override
            public boolean executeExceptionSafely() {
                boolean success = false;
                final boolean isSucceeded = true;
                CoverAPI coverAPI = new CoverAPI();
                if (SkinType.isUserBackgroundSkinType(homeSkinType)) {
                    Bitmap bitmap = getListViewBG();
                    if (bitmap == null) {
                        return success;
                    }

                    homeSkin = coverAPI.postHomeSkinTypeWithBitmap(homeSkinType, homeSkinBorderType, homeSkinTransparency, bitmap);
                } else {
                    homeSkin = coverAPI.postHomeSkinType(homeSkinType, homeSkinBorderType, homeSkinTransparency);
                }

                // Success needs a non-null HomeSkin whose result flag is set.
                success = (homeSkin != null && homeSkin.result) ? isSucceeded : false;
                return success;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // On success the saved values, including the image URLs returned by the server,
                // are copied into the profile and cached, then the screen finishes with RESULT_OK.
                // Nothing happens on failure or without a profile.
                if (userProfile != null && true == result) {
                    userProfile.homeSkinType = homeSkinType;
                    userProfile.homeSkinBorderType = homeSkinBorderType;
                    userProfile.homeSkinTransparency = homeSkinTransparency;
                    userProfile.homeSkinBGImageUrl = homeSkin.homeSkinBGImageUrl;
                    userProfile.homeSkinBGOBSImageUrl = homeSkin.homeSkinBGOBSImageUrl;
                    UserProfileHelper.saveUserProfileInCache(userProfile);

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            ToastUx.show(R.drawable.alert_icon_check02, R.string.post_publish);
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }

        });
        task.execute();
    }

    /**
     * Fills each still-null value from the profile, or from "01", "01", "1" and null URLs when
     * there is no profile. Values from saved state or an earlier pick are kept because they are no
     * longer null.
     */
    protected void reloadHomeSkin() {
        final boolean hasUserProfile = (userProfile != null);
        if (homeSkinType == null) {
            homeSkinType = hasUserProfile ? userProfile.homeSkinType : "01";
        }
        if (homeSkinBorderType == null) {
            homeSkinBorderType = hasUserProfile ? userProfile.homeSkinBorderType : "01";
        }
        if (homeSkinTransparency == null) {
            homeSkinTransparency = hasUserProfile ? userProfile.homeSkinTransparency : "1";
        }
        if (homeSkinBGImageUrl == null) {
            homeSkinBGImageUrl = hasUserProfile ? userProfile.homeSkinBGImageUrl : null;
        }
        if (homeSkinBGMigImageUrl == null) {
            homeSkinBGMigImageUrl = hasUserProfile ? userProfile.getInitSkinBgUrlFit(DEVICE_WIDTH) : null;
        }
        // Border and transparency are kept as they are; only the background reverts, and the blind
        // notice becomes visible.
        if (userProfile != null && StatusType.BLIND == userProfile.homeSkinStatus) {
            // 유저프로파일의 homeSkinStatus가 BLIND면 기본 스킨값을 저장
            homeSkinType = "01";
            homeSkinBGImageUrl = null;
            homeSkinBGMigImageUrl = null;
            blindTextView.setVisibility(View.VISIBLE);
        } else {
            blindTextView.setVisibility(View.GONE);
        }

        // The fourth argument is the shown image source, not the server URL.
        updateHomeSkin(homeSkinType, homeSkinBorderType, homeSkinTransparency, homeSkinBGMigImageUrl);
    }

    /**
     * Requires all three values. Background "01" parses to 1 and border "-1" to -1, and those
     * numbers are matched against each item's tag.
     */
    protected void selectHomeSkin() {
        if (StringUtils.isBlank(homeSkinType) || StringUtils.isBlank(homeSkinBorderType) || StringUtils.isBlank(homeSkinTransparency)) {
            return;
        }

        // 백그라운드 샘플 선택되도록
        final int backgroundTypeValue = Integer.parseInt(homeSkinType);
        if (!SkinType.isUserBackgroundSkinType(homeSkinType)) {
            userBackgroundItemView.setVisibility(View.GONE);
        } else {
            userBackgroundItemView.setVisibility(View.VISIBLE);
        }
        // Items without a home_skin_over view are skipped; the matching item's selector is stored
        // so the click listeners can hide it later.
        final int backgroundViewCount = skinBackgroundLayout.getChildCount();
        for (int index = 0; index < backgroundViewCount; index++) {
            final View item = skinBackgroundLayout.getChildAt(index);
            if (item == null) {
                continue;
            }

            final View itemBtn = item.findViewById(R.id.home_skin_over);
            if (itemBtn == null) {
                continue;
            }

            int typeValue = (Integer) item.getTag(R.id.tag_cover_skin_type);
            if (typeValue == backgroundTypeValue) {
                itemBtn.setVisibility(View.VISIBLE);
                selectedBackgroundItemView = itemBtn;
            } else {
                itemBtn.setVisibility(View.GONE);
            }
        }

        // 테두리 선택되도록
        final int borderTypeValue = Integer.parseInt(homeSkinBorderType);
        final int borderViewCount = skinBorderLayout.getChildCount();
        for (int index = 0; index < borderViewCount; index++) {
            final View item = skinBorderLayout.getChildAt(index);
            if (item == null) {
                continue;
            }

            final View itemBtn = item.findViewById(R.id.home_skin_over);
            if (itemBtn == null) {
                continue;
            }

            int typeValue = (Integer) item.getTag(R.id.tag_cover_skin_type);
            if (typeValue == borderTypeValue) {
                itemBtn.setVisibility(View.VISIBLE);
                selectedBorderItemView = itemBtn;
            } else {
                itemBtn.setVisibility(View.GONE);
            }
        }

        // 각각 선택 포인트로 scroll
        int itemSize = userItemThumbnailWidth;
        // Scrolls only once the scroller has a width, placing the chosen item about half a
        // thumbnail from the left: type 3 with 168 px items gives 3 * 168 - 84 = 420.
        final int backgroundScrollerWidth = skinBackgroundScroller.getWidth();
        if (backgroundScrollerWidth > 0) {
            // 유저 백그라운드가 선택되면 맨 앞으로 스크롤
            int scrollX = SkinType.isUserBackgroundSkinType(homeSkinType) ? 0 : (int) (backgroundTypeValue * itemSize - (itemSize * 0.5));
            skinBackgroundScroller.scrollTo(scrollX, 0);
        }

        final int borderScrollerWidth = skinBorderScroller.getWidth();
        if (borderScrollerWidth > 0) {
            // 첫 번째 테두리(-1)이면 맨 앞으로 이동
            int scrollX = 0;
            if (borderTypeValue != -1) {
                scrollX = (int) (borderTypeValue * itemSize - (itemSize * 0.5));
            }
            skinBorderScroller.scrollTo(scrollX, 0);
        }

        // seekbar progress
        float progressValue = Float.parseFloat(homeSkinTransparency);
        // Reverse of convTransparency: "1" gives progress 0 and "0.5" gives 50.
        int progress = (int) (100f - (100 * progressValue));
        skinTransparencyBar.setProgress(progress);
    }

    /**
     * Previews a choice on the grid: the user image, a solid color when the background item has no
     * grid resource, or a repeating pattern. It then applies the border and transparency to the
     * adapter's cells; an unknown border leaves the cells unchanged.
     */
    private void updateHomeSkin(String homeSkinType, String homeSkinBorderType, String homeSkinTransparency, String homeSkinBGImageUrl) {
        final boolean isUserItem = SkinType.isUserBackgroundSkinType(homeSkinType);
        if (isUserItem || homeSkinType != null) {
            final SkinType.SkinItem homeSkinBackground = SkinType.getHomeSkinBackground(homeSkinType);
            if (isUserItem) {
                // 사용자 백그라운드
                listView.setBackgroundResource(R.color.common_bg);
                boolean isFile = homeSkinBGImageUrl.compareToIgnoreCase("http://") < 0;
                if (isFile) {
                    String path = homeSkinBGImageUrl;
                    setListViewBG(path);
                } else {
                    // The download is keyed by this activity's hashCode; the background is set
                    // only when the load succeeds with a non-blank local path.
                    ImageFactory.downloadBig(hashCode(), homeSkinBGImageUrl, new OnFactoryListener.SimpleOnImageLoadListener(0, 0) {
                        @Override
                        public void onLoaded(boolean success, String url, ImageView iv, String path) {
                            super.onLoaded(success, url, iv, path);
                            if (StringUtils.isBlank(path) || !success) {
                                return;
                            }
                            setListViewBG(path);
                        }
                    });
                }
            } else if (homeSkinBackground.gridResId == 0) {
                // 단색
                listView.setBackgroundColor(homeSkinBackground.gridColor);
                listView.setPatternBackground(false, 0);
            } else {
                // 패턴
                listView.setBackgroundColor(Color.TRANSPARENT);
                listView.setPatternBackground(true, homeSkinBackground.gridResId);
            }

            final SkinType.SkinItem homeSkinBorder = SkinType.getHomeSkinBorder(homeSkinBorderType);
            if (homeSkinBorder != null) {
                adapter.setImageBackgroundColor(homeSkinBorder, homeSkinTransparency);
            }
        }
    }

    /**
     * Reverts to type "01" and frees both image bitmaps; callers then re-select or register.
     */
    private void restoreDefaultHomeSkinType() {
        userBackgroundItemView.setVisibility(View.GONE);
        homeSkinType = "01";

        // 백그라운드 이미지 해제
        releaseListViewBG();
        releaseThumbnailImage();
    }

    /**
     * Blank paths are ignored. Old bitmaps are freed first; a failed load falls back to the
     * default skin, and a successful one gets a thumbnail made from the new bitmap.
     */
    private void setListViewBG(String path) {
        if (StringUtils.isBlank(path)) {
            return;
        }

        releaseListViewBG();
        releaseThumbnailImage();
        PostListHelper.setBackgroundDrawable(this, listView, path, DEVICE_WIDTH, new PostListHelper.OnSetBackgroundListener() {
            @Override
            public void onSetBackground(boolean success) {
                if (success) {
                    updateThumbnailImage();
                } else {
                    // 가져올 수 없는 이미지라면 최초 값으로 셋팅
                    restoreDefaultHomeSkinType();
                }
            }
        });
    }

    /**
     * Returns the list background only when it is a BitmapDrawable with a live bitmap; any other
     * drawable or a recycled bitmap gives null.
     */
    private Bitmap getListViewBG() {
        final Drawable drawable = listView.getBackground();
        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            Bitmap bitmap = bitmapDrawable.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Scales the list background on a background task to the size ImageUtils.getCenterCropSize
     * gives for a userItemThumbnailWidth square, and shows it on the user item. A missing bitmap
     * or failed resize resets to the default skin.
     */
    private void updateThumbnailImage() {
        final Bitmap bitmap = getListViewBG();
        if (bitmap == null) {
            restoreDefaultHomeSkinType();
        } else {
            HandyAsyncTaskRe task = new ErrorAwareAsyncTask(this, new HandyAsyncCommand() {
                Bitmap thumbnailBitmap;

                @Override
                public boolean executeExceptionSafely() {
                    int[] imageSize = ImageUtils.getCenterCropSize(bitmap.getWidth(), bitmap.getHeight(), userItemThumbnailWidth, userItemThumbnailWidth);
                    thumbnailBitmap = ImageUtils.resize(bitmap, imageSize[0], imageSize[1], true);
                    return (thumbnailBitmap != null && !thumbnailBitmap.isRecycled());
                }

                @Override
                public void onResult(boolean result, Exception ex) {
                    if (result) {
                        userBackgroundSampleItemView.setImageBitmap(thumbnailBitmap);
                    } else {
                        restoreDefaultHomeSkinType();
                    }
                }
            }, false);

            task.execute();
        }

    }

    /**
     * Compares pending values with the profile and returns false when any of them or the profile
     * is null. The image counts as changed when its URL differs from the profile's, or when there
     * is no URL but a shown image exists, as after a pick.
     */
    private boolean isModified() {
    
        boolean result = false;
    
        if (homeSkinType != null && homeSkinBorderType != null && homeSkinTransparency != null && userProfile != null) {
            boolean modifySkinType = !homeSkinType.equals(userProfile.homeSkinType);
            boolean modifySkinBGImage = false;
            if (homeSkinBGImageUrl == null) {
                modifySkinBGImage = homeSkinBGMigImageUrl != null;
            } else {
                modifySkinBGImage = !homeSkinBGImageUrl.equals(userProfile.homeSkinBGImageUrl);
            }
            boolean modifySkinBorderType = !homeSkinBorderType.equals(userProfile.homeSkinBorderType);
            boolean modifyTransparency = !homeSkinTransparency.equals(userProfile.homeSkinTransparency);
            result = (modifySkinType || modifySkinBGImage || modifySkinBorderType || modifyTransparency);
    
        }
    
        return result;
    
    }

    /**
     * The background is detached before recycling so the list never draws a recycled bitmap.
     */
    private void releaseListViewBG() {
        Bitmap bitmap = getListViewBG();
        if (bitmap != null) {
            listView.setBackgroundDrawable(null);
            bitmap.recycle();
        }
    }

    private void releaseThumbnailImage() {
        // The thumbnail is cleared from the view before its bitmap is recycled, for the same
        // reason.
        final Drawable drawable = userBackgroundSampleItemView.getDrawable();
        if (drawable != null) {
            userBackgroundSampleItemView.setImageDrawable(null);
            if (drawable instanceof BitmapDrawable) {
                final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * A picked image switches to the user background type and clears the server URL so isModified
     * sees a change, then shows the local file. Blank paths are ignored.
     */
    private final CameraImageHelper.SelectListener selectListener = new CameraImageHelper.SelectListener() {

        @Override
        public void onSelected(Uri imageUri) {
            String path = StoreUtils.getMediaPathFromUri(SettingMyHomeSkinActivity.this, imageUri);
            if (StringUtils.isBlank(path)) {
                return;
            }

            homeSkinType = SkinType.PARAM_IMAGE_HOME_SKIN_TYPE;
            homeSkinBGImageUrl = null;
            homeSkinBGMigImageUrl = path;
            invalidateSelector = true;
            setListViewBG(path);
        }

        @Override
        public void onCancel() {
            invalidateSelector = false;
        }
    };

    private final View.OnClickListener cameraClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int arrayResId;
            // The delete entry is offered only when a user image is the current background.
            if (SkinType.isUserBackgroundSkinType(homeSkinType)) {
                arrayResId = R.array.setting_cover_edit_with_delete;
            } else {
                arrayResId = R.array.setting_cover_edit;
            }

            final String[] strArray = getResources().getStringArray(arrayResId);
            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingMyHomeSkinActivity.this, android.R.layout.simple_list_item_1, strArray);
            AlertDialog dialog = new AlertDialog.Builder(SettingMyHomeSkinActivity.this).setAdapter(adapter, cameraDialogClickListener)
                    .setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        }

    };

    private DialogInterface.OnClickListener cameraDialogClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Indices follow the array chosen in cameraClickListener; 2 is handled as the delete
            // entry.
            switch (which) {
            case 0:
                // 사진 촬영
                NStatHelper.sendEvent(AREA_CODE, "takeaphoto");
                cameraImageHelper.captureImage();
                break;
            case 1:
                // 사진 선택
                NStatHelper.sendEvent(AREA_CODE, "choosefromlibrary");
                cameraImageHelper.chooseImage();
                break;
            case 2:
                // 사진 삭제
                NStatHelper.sendEvent(AREA_CODE, "deleteaphoto");
                new AlertDialogFragment.Builder(SettingMyHomeSkinActivity.this)
                        .setTitle(R.string.delete)
                        .setMessage(R.string.setting_coverimage_delete_confirm)
                        .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                confirmDeleteBGImage();
                            }
                        }, true).setNegativeButton(R.string.close, null).show();

                break;
            }
        }

        // If the saved profile already uses a user image, the default is registered at once, which
        // finishes the screen on success; otherwise only the selection is refreshed.
        private void confirmDeleteBGImage() {
            restoreDefaultHomeSkinType();
            if(userProfile != null && SkinType.isUserBackgroundSkinType(userProfile.homeSkinType)){
                registerHomeSkin();
            } else {
               selectHomeSkin();
            }
        }

    };

    public void onClickConfirmBtn(View v) {
        // Unchanged settings just close the screen; otherwise registerHomeSkin saves and closes it
        // on success.
        if (!isModified()) {
            finish();
        } else {
            registerHomeSkin();
        }
    }

    public void onClickDummy(View view) {
        // 그리드가 되지 않는 부분의 클릭 이벤트 전파를 막기위한 더미 클릭 이벤트. 하지만 어차피 아무것도 실행하지 않음.
    }

    /**
     * Click handler for one background sample, holding its type number and its selector overlay.
     */
    private final class BackgroundSampleClickListener implements View.OnClickListener {
        final int typeValue;

        final View selectorView;

        public BackgroundSampleClickListener(View selectorView, int typeValue) {
            this.selectorView = selectorView;
            this.typeValue = typeValue;
        }

        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(AREA_CODE, "selectaskin");
            // Stored as decimal text without padding, so 1 becomes "1"; selectHomeSkin parses it
            // back to the same number.
            homeSkinType = String.valueOf(typeValue);
            if (selectedBackgroundItemView != null) {
                selectedBackgroundItemView.setVisibility(View.GONE);
            }
            selectedBackgroundItemView = selectorView;
            selectedBackgroundItemView.setVisibility(View.VISIBLE);

            updateHomeSkin(homeSkinType, homeSkinBorderType, homeSkinTransparency, homeSkinBGMigImageUrl);
        }
    }

    /**
     * Click handler for one border sample; the first border carries -1.
     */
    private final class BorderSampleClickListener implements View.OnClickListener {
        final int typeValue;

        final View selectorView;

        public BorderSampleClickListener(View selectorView, int typeValue) {
            this.selectorView = selectorView;
            this.typeValue = typeValue;
        }

        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(AREA_CODE, "selectaborder");
            homeSkinBorderType = String.valueOf(typeValue);
            if (selectedBorderItemView != null) {
                selectedBorderItemView.setVisibility(View.GONE);
            }
            selectedBorderItemView = selectorView;
            selectedBorderItemView.setVisibility(View.VISIBLE);
            updateHomeSkin(homeSkinType, homeSkinBorderType, homeSkinTransparency, homeSkinBGMigImageUrl);
        }
    }

    private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Border item cached at touch start. It is loaded lazily if progress changes before any
        // touch, such as from setProgress in selectHomeSkin.
        SkinType.SkinItem borderSkinItem;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            NStatHelper.sendEvent(AREA_CODE, "changetransparency");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            loadBorderSkinItem();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (borderSkinItem == null) {
                loadBorderSkinItem();
            }
            homeSkinTransparency = convTransparency(progress);
            adapter.setImageBackgroundColor(borderSkinItem, homeSkinTransparency);
        }

        private void loadBorderSkinItem() {
            borderSkinItem = SkinType.getHomeSkinBorder(homeSkinBorderType);
        }

        // Maps progress to opacity: 50 gives 0.5 and "0.5", 0 gives "1", 100 gives "0". The US
        // locale keeps a dot as the decimal separator, and "#.##" drops trailing zeros.
        private String convTransparency(int seekBarProgress) {
            final float convValue = (100 - seekBarProgress) / 100f;
            final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.US);
            decimalFormat.applyPattern("#.##");
            return decimalFormat.format(convValue);
        }

    };

    /**
     * Each touch shows a bubble with the raw progress at the bar's screen x, minus half the text
     * width, plus the thumb's offset. Returning false lets the seek bar still handle the touch.
     */
    private final View.OnTouchListener seekBarTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (skinTransparencyBar == null || skinTransparencyBarValue == null || skinTransparencyBarValueText == null) {
                return false;
            }

            skinTransparencyBarValue.setVisibility(View.INVISIBLE);

            int progress = skinTransparencyBar.getProgress();
            String value = getString(R.string.setting_home_skin_transparency) + " " + progress;

            skinTransparencyBarValueText.setText(value);

            int[] location = new int[4];
            v.getLocationOnScreen(location);

            int leftPosition = (int) (location[0] - skinTransparencyBarValueText.getWidth() * 0.5);
            int leftMargin = skinTransparencyBar.getThumbLocationInView();

            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) skinTransparencyBarValue.getLayoutParams();
            marginLayoutParams.leftMargin = leftPosition + leftMargin;
            skinTransparencyBarValue.setLayoutParams(marginLayoutParams);
            skinTransparencyBarValue.setVisibility(View.VISIBLE);

            // Each touch moves the hide timer back, so the bubble stays up while dragging and goes
            // 2000 ms after the last event.
            handler.removeCallbacks(skinTransparencyBarValueGoneRunnable);
            handler.postDelayed(skinTransparencyBarValueGoneRunnable, TRANSPARENCY_VALUE_DELAY);
            return false;
        }
    };

    private final Runnable skinTransparencyBarValueGoneRunnable = new Runnable() {
        @Override
        public void run() {
            if (skinTransparencyBarValue != null) {
                TransitionHelper.setVisibility(skinTransparencyBarValue, View.GONE, null);
            }
        }
    };

    /**
     * Anchors both scroll rows right of the wider title so they start at the same x; nothing
     * changes while both widths are still 0.
     */
    private ViewTreeObserverHelper.Listener viewTreeObserverListener = new ViewTreeObserverHelper.Listener() {

        @Override
        public void onGlobalLayout() {
            final int backgroundTitleWidth = (skinBackgroundTitle == null) ? 0 : skinBackgroundTitle.getWidth();
            final int borderTitleWidth = (skinBorderTitle == null) ? 0 : skinBorderTitle.getWidth();

            if (backgroundTitleWidth != 0 || borderTitleWidth != 0) {
                RelativeLayout.LayoutParams backgroundScrollLayoutParams = (RelativeLayout.LayoutParams) skinBackgroundScroller.getLayoutParams();
                RelativeLayout.LayoutParams borderScrollLayoutParams = (RelativeLayout.LayoutParams) skinBorderScroller.getLayoutParams();

                if (backgroundTitleWidth >= borderTitleWidth) {
                    backgroundScrollLayoutParams.addRule(RelativeLayout.RIGHT_OF, skinBackgroundTitle.getId());
                    borderScrollLayoutParams.addRule(RelativeLayout.RIGHT_OF, skinBackgroundTitle.getId());
                } else {
                    backgroundScrollLayoutParams.addRule(RelativeLayout.RIGHT_OF, skinBorderTitle.getId());
                    borderScrollLayoutParams.addRule(RelativeLayout.RIGHT_OF, skinBorderTitle.getId());
                }
                skinBackgroundScroller.setLayoutParams(backgroundScrollLayoutParams);
                skinBorderScroller.setLayoutParams(borderScrollLayoutParams);
            }
        }
    };

}
