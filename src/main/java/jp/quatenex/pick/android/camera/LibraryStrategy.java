package jp.quatenex.pick.android.camera;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.activity.param.ShareParam;
import jp.quatenex.pick.android.camera.shooting.view.AlbumPreviewView;

/**
 * Camera library provides this interface to control caller-app's behavior on library lifecycle events.
 */
public interface LibraryStrategy {

    /**
     * Intent extra keys shared between the caller app and the camera library.
     */
    String PARAM_CAPTION = "caption";

    String PARAM_REENTRY_IMAGE_DECO = "reentryImageDeco";

    String PARAM_SAVED_PHOTO_PATH = "savedPhotoPath";

    // This method is called after camera activity is started, activity may not have been initialized yet
    /**
     * 후처리를 하기 위해 ,CameraActivity 를 구동하고 나서 호출된다.
     */
    void onEntryActivityStarted();

    // This method is called after camera activity is created.
    // If this method returns true, the system will not proceed with its default operation.
    boolean onProxyActivityCreated(Activity activity);

    // This method is called after home menu is created.
    void onHomeReady(Activity activity);

    // This method is called when a caller wants to know the camera activity is launched for capture, not for editing-only.
    boolean isCaptureRequested(String referSource);

    // This method is called when a picker app wants to know the camera activity has been invoked as a library.
    boolean isExternalLibraryMode();

    // This method is called when a picker app wants to know whether the camera activity can launch line's gallery, not android default gallery.
    boolean isLineGalleryEnabled();

    // This method is called when the decorated photo is saved, to hand it on (share).
    void onCameraLibraryEnded(Activity activity, int cameraViewId, ShareParam shareParam);

    // This method is called after the camera fragment is created.
    void onCameraFragmentReady(Activity activity, AlbumPreviewView previewView, ViewFindableById viewFindable);

    // This method is called after the camera library is terminated.
    void onCameraLibraryTerminated(boolean isSuccess);

    /**
     * User 정보를 수정할 수 있는 다이얼로그를 띄운다.
     */
    void onClickEditSettingsBtn(Context context);

    /**
     * Unlike onClickEditSettingsBtn, this receives the parent view, presumably to anchor a popup
     * to it.
     */
    void onClickSettingsBtn(Context context, View parent);

}
