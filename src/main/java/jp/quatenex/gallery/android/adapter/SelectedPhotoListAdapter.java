/*
 * Shows a set of media items as a grid built from list rows. Each row is a horizontal LinearLayout
 * of nColumns square cells, so getCount reports rows, not items. getView builds a row or reuses
 * one, freeing the old bitmaps before bindView maps the row's cells to items and starts the image
 * downloads. Tapping a cell logs a click, removes that item from the shared "selectedItems"
 * MediaSet and passes the set to the fragment, so setFragment must be called before any tap. Every
 * created cell image is kept in one set so releaseBitmap can free them all, and restoreBitmap
 * redraws them.
 */
package jp.quatenex.gallery.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.MediaType;
import jp.quatenex.gallery.android.fragment.GalleryBaseFragment;
import jp.quatenex.gallery.android.fragment.SelectedPhotosFragment;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.gallery.android.helper.ImageDownloaderListenerImpl;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.PreferenceUtils;
import jp.quatenex.gallery.android.view.ImageViewWrapper;

public class SelectedPhotoListAdapter extends BaseAdapter {

    /**
     * Codes passed to NstatFactory.click on a cell tap: the current GalleryMode picks one of the
     * first two as the first argument, and the third is always the second.
     */
    private static final String NCLICK_AREA_CODE_ALC_SEL = "alc_sel";
    private static final String NCLICK_AREA_CODE_VDC_SEL = "vdc_sel";
    private static final String NCLICK_AREA_CODE_PHOTOCHECK = "photocheck";

    private BeanContainer container = BeanContainerImpl.instance();
    private ImageDownloader imageDownloader;
    private LayoutInflater inflater;
    private List<MediaItem> mediaItemList;
    private int nColumns;
    private Activity activity;
    private GalleryBaseFragment fragment;
    /**
     * Collects each cell ImageView made by getImageViewWrapper so releaseBitmap can free their
     * bitmaps together.
     */
    private HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    private int itemSize;
    private int itemMargin;

    private ImageDownloaderListenerImpl imagePhotoDownloaderListenerImpl;

    public SelectedPhotoListAdapter(Activity activity, List<MediaItem> mediaItemList, int nColumns) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageDownloader = container.getBean("galleryImageDownloader", ImageDownloader.class);
        imagePhotoDownloaderListenerImpl = new ImageDownloaderListenerImpl(0, activity);
        this.activity = activity;
        this.mediaItemList = mediaItemList;

        int width = ImageUtil.getImageMaxWidthByScreenSize(activity, 0f);
        itemMargin = ImageUtil.dipsToPixels(2.0f);
        // The cells and the nColumns - 1 spacers must fit the usable width, e.g. width 1080,
        // margin 4 and 3 columns give (1080 - 8) / 3 = 357 px per side.
        itemSize = (width - itemMargin * (nColumns - 1)) / nColumns;

        setNumColumns(nColumns);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewWrapper[] wrapper = null;
        View result = convertView;

        // A reused view with no wrapper tag cannot be rebound, so it is inflated again like a new
        // row.
        if (result == null || result.getTag() == null) {
            result = inflater.inflate(R.layout.gallery_list_item_image_layout, null);
            wrapper = getImageViewWrapper(result);
            result.setTag(wrapper);
        } else {
            wrapper = (ImageViewWrapper[]) result.getTag();
            // Frees the previous item's bitmap and hides any failure overlay before the cells show
            // a different item.
            releaseView(wrapper);
        }

        bindView(position, wrapper);
        return result;

    }

    /**
     * Fills the cells of row pos with the items at flat index nColumns * pos + i, e.g. with 3
     * columns row 2 covers items 6, 7 and 8.
     */
    public void bindView(int pos, ImageViewWrapper[] wrapper) {
        for (int i = 0; i < getNumColumns(); i++) {
            // The wrapper array is indexed up to getNumColumns(), so the column count must still
            // match the one in use when the row was built.
            int position = getNumColumns() * pos + i;

            if (position >= mediaItemList.size()) {
                // INVISIBLE rather than GONE keeps the empty cell's width, so a short last row
                // stays aligned with the full rows above.
                wrapper[i].base.setVisibility(View.INVISIBLE);
            } else {
                wrapper[i].base.setVisibility(View.VISIBLE);

                MediaItem mediaItem = mediaItemList.get(position);
                wrapper[i].getImage().setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Each cell gets a new download on every bind, because the reused ImageView may
                // still be showing an earlier item.
                imageDownloader.download(mediaItem.getDownloadUrl(), wrapper[i].getImage(), imagePhotoDownloaderListenerImpl);

                // Every type other than IMAGE shows the video mark.
                if(mediaItem.getMediaType() == MediaType.IMAGE) {
                    wrapper[i].getVideoMarkImage().setVisibility(View.GONE);
                } else {
                    wrapper[i].getVideoMarkImage().setVisibility(View.VISIBLE);
                }

                wrapper[i].getSelectImage().setVisibility(View.VISIBLE);
                // The tag is how the shared click listener later finds which item this cell holds.
                wrapper[i].getImageLayout().setTag(mediaItem);
                wrapper[i].getSelectImage().setSelected(true);
                wrapper[i].getImageLayout().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Object obj = v.getTag();

                        // Ignores taps on a cell whose tag is not a MediaItem.
                        if (obj == null || obj instanceof MediaItem == false) {
                            return;
                        }

                        GalleryMode galleryMode = PreferenceUtils.getMode();
                        if(galleryMode == GalleryMode.IMAGE) {
                            NstatFactory.click(NCLICK_AREA_CODE_ALC_SEL, NCLICK_AREA_CODE_PHOTOCHECK);
                        } else {
                            NstatFactory.click(NCLICK_AREA_CODE_VDC_SEL, NCLICK_AREA_CODE_PHOTOCHECK);
                        }

                        // Fetches the shared selection set from the bean container on each tap,
                        // not a copy kept by the adapter.
                        MediaSet ms = container.getBean("selectedItems", MediaSet.class);
                        ImageView selectImage = (ImageView) v.findViewById(R.id.image_select);
                        // Removes the item by its mId only when its select mark is in the selected
                        // state, which bindView always sets; the fragment is told either way.
                        if(selectImage.isSelected()) {
                            ms.removeItemById(((MediaItem)v.getTag()).mId);
                        }
                        ((SelectedPhotosFragment)fragment).clickSelectImage(ms);

                    }
                });

            }

        }

    }

    public void setFragment(GalleryBaseFragment fragment) {
        this.fragment = fragment;
    }

    private void releaseView(ImageViewWrapper[] wrapper) {
        for(int i = 0; i < this.getNumColumns(); i++) {
            ImageCacheHelper.releaseBitmapInImageView(wrapper[i].getImage());
            wrapper[i].getFailLayout().setVisibility(View.GONE);
        }
    }

    private ImageViewWrapper[] getImageViewWrapper(View base) {
        // One wrapper per column; the array length is fixed at getNumColumns() at inflate time.
        ImageViewWrapper wrapper[] = new ImageViewWrapper[getNumColumns()];
        LinearLayout layout = (LinearLayout) base;
        RelativeLayout view;

        for (int i = 0; i < getNumColumns(); i++) {
            view = (RelativeLayout) inflater.inflate(R.layout.gallery_list_item_image, null, false);
            wrapper[i] = new ImageViewWrapper(view);

            wrapper[i].base.setLayoutParams(new android.widget.LinearLayout.LayoutParams(itemSize, itemSize));

            imageViewSet.add(wrapper[i].getImage());
            layout.addView(view);

            // A spacer goes between cells but not after the last one, matching the nColumns - 1
            // margins in the itemSize formula.
            if (i != getNumColumns() - 1) {
                View marginView = new View(activity);
                marginView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(itemMargin, itemMargin));
                layout.addView(marginView);
            }
        }

        return wrapper;
    }

    @Override
    public final int getCount() {
        return getLineCount();
    }

    public int getItemCount() {
        return mediaItemList.size();
    }

    public int getLineCount() {
        // Rounds the item count up to whole rows, e.g. 7 items in 3 columns give 7 / 3 = 2 rows
        // plus 1 for the remainder, 3 rows.
        return (getItemCount() == 0) ? 0 : ((getItemCount() / getNumColumns()) + ((getItemCount() % getNumColumns() > 0) ? 1 : 0));
    }

    @Override
    public final Object getItem(int position) {
        return mediaItemList.get(position);

    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * Replaces the list and notifies the view so the row count and all visible cells are rebuilt.
     */
    public void setItems(List<MediaItem> mediaItemList) {
        this.mediaItemList = mediaItemList;

        notifyDataSetChanged();
    }

    /**
     * Gives the download listener the activity as its context again and redraws, which starts the
     * image downloads once more.
     */
    public void restoreBitmap() {
        imagePhotoDownloaderListenerImpl.setCurrentContext((Context)activity);
        notifyDataSetChanged();
    }

    /**
     * Clears the listener's context, frees the bitmaps of every tracked image and empties the set;
     * restoreBitmap reverses this.
     */
    public void releaseBitmap() {
        imagePhotoDownloaderListenerImpl.setCurrentContext(null);
        ImageCacheHelper.releaseBitmapInHashSet(imageViewSet);
        imageViewSet.clear();
    }

    public void setNumColumns(int nCol){
        nColumns = nCol;
    }

    public int getNumColumns(){
        return nColumns;
    }

}
