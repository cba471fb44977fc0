/*
 * Base for shop grid screens: it records whether onCreate ran without saved state, forwards popup
 * button clicks to a ShopSectionPopupHandler that subclasses must assign before any click, and
 * scrolls its ListView to a requested section. The section meta and the disable flags are static,
 * so every instance shares them, and they can be set, as AbstractShopSectionDetailActivity does,
 * before the grid activity exists. Subclasses supply the row lookup and the separator padding that
 * updatePosition uses.
 */
package jp.quatenex.pick.android.camera.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.pick.android.camera.common.attribute.ResourceTypeAware;
import jp.quatenex.pick.android.camera.deco.attribute.ItemPositionAware;
import jp.quatenex.pick.android.camera.deco.model.TabScrollPosition;
import jp.quatenex.pick.android.camera.deco.util.ShopSectionPopupHandler;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;

public abstract class AbstractShopGridActivity extends CameraBaseFragmentActivity implements OnLoadListener, ResourceTypeAware {

    /**
     * Marker value for disableSectionId meaning that no section is disabled.
     */
    protected static final long DISALBE_SECTION_NONE = -1;

    protected static final int PAUSE_DELAY = 600;

    /**
     * Static, so it outlives single instances; AbstractShopSectionDetailActivity sets it before
     * launching its own screen.
     */
    protected static SectionMeta sectionMeta;

    protected static boolean preventDisableNewMark = false;

    protected static long disableSectionId = DISALBE_SECTION_NONE;

    protected final BeanContainer container = BeanContainerImpl.instance();

    protected ImageView bigImageView;

    protected ShopSectionPopupHandler popupHandler;

    protected ImageDownloader remoteImageDownloader;

    protected ListView listView;

    private boolean createdFirst;

    protected String nClickAreaCode;

    protected static final int INITIAL_PRELOAD_DELAY = 100;

    public static final String AREA_CODE_SSM = "cmr_ssm";

    public static final String AREA_CODE_SSS = "cmr_sss";

    public static final String AREA_CODE_SSD = "cmr_ssd";

    public static final String AREA_CODE_FSS = "cmr_fss";

    public static final String AREA_CODE_FSC = "cmr_fsc";

    public static final String AREA_CODE_FRM = "cmr_frm";

    public static final String AREA_CODE_STC = "cmr_stc";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // True only for a fresh creation; false when the activity is rebuilt from a saved state
        // bundle.
        createdFirst = savedInstanceState == null;

    }

    /**
     * Passes false as the second argument, whereas the fold/unfold toggle passes true.
     */
    public void onClickFadeOutBtn(View button) {
        popupHandler.onClickPopupUnFoldBtn(button, false);
    }

    public void onClickPopupBtn(View button) {
        popupHandler.onClickPopupBtn(button);
    }

    public void onClickPopupFoldUnFoldBtn(View button) {
        // The button's selected state picks the action: a selected button unfolds, an unselected
        // one folds.
        if (button.isSelected()) {
            popupHandler.onClickPopupUnFoldBtn(button, true);
        } else {
            popupHandler.onClickPopupFoldBtn(button);
        }
    }

    public void onClickPopupDismissBtn(View button) {
        popupHandler.dismissPopup();
    }

    public void onClickPopupDeleteBtn(View button) {
        popupHandler.onClickPopupDeleteBtn(button);
    }

    public void onClickPopupHomepageBtn(View button) {
        popupHandler.onClickPopupHomepageBtn(button);
    }

    boolean isCreatedFirst() {
        return createdFirst;
    }

    /**
     * Scrolls the list to the given position after a 500ms delay.
     */
    public void updatePosition(final TabScrollPosition scrollPosition) {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, normally the UI thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.isDebug()) {
                    LOG.info("AbstractShopGridActivity.updatePosition " + scrollPosition);
                }

                // -1: no scroll, -2: scroll to top
                if (scrollPosition.sectionId != -1L) {
                    // A sectionId of -2 jumps straight to the top instead of looking up a row.
                    if (scrollPosition.sectionId == -2L) {
                        listView.setSelectionFromTop(0, 0);
                    } else {
                        int position = getItemPositionAware().getItemPosition(scrollPosition);
                        // The padding is negated when scrolling, so the row's top lands that many
                        // pixels above the list top and hides the separator gap; for example, row
                        // 5 with padding 20 scrolls to (5, -20).
                        int offset = getSeparatorTopPadding(scrollPosition);
                        // The first row is never shifted upward, so it is not partly cut off.
                        if (position == 0) {
                            offset = 0;
                        }

                        // Smooth scrolling with an offset exists only from Honeycomb on; older
                        // devices jump to the row instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            listView.smoothScrollToPositionFromTop(position, -offset);
                        } else {
                            listView.setSelectionFromTop(position, -offset);
                        }
                    }
                }
            }
        }, 500);
    }

    /**
     * Maps a scroll request to a ListView row index for the subclass's adapter.
     */
    abstract ItemPositionAware getItemPositionAware();

    /**
     * Static so that it can be called before this activity is created.
     */
    public static void setDisableJustOneSectionMeta(SectionMeta justOneSectionMeta) {
        sectionMeta = justOneSectionMeta;
    }

    protected boolean hasDisableJustOneSectionMeta() {
        return sectionMeta != null;
    }

    protected void clearDisableJustOneSectionMeta() {
        sectionMeta = null;
    }

    /**
     * Pixel height above the target section's separator, used as the upward scroll offset in
     * updatePosition.
     */
    abstract int getSeparatorTopPadding(TabScrollPosition scrollPosition);

}
