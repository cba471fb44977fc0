/*
 * Shows the available fonts as a sectioned list previewing the user's own text, and returns a text
 * image rendered in the tapped font to the calling activity. onCreate reads the text settings from
 * the Intent, and initFontList then loads and categorizes fonts before initGenericSection loads
 * the section fold states and builds the adapter. Selecting a font renders a bitmap, caches it
 * with a TextHistory, records font history and only then finishes with RESULT_OK. Section
 * fold/unfold clicks update the shared genericSectionMap and genericSectionDBUtil, then rebuild
 * the adapter. Scroll position is kept in the TextTabType.FONT enum constant, so it carries over
 * to the next instance.
 */
package jp.quatenex.pick.android.camera.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.GenericSectionDBUtil;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.deco.adapter.TextFontAdapter;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.helper.FontListHelper;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.SectionPopupHelper;
import jp.quatenex.pick.android.camera.deco.helper.TextImageHelper;
import jp.quatenex.pick.android.camera.deco.model.SectionPopupModel;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.model.TextTabType;
import jp.quatenex.pick.android.camera.resource.model.FontType;
import jp.quatenex.pick.android.camera.resource.model.GenericFont;
import jp.quatenex.pick.android.camera.resource.model.GenericSectionMeta;
import jp.quatenex.pick.android.camera.resource.model.TextHistory;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.DatabaseAsyncTask;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextFontActivity extends BaseActivity implements NStatModeAware {

    private FontListHelper fontListHelper;
    private ListView listView;
    /**
     * Margin and original pixel size come from the Intent and are passed unchanged to
     * makeTextBitmap for every render.
     */
    private Rect margin;
    private int originImgPixelSize;
    private GenericSectionDBUtil genericSectionDBUtil;
    /**
     * Filled only after genericSectionDBUtil finishes loading, so fold/unfold handlers must not
     * run before initGenericSection's callback.
     */
    private Map<Long, GenericSectionMeta> genericSectionMap;
    private TextFontAdapter adapter;
    private SectionPopupHelper popupHelper;
    private TextImageHelper textImageHelper;
    private TextInfo textInfo;
    /**
     * Passed on to saveToCache so the cache step knows whether the text came straight from the
     * input screen.
     */
    private boolean fromTextInputActivity = false;
    
    private boolean isBeautyMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fontListHelper = new FontListHelper(this);
        textImageHelper = new TextImageHelper(this);

        textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");
        fromTextInputActivity = getIntent().getBooleanExtra("fromTextInputActivity", false);
        // Unlike textInfo, these extras are read without null checks; a missing
        // originalImgPixelSize becomes 0.
        margin = (Rect) getIntent().getParcelableExtra("editTextMargin");
        originImgPixelSize = getIntent().getIntExtra("originalImgPixelSize",0);
        isBeautyMode = getIntent().getBooleanExtra("isBeautyMode", false);

        setContentView(R.layout.camera_text_font_layout);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The adapter is set only after the asynchronous font and section loads. Skipping the save
        // until then keeps an unloaded list from overwriting the stored scroll position with the
        // top.
        if (listView.getAdapter() != null) {
            savePosition();
        }

        // Dismissed on every pause, so an open section popup never outlives the screen.
        popupHelper.dismissPopup();
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.font_list);
        listView.setSelector(R.drawable.camera_empty_selector);
        // A missing gridHeight gives -1, the same value as MATCH_PARENT for layout params.
        int gridHeight = getIntent().getIntExtra("gridHeight", -1);
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, gridHeight));
        popupHelper = new SectionPopupHelper(this, listView);
        initFontList();
    }

    public void onClickFontItem(View v) {
        // The clicked view sits inside a row whose tag is the FontViewHolder. Each null link in
        // holder → item → fontInfo ends the click without doing anything.
        TextFontAdapter.FontViewHolder holder = (TextFontAdapter.FontViewHolder) ((View) v.getParent()).getTag();
        if (holder == null) {
            return;
        }

        TextFontAdapter.FontListItem item = holder.fontListItem;
        if (item == null) {
            return;
        }

        FontListHelper.FontInfo fontInfo = item.fontInfo;
        if (fontInfo == null) {
            return;
        }

        GenericFont genericFont = fontInfo.genericFont;
        // User-added fonts are logged under area "cmr_mft". Other types go through the
        // font-selected helper, which also uses the file name.
        if (genericFont.fontType == FontType.USER) {
            FontListHelper.sendOnNStatEvent(getNStatMode(), "cmr_mft", "select", genericFont.getFontFileName());
        } else {
            FontListHelper.sendOnFontSelectedNStatEvent(getNStatMode(), genericFont.getFontFileName());
        }
        
        onSelectFont(fontInfo);
    }

    private void initFontList() {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                // categorizeFont runs only if init succeeded. A failure of either gives false and
                // leads to the error dialog.
                return fontListHelper.init() ? fontListHelper.categorizeFont() : false;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                if (!result) {
                    CustomAlertDialog.show(TextFontActivity.this, R.string.failed_to_load_font_resource_file,
                            R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // After a load failure the screen cancels and closes when the
                                    // dialog's button is pressed, rather than showing an empty
                                    // list.
                                    setActivityResult(RESULT_CANCELED, null);
                                    TextFontActivity.this.finish();
                                }
                            }, null);
                } else {
                    initGenericSection();
                }
            }
        });
        task.execute();
    }

    private void initGenericSection() {
        genericSectionDBUtil = new GenericSectionDBUtil();
        genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {
            @Override
            public void onDataLoaded() {
                genericSectionMap = genericSectionDBUtil.getMap();

                // The preview joins every input line with a trailing space and turns embedded
                // newlines into spaces, e.g. ["ab", "c\nd"] → "ab c d ".
                ArrayList<String> inputTextList = textInfo.textList;

                StringBuilder sb = new StringBuilder();
                for (String str : inputTextList) {
                    sb.append(str);
                    sb.append(" ");
                }

                String previewFontText = sb.toString().replaceAll("\n", " ");

                adapter = new TextFontAdapter(TextFontActivity.this, TextTabType.FONT, fontListHelper,
                        previewFontText, genericSectionMap);
                listView.setAdapter(adapter);

                // Restores the scroll position saved by savePosition only if that row still
                // exists. For example, a saved index of 40 is ignored when the list now has 30
                // rows.
                if(TextTabType.FONT.gridIndex < adapter.getCount()) {
                    listView.setSelectionFromTop(TextTabType.FONT.gridIndex, TextTabType.FONT.gridYPosition);
                }
            }
        });
    }

    private void savePosition() {
        TextTabType.FONT.gridIndex = listView.getFirstVisiblePosition();

        // With no visible rows the child is null, and the previous Y offset is left as it was.
        View firstView = listView.getChildAt(0);
        if (firstView != null) {
            TextTabType.FONT.gridYPosition = firstView.getTop();
        }
    }

    private void onSelectFont(final FontListHelper.FontInfo fontInfo) {
        GenericFont genericFont = fontInfo.genericFont;
        String fontFilePath = genericFont.getFontPath().getAbsolutePath();

        // Everything but the font path is copied from the current text, and the picker type is
        // fixed to FILL_PALETTE.
        final TextInfo newTextInfo = new TextInfo(textInfo.textList, 
                                                fontFilePath, 
                                                textInfo.textSize, 
                                                textInfo.textColor, 
                                                textInfo.textStrokeWidth, 
                                                textInfo.textOutlineWidth, 
                                                textInfo.textOutlineColor, 
                                                TextColorController.ColorPickerType.FILL_PALETTE);

        // If choosing this font leaves the text unchanged, no image is rendered. The activity
        // cancels with an empty Intent.
        if (newTextInfo.equals(textInfo)) {
            setActivityResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        final TextImageHelper.DisplayScaleBitmap displayScaleBitmap = textImageHelper.makeTextBitmap(newTextInfo, margin,originImgPixelSize);
        final float displayScale = displayScaleBitmap.displayScale;
        final SafeBitmap safeBitmap = displayScaleBitmap.safeBitamp;

        // A render that yields no bitmap shows a temporary error toast and keeps the screen open
        // so another font can be tried.
        if(safeBitmap.getBitmap() == null){
            CustomToastHelper.showExceptionTemporalError();
            return;
        }

        // The result Intent is built now but delivered only if the cache save below succeeds.
        final Intent intent = 
                textImageHelper.getNewIntent(safeBitmap.uri, 
                                            displayScale, 
                                            safeBitmap.getWidth(), 
                                            safeBitmap.getHeight(), 
                                            newTextInfo, 
                                            TextTabType.FONT);

        TextHistory textHistory = new TextHistory(safeBitmap.uri, 
                                            textInfo.textList, 
                                            genericFont.fontId, 
                                            genericFont.fontType, 
                                            genericFont.fontFormat, 
                                            displayScale);


        // caching bitmap and history
        textImageHelper.saveToCache(safeBitmap, textHistory, displayScale, fromTextInputActivity, new MyStampHelper.OnMyStampSaveCompletedListener() {
            @Override
            public void onSaveCompleted(boolean result) {
                // A failed save leaves the screen open with a toast. The font history is written
                // and RESULT_OK returned only on success.
                if(!result){
                    CustomToastHelper.showExceptionTemporalError();
                    return;
                }

                saveFontHistory(fontInfo);

                setActivityResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private void setActivityResult(int resultCode, Intent intent) {
        // When this activity is embedded in a parent activity, the result has to be set on the
        // parent for the caller to receive it.
        if (getParent() == null) {
            setResult(resultCode, intent);
        } else {
            getParent().setResult(resultCode, intent);
        }
    }

    private void saveFontHistory(final FontListHelper.FontInfo fontInfo) {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                BeanContainer container = BeanContainerImpl.instance();
                DBContainer cameraDB = container.getBean(DBContainer.class);

                String fontFile = fontInfo.genericFont.getFontFileName();
                // Every history entry sharing this font's name group is removed first, using this
                // font's type, format and id with each listed name. After that, one entry is added
                // through addAndDeleteIfMaxExceeded.
                ArrayList<String> fontNameList = fontListHelper.getSameFontNameList(fontFile);

                for (String fontName : fontNameList) {
                    cameraDB.fontHistoryDao.delete(new GenericFont(fontInfo.genericFont.fontType, 
                                                                fontInfo.genericFont.fontFormat, 
                                                                fontInfo.genericFont.fontId, 
                                                                fontName));
                }

                cameraDB.fontHistoryDao.addAndDeleteIfMaxExceeded(fontInfo.genericFont);
                return true;
            }

            @Override
            protected void onSucceeded() {
            }
        };

        // The caller finishes right after this, and nothing waits on the outcome; onSucceeded is
        // empty.
        dbTask.execute();
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(getNStatMode(), "cmr_tms", "backbutton");

        Intent intent = new Intent();
        // The extra tells the caller which tab the user backed out of, even though the result is a
        // cancel.
        intent.putExtra("textTabType", TextTabType.FONT);
        setActivityResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    /**
     * Records the first visible row and offset before unfolding, so the refresh can keep the list
     * from jumping.
     */
    public void onClickFadeOutBtn(View v) {

        popupHelper.setFirstVisibleViewAndPosition();
        onClickPopupUnFoldBtn(v);
    }

    public void onClickPopupBtn(View v) {
        View parent = (View) v.getParent();
        // The row's parent must carry the section id as a Long tag.
        long sectionId = (Long) parent.getTag();
        popupHelper.showPopup(v, SectionPopupModel.makeSectionPopupTypes(getIntroSection(sectionId)));
    }

    private SectionPopupModel getIntroSection(long sectionId) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPopupIntroBtn(v);
            }
        };

        // Only section 199 gets an INTRO popup entry; every other section passes null to
        // makeSectionPopupTypes.
        return (sectionId == (long) 199) ? new SectionPopupModel(SectionPopupModel.SectionPopupType.INTRO, onClickListener) : null;
    }

    public void onClickPopupDismissBtn(View v) {
        popupHelper.dismissPopup();
    }

    public void onClickPopupFoldUnFoldBtn(View v) {
        View sectionView = (View) v.getParent();

        // Must come before the fold branch, because onClickPopupFoldBtn reads its section id from
        // this separator view.
        popupHelper.setSeparatorView(sectionView);

        // A selected button marks a section that is currently folded, so the click unfolds it;
        // otherwise it folds.
        if (v.isSelected()) {
            onClickPopupUnFoldBtn(v);
        } else {
            onClickPopupFoldBtn(v);
        }
    }

    public void onClickPopupUnFoldBtn(View v) {

        Object obj = v.getTag(R.id.separator_name_tag);
        if (obj != null) {
            String nStatDocId = (String) obj;
            NStatHelper.sendEvent(getNStatMode(), "cmr_fms", "openselect", nStatDocId);
        }

        // Unfold takes the id from the button's section_position_tag, while fold takes it from the
        // separator view's plain tag.
        long sectionId = (Long) v.getTag(R.id.section_position_tag);

        // Writes false for this section to both the map the adapter reads and the database, then
        // rebuilds the rows so the section's fonts reappear.
        genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
        genericSectionDBUtil.update(sectionId, false);

        popupHelper.refreshListView(adapter);
        adapter.makeOverallList();
        adapter.notifyDataSetChanged();
    }

    public void onClickPopupFoldBtn(View v) {
        View seperatorView = popupHelper.getSeparatorView();
        Object obj = seperatorView.getTag(R.id.separator_name_tag);
        if (obj != null) {
            String nStatName = (String) obj;
            NStatHelper.sendEvent(getNStatMode(), "cmr_fms", "closeselect", nStatName);
        }
        long sectionId = (Long) popupHelper.getSeparatorView().getTag();

        // The same as unfold with the flag set to true. The adapter is rebuilt after
        // popupHelper.refreshListView so the list reflects the new fold state.
        genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, true));
        genericSectionDBUtil.update(sectionId, true);

        popupHelper.refreshListView(adapter);
        adapter.makeOverallList();
        adapter.notifyDataSetChanged();
    }

    public void onClickPopupIntroBtn(View v) {
        ArrayList<FontListHelper.FontInfo> myFontList = fontListHelper.getMyFontList();
        // The event label depends on whether the user has added any fonts of their own yet.
        NStatHelper.sendEvent(getNStatMode(), "cmr_tms", myFontList.isEmpty() ? "howtousenotadded" : "howtouseadded");
        MyFontIntroActivity.startActivity(this);
    }

    @Override
    public NStatHelper.NStatMode getNStatMode() {
        return isBeautyMode?NStatHelper.NStatMode.BEAUTY:NStatHelper.NStatMode.NONE;
    }
}
