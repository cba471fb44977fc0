/*
 * Presents a media set as list rows that are either a date header or a strip of fixed-size
 * thumbnail cells, nColumns per row. The constructor and setItems call makeHeaderLineInfo, which
 * gives each date group of mediaSet.mHeaderInfo a header line and then enough rows to hold its
 * items; getLineCount repeats that arithmetic to report the row count. getView recycles a row,
 * frees its old bitmaps and binds it. For each cell, bindView works out the index into the flat
 * item list from the header positions, toggles membership in the shared "selectedItems" MediaSet
 * on tap, and starts the thumbnail download.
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

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.enums.MediaType;
import jp.quatenex.gallery.android.fragment.GalleryBaseFragment;
import jp.quatenex.gallery.android.fragment.PhotoListFragment;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.gallery.android.helper.ImageDownloaderListenerImpl;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.media.MediaItem;
import jp.quatenex.gallery.android.media.MediaSet;
import jp.quatenex.gallery.android.util.DateUtils;
import jp.quatenex.gallery.android.util.ImageUtil;
import jp.quatenex.gallery.android.util.LocaleUtils;
import jp.quatenex.gallery.android.util.PreferenceUtils;
import jp.quatenex.gallery.android.view.ImageHeaderWrapper;
import jp.quatenex.gallery.android.view.ImageViewWrapper;

public class PhotoListAdapter extends BaseAdapter {
    /**
     * View type ids must stay in the range 0 to VIEW_TYPE_COUNT - 1, because the list uses them to
     * pick which recycled row to pass back.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_GENERAL = 1;
    private static final int VIEW_TYPE_COUNT = 2;

    private BeanContainer container = BeanContainerImpl.instance();
    /**
     * Maps the list line of each header to the date key of its group in mediaSet.mHeaderInfo; no
     * other line is a key.
     */
    private HashMap<Integer, String> headerLineInfo = new HashMap<Integer, String>();

    /**
     * Both values are in pixels: the gap between cells and the side of each square cell.
     */
    private int itemMargin;
    private int itemSize;
    
    

    private int nColumns;
    private MediaSet mediaSet;
    
    private Activity activity;
    private LayoutInflater inflater;

    private ImageDownloader imageDownloader;
    private ImageDownloaderListenerImpl imagePhotoDownloaderListenerImpl;
    private GalleryBaseFragment fragment;
    /**
     * Date key whose header shows the not-available label and no day of week.
     */
    private static final String NOT_AVAILABLE_DATE = "1970.01.01";
    /**
     * Area codes passed to NstatFactory.click when the select layout is tapped, "pli"/"photocheck"
     * in image mode and "vic"/"vidclipcheck" otherwise.
     */
    private static final String NCLICK_AREA_CODE_PLI = "pli";
    private static final String NCLICK_AREA_CODE_VIC = "vic";
    private static final String NCLICK_AREA_CODE_PHOTOCHECK = "photocheck";
    private static final String NCLICK_AREA_CODE_VIDCLIPCHECK = "vidclipcheck";

    // Bitmap release를 위해 imageview reference를 잡아 놓음
    private HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

    public PhotoListAdapter(Activity activity, MediaSet items, GalleryType mediaType, int nColumns, long bucketId) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageDownloader = container.getBean("galleryImageDownloader", ImageDownloader.class);
        imagePhotoDownloaderListenerImpl = new ImageDownloaderListenerImpl(0, activity);
        this.activity = activity;
        this.mediaSet = items;
        // nColumns has to be set before makeHeaderLineInfo, which divides by it; a column count of
        // zero would throw there.
        setNumColumns(nColumns);
        makeHeaderLineInfo();

        int totalWidth = ImageUtil.getImageMaxWidthByScreenSize(activity, 0.0f);
        itemMargin = ImageUtil.dipsToPixels(2);
        // Splits the usable width into nColumns squares after taking out nColumns - 1 gaps,
        // rounding down. For example, a width of 1080 px with 6 px gaps and 4 columns gives (1080
        // - 18) / 4 = 265. Calling setNumColumns later does not recompute this value or the header
        // lines.
        itemSize = (totalWidth - ((nColumns - 1) * itemMargin)) / nColumns;

    }

    @Override
    public int getCount() {
        return getLineCount();
    }

    @Override
    public int getViewTypeCount() {
        // View type of headerView and generalView
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // A line is a header only if makeHeaderLineInfo put its position in headerLineInfo.
        return headerLineInfo.containsKey(Integer.valueOf(position)) ? VIEW_TYPE_HEADER : VIEW_TYPE_GENERAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        final int type = getItemViewType(position);

        // A recycled view has the same view type as this position, so its tag already matches what
        // bindView expects. releaseView clears the bitmaps left over from the row it showed
        // before.
        if (convertView == null) {
            v = newView(position, type);
        } else {
            v = convertView;
            releaseView(v);
        }
        bindView(position, v);
        return v;
    }

    /**
     * Shares the adapter lock with makeHeaderLineInfo and uses the same ceiling division. Example:
     * with 3 columns and groups of 4 and 2 items, it returns (1 + 2) + (1 + 1) = 5 lines.
     */
    public synchronized int getLineCount() {
        if (getItemCount() == 0) {
            return 0;
        }
        
        int headerLine = 0;
        HashMap<String, Integer> headerInfo = mediaSet.mHeaderInfo;
        // Without group info the items fill plain rows with no headers, so 7 items in 3 columns
        // give 3 lines.
        if (headerInfo.size() == 0) {
            int line = getItemCount() / getNumColumns();
            if (getItemCount() % getNumColumns() > 0) {
                line += 1;
            }

            return line + headerLine;
        }

        // Iterates over a shallow copy of the header info rather than the map itself.
        HashMap<String, Integer> duplicatedMediaDateInfo = (HashMap<String, Integer>) headerInfo.clone();
        int countOfItemByGroup;

        int sumOfLine = 0;
        Iterator<String> iter = duplicatedMediaDateInfo.keySet().iterator();
        while (iter.hasNext()) {
            String datetime = iter.next();
            countOfItemByGroup = duplicatedMediaDateInfo.get(datetime);

            headerLine += 1;
            int line = countOfItemByGroup / getNumColumns();
            if (countOfItemByGroup % getNumColumns() > 0) {
                line += 1;
            }

            sumOfLine += line;
        }

        return sumOfLine + headerLine;
    }

    @Override
    public final Object getItem(int pos) {
        // pos is an index into the flat item list, not a list line as passed to getView.
        return mediaSet.getItems().get(pos);
    }

    @Override
    public final long getItemId(int pos) {
        return pos;
    }

    public int getItemCount() {
        return mediaSet.getItems().size();
    }

    public int getNumColumns() {
        return nColumns;
    }

    public void setFragment(GalleryBaseFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Rebuilds the header line map before notifying, so the list never lays out the new items with
     * the old header positions.
     */
    public void setItems(MediaSet items) {
        this.mediaSet = items;
        makeHeaderLineInfo();
        notifyDataSetChanged();
    }

    public void setNumColumns(int nCol) {
        nColumns = nCol;
    }

    public boolean isValidPosition(int pos) {
        return pos >= 0 && pos < getItemCount();
    }

    /**
     * Gives the download listener its activity back and redraws every visible row, which downloads
     * the thumbnails again.
     */
    public void restoreBitmap() {
        if (imagePhotoDownloaderListenerImpl != null) {
            imagePhotoDownloaderListenerImpl.setCurrentContext(activity);
        }

        notifyDataSetChanged();
    }

    /**
     * Detaches the listener from the activity and frees the bitmaps of every image view registered
     * in getImageViewWrapper, then forgets them.
     */
    public void releaseBitmap() {
        if (imagePhotoDownloaderListenerImpl != null) {
            imagePhotoDownloaderListenerImpl.setCurrentContext(null);
        }

        ImageCacheHelper.releaseBitmapInHashSet(imageViewSet);
        imageViewSet.clear();
    }

    public HashMap<Integer, String> getHeaderInfo() {
        // Returns the live map rather than a copy; makeHeaderLineInfo clears and refills this same
        // object, so callers see each rebuild.
        return headerLineInfo;
    }

    /**
     * The tag set here (ImageHeaderWrapper or an ImageViewWrapper array) is what bindView and
     * releaseView later use to tell headers from image rows.
     */
    private View newView(final int position, int type) {
        View v = null;
        if (type == VIEW_TYPE_HEADER) {
            v = inflater.inflate(R.layout.gallery_list_item_image_header, null);
            ImageHeaderWrapper wrapper = new ImageHeaderWrapper(v);
            v.setTag(wrapper);
        } else {
            v = inflater.inflate(R.layout.gallery_list_item_image_layout, null);
            ImageViewWrapper[] wrapper = getImageViewWrapper(v);
            v.setTag(wrapper);
        }
        return v;
    }

    private void bindView(int position, View v) {
        if (v.getTag() instanceof ImageHeaderWrapper) { // ImageHeader
            ImageHeaderWrapper wrapper = (ImageHeaderWrapper) v.getTag();

            String date = headerLineInfo.get(position);
            // The date key comes from headerLineInfo, so it is expected to be a key of
            // mHeaderInfo; that value is unboxed into an int here.
            int itemCount = mediaSet.mHeaderInfo.get(date);
            Calendar cal = Calendar.getInstance();
            cal.setTime(DateUtils.parseStringToDate(date));

            // set day
            if (date.equals(NOT_AVAILABLE_DATE)) {
                wrapper.getDate().setText(R.string.gallery_not_available);
            } else {
                wrapper.getDate().setText(DateUtils.getRelativeDateString(cal));
            }
            
            // set day of week
            if ((DateUtils.isOverYesterday(cal) || DateUtils.isUnderToday(cal)) && !date.equals(NOT_AVAILABLE_DATE)) {
                wrapper.getDayOfWeek().setText(DateUtils.getDayOfWeek(cal));
            } else {
                wrapper.getDayOfWeek().setText("");
            }
            
            //set imageCount
            
            if(PreferenceUtils.getMode() == GalleryMode.IMAGE){
                String countTextImage = MessageFormat.format(activity.getResources().getString(R.string.gallery_photo_count),
                        itemCount);
                
                boolean isEn = LocaleUtils.isEnglishSpeakingLocale(LocaleUtils.getAppLocale());
                
                // In an English-speaking app locale with a single item, the last character of the
                // formatted count text is dropped. The video branch below does the same.
                if(isEn && itemCount==1){
                    countTextImage = countTextImage.substring(0, countTextImage.length()-1);
                    wrapper.getImageCount().setText(countTextImage);
                }else{
                    wrapper.getImageCount().setText(countTextImage);
                }
 
            }else{
                String countTextVideo = MessageFormat.format(activity.getResources().getString(R.string.gallery_video_count),
                        itemCount);
                
                boolean isEn = LocaleUtils.isEnglishSpeakingLocale(LocaleUtils.getAppLocale());
                
                if(isEn && itemCount==1){
                    countTextVideo = countTextVideo.substring(0, countTextVideo.length()-1);
                    wrapper.getImageCount().setText(countTextVideo);
                }else{
                    wrapper.getImageCount().setText(countTextVideo);
                }
            }            

        } else { // ImageList
            ImageViewWrapper[] imageViewWrapper = (ImageViewWrapper[]) v.getTag();

            int exceptHeaderPosition = getExceptHeaderPosition(position);

            ImageViewWrapper wrapper;
            for (int k = 0; k < getNumColumns(); k++) {
                final int realPosition = getNumColumns() * exceptHeaderPosition + k
                        - getEmptyItemCount(position);
 
                // empty view처리
                if (realPosition >= getItemCountFromPosition(position)) {
                    imageViewWrapper[k].base.setVisibility(View.INVISIBLE);
                    continue;
                }
                
                imageViewWrapper[k].base.setVisibility(View.VISIBLE);
                wrapper = imageViewWrapper[k];

                if(mediaSet.getItems().get(realPosition).getMediaType() == MediaType.IMAGE){
                    wrapper.getVideoMarkImage().setVisibility(View.GONE);
                }else{
                    wrapper.getVideoMarkImage().setVisibility(View.VISIBLE);
                }

                // In multi-select mode the select layout is tagged with its MediaItem, which the
                // layout's click handler needs. The selected state is read again from the shared
                // selection on every bind, so recycled cells do not keep a stale check mark.
                if (PreferenceUtils.isMultiSelect()) {
                    wrapper.getSelectImage().setVisibility(View.VISIBLE);
                    wrapper.getImageLayout().setVisibility(View.VISIBLE);
                    wrapper.getImageLayout().setTag(mediaSet.getItems().get(realPosition));
                    MediaSet selectedItems = container.getBean("selectedItems", MediaSet.class);
                    if (selectedItems.lookupContainsItem(mediaSet.getItems().get(realPosition))) {
                        wrapper.getSelectImage().setSelected(true);
                    } else {
                        wrapper.getSelectImage().setSelected(false);
                    }

                } else {
                    // Outside multi-select the video mark is hidden as well, whatever the media
                    // type set just above.
                    wrapper.getImageLayout().setVisibility(View.GONE);
                    wrapper.getSelectImage().setVisibility(View.GONE);
                    wrapper.getVideoMarkImage().setVisibility(View.GONE);

                }

                // New listeners are attached on each bind because realPosition is captured and
                // changes when the row is recycled for another line.
                wrapper.getImage().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Requires setFragment to have been called with a PhotoListFragment; a
                        // null or any other fragment fails here on the first tap.
                        PhotoListFragment photoListFragment = (PhotoListFragment) fragment;
                        photoListFragment.startActivityForResult(realPosition);
                    }
                });

                wrapper.getImageLayout().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(PreferenceUtils.getMode() == GalleryMode.IMAGE){
                            NstatFactory.click(NCLICK_AREA_CODE_PLI, NCLICK_AREA_CODE_PHOTOCHECK);
                        }else{
                            NstatFactory.click(NCLICK_AREA_CODE_VIC, NCLICK_AREA_CODE_VIDCLIPCHECK);
                        }                        
                        
                        // Only the multi-select branch sets this tag, so in single-select mode a
                        // tap is logged but changes nothing.
                        if (v.getTag() != null && v.getTag() instanceof MediaItem) {
                            ImageView seletor = (ImageView) v.findViewById(R.id.image_select);
                            MediaSet selectedItems = container.getBean("selectedItems", MediaSet.class);
                            if (seletor.isSelected()) {
                                // Deselecting removes the item by its mId. Selecting adds it only
                                // when the count is under the max-select preference and the item
                                // is not already present, so repeated taps never add duplicates.
                                selectedItems.removeItemById(((MediaItem) v.getTag()).mId);
                                seletor.setSelected(false);
                            } else {
                                if (selectedItems.getItems().size() < PreferenceUtils.getMaxSelectCountPref()) {
                                    if (!selectedItems.lookupContainsItem((MediaItem) v.getTag())) {
                                        selectedItems.addItem((MediaItem) v.getTag());
                                    }
                                    seletor.setSelected(true);

                                } else {
                                    // max 초과
                                    ToastHelper.show(String.format(
                                            activity.getResources().getString(
                                                    R.string.gallery_alert_exceed_max_selectable_count), PreferenceUtils
                                                    .getLimitSelectCountPref()));

                                }
                            }
                            ((PhotoListFragment) fragment).clickSelectImage();
                        }

                    }

                });

                // The download is keyed by the item's URL and targets the cell's image view;
                // imagePhotoDownloaderListenerImpl receives the result.
                imageDownloader.download(mediaSet.getItems().get(realPosition).getDownloadUrl(),
                        wrapper.getImage(), imagePhotoDownloaderListenerImpl);

            }
        }
    }

    /**
     * Counts the headers at or before the position. For a header line this includes the header
     * itself.
     */
    private int getExceptHeaderPosition(int position) {
        int headerCount = 0;
        if (headerLineInfo != null) {
            Iterator<Integer> iter = headerLineInfo.keySet().iterator();
            while (iter.hasNext()) {
                int currentHeaderPosition = iter.next();
                if (position >= currentHeaderPosition) {
                    headerCount++;
                }
            }
        }

        return position - headerCount;
    }

    /**
     * Adds up the group sizes for every header at or before the position, which is the exclusive
     * upper bound of flat indices for this row. With no headers it is the total item count.
     */
    private int getItemCountFromPosition(int position) {
        int itemCount = 0;
        if (headerLineInfo.size() == 0) {
            itemCount = mediaSet.getItems().size();
        } else {
            Iterator<Integer> iter = headerLineInfo.keySet().iterator();

            while (iter.hasNext()) {

                int currentHeaderPosition = iter.next();

                if (position >= currentHeaderPosition) {

                    String date = headerLineInfo.get(currentHeaderPosition);
                    int thisIsItemCount = mediaSet.mHeaderInfo.get(date);

                    itemCount += thisIsItemCount;

                } else {
                    continue;
                }
            }
        }
        return itemCount;
    }

    /**
     * Sums the padding cells (nColumns minus the remainder, when there is a remainder) of each
     * group whose header lies before this row's own header. Groups that divide evenly into rows
     * add nothing.
     */
    private int getEmptyItemCount(int currentPosition) {
        int emptyItemCount = 0;
        int previsousItemHeaderPosition = getPreviouseItemHeaderPosition(currentPosition);

        if (headerLineInfo != null) {
            Iterator<Integer> iter = headerLineInfo.keySet().iterator();

            while (iter.hasNext()) {

                int headerPosition = iter.next();

                if (previsousItemHeaderPosition > headerPosition) {

                    String date = headerLineInfo.get(headerPosition);
                    int itemCount = mediaSet.mHeaderInfo.get(date);

                    if ((itemCount % getNumColumns()) > 0) {

                        emptyItemCount += getNumColumns() - (itemCount % getNumColumns());
                    }

                } else {
                    continue;
                }
            }
        }

        return emptyItemCount;

    }

    /**
     * Returns the nearest header strictly above the position, or 0 when there is none. With no
     * headers this keeps the padding at zero.
     */
    private int getCurrentItemHeaderPosition(int currentPosition) {
        int myHeaderPosition = 0;
        if (headerLineInfo != null) {
            Iterator<Integer> iter = headerLineInfo.keySet().iterator();

            while (iter.hasNext()) {
                int headerPosition = iter.next();
                if (currentPosition > headerPosition) {
                    if (myHeaderPosition < headerPosition) {
                        myHeaderPosition = headerPosition;
                    }

                } else {
                    continue;
                }
            }
        }
        return myHeaderPosition;
    }

    private int getPreviouseItemHeaderPosition(int currentHeaderPosition) {
        return getCurrentItemHeaderPosition(currentHeaderPosition);
    }

    /**
     * Frees each cell's bitmap and hides its failure layout, so a recycled row shows neither the
     * old image nor the old error state while its new download runs.
     */
    private void releaseView(View v) {
        if (v.getTag() instanceof ImageViewWrapper[]) {
            ImageViewWrapper[] wrapper = (ImageViewWrapper[]) v.getTag();
            for (int i = 0; i < wrapper.length; i++) {
                ImageCacheHelper.releaseBitmapInImageView(wrapper[i].getImage());
                wrapper[i].getFailLayout().setVisibility(View.GONE);

            }
        }
    }

    /**
     * The base view must be a LinearLayout. It gets nColumns square cells with a spacer of
     * itemMargin between neighbours, so n columns get n - 1 spacers, matching the width sum in the
     * constructor. Each image view is registered in imageViewSet for releaseBitmap.
     */
    private ImageViewWrapper[] getImageViewWrapper(View base) {

        ImageViewWrapper[] wrapper = new ImageViewWrapper[getNumColumns()];

        LinearLayout layout = (LinearLayout) base;
        for (int i = 0; i < getNumColumns(); i++) {
            RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.gallery_list_item_image, null, false);
            
            wrapper[i] = new ImageViewWrapper(v);
            wrapper[i].base.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
            imageViewSet.add(wrapper[i].getImage());

            layout.addView(v);

            if (i != getNumColumns() - 1) {
                View mView = new View(activity);
                mView.setLayoutParams(new LinearLayout.LayoutParams(itemMargin, itemMargin));
                layout.addView(mView);
            }
        }
        return wrapper;
    }

    private synchronized void makeHeaderLineInfo() {
        headerLineInfo.clear();
        HashMap<String, Integer> headerInfo = mediaSet.mHeaderInfo;
        int line = 0;
        int countOfItemByGroup;

        if (headerInfo != null) {
            Iterator<String> iter = headerInfo.keySet().iterator();
            while (iter.hasNext()) {
                String date = iter.next();
                countOfItemByGroup = headerInfo.get(date);
                headerLineInfo.put(Integer.valueOf(line), date);
                line += 1;

                int temp = countOfItemByGroup / getNumColumns();
                if ((countOfItemByGroup % getNumColumns()) > 0) {
                    temp += 1;
                }

                line += temp;
            }
        }

    }
}
