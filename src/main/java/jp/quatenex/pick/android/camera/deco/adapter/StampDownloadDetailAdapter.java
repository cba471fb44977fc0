package jp.quatenex.pick.android.camera.deco.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.StampSampleImageActivity;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.deco.helper.SectionDateHelper;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.BackgroundType;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.ManualSection;
import jp.quatenex.pick.android.camera.resource.model.SaleType;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.shooting.model.DownloadButtonType;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.camera.R;

public class StampDownloadDetailAdapter extends BaseAdapter {

    /**
     * Thumbnail URLs in display order, one per grid cell; the constructor replaces this initial
     * empty list with the list passed in.
     */
    private ArrayList<String> imageItemUrlList = new ArrayList<String>();
    private final ManualSection manualSection;
    /**
     * Collects each image view that is handed a real URL to load; the adapter only ever adds to
     * it.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

    private final ImageDownloader smallImageDownloader;
    private final ImageDownloader bigImageDownloader;
    private final Activity owner;

    /**
     * Current download button state, FREE_DOWNLOAD until setDownloadBtnType changes it;
     * setButtonType may also replace it while the information row is rendered.
     */
    private DownloadButtonType downloadButtonType = DownloadButtonType.FREE_DOWNLOAD;
    private final View.OnClickListener downloadBtnClickListener;
    private final View.OnClickListener homepageBtnClickListener;
    /**
     * columnsNum, itemWidth and itemPadding are set once by initNumColumns and shared by getCount
     * and the grid row builder.
     */
    private int columnsNum;
    private int itemWidth;
    private int itemPadding;

    /**
     * These ids must stay within 0 to getViewTypeCount() - 1, so the list only offers each builder
     * a recycled row of its own type.
     */
    private static final int TYPE_INFO = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_COPY_RIGHT = 2;
    private static final int TYPE_SAMPLE = 3;

    /**
     * When true, a downloaded paid set gets the plain button for its type instead of the special
     * downloaded styling.
     */
    private boolean fromShare = false;

    /**
     * Summary for this set, looked up once here; setInformationViewForShop does its own fresh
     * lookup from the same map.
     */
    private StampSectionSummary section;

    public StampDownloadDetailAdapter(Activity owner, 
                                      ManualSection manualSection, 
                                      ArrayList<String> imgUrlListItem, 
                                      ImageDownloader smallImageDownloader, 
                                      ImageDownloader bigImageDownloader, 
                                      View.OnClickListener downloadBtnClickListener, 
                                      View.OnClickListener homepageBtnClickListener, 
                                      int listViewLeftRightPadding, 
                                      boolean fromShare) {
        this.owner = owner;
        this.manualSection = manualSection;
        imageItemUrlList = imgUrlListItem;
        this.smallImageDownloader = smallImageDownloader;
        this.bigImageDownloader = bigImageDownloader;
        this.downloadBtnClickListener = downloadBtnClickListener;
        this.homepageBtnClickListener = homepageBtnClickListener;
        this.fromShare = fromShare;
        
        // Must run before getCount is first used, because getCount divides by columnsNum.
        initNumColumns(owner, listViewLeftRightPadding);
        BeanContainer beanContainer = BeanContainerImpl.instance();
        StampOverviewBo stampOverviewBo = beanContainer.getBean(StampOverviewBo.class);
        StampOverviewContainer container = stampOverviewBo.getContainer();
        // Can be null if the container has no summary for this id. The rendering code then sets
        // no gray or black background.
        section = container.getSectionSummaryMap().get(manualSection.id);
    }

    /**
     * No row is selectable as a whole; taps are handled only by the listeners set on the button,
     * homepage icon and sample images.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        if (manualSection == null) {
            return TYPE_ITEM;
        }
        if (position == 0) {
            return TYPE_INFO;
        } else if (position == getCount() - 1 && hasCopyRight()) {
            return TYPE_COPY_RIGHT;
        } else if (position >= 1 && position <= getSampleRowSize()) {
            return TYPE_SAMPLE;
        }
        return TYPE_ITEM;
    }

    private boolean hasCopyRight() {
        return manualSection != null && !StringUtils.isBlank(manualSection.copyright);
    }

    /**
     * Two samples fill one row, and integer division drops an odd last sample: 5 samples give 2
     * rows.
     */
    private int getSampleRowSize() {
        return manualSection == null ? 0 : manualSection.getSampleImageListSize() / 2;
    }

    @Override
    public int getCount() {

        int count = 0;

        if (manualSection != null) {
            count++;
        }

        count += getSampleRowSize();

        // Rounds up so a partly filled last row is counted: 10 URLs in 4 columns give 3 rows, and
        // an empty list gives none.
        count += (int) Math.ceil((double) imageItemUrlList.size() / (double) columnsNum);
        if (hasCopyRight()) {
            count++;
        }

        return count;
    }

    public void setDownloadBtnType(DownloadButtonType type) {
        this.downloadButtonType = type;
    }

    public DownloadButtonType getDownloadButtonType() {
        return this.downloadButtonType;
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
     * Example: display width 1080 minus padding 40 gives 1040; with an item width of 200 that is 5
     * columns. A margin of 10 gives padding 5 and itemWidth (1040 - 4*10)/5 = 200.
     */
    private void initNumColumns(Activity activity, int listViewLeftRightPadding) {

        int orgItemWidth = activity.getResources().getDimensionPixelSize(R.dimen.stamp_download_detail_grid_item_width);
        // Both dimensions are divisors or spacing below, so a zero resource value fails an
        // assertion here.
        AssertException.assertTrue(orgItemWidth != 0);

        int margin = activity.getResources().getDimensionPixelSize(R.dimen.grid_item_interval);
        AssertException.assertTrue(margin != 0);

        Display d = activity.getWindowManager().getDefaultDisplay();
        int width = d.getWidth() - listViewLeftRightPadding;

        columnsNum = width / orgItemWidth;

        itemPadding = margin / 2;

        itemWidth = (width - (columnsNum - 1) * margin) / columnsNum;
    }

    /**
     * Example: section id 12 gives the server base followed by "stamp/12/".
     */
    private String getBaseUrl(long sectionId) {
        return CameraServerHelper.getServer() + "stamp/" + sectionId + "/";
    }

    /**
     * Fills every field of the information row on each bind, because a recycled row still holds
     * the values of its last bind.
     */
    private void setInformationView(ViewGroup parentLayout) {
        Button downloadBtn = (Button) parentLayout.findViewById(R.id.stamp_download_btn);

        // The button first takes the current state; setInformationViewForShop may restyle it
        // afterwards for paid sets.
        downloadButtonType.setButton(downloadBtn);

        ImageView sponsorImageView = (ImageView) parentLayout.findViewById(R.id.stamp_download_detail_sponsor_img);
        imageViewSet.add(sponsorImageView);
        // The sponsor image is the representative stamp, loaded as the representativeId followed
        // by ".png" under the set's base URL.
        String url = getBaseUrl(manualSection.id) + manualSection.representativeId + ".png";
        smallImageDownloader.download(url, sponsorImageView);
        
        if (section != null && section.getBackgroundType() == BackgroundType.GRAY) {
            sponsorImageView.setBackgroundResource(R.drawable.bg_stampthumb_box);
        } else if (section != null && section.getBackgroundType() == BackgroundType.BLACK) {
            sponsorImageView.setBackgroundResource(R.drawable.bg_stampthumb_box_black);
        } else {
            sponsorImageView.setBackgroundColor(Color.TRANSPARENT);
        }
        
        TextView authorTextView = (TextView) parentLayout.findViewById(R.id.stamp_download_detail_author);
        authorTextView.setText(manualSection.author);

        ImageView homepageImageView = (ImageView) parentLayout.findViewById(R.id.stamp_download_detail_homepage);
        if (StringUtils.isBlank(manualSection.link)) {
            homepageImageView.setVisibility(View.GONE);
        } else {
            homepageImageView.setOnClickListener(homepageBtnClickListener);
        }

        TextView nameTextView = (TextView) parentLayout.findViewById(R.id.stamp_download_detail_name);
        nameTextView.setText(manualSection.name);

        TextView downloadableDateTextView = (TextView) parentLayout
                .findViewById(R.id.stamp_download_detail_downloadable_date);
        downloadableDateTextView.setText(SectionDateHelper.getDownloadableDateString(owner,
                manualSection.downloadableDate));

        TextView availableDaysTextView = (TextView) parentLayout
                .findViewById(R.id.stamp_download_detail_available_days);
        availableDaysTextView.setText(SectionDateHelper.getAvailableDaysString(owner, manualSection.availableDays));

        TextView fileCapacityTextView = (TextView) parentLayout.findViewById(R.id.stamp_download_detail_file_capacity);

        // Converts bytes to MiB. Example: 1572864 bytes give 1.5, shown as "1.5". Sizes under 0.1
        // MiB use the fixed small-size text instead of printing "0.0".
        float fileSize = (float) manualSection.packageSize / 1024.0f / 1024.0f;
        if (fileSize >= 0.1f) {
            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
            String strSize = String.format(Locale.ENGLISH, "%.1f", fileSize);
            fileCapacityTextView
                    .setText(String.format(owner.getString(R.string.text_font_download_size), strSize));
        } else {
            fileCapacityTextView.setText(R.string.text_font_download_small_size);
        }

        TextView descriptionTextView = (TextView) parentLayout.findViewById(R.id.stamp_download_detail_description);
        // Both branches set visibility explicitly, because a recycled row may still hide or show
        // the view from a previous bind.
        if (StringUtils.isBlank(manualSection.description)) {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        } else {
            descriptionTextView.setText(manualSection.description);
            descriptionTextView.setVisibility(View.VISIBLE);
        }

        setInformationViewForShop(parentLayout, downloadBtn, downloadableDateTextView);
    }

    /**
     * Applies only to paid sets that have a summary. It swaps the downloadable date for the price,
     * adds the sale badge and struck-through regular price when discounted and
     * isPriceWellLoading() holds, then settles the button.
     */
    private void setInformationViewForShop(ViewGroup parentLayout, Button downloadBtn,
            TextView downloadableDateTextView) {
        
        BeanContainer beanContainer = BeanContainerImpl.instance();
        StampOverviewBo stampOverviewBo = beanContainer.getBean(StampOverviewBo.class);
        StampOverviewContainer container = stampOverviewBo.getContainer();
        StampSectionSummary section = container.getSectionSummaryMap().get(manualSection.id);
        
        if (section == null || manualSection.saleType != SaleType.PAID) {
            return;
        }

        downloadableDateTextView.setVisibility(View.GONE);

        View priceLayout = parentLayout.findViewById(R.id.stamp_download_detail_price_layout);
        priceLayout.setVisibility(View.VISIBLE);

        TextView priceTextView = (TextView) parentLayout.findViewById(R.id.stamp_download_detail_price);
        String text = section.getPriceText(owner);
        priceTextView.setText(text);

        if (section.discounted && section.isPriceWellLoading()) {
            ImageView saleBadgeImageView = (ImageView) parentLayout
                    .findViewById(R.id.stamp_download_detail_sale_badge_img);
            saleBadgeImageView.setVisibility(View.VISIBLE);

            TextView regularPriceTextView = (TextView) parentLayout
                    .findViewById(R.id.stamp_download_detail_regular_price);
            regularPriceTextView.setVisibility(View.VISIBLE);
            // ORing with the current flags adds strike-through without dropping other paint flags.
            regularPriceTextView.setPaintFlags(regularPriceTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            regularPriceTextView.setText(section.getRegularPriceText());
        }

        setButtonType(downloadBtn, section);
    }

    /**
     * Leaves a DOWNLOADING state alone, and a DOWNLOADED state alone for sets that are not paid.
     * Otherwise it recomputes the state from shop data and stores it in downloadButtonType, so
     * getDownloadButtonType returns the new value afterwards.
     */
    private void setButtonType(Button downloadBtn, StampSectionSummary section) {
        if (downloadButtonType == DownloadButtonType.DOWNLOADING) {
            // 処理なし
            return;
        }

        if (downloadButtonType == DownloadButtonType.DOWNLOADED) {
            if (section.saleType != SaleType.PAID) {
                // 購入済以外処理なし
                return;
            }
        }

        downloadButtonType = getDownloadBtnTypeForShop(section.getSectionMeta());

        // A paid set already downloaded, and not opened from sharing, gets an explicit downloaded
        // status through setButtonStatus instead of the type's own styling.
        if (downloadButtonType == DownloadButtonType.DOWNLOADED && !fromShare && section.saleType == SaleType.PAID) {
            DownloadButtonType.setButtonStatus(downloadBtn, true, R.string.downloaded, Color.WHITE, 1.0f,
                    0.0f, 1.0f, 0xB2000000, View.VISIBLE);
        } else {
            downloadButtonType.setButton(downloadBtn);
        }
    }

    /**
     * Reads the section field for download type and market info, and the passed meta for the
     * downloaded flag. A manually downloaded set counts as downloaded first. Otherwise a non-blank
     * current price gives PURCHASED_DOWNLOAD for a valid purchase or PURCHASE, and no price gives
     * DISABLE_PURCHASE.
     */
    private DownloadButtonType getDownloadBtnTypeForShop(SectionMeta sectionMeta) {
        DownloadButtonType result;
        if (section.getDownloadType() == DownloadType.MANUAL && sectionMeta.isDownloaded()) {
            result = DownloadButtonType.DOWNLOADED;
        } else if (section.marketInfo != null && !StringUtils.isBlank(section.marketInfo.currentPrice)) {
            if (section.isPurchasedAndValid()) {
                result = DownloadButtonType.PURCHASED_DOWNLOAD;
            } else {
                result = DownloadButtonType.PURCHASE;
            }
        } else {
            result = DownloadButtonType.DISABLE_PURCHASE;
        }
        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The list only recycles rows of the same view type, so each builder gets back a row it
        // built itself, or null.
        ViewGroup layout = (ViewGroup) convertView;

        return getItemViewType(position) == TYPE_INFO ? getInformationView(layout) : 
                getItemViewType(position) == TYPE_COPY_RIGHT ? getCopyRightView(layout) : 
                getItemViewType(position) == TYPE_SAMPLE ? getSampleImageView(position, layout) : 
                getDownloadedImageView(position, layout);
    }

    /**
     * Builds a row with columnsNum square cells once and keeps their image views in a ViewHolder
     * tag. On reuse it releases the bitmaps shown before, then loads the URLs for this position.
     */
    private ViewGroup getDownloadedImageView(int position, ViewGroup convertView) {

        // This holder is replaced in both branches below.
        ViewHolder viewHolder = new ViewHolder();

        if (convertView == null || convertView.getTag() == null) {
            LayoutInflater inflate = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = (ViewGroup) inflate.inflate(R.layout.camera_grid_row_layout, null);
            ViewGroup frameLayout = (ViewGroup) convertView.findViewById(R.id.camera_grid_row_item_layout);

            viewHolder = new ViewHolder();
            viewHolder.imgIcon = new ImageView[columnsNum];
            for (int i = 0; i < columnsNum; i++) {
                View frame = inflate.inflate(R.layout.camera_detail_stamp_grid_item_layout, null);
                frameLayout.addView(frame);

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) frame.getLayoutParams();
                layoutParams.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
                layoutParams.width = itemWidth;
                layoutParams.height = itemWidth;
                frame.setLayoutParams(layoutParams);
                viewHolder.imgIcon[i] = (ImageView) frame.findViewById(R.id.stamp_item_image);
            }

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            ImageCacheHelper.releaseBitmapInArray(viewHolder.imgIcon);
        }

        for (int i = 0; i < columnsNum; i++) {
            String url;
            // Skips the information row and the sample rows. Example: 4 columns, 2 sample rows,
            // position 4 gives indices 4*(4-1-2)+i, which is 4 to 7.
            int index = columnsNum * (position - 1 - getSampleRowSize()) + i;
            // Cells past the end of the list in the last row get a null URL and are not added to
            // imageViewSet.
            if (index < imageItemUrlList.size()) {
                imageViewSet.add(viewHolder.imgIcon[i]);
                url = imageItemUrlList.get(index);
                if (section != null && section.getBackgroundType() == BackgroundType.GRAY) {
                    viewHolder.imgIcon[i].setBackgroundResource(R.drawable.bg_stampthumb_box);
                } else if (section != null && section.getBackgroundType() == BackgroundType.BLACK) {
                    viewHolder.imgIcon[i].setBackgroundResource(R.drawable.bg_stampthumb_box_black);
                }
            } else {
                url = null;
            }

            viewHolder.imgIcon[i].setClickable(false);

            // Called for every cell, including those with a null URL.
            smallImageDownloader.download(url, viewHolder.imgIcon[i]);
        }
        return convertView;
    }

    /**
     * Sizes come from the shorter screen side, so they match in both orientations. Example: a 1080
     * side with a margin sum of 60 gives 510 wide and (int)(510/1.33) = 383 tall. Position 1 shows
     * samples 0 and 1, position 2 shows samples 2 and 3.
     */
    private ViewGroup getSampleImageView(int position, ViewGroup convertView) {
        ViewGroup layout = convertView;

        if (layout == null) {
            LayoutInflater inflate = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (ViewGroup) inflate.inflate(R.layout.camera_stamp_sample_layout, null);
        }

        Display d = owner.getWindowManager().getDefaultDisplay();

        int width = Math.min(d.getWidth(), d.getHeight());

        Resources r = owner.getResources();

        int imageWidth = (width - r.getDimensionPixelSize(R.dimen.grid_banner_margin_sum)) / 2;
        int imageHeight = (int) (imageWidth / 1.33);

        int index = (position - 1) * 2;
        // The two sample images are the layout's first and third children.
        ImageView sampleImageViewLeft = (ImageView) layout.getChildAt(0);
        initSampleImageView(sampleImageViewLeft, imageWidth, imageHeight, 
                            manualSection.getSampleTumbnailImage(index), manualSection.getSampleImage(index));

        index ++;
        ImageView sampleImageViewRight = (ImageView) layout.getChildAt(2);
        initSampleImageView(sampleImageViewRight, imageWidth, imageHeight, 
                            manualSection.getSampleTumbnailImage(index), manualSection.getSampleImage(index));

        return layout;
    }

    /**
     * Layout params are replaced on every bind. The tap listener is attached only after the
     * thumbnail loads, so an image that failed to load stays without a tap action.
     */
    private void initSampleImageView(ImageView sampleImageView, int sampleImageWidth, int sampleImageHeight, String smallUrl, String bigUrl) {

        sampleImageView.setLayoutParams(new LinearLayout.LayoutParams(sampleImageWidth, sampleImageHeight,
                Gravity.CENTER));
        imageViewSet.add(sampleImageView);
        
        final String finalSmallUrl = smallUrl;
        final String finalBigUrl = bigUrl;

        // The thumbnail URL is loaded through the downloader for large images.
        bigImageDownloader.download(smallUrl, sampleImageView, new ImageDownloaderListenerImpl(0, owner) {
            @Override
            public void onLoadCompleted(ImageView iv, boolean result, final SafeBitmap safeBitmap) {
                super.onLoadCompleted(iv, result, safeBitmap);
                if (!result) {
                    return;
                }
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The view's window position and size give the rectangle passed on as the
                        // sample's on-screen bounds, together with both URLs and the loaded
                        // bitmap's size.
                        int[] location = new int[2];
                        v.getLocationInWindow(location);
                        
                        Rect rect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
                        StampSampleImageActivity.startActivity(StampDownloadDetailAdapter.this.owner, 
                                                               finalSmallUrl, 
                                                               finalBigUrl, 
                                                               rect,
                                                               Size.get(safeBitmap));
                    }
                });
            }
        });
    }

    private ViewGroup getCopyRightView(ViewGroup convertView) {
        ViewGroup layout = convertView;

        if (layout == null) {
            LayoutInflater inflate = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (ViewGroup) inflate.inflate(R.layout.camera_stamp_download_detail_copy_right_layout, null);
        }

        TextView copyRightTextView = (TextView) layout.findViewById(R.id.stamp_download_detail_copy_right);
        copyRightTextView.setText(manualSection.copyright);

        TextView specifiedCommercialLawTextView = (TextView) layout
                .findViewById(R.id.stamp_download_detail_specified_commercial_law);

        if (BasicPreferenceAsyncImpl.instance().getLocale() != BasicPreference.LocaleType.JAPANESE
                || manualSection.saleType != SaleType.PAID) {
            LinearLayout.LayoutParams copyRightTextViewLayoutParams = (LinearLayout.LayoutParams) copyRightTextView
                    .getLayoutParams();
            copyRightTextViewLayoutParams.bottomMargin = owner.getResources().getDimensionPixelSize(
                    R.dimen.stamp_download_detail_specified_commercial_law_bottom_margin);

            specifiedCommercialLawTextView.setVisibility(View.GONE);
        } else {
            specifiedCommercialLawTextView.setText(getSpecifiedCommercialLawString());
        }

        return layout;
    }

    private SpannableString getSpecifiedCommercialLawString() {
        String string = owner.getString(R.string.specified_commercial_law);
        SpannableString spannableString = new SpannableString(string);
        // The underline spans the whole string.
        spannableString.setSpan(new UnderlineSpan(), 0, string.length(), 0);
        return spannableString;
    }

    /**
     * The download button listener is attached only when the row is inflated; a recycled row keeps
     * the listener it already has, and its contents are refilled each time.
     */
    private ViewGroup getInformationView(ViewGroup convertView) {
        ViewGroup informationView = convertView;

        if (informationView == null) {
            LayoutInflater inflate = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            informationView = (ViewGroup) inflate.inflate(R.layout.camera_stamp_download_detail_info_layout, null);

            informationView.findViewById(R.id.stamp_download_btn).setOnClickListener(downloadBtnClickListener);
        }

        setInformationView(informationView);

        return informationView;
    }

    /**
     * Holds one grid row's image views, one per column and columnsNum long.
     */
    public class ViewHolder {
        public ImageView[] imgIcon;
    }
}
