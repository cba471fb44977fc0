/*
 * Shows the brush picker as a row of six image buttons over a hidden TabHost, with one tab per
 * BrushTabType whose content is a grid activity. Each tab's grid activity gets the launch extras
 * for grid height, stamp-draw mode and beauty mode. A button click logs an NStat event and calls
 * selectTab, which moves the TabHost and the buttons' selected state together. New-mark badges are
 * refreshed for every type at setup, for the tab being left on each tab change, and for the
 * current tab on resume. The beauty-mode extra also picks the NStat mode used for the click
 * events.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.pick.android.camera.activity.attribute.NStatModeAware;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.helper.newmark.NewMarkUpdatable;
import jp.quatenex.pick.android.camera.common.model.NewMarkType;
import jp.quatenex.pick.android.camera.deco.brush.BrushGridItem;
import jp.quatenex.pick.android.camera.deco.brush.BrushTabType;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.common.helper.CommonTitleHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class BrushTabActivity extends TabActivity implements NewMarkUpdatable<BrushTabType>, NStatModeAware {
    public static final String PARAM_BRUSH_TAP_TYPE = "brushTapType";
    public static final String PARAM_BRUSH_EFFECT_IMAGE_ID = "brushEffectImageId";
    public static final String PARAM_BRUSH_EFFECT = "brushEffect";
    public static final String PARAM_BRUSH_UNIQUENAME = "brushUniqueName";
    public static final String PARAM_IS_BEAUTY_MODE = "isBeautyMode";
    public static final String PARAM_GRID_HEIGHT = "gridHeight";
    public static final String PARAM_FROM_STAMP_DRAW_MODE = "fromStampDrawMode";

    /**
     * selectTab and updateNewMark index this array by BrushTabType.tabIdx, so position i must hold
     * the button of the type whose tabIdx is i.
     */
    ImageButton[] buttons;
    BrushTabType currentTabType;
    private boolean isBeautyMode = false;

    TabHost hiddenTabHost;

    VersionUpdateHelper versionNewMarkHelper;

    /**
     * Set by selectTab before the TabHost switches, so the tab-change listener sees the tab being
     * left here.
     */
    BrushTabType prevTabType;

    public static final String AREA_CODE_SLS = "cmr_sls";

    /** if want set last selected tab. use BrushTabType extra. */
    public static void startActivity(Activity activity, int requestCode, boolean isBeautyMode, BrushTabType brushTabType, int gridHeight) {
        startActivity(activity, requestCode, isBeautyMode, brushTabType, gridHeight, false);
    }

    /**
     * The target class comes from the ProcessPolicyStrategy, so a policy can launch a subclass. A
     * null brushTabType means no tab is selected on start. The result returns to the caller under
     * requestCode.
     */
    public static void startActivity(Activity activity, int requestCode, boolean isBeautyMode, BrushTabType brushTabType, int gridHeight, boolean fromStampDrawMode) {
        ProcessPolicyStrategy processPolicy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
        Intent i = new Intent(activity, processPolicy.getBrushTabActivityClass());
        i.putExtra(PARAM_BRUSH_TAP_TYPE, brushTabType);
        i.putExtra(PARAM_GRID_HEIGHT, gridHeight);
        i.putExtra(PARAM_FROM_STAMP_DRAW_MODE, fromStampDrawMode);
        i.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);

        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_brush_tab_layout);

        BeanContainer container = BeanContainerImpl.instance();
        versionNewMarkHelper = container.getBean(VersionUpdateHelper.class);

        // Must be read before initUI, because initTabUI copies this flag into every grid
        // activity's intent.
        isBeautyMode = getIntent().getBooleanExtra(PARAM_IS_BEAUTY_MODE, false);

        initTitle();
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonTitleHelper.initTitleLayoutForContainer(this);

        // Null until a tab has been selected; updateNewMark then does nothing.
        updateNewMark(currentTabType);
    }

    private void initTitle() {
        TextView titleText = (TextView) findViewById(R.id.deco_title_text);
        titleText.setText(R.string.brush);
    }

    private void initUI() {
        // Stays -1 when the extra is absent and is passed on to each grid unchanged.
        int gridHeight = getIntent().getIntExtra(PARAM_GRID_HEIGHT, -1);
        boolean fromStampDrawMode = getIntent().getBooleanExtra(PARAM_FROM_STAMP_DRAW_MODE, false);
        hiddenTabHost = getTabHost();
        // Tabs are added in values() order, and selectTab uses tabIdx as the TabHost index, so a
        // type's tabIdx must equal its position in this order.
        for (BrushTabType brushTabType : BrushTabType.values()) {
            initTabUI(brushTabType, gridHeight, fromStampDrawMode);
        }

        buttons = new ImageButton[] { 
                (ImageButton) findViewById(R.id.history_tab), 
                (ImageButton) findViewById(R.id.simple_tab),
                (ImageButton) findViewById(R.id.neon_tab),
                (ImageButton) findViewById(R.id.special_tab),
                (ImageButton) findViewById(R.id.pattern_tab),
                (ImageButton) findViewById(R.id.roll_tab)

        };

        // Registered after all tabs exist. In selectTab it fires from setCurrentTab, after
        // prevTabType already holds the tab being left.
        hiddenTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                updateNewMark(prevTabType);
            }
        });

        // Runs only after buttons is filled, since updateNewMark reads buttons[type.tabIdx].
        for (BrushTabType brushTabType : BrushTabType.values()) {
            updateNewMark(brushTabType);
        }

        // A missing extra yields null here; no tab is then selected explicitly.
        BrushTabType initialTabType = (BrushTabType) getIntent().getSerializableExtra(PARAM_BRUSH_TAP_TYPE);
        if (initialTabType != null) {
            selectTab(initialTabType);
        }
    }

    /**
     * Subclasses override this to host a different grid activity in every tab.
     */
    protected Class<? extends Activity> getBrushGridActivityClass() {
        return BrushGridActivity.class;
    }

    /**
     * The type's toString serves as both tab id and indicator text; the indicator is never seen,
     * since the buttons replace the tab bar.
     */
    private void initTabUI(BrushTabType brushTabType, int gridHeight, boolean fromStampDrawMode) {
        Intent intent = new Intent(this, getBrushGridActivityClass());
        intent.putExtra(PARAM_BRUSH_TAP_TYPE, brushTabType);
        intent.putExtra(PARAM_GRID_HEIGHT, gridHeight);
        intent.putExtra(PARAM_FROM_STAMP_DRAW_MODE, fromStampDrawMode);
        intent.putExtra(PARAM_IS_BEAUTY_MODE, isBeautyMode);
        hiddenTabHost.addTab(hiddenTabHost.newTabSpec(brushTabType.toString()).setIndicator(brushTabType.toString()).setContent(intent));
    }

    private void selectTab(BrushTabType brushTabType) {
        prevTabType = currentTabType;
        currentTabType = brushTabType;

        // If tabIdx is not below buttons.length, the TabHost is not moved and no button is marked
        // selected.
        for (int index = 0; index < buttons.length; index++) {
            if (brushTabType.tabIdx == index) {
                hiddenTabHost.setCurrentTab(index);
            }
            buttons[index].setSelected(brushTabType.tabIdx == index ? true : false);
        }
    }

    /**
     * Each click handler logs an event under AREA_CODE_SLS with the tab's label, then switches
     * tabs.
     */
    public void onClickHistoryTab(View v) {
        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_SLS, "history");
        selectTab(BrushTabType.HISTORY);
    }

    public void onClickSimpleTab(View v) {
        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_SLS, "simple");
        selectTab(BrushTabType.SIMPLE);
    }

    public void onClickNeonTab(View v) {
        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_SLS, "neon");
        selectTab(BrushTabType.NEON);
    }

    public void onClickSpecialTab(View v) {
        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_SLS, "special ");
        selectTab(BrushTabType.SPECIAL);
    }

    public void onClickPatternTab(View v) {
        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_SLS, "pattern");
        selectTab(BrushTabType.PATTERN);
    }

    public void onClickRollTab(View v) {
        NStatHelper.sendEvent(getNStatMode(), AREA_CODE_SLS, "roll");
        selectTab(BrushTabType.ROLL);
    }

    /**
     * The scan stops at the first separator item whose section still shows the BRUSH new mark. An
     * empty separator list leaves visible false, so the badge is hidden. The badge is taken to be
     * child 1 of the tab button's parent: with one new section the badge turns VISIBLE, otherwise
     * GONE.
     */
    @Override
    public void updateNewMark(BrushTabType type) {
        if (type != null) {
            
            boolean visible = false;
            
            for (BrushGridItem item : type.getSeparatorList()) {
                if (versionNewMarkHelper.isNewMarkVisible(item.sectionId, NewMarkType.BRUSH)) {
                    visible = true;
                    break;
                }
            }

            ImageButton tabBtn = buttons[type.tabIdx];
            ViewGroup parent = (ViewGroup) tabBtn.getParent();
            int visibility = visible ? View.VISIBLE : View.GONE;
            parent.getChildAt(1).setVisibility(visibility);
        }
    }

    @Override
    public NStatHelper.NStatMode getNStatMode() {
        // Beauty mode maps to the BEAUTY NStat mode; any other launch maps to NONE.
        return isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE;
    }
}
