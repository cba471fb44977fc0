/*
 * Page scrolling plus holding the camera fragment and being told the Uri of a newly added picture.
 */
package jp.quatenex.gallery.android.camera;

import android.net.Uri;

public interface CameraHoldable extends PageScrollable {
    public void setAbstractCameraFragment(AbstractCameraFragment abstractCameraFragment);
    public void onPictureAdded(Uri photoUri);
}
