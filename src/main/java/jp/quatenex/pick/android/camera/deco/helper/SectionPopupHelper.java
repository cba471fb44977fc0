/*
 * Shows a section popup over a ListView, fills it with views built from SectionPopupModel items,
 * and hides it again when the list or either popup layout is touched. showPopup adds up the
 * popup's height and checks whether it would reach the list's bottom. It then picks the downward
 * layout or the upward one, positions it with padding and margin, and inserts the model views at
 * viewAddIndex. dismissPopup hides whichever layout is visible and removes those inserted views
 * from the same viewAddIndex, so views added by one show go away only through dismissPopup. Each
 * show saves the list's scroll position, and refreshListView restores it after setting a new
 * adapter, while the static helpers set the buttons of a separator row.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import jp.quatenex.android.commons.util.CollectionUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.common.helper.CustomAlertDialog;
import jp.quatenex.pick.android.camera.deco.model.SectionPopupModel;

public class SectionPopupHelper {

    private final Activity owner;
    private final ListView listView;

    // popupView : 基本型
    // upperPopupView : ポップアップの高さによって下方向のスペースが足りない場合
    private View popupView, upperPopupView;

    private View separatorView;

    private static final int DEFAULT_INCLUDE_IMAGE_VIEW_COUNT = 3;

    /**
     * Registers the dismiss listener on the list and looks up both popup layouts in the activity,
     * so the activity's content view must already contain popup_layout and upper_popup_layout.
     */
    public SectionPopupHelper(Activity owner, ListView listView) {
        this.owner = owner;
        this.listView = listView;
        this.listView.setOnTouchListener(onPopupViewTouchListener);

        initPopupView();
    }

    private void initPopupView() {
        popupView = owner.findViewById(R.id.popup_layout);
        upperPopupView = owner.findViewById(R.id.upper_popup_layout);

        popupView.setOnTouchListener(onPopupViewTouchListener);
        upperPopupView.setOnTouchListener(onPopupViewTouchListener);
    }

    public void showPopup(View v, ArrayList<SectionPopupModel> sectionPopupModels) {
        // Uses the button's parent as the separator row; btnTop and btnBottom are the button's top
        // and bottom inside that row, both adjusted by its top padding.
        showPopup(v, (View) v.getParent(), v.getTop() + v.getPaddingTop(), v.getBottom() - v.getPaddingTop(), sectionPopupModels);
    }

    public void setSeparatorView(View separatorView) {
        this.separatorView = separatorView;

        // listView の現在のスクロール位置を保存しておく
        setFirstVisibleViewAndPosition();
    }

    /**
     * Records the adapter position of the first visible row and that row's pixel offset, which
     * refreshListView passes to setSelectionFromTop; with no child views the offset is 0.
     */
    public void setFirstVisibleViewAndPosition() {
        firstVisiblePosition = listView.getFirstVisiblePosition();
        View firstView = listView.getChildAt(0);
        topOfFirstVisibleView = firstView != null ? firstView.getTop() : 0;
    }

    public void showPopup(View popupBtn, View separatorView, int btnTop, int btnBottom, ArrayList<SectionPopupModel> sectionPopupModels) {
        if (CollectionUtils.isEmpty(sectionPopupModels)) {
            return;
        }

        setSeparatorView(separatorView);

        setFirstVisibleViewAndPosition();

        int listViewBottom = listView.getBottom();
        int separatorTop = separatorView.getTop();
        // top is the button's top in list coordinates: the row's top within the list plus the
        // button's top within the row.
        int top = separatorTop + btnTop;

        Resources resources = owner.getResources();
        int topViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_top_view_hieght);
        int middleViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_middle_view_hieght);
        int bottomViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_bottom_view_hieght);
        int separatorViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_separator_hieght);
        int moreViewHeight = resources.getDimensionPixelSize(R.dimen.section_popup_more_height) + resources.getDimensionPixelSize(R.dimen.section_popup_more_padding);

        // The total is the fixed top, bottom and "more" parts plus each model's own share, which
        // getViewHeight works out with the whole model list at hand.
        int popupViewHeight = moreViewHeight + topViewHeight + bottomViewHeight;
        for (SectionPopupModel each : sectionPopupModels) {
            popupViewHeight += each.getViewHeight(middleViewHeight, separatorViewHeight, sectionPopupModels);
        }

        View popupLayout = popupView;

        // Example: with a list bottom of 1000, top 700 and a popup height of 400, 1100 passes
        // 1000, so the upper layout is used; an exact fit, where top plus height equals the
        // bottom, also picks the upper layout.
        if (listViewBottom <= top + popupViewHeight) {
            // popupView ==> upperPopupView にするポイント
            popupLayout = upperPopupView;
        }

        int paddingTop = top;
        int marginTop = 0;
        if (popupLayout == popupView) {
            // The downward layout takes the model views from child index 2 and the upward one from
            // index 1; dismissPopup reads this field to remove them again.
            viewAddIndex = 2;

            // A row scrolled partly above the list gives a negative top, and padding cannot be
            // negative, so the layout is shifted up by a negative top margin instead.
            if (paddingTop < 0) {
                marginTop = paddingTop;
                paddingTop = 0;
            }
        } else {
            viewAddIndex = 1;
            // The upward popup ends at the button's bottom: separatorTop 600, btnBottom 80 and
            // height 400 give a top padding of 280.
            paddingTop = separatorTop - popupViewHeight + btnBottom;
        }

        popupLayout.setPadding(popupLayout.getPaddingLeft(), paddingTop, popupLayout.getPaddingRight(), popupLayout.getPaddingBottom());

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) popupLayout.getLayoutParams();
        Display display = owner.getWindowManager().getDefaultDisplay();
        lp.topMargin = marginTop;
        // The layout is made as tall as the display so that the top padding alone places the
        // content.
        lp.height = display.getHeight();

        popupLayout.setLayoutParams(lp);

        LinearLayout sectionPopupParent = (LinearLayout) popupLayout.findViewById(R.id.section_popup_parent_layout);
        for (int i = 0; i < sectionPopupModels.size(); i++) {
            // Each view is created with the application context and placed after the fixed
            // children, in model order.
            sectionPopupParent.addView(sectionPopupModels.get(i).getView(owner.getApplicationContext(), sectionPopupModels), viewAddIndex + i);
        }

        popupLayout.setVisibility(View.VISIBLE);
    }

    // DOWN / MOVE でポップアップを閉じる。イベントは消費せずに下へ渡す
    View.OnTouchListener onPopupViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                dismissPopup();
            }
            return false;
        }
    };

    private int firstVisiblePosition = 0;
    private int topOfFirstVisibleView = 0;

    /**
     * Closes the popup first, then sets the adapter and restores the position saved by the last
     * showPopup or setSeparatorView.
     */
    public void refreshListView(BaseAdapter adapter) {
        dismissPopup();

        listView.setAdapter(adapter);

        // getFirstVisiblePosition returns AdapterView.INVALID_POSITION (-1) when there is no valid
        // position; in that case no selection is made.
        if (firstVisiblePosition >= 0) {
            listView.setSelectionFromTop(firstVisiblePosition, topOfFirstVisibleView);
        }
    }

    public void showAlertDialogWithDeleteMsg(DialogInterface.OnClickListener onClickListener) {
        showAlertDialogWithDeleteMsg(onClickListener, R.string.clear_all, R.string.alert_clear_all_positive, R.string.alert_common_cancel);
    }

    /**
     * Closes the popup before showing the confirmation; the positive button runs the given
     * listener and the negative button is given no listener.
     */
    public void showAlertDialogWithDeleteMsg(DialogInterface.OnClickListener onClickListener, int msgResId, int positiveBtnTextId, int negativeBtnTextId) {
        dismissPopup();

        CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(owner);
        builder.setMessage(msgResId).setPositiveButton(positiveBtnTextId, onClickListener).setNegativeButton(negativeBtnTextId, null)
                .show();
    }

    public void dismissPopup() {
        // Each layout is cleaned only while visible, so a second call after the popup has closed
        // removes nothing.
        if(popupView.getVisibility() == View.VISIBLE) {
            popupView.setVisibility(View.GONE);
            dismissPopup(popupView);
        }

        if(upperPopupView.getVisibility() == View.VISIBLE) {
            upperPopupView.setVisibility(View.GONE);
            dismissPopup(upperPopupView);
        }
    }

    int viewAddIndex = 2;
    /**
     * viewAddIndex holds the value set by the last showPopup, so views are removed from the index
     * they were added at.
     */
    private void dismissPopup(View view) {
        LinearLayout sectionPopupParent = (LinearLayout) view.findViewById(R.id.section_popup_parent_layout);
        // Three children are kept and only the count above that is removed: 3 fixed children plus
        // 4 model views means 4 are removed, starting at viewAddIndex.
        if (sectionPopupParent.getChildCount() > DEFAULT_INCLUDE_IMAGE_VIEW_COUNT) {
            sectionPopupParent.removeViews(viewAddIndex, sectionPopupParent.getChildCount() - DEFAULT_INCLUDE_IMAGE_VIEW_COUNT);
        }
    }

    public View getSeparatorView() {
        return separatorView;
    }

    public static void setPopupButton(Object tag, String separatorName, ViewGroup v, boolean foldState, boolean showPopupBtn) {
        // Shorthand that always shows the fold/unfold button and never the intro button.
        setPopupButton(tag, separatorName, v, foldState, true, showPopupBtn, false);
    }

    public static void setPopupButton(Object tag, ViewGroup v, boolean foldState, boolean showPopupBtn) {
        // Same as the overload above, with an empty separator name.
        setPopupButton(tag, "", v, foldState, true, showPopupBtn, false);
    }

    public static void setPopupButton(Object tag, String separatorName, ViewGroup v, boolean foldState, boolean showFoldUnfoldBtn, boolean showPopupBtn, boolean showIntroBtn) {
        View popupBtn = v.findViewById(R.id.separator_popup_btn);
        View introBtn = v.findViewById(R.id.separator_popup_intro_open_btn);
        View foldUnfoldBtn = v.findViewById(R.id.separator_popup_fold_unfold_btn);
        View foldUnfoldImg = v.findViewById(R.id.separator_popup_fold_unfold_img);

        // Intro mode hides the popup button and fold image and makes the fold button unclickable,
        // whatever foldState and showPopupBtn are.
        if (showIntroBtn) {
            introBtn.setVisibility(View.VISIBLE);
            popupBtn.setVisibility(View.GONE);
            foldUnfoldImg.setVisibility(View.GONE);
            foldUnfoldBtn.setClickable(false);
        }
        else {
            popupBtn.setVisibility(showPopupBtn ? View.VISIBLE : View.GONE);
            introBtn.setVisibility(View.GONE);

            if(showFoldUnfoldBtn) {
                foldUnfoldImg.setVisibility(View.VISIBLE);
                foldUnfoldBtn.setClickable(true);
                // The selected state follows foldState, and the two tags carry the section tag and
                // the separator name on the button for code that reads them from it.
                foldUnfoldBtn.setSelected(foldState);
                foldUnfoldBtn.setTag(R.id.section_position_tag, tag);
                foldUnfoldBtn.setTag(R.id.separator_name_tag, separatorName);
            } else {
                foldUnfoldImg.setVisibility(View.GONE);
                foldUnfoldBtn.setClickable(false);
            }

        }

    }

    /**
     * Hides the popup button and fold image and stops the fold button from taking clicks; the
     * intro button keeps its current visibility.
     */
    public static void disablePopupButton(ViewGroup v) {
        View foldUnfoldBtn = v.findViewById(R.id.separator_popup_fold_unfold_btn);
        foldUnfoldBtn.setClickable(false);

        View foldUnfoldImg = v.findViewById(R.id.separator_popup_fold_unfold_img);
        View popupBtn = v.findViewById(R.id.separator_popup_btn);

        foldUnfoldImg.setVisibility(View.GONE);
        popupBtn.setVisibility(View.GONE);
    }

}
