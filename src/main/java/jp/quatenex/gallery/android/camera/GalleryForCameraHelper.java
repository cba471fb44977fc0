/*
 * Static shortcuts that look up the registered GalleryForCameraFactory bean in the shared
 * container on every call and ask it for the camera fragment.
 */
package jp.quatenex.gallery.android.camera;

import jp.quatenex.android.common.container.BeanContainerImpl;

public class GalleryForCameraHelper {
    public static GalleryForCameraFactory getAccess() {
        return BeanContainerImpl.instance().getBean(GalleryForCameraFactory.class);
    }

    public static AbstractCameraFragment getCameraFragment() {
        return getAccess().getCameraFragment();
    }

}
