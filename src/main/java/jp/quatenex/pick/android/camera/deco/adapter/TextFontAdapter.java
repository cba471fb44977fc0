/*
 * Feeds a list view of fonts as a flat sequence of rows, in which each section header row is
 * followed by that section's font rows. The constructor builds the sequence either from a font
 * history list or from the helper's My Fonts, user-locale, device-locale and All lists, then
 * measures a preview width for each font row. A section marked folded in the shared section map
 * keeps only its first font row, and that row shows a fade-out image. On the history tab,
 * downloaded fonts flagged for an expiry warning are dropped, which may happen after a background
 * load that rebuilds the list and notifies the view. getView picks a separator or font row layout
 * by row type and reuses recycled views.
 */
package jp.quatenex.pick.android.camera.deco.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.MyFontIntroActivity;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper.FontInfo;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.helper.TextFontHelper;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.deco.util.MyFontIntroOpenChecker;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.FontOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.FontType;
import jp.quatenex.pick.android.camera.resource.model.GenericFont;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.LocaledDownloadedFont;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

/**
 * Rows come only from overallList, so any rebuild of that list must be followed by
 * notifyDataSetChanged for the view to catch up.
 */
public class TextFontAdapter extends BaseAdapter {
    private static final LogObject LOG = new LogObject("njapp");

    public static final String SEPARATOR_SECTION_NAME_HISTORY = "History";
    public static final String SEPARATOR_SECTION_NAME_MY_FONTS = "My Fonts";
    public static final String SEPARATOR_SECTION_NAME_ALL = "All";
    /**
     * Eight spaces placed between the preview text and the font id in every font row.
     */
    public static final String TOLERANCE_SPACE = "        ";
    
    /**
     * getItemViewType uses the ordinal, which equals idx for every constant here, and
     * getViewTypeCount returns the constant count, six.
     */
    public enum FontListRowType {
        NORMAL(0),
        ALL_SEPARATOR(1),
        USER_LOCALE_SEPARATOR(2),
        DEVICE_LOCALE_SEPARATOR(3),
        MY_FONT_SEPARATOR(4),
        HISTORY_SEPARATOR(5)
        ;

        int idx;
        
        FontListRowType(int idx) {
            this.idx = idx;
        }

		/**
		 * True for the five header kinds and false only for NORMAL; setDividerLineVisibility
		 * relies on it to find where a section ends.
		 */
		public boolean isSeparatorType() {
			return idx == ALL_SEPARATOR.idx || idx == USER_LOCALE_SEPARATOR.idx || idx == DEVICE_LOCALE_SEPARATOR.idx || idx == MY_FONT_SEPARATOR.idx|| idx == HISTORY_SEPARATOR.idx;
		}
    }

    /**
     * Stored as the tag of a font row view so a recycled row skips the findViewById lookups;
     * fontListItem is replaced on every bind.
     */
    public class FontViewHolder {
        public TextView fontPreviewTextView;
        public TextView fontTextView;
        public FontListItem fontListItem;
    }
    
    /**
     * Separator rows carry a null fontInfo, and font rows carry the section id and title of their
     * header, so fold checks work from either kind.
     */
    public class FontListItem {
        public FontListRowType type;
        public long sectionId;
        public String sectionTitle;
        public FontInfo fontInfo;
        
        public FontListItem(FontListRowType type, long sectionId, String sectionTitle, FontInfo fontInfo) {
            this.type = type;
            this.sectionId = sectionId;
            this.sectionTitle = sectionTitle;
            this.fontInfo = fontInfo;
        }
    }
    
    /**
     * Public and rebuilt in place with clear and add, so a caller holding this reference always
     * reads the current rows.
     */
    public ArrayList<FontListItem> overallList = new ArrayList<FontListItem>();

    private final Activity activity;
    private final TextTabType tabType;
    private final String previewFontText;
    private final FontListHelper fontListHelper;
    /**
     * Maps a section id to its metadata; may be null, in which case no section counts as folded.
     */
    private final Map<Long, GenericSectionMeta> genericSectionMap;
    /**
     * Preview width in pixels, keyed by the absolute path of the font file. makeFontWidthMap fills
     * it, and setFontViewWidth adds entries on demand.
     */
    private final HashMap<String, Integer> fontWidthMap = new HashMap<String, Integer>();
    private final int screenWidth;
    private final int previewFontPadding;
    
    private final MyFontIntroOpenChecker myFontIntroOpenChecker;
    private final OnLongClickListener longClickListener;
    /**
     * Ids of downloaded fonts to hide from the history list; initExpiredFontList only ever adds to
     * it.
     */
    private final List<Long> expiredFontList = new ArrayList<Long>();
    
    /**
     * Attached only to the My Fonts header while the user has no fonts of their own. It marks the
     * intro as opened before redrawing, so the header switches from the highlighted style to the
     * normal one, then starts the intro activity.
     */
    private final OnClickListener introClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (myFontIntroOpenChecker != null) {
                NStatHelper.sendEvent("cmr_tms", "howtousenotadded");
                myFontIntroOpenChecker.setIntroOpenInfo(true);
                notifyDataSetChanged();
                MyFontIntroActivity.startActivity(activity);
            }
        }
    };

    /**
     * Non-history form: it passes no history list and no long-click listener, so font rows are set
     * not long-clickable.
     */
    public TextFontAdapter(Activity activity, TextTabType tabType, FontListHelper fontListHelper,
            String previewFont, Map<Long, GenericSectionMeta> genericSectionMap) {
        this(activity, tabType, fontListHelper, previewFont, null, genericSectionMap, null);
    }
    
    public TextFontAdapter(Activity activity, TextTabType tabType, FontListHelper fontListHelper,
            String previewFont, ArrayList<GenericFont> history, Map<Long, GenericSectionMeta> genericSectionMap,
            OnLongClickListener longClickListener) {
        this.activity = activity;
        this.tabType = tabType;
        this.fontListHelper = fontListHelper;
        this.previewFontText = previewFont;
        this.genericSectionMap = genericSectionMap;
        this.longClickListener = longClickListener;
        myFontIntroOpenChecker = new MyFontIntroOpenChecker(activity);

        // Screen width caps the preview width; a wider preview is laid out as fill-parent instead.
        final Display display = activity.getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();

        previewFontPadding = activity.getResources().getDimensionPixelSize(R.dimen.text_font_list_left_right_padding);
        
        // The history tab builds its list first with an empty expiry set. initExpiredFontList then
        // rebuilds it once expired ids are known, either at once or after a background load.
        if (tabType == TextTabType.HISTORY) {
            makeHistoryOverallList(history);
            initExpiredFontList(history);
        } else {
            makeOverallList();
        }
        
        // Runs after the first build, so it measures only the rows present then; rows added by a
        // later rebuild are measured when first displayed.
        makeFontWidthMap();
    }

    /**
     * When the overview container already holds data, the filter is applied at once. Otherwise a
     * background task loads it and posts the refresh to the UI thread. If the load fails, both
     * callbacks do nothing and the history stays unfiltered.
     */
    private void initExpiredFontList(final ArrayList<GenericFont> fontHistoryList) {
        final BeanContainer container = BeanContainerImpl.instance();
        final FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);
        final FontOverviewContainer fontContainer = fontBo.getContainer();
        
        if (!fontContainer.isEmpty()) {
            initExpiredFontList(fontContainer);
            makeHistoryOverallList(fontHistoryList);
            notifyDataSetChanged();
        } else {
            final HandyAsyncTaskEx loadFontTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {               
                @Override
                public void onResult(boolean executeSucceed, Exception exception) {
                }
                
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    fontBo.load(new OnLoadListener() {                                
                        @Override
                        public void onException(Exception e) {
                        }
                                
                        @Override
                        public void onDataLoaded() {
                            refreshForExpiredFontLoaded(fontBo, fontHistoryList);
                        }
                    });
                    
                    return true;
                }
            });
            
            loadFontTask.execute();
        }
    }
    
    /**
     * The load callback may arrive off the UI thread, while overallList and notifyDataSetChanged
     * are used by the list view, hence runOnUiThread.
     */
    private void refreshForExpiredFontLoaded(final FontOverviewBo fontBo, final ArrayList<GenericFont> fontHistoryList) {
        activity.runOnUiThread(new Runnable() {             
            @Override
            public void run() {
                final FontOverviewContainer fontContainer = fontBo.getContainer();
                initExpiredFontList(fontContainer);
                makeHistoryOverallList(fontHistoryList);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Collects the id of every font in downloadedListWithEngLang whose expire warning should be
     * shown.
     */
    private void initExpiredFontList(final FontOverviewContainer fontContainer) {
        for (LocaledDownloadedFont font : fontContainer.downloadedListWithEngLang) {
            if (font.needToShowExpireWarnning()) {
                expiredFontList.add(font.getId());
            }
        }
    }

    /**
     * The order of these calls sets the section order on screen: My Fonts, then the locale
     * sections, then All.
     */
    public void makeOverallList() {
        overallList.clear();

        addMyFont();
        addLocaleFont();
        addAllFont();
    }

    /**
     * 199 is the fixed My Fonts section id, which getSeparatorView also checks for edit mode. The
     * header is added even when the user has no fonts, so the intro button still has a row.
     */
    private void addMyFont() {
        final ArrayList<FontListHelper.FontInfo> myFontInfoList = fontListHelper.getMyFontList();
        final long sectionId = 199L;
        final String sectionName = SEPARATOR_SECTION_NAME_MY_FONTS;
        
        overallList.add(new FontListItem(FontListRowType.MY_FONT_SEPARATOR, sectionId, sectionName, null)); // separator
        if (!myFontInfoList.isEmpty()) {
            for(FontInfo fontInfo : myFontInfoList) {
                overallList.add(new FontListItem(FontListRowType.NORMAL, sectionId, sectionName, fontInfo));
                
                // Checked after the add, so a folded section keeps exactly one font row; for
                // example, five fonts in a folded section give the header plus one row.
                if (isFoldedItem(sectionId)) {
                    break;
                }
            }
        }
    }

    /**
     * A locale section appears only when it has fonts. The user-locale section takes its id and
     * title from getLocale(), and the device-locale section takes them from getDefaultLocale().
     */
    private void addLocaleFont() {
        final BasicPreference preference = BasicPreferenceAsyncImpl.instance();

        {
            final ArrayList<FontListHelper.FontInfo> userLocaleFontList = fontListHelper.getUserLocaleFontList();
            
            if (!userLocaleFontList.isEmpty()) {
                long sectionId = preference.getLocale().sectionId;
                String sectionName = preference.getLocale().sectionName;
                overallList.add(new FontListItem(FontListRowType.USER_LOCALE_SEPARATOR, sectionId, sectionName, null)); // separator
                
                for(FontInfo fontInfo : userLocaleFontList) {
                    overallList.add(new FontListItem(FontListRowType.NORMAL, sectionId, sectionName, fontInfo));
                    
                    if (isFoldedItem(sectionId)) {
                        break;
                    }
                }
            }
        }

        {
            final ArrayList<FontListHelper.FontInfo> deviceLocaleFontList = fontListHelper.getDeviceLocaleFontList();
            if (!deviceLocaleFontList.isEmpty()) {
                long sectionId = preference.getDefaultLocale().sectionId;
                String sectionName = preference.getDefaultLocale().sectionName;
                overallList.add(new FontListItem(FontListRowType.DEVICE_LOCALE_SEPARATOR, sectionId, sectionName, null)); // separator
                
                for(FontInfo fontInfo : deviceLocaleFontList) {
                    overallList.add(new FontListItem(FontListRowType.NORMAL, sectionId, sectionName, fontInfo));
                    
                    if (isFoldedItem(sectionId)) {
                        break;
                    }
                }
            }
        }
    }

    private void addAllFont() {
        final ArrayList<FontListHelper.FontInfo> allFontList = fontListHelper.getAllFontList();
        // 102 is the fixed id of the All section, which is left out entirely when there are no
        // fonts.
        long sectionId = 102L;
        String sectionName = SEPARATOR_SECTION_NAME_ALL;
        
        if (!allFontList.isEmpty()) {
            overallList.add(new FontListItem(FontListRowType.ALL_SEPARATOR, sectionId, sectionName, null)); // separator
            
            for(FontInfo fontInfo : allFontList) {
                overallList.add(new FontListItem(FontListRowType.NORMAL, sectionId, sectionName, fontInfo));
                
                if (isFoldedItem(sectionId)) {
                    break;
                }
            }
        }
    }

    /**
     * A null history leaves the list empty. An empty history gives no header either, so the tab
     * shows no rows.
     */
    public void makeHistoryOverallList(ArrayList<GenericFont> fontHistoryList) {
        overallList.clear();
        
        if (fontHistoryList == null) {
            return;
        }
        
        if (!fontHistoryList.isEmpty()) {
            long sectionId = 100L;
            String sectionName = SEPARATOR_SECTION_NAME_HISTORY;
            overallList.add(new FontListItem(FontListRowType.HISTORY_SEPARATOR, sectionId, sectionName, null)); // separator
        }
        
        // A downloaded font gets its info built from the history entry and is skipped when
        // expired. Other kinds are looked up in the helper and dropped when not found.
        for(GenericFont f : fontHistoryList) {
            if (f.fontType == FontType.DOWNLOADED) {
                if (expiredFontList.contains(f.getFontId())) {
                    // continue bypasses the fold check below, so a folded history moves past
                    // expired entries; for example, an expired entry followed by a valid one
                    // yields the valid one.
                    continue;
                }
                
                FontInfo fontInfo = fontListHelper.makeHistoryFontInfo(f);
                overallList.add(new FontListItem(FontListRowType.NORMAL, 100L,
                        SEPARATOR_SECTION_NAME_HISTORY, fontInfo));
            } else {
                FontInfo fontInfo = fontListHelper.findByGenericFont(f);
                if (fontInfo != null) {
                    overallList.add(new FontListItem(FontListRowType.NORMAL, 100L,
                            SEPARATOR_SECTION_NAME_HISTORY, fontInfo));
                }
            }
            
            // A folded history returns after the first non-expired entry, even when that entry was
            // not found and added no row.
            if (isFoldedItem(100L)) {
                return;
            }
        }
    }

    /**
     * One Paint, set to the preview text size, is reused for every row.
     */
    private void makeFontWidthMap() {
        int textSize = activity.getResources().getDimensionPixelSize(R.dimen.text_font_list_preview_text_size);
        
        final Paint paint = new Paint();
        paint.setTextSize(textSize);

        for(FontListItem listItem : overallList) {
            if (listItem.fontInfo == null) {
                continue;
            }
            
            final GenericFont font = listItem.fontInfo.genericFont;
            final File filePath = font.getFontPath();
            final String absoluteFilePath = filePath.getAbsolutePath();

            try {
                // If creation fails, the paint keeps whatever typeface it held before, and a width
                // is still measured and stored.
                Typeface tf = Typeface.createFromFile(filePath);
                paint.setTypeface(tf);
            } catch (Exception e) {
                LOG.error("makeFontWidthMap:typeface can not be made! : filePath = " + absoluteFilePath);
            }
            
            // Passes twice the side padding, one for each side of the preview text.
            final int width = TextFontHelper.getFontWidthWithToleranceSpace(paint, previewFontText, previewFontPadding * 2);
            fontWidthMap.put(absoluteFilePath, width);
        }   
    }

    /**
     * No row is selectable through the list itself; input goes to the header click listener and
     * the long-click listener on font rows.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }
    
    @Override
    public int getViewTypeCount() {
        return FontListRowType.values().length;
    }

    @Override
    public final int getCount() {
        return overallList.size();
    }
    
    @Override
    public int getItemViewType(int position) {
        // The ordinal keeps the row kinds apart, so ListView reuses a recycled view only for a row
        // of the same kind.
        final FontListItem listItem = overallList.get(position);
        return listItem.type.ordinal();
    }

    @Override
    public final Object getItem(int position) {
        return overallList.get(position);
    }

    /**
     * The position serves as the id, so ids do not stay with a font across rebuilds.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewGroup v = (ViewGroup) convertView;

        final FontListItem listItem = overallList.get(position);
        
        // All five header kinds share one separator layout; only NORMAL rows get the font row
        // layout.
        switch(listItem.type) {
            case ALL_SEPARATOR: //continue
            case USER_LOCALE_SEPARATOR: //continue
            case DEVICE_LOCALE_SEPARATOR: //continue
            case MY_FONT_SEPARATOR: //continue
            case HISTORY_SEPARATOR:
                v = getSeparatorView(position, v);
                break;
                
            default:
                v = getFontView(position, v);
                break;
        }
        
        return v;
    }

    private ViewGroup getFontView(int position, ViewGroup convertView) {
        final FontViewHolder fontViewHolder;
        ViewGroup v;
        
        // A convert view without a tag has no holder, so a fresh row is inflated instead.
        if (convertView != null && convertView.getTag() != null) {
            v = convertView;
            fontViewHolder = (FontViewHolder) v.getTag();
        } else {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = (ViewGroup) vi.inflate(R.layout.camera_font_item_layout, null);
            
            fontViewHolder = new FontViewHolder();
            fontViewHolder.fontPreviewTextView = (TextView) v.findViewById(R.id.font_item_preview_text);
            fontViewHolder.fontTextView = (TextView) v.findViewById(R.id.font_item_text);
            
            v.setTag(fontViewHolder);
        }
        
        FontListItem listItem = overallList.get(position);

        final FontInfo fontInfo = listItem.fontInfo;
        
        //구분선 처리
        setDividerLineVisibility(position, v);
        
        final View fadeoutView = v.findViewById(R.id.font_item_fadeout_img);
        // The fade-out image shows on the single remaining row of a folded section and carries the
        // section id as a tag.
        int state = isFoldedItem(listItem.sectionId) ? View.VISIBLE : View.GONE;
        fadeoutView.setVisibility(state);
        fadeoutView.setTag(R.id.section_position_tag, listItem.sectionId);
        
        fontViewHolder.fontListItem = listItem;

        final GenericFont font = fontInfo.genericFont;
        fontViewHolder.fontPreviewTextView.setText(previewFontText + TOLERANCE_SPACE + font.fontId); //허용오차 공간을 주기위한 처리
        fontViewHolder.fontTextView.setText(font.fontName);
        
        // Long-click state is set again on every bind because the row view may be recycled from
        // another position.
        final View parentLayout = v.findViewById(R.id.font_item_parent_layout);
        setLongClickable(parentLayout);

        final File filePath = font.getFontPath();
        final String absoluteFilePath = filePath.getAbsolutePath();
        
        // If loading fails, the preview keeps the typeface the recycled view already had.
        try {
            Typeface tf = Typeface.createFromFile(absoluteFilePath);
            fontViewHolder.fontPreviewTextView.setTypeface(tf);
        } catch (Exception e) {
            LOG.error("typeface can not be made! : filePath = " + absoluteFilePath);
        }
        
        setFontViewWidth(fontViewHolder, absoluteFilePath);
        
        return v;
    }

    /**
     * Passing a null listener here also clears a listener left on a recycled view.
     */
    private void setLongClickable(final View parentLayout) {
        if (longClickListener != null) {
            parentLayout.setLongClickable(true);
        } else {
            parentLayout.setLongClickable(false);
        }
        
        parentLayout.setOnLongClickListener(longClickListener);
    }

    /**
     * The divider under a font row is hidden when the next row is a header. On the last row there
     * is no next row, so the divider shows.
     */
    private void setDividerLineVisibility(int position, ViewGroup v) {
        boolean show = true;
        
        if (getCount() > position + 1) {
            final FontListItem nextListItem = overallList.get(position + 1);
            if (nextListItem.type.isSeparatorType()) {
                show = false;
            }
        }
        
        final View dividerView = v.findViewById(R.id.font_item_divider_line);
        dividerView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A missing or zero cached width is measured now with the text view's own paint, which carries
     * the typeface just set if it loaded, and the result is cached.
     */
    private void setFontViewWidth(FontViewHolder fontViewHolder, String absoluteFilePath) {
        Integer existWidth = fontWidthMap.get(absoluteFilePath);
        int width = existWidth != null ? existWidth : 0;
        
        if (width <= 0) {
            final Paint paint = fontViewHolder.fontPreviewTextView.getPaint();
            width = TextFontHelper.getFontWidthWithToleranceSpace(paint, previewFontText, previewFontPadding * 2);
            fontWidthMap.put(absoluteFilePath, width);
        }
        
        // Setting Layout Params
        android.widget.LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) fontViewHolder.fontPreviewTextView.getLayoutParams();
        // For example, on a 1080-pixel screen a width of 900 stays 900, while 1200 becomes
        // fill-parent.
        lp.width = width < screenWidth ? width : LinearLayout.LayoutParams.FILL_PARENT;
        fontViewHolder.fontPreviewTextView.setLayoutParams(lp);
    }

    /**
     * A recycled separator view is reused as is, so title, tags, listener, style and images are
     * all set again below.
     */
    private ViewGroup getSeparatorView(int position, ViewGroup convertView) {
        ViewGroup v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = (ViewGroup) vi.inflate(R.layout.camera_grid_separator, null);
        }
        
        FontListItem listItem = overallList.get(position);
        
        TextView title = (TextView) v.findViewById(R.id.separator_title_text);
        title.setText(listItem.sectionTitle);

        // The plain tag holds the section id as a boxed Long and the named tag holds the title;
        // both are passed to the popup button below.
        v.setTag(listItem.sectionId);
        v.setTag(R.id.separator_name_tag, listItem.sectionTitle);
        
        ArrayList<FontInfo> myFontList = fontListHelper.getMyFontList();
        // The intro button appears only on the My Fonts header while the user's font list is
        // empty. It stays highlighted until the intro has been opened once.
        boolean needShowIntroBtn = listItem.type == FontListRowType.MY_FONT_SEPARATOR && myFontList.isEmpty();
        v.setOnClickListener(needShowIntroBtn ? introClickListener : null);
        boolean isColorBg = needShowIntroBtn && !myFontIntroOpenChecker.isIntroOpened(); 
        
        View bg = v.findViewById(R.id.separator_bg);
        ImageView introBtn = (ImageView) v.findViewById(R.id.separator_popup_intro_open_btn);
        if (isColorBg) {
            title.setTextAppearance(v.getContext(), R.style.gridSeparatorTextHighlight);
            bg.setBackgroundResource(R.drawable.camera_list_section_banner);
            
            introBtn.setImageResource(R.drawable.camera_selector_list_popup_intro_not_opened_btn);
        } else {
            title.setTextAppearance(v.getContext(), R.style.gridSeparatorTextNormal);
            bg.setBackgroundResource(R.drawable.camera_list_section);
            
            introBtn.setImageResource(R.drawable.camera_selector_list_popup_intro_opened_btn);
        }
        
        boolean folded = isFoldedItem(listItem.sectionId);
        
        v.setPadding(0, 0, 0, 0);
        // Edit mode applies only to an unfolded My Fonts section or an unfolded section on the
        // history tab, and never while the intro button shows.
        final boolean isEditMode = !needShowIntroBtn && !folded && (listItem.sectionId == 199L || tabType == TextTabType.HISTORY);
        SectionPopupHelper.setPopupButton(v.getTag(), (String) v.getTag(R.id.separator_name_tag), v, folded, true, isEditMode, needShowIntroBtn);
        
        return v;
    }

    /**
     * A missing map and a missing entry both count as unfolded.
     */
    private boolean isFoldedItem(long sectionId) {
        if (genericSectionMap != null) {
            final GenericSectionMeta sectionMeta = genericSectionMap.get(sectionId);
            return sectionMeta != null && sectionMeta.folded;
        } else {
            return false;
        }
    }
}
