package jp.quatenex.gallery.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import jp.quatenex.gallery.android.fragment.LineGalleryManagerFragment;
import jp.quatenex.gallery.android.interfaces.LineGalleryContainer;

/**
 * Hosts a single gallery manager fragment in the content area. It reuses the instance the fragment
 * manager restored, and creates one only on first launch.
 */
public class LineGalleryContainerActivity extends FragmentActivity implements LineGalleryContainer {
    protected LineGalleryManagerFragment galleryManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lookup by tag finds the fragment re-added after recreation, which keeps a second
        // copy from being added.
        galleryManager = (LineGalleryManagerFragment) getSupportFragmentManager().findFragmentByTag(
                getFragmentName(LineGalleryManagerFragment.class));

        if (galleryManager == null) {
            galleryManager = new LineGalleryManagerFragment(getIntent());
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, galleryManager, getFragmentName(LineGalleryManagerFragment.class))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back. When it reports nothing was finished
        // the gallery closes (its screens stand on this activity's back stack with support r7, see
        // LoggingFragment.getChildFragmentManager, so the default handling would pop the last one).
        if (!galleryManager.finishFragment()) {
            finish();
        }
    }

    private String getFragmentName(Class<LineGalleryManagerFragment> cls) {
        // The tag combines the activity and fragment class names, for example
        // "pkg.Activity:pkg.Fragment".
        return String.format("%s:%s", getClass().getName(), cls.getName());
    }

    @Override
    public void showCamera() {

    }

    @Override
    public void showGallery() {

    }

    @Override
    public Fragment getCameraFragment() {
        // This container has no camera fragment.
        return null;
    }

    @Override
    public LineGalleryManagerFragment getLineGalleryManager() {
        return galleryManager;
    }
}
