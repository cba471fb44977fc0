package jp.quatenex.pick.android.camera.deco.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.SampleImageActivity;
import jp.quatenex.pick.android.camera.activity.SampleImageActivity.ImageInfo;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.shooting.model.DownloadButtonType;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.android.common.util.GraphicUtils;

public class SectionDetailAdapter extends BaseAdapter {

    private static final LogObject LOG = new LogObject("SectionDetailAdapter");

    /**
     * Row kinds reported by getItemViewType; getViewTypeCount returns how many there are, so the
     * list recycles a row only into a row of the same kind.
     */
    private static final int TYPE_INFO = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_COPY_RIGHT = 2;
    private static final int TYPE_SAMPLE = 3;

    private final Activity owner;
    private final AbstractSectionDetail sectionDetail;
    private final View.OnClickListener downloadBtnClickListener;
    private final View.OnClickListener homepageBtnClickListener;
    private final ImageDownloader smallImageDownloader;
    private final ImageDownloader bigImageDownloader;
    /**
     * Item image URLs in display order; grid row r shows entries r*numOfColumns up to, but not
     * including, the next row's first entry.
     */
    private ArrayList<String> imageItemUrlList = new ArrayList<String>();
    /**
     * Every ImageView this adapter binds is added here; nothing in this class reads it back.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    /**
     * Cells per grid row: derived from screen width for stamps, fixed at two otherwise.
     */
    private int numOfColumns;
    /**
     * Side of each square stamp cell in pixels, sized so that numOfColumns cells and the gaps
     * between them fill the row.
     */
    private int actualItemWidth;
    /**
     * Gap between stamp cells; each cell also takes half of it as its top and as its bottom
     * margin.
     */
    private int itemLeftBottomMargin;
    /**
     * Maps each sample index to the ImageView last bound for it; read on a sample tap to refresh
     * every sample's on-screen bounds.
     */
    private HashMap<Integer, ImageView> sampleImageViews = new HashMap<Integer, ImageView>();
    /**
     * Total row count cached by getCount; it stays -1 until getCount runs, and while it is -1
     * getItemViewType reports every row as an item row.
     */
    private int endMarkOnCopyRight = -1;
    /**
     * Applied to the download button each time the info row is bound.
     */
    private DownloadButtonType downloadButtonType = DownloadButtonType.FREE_DOWNLOAD;
    /**
     * One entry per sample image, in sample order; bitmap sizes and screen bounds are filled in
     * later, and the whole list is passed to the sample viewer.
     */
    private ArrayList<ImageInfo> sampleImageInfos = new ArrayList<ImageInfo>();
    private ResourceType resourceType;

    /**
     * Horizontal margin of a grid row, taken off both sides of the screen width before columns are
     * computed.
     */
    static final int GRID_ROW_LEFT_RIGHT_MARGIN = GraphicUtils.dipsToPixels(6.67f);

    /**
     * Views given to each downloader, so release can cancel each view with the downloader that
     * filled it; every bind appends, so a recycled view can appear more than once.
     */
    private ArrayList<ImageView> smallImageDownloadedView = new ArrayList<ImageView>();
    private ArrayList<ImageView> bigImageDownloadedView = new ArrayList<ImageView>();
    
    /**
     * initNumColumns runs first so that the fixed two columns for non-stamp types overwrite its
     * result; sectionDetail is dereferenced right away by initSampleImageInfos.
     */
    public SectionDetailAdapter(Activity owner, AbstractSectionDetail sectionDetail,
            ArrayList<String> imgUrlListItem, ImageDownloader smallImageDownloader,
            ImageDownloader bigImageDownloader, View.OnClickListener downloadBtnClickListener,
            View.OnClickListener homepageBtnClickListener, ResourceType resourceType) {
        this.owner = owner;
        this.sectionDetail = sectionDetail;
        this.imageItemUrlList = imgUrlListItem;
        this.smallImageDownloader = smallImageDownloader;
        this.bigImageDownloader = bigImageDownloader;
        this.downloadBtnClickListener = downloadBtnClickListener;
        this.homepageBtnClickListener = homepageBtnClickListener;
        this.resourceType = resourceType;

        initNumColumns(owner);
        if (!resourceType.equals(ResourceType.STAMP)) {
            // The non-stamp row layout has exactly two image frames per row.
            numOfColumns = 2;
        }
        initSampleImageInfos();
    }

    @Override
    public int getViewTypeCount() {
        // TYPE_INFO, TYPE_ITEM, TYPE_COPY_RIGHT, TYPE_SAMPLE
        return 4;
    }

    /**
     * No row can be selected as a list item; taps reach only listeners set on child views such as
     * the download button, homepage icon and sample images.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getItemViewType(int position) {

        int type = TYPE_ITEM;
        if (sectionDetail == null) {
            return TYPE_ITEM;
        }

        // Positions at or past the cached count fall through as TYPE_ITEM, and so does every
        // position before getCount has run.
        if (position < endMarkOnCopyRight) {
            if (position == 0) {
                type = TYPE_INFO;
            }
            else if (position < getSampleRowSize() + 1) {
                type = TYPE_SAMPLE;
            }
            else if (position < endMarkOnCopyRight - 1) {
                type = TYPE_ITEM;
            }
            else if (position < endMarkOnCopyRight && hasCopyRight()) {
                type = TYPE_COPY_RIGHT;
            }
        }

        return type;
    }

    /**
     * Each branch reuses convertView, which the list supplies only from rows of the same kind; any
     * exception while binding is logged and the row is returned as null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewGroup v = null;
        try {            
            ViewGroup cv = (ViewGroup)convertView;
            if (getItemViewType(position) == TYPE_INFO) {
                v = getInformationView(cv);                
            }
            else if (getItemViewType(position) == TYPE_COPY_RIGHT) {
                v = getCopyRightView(cv);
            }
            else if (getItemViewType(position) == TYPE_SAMPLE) {
                v = getSampleImageView(position, cv);
            }
            else {
                v = getDownloadedImageView(position, cv);
            }

        } catch (Exception e) {
            LOG.warn(e);
        }
        return v;
    }

    @Override
    public int getCount() {

        int res = 0;
        if (sectionDetail != null) {
            res++;
        }

        res += getSampleRowSize();
        res += getItemCount();
        res += hasCopyRight() ? 1 : 0;

        endMarkOnCopyRight = res;

        return res;
    }

    private int getItemCount() {
        // Rounds up so a partly filled last row still counts: 5 URLs over 2 columns give
        // ceil(2.5)=3 rows.
        return (int)Math.ceil((double)imageItemUrlList.size() / numOfColumns);
    }

    private boolean hasCopyRight() {
        return sectionDetail != null && !StringUtils.isBlank(sectionDetail.copyright);
    }

    private int getSampleRowSize() {
        // Two samples share a row and the division drops any remainder, so with 5 samples only
        // indexes 0–3 are shown, in 2 rows.
        return sectionDetail == null ? 0 : sectionDetail.getSampleImageListSize() / 2;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Takes effect the next time the info row is bound; this method does not refresh the list
     * itself.
     */
    public void setDownloadBtnType(DownloadButtonType type) {
        this.downloadButtonType = type;
    }

    public DownloadButtonType getDownloadButtonType() {
        return this.downloadButtonType;
    }

    /**
     * Fits as many cells as possible, counting each as its desired width plus half a gap, then
     * spreads the leftover width over them. Example with 700 px usable, a 160 px desired width and
     * a 10 px gap: 700/(5+160)=4 columns, and round((700-3*10)/4)=round(167.5)=168 px per cell.
     */
    private void initNumColumns(Activity activity) {
        // アイテムの幅が変わらないようにアイテムの個数を変える。
        int desiredItemWidth = activity.getResources().getDimensionPixelSize(
                R.dimen.stamp_download_detail_grid_item_width);
        // Both values feed the column division below; the asserts stop on a zero from either.
        AssertException.assertTrue(desiredItemWidth != 0);
        itemLeftBottomMargin = GraphicUtils.dipsToPixels(5.33f);
        AssertException.assertTrue(itemLeftBottomMargin != 0);

        Display display = activity.getWindowManager().getDefaultDisplay();
        // Display.getWidth gives the width in the current rotation, so the column count follows
        // the orientation the adapter is created in.
        int displayWidth = display.getWidth() - GRID_ROW_LEFT_RIGHT_MARGIN * 2;
        numOfColumns = displayWidth / (itemLeftBottomMargin / 2 + desiredItemWidth);
        actualItemWidth = Math.round((float)(displayWidth - itemLeftBottomMargin * (numOfColumns - 1))
                / numOfColumns);
    }

    /**
     * Builds one ImageInfo per sample, holding its thumbnail and full-size URLs and an empty Rect
     * and Size; the Size is filled when the thumbnail loads and the Rect when a sample is tapped.
     * Clearing first keeps exactly one entry per sample.
     */
    private void initSampleImageInfos() {
        int sampleImageListSize = sectionDetail.getSampleImageListSize();
        sampleImageInfos.clear();
        for (int i = 0; i < sampleImageListSize; i++) {
            sampleImageInfos.add(new ImageInfo(
                    sectionDetail.getSampleTumbnailImage(i), sectionDetail.getSampleImage(i),
                    new Rect(), new Size()));
        }
    }

    // セクション詳細の画像解除
    public void release() {
        // Cancels pending downloads and frees bitmaps for every tracked view, pairing each list
        // with the downloader that filled it, then empties both lists so a second call finds
        // nothing to release.
        for(ImageView v : smallImageDownloadedView) {
            ImageCacheHelper.cancelAndReleaseInImageView(smallImageDownloader, v);
        }
        smallImageDownloadedView.clear();

        for(ImageView v : bigImageDownloadedView) {
            ImageCacheHelper.cancelAndReleaseInImageView(bigImageDownloader, v);
        }
        bigImageDownloadedView.clear();
    }

    /**
     * Binds the info row from sectionDetail on every bind, fresh or recycled. The representative
     * image goes through the small-image downloader and is tracked for release.
     */
    private void setInformationView(ViewGroup viewGroup) {
        Button downloadBtn = (Button)viewGroup.findViewById(R.id.download_btn);
        downloadButtonType.setButton(downloadBtn);

        ImageView sponsorImgView = (ImageView)viewGroup
                .findViewById(R.id.stamp_download_detail_sponsor_img);
        resourceType.updateSectionImageViewBackground(sponsorImgView, sectionDetail);
        imageViewSet.add(sponsorImgView);
        String url = sectionDetail.getRepresnetativeUrl();
        smallImageDownloader.download(url, sponsorImgView);
        smallImageDownloadedView.add(sponsorImgView);

        TextView authorView = (TextView)viewGroup.findViewById(R.id.stamp_download_detail_author);
        authorView.setText(sectionDetail.author);

        ImageView homepageView = (ImageView)viewGroup
                .findViewById(R.id.stamp_download_detail_homepage);
        // With no link, the homepage icon is removed from the layout; otherwise it gets the
        // listener passed to the constructor.
        if (StringUtils.isBlank(sectionDetail.link)) {
            homepageView.setVisibility(View.GONE);
        } else {
            homepageView.setOnClickListener(homepageBtnClickListener);
        }

        TextView nameView = (TextView)viewGroup.findViewById(R.id.stamp_download_detail_name);
        nameView.setText(sectionDetail.name);

        TextView downloadableDateView = (TextView)viewGroup
                .findViewById(R.id.stamp_download_detail_downloadable_date);
        downloadableDateView.setText(SectionDateHelper.getDownloadableDateString(owner,
                sectionDetail.downloadableDate));

        TextView availableDaysView = (TextView)viewGroup
                .findViewById(R.id.stamp_download_detail_available_days);
        availableDaysView.setText(SectionDateHelper.getAvailableDaysString(owner,
                sectionDetail.availableDays));

        TextView capacityView = (TextView)viewGroup
                .findViewById(R.id.stamp_download_detail_file_capacity);
        // Converts bytes to megabytes: 1,572,864 bytes gives 1.5, shown with one decimal. Anything
        // under 0.1 MB (about 104,858 bytes) uses the small-size text instead.
        float size = sectionDetail.packageSize / 1024.0f / 1024.0f;
        if (size >= 0.1f) {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
            String fileSize = String.format(Locale.ENGLISH, "%.1f", size);
            capacityView.setText(String.format(owner
                    .getString(R.string.text_font_download_size), fileSize));
        } else {
            capacityView.setText(R.string.text_font_download_small_size);
        }

        TextView descriptionView = (TextView)viewGroup
                .findViewById(R.id.stamp_download_detail_description);
        // A blank description is emptied and hidden, and a non-blank one is made visible again,
        // because a recycled row may carry the other state.
        if (StringUtils.isBlank(sectionDetail.description)) {
            descriptionView.setText("");
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionView.setText(sectionDetail.description);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    private void updateFrameView(View view, int frameWidth, int frameHeight) {
        view.setLayoutParams(new LinearLayout.LayoutParams(frameWidth, frameHeight, Gravity.CENTER));
    }

    /**
     * Stored as a grid row's tag so a recycled row reaches its cell ImageViews without lookups;
     * imgIcon has one slot per column.
     */
    public class ViewHolder {
        public TextView titleView;
        public TextView priceView;
        public ImageView[] imgIcon;
    }

    private ViewGroup getDownloadedImageView(int position, ViewGroup viewGroup) {

        ViewHolder holder = new ViewHolder();

        // Subtracting the info row and the sample rows gives the grid row. With 2 sample rows,
        // position 3 is grid row 0, and with 2 columns it shows URLs 0 and 1.
        final int downloadImageViewRow = position - 1 - getSampleRowSize();

        // A recycled view is reused only if it carries a holder; otherwise a new row is built for
        // the current resource type.
        if (viewGroup == null || viewGroup.getTag() == null) {

            holder = new ViewHolder();
            holder.imgIcon = new ImageView[numOfColumns];
            LayoutInflater li = (LayoutInflater) owner
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Stamp rows hold numOfColumns square cells of actualItemWidth; the first cell has no
            // left gap, so the row width matches the computation in initNumColumns.
            if (resourceType.equals(ResourceType.STAMP)) {
                viewGroup = (ViewGroup)li.inflate(R.layout.camera_grid_row_common_layout, null);
                ViewGroup rowLayout = (ViewGroup)viewGroup
                        .findViewById(R.id.camera_grid_row_item_layout);
                for (int i = 0; i < numOfColumns; i++) {
                    View child = li.inflate(R.layout.camera_detail_stamp_grid_item_layout, null);
                    rowLayout.addView(child);
                    LayoutParams params = (LayoutParams)child.getLayoutParams();

                    // 0列目には前margin不要
                    int leftMargin = (i > 0) ? itemLeftBottomMargin : 0;
                    
                    params.setMargins(leftMargin, itemLeftBottomMargin/2, 0, itemLeftBottomMargin/2);
                    
                    params.width = actualItemWidth;
                    params.height = actualItemWidth;
                    child.setLayoutParams(params);
                    holder.imgIcon[i] = (ImageView)child.findViewById(R.id.grid_item_image);
                }
            } else {
                // Other types use the two-frame sample row layout, whose children at index 0 and 2
                // are the frames, sized the same way as sample frames.
                viewGroup = (ViewGroup)li.inflate(R.layout.camera_sample_row_layout, null);
                viewGroup.setPadding(viewGroup.getPaddingLeft(),
                        GraphicUtils.dipsToPixels(4.0f), viewGroup.getPaddingRight(),
                        GraphicUtils.dipsToPixels(4.0f));
                Display display = owner.getWindowManager().getDefaultDisplay();
                // Taking the shorter screen side gives the same frame size in both orientations.
                // Example: with 720 px and 21.34 dp coming to 32 px, frames are (720-32)/2=344 px
                // wide and (int)(344/1.33)=258 px high.
                int displayWidth = Math.min(display.getWidth(), display.getHeight());
                int frameWidth = (displayWidth - GraphicUtils.dipsToPixels(21.34f)) / 2;
                int frameHeight = (int)(frameWidth / 1.33);
                holder.imgIcon[0] = (ImageView)viewGroup.getChildAt(0);
                holder.imgIcon[1] = (ImageView)viewGroup.getChildAt(2);
                updateFrameView(holder.imgIcon[0], frameWidth, frameHeight);
                updateFrameView(holder.imgIcon[1], frameWidth, frameHeight);
            }

            viewGroup.setTag(holder);
        } else {
            // Bitmaps still held by the recycled cells are released before the new downloads
            // start.
            holder = (ViewHolder)viewGroup.getTag();
            ImageCacheHelper.releaseBitmapInArray(holder.imgIcon);
        }

        int imgIndex;
        String imgUrl;
        // Cells past the last URL still get a download call, with a null URL, and their background
        // is left unchanged.
        for (int i = 0; i < numOfColumns; i++) {
            imgIndex = downloadImageViewRow * numOfColumns + i;
            imgUrl = null;
            if (imgIndex < imageItemUrlList.size()) {
                imageViewSet.add(holder.imgIcon[i]);
                imgUrl = imageItemUrlList.get(imgIndex);
                resourceType.updateSectionImageViewBackground(holder.imgIcon[i], sectionDetail);
            }
            holder.imgIcon[i].setClickable(false);
            // The downloader chosen here also decides which tracking list release uses for the
            // cell.
            if (resourceType.equals(ResourceType.STAMP)) {
                smallImageDownloader.download(imgUrl, holder.imgIcon[i]);
                smallImageDownloadedView.add(holder.imgIcon[i]);
            } else {
                bigImageDownloader.download(imgUrl, holder.imgIcon[i]);
                bigImageDownloadedView.add(holder.imgIcon[i]);
            }
        }

        return viewGroup;
    }

    /**
     * Row position p shows samples 2*(p-1) and 2*(p-1)+1, so position 1 shows 0 and 1 and position
     * 2 shows 2 and 3. Unlike grid rows, only a null convertView causes inflation; a recycled
     * sample row is reused as is.
     */
    private ViewGroup getSampleImageView(final int position, ViewGroup viewGroup) {

        if (viewGroup == null) {
            LayoutInflater li = (LayoutInflater) owner
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewGroup = (ViewGroup)li.inflate(R.layout.camera_sample_row_layout, null);
        }

        // Same frame size calculation as the non-stamp grid rows, so sample frames and item frames
        // match.
        Display display = owner.getWindowManager().getDefaultDisplay();
        int displayWidth = Math.min(display.getWidth(), display.getHeight());
        int frameWidth = (displayWidth - GraphicUtils.dipsToPixels(21.34f)) / 2;
        int frameHeight = (int)(frameWidth / 1.33);

        int pos = 2 * (position - 1);
        ImageView sampleImageView = (ImageView)viewGroup.getChildAt(0);
        initSampleImageView(sampleImageView, frameWidth, frameHeight,
                sectionDetail.getSampleTumbnailImage(pos), sectionDetail.getSampleImage(pos), pos);

        sampleImageView = (ImageView)viewGroup.getChildAt(2);
        initSampleImageView(sampleImageView, frameWidth, frameHeight,
                sectionDetail.getSampleTumbnailImage(pos + 1), sectionDetail.getSampleImage(pos + 1),
                pos + 1);

        return viewGroup;
    }

    /**
     * Writes the view's bounds in window coordinates into the caller's Rect, so the ImageInfo that
     * owns that Rect sees the change.
     */
    private static void updateViewRect(View v, Rect rect) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        rect.left = location[0];
        rect.top = location[1];
        rect.right = location[0] + v.getWidth();
        rect.bottom = location[1] + v.getHeight();
    }

    /**
     * Registers the view under its sample index, then loads the thumbnail through the big-image
     * downloader. Only a successful load gives the view its click listener, and it also copies the
     * bitmap's width and height into that sample's ImageInfo.
     */
    private void initSampleImageView(final ImageView sampleImageView, int frameWidth,
            int frameHeight, String thumbUrl, String origUrl, final int index) {
        sampleImageView.setLayoutParams(new LinearLayout.LayoutParams(frameWidth, frameHeight,
                Gravity.CENTER));
        imageViewSet.add(sampleImageView);
        sampleImageViews.put(index, sampleImageView);

        final ImageInfo smapleImageInfo = sampleImageInfos.get(index);
        bigImageDownloader.download(thumbUrl, sampleImageView, new ImageDownloaderListenerImpl(
                0, owner) {
            @Override
            public void onLoadCompleted(ImageView iv, boolean result, SafeBitmap sb) {
                super.onLoadCompleted(iv, result, sb);
                if (result) {
                    Size bitmapSize = Size.get(sb);
                    Size bitmapInfoSize = smapleImageInfo.bitmapSize;
                    bitmapInfoSize.width = bitmapSize.width;
                    bitmapInfoSize.height = bitmapSize.height;

                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Bounds are refreshed for all registered samples at tap time, not at
                            // load time, so they match the current scroll position when the viewer
                            // opens at index.
                            for (int key : sampleImageViews.keySet()) {
                                updateViewRect(sampleImageViews.get(key),
                                        sampleImageInfos.get(key).beginRect);
                            }
                            SampleImageActivity.startActivity(owner, sampleImageInfos, index);
                        }
                    });
                }
            }
        });
        bigImageDownloadedView.add(sampleImageView);
    }

    private ViewGroup getCopyRightView(ViewGroup viewGroup) {
        if (null == viewGroup) {
            LayoutInflater li = (LayoutInflater) owner
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewGroup = (ViewGroup)li.inflate(
                    R.layout.camera_section_download_detail_copy_right_layout, null);
        }

        TextView copyRightView = (TextView)viewGroup
                .findViewById(R.id.stamp_download_detail_copy_right);
        copyRightView.setText(sectionDetail.copyright);

        TextView specifiedCommercialLawView = (TextView)viewGroup
                .findViewById(R.id.stamp_download_detail_specified_commercial_law);

        LayoutParams copyRightViewLayoutParams = (LayoutParams)copyRightView.getLayoutParams();
        copyRightViewLayoutParams.bottomMargin = owner
                .getResources().getDimensionPixelSize(
                        R.dimen.section_download_detail_specified_commercial_law_bottom_margin);

        specifiedCommercialLawView.setVisibility(View.GONE);

        return viewGroup;
    }

    /**
     * The download button listener is attached only when the row is inflated; a recycled info row
     * keeps the listener it already has, and setInformationView then refreshes the content.
     */
    private ViewGroup getInformationView(ViewGroup viewGroup) {

        if (viewGroup == null) {
            LayoutInflater li = (LayoutInflater) owner
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewGroup = (ViewGroup)li.inflate(R.layout.camera_section_download_detail_info_layout, null);
            viewGroup.findViewById(R.id.download_btn).setOnClickListener(downloadBtnClickListener);
        }

        setInformationView(viewGroup);
        return viewGroup;
    }
}
