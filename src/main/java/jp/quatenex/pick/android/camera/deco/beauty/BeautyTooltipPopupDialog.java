/*
 * A dialog that shows, one at a time, either a progress image (often an AnimationDrawable) or a
 * text tooltip for a BeautyTooltipType, switching between two layouts inside one window. Each show
 * method sets the visible layout, window background, outside-touch behaviour and window position,
 * then calls show(). The timed work is deferred to onWindowFocusChanged, which starts the
 * animation, plays the type's sound and hands the visible layout to helper.dismissDelayed. dismiss
 * undoes this by releasing the animation and cancelling both delayed dismissals. The close button
 * sets isClickCloseButton on the current type, and showTooltipIfPossible then refuses that type
 * until the flag is reset.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.camera.R;

public class BeautyTooltipPopupDialog extends Dialog
{
    /**
     * Delay in milliseconds before dismissal, used for a static progress image and for the text
     * tooltip.
     */
    private static final int TOOLTIP_SHOW_DURATION = 3 * 1000;

    static final LogObject LOG = new LogObject("njapp");
    Context context;
    private BeautyTooltipType tooltipType;
    private BeautySoundCountroller soundController;
    BeautyPopupDialogHelper helper = new BeautyPopupDialogHelper(this);

    private View progressLayout;
    private View tooltipLayout;
    private ImageView progressImageView;
    private TextView textView;
    private View closeButton;

    private AnimationDrawable animation;
    /**
     * Positive means the length of a one-shot animation, used as the dismissal delay; -1 means a
     * looping animation that is never dismissed by a timer; 0 means no animation.
     */
    private int animationDuration = 0;

    enum Position
    {
        CENTER_IN_PHOTO_VIEW, BOTTOM_IN_PHOTO_VIEW, CENTER_IN_SCREEN;
    }

    public BeautyTooltipPopupDialog(Context context, BeautySoundCountroller soundController)
    {
        super(context, R.style.changeableMessageDialog);
        this.context = context;
        this.soundController = soundController;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.beauty_touch_tooltip_bg);
        setContentView(R.layout.camera_image_beauty_tooltip_popup_layout);
        progressLayout = findViewById(R.id.progress_layout);
        progressImageView = (ImageView)findViewById(R.id.progress_image_view);
        tooltipLayout = findViewById(R.id.tooltip_layout);
        textView = (TextView)findViewById(R.id.tooltip_message);
        closeButton = findViewById(R.id.tooltip_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The flag lives on the shared enum constant, so it outlives this dialog and later
                // dialogs skip that type too.
                tooltipType.isClickCloseButton = true;
            }
        });
    }

    /**
     * Sets the window gravity and y offset from dimension resources. For example, with bottom list
     * 200 px, gnb 100 px and margin 40 px, BOTTOM_IN_PHOTO_VIEW gives y = 340 px up from the
     * bottom, and CENTER_IN_PHOTO_VIEW gives y = -(300)/2 = -150, moving the centred window up by
     * half of the bars' height.
     */
    private void positionLayout(Position position)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        int bottomListMinHeight = context.getResources().getDimensionPixelSize(R.dimen.bottom_list_minimum_height);
        int gnbHeight = context.getResources().getDimensionPixelSize(R.dimen.gnb_height);
        int emptySpaceHeight = context.getResources().getDimensionPixelSize(R.dimen.beauty_overlay_buttons_bottom_margin);
        switch (position)
        {
            case BOTTOM_IN_PHOTO_VIEW:
                lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                lp.y = bottomListMinHeight + gnbHeight + emptySpaceHeight;
                break;
            case CENTER_IN_PHOTO_VIEW:
                lp.gravity = Gravity.CENTER;
                lp.y = -(bottomListMinHeight + gnbHeight) / 2;
                break;
            case CENTER_IN_SCREEN:
                lp.gravity = Gravity.CENTER;
                lp.y = 0;
                break;
        }
        getWindow().setAttributes(lp);
    }

    @Override
    public void dismiss()
    {
        // The isShowing guard makes a second dismiss a no-op, so cleanup runs once per show.
        if (isShowing())
        {
            helper.releaseAnimationDrawable(animation);
            helper.cancelDismissDelayed(tooltipLayout);
            helper.cancelDismissDelayed(progressLayout);
            super.dismiss();
        }
    }

    public void showAnimationProgress(BeautyTooltipType type)
    {
        // Types without a drawable, such as BEAUTY_FACE_MANUAL_SETTING, show nothing here.
        if (type.drawableId == 0)
        {
            return;
        }

        Drawable progressDrawable = context.getResources().getDrawable(type.drawableId);

        if (progressDrawable == null)
        {
            return;
        }

        // Swaps the background; showTooltipIfPossible restores the tooltip background, since both
        // modes share one window.
        getWindow().setBackgroundDrawableResource( R.drawable.beauty_fail_bg);

        progressLayout.setVisibility(View.VISIBLE);
        tooltipLayout.setVisibility(View.GONE);

        // Reset first so a duration from an earlier one-shot animation is not applied to a static
        // image.
        animationDuration = 0;
        tooltipType = type;
        if (progressDrawable instanceof AnimationDrawable)
        {
            animation = (AnimationDrawable)progressDrawable;
            // only one-shot animations get a duration after which the dialog is dismissed
            animationDuration = animation.isOneShot()? helper.getDuration(animation) : -1;
            progressImageView.setBackgroundDrawable(animation);
        }
        else
        {
            animation = null;
            progressImageView.setBackgroundDrawable(progressDrawable);
        }
        // The progress view cannot be closed by touching outside it.
        setCanceledOnTouchOutside(false);
        positionLayout(Position.BOTTOM_IN_PHOTO_VIEW);
        // The animation is not started here; it starts once the window gains focus.
        show();
    }

    public BeautyTooltipType getBeautyTooltipType()
    {
        return tooltipType;
    }

    /**
     * Shows the tooltip message of the type, unless its close button was already clicked
     * or it has no message.
     * @param canceledOnTouchOutside
     * @param type
     */
    public void showTooltipIfPossible(BeautyTooltipType type, boolean canceledOnTouchOutside)
    {
        if (type.isClickCloseButton)
        {
            return;
        }

        if (type.messageId == 0)
        {
            return;
        }

        // Restores the tooltip background in case a progress display changed it.
        getWindow().setBackgroundDrawableResource(R.drawable.beauty_touch_tooltip_bg);
        tooltipLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        tooltipType = type;
        if (type.showCloseBtn)
        {
            closeButton.setVisibility(View.VISIBLE);
        }
        else
        {
            closeButton.setVisibility(View.GONE);
        }
        textView.setText(type.messageId);
        // Unlike the progress view, the caller decides whether an outside touch closes the
        // tooltip.
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        positionLayout(Position.CENTER_IN_SCREEN);
        show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Each show method makes exactly one layout visible, so only one branch applies per
            // show.
            if (progressLayout.getVisibility() == View.VISIBLE)
            {
                if (animation != null)
                {
                    animation.start();
                    soundController.checkPlaySound(tooltipType.soundType, 100);
                    if (animationDuration > 0)
                    {
                        // A looping animation (duration -1) gets no timed dismissal and stays
                        // until dismiss is called.
                        helper.dismissDelayed(progressLayout, animationDuration);
                    }
                }
                else
                {
                    // A static progress image is dismissed after the fixed three seconds.
                    helper.dismissDelayed(progressLayout, TOOLTIP_SHOW_DURATION);
                }
            }
            else if (tooltipLayout.getVisibility() == View.VISIBLE)
            {
                helper.dismissDelayed(tooltipLayout, TOOLTIP_SHOW_DURATION);
            }
        }
    }

}
