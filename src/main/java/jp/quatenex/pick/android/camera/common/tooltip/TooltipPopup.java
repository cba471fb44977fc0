/*
 * Shows one tooltip bubble in a PopupWindow placed just above or below an anchor view and laid out
 * for the current device rotation. The constructor maps a rotation in degrees to an
 * OrientationType, inflates the portrait or landscape layout once and reads four pixel dimensions,
 * and every later show call reuses that window and its views. Public show fills in text, icon and
 * close button, lets the PickerType set padding, margins and the pointer drawable, measures the
 * content, then sizes the background pieces and places the window. A runnable posted on the body
 * hides the popup after the given duration, and hide, called directly or by the close button,
 * removes that runnable first.
 */
package jp.quatenex.pick.android.camera.common.tooltip;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.util.OrientationUtil;
import jp.quatenex.pick.android.common.widget.RotatableFrameLayout;
import jp.quatenex.pick.camera.R;

public class TooltipPopup implements HidablePopup {

    static final LogObject LOG = new LogObject("njapp");
    
    /**
     * Chooses the side of the anchor the popup sits on: TOP puts it directly under the anchor,
     * BOTTOM directly over it, and each adjusts the views that draw the pointer strip.
     */
    public static enum PickerType {
        TOP {
            public void updateView(Resources res, int pickerMargin, View tooltipBody,  View tooltipBgLeft, View tooltipBgRight,  View tooltipBgCenter, OrientationType orientationType) {
                // At 90 degrees TOP only swaps the center drawable and leaves padding and margins
                // alone; show makes up the missing pointer strip by adding pickerMargin to the
                // height through needToAdjustPickerMargin.
                if(OrientationType.ORIENTATION_90.equals(orientationType)) {
                    tooltipBgCenter.setBackgroundResource(R.drawable.tooltip_bg_center_bottom);
                } else {
                    updateToolTip(pickerMargin, tooltipBody, tooltipBgLeft, tooltipBgRight, tooltipBgCenter, orientationType);
                    if( OrientationType.ORIENTATION_270.equals(orientationType)) {
                        // At 270 degrees the picker margin is added to the existing left padding,
                        // and the top padding set by updateToolTip is cleared, as BOTTOM does at 90.
                        tooltipBody.setPadding(tooltipBody.getPaddingLeft() + pickerMargin, 0, 0, 0);
                    }
                }
                
            }

            @Override
            public int getYPopupLocation(int viewHeight, int viewYPosition, int popupHeight) {
                // The popup's top edge lands on the anchor's bottom edge, e.g. anchor at y=100
                // with height 40 gives y=140.
                return viewYPosition + viewHeight;
            }
        },
        BOTTOM {
            public void updateView(Resources res, int pickerMargin, View tooltipBody, View tooltipBgLeft, View tooltipBgRight, View tooltipBgCenter, OrientationType orientationType) {
                // BOTTOM changes nothing at 0, 180 or 270 degrees, so the inflated layout's own
                // padding and margins stay in effect there.
                if(OrientationType.ORIENTATION_90.equals(orientationType)) {
                    updateToolTip(pickerMargin, tooltipBody, tooltipBgLeft, tooltipBgRight, tooltipBgCenter, orientationType);
                    // Replaces the padding updateToolTip just set: left grows by pickerMargin,
                    // right becomes pickerMargin, top and bottom become 0.
                    tooltipBody.setPadding(tooltipBody.getPaddingLeft() + pickerMargin, 0, pickerMargin, 0);
                }
            }

            public int getYPopupLocation(int viewHeight, int viewYPosition, int popupHeight) {
                // The popup's bottom edge lands on the anchor's top edge, e.g. anchor at y=500 and
                // popup height 80 gives y=420.
                return viewYPosition - popupHeight;
            }
        };

        public abstract int getYPopupLocation(int viewHeight, int viewYPosition, int popupHeight);
        
        public abstract void updateView(final Resources res, final int pickerMargin, View tooltipBody, View tooltipBgLeft, View tooltipBgRight, View tooltipBgCenter, OrientationType orientationType);
        
        /**
         * Moves the pointer strip to the top: the body gets pickerMargin as top padding, the left
         * and right pieces get it as top margin with no bottom margin, and the center piece uses
         * the top-pointing drawable.
         */
        void updateToolTip(int pickerMargin, View tooltipBody, View tooltipBgLeft, View tooltipBgRight, View tooltipBgCenter, OrientationType orientationType) {
            updateTopPadding(pickerMargin, tooltipBody);
            updateTopMargin(pickerMargin, tooltipBgLeft);
            updateTopMargin(pickerMargin, tooltipBgRight);
            tooltipBgCenter.setBackgroundResource(R.drawable.tooltip_bg_center_top);
        }

        private void updateTopPadding(int pickerMargin, View view) {
            view.setPadding(view.getPaddingLeft(), pickerMargin, view.getPaddingRight(), 0);
        }

        void updateTopMargin(int tooltipMargin, View view) {
            // The cast needs the parent to hand out MarginLayoutParams; the existing params object
            // is changed in place, so the new margins apply at the next measure and layout, which
            // show triggers right after updateView.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.bottomMargin = 0;
            params.topMargin = tooltipMargin;
        }
        
    }
    
    /**
     * Sorts a rotation into one of four quarter turns; kindOf90 marks 90 and 270, the sideways
     * turns that use the landscape layout with a RotatableFrameLayout root.
     */
    public static enum OrientationType {
        ORIENTATION_0(0, false) {
            @Override
            public int getLayoutResId() {
                return R.layout.tooltip_popup;
            }
        },
        ORIENTATION_90(90, true) {
            @Override
            public int getLayoutResId() {
                return R.layout.tooltip_popup_land;
            }
        },
        ORIENTATION_180(180, false) {
            @Override
            public int getLayoutResId() {
                return R.layout.tooltip_popup;
            }
        },
        ORIENTATION_270(270, true) {
            @Override
            public int getLayoutResId() {
                return R.layout.tooltip_popup_land;
            }
        };
        
        int orientation;
        boolean kindOf90;

        OrientationType(int orientation, boolean kindOf90) {
            this.orientation = orientation;
            this.kindOf90 = kindOf90;
        }
        
        public static OrientationType getOrientationTypeFromOrientation(int orientation) {
            // Any value that does not normalize to exactly 0, 90, 180 or 270 falls through the
            // loop to ORIENTATION_0.
            int degree = OrientationUtil.getNormalizedOrientation(orientation);
            for (OrientationType type : values()) {
                if(type.orientation == degree) {
                    return type;
                }
            }
            return ORIENTATION_0;
        }
        
        /**
         * For sideways turns the inflated root must be a RotatableFrameLayout, or the cast throws;
         * it is turned to this type's degree value.
         */
        public void init(View v) {
            if(kindOf90) {
                RotatableFrameLayout layout = (RotatableFrameLayout) v;
                layout.setOrientation(this.orientation, false);
            }
        }
        public abstract int getLayoutResId();
        
    }
    
    PopupWindow popup;

    View tooltipBody;
    TextView tooltipTextView;

    View tooltipBg, tooltipBgLeft, tooltipBgCenter, tooltipBgRight;
    ImageButton closeBtn;
    View closeBtnSeparator;
    
    ImageView iconImageView;
    
    /**
     * Pixel sizes read once from resources: pickerMargin is the strip kept for the pointer,
     * minLeftRightMargin the smallest gap to the parent's edges, and minLeftBg and minRightBg the
     * bounds for the left background piece.
     */
    final int pickerMargin;
    final int minLeftRightMargin;
    final int minLeftBg;
    final int minRightBg;
    private Context context;
    /**
     * Assigned only in the constructor; init inflates the layout from it once, so a later change
     * would not swap the inflated layout.
     */
    OrientationType orienationType;

    public TooltipPopup(Context context, View parent, int currentOrienationType) {
        this.context = context;
        // Has to be set before init, which picks the layout and rotates the root from this value.
        this.orienationType = OrientationType.getOrientationTypeFromOrientation(currentOrienationType);
        
        init(context);
        Resources res = context.getResources();
        pickerMargin = res.getDimensionPixelSize(R.dimen.camera_tooltip_picker_margin);
        minLeftRightMargin = res.getDimensionPixelSize(R.dimen.camera_tooltip_min_left_right_margin);
        minLeftBg = res.getDimensionPixelSize(R.dimen.camera_tooltip_min_left_bg);
        minRightBg = res.getDimensionPixelSize(R.dimen.camera_tooltip_min_right_bg);

        // Used as the window anchor for showAtLocation and, through its width, as the right bound
        // for the popup's x position.
        this.parent = parent;
    }
    
    /**
     * True exactly for the two pairs where updateView adds no pointer strip to the body's padding
     * (TOP at 90 changes only a drawable, BOTTOM at 270 changes nothing), so show adds
     * pickerMargin to the height instead.
     */
    boolean needToAdjustPickerMargin(PickerType type) {
        return ( (type.equals(PickerType.TOP) && orienationType.equals(OrientationType.ORIENTATION_90))
            || (type.equals(PickerType.BOTTOM) && orienationType.equals(OrientationType.ORIENTATION_270)))
            ;
    }
    
    public void setOnClickCloseBtnListener(OnClickCloseBtnListener onClickCloseBtnListener) {
        this.onClickCloseBtnListener = onClickCloseBtnListener;
    }
    
    private void showCloseBtn(boolean b) {
        if (b) {
            closeBtnSeparator.setVisibility(View.VISIBLE);
            closeBtn.setVisibility(View.VISIBLE);
        } else {
            closeBtnSeparator.setVisibility(View.GONE);
            closeBtn.setVisibility(View.GONE);
        }            
    }
    
    private void setBackgroundAlpha(int backgroundAlpha) {
        // Alpha runs from 0 (transparent) to 255 (opaque); each piece needs a background drawable
        // here.
        tooltipBgLeft.getBackground().setAlpha(backgroundAlpha);
        tooltipBgCenter.getBackground().setAlpha(backgroundAlpha);
        tooltipBgRight.getBackground().setAlpha(backgroundAlpha);
    }

    /**
     * @param iconResId icon이 필요없으면 -1을 세팅한다.
     */
    public void show(View tooltipPosition, int iconResId, int stringResId, PickerType pickerType, boolean showCloseBtn, int backgroundAlpha, int duration) {
        // Window coordinates of the anchor, read once and used for both the x and y position and
        // the pointer offset.
        int[] xyLocation = new int[2];
        tooltipPosition.getLocationInWindow(xyLocation);

        View popupView = popup.getContentView();
        tooltipTextView.setText(stringResId);
        // -1 hides the icon and caps the text width with a dimension, so a long text wraps rather
        // than widening the bubble.
        if (iconResId == -1) {
            iconImageView.setVisibility(View.GONE);
            
            // 아이콘이 없을 경우에는 툴팁의 배경의 최대 width가 보여지는 최소 뷰의 width가 올려가지 않게 한다. 
            tooltipTextView.setMaxWidth(context.getResources().getDimensionPixelSize(R.dimen.camera_tooltip_max_text_width_if_no_icon));
        } else {
            iconImageView.setImageResource(iconResId);
        }
        //closeBtn
        showCloseBtn(showCloseBtn);
        // Must run before measure so that its padding and margin changes are part of the measured
        // size.
        pickerType.updateView(context.getResources(), pickerMargin, tooltipBody, tooltipBgLeft, tooltipBgRight, tooltipBgCenter, orienationType);
        setBackgroundAlpha(backgroundAlpha);
        
        //텍스트 몇글자니에 따라 width가 가변되어서 멈춰줌.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        show(tooltipPosition, pickerType, xyLocation, popupView, duration);
    }

    /**
     * Turns the measured content size into the window position and the sizes of the background
     * pieces, then shows the window and schedules the fade-out.
     */
    private void show(View tooltipPosition, PickerType pickerType, int[] xyLocation, View popupView, int duration) {
        
        /**
         * tooltipandpicker까지 포함된 너비 
         */
        int popupWidth = popupView.getMeasuredWidth();
        int popupHeight = popupView.getMeasuredHeight();
        LOG.info(String.format("show popupWidth (%d) * popupHeight (%d) ", popupWidth, popupHeight));
        
        // popupHeight가 가로 picker에 의해서 잘리는 경우 처리 때문에 popupHeight가 커진다.
        // 이 사이즈만큼 tooltipBg의 height를 증가시키고, gone시킨 선택자 쪽 tooltip의 배경을 보여주지 않는다.
        // 이렇게 팝업의 크기가 변경되지 않도록 한다.
        if (orienationType.kindOf90) {
            // e.g. measured height 60 and pickerMargin 10 give 70, which feeds both the y position
            // and the background size below.
            popupHeight += needToAdjustPickerMargin(pickerType) ? pickerMargin : 0;
        }
        
        int xPopupLocation = getXPopupLocation(tooltipPosition, xyLocation, popupWidth);
        int yPopupLocation = pickerType.getYPopupLocation(tooltipPosition.getHeight(), xyLocation[1], popupHeight);

        if (orienationType.kindOf90) {
            // The landscape layout is rotated, so the background's width comes from the popup
            // height; with height 60 and pickerMargin 10, TOP at 90 has height 70 and keeps 70,
            // BOTTOM at 90 gets 60 - 10 = 50, and TOP at 270 gets 60 - 10 + 10 = 60.
            int tooltipBgWidth = popupHeight - (needToAdjustPickerMargin(pickerType) ? 0 : pickerMargin);
            tooltipBgWidth += (pickerType.equals(PickerType.TOP) &&  orienationType.equals(OrientationType.ORIENTATION_270)) ? pickerMargin : 0;
            tooltipBg.getLayoutParams().width = tooltipBgWidth;
            tooltipBg.getLayoutParams().height = popupWidth;

            // Sideways, the pointer is centered: a 200 px popup with a 20 px center piece gives a
            // 90 px left piece.
            int tooltipBgLeftWidth = (popupWidth / 2) - (tooltipBgCenter.getLayoutParams().width / 2);
            tooltipBgLeft.getLayoutParams().width = tooltipBgLeftWidth;
        } else {
            tooltipBg.getLayoutParams().width = popupWidth;
            tooltipBg.getLayoutParams().height = popupHeight;
    
            // Side pieces are pickerMargin shorter than the full height while the center piece is
            // not, leaving the strip where the pointer is drawn.
            tooltipBgLeft.getLayoutParams().height = popupHeight - pickerMargin;
            // Places the center piece under the anchor's center relative to the popup's left edge,
            // e.g. anchor x=30, width 40, center 20, popup x=16 gives 30 + 20 - 10 - 16 = 24; the
            // clamp then keeps it between minLeftBg and popupWidth - minRightBg, the upper bound
            // winning if they cross.
            int tooltipBgLeftWidth = (xyLocation[0] + tooltipPosition.getWidth() / 2 - tooltipBgCenter.getLayoutParams().width / 2) - xPopupLocation;
            tooltipBgLeftWidth = Math.min(Math.max(minLeftBg, tooltipBgLeftWidth), popupWidth - minRightBg);
            tooltipBgLeft.getLayoutParams().width = tooltipBgLeftWidth;
    
            tooltipBgRight.getLayoutParams().height = popupHeight - pickerMargin;
            tooltipBgCenter.getLayoutParams().height = popupHeight;
        }
        
        // A failure here is only logged, and the fade-out below is still posted.
        try {
            popup.showAtLocation(parent, Gravity.NO_GRAVITY, xPopupLocation, yPopupLocation);
        } catch (Exception e) {
            LOG.warn(e);
        }

        // duration is in milliseconds; hide removes this callback if the popup closes earlier.
        tooltipBody.postDelayed(fadeOutRunnable, duration);
    }

    private int getXPopupLocation(View tooltipPosition, int[] xyLocation, int popupWidth) {
        // Centers the popup on the anchor and clamps it: anchor x=300, width 40, popup 200 gives
        // 220; with parent width 480 and margin 8 the range is 8 to 272, so 220 stays, while an
        // anchor at x=0 gives -80 and is raised to 8.
        return Math.min(Math.max(minLeftRightMargin, xyLocation[0] + tooltipPosition.getWidth() / 2 - popupWidth / 2), parent.getWidth() - popupWidth
                - minLeftRightMargin);
    }

    @Override
    public boolean isShowing() {
        return popup.isShowing();
    }

    @Override
    public void hide() {
        // Does nothing when the popup is not showing; removing the callback keeps a pending
        // fade-out from running after an early close.
        if (isShowing()) {
            tooltipBody.removeCallbacks(fadeOutRunnable);
            try {
                popup.dismiss();
            } catch (Exception e) {
                LOG.warn(e);
            }
        }
    }

    OnClickCloseBtnListener onClickCloseBtnListener;
    /**
     * Hides before telling the listener, and the listener is optional.
     */
    View.OnClickListener onClickCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hide();
            if (onClickCloseBtnListener != null) {
                onClickCloseBtnListener.onClickCloseBtn();
            }
        }
    };

    private View parent;
    
    Runnable fadeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Applies tooltipAnimation again just before the timed dismissal.
            popup.setAnimationStyle(R.style.tooltipAnimation);
            hide();
        }
    };

    private void init(Context context) {
        PopupWindow p = new PopupWindow(context);
        // No window background, so only the layout's own background pieces are drawn.
        p.setBackgroundDrawable(null);
        View v = LayoutInflater.from(context).inflate(orienationType.kindOf90 ? R.layout.tooltip_popup_land : R.layout.tooltip_popup, null);
        orienationType.init(v);
        
        closeBtn = (ImageButton) v.findViewById(R.id.close_tooltip_btn);
        closeBtn.setOnClickListener(onClickCloseListener);
        closeBtnSeparator = v.findViewById(R.id.close_tooltip_btn_separator);

        tooltipTextView = (TextView) v.findViewById(R.id.tooltip_tv);
        iconImageView = (ImageView) v.findViewById(R.id.tooltip_icon_iv);
        tooltipBody = v.findViewById(R.id.tooltip_body);
        tooltipBg = v.findViewById(R.id.tooltip_bg);
        tooltipBgLeft = v.findViewById(R.id.tooltip_bg_left);
        tooltipBgCenter = v.findViewById(R.id.tooltip_bg_center);
        tooltipBgRight = v.findViewById(R.id.tooltip_bg_right);

        p.setContentView(v);
        p.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Below API level 11 the window width and height are also set to WRAP_CONTENT directly.
        if (Build.VERSION.SDK_INT < 11) {
            p.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        p.setAnimationStyle(R.style.tooltipAnimation);

        this.popup = p;
    }
}
