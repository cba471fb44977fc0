/*
 * Hands a saved photo's file path to the LibraryStrategy bean from BeanContainerImpl when the
 * camera library finishes. The path comes from the result intent's data URI, or from
 * AlbumToCropChannel when no intent is given.
 */
package jp.quatenex.pick.android.camera.common.util;

import android.app.Activity;
import android.content.Intent;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.activity.param.ShareParam;
import jp.quatenex.pick.android.camera.common.helper.AlbumToCropChannel;
import jp.quatenex.pick.android.camera.common.model.CameraLaunchType;

public class PickAppLinkageUtil {
    static final int TEMP_REQUEST_CODE = 0;

    /**
     * 저장된 사진의 path를 라이브러리 종료 결과로 넘겨준다
     */
    public static void sendResult(Activity activity, Intent intent) {
        LibraryStrategy libraryStrategy = BeanContainerImpl.instance().getBean(LibraryStrategy.class);
        String path = null;
        if (intent != null) {
            path = intent.getData().getPath();
        } else {
            path = AlbumToCropChannel.getExternalSavedPhotoPath();
        }
        ShareParam param = new ShareParam(false, path, false, CameraLaunchType.NONE, "");
        // The request code passed along is always TEMP_REQUEST_CODE, which is zero.
        libraryStrategy.onCameraLibraryEnded(activity, TEMP_REQUEST_CODE, param);
    }
    
}
