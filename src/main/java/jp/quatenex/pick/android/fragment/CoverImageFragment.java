/*
 * Shows the image of one Cover. newInstance stores the cover, serialized, in the arguments, and
 * onCreate reads it back and sets the layout. onInitialize builds the load listener, using the
 * same default background drawable for both arguments, and finds the image view. BaseFragment then
 * calls restore and release, which load and free the big bitmap keyed by this fragment's hashCode.
 */
package jp.quatenex.pick.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.domain.cover.Cover;

public class CoverImageFragment extends BaseFragment {
    private OnFactoryListener.SimpleOnImageLoadListener imageDownloadListener;

    private ImageView coverImageView;
    private Cover cover;

    public static final String PARAM_COVER = "param_cover";

    public static CoverImageFragment newInstance(Cover cover) {
        CoverImageFragment cif = new CoverImageFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_COVER, cover);
        cif.setArguments(args);
        return cif;
    }


    @Override
    public BaseFragmentActivity.OnActivityCallbackListener getOnActivityCallbackListener() {
        // This fragment takes no activity callbacks, so BaseFragment hands null to the activity.
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if ( bundle != null ) {
            // Without arguments, cover stays null and restoreBitmap does nothing.
            cover = (Cover)bundle.getSerializable(PARAM_COVER);
        }
        // This must run before onCreateView, which inflates this layout.
        setContentView(R.layout.cover_image_item);
    }

    @Override
    public void onInitialize() {
        super.onInitialize();
        imageDownloadListener =
                new OnFactoryListener.SimpleOnImageLoadListener(
                        R.drawable.pattern_profile_default_bg,
                        R.drawable.pattern_profile_default_bg);
        // Looks the view up in this fragment's own view, so several instances can coexist.
        coverImageView = (ImageView) getView().findViewById(R.id.cover_image_view);
    }


    @Override
    protected void restore() {
        // BITMAP_LIFECYCLE_EARLY stays false here, so this runs in onStart, after onInitialize has
        // found coverImageView.
        restoreBitmap();
    }


    @Override
    protected void release() {
        // The big bitmap is freed from the view first; the superclass then frees the rest under
        // this fragment's hashCode.
        releaseBitmap();
        super.release();
    }

    public void restoreBitmap() {
        if ( cover != null ) {
            String imageUrl = "";
            // An obsImageUrl is preferred and sized to the header cover; otherwise imageUrl is
            // scaled from the cover's own width and height.
            if (!TextUtils.isEmpty(cover.obsImageUrl)) {
                imageUrl = ImageUrlBuilder.buildObsUrl(cover.obsImageUrl, MyHeaderFrame.getCoverImageWidth(), MyHeaderFrame.getCoverImageHeight());
            } else if (!TextUtils.isEmpty(cover.imageUrl)) {
                imageUrl = ImageUrlBuilder.buildMig(cover.imageUrl, cover.width, cover.height, MyHeaderFrame.getCoverImageWidth(), MyHeaderFrame.getCoverImageHeight(), false, true);
            }
            // If both URLs are empty, the empty string is still passed to the loader.
            ImageFactory.loadImageBig(hashCode(), imageUrl, coverImageView, imageDownloadListener);
        }
    }

    public void releaseBitmap() {
        // This uses the view found in onInitialize and pairs with loadImageBig in restoreBitmap.
        ImageFactory.releaseBig(coverImageView);
    }
}
