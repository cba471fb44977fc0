/*
 * Handles a pager switch between the camera page and the gallery page. It reopens or releases the
 * camera and its surface only on devices whose strategy says the surface must be released.
 * Switching to the camera page always clears the memory image cache.
 */
package jp.quatenex.pick.android.camera.shooting.helper;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.pick.android.camera.shooting.controller.CameraController;
import jp.quatenex.pick.android.camera.shooting.strategy.DeviceDependentStrategy;
import jp.quatenex.pick.android.camera.shooting.strategy.DeviceDependentStrategyFactory;

public class LineGalleryHelper {
    public static final int CAMERA_PAGE = 0;
    public static final int GALLERY_PAGE = 1;

    /**
     * Chosen once, when the class loads, and shared by every call.
     */
    static DeviceDependentStrategy deviceDependentStrategy = DeviceDependentStrategyFactory.getStrategy();
	public static void onPageChanged(CameraController cameraController, SurfaceView cameraSurface, int fragmentIndex, SurfaceHolder holder, int cameraId) {
		switch (fragmentIndex) {
		case CAMERA_PAGE:
			// Reverse of the gallery branch: the surface is made visible again and the camera is
			// opened with the caller's holder and camera id.
			if (deviceDependentStrategy.needToReleaseSurfaceView()) {
				cameraSurface.setVisibility(View.VISIBLE);
				cameraController.open(holder, cameraId);	
			}
            
            // 카메라 메모리 이미지 캐시 삭제
            ImageCacheHelper.clearMemoryCache(false);
			break;
		case GALLERY_PAGE:
    		// The camera is released before its surface is hidden; the memory cache is left
    		// unchanged on this page.
    		if (deviceDependentStrategy.needToReleaseSurfaceView()) {
        		cameraController.release();
        		cameraSurface.setVisibility(View.GONE);	
            }
			break;
		default:
			break;
		}
	}

}
