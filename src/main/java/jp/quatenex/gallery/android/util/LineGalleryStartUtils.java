/*
 * Builds the Intents and the one top-level Fragment that start the gallery screens. Each public
 * factory begins from a createIntent overload, which stores the selection extras and the gallery
 * type, and then adds the extras for its screen. The extra "fragmentToRunByGalleryManager" names
 * the Fragment class to show, and "isCameraCrop" tells it whether to crop. The LINECAMERA
 * factories layer further extras, such as requestCode, imagePath and displayLanguage, onto the
 * detail or folder-list Intents.
 */
package jp.quatenex.gallery.android.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.Locale;

import jp.quatenex.gallery.android.camera.AbstractCameraFragment;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.fragment.LineGalleryFragment;
import jp.quatenex.gallery.android.fragment.LineGalleryManagerFragment;
import jp.quatenex.gallery.android.fragment.PhotoDetailContainerFragment;
import jp.quatenex.gallery.android.fragment.PhotoListFragment;

public class LineGalleryStartUtils {
    
    public static Fragment createGalleryForLineCamera(Intent intent, AbstractCameraFragment fragment) {
        // The Intent reaches the manager fragment only through its constructor, so the caller
        // decides which screen it opens by which factory built the Intent.
        LineGalleryManagerFragment topFragment = new LineGalleryManagerFragment(intent);
        return topFragment;
    }
    
    public static Intent createIntentForLineCamera(int requestCode) {
        // Starts from the uri/bucketId detail overload with an empty uri, bucket 0 and no crop.
        // Intent.putExtra returns the same Intent, so requestCode can be chained onto the result.
        return createIntentForPhotoDetail(GalleryType.LINECAMERA, "", 0l, false).putExtra("requestCode", requestCode);
    }
    
    public static Intent createIntentForLineCamera(int requestCode, String imagePath) {
        // Reuses the request-code variant, so the result carries "uri" as an empty string
        // alongside the given "imagePath".
        Intent intent = createIntentForLineCamera(requestCode);
        intent.putExtra("imagePath", imagePath);
        return intent;
    }
    
    public static Intent createIntentForLineCameraAlbum(Context context, String appMediaPath, Locale appLocale, int requestCode) {
        // No component is set here, so whoever starts this Intent must give it a target. The
        // Locale is stored as a Serializable extra.
        Intent intent = createIntentForFolderList(GalleryType.LINECAMERA, false);
        intent.putExtra("displayLanguage", appLocale);
        intent.putExtra("requestCode", requestCode);
        return intent;
    }
    
    public static Intent createIntentForLineCameraAlbumCrop(Context context, String appMediaPath, Locale appLocale, int requestCode) {
        Intent intent = createIntentForFolderList(GalleryType.LINECAMERA, true);
        // The target activity is named by a string, so renaming or moving that class is not caught
        // at compile time.
        intent.setClassName(context, "jp.quatenex.pick.android.camera.activity.LineGalleryActivity");
        intent.putExtra("displayLanguage", appLocale);
        intent.putExtra("requestCode", requestCode);
        return intent;
    }
    
    public static Intent createIntentForDateList(GalleryType gallaryType, long mId, String mName, boolean isCameraCrop) {
        Intent intent = createIntent(0, 0, false, gallaryType);
        intent.putExtra("bucketId", mId);
        intent.putExtra("bucketName", mName);
        // The Fragment class goes in as a Serializable Class object, which the receiver reads back
        // to choose the screen.
        intent.putExtra("fragmentToRunByGalleryManager", PhotoListFragment.class);
        intent.putExtra("isCameraCrop", isCameraCrop);
        return intent;
    }
    
    public static Intent createIntentForFolderList(GalleryType gallaryType, boolean isCameraCrop) {
        Intent intent = createIntent(0, 0, false, gallaryType);
        intent.setType("image/*");
        intent.putExtra("fragmentToRunByGalleryManager", LineGalleryFragment.class);
        intent.putExtra("isCameraCrop", isCameraCrop);
        return intent;
    }
    
    public static Intent createIntentForPhotoDetail(GalleryType gallaryType, String imagePath, boolean isCameraCrop) {
        Intent intent = createIntent(0, 0, false, gallaryType);
        intent.putExtra("imagePath", imagePath);
        // createIntent has already stored this same value, so this put replaces it with an equal
        // one.
        intent.putExtra("gallaryType", gallaryType.getValue());
        intent.putExtra("fragmentToRunByGalleryManager", PhotoDetailContainerFragment.class);
        intent.putExtra("isCameraCrop", isCameraCrop);
        return intent;
    }
    
    public static Intent createIntentForPhotoDetail(GalleryType gallaryType, String uri, long bucketId, boolean isCameraCrop) {
        Intent intent = createIntent(0, 0, false, gallaryType);
        intent.putExtra("uri", uri);
        intent.putExtra("bucketId", bucketId);
        intent.putExtra("fragmentToRunByGalleryManager", PhotoDetailContainerFragment.class);
        intent.putExtra("isCameraCrop", isCameraCrop);
        return intent;
    }
    
    public static Intent createIntentForImageSelectSingleByType(Context context, String appMediaPath, GalleryType gallaryType) {
        // Uses the overload that also stores "path". setType returns the Intent, so the call can
        // be chained.
        Intent intent = createIntent(0, 0, false, appMediaPath, gallaryType).setType("image/*");
        intent.setClassName(context, "jp.quatenex.gallery.android.activity.LineGalleryContainerActivity");
        intent.putExtra("fragmentToRunByGalleryManager", PhotoDetailContainerFragment.class);
        return intent;
    }
    
    /**
     * "maxSelectCount" holds the selections still left and "limitSelectCount" holds the total cap.
     * With 10 and 3, the extras become 7 and 10. Every factory here passes 0, 0 and false, so both
     * counts are 0 and multiselect is off.
     */
    protected static Intent createIntent(int maxSelectCount, int currentSelectCount, boolean multiselect, GalleryType gallaryType) {
        Intent intent = new Intent();
        intent.putExtra("multiselect", multiselect);
        intent.putExtra("maxSelectCount", maxSelectCount - currentSelectCount);
        intent.putExtra("limitSelectCount", maxSelectCount);
        intent.putExtra("gallaryType", gallaryType.getValue());
        return intent;
    }
    
    /**
     * Same extras as the other overload, plus the media path under "path".
     */
    private static Intent createIntent(int maxSelectCount, int currentSelectCount, boolean multiselect, String appMediaPath, GalleryType gallaryType) {
        Intent intent = new Intent();
        intent.putExtra("multiselect", multiselect);
        intent.putExtra("maxSelectCount", maxSelectCount - currentSelectCount);
        intent.putExtra("limitSelectCount", maxSelectCount);
        intent.putExtra("path", appMediaPath);
        intent.putExtra("gallaryType", gallaryType.getValue());
        return intent;
    }

}
