/*
 * Toggles the visibility of decoration buttons in an activity's layout according to the chosen
 * decoration type. The activity is kept from construction, and each changeUI call looks the views
 * up again by id.
 */
package jp.quatenex.pick.android.camera.live.helper;

import android.app.Activity;
import android.view.View;

import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.camera.R;

public class LiveDecoUIChanger {
    private Activity owner;

    public LiveDecoUIChanger(Activity owner, FrameController frameController, StampController stampController) {
        this.owner = owner;
    }

    /**
     * A null type returns without touching any view. Only STAMP changes anything: it shows the
     * stamp photo button and hides the text color and font buttons, each together with its margin
     * view.
     */
    public void changeUI(DecoType decoType) {
        if (decoType == null) {
            return;
        }
        switch (decoType) {
        case BRUSH:
            break;
        case TEXT:
            break;
        case STAMP:
            onChangeStampPhotoBtn(true);
            onChangeTextFontAndColorBtn(false);
            break;
        }
    }

    private void onChangeStampPhotoBtn(boolean visible) {
        owner.findViewById(R.id.stamp_photo_btn).setVisibility(visible ? View.VISIBLE : View.GONE);
        owner.findViewById(R.id.stamp_photo_btn_margin).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void onChangeTextFontAndColorBtn(boolean visible) {
        owner.findViewById(R.id.text_color_btn).setVisibility(visible ? View.VISIBLE : View.GONE);
        owner.findViewById(R.id.text_color_btn_margin).setVisibility(visible ? View.VISIBLE : View.GONE);
        owner.findViewById(R.id.text_font_btn).setVisibility(visible ? View.VISIBLE : View.GONE);
        owner.findViewById(R.id.text_font_btn_margin).setVisibility(visible ? View.VISIBLE : View.GONE);        
    }
}
