/*
 * Draws four coloured filler bars inside the margin layout so that a camera preview whose shape
 * differs from the decoration area is framed by bands on the top and bottom or on the left and
 * right. The constructor compares the preview size with the decoration-area size once. It records
 * which sides get bands, computes the band thickness and adds the bars. If both sizes are square
 * within a small tolerance, no bars are created, and most other methods then do nothing or return
 * zero or GONE. rotate and reset recompute the thickness for a new device angle. They rebuild the
 * bars when the decoration area is not square, and spin the whole layout with an animation when it
 * is. getTopMargin and getLeftMargin report the current band thickness so other content can be
 * positioned.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.deco.helper.DecoPreviewSizeHelper;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.camera.R;

public class MarginControllerImpl implements MarginController {
    
    /**
     * Which sides the filler bars sit on; NONE means the four bar views are never created and stay
     * null.
     */
    private enum SpacePositionType {
        NONE, TOP_BOTTOM, LEFT_RIGHT
    }

    protected static final LogObject LOG = new LogObject("njapp");
    
    /**
     * Pixel tolerance for the square check: sides differing by less than 5, such as 720x722, count
     * as equal.
     */
    private static final int COMPARE_ERROR = 5;

    private DecoModel decoModel;

    /**
     * type tracks the current orientation and is changed by rotate; initialType is fixed at
     * construction and restored by reset.
     */
    private SpacePositionType type;
    /**
     * calcMarginSize tests initialType, so thickness is never computed for a controller that
     * started as NONE.
     */
    private SpacePositionType initialType;
    private Activity owner;

    /**
     * Bars 1 and 2 are the top and bottom bars, and bars 3 and 4 are the left and right bars.
     */
    private ImageView marginSpaceView1 = null;
    private ImageView marginSpaceView2 = null;
    private ImageView marginSpaceView3 = null;
    private ImageView marginSpaceView4 = null;

    private ViewGroup parentLayout;

    private View bottomLayout;

    /**
     * Thickness of the left/right bars and of the top/bottom bars, each half the leftover space
     * rounded up.
     */
    private int verticalMarginWidth;
    private int horizontalMarginHeight;

    public MarginControllerImpl(Activity owner, DecoModel decoModel) {
        this.owner = owner;
        this.decoModel = decoModel;

        parentLayout = (ViewGroup)owner.findViewById(R.id.margin_space_layout);
        bottomLayout = owner.findViewById(R.id.bottom_layout);

        // marginSpaceView初期化
        Size pictureSize = decoModel.getPreviewSize();
        Size decoAreaSize = decoModel.getDecoAreaSize();
        // Both the preview and the area must be square for NONE; a square preview inside a
        // non-square area still gets bars.
        if (Math.abs(pictureSize.width - pictureSize.height) < COMPARE_ERROR 
                && Math.abs(decoAreaSize.width - decoAreaSize.height) < COMPARE_ERROR) {
            type = initialType = SpacePositionType.NONE;
            
        } else {

            // A decoration area wider than the preview leaves space at the sides; otherwise the
            // space is assumed to be above and below.
            type = initialType = (decoAreaSize.width > pictureSize.width) ? SpacePositionType.LEFT_RIGHT : SpacePositionType.TOP_BOTTOM;
            calcMarginSize(pictureSize, decoAreaSize, 0);

            marginSpaceView1 = new ImageView(owner);
            marginSpaceView2 = new ImageView(owner);
            marginSpaceView3 = new ImageView(owner);
            marginSpaceView4 = new ImageView(owner);

            addMarginSpaceView();
            
            if (AppConfig.isDebug()) {
                LOG.info(toString());
            }
        }
    }
    
    /**
     * Uses the preview size rotated to currentDegrees from the helper; e.g. an area of 1080x1440
     * and a rotated preview of 1080x1080 give verticalMarginWidth 0 and horizontalMarginHeight
     * ceil(360/2)=180.
     */
    private void calcMarginSize(Size photoSize, Size decoAreaSize, int currentDegrees) {
        if (initialType != SpacePositionType.NONE) {
            Size rotatedPreviewSize = DecoPreviewSizeHelper.getRotatedPreviewSize(decoModel, currentDegrees);
            verticalMarginWidth = (int)Math.ceil((decoAreaSize.width - rotatedPreviewSize.width) / 2f);
            horizontalMarginHeight = (int)Math.ceil((decoAreaSize.height - rotatedPreviewSize.height) / 2f);
        }
    }

    /**
     * Adds all four bars whatever the orientation, sized from the thickness fields, so
     * calcMarginSize must run first; the gravity values take effect because
     * FrameLayout.LayoutParams are used.
     */
    private void addMarginSpaceView() {
        if (type != SpacePositionType.NONE) {
            Size decoAreaSize = decoModel.getDecoAreaSize();
            parentLayout.addView(marginSpaceView1, new FrameLayout.LayoutParams(decoAreaSize.width, horizontalMarginHeight, Gravity.TOP));
            parentLayout.addView(marginSpaceView2, new FrameLayout.LayoutParams(decoAreaSize.width, horizontalMarginHeight, Gravity.BOTTOM));
            parentLayout.addView(marginSpaceView3, new FrameLayout.LayoutParams(verticalMarginWidth, decoAreaSize.height, Gravity.LEFT));
            parentLayout.addView(marginSpaceView4, new FrameLayout.LayoutParams(verticalMarginWidth, decoAreaSize.height, Gravity.RIGHT));
            
            int marginSpaceColor = parentLayout.getResources().getColor(R.color.camera_photo_margin_color);
            marginSpaceView1.setBackgroundColor(marginSpaceColor);
            marginSpaceView2.setBackgroundColor(marginSpaceColor);
            marginSpaceView3.setBackgroundColor(marginSpaceColor);
            marginSpaceView4.setBackgroundColor(marginSpaceColor);
        }
    }

    /**
     * Skips when no bars exist or the current aspect ratio is exactly 1; a preview narrower than
     * the area after rotation puts the bands left and right.
     */
    @Override
    public void rotate(int rotateDuration, int currentDegrees, int rotatedDegrees) {

        if (type == SpacePositionType.NONE || decoModel.getCurrentAspectRatio() == 1f) {
            return;
        }

        Size decoAreaSize = decoModel.getDecoAreaSize();
        Size rotatedPreviewSize = decoModel.getRotatedPreviewSize(rotatedDegrees);
        if(rotatedPreviewSize.width < decoAreaSize.width) {
            type = SpacePositionType.LEFT_RIGHT;
        } else {
            type = SpacePositionType.TOP_BOTTOM;
        }
        
        // Raises the bottom controls above the margin layout before the bars are rebuilt or spun.
        bottomLayout.bringToFront();
        bottomLayout.invalidate();
        
        // For a non-square area, the bars are rebuilt at the new thickness with no animation, and
        // rotateDuration is not used; the addView calls that follow request the layout pass that
        // removeViewInLayout skips.
        if (decoAreaSize.width != decoAreaSize.height) {

            calcMarginSize(decoModel.getPreviewSize(),decoModel.getDecoAreaSize(), rotatedDegrees);
            
            parentLayout.removeViewInLayout(marginSpaceView1);
            parentLayout.removeViewInLayout(marginSpaceView2);
            parentLayout.removeViewInLayout(marginSpaceView3);
            parentLayout.removeViewInLayout(marginSpaceView4);
            
            addMarginSpaceView();
            return;
        }

        calcMarginSize(decoModel.getPreviewSize(), decoAreaSize, rotatedDegrees);

        // For a square area, the bars are kept and the whole layout turns about its centre;
        // fill-after holds the final angle until reset clears the animation.
        RotateAnimation rotateAnim = new RotateAnimation(currentDegrees, rotatedDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setFillAfter(true);
        rotateAnim.setFillEnabled(true);
        rotateAnim.setDuration(rotateDuration);
        parentLayout.startAnimation(rotateAnim);

    }

    @Override
    public void setVisibility(int visibility) {
        // The bar views are null in the NONE case, so they are only touched when bars exist.
        if (type != SpacePositionType.NONE) {
            marginSpaceView1.setVisibility(visibility);
            marginSpaceView2.setVisibility(visibility);
            marginSpaceView3.setVisibility(visibility);
            marginSpaceView4.setVisibility(visibility);
        }
    }

    @Override
    public int getVisibility() {
        // 余白Viewが生成されていない場合はGONE
        if (type == SpacePositionType.NONE) {
            return View.GONE;
        } else {
            // Bar 1 stands for all four because setVisibility always changes them together.
            return marginSpaceView1.getVisibility();
        }
    }

    @Override
    public void bringToFront() {
        if (type != SpacePositionType.NONE) {
            parentLayout.bringToFront();
            parentLayout.invalidate();
        }
    }

    @Override
    public int getTopMargin() {
        // Only the dimension matching the current orientation is reported; the other getter
        // returns 0.
        return type == SpacePositionType.TOP_BOTTOM ? horizontalMarginHeight : 0;
    }

    @Override
    public int getLeftMargin() {
        return type == SpacePositionType.LEFT_RIGHT ? verticalMarginWidth : 0;
    }

    /**
     * A non-square area is rotated back to 0 degrees with zero duration, which rebuilds the bars;
     * a square area restores the initial orientation and drops the fill-after rotation.
     */
    @Override
    public void reset(int currentDegrees) {
        Size decoAreaSize = decoModel.getDecoAreaSize();
        if (decoAreaSize.width != decoAreaSize.height) {
            rotate(0, currentDegrees, 0);
        } else {
            type = initialType;
            calcMarginSize(decoModel.getPreviewSize(), decoAreaSize, 0);
            parentLayout.clearAnimation();
        }
    }
    
    @Override
    public String toString() {
        // Logged once from the constructor in debug builds.
        return String.format("getLeftMargin : %d, getTopMargin : %d, type = %s", getLeftMargin(), getTopMargin(), type);
    }
}
