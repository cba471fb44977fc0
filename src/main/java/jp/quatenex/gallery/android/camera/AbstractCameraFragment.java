/*
 * Base for the camera page fragment: it reports position 0, refuses swiping both ways and ignores
 * being hidden, leaving refreshing and the listener's other methods to subclasses.
 */
package jp.quatenex.gallery.android.camera;

import android.support.v4.app.Fragment;
import android.support.v4.interfaces.IFragmentSwipable;

public abstract class AbstractCameraFragment extends Fragment implements FragmentActivityEventListener, IFragmentSwipable, Refreshable {

    @Override
    public int getPosition() {
        return 0;
    }

    @Override
    public boolean canSwipeLeft() {
        return false;
    }

    @Override
    public boolean canSwipeRight() {
        return false;
    }

    @Override
    public void onHidden() {
    }
}
