/*
 * Lets the user pick a profile cover image and a cover skin, previews both in a header frame, and
 * saves them through CoverAPI. onCreate restores saved selections, builds one thumbnail per skin,
 * and creates the header frame. The frame's load listener later applies the profile's skin and
 * inserts any pending local image into the cover list. The cover camera button opens a
 * capture/choose/delete menu backed by CameraImageHelper, whose result sets selectedImagePath. The
 * confirm button either finishes, sends a skin-only update, or uploads the image with the skin.
 * The static lastModified flag records that isModified saw a change, and callers read and clear
 * it.
 */
package jp.quatenex.pick.android.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.Serializable;
import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.CoverAPI;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;
import jp.quatenex.pick.android.helper.image.CameraImageHelper;
import jp.quatenex.pick.android.model.domain.cover.Cover;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StoreUtils;

public class SettingMyCoverSkinActivity extends BaseSettingActivity {
    /**
     * Bundle keys shared by onSaveInstanceState and restoreInstanceState; the duplicateInfo entry
     * uses a literal key instead of a constant.
     */
    private static final String PARAM_SELECTED_FROM_CAMERA = "selectedFromCamera";

    private static final String PARAM_SELECTED_IMAGE_PATH = "selectedImagePath";

    private static final String PARAM_SELECTED_COVER_TYPE_CODE = "selectedCoverTypeCode";

    private static final String PARAM_SELECTED_TEMP_COVER = "selectedTempCover";

    private static final String PARAM_SELECTED_SKIN_TYPE = "selectedSkinType";

    /**
     * Area code passed as the first argument of every NStatHelper.sendEvent call in this activity.
     */
    private static final String AREA_CODE = "set_mpg";
    
    /**
     * Created in initialize during onCreate; onStart, onResume, onStop and the listeners
     * dereference it without a null check, so they rely on that order.
     */
    private MyHeaderFrame headerFrame = null;

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SettingMyCoverSkinActivity.class);
        context.startActivity(intent);
    }
    
    /**
     * The caller receives RESULT_OK only when finishiSettings runs after a successful server call;
     * every other exit finishes without setting a result.
     */
    public static void startActivityForResult(Activity context, int requestCode) {
        Intent intent = new Intent(context, SettingMyCoverSkinActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before initialize so that skinChosen and selectedSkinType are already set when
        // the header frame's load listener first fires; otherwise a server load could overwrite
        // the restored skin.
        restoreInstanceState(savedInstanceState);

        setContentView(R.layout.setting_my_cover_skin);
        
        initialize();
        
        // Built after initialize; onActivityResult checks it for null before forwarding.
        initCameraImageHelper();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with releaseBitmap in onStop, so the header bitmap is held only while the activity
        // is visible.
        headerFrame.restoreBitmap();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        headerFrame.callOnResume();
        
        // Re-syncs the thumbnail overlays and scroll position with selectedSkinType; the scroll
        // step is skipped while the scroller still reports zero width.
        selectSkin(true);
    }
    
    @Override
    protected void onStop() {
        headerFrame.releaseBitmap();
        super.onStop();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (cameraImageHelper != null) {
            // Forwarding lets the helper turn a capture or gallery result into onSelected or
            // onCancel.
            cameraImageHelper.activityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(AREA_CODE, "backbutton");
        // Leaves at once when nothing changed; otherwise the positive button finishes without
        // saving, and the negative one closes the dialog and stays on this screen.
        if (!isModified()) {
            super.onBackPressed();
        } else {
            new AlertDialogFragment.Builder(this).setTitle(R.string.dialog_highlight_to_quit_editing)
                    .setMessage(R.string.setting_coverimage_quit_confirm).setPositiveButton(
                            R.string.dialog_highlight_to_quit_editing, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }, true).setNegativeButton(R.string.close, null).show();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saving duplicateInfo keeps its generated id across recreation, so a retried upload of
        // the same selection sends the same sourcePostId.
        outState.putSerializable("duplicateInfo", duplicateInfo);
        outState.putBoolean(PARAM_SELECTED_FROM_CAMERA, selectedFromCamera);
        outState.putString(PARAM_SELECTED_IMAGE_PATH, selectedImagePath);
        outState.putString(PARAM_SELECTED_COVER_TYPE_CODE, selectedCoverTypeCode);
        outState.putSerializable(PARAM_SELECTED_TEMP_COVER, selectedTempCover);
        outState.putString(PARAM_SELECTED_SKIN_TYPE, selectedSkinType);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreInstanceState(savedInstanceState);
    }
    
    /**
     * Called from both onCreate and onRestoreInstanceState; the second call assigns the same
     * values again. A null bundle leaves the field defaults untouched.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            duplicateInfo = (DuplicateInfo) savedInstanceState.getSerializable("duplicateInfo");
            selectedFromCamera = savedInstanceState.getBoolean(PARAM_SELECTED_FROM_CAMERA, false);
            selectedImagePath = savedInstanceState.getString(PARAM_SELECTED_IMAGE_PATH);
            selectedCoverTypeCode = savedInstanceState.getString(PARAM_SELECTED_COVER_TYPE_CODE);
            selectedTempCover = (Cover) savedInstanceState.getSerializable(PARAM_SELECTED_TEMP_COVER);
            selectedSkinType = savedInstanceState.getString(PARAM_SELECTED_SKIN_TYPE);
            // Any restored non-null skin counts as chosen, even one that onLoad copied from the
            // server before the state was saved.
            skinChosen = selectedSkinType != null;
        }
    }
    
    protected void initialize() {
        
        String userHash = UserProfileHelper.getUserHash();
        String userNick = UserProfileHelper.getUserNick();
        TitleHelper.setTitleText(this, getString(R.string.setting_cover_skin));
        
        skinSampleLayout = (ViewGroup) findViewById(R.id.skin_sample_layout);
        skinSampleScroller = (ViewGroup) findViewById(R.id.skin_sample_scroll);
        skinSampleHint = findViewById(R.id.skin_sample_hint);
        
        initSkinSample();
        
        // The activity's hashCode serves as the frame's group code, so each activity instance gets
        // its own group.
        headerFrame = new CoverSkinHeaderFrame(this, hashCode(), userHash, userNick);
        headerFrame.setOnUpdateListener(onLoadListener);
        
        headerFrame.holdView(findViewById(R.id.my_frame_tab));
        // The override in CoverSkinHeaderFrame ignores this argument and applies
        // MyHeaderFrame.getCoverImageHeight() itself.
        headerFrame.setCoverImageHeight(MyHeaderFrame.getCoverImageHeight());
        headerFrame.setFirstImageOnly(true);
        headerFrame.getUserProfileImage().setClickable(false);
        // Only the first tab is touched; its two text views are put in the selected state when
        // they exist.
        View tabPhotos = headerFrame.getTabs()[0];
        if (tabPhotos != null) {
            View text = tabPhotos.findViewById(R.id.photo_count_text);
            if (text != null) {
                text.setSelected(true);
            }
            text = tabPhotos.findViewById(R.id.tab1_sub_text);
            if (text != null) {
                text.setSelected(true);
            }
        }
        
        ImageView coverCameraImage = headerFrame.getCoverCameraImage();
        coverCameraImage.setOnClickListener(coverCameraClick);
        coverCameraImage.setVisibility(View.VISIBLE);
        
        headerFrame.callOnInitialize();
        
        // Cached header values are loaded first, then loadHeaderValues runs; each load that yields
        // a profile reaches onLoadListener.
        headerFrame.loadHeaderValuesInCache();
        
        headerFrame.loadHeaderValues();
        
        //스킨 썸네일 뷰 높이 조정
        int contentHeight = DeviceUtils.getWidth()*3/4 + getResources().getDimensionPixelSize(R.dimen.my_tab_menu_height);
        // Example: a 1080 px wide, 1920 px tall screen gives 810 plus the tab menu height; with a
        // 150 px tab and a 144 px title that is 1104, leaving 816 px, so the hint is hidden when
        // the sample minimum exceeds 816.
        int nonSampleHeight = contentHeight + getResources().getDimensionPixelSize(R.dimen.titleLayout_height);
        int sampleMinHeight = getResources().getDimensionPixelSize(R.dimen.skin_setting_sample_min_height);
        if (sampleMinHeight > DeviceUtils.getHeight() - nonSampleHeight) {
            skinSampleHint.setVisibility(View.GONE);
        }
    }
    
    private MyHeaderFrame.OnLoadListener onLoadListener = new MyHeaderFrame.OnLoadListener() {
        @Override
        public void onLoad(UserProfile userProfileValue) {
            
            // Null profiles are ignored, so neither the skin nor the cover list changes until real
            // values arrive.
            if (userProfileValue != null) {
                // A picked or restored skin is kept; otherwise each load, the server's last, sets it.
                if (!skinChosen) {
                    selectedSkinType = userProfileValue.coverSkinType;
                }
                selectSkin(true);
                // updateCover edits the profile's own coverList in place, so the pending temp
                // cover becomes part of the frame's in-memory data.
                updateCover(userProfileValue.coverList);
            }
        }
    };

    /**
     * Set by the menu just before capture or choose, then read in onSelected to pick the cover
     * type code.
     */
    private boolean selectedFromCamera = false;

    /**
     * A non-null value means a local image is waiting to be uploaded; it drives isModified,
     * updateCover, deleteCoverImage and the confirm branch.
     */
    private String selectedImagePath = null;

    private String selectedCoverTypeCode = null;

    /**
     * 선택한 지금의 커버. heder 에 표시하고 저장하려고 임시로 생성해 놓았음.
     */
    private Cover selectedTempCover = new Cover();
    
    private CameraImageHelper cameraImageHelper;

    /**
     * 변경되었는지 구분하는 함수.
     * 
     * @return 변경 되었으면 true, 변경이 없으면 false
     */
    public static boolean getLastModifiedCheckOnce() {
        // Read-and-clear: the first call after a change returns true, and later calls return false
        // until isModified sets the flag again. Being static, the flag is shared by all instances.
        boolean temp = lastModified;
        lastModified = false;

        return temp;
    }

    /**
     * Set only in isModified, and only when it returns true; cleared only by
     * getLastModifiedCheckOnce.
     */
    public static boolean lastModified = false;

    /**
     * Nothing picked returns false. A skin alone that equals the in-memory profile's coverSkinType
     * also returns false. Any pending image, a different skin, or a profile not yet in memory
     * returns true and raises lastModified. Example: a stored skin equal to the picked skin and no
     * image gives false.
     */
    private boolean isModified() {
        if (selectedSkinType == null && selectedImagePath == null) {
            return false;
        }
        
        if (selectedImagePath == null) {
            UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
            if (memoryResult != null) {
                if (selectedSkinType != null && true == selectedSkinType.equals(memoryResult.coverSkinType)) {
                    return false;
                }
            }
        }
        
        lastModified = true;
        
        return true;
    }

    private final View.OnClickListener coverCameraClick = new View.OnClickListener() {
        public void onClick(View v) {
            
            String[] items = null;
            UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
            // The delete-capable item array is used only when the loaded profile already has at
            // least one cover; coverImageMenu handles positions 0, 1 and 2.
            if (memoryResult != null && memoryResult.coverList != null && memoryResult.coverList.size() > 0) {
                items = SettingMyCoverSkinActivity.this.getResources().getStringArray(R.array.setting_cover_edit_with_delete);                
            } else {
                items = SettingMyCoverSkinActivity.this.getResources().getStringArray(R.array.setting_cover_edit);
            }
            
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingMyCoverSkinActivity.this, android.R.layout.simple_list_item_1, items);

            AlertDialog alertDialog = new AlertDialog.Builder(SettingMyCoverSkinActivity.this).setAdapter(adapter, coverImageMenu).setNegativeButton(
                    R.string.cancel, null).create();

            alertDialog.show();
        }
    };

    /**
     * With a pending image, any earlier insertion of selectedTempCover is removed before it is
     * re-added at index 0, so repeated loads do not stack copies. Index 0 is always selected
     * afterwards, whether or not a temp cover was inserted.
     */
    private void updateCover(List<Cover> coverList) {
        if (selectedImagePath != null) {
            coverList.remove(selectedTempCover);
            selectedTempCover.setTempImagePath(selectedImagePath);
            coverList.add(0, selectedTempCover);
            headerFrame.notifyCoverDataSetChanged();
        }
        
        headerFrame.selectCoverImage(0);
    }

    /**
     * Reached only from the success branch of the three async commands below.
     */
    private void finishiSettings() {
        ToastUx.show(R.drawable.alert_icon_check02, R.string.post_publish);
        setResult(RESULT_OK);
        finish();
    }

    private void initCameraImageHelper() {
        cameraImageHelper = new CameraImageHelper(this, 4, 3);
        cameraImageHelper.setListener(cameraImageHelperListener);
    }

    /**
     * If the profile is not in memory yet, only the path is stored; the next onLoad inserts the
     * temp cover through updateCover.
     */
    private final CameraImageHelper.SelectListener cameraImageHelperListener = new CameraImageHelper.SelectListener() {
        public void onSelected(Uri uri) {
            // The code follows the most recent menu choice, because selectedFromCamera is set just
            // before capture or choose is called.
            selectedCoverTypeCode = selectedFromCamera ? "C" : "L";
            
            selectedImagePath = StoreUtils.getMediaPathFromUri(SettingMyCoverSkinActivity.this, uri);
            
            UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
            if (memoryResult != null) {
                updateCover(memoryResult.coverList);
            }
        }

        public void onCancel() {
        }
    };

    /**
     * Holds the id sent as sourcePostId; it is replaced only when a new upload's inputs differ, so
     * repeated confirms of the same selection reuse one id.
     */
    private DuplicateInfo duplicateInfo = null;

    /**
     * The id comes from System.nanoTime at construction and is not part of equals, which compares
     * only the three strings.
     */
    private static final class DuplicateInfo implements Serializable {
        private static final long serialVersionUID = -1015880595479904397L;

        private long duplicateInfoId = 0;

        private String coverTypeCode;

        private String skinType;

        private String imagePath;

        public DuplicateInfo(String coverTypeCode, String skinType, String imagePath) {
            duplicateInfoId = System.nanoTime();

            this.coverTypeCode = coverTypeCode;
            this.skinType = skinType;
            this.imagePath = imagePath;
        }

        public long getDuplicateInfoId() {
            return duplicateInfoId;
        }

        public boolean equals(Object o) {
            if (o instanceof DuplicateInfo) {
                DuplicateInfo di = (DuplicateInfo) o;

                return coverTypeCode.equals(di.coverTypeCode) && skinType.equals(di.skinType) && imagePath.equals(di.imagePath);
            }

            return false;
        }
    }

    /**
     * Does nothing until the profile is in memory. If nothing changed, the screen finishes. With
     * no pending image it sends a skin-only update when the skin differs from the stored one. With
     * a pending image it uploads the image together with the skin.
     */
    public void onClickConfirmBtn(View v) {
        NStatHelper.sendEvent(AREA_CODE, "confirmbutton");
        
        UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
        if (memoryResult != null) {
            if (!isModified()) {
                finish();
            } else if (selectedImagePath == null) {
                if (selectedSkinType != null && false == selectedSkinType.equals(memoryResult.coverSkinType)) {
                    registCoverSkin(null, selectedSkinType);                    
                }
            } else {
                registCoverSkinImage(selectedCoverTypeCode, selectedSkinType, selectedImagePath);                
            }                
        }

    }

    /**
     * A pending local image is dropped only from the in-memory list, and no server call is made.
     * Otherwise the first stored cover is deleted on the server through unregistCover.
     */
    private void deleteCoverImage() {
        if (selectedImagePath != null) {
            selectedImagePath = null;
            UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
            if (memoryResult != null) {                
                memoryResult.coverList.remove(selectedTempCover);
                headerFrame.notifyCoverDataSetChanged();                
            }
        } else {
            UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
            if (memoryResult != null && memoryResult.coverList.size() > 0) {
                Cover cover = memoryResult.coverList.get(0);
                if (cover != null) {
                    unregistCover(cover);
                }
            }
        }
    }

    private DialogInterface.OnClickListener coverImageMenu = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Positions follow the string array: 0 captures a photo, 1 chooses from the library,
            // and 2 asks for confirmation before deleting.
            switch (which) {
                case 0:
                    NStatHelper.sendEvent(AREA_CODE, "takeaphoto");
                    
                    selectedFromCamera = true;
                    cameraImageHelper.captureImage();
                    break;

                case 1:
                    NStatHelper.sendEvent(AREA_CODE, "choosefromlibrary");
                    
                    selectedFromCamera = false;
                    cameraImageHelper.chooseImage();
                    break;
                    
                case 2:
                    NStatHelper.sendEvent(AREA_CODE, "deletethiscover");
                    
                    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(SettingMyCoverSkinActivity.this)
                            .setTitle(R.string.delete)
                            .setMessage(R.string.setting_coverimage_delete_confirm)
                            .setPositiveButton(R.string.delete, 
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteCoverImage();
                                        }
                                    }, true)
                            .setSimpleNegativeButton();
                    builder.show();
                    break;
            }
        }
    };

    /**
     * Builds or reuses duplicateInfo, then decodes the file and posts it in the background. On
     * success the skin is written to the cached profile and the screen finishes; on failure the
     * screen stays open.
     */
    private void registCoverSkinImage(final String coverTypeCode, final String skinType, final String imagePath) {
        if (duplicateInfo == null) {
            duplicateInfo = new DuplicateInfo(coverTypeCode, coverTypeCode, imagePath);
        } else {
            DuplicateInfo duplicateInfoNew = new DuplicateInfo(coverTypeCode, coverTypeCode, imagePath);
            if (!duplicateInfo.equals(duplicateInfoNew)) {
                duplicateInfo = duplicateInfoNew;
            }
        }

        // Captured as a final local so the background command reads a fixed id even if
        // duplicateInfo changes later.
        final long sourcePostId = duplicateInfo.getDuplicateInfoId();
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            @Override
            public boolean executeExceptionSafely() {
                boolean ret = false;
                Bitmap bitmap = null;
                
                try {
                    bitmap = ImageUtils.decodeFileWithLimit(imagePath, 1280);
                    
                    // A file that cannot be decoded yields a null bitmap, and the command returns
                    // false without calling the API.
                    if (bitmap != null) {
                        final CoverAPI coverAPI = new CoverAPI();
                        ret = coverAPI.postCoverSkinImage(sourcePostId, coverTypeCode, skinType, bitmap);
                    }
                } finally {
                    if (bitmap != null) {
                        // Recycling in finally frees the decoded bitmap even when the post throws.
                        bitmap.recycle();
                    }
                }
                
                return ret;
            }
            
            @Override
            public void onResult(boolean success, Exception e) {
                if (true == success) {
                    UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
                    if (memoryResult != null) {                
                        // Updating the cache lets later isModified checks and screens see the new
                        // skin without a reload.
                        memoryResult.coverSkinType = skinType;
                        headerFrame.saveHeaderValuesInCache(memoryResult);
                    }
                    
                    finishiSettings();
                }
            }
        });
        task.execute();
    }

    /**
     * A null cover sends the skin type alone, while a cover also sends its postId; this activity
     * calls it only with null.
     */
    public void registCoverSkin(final Cover cover, final String skinType) {
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            @Override
            public boolean executeExceptionSafely() {
                boolean ret = false;
                
                final CoverAPI coverAPI = new CoverAPI();
                if (cover == null) {
                    ret = coverAPI.putCoverSkinType(skinType);
                } else {
                    ret = coverAPI.putCoverSkinType(cover.postId, skinType);
                }
                
                return ret;
            }
            
            @Override
            public void onResult(boolean success, Exception e) {
                if (true == success) {
                    UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
                    if (memoryResult != null) {                
                        memoryResult.coverSkinType = skinType;
                        headerFrame.saveHeaderValuesInCache(memoryResult);
                    }
                    
                    finishiSettings();
                }
            }
        });
        task.execute();
    }

    /**
     * Deletes by postId. On success the cover is removed from the in-memory list, the frame is
     * refreshed, and the cache is saved before the screen finishes.
     */
    public void unregistCover(final Cover cover) {
        ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(this, new HandyAsyncCommand() {
            @Override
            public boolean executeExceptionSafely() {
                final CoverAPI coverAPI = new CoverAPI();
                return coverAPI.deleteCover(cover.postId);
            }
            
            @Override
            public void onResult(boolean success, Exception e) {
                if (true == success) {
                    UserProfile memoryResult = headerFrame.loadHeaderValuesFromMemory();
                    if (memoryResult != null && memoryResult.coverList.size() > 0) {                
                        memoryResult.coverList.remove(cover);
                        headerFrame.notifyCoverDataSetChanged();
                        headerFrame.saveHeaderValuesInCache(memoryResult);
                    }
                    
                    finishiSettings();
                }
            }
        });
        task.execute();
    }
    
    @Override
    public void onRefreshByMenu() {
        // Reloads the header; the load listener then reapplies the skin and any pending temp
        // cover.
        headerFrame.loadHeaderValues();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh_only_menu, menu);
        return true;
    }

    //User Header Control Class
    private static final class CoverSkinHeaderFrame extends MyHeaderFrame {

        public CoverSkinHeaderFrame(FragmentActivity owner, int groupCode, String userHash, String userNickname) {
            super(owner, groupCode, userHash, userNickname);
        }

        /**
         * Left empty so the preview header shows no cover message.
         */
        @Override
        protected void updateCoverMessage(UserProfile userProfileValue, boolean isMine) {
            //skip this action.
        }

        @Override
        public void setCoverImageHeight(int coverImageHeight) {
            // Always applies MyHeaderFrame.getCoverImageHeight(), whatever height the caller
            // passes.
            super.setCoverImageHeight(MyHeaderFrame.getCoverImageHeight());
        }
    }

    /**
     * Holds one inflated item per skin, in getCoverSkinList order, so a child's index equals its
     * skin index in selectSkin.
     */
    private ViewGroup skinSampleLayout;

    private ViewGroup skinSampleScroller;

    private View skinSampleHint;
    
    /**
     * Null until a profile load or a thumbnail click sets it.
     */
    private String selectedSkinType = null;

    /** True once a skin was picked here or restored, so a profile load does not replace it. */
    private boolean skinChosen = false;

    /**
     * Each thumbnail gets its own listener holding that item's overlay view, so a click can show
     * its overlay and hide the previous one.
     */
    private class SampleClickListener implements View.OnClickListener {
        final View selectorView;

        public SampleClickListener(View selectorView) {
            this.selectorView = selectorView;
        }

        @Override
        public void onClick(View v) {
            NStatHelper.sendEvent(AREA_CODE, "selectaskin");
            
            // The position tag was set in initSkinSample, in list order starting at 0.
            int selectedPosition = (Integer) v.getTag(R.id.tag_cover_skin_type);

            selectedSkinType = SkinType.getIndexToType(selectedPosition);
            skinChosen = true;

            //선택된 샘플 이미지 설정
            selectSkin(false);

            // 이전 선택 뷰가 있다면 안보이게 설정
            if (selectedItemGroup != null) {
                selectedItemGroup.setVisibility(View.GONE);
            }
            // 새로운 선택 뷰를 보이게 설정
            selectedItemGroup = selectorView;
            selectedItemGroup.setVisibility(View.VISIBLE);
        }
    };

    /**
     * The overlay currently shown, shared by the click listener and selectSkin so only one overlay
     * stays visible.
     */
    private View selectedItemGroup = null;

    /**
     * Thumbnails are square, with a side of screen width / 6.4; for example, 1080 px gives 168 px.
     */
    protected void initSkinSample() {
        LayoutInflater inflater = getLayoutInflater();
        List<SkinType.CoverSkin> coverSkinList = SkinType.getCoverSkinList();
        int coverSkinCount = 0;

        int width = DeviceUtils.getWidth();
        int height = (int) (width / 6.4f);

        Resources resource = getResources();
        int sampleMargin = resource.getDimensionPixelSize(R.dimen.skin_setting_sample_margin);
        int homeSampleTopMargin = resource.getDimensionPixelSize(R.dimen.skin_setting_home_sample_top_margin);

        for (SkinType.CoverSkin coverSkinType : coverSkinList) {
            View coverSkinSampleView = inflater.inflate(R.layout.home_skin_item, null);

            View homeSkinSample = coverSkinSampleView.findViewById(R.id.home_skin_sample);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) homeSkinSample.getLayoutParams();
            layoutParams.width = height;
            layoutParams.height = height;
            layoutParams.setMargins(sampleMargin, homeSampleTopMargin, sampleMargin, sampleMargin);

            homeSkinSample.setLayoutParams(layoutParams);
            homeSkinSample.setBackgroundResource(coverSkinType.sampleResId);

            // Post-increment tags the items 0, 1, 2… matching the indexes used by
            // SkinType.getIndexToType.
            homeSkinSample.setTag(R.id.tag_cover_skin_type, coverSkinCount++);
            View selectedItemGroup = coverSkinSampleView.findViewById(R.id.home_skin_over);
            homeSkinSample.setOnClickListener(new SampleClickListener(selectedItemGroup));
            skinSampleLayout.addView(coverSkinSampleView);
        }
    }

    /**
     * With sync true the overlays and scroll position are set from the index; with false only the
     * header preview changes, since the click listener updates the overlays itself.
     */
    private void selectSkin(boolean sync) {
        int skinIndex = SkinType.getTypeToIndex(selectedSkinType);

        if (true == sync) {
            int childCount = skinSampleLayout.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = skinSampleLayout.getChildAt(i);
                if (child != null) {
                    View selectorView = child.findViewById(R.id.home_skin_over);
                    if (selectorView != null) {
                        if (i == skinIndex) {
                            selectorView.setVisibility(View.VISIBLE);
                            selectedItemGroup = selectorView;
                        } else {
                            selectorView.setVisibility(View.GONE);
                        }
    
                    }
                }
            }
    
            //간단한 중앙 정렬만 생각해 썸네일 목록양이 스크롤러 너비를 넘지 않는 경우는 스킵
            int scrollWidth = skinSampleScroller.getWidth();
            // Example: screen 1080, padding 24, and margin 8 give a width of 1032, a thumbnail of
            // 161 and an item of 177. A scroller 1032 wide holds 5 items, so index 6 scrolls to
            // 6*177 - 88.5 = 973.5, which truncates to 973.
            if (scrollWidth > 0) {
                Resources resource = getResources();
                int paddingSize = resource.getDimensionPixelSize(R.dimen.skin_setting_sample_layout_padding);
                int width = DeviceUtils.getWidth() - paddingSize * 2;
                int height = (int) (width / 6.4f);
                int sampleMargin = resource.getDimensionPixelSize(R.dimen.skin_setting_sample_margin);
    
                int itemWidth = height + sampleMargin * 2;
    
                int thumbCountByWidth = scrollWidth / itemWidth;
                if (skinIndex >= thumbCountByWidth) {
                    int scrollX = (int) (skinIndex * itemWidth - (itemWidth * 0.5));
                    skinSampleScroller.scrollTo(scrollX, 0);
                }
            }
        }

        // The header preview receives the index, not the type string.
        headerFrame.setCoverSkinType(skinIndex);
    }
    
}
