/*
 * An image view for stamps that passes each of the three standard view constructors straight
 * through to its parent image view, and adds a setter that takes a crop flag and a border
 * parameter.
 */
package jp.quatenex.pick.android.camera.deco.widget;

import android.content.Context;
import android.util.AttributeSet;

import jp.quatenex.pick.android.camera.activity.param.BorderParam;
import jp.quatenex.pick.android.camera.common.widget.RecycledSafeImageView;

public class StampImageView extends RecycledSafeImageView {
    public StampImageView(Context context) {
        super(context);
    }

    public StampImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StampImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCroppedPhoto(boolean croppedPhoto, BorderParam borderParam) {
    }
}
