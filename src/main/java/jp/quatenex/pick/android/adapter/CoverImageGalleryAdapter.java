/*
 * Feeds a gallery from just two prebuilt layouts taken from GalleryExAdapter, evenLayout and
 * oddLayout, chosen by position parity. Each layout has a ViewHolder that remembers its cover and,
 * when one was decoded, its own bitmap. A bound cover either shows the blind overlay or loads an
 * image. The image comes from a local temp file decoded here, or else from a URL built by
 * ImageUrlBuilder and loaded through ImageFactory under groupId. releaseBitmap and restoreBitmap
 * let the owner drop and later reload the images, and setFirstImageOnly caps the count at one.
 */
package jp.quatenex.pick.android.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;

import jp.quatenex.common.android.widget.gallery.GalleryExAdapter;
import jp.quatenex.common.android.widget.imageview.ImageViewEx;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.domain.cover.Cover;
import jp.quatenex.pick.android.util.ImageUtils;

public class CoverImageGalleryAdapter extends GalleryExAdapter {
    /**
     * Index 0 holds the even layout's views and index 1 the odd layout's; getView picks the slot
     * with position % 2.
     */
    ViewHolder[] viewHolder = new ViewHolder[2];
    /**
     * Last bitmap decoded from a temp file; recycling is done through the per-holder reference.
     */
    Bitmap decodeBitmap;
    private final int groupId;
    private OnFactoryListener.SimpleOnImageLoadListener imageDownloadListener;
    private int coverViewWidth;
    private int coverViewHeight;
    private boolean firstImageOnly = false;
    
    public CoverImageGalleryAdapter(Activity owner, int groupId, int layoutResId) {
        super(owner, layoutResId);
        this.groupId = groupId;
        // initialize reads evenLayout and oddLayout, so the superclass constructor must have built
        // them by this point.
        initialize();
    }

    /**
     * Rebuilds both holders from the two layouts and sizes both cover image views to the header
     * cover dimensions.
     */
    public void initialize() {
        this.coverViewWidth = MyHeaderFrame.getCoverImageWidth();
        this.coverViewHeight = MyHeaderFrame.getCoverImageHeight();
        this.imageDownloadListener = new OnFactoryListener.SimpleOnImageLoadListener(0, 0);
        this.imageDownloadListener.setManagedBitmap(false);
        this.imageDownloadListener.setManagedAdapterView(false);

        // even
        viewHolder[0] = new ViewHolder();
        viewHolder[0].coverImage = (ImageViewEx) evenLayout.findViewById(R.id.cover_image_view);
        viewHolder[0].blindText = evenLayout.findViewById(R.id.cover_blind_text);
        viewHolder[0].blindImage = evenLayout.findViewById(R.id.cover_blind_image);

        // odd
        viewHolder[1] = new ViewHolder();
        viewHolder[1].coverImage = (ImageViewEx) oddLayout.findViewById(R.id.cover_image_view);
        viewHolder[1].blindText = oddLayout.findViewById(R.id.cover_blind_text);
        viewHolder[1].blindImage = oddLayout.findViewById(R.id.cover_blind_image);

        // Both image views get the same fixed size, which is also the size passed to the URL
        // builders and to decodeFile.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) viewHolder[0].coverImage.getLayoutParams();
        lp.width = coverViewWidth;
        lp.height = coverViewHeight;
        viewHolder[0].coverImage.setLayoutParams(lp);

        lp = (FrameLayout.LayoutParams) viewHolder[1].coverImage.getLayoutParams();
        lp.width = coverViewWidth;
        lp.height = coverViewHeight;
        viewHolder[1].coverImage.setLayoutParams(lp);
    }
    
    public void setFirstImageOnly(boolean firstImageOnly) {
        this.firstImageOnly = firstImageOnly;
    }
    
    @Override
    public int getCount() {
        int result = super.getCount();
        // With firstImageOnly, 5 covers report a count of 1, while 0 or 1 covers keep their own
        // count.
        if (true == firstImageOnly) {
            if (1 < result) {
                return 1;
            }
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout;
        ViewHolder viewHolder;
        // Positions 0, 2 and 4 share evenLayout and 1 and 3 share oddLayout, and convertView is
        // ignored, so binding position 2 overwrites whatever position 0 showed.
        if (position % 2 == 0) {
            layout = evenLayout;
            viewHolder = this.viewHolder[0];
        } else {
            layout = oddLayout;
            viewHolder = this.viewHolder[1];
        }
        viewHolder.cover = (Cover) getItem(position);

        updateCover(viewHolder);

        return layout;
    }

    /**
     * 수신된 Cover Item 의 구성에 따라서 UI 를 갱신 한다.
     * Blind Image & 이미지 Load
     * @param viewHolder
     */
    private void updateCover(ViewHolder viewHolder) {
        if (viewHolder == null || viewHolder.cover == null) {
            return;
        }

        // A BLIND cover only turns the overlays on; no image is loaded for it.
        switch (viewHolder.cover.status) {
            case BLIND:
                // BLIND
                viewHolder.blindText.setVisibility(View.VISIBLE);
                viewHolder.blindImage.setVisibility(View.VISIBLE);
                break;

            default:
                viewHolder.blindText.setVisibility(View.INVISIBLE);
                viewHolder.blindImage.setVisibility(View.INVISIBLE);
                loadCoverImage(viewHolder);
                break;
        }
    }

    private void loadCoverImage(ViewHolder viewHolder) {
        if (viewHolder == null || viewHolder.cover == null) {
            return;
        }

        Cover cover = viewHolder.cover;
        String coverPath = cover.getTempImagePath();
        // Without a temp path the image is fetched remotely: obsImageUrl wins over imageUrl, and
        // an empty URL is passed when neither is set.
        if (coverPath == null) {
            String coverUrl;
            if (!TextUtils.isEmpty(cover.obsImageUrl)) {
                coverUrl = ImageUrlBuilder.buildObsUrl(cover.obsImageUrl, coverViewWidth, coverViewHeight);
            } else if (!TextUtils.isEmpty(cover.imageUrl)) {
                // The cover's own width and height go in with the view size to build the request
                // URL.
                coverUrl = ImageUrlBuilder.buildMig(cover.imageUrl, cover.width, cover.height, coverViewWidth, coverViewHeight, false, true);
            } else {
                coverUrl = "";
            }
            ImageFactory.loadImageBig(groupId, coverUrl, viewHolder.coverImage, imageDownloadListener);
        } else {
            // Each holder keeps its own decoded bitmap; only this holder's previous one is
            // recycled before decoding another.
            ImageFactory.releaseBig(viewHolder.coverImage);
            if (viewHolder.decodeBitmap != null) {
                viewHolder.decodeBitmap.recycle();
                viewHolder.decodeBitmap = null;
            }
            File cache = new File(coverPath);
            // If decoding returns null, the view keeps its current image and the holder keeps a
            // null bitmap.
            decodeBitmap = ImageUtils.decodeFile(cache, coverViewWidth, coverViewHeight, 0);
            viewHolder.decodeBitmap = decodeBitmap;
            if (decodeBitmap != null) {
                viewHolder.coverImage.setImageBitmap(decodeBitmap);
            }
        }
    }

    /**
     * 커버 이미지를 다시 로드한다.
     */
    public void restoreBitmap() {
        // Rebinds the cover each holder last showed; a holder that was never bound is skipped by
        // the null check in updateCover.
        updateCover(this.viewHolder[0]);
        updateCover(this.viewHolder[1]);
    }

    /**
     * 커버 이미지 Bitmap 을 해제한다.
     */
    public void releaseBitmap() {
        ImageFactory.releaseBig(this.viewHolder[0].coverImage);
        ImageFactory.releaseBig(this.viewHolder[1].coverImage);

        // Temp Cover Image Bitmap 은 즉시 release 한다.
        for (ViewHolder holder : this.viewHolder) {
            if (holder.decodeBitmap != null) {
                holder.decodeBitmap.recycle();
                holder.decodeBitmap = null;
            }
        }
        // This field always points at one of the holders' bitmaps, which was recycled in the loop
        // above.
        decodeBitmap = null;
    }

    private static class ViewHolder {
        public Cover cover;
        /** 커버이미지 */
        public ImageViewEx coverImage;
        /** 블라인드 이미지 */
        public View blindImage;
        /** 블라인드 텍스트 */
        public View blindText;
        public Bitmap decodeBitmap;
    }
}
