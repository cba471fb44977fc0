/*
 * Lets the signed-in user choose whether their cover message is shown, and pick, replace or delete
 * its background image, then posts those choices through CoverAPI. Pending edits are kept as three
 * nullable strings, where null means untouched, and they survive recreation through the
 * saved-instance bundle; isModified reads only these. onCreate builds the views and calls
 * clearUpdateData, which loads the profile and message setting in a background task whose result
 * fills the toggle, the message text and the thumbnail. The thumbnail bitmap is rebuilt in onStart
 * and freed in onStop. Every exit path goes through prepareFinish, which sets the result returned
 * to the caller.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.MyCoverMessageActivity;
import jp.quatenex.pick.android.animation.TransitionHelper;
import jp.quatenex.pick.android.api.CoverAPI;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.constant.Base;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.image.CameraImageHelper;
import jp.quatenex.pick.android.helper.image.FadeInOnUniqueImageLoadListener;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.model.domain.cover.UserMessageSetting;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StoreUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class SettingMyCoverMessageActivity extends BaseSettingActivity implements ExceptionViewHelper.ErrorView {

    /**
     * Bundle keys under which onSaveInstanceState stores the three pending edit strings;
     * restoreInstanceState reads them back.
     */
    public static final String INSTANCE_SETUPSHOWMESSAGE = "setupShowMessageBool";
    public static final String INSTANCE_SETUPDELETEIMAGE = "setupDeleteImageBool";
    public static final String INSTANCE_SETUPIMAGEPATH = "setupImagePath";

    private String AREA_CODE = "";

    /* layouts */
    private ScrollView scrollView;
    /**
     * Stays hidden until the first successful load makes it visible. After that, its visibility
     * tells ExceptionViewHelper whether any content is on screen.
     */
    private ViewGroup settingsLayout;
    /* End of layouts */

    /* views */
    private TextView messageDisplayText;
    private ToggleButton messageShowToggle;

    /**
     * Shows a newly picked local image, the placeholder, or the server's background image, chosen
     * in that order of precedence by restoreThumbnailImage.
     */
    private ImageViewEx backgroundThumbnail;
    /**
     * Made visible only when the server reports the background image status as BLIND or BLIND_TOP.
     */
    private TextView messageBackgroundBlindText;

    /* End of Views */

    private CameraImageHelper cameraImageHelper;

    private FadeInOnUniqueImageLoadListener imageLoadListener;
    
    /* data models */
    private UserProfile userProfile = null;
    /**
     * Null until loadUserMessageSetting finishes, and set back to null if a later load fails. The
     * click handlers check it before acting.
     */
    private UserMessageSetting userMessageSetting = null;
    /* End of data models */

    /* Background Images */
    private android.graphics.Bitmap setupImageBitmap;
    /**
     * Each holds the string "true" or "false", or a file path. Null means the user has not touched
     * that setting since the last clearUpdateData. The fields are volatile because the upload task
     * reads them off the main thread.
     */
    private volatile String setupShowMessageBool = null, setupDeleteImageBool = null, setupImagePath = null;
    /* End of Background Images */

    private boolean messageModified = false; // 커버 최근 메시지만 수정했을 경우를 위해 구분한다.

    /**
     * A change to the cover message alone is not counted here. It does not prompt on back and does
     * not trigger an upload; it appears only in the result, through isModifiedWithMessage.
     */
    private boolean isModified() {
        return (this.setupShowMessageBool != null || this.setupDeleteImageBool != null
                || this.setupImagePath != null);
    }

    /**
     * Used only for the extra that prepareFinish reports to the caller.
     */
    private boolean isModifiedWithMessage() {
        return isModified() || messageModified;
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SettingMyCoverMessageActivity.class);
        context.startActivity(intent);
    }

    /**
     * A caller using this variant receives RESULT_OK with the boolean extra
     * coverMessageSettingModified, which prepareFinish sets.
     */
    public static void startActivityForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SettingMyCoverMessageActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.setContentView(R.layout.setting_my_message);
        
        this.imageLoadListener = new FadeInOnUniqueImageLoadListener(R.drawable.history_thumb_default, R.drawable.default_146);
        
        this.cameraImageHelper = new CameraImageHelper(this, Base.MY_MESSAGE_BACKGROUND_ASPECT_X, Base.MY_MESSAGE_BACKGROUND_ASPECT_Y);
        this.cameraImageHelper.setListener(selectListener);
        this.initLayout();

        // Starts the first load and wipes pending edits. On recreation, onRestoreInstanceState
        // runs after onStart and puts the edits back. The thumbnail is redrawn with them once the
        // load's onResult calls restoreThumbnailImage.
        clearUpdateData();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Rebuilds the thumbnail from the pending image path or the server setting, because onStop
        // freed the decoded bitmap.
        restoreBitmap();
    }

    @Override
    protected void onStop() {
        // Frees the decoded thumbnail bitmap while the activity is not visible.
        releaseBitmap();

        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (cameraImageHelper != null) {
            // The image helper sees every result first. Request code Base.REQ_CODE_COVER_MESSAGE is
            // then handled below for the message screen.
            cameraImageHelper.activityResult(requestCode, resultCode, data);
        }
        
        switch (requestCode) {
            
            case Base.REQ_CODE_COVER_MESSAGE:
                // A change is marked only when the returned text differs from what is displayed.
                // For example, displayed "hello" and returned "hello" leave messageModified false.
                // The extra is read under the exact key "lastCoverMesage".
                if (Activity.RESULT_OK == resultCode && null != data) {
                    String lastCoverMessage = data.getStringExtra("lastCoverMesage");
                    CharSequence chars = this.messageDisplayText.getText();
                    if(chars == null || chars.toString().equals(lastCoverMessage) == false) {
                        messageModified = true;
                        setMessageDisplay(lastCoverMessage);
                    }
                }
                break;

        }
    }

    private final CameraImageHelper.SelectListener selectListener = new CameraImageHelper.SelectListener() {
        @Override
        public void onCancel() {
        }

        @Override
        public void onSelected(Uri imageUri) {
            // Renames the chosen file to the same path with ".copy" appended, so /dir/a.jpg
            // becomes /dir/a.jpg.copy, and keeps that new path as the pending image. Choosing an
            // image cancels any pending delete. If the path cannot be resolved, nothing changes.
            String imagePath = StoreUtils.getMediaPathFromUri(SettingMyCoverMessageActivity.this, imageUri);
            if (false == StringUtils.isEmpty(imagePath)) {
                File file = new File(imagePath);
                File renamedFile = new File(imagePath + ".copy");
                file.renameTo(renamedFile);
                
                SettingMyCoverMessageActivity.this.setupDeleteImageBool = null;
                SettingMyCoverMessageActivity.this.setupImagePath = renamedFile.getPath();
                
                SettingMyCoverMessageActivity.this.restoreThumbnailImage();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Null values are stored as null, so an untouched setting stays untouched after
        // recreation.
        outState.putString(INSTANCE_SETUPSHOWMESSAGE, this.setupShowMessageBool);
        outState.putString(INSTANCE_SETUPDELETEIMAGE, this.setupDeleteImageBool);
        outState.putString(INSTANCE_SETUPIMAGEPATH, this.setupImagePath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.restoreInstanceState(savedInstanceState);
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.setupShowMessageBool = savedInstanceState.getString(INSTANCE_SETUPSHOWMESSAGE);
            this.setupDeleteImageBool = savedInstanceState.getString(INSTANCE_SETUPDELETEIMAGE);
            this.setupImagePath = savedInstanceState.getString(INSTANCE_SETUPIMAGEPATH);
        }
    }

    @Override
    public ViewGroup getErrorViewGroup() {
        // The container in which ExceptionViewHelper shows its error or empty view.
        return (ViewGroup) this.findViewById(R.id.exception_layout);
    }
    
    @Override
    public void onRefreshByMenu() {
        // A menu refresh discards all pending edits without asking, then reloads.
        clearUpdateData();
    }

    /**
     * UI init.
     */
    private void initLayout() {
        ViewGroup title = (ViewGroup) this.findViewById(R.id.title_layout);
        // Tapping the title bar scrolls the settings back to the top.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingMyCoverMessageActivity.this.onClickTitleBar(v);
            }
        });
        this.scrollView = (ScrollView) this.findViewById(R.id.scroller);
        this.settingsLayout = (ViewGroup) this.findViewById(R.id.settings_layout);
        this.messageDisplayText = (TextView) this.findViewById(R.id.message_display_text);
        this.messageShowToggle = (ToggleButton) this.findViewById(R.id.message_show_toggle);
        this.backgroundThumbnail = (ImageViewEx) this.findViewById(R.id.background_thumbnail);
        this.messageBackgroundBlindText = (TextView) this.findViewById(R.id.message_background_blind_text);
        
        TitleHelper.setTitleText(this, this.getString(R.string.setting_cover_message));
    }

    /**
     * Discards pending edits and reloads the message setting.
     */
    public void clearUpdateData() {
        // Also runs when the user agrees to drop edits before opening the message screen.
        // messageModified is not reset here, so an earlier message change is still reported.
        this.setupShowMessageBool = null;
        this.setupDeleteImageBool = null;
        this.setupImagePath = null;
        
        this.loadUserMessageSetting();
    }

    public void restoreBitmap() {
        this.restoreThumbnailImage();
    }

    public void releaseBitmap() {
        this.releaseThumbnailImage();
    }

    /**
     * Precedence: a pending local path first, then a pending delete, then the server image. Each
     * branch starts from the placeholder set by releaseThumbnailImage.
     */
    private void restoreThumbnailImage() {
        // 기존 이미지를 해지한다.
        this.releaseThumbnailImage();
        
        // The local file is decoded with a limit equal to the larger of the center-crop dimensions
        // computed for a 1280x1280 source against the square thumbnail size.
        if (false == StringUtils.isEmpty(this.setupImagePath)) {
            int size = getResources().getDimensionPixelSize(R.dimen.setting_message_background_thumbnail_size);
            int[] bgSize = ImageUtils.getCenterCropSize(1280, 1280, size, size);
            this.setupImageBitmap = ImageUtils.decodeFileWithLimit(this.setupImagePath, Math.max(bgSize[0], bgSize[1]));
            this.backgroundThumbnail.setImageBitmap(this.setupImageBitmap);
        } else {
            // A pending delete leaves the placeholder that was just set.
            if (String.valueOf(true).equals(this.setupDeleteImageBool)) {
                this.releaseThumbnailImage();
            } else {
                // The server image is loaded only when the setting says a background is shown.
                // Before the setting arrives, the placeholder stays. this.hashCode() is passed as
                // the load's tag.
                if (this.userMessageSetting != null && true == this.userMessageSetting.isShowBGImage()) {
                    int size = getResources().getDimensionPixelSize(R.dimen.setting_message_background_thumbnail_size);
                    String thumbnailUrl = this.userMessageSetting.getInitBGImageUrlFit(size, size);
                    ImageFactory.loadImageSmall(this.hashCode(), thumbnailUrl, this.backgroundThumbnail, this.imageLoadListener);
                }
            }
        }
    }

    /**
     * Clears the view before recycling so it never draws a recycled bitmap. It then always sets
     * the default placeholder, even when no local bitmap existed.
     */
    private void releaseThumbnailImage() {
        if (this.setupImageBitmap != null) {
            this.backgroundThumbnail.setImageDrawable(null);
            this.setupImageBitmap.recycle();
            this.setupImageBitmap = null;
        }
        ImageFactory.loadResourceSmall(R.drawable.history_thumb_default, this.backgroundThumbnail);
    }

    private void setMessageDisplay(String message) {
        // A null or empty message shows the hint string instead.
        if (true == StringUtils.isEmpty(message)) {
            this.messageDisplayText.setText(R.string.cover_message_hint);
        } else {
            this.messageDisplayText.setText(message);
        }
    }

    @Override
    public void onBackPressed() {
        // The event is sent before the check, so it is recorded whether or not a dialog follows.
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        
        // With no pending edit, the screen finishes at once; the result still reports a
        // message-only change through prepareFinish.
        if (!isModified()) {
            this.prepareFinish();
            super.onBackPressed();
            return;
        }
        
        // Pending edits are dropped only if the user confirms; Close keeps the screen open.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
        builder.setTitle(R.string.dialog_highlight_to_quit_editing);
        builder.setMessage(R.string.setting_coverimage_quit_confirm);
        builder.setPositiveButton(R.string.dialog_highlight_to_quit_editing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SettingMyCoverMessageActivity.this.prepareFinish();
                SettingMyCoverMessageActivity.this.finish();
            }
        }, true);
        builder.setNegativeButton(R.string.close, null);
        builder.show();
    }

    /**
     * <p>
     * 제목을 클릭하면 SettingsLayout 의 맨 위로 스크롤한다.
     * </p>
     * <br/>
     * 
     * @param v
     */
    public void onClickTitleBar(View v) {
        this.scrollView.scrollTo(0, 0);
    }

    public void onClickConfirmBtn(View v) {
        // With nothing to upload, the screen just sets its result and closes. Otherwise it closes
        // only after the upload succeeds.
        if (!isModified()) {
            prepareFinish();
            this.finish();
        } else {
            this.registerMessageShowAndBackground();
        }
    }

    public void onClickMessageShow(View v) {
        if (this.userMessageSetting != null) {
            // Stores the toggle state as "true" or "false". Taps made before the setting has
            // loaded are not recorded.
            this.setupShowMessageBool = String.valueOf(this.messageShowToggle.isChecked());
        }
    }

    public void onClickMessageActivity(View v) {
        // The message editor opens directly only when no edits are pending. Otherwise the dialog
        // asks to drop them, and clearUpdateData reloads from the server before the editor starts.
        // Its result returns in onActivityResult under REQ_CODE_COVER_MESSAGE.
        if(!isModified()) {
            if(this.userProfile != null) {
                MyCoverMessageActivity.startActivityForResult(this, Base.REQ_CODE_COVER_MESSAGE, 
                        this.userProfile.userHash, this.userProfile.userNick, this.userProfile.getValidMediaImageThumbnailUrl(),
                        this.userProfile.coverSkinType, false);
            }
        } else {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
            builder.setTitle(R.string.dialog_highlight_to_quit_editing);
            builder.setMessage(R.string.setting_coverimage_quit_confirm);
            builder.setPositiveButton(R.string.dialog_highlight_to_quit_editing, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(SettingMyCoverMessageActivity.this.userProfile != null) {
                        clearUpdateData();
                        MyCoverMessageActivity.startActivityForResult(SettingMyCoverMessageActivity.this, Base.REQ_CODE_COVER_MESSAGE, 
                                SettingMyCoverMessageActivity.this.userProfile.userHash, SettingMyCoverMessageActivity.this.userProfile.userNick, 
                                SettingMyCoverMessageActivity.this.userProfile.mediaImageProxyThumbnailUrl, SettingMyCoverMessageActivity.this.userProfile.coverSkinType, false);
                    }
                }
            }, true);
            builder.setNegativeButton(R.string.close, null);
            builder.show();
        }
    }
    /**
     * <p>
     * 메시지 표시 여부를 서버에 전송한다.
     * </p>
     */
    private void registerMessageShowAndBackground() {
        // Does nothing until the setting has loaded.
        if (this.userMessageSetting != null) {
            ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
                @Override
                public boolean executeExceptionSafely() {
                    Bitmap bitmap = null;
                    
                    try {
                        // Only a newly picked image is decoded, capped at 1280. Otherwise a null
                        // bitmap is sent together with the delete flag, which may itself be null.
                        if (!StringUtils.isEmpty(SettingMyCoverMessageActivity.this.setupImagePath)){
                            // target to decode
                            bitmap = ImageUtils.decodeFileWithLimit(SettingMyCoverMessageActivity.this.setupImagePath, 1280);
                        }
                        
                        String showFlagBool;
                        // With no pending toggle edit, the toggle's current state is sent; after a
                        // load, that state equals the server value.
                        if(!StringUtils.isEmpty(SettingMyCoverMessageActivity.this.setupShowMessageBool)) {
                            showFlagBool = SettingMyCoverMessageActivity.this.setupShowMessageBool;
                        } else {
                            showFlagBool = String.valueOf(SettingMyCoverMessageActivity.this.messageShowToggle.isChecked());
                        }
                        CoverAPI coverAPI = new CoverAPI();
                        
                        return coverAPI.postCoverMessageShowFlagAndBGImage(showFlagBool,
                                        SettingMyCoverMessageActivity.this.setupDeleteImageBool, bitmap);
                    } finally {
                        // The decoded upload bitmap is recycled whether the call succeeds, fails
                        // or throws.
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
                
                @Override
                public void onResult(boolean result, Exception e) {
                    // Only on success does the screen set its result, show the confirmation toast
                    // and close. On failure it stays open with its edits intact.
                    if(true == result) {
                        SettingMyCoverMessageActivity.this.prepareFinish();
                        
                        ToastUx.show(R.drawable.alert_icon_check02, R.string.post_publish);
                        
                        SettingMyCoverMessageActivity.this.finish();
                    }
                }
            });
            task.execute();
        }
    }

    private void loadUserMessageSetting() {
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            // Carries the fetched setting from the background step to onResult.
            UserMessageSetting lastUserMessageSetting =  null;
            @Override
            public boolean executeExceptionSafely() {
                String userHash = UserProfileHelper.getUserHash();
                
                // Assigns userProfile from the background step, taking the cached profile first
                // and otherwise fetching it with UserProfileAPI. A missing profile fails the load
                // before the cover setting is requested.
                SettingMyCoverMessageActivity.this.userProfile = UserProfileHelper.loadUserProfileInCache(userHash);
                if (SettingMyCoverMessageActivity.this.userProfile == null) {
                    UserProfileAPI api = new UserProfileAPI();
                    SettingMyCoverMessageActivity.this.userProfile = api.getUserProfileInformation(userHash, true, true);
                    if (SettingMyCoverMessageActivity.this.userProfile == null) {
                        return false;
                    }
                }
                
                CoverAPI coverAPI = new CoverAPI();
                this.lastUserMessageSetting = coverAPI.getCoverMessageSetting();
                // The load succeeds only when the server returned a non-null setting.
                return this.lastUserMessageSetting == null ? false : true;
            }
            
            @Override
            public void onResult(boolean result, Exception e) {
                // Assigned even on failure, so a failed reload sets userMessageSetting to null and
                // the click handlers stop acting.
                SettingMyCoverMessageActivity.this.userMessageSetting = this.lastUserMessageSetting;
                
                if (true == result) {
                    //목록들 표시한다.
                    TransitionHelper.setVisibility(SettingMyCoverMessageActivity.this.settingsLayout, View.VISIBLE, null);
                    
                    //비어있는 것만 사용한다.
                    if(SettingMyCoverMessageActivity.this.setupShowMessageBool == null) {
                        // Only a null pending flag takes the server value, so a toggle restored
                        // from saved state keeps its edited position.
                        SettingMyCoverMessageActivity.this.messageShowToggle.setChecked(SettingMyCoverMessageActivity.this.userMessageSetting.messageShowFlag);
                    }
                    
                    // The displayed text becomes the baseline that onActivityResult compares
                    // returned messages against.
                    setMessageDisplay(SettingMyCoverMessageActivity.this.userMessageSetting.lastUserCoverMessage);

                    if (StatusType.BLIND == SettingMyCoverMessageActivity.this.userMessageSetting.messageBGImageStatus 
                            || StatusType.BLIND_TOP == SettingMyCoverMessageActivity.this.userMessageSetting.messageBGImageStatus) {
                        SettingMyCoverMessageActivity.this.messageBackgroundBlindText.setVisibility(View.VISIBLE);
                    } else {
                        SettingMyCoverMessageActivity.this.messageBackgroundBlindText.setVisibility(View.GONE);
                    }
                    // Redraws now that isShowBGImage can be checked; a pending local image or
                    // delete still takes precedence.
                    SettingMyCoverMessageActivity.this.restoreThumbnailImage();
                }
                // Runs on success and failure alike. The last argument is true only while
                // settingsLayout is still hidden, meaning no load has yet succeeded.
                ExceptionViewHelper.showError(SettingMyCoverMessageActivity.this, ExceptionViewHelper.ViewType.EMPTY_NEWS, e, SettingMyCoverMessageActivity.this.settingsLayout.getVisibility() == View.GONE);
            }
        });
        task.execute();
    }

    public void onClickBackgroundThumbnail(View v) {
        if (this.userMessageSetting != null) {
            int arrayId = R.array.setting_cover_edit;
            // The delete entry is offered when a delete is pending or the server has a background
            // URL.
            if (String.valueOf(true).equals(this.setupDeleteImageBool)
                    || false == StringUtils.isEmpty(this.userMessageSetting.messageBGImageURL)) {
                arrayId = R.array.setting_cover_edit_with_delete;
            }
            String[] stringArray = getResources().getStringArray(arrayId);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, stringArray);
            // The list items are handled by onCameraMenu, which maps them by position.
            AlertDialog dialog = new AlertDialog.Builder(SettingMyCoverMessageActivity.this).setAdapter(adapter, onCameraMenu)
                    .setNegativeButton(R.string.cancel, null).create();
            dialog.show();
        }
    }

    private DialogInterface.OnClickListener onCameraMenu = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Positions map to actions by array order: 0 camera, 1 gallery, 2 delete. Captured or
            // picked images arrive through selectListener.
            switch (which) {
                case 0: //Camera Shoot Selected
                    NStatHelper.sendEvent(AREA_CODE, "takeaphoto");
                    cameraImageHelper.captureImage();
                    break;
                case 1: //From Gallery Selected
                    NStatHelper.sendEvent(AREA_CODE, "choosefromlibrary");
                    cameraImageHelper.chooseImage();
                    break;
                case 2: //Delete 
                    NStatHelper.sendEvent(AREA_CODE, "deletethiscover");
                    this.confirmDeleteBGImage();
                    break;
            }
        }

        // Marks the background for deletion, drops any newly picked image path and shows the
        // placeholder. The server changes only when confirm uploads.
        private void confirmDeleteBGImage() {
            SettingMyCoverMessageActivity.this.setupDeleteImageBool = String.valueOf(true);
            SettingMyCoverMessageActivity.this.setupImagePath = null;
            SettingMyCoverMessageActivity.this.releaseThumbnailImage();
        }
    };

    /**
     * Sets RESULT_OK with coverMessageSettingModified, which is true for any pending edit or
     * changed message, even when leaving without saving. It must run before finish().
     */
    private void prepareFinish() {
        // 호출한 화면에서 참조할 수 있게 결과를 설정한다.
        Intent intent = new Intent();
        intent.putExtra("coverMessageSettingModified", isModifiedWithMessage());
        this.setResult(Activity.RESULT_OK, intent);

        // 새롭게 선택한 이미지가 있으면 파일을 삭제한다.
        if (!StringUtils.isEmpty(this.setupImagePath)) {
            // File.deleteOnExit only schedules removal for when the virtual machine terminates, so
            // the copied file stays on disk until then.
            File deleteFile = new File(this.setupImagePath);
            if (true == deleteFile.exists()) {
                deleteFile.deleteOnExit();
            }
        }
    }
}
