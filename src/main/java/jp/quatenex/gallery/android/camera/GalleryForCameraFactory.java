/*
 * Supplies the camera fragment; GalleryForCameraHelper fetches the implementation from the bean
 * container.
 */
package jp.quatenex.gallery.android.camera;

public interface GalleryForCameraFactory {
    AbstractCameraFragment getCameraFragment();
}
