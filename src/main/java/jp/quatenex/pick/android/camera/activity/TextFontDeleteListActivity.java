/*
 * Lists the downloaded fonts of one section and lets the user delete them one at a time after
 * confirming a dialog. startActivity packs the section id, font list, text and beauty flag into
 * the Intent, and the activity class comes from the current ProcessPolicyStrategy. Each deletion
 * removes the font from fontList and rebuilds the adapter rows. On back, the activity returns
 * RESULT_OK if at least one font was deleted and RESULT_CANCELED otherwise, with no data Intent.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.pick.android.camera.deco.adapter.TextDownloadFontAdapter;
import jp.quatenex.pick.android.camera.deco.model.ErrorType;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBo;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBoImpl;
import jp.quatenex.pick.android.camera.resource.model.LocaledDownloadedFont;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class TextFontDeleteListActivity extends BaseActivity implements NStatModeAware {

    public static final String AREA_CODE_FTE = "cmr_fte";
    private TextDownloadFontAdapter adapter;
    private ListView listView;
    /**
     * Set by any completed deletion and never reset, so a single deletion makes the back result
     * RESULT_OK.
     */
    private boolean fontDeleted = false;
    /**
     * The list received through the Intent; the only list deleteFont edits and the adapter is
     * rebuilt from.
     */
    private List<LocaledDownloadedFont> fontList;
    private long genericSectionId;

    private static final String PARAM_GENERIC_SECTION_ID = "paramGenericSectionId";
    private static final String PARAM_DOWNLOADED_FONT_LIST = "paramDownloadedFontList";
    private static final String PARAM_TEXT_INFO = "paramTextInfo";
    private static final String PARAM_IS_BEAUTY_MODE = "isBeautyMode";
    
    private TextInfo textInfo;
    
    private boolean isBeautyMode = false;

    public static void startActivity(Activity activity, long genericSectionId, ArrayList<LocaledDownloadedFont> downloadedFontList, TextInfo textInfo, boolean isBeautyMode){
        ProcessPolicyStrategy processPolicyStrategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
        // The concrete activity class comes from the strategy holder, so a process policy can swap
        // in its own subclass.
        Intent myFontDeleteListActivity = new Intent(activity, processPolicyStrategy.getTextActivityStrategy().getTextFontDeleteListActivityClass());
        myFontDeleteListActivity.putExtra(PARAM_GENERIC_SECTION_ID, genericSectionId);
        myFontDeleteListActivity.putExtra(PARAM_DOWNLOADED_FONT_LIST, downloadedFontList);
        myFontDeleteListActivity.putExtra(PARAM_TEXT_INFO, textInfo);
        myFontDeleteListActivity.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
        // The caller receives this activity's result through request code
        // TextFontDownloadListActivity.REQ_CODE_EDIT_FONT_LIST.
        activity.startActivityForResult(myFontDeleteListActivity, TextFontDownloadListActivity.REQ_CODE_EDIT_FONT_LIST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // With no section id in the Intent, 302 is used.
        genericSectionId = intent.getLongExtra(PARAM_GENERIC_SECTION_ID, 302L);
        fontList = (List<LocaledDownloadedFont>) intent.getSerializableExtra(PARAM_DOWNLOADED_FONT_LIST);
        textInfo = (TextInfo) getIntent().getSerializableExtra(PARAM_TEXT_INFO);
        isBeautyMode = getIntent().getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);        
        
        setContentView(R.layout.camera_text_font_delete_layout);
        initView();
        initAdapter();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        CommonTitleHelper.initTitleLayout(this, listView);
    }

    @Override
    public void onBackPressed() {
        
        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_FTE, "back");

        // The adapter is created in onCreate. The result carries only a code and no data, so the
        // caller learns only whether anything was deleted.
        if (adapter != null) {
            int resultCode = fontDeleted ? RESULT_OK : RESULT_CANCELED;
            if (getParent() == null) {
                setResult(resultCode);
            } else {
                getParent().setResult(resultCode);
            }
            super.onBackPressed();
        }
    }

    private void initView() {
        TextView titleText = (TextView) findViewById(R.id.deco_title_text);
        titleText.setText(R.string.text_font_delete_list_title);

        listView = (ListView) findViewById(R.id.font_list);
        listView.setSelector(R.drawable.camera_empty_selector);
        // A missing gridHeight gives -1, the MATCH_PARENT value, so the list fills its parent.
        int gridHeight = getIntent().getIntExtra("gridHeight", -1);
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, gridHeight));
    }

    /**
     * Font rows cannot be selected on this screen; only the delete button acts.
     */
    public void onClickFontItem(View v) {
        // no-op
    }

    public void onClickDeleteBtn(View v) {
        
        DialogInterface.OnClickListener onClickListener = null;
        // The holder is the tag of the delete button's parent row; without one, the click is
        // ignored and no dialog appears.
        final TextDownloadFontAdapter.FontViewHolder holder = (TextDownloadFontAdapter.FontViewHolder) ((View) v.getParent()).getTag();
            
        if (holder != null) {
            
            onClickListener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Only the positive button deletes; any other button is logged as a cancel.
                    if (which == DialogInterface.BUTTON_POSITIVE) {

                        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_FTE, "ok");

                        TextFontDeleteListActivity.this.deleteFont(holder.item.downloadedFont);

                    } else {

                        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_FTE, "cancel");
                    }
                }
            };

            // The "delete" event is logged when the dialog opens, before the user answers it.
            NStatHelper.sendEvent(getNStatMode(), AREA_CODE_FTE, "delete");

            CustomAlertDialog.show(this, 
                                R.string.text_font_delete_list_popup, 
                                R.string.alert_text_font_delete_list_popup_positive, 
                                R.string.alert_common_cancel, onClickListener, null);
        }
    }

    private void initAdapter() {
        // The adapter is built for delete display only, with nulls and ErrorType.NONE. Its rows
        // come solely from makeOverallListForDelete.
        adapter = new TextDownloadFontAdapter(this, null, getPreviewFontText(), null, ErrorType.NONE, null);
        adapter.makeOverallListForDelete(fontList, genericSectionId);
        listView.setAdapter(adapter);
    }

    /**
     * Joins every input line with a trailing space and replaces newlines with spaces, e.g. ["Hi",
     * "a\nb"] → "Hi a b ".
     */
    private String getPreviewFontText() {
        ArrayList<String> inputTextList = textInfo.textList;

        StringBuilder sb = new StringBuilder();
        for (String str : inputTextList) {
            sb.append(str);
            sb.append(" ");
        }
        return sb.toString().replaceAll("\n", " ");
    }

    private void deleteFont(final LocaledDownloadedFont font) {

        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                
                DownloadedFontBo downloadedFontBo = new DownloadedFontBoImpl();
                // The font is deleted through cancelDownload with the font's id.
                downloadedFontBo.cancelDownload(font.getId());
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // The font is removed from fontList by equals, and the rows are rebuilt from the
                // shortened list. This keeps the screen and the back result in step with the
                // deletions.
                fontDeleted = true;
                fontList.remove(font);
                adapter.makeOverallListForDelete(fontList, genericSectionId);
                adapter.notifyDataSetChanged();
            }
        });

        task.execute();
    }

    @Override
    public NStatHelper.NStatMode getNStatMode() {
        // Beauty mode comes from the Intent flag set by startActivity; otherwise events are sent
        // in NONE mode.
        return isBeautyMode?NStatHelper.NStatMode.BEAUTY:NStatHelper.NStatMode.NONE;
    }
}
