/*
 * A non-cancellable popup that shows a title, an image and a message for a BeautyTooltipType.
 * showWarningPopup fills the views and calls show(). When the window gains focus,
 * onWindowFocusChanged starts the animation, plays the type's sound and passes the image view to
 * helper.dismissDelayed with the animation's length. dismiss releases the animation and cancels
 * that pending dismissal, and it does nothing when the popup is not showing.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.pick.camera.R;

public class BeautyWarningPopupDialog extends Dialog
{
    private TextView titleText;
    private ImageView titleShadow;
    private ImageView image;
    private TextView messageText;
    private BeautySoundCountroller soundController;
    BeautyPopupDialogHelper helper = new BeautyPopupDialogHelper(this);
    private AnimationDrawable animation;
    private int animationDuration;
    private BeautyTooltipType tooltipType;

    public BeautyWarningPopupDialog(Context context, BeautySoundCountroller soundController)
    {
        super(context, R.style.changeableMessageDialog);
        this.soundController = soundController;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.drawable.beauty_popup_img);
        setContentView(R.layout.camera_beauty_warning_popup_layout);
        titleText = (TextView) findViewById(R.id.beauty_popup_title);
        titleShadow = (ImageView) findViewById(R.id.beauty_popup_title_shadow_image);
        image = (ImageView)findViewById(R.id.beauty_popup_image);
        messageText = (TextView)findViewById(R.id.beauty_popup_message);
        setCanceledOnTouchOutside(false);
    }

    public void showWarningPopup(BeautyTooltipType type)
    {
        this.tooltipType = type;

        // Types without a title hide both the title text and its shadow image.
        if (type.titleId == 0)
        {
            titleText.setVisibility(View.GONE);
            titleShadow.setVisibility(View.GONE);
        }
        else
        {
            titleText.setText(type.titleId);
        }

        // Resources.getDrawable throws Resources.NotFoundException for id 0, so the type must
        // carry a drawable.
        Drawable drawable = getContext().getResources().getDrawable(type.drawableId);

        if (drawable instanceof AnimationDrawable)
        {
            animation = (AnimationDrawable)drawable;
            // Unlike the tooltip dialog, the duration is used whether or not the animation is
            // one-shot.
            animationDuration = helper.getDuration(this.animation);
        }
        else
        {
            animation = null;
        }

        image.setImageDrawable(drawable);

        if (type.messageId == 0)
        {
            // Hidden for types without a message; shown again for a later type that has one.
            messageText.setVisibility(View.GONE);
        }
        else
        {
            messageText.setText(type.messageId);
            messageText.setVisibility(View.VISIBLE);
        }
        show();
    }

    @Override
    public void dismiss()
    {
        if (isShowing())
        {
            helper.releaseAnimationDrawable(animation);
            helper.cancelDismissDelayed(image);
            super.dismiss();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // A static image starts no animation, plays no sound and gets no timed dismissal.
        if (hasFocus && animation != null)
        {
            animation.start();
            soundController.checkPlaySound(tooltipType.soundType, 100);
            if (animationDuration > 0)
            {
                // The image view is the target handed to the helper, matching the cancel call in
                // dismiss.
                helper.dismissDelayed(image, animationDuration);
            }
        }
    }
}
