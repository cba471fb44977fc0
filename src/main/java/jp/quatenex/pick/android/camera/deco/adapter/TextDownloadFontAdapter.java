/*
 * Turns a FontOverviewContainer into a flat list of rows for a list view and binds each row to a
 * recycled view according to its row type. The rows are separators, downloaded fonts, downloadable
 * fonts, expired fonts, empty and error rows. makeOverallList or makeOverallListForDelete must run
 * before the list is shown, because getCount, getView and doPreload all read overallList. The same
 * calls fill fontWidthMap with preview widths, which getDownloadedFontView uses to size each
 * preview. Folded sections, read from genericSectionMap, keep only their first font row and show a
 * fade-out image. Downloadable rows load thumbnails through imageDownloader, and a listener
 * reveals the download button and new mark once a thumbnail arrives; doPreload fetches the
 * thumbnail of the row just past each given edge row.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.TextFontDownloadListActivity;
import jp.quatenex.pick.android.camera.common.adapter.NewMarkAdapter;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.helper.DateHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.helper.TextFontHelper;
import jp.quatenex.pick.android.camera.deco.model.ErrorType;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBo;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBoImpl;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.DownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.Font;
import jp.quatenex.pick.android.camera.resource.model.FontMeta;
import jp.quatenex.pick.android.camera.resource.model.FontOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.LocaledDownloadedFont;
import jp.quatenex.pick.android.camera.resource.model.LocaledFont;
import jp.quatenex.pick.android.common.helper.DecoListHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.camera.R;

public class TextDownloadFontAdapter extends NewMarkAdapter<Font> {

    private static final LogObject LOG = new LogObject("njapp");

    /**
     * Number of rows past each edge whose thumbnails doPreload fetches, and the length of each
     * holder's preloadedImageViews array; reservePreload takes that many row children starting at
     * child index 3.
     */
    private static final int PRELOAD_SIZE = 1;
    /**
     * Placed between the sample text and the font name in a downloaded row's preview text.
     */
    public static final String TOLERANCE_SPACE = "        ";

    /**
     * Label for the sections built from the English-language lists in makeOverallList.
     */
    private final String allLocaleSectionText = "All";

    /**
     * Both labels are read once from BasicPreference in the constructor and prefix the section
     * titles and nClickId strings.
     */
    private final String userLocaleSectionText;
    private final String deviceLocaleSectionText;

    private final Activity activity;
    private final ImageDownloader imageDownloader;
    private final ErrorType errorType;
    /**
     * May be null; isFoldedItem treats a null map or a missing entry as an unfolded section.
     */
    private final Map<Long, GenericSectionMeta> genericSectionMap;
    /**
     * Preview widths keyed by font name. makeFontWidthMap overwrites entries on each rebuild, and
     * setFontViewWidth adds any entry it finds missing; nothing here removes an entry.
     */
    private final HashMap<String, Integer> fontWidthMap = new HashMap<String, Integer>();

    private final TextFontDownloadListActivity.OnRefreshListener onRefreshListener;

    private final String previewFontText;
    private final int previewFontPadding;
    private final int screenWidth;

    private final PreviewImageDownloadListener previewImageDownloadListener = new PreviewImageDownloadListener();

    /**
     * Row model in display order; a list position is an index into this list.
     */
    public ArrayList<ListItem> overallList = new ArrayList<ListItem>();
    /**
     * Every image view handed to imageDownloader is added to imageViewSet, including the hidden
     * preload views. imageViewSetForPreload holds only the preload views, whose bitmaps doPreload
     * releases before each preload pass.
     */
    public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();
    public HashSet<ImageView> imageViewSetForPreload = new HashSet<ImageView>();

    /**
     * Set to true as soon as any downloaded font needs an expiry warning, and never cleared here;
     * prepareFolding rebuilds the list only when it is set.
     */
    private boolean makeOverallListForFold;

    /**
     * Set by makeOverallListForDelete and never reset here. When set, section titles have no
     * suffix, expired fonts are left out, delete buttons show and the section popup is disabled.
     */
    private boolean deleteMode;

    public TextDownloadFontAdapter(Activity context, ImageDownloader imageDownloader, String previewFontText, Map<Long, GenericSectionMeta> genericSectionMap, ErrorType errorType,
            TextFontDownloadListActivity.OnRefreshListener onRefreshListener) {

        this.activity = context;
        this.imageDownloader = imageDownloader;
        this.previewFontText = previewFontText;
        this.genericSectionMap = genericSectionMap;
        this.errorType = errorType;
        this.onRefreshListener = onRefreshListener;

        // The listener's context is set here because its base class was already constructed with
        // the activity during field initialisation.
        previewImageDownloadListener.setCurrentContext(context);
        BasicPreference preference = BasicPreferenceAsyncImpl.instance();
        userLocaleSectionText = preference.getLocale().sectionName;
        deviceLocaleSectionText = preference.getDefaultLocale().sectionName;

        // screenWidth caps the preview width in setFontViewWidth; the padding is doubled wherever
        // a preview width is measured.
        Display display = context.getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        previewFontPadding = context.getResources().getDimensionPixelSize(R.dimen.text_font_list_left_right_padding);
    }

    /**
     * Rebuilds overallList from scratch. The downloaded sections 300, 301 and 302 come first, then
     * the downloadable sections 303, 304 and 305; within each group the order is the user locale,
     * then the device locale, then "All". A section whose list is empty adds no rows.
     */
    public void makeOverallList(FontOverviewContainer fontContainer) {
        overallList.clear();

        // An error takes precedence over content: the list becomes a single ERROR row with section
        // id -1, and fontWidthMap is left untouched.
        if (errorType != ErrorType.NONE) {
            ListItem item = new ListItem(ListRowType.ERROR, -1, "error", null, null, null);
            overallList.add(item);
            return;
        }

        if (fontContainer.isEmpty()) {
            ListItem item = new ListItem(ListRowType.EMPTY, -1, "empty", null, null, null);
            overallList.add(item);
            return;
        }

        addDownloadedFontToOverallList(fontContainer.downloadedListWithAppLang, 300, userLocaleSectionText);
        addDownloadedFontToOverallList(fontContainer.downloadedListWithSystemLang, 301, deviceLocaleSectionText);
        addDownloadedFontToOverallList(fontContainer.downloadedListWithEngLang, 302, allLocaleSectionText);

        // Downloadable fonts whose download period has expired are not shown. Instead their
        // new-mark read date is reset to Date(0) and their metas are collected here.
        final List<FontMeta> resetLastReadDateFontList = new ArrayList<FontMeta>();
        addDownloadableFontToOverallList(fontContainer.listWithAppLang, 303, userLocaleSectionText, resetLastReadDateFontList);
        addDownloadableFontToOverallList(fontContainer.listWithSystemLang, 304, deviceLocaleSectionText, resetLastReadDateFontList);
        addDownloadableFontToOverallList(fontContainer.listWithEngLang, 305, allLocaleSectionText, resetLastReadDateFontList);

        // The collected metas are written through fontMetaDao on a background task. The result is
        // ignored, so the list is built whether or not the write succeeds.
        if (!resetLastReadDateFontList.isEmpty()) {
            HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    BeanContainer container = BeanContainerImpl.instance();
                    DBContainer dbContainer = container.getBean(DBContainer.class);
                    dbContainer.fontMetaDao.update(resetLastReadDateFontList);
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                }
            });
            task.execute();
        }

        // Widths are measured only after every row exists, because makeFontWidthMap walks the
        // finished overallList.
        makeFontWidthMap();
    }

    /**
     * Shows a single downloaded section for deletion. Any id other than 300 or 301 falls back to
     * 302 and the "All" label; for example, id 305 yields section 302 titled "All". deleteMode is
     * set before the rows are added, so the titles carry no suffix and expired fonts are skipped.
     */
    public void makeOverallListForDelete(List<LocaledDownloadedFont> list, long genericSectionId) {
        deleteMode = true;
        overallList.clear();

        if (genericSectionId == 300) {
            addDownloadedFontToOverallList(list, 300, userLocaleSectionText);
        } else if (genericSectionId == 301) {
            addDownloadedFontToOverallList(list, 301, deviceLocaleSectionText);
        } else {
            addDownloadedFontToOverallList(list, 302, allLocaleSectionText);
        }

        makeFontWidthMap();
    }

    /**
     * Rebuilds only if an earlier build met a font that needed an expiry warning; otherwise the
     * current overallList is kept as it is.
     */
    public void prepareFolding(FontOverviewContainer fontContainer) {
        if (makeOverallListForFold) {
            makeOverallList(fontContainer);
        }
    }

    /**
     * The separator is added before the loop. In delete mode, a section whose fonts all need
     * expiry warnings therefore still yields a lone separator row.
     */
    private void addDownloadedFontToOverallList(List<LocaledDownloadedFont> list, long genericSectionId,
            String localeName) {
        if (list.isEmpty()) {
            return;
        }

        Resources resources = activity.getResources();
        String sectionTitle = localeName;
        
        if (!deleteMode) {
            sectionTitle += resources.getString(R.string.text_font_list_downloaded_separator);
        }

        // Stored on the separator row as nClickDocId. getSeparatorView later hands it to
        // SectionPopupHelper through the separator_name_tag view tag.
        String nClickId = localeName + "(Downloaded)";
        ListItem item = new ListItem(ListRowType.SEPARATOR, genericSectionId, sectionTitle, null, null, nClickId);
        overallList.add(item);

        for (LocaledDownloadedFont font : list) {
            // The fold flag is raised even in delete mode, before the font is skipped.
            if (font.needToShowExpireWarnning()) {
                makeOverallListForFold = true;
                
                if (deleteMode) {
                    continue;
                }
                
                item = new ListItem(ListRowType.EXPIRED, genericSectionId, sectionTitle, font, null, null);
                overallList.add(item);
                // In a folded section the method stops after the first row added, whether that row
                // is expired or downloaded.
                if (isFoldedItem(genericSectionId)) {
                    return;
                }
                continue;
            }

            item = new ListItem(ListRowType.DOWNLOADED, genericSectionId, sectionTitle, font, null, null);
            overallList.add(item);
            if (isFoldedItem(genericSectionId)) {
                return;
            }
        }
    }

    /**
     * Rows are buffered in addList, so the separator is written only when at least one non-expired
     * font remains. A section made up only of expired fonts adds nothing visible.
     */
    private void addDownloadableFontToOverallList(List<LocaledFont> list, long genericSectionId,
            String localeName, List<FontMeta> resetLastReadDateFontList) {

        if (list.isEmpty()) {
            return;
        }

        ArrayList<ListItem> addList = new ArrayList<ListItem>();
        Resources resources = activity.getResources();
        String sectionTitle = localeName + resources.getString(R.string.text_font_list_downloadable_separator);
        for (LocaledFont localedFont : list) {
            // Expired fonts are reset and collected for the database write instead of being
            // listed.
            if (localedFont.font.isDownloadableExpired()) {
                localedFont.font.setLastReadDateOfNewMark(new Date(0));
                resetLastReadDateFontList.add(localedFont.font.getFontMeta());
                continue;
            }

            ListItem item = new ListItem(ListRowType.DOWNLOADABLE, genericSectionId, sectionTitle, null, localedFont, null);
            addList.add(item);
            // In a folded section the loop stops after the first visible font, so later fonts are
            // not examined. For example, with fonts [A expired, B, C expired], A is reset, B is
            // added, and C is left unchanged.
            if (isFoldedItem(genericSectionId)) {
                break;
            }
        }

        if (!addList.isEmpty()) {
            String nClickId = localeName + "(Download)";
            ListItem item = new ListItem(ListRowType.SEPARATOR, genericSectionId, sectionTitle, null, null, nClickId);
            overallList.add(item);
            overallList.addAll(addList);
        }
    }

    /**
     * Measures each DOWNLOADED row's preview width with one Paint at the list's preview text size,
     * loading the typeface from the font file. The result is keyed by font name.
     */
    private void makeFontWidthMap() {
        int textSize = activity.getResources().getDimensionPixelSize(R.dimen.text_font_list_preview_text_size);

        Paint paint = new Paint();
        paint.setTextSize(textSize);

        for (ListItem item : overallList) {
            if (item.type == ListRowType.DOWNLOADED) {
               
                // A font file that cannot be loaded is logged and left out of the map;
                // setFontViewWidth then measures that font with the text view's own paint when the
                // row is bound.
                try {
                    Typeface typeface = Typeface.createFromFile(item.downloadedFont.getFontFile());
                    paint.setTypeface(typeface);

                    int width = TextFontHelper.getFontWidthWithToleranceSpace(paint, previewFontText, previewFontPadding * 2);
                    fontWidthMap.put(item.downloadedFont.getName(), width);
                } catch (Exception e) {
                    LOG.error("makeFontWidthMap:typeface can not be made! : fontFileName = " + item.downloadedFont.getName());
                }
            }
        }
    }

    /**
     * Every row reports itself as disabled, so the list view itself never treats a row as
     * selectable.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * There is one view type per ListRowType, and getItemViewType returns the ordinal. The list
     * view therefore only passes a convertView that was built for the same row type.
     */
    @Override
    public int getViewTypeCount() {
        return ListRowType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = overallList.get(position);
        return item.type.ordinal();
    }

    @Override
    public final int getCount() {
        return overallList.size();
    }

    /**
     * The default branch covers ERROR rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewGroup view = (ViewGroup) convertView;
        ListItem item = overallList.get(position);
        View itemView;

        switch (item.type) {
            case SEPARATOR:
                itemView = getSeparatorView(position, view);
                break;
            case DOWNLOADED:
                itemView = getDownloadedFontView(position, view);
                break;
            case DOWNLOADABLE:
                itemView = getDownloadableFontView(position, view);
                break;
            case EXPIRED:
                itemView = getExpiredView(position, view);
                break;
            case EMPTY:
                itemView = getEmptyView(view);
                break;
            default:
                itemView = getErrorView(view);
                break;
        }

        return itemView;
    }

    /**
     * A view is inflated when there is none to reuse or when it has no holder tag. A reused view
     * keeps its holder, whose item and position are rewritten on every bind so that later lookups
     * read the current row.
     */
    private ViewGroup getDownloadedFontView(int position, ViewGroup view) {

        FontViewHolder fontViewHolder;
        if (view == null || view.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_font_item_layout, null);

            fontViewHolder = new FontViewHolder();
            fontViewHolder.fontPreviewTextView = (TextView) view.findViewById(R.id.font_item_preview_text);
            fontViewHolder.fontTextView = (TextView) view.findViewById(R.id.font_item_text);
            view.setTag(fontViewHolder);

        } else {
            fontViewHolder = (FontViewHolder) view.getTag();
        }

        ListItem item = overallList.get(position);
        fontViewHolder.item = item;
        fontViewHolder.position = position;

        setDividerLineVisibility(position, view);

        boolean isNewDownloadedFont = false;
        // Without a listener, no font counts as newly downloaded; this also guarantees
        // setBackgroundColor only calls the listener when one exists.
        if (onRefreshListener != null) {
            isNewDownloadedFont = onRefreshListener.isNewDownloadedFont(item.downloadedFont.getId());
        }

        View fadeOutView = view.findViewById(R.id.font_item_fadeout_img);
        // The fade-out image appears only in folded sections and is tagged with the section id.
        fadeOutView.setVisibility(isFoldedItem(item.genericSectionId) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, item.genericSectionId);
        fadeOutView.setBackgroundResource(isNewDownloadedFont ? R.drawable.camera_list_section_stamp_fadeout_yellow: R.drawable.camera_list_section_stamp_fadeout);

        if (deleteMode) {
            View deleteBtn = view.findViewById(R.id.font_delete_btn);
            deleteBtn.setVisibility(View.VISIBLE);
        }

        // The sample text and the name share one text view so that the chosen typeface renders
        // both.
        fontViewHolder.fontPreviewTextView.setText(previewFontText + TOLERANCE_SPACE + item.downloadedFont.getName());
        fontViewHolder.fontTextView.setText(item.downloadedFont.getName());

        setBackgroundColor(isNewDownloadedFont, item, view);

        // If the typeface cannot be made, the failure is logged and binding continues.
        try {
            Typeface typeface = Typeface.createFromFile(item.downloadedFont.getFontFile());
            fontViewHolder.fontPreviewTextView.setTypeface(typeface);
        } catch (Exception e) {
            LOG.error("typeface can not be made! : fontFileName = " + item.downloadedFont.getName());
        }
        
        // Must follow setTypeface, because the fallback measurement in setFontViewWidth uses this
        // text view's paint.
        setFontViewWidth(fontViewHolder, item);
        return view;
    }

    /**
     * A newly downloaded font gets the highlight colour, and the listener is told each time such a
     * row is bound.
     */
    private void setBackgroundColor(boolean isNewDownloadedFont, ListItem item, View view) {
        Resources res = activity.getResources();
        if (isNewDownloadedFont) {
            view.setBackgroundColor(res.getColor(R.color.font_downloaded));
            onRefreshListener.onNewDownloadedFontVisible(item.downloadedFont.getId());
        } else {
            view.setBackgroundColor(res.getColor(R.color.font_default_bg));
        }
    }

    /**
     * When a view is reused, the bitmap left in its preview image is released before the new
     * thumbnail is requested.
     */
    private ViewGroup getDownloadableFontView(int position, ViewGroup view) {

        FontViewHolder fontViewHolder;

        if (view == null || view.getTag() == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_font_downloadable_item_layout, null);

            fontViewHolder = new FontViewHolder();
            fontViewHolder.fontPreviewImageView = (ImageView) view.findViewById(R.id.font_item_image);
            reservePreload(view, fontViewHolder);

            view.setTag(fontViewHolder);

        } else {
            fontViewHolder = (FontViewHolder) view.getTag();
            ImageCacheHelper.releaseBitmapInImageView(fontViewHolder.fontPreviewImageView);
        }

        ListItem item = overallList.get(position);
        fontViewHolder.item = item;
        fontViewHolder.position = position;

        setDividerLineVisibility(position, view);

        View fadeOutView = view.findViewById(R.id.font_item_fadeout_img);
        fadeOutView.setVisibility(isFoldedItem(item.genericSectionId) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, item.genericSectionId);

        // The download button is hidden, and its parent made unclickable, until
        // PreviewImageDownloadListener reports that the thumbnail loaded. The new mark is hidden
        // until then as well.
        View downloadBtn = view.findViewById(R.id.font_download_btn);
        downloadBtn.setVisibility(View.GONE);

        // The button is disabled only while the font's status is DOWNLOADING.
        setDownloadBtnEnable(downloadBtn, item.downloadableFont.font);
        ((View) (downloadBtn.getParent())).setClickable(false);

        View newMarkView = view.findViewById(R.id.new_mark);
        newMarkView.setVisibility(View.GONE);

        // imageViewSet is a HashSet, so adding the same view again on every rebind keeps a single
        // entry.
        imageViewSet.add(fontViewHolder.fontPreviewImageView);

        String url = item.downloadableFont.getThumbImageUrl();
        imageDownloader.download(url, fontViewHolder.fontPreviewImageView, previewImageDownloadListener);

        return view;
    }

    private void setDownloadBtnEnable(View downloadBtn, Font font) {
        if (font.getDownloadStatus() == DownloadStatus.DOWNLOADING) {
            downloadBtn.setEnabled(false);
        } else {
            downloadBtn.setEnabled(true);
        }
    }

    /**
     * Uses the row's children starting at index 3 as hidden preload targets (with PRELOAD_SIZE 1,
     * only child 3). Each is tagged with image_preload_tag and added to both image view sets.
     */
    private void reservePreload(ViewGroup view, FontViewHolder fontViewHolder) {
        for (int i = 0; i < PRELOAD_SIZE; i++) {
            fontViewHolder.preloadedImageViews[i] = (ImageView) view.getChildAt(i + 3);
            fontViewHolder.preloadedImageViews[i].setTag(R.id.image_preload_tag, true);
            imageViewSet.add(fontViewHolder.preloadedImageViews[i]);
            imageViewSetForPreload.add(fontViewHolder.preloadedImageViews[i]);
        }
    }

    /**
     * The divider is hidden when the next row is a separator and shown otherwise, including on the
     * last row. For example, with rows [SEPARATOR, DOWNLOADED, SEPARATOR], the row at position 1
     * hides its divider.
     */
    private void setDividerLineVisibility(int position, ViewGroup view) {
        boolean isDividerShowing;

        if (getCount() > position + 1 && getItemViewType(position + 1) == ListRowType.SEPARATOR.ordinal()) {
            isDividerShowing = false;
        } else {
            isDividerShowing = true;
        }

        View dividerLine = view.findViewById(R.id.font_item_divider_line);
        dividerLine.setVisibility(isDividerShowing ? View.VISIBLE : View.GONE);
    }

    /**
     * Visibility comes from DateHelper, given the font's new-mark date, its last read date and the
     * current time. A visible mark also passes the font to addDisableNewMark.
     */
    private void setNewMark(ViewGroup view, Font font) {
        View newMarkView = view.findViewById(R.id.new_mark);
        if (DateHelper.isNewMarkVisible(font.newMarkDate, font.getLastReadDateOfNewMark(), new Date(System.currentTimeMillis()))) {
            newMarkView.setVisibility(View.VISIBLE);
            addDisableNewMark(font);
        } else {
            newMarkView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the cached width when it is positive. Otherwise the width is measured with the text
     * view's paint and cached. A width below the screen width is applied as is, and any other
     * width becomes MATCH_PARENT; with a screen width of 1080, 700 stays 700 and 1200 becomes
     * MATCH_PARENT.
     */
    private void setFontViewWidth(FontViewHolder fontViewHolder, ListItem item) {
        Integer integer = fontWidthMap.get(item.downloadedFont.getName());
        int width = (integer != null) ? integer : 0;

        if (width <= 0) {
            Paint paint = fontViewHolder.fontPreviewTextView.getPaint();
            width = TextFontHelper.getFontWidthWithToleranceSpace(paint, previewFontText, previewFontPadding * 2);
            fontWidthMap.put(item.downloadedFont.getName(), width);
        }

        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fontViewHolder.fontPreviewTextView.getLayoutParams();
        lp.width = (width < screenWidth) ? width : LinearLayout.LayoutParams.MATCH_PARENT;
        fontViewHolder.fontPreviewTextView.setLayoutParams(lp);
    }

    /**
     * Handles only the downloads started by getDownloadableFontView; preload downloads pass no
     * listener, so hidden preload views never reach this code.
     */
    private class PreviewImageDownloadListener extends ImageDownloaderListenerImpl {

        public PreviewImageDownloadListener() {
            super(0, activity);
        }

        @Override
        public void onLoadCompleted(ImageView iv, boolean result, SafeBitmap safeBitmap) {
            super.onLoadCompleted(iv, result, safeBitmap);

            // Walks up two levels: the image's parent is the clickable container, and that
            // container's parent is the row holding the FontViewHolder tag. The new mark, download
            // button and clickability are enabled only after a successful load.
            if (result) {
                View clickableView = (View) iv.getParent();
                ViewGroup view = (ViewGroup) clickableView.getParent();
                FontViewHolder fontViewHolder = (FontViewHolder) view.getTag();
                LocaledFont localedFont = fontViewHolder.item.downloadableFont;
                setNewMark(view, localedFont.font);

                View downloadBtn = view.findViewById(R.id.font_download_btn);
                downloadBtn.setVisibility(View.VISIBLE);

                clickableView.setClickable(true);
            }
        }
    }

    /**
     * A reused separator view keeps its holder. Only the holder's item and position, the title and
     * the name tag are refreshed.
     */
    private ViewGroup getSeparatorView(int position, ViewGroup view) {
        FontViewHolder fontViewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_grid_separator, null);
            fontViewHolder = new FontViewHolder();
            view.setTag(fontViewHolder);
        } else {
            fontViewHolder = (FontViewHolder) view.getTag();
        }

        TextView title = (TextView) view.findViewById(R.id.separator_title_text);
        ListItem item = overallList.get(position);
        fontViewHolder.position = position;
        fontViewHolder.item = item;
        title.setText(item.sectionTitle);
        view.setTag(R.id.separator_name_tag, item.nClickDocId);

        boolean isFolded = isFoldedItem(item.genericSectionId);
        // The padding is reset to zero on every bind.
        view.setPadding(0, 0, 0, 0);

        if (deleteMode) {
            SectionPopupHelper.disablePopupButton(view);
        } else {
            // Outside delete mode the popup button is shown only for downloaded-font sections that
            // are not folded.
            boolean showPopupBtn = (GenericSectionDBUtil.isDownloadedFontSection(item.genericSectionId) && !isFolded);
            SectionPopupHelper.setPopupButton(item.genericSectionId, (String) view.getTag(R.id.separator_name_tag), view, isFolded, showPopupBtn);
        }

        return view;
    }

    /**
     * The long id is boxed for the lookup. The result is true only when an entry exists and its
     * folded flag is set.
     */
    private boolean isFoldedItem(long sectionId) {
        if (genericSectionMap != null) {
            GenericSectionMeta data = genericSectionMap.get(sectionId);
            if (data != null && data.folded) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inflates a new view on every call, ignoring any view that could be reused, and sizes it to
     * the computed list height so the message fills the list.
     */
    private ViewGroup getErrorView(ViewGroup view) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view2 = (ViewGroup) inflater.inflate(R.layout.camera_error_layout, null);

        TextView text = (TextView) view2.findViewById(R.id.error_text);
        text.setText(errorType.messageResId);

        Button refreshBtn = (Button) view2.findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefreshListener.onRefresh(true, false);
            }
        });

        view2.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DecoListHelper.getComputedListHeight(activity)));

        return view2;
    }

    /**
     * Built the same way as the error view, but with the empty-list text and no button.
     */
    private ViewGroup getEmptyView(ViewGroup view) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup view2 = (ViewGroup) inflater.inflate(R.layout.camera_stamp_empty_layout, null);

        TextView emptyTextView = (TextView) view2.findViewById(R.id.empty_text);
        emptyTextView.setText(R.string.text_font_list_empty);

        view2.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DecoListHelper.getComputedListHeight(activity)));

        return view2;
    }

    /**
     * The expired text is set only when the view is inflated. A reused view keeps the text and
     * only has its holder and listeners rebound.
     */
    private View getExpiredView(final int position, ViewGroup view) {
        FontViewHolder fontViewHolder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = (ViewGroup) inflater.inflate(R.layout.camera_stamp_grid_expired_layout, null);

            TextView textView = (TextView) view.findViewById(R.id.expired_text);
            textView.setText(R.string.text_font_list_expired);

            fontViewHolder = new FontViewHolder();
            view.setTag(fontViewHolder);
        } else {
            fontViewHolder = (FontViewHolder) view.getTag();
        }

        fontViewHolder.item = overallList.get(position);
        fontViewHolder.position = position;

        View dividerLine = view.findViewById(R.id.expired_divider_line);
        setExpiredViewDividerLineVisibility(dividerLine, position);

        Button deleteBtn = (Button) view.findViewById(R.id.expired_delete_btn);
        // The click handler reads overallList at click time, using the position captured when this
        // row was bound.
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ListItem item = overallList.get(position);
                DownloadedFont font = item.downloadedFont.downloadedFont;
                deleteFont(font);
            }
        });

        long sectionId = fontViewHolder.item.genericSectionId;

        View fadeOutView = view.findViewById(R.id.expired_fadeout_img);
        fadeOutView.setVisibility(isFoldedItem(sectionId) ? View.VISIBLE : View.GONE);
        fadeOutView.setTag(R.id.section_position_tag, sectionId);

        return view;
    }

    /**
     * Unlike setDividerLineVisibility, the divider is hidden on the last row and shown only when a
     * non-separator row follows.
     */
    private void setExpiredViewDividerLineVisibility(View dividerLine, int position) {
        boolean isDividerShowing = false;

        if (overallList.size() > position + 1) {
            ListItem item = overallList.get(position + 1);
            if (item.type != ListRowType.SEPARATOR) {
                isDividerShowing = true;
            }
        }

        dividerLine.setVisibility(isDividerShowing ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs cancelDownload for the font's id under SimpleProgressAsyncTask, then asks the listener
     * to refresh whatever the result.
     */
    private void deleteFont(final DownloadedFont font) {

        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(activity, new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                DownloadedFontBo downloadedFontBo = new DownloadedFontBoImpl();
                downloadedFontBo.cancelDownload(font.id);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh(false, true);
                }
            }

        });
        task.execute();
    }

    @Override
    public final Object getItem(int position) {
        return overallList.get(position);
    }

    /**
     * The id is just the position, so ids do not stay stable when the list is rebuilt.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    /**
     * The declaration order fixes each constant's ordinal, and getItemViewType returns that
     * ordinal as the view type. Adding a constant also raises getViewTypeCount.
     */
    public enum ListRowType {
        SEPARATOR, DOWNLOADED, DOWNLOADABLE, EXPIRED, EMPTY, ERROR,
    }

    /**
     * downloadedFont is set only for DOWNLOADED and EXPIRED rows, downloadableFont only for
     * DOWNLOADABLE rows, and nClickDocId only for separators. Error and empty rows use section id
     * -1.
     */
    public class ListItem {

        public ListRowType type;
        public long genericSectionId;
        public String sectionTitle;

        public LocaledDownloadedFont downloadedFont;
        public LocaledFont downloadableFont;

        public String nClickDocId;

        public ListItem(ListRowType type, long genericSectionId, String sectionTitle, LocaledDownloadedFont downloadedFont, LocaledFont downloadableFont,
                String nClickId) {
            this.type = type;
            this.genericSectionId = genericSectionId;
            this.sectionTitle = sectionTitle;

            this.downloadedFont = downloadedFont;
            this.downloadableFont = downloadableFont;

            this.nClickDocId = nClickId;
        }
    }

    /**
     * Stored as each row view's tag. Which view fields are filled depends on the row type;
     * separator and expired holders carry only item and position.
     */
    public class FontViewHolder {
        public TextView fontPreviewTextView;
        public TextView fontTextView;
        public ImageView fontPreviewImageView;
        public ImageView[] preloadedImageViews = new ImageView[PRELOAD_SIZE];

        public ListItem item;
        public int position;
    }

    /**
     * First releases the bitmaps in every preload view. Then, for each given edge view whose row
     * is DOWNLOADABLE, it fetches the row beyond that edge into that view's own hidden preload
     * images.
     */
    public void doPreload(View upperView, View lowerView) {
        ImageCacheHelper.releaseBitmapInHashSet(imageViewSetForPreload);

        if (upperView != null) {
            FontViewHolder holder = (FontViewHolder) upperView.getTag();
            if (holder != null && holder.item.type == ListRowType.DOWNLOADABLE) {
                downloadPreloadImages(holder.position, true, holder.preloadedImageViews);
            }
        }

        if (lowerView != null) {
            FontViewHolder holder = (FontViewHolder) lowerView.getTag();
            if (holder != null && holder.item.type == ListRowType.DOWNLOADABLE) {
                downloadPreloadImages(holder.position, false, holder.preloadedImageViews);
            }
        }
    }

    /**
     * The target rows lie just above or just below start; for example, with start 5 the upper pass
     * loads row 4 and the lower pass loads row 6. The loop stops at either end of the list.
     */
    private void downloadPreloadImages(int start, boolean upper, ImageView[] imageViewArray) {
        for (int i = 0; i < PRELOAD_SIZE; i++) {

            int preloadPosition;
            if (upper) {
                preloadPosition = start - i - 1;
            } else {
                preloadPosition = start + i + 1;
            }

            if (preloadPosition < 0 || preloadPosition >= overallList.size()) {
                break;
            }

            ListItem item = overallList.get(preloadPosition);
            // Only downloadable rows with a non-blank thumbnail URL are fetched, and no listener
            // is passed.
            if (isPreloadItem(item)) {
                String thumbUrl = item.downloadableFont.getThumbImageUrl();
                if (!StringUtils.isBlank(thumbUrl)) {
                    imageDownloader.download(thumbUrl, imageViewArray[i]);
                }
            }
        }
    }

    private boolean isPreloadItem(ListItem item) {
        return item != null && item.type == ListRowType.DOWNLOADABLE;
    }
}
