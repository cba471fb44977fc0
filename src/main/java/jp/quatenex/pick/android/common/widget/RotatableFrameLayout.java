/*
 * A FrameLayout that draws its children rotated by 0, 90, 180 or 270 degrees and maps touches back
 * into their coordinates. setOrientation picks a RotationType, and onMeasure swaps the width and
 * height specs for quarter turns. getChildStaticTransformation fills the drawing matrix for the
 * children and stores its inverse in matrix. dispatchTouchEvent then uses that inverse to convert
 * each touch point.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;

public class RotatableFrameLayout extends FrameLayout implements Rotatable {

    static final LogObject LOG = new LogObject("njapp");

    /**
     * Each constant rotates around the origin and then translates so the content lands back inside
     * the view's bounds; kindOf90 marks the quarter turns, where width and height swap.
     */
    enum RotationType {
        ROTATION_0(0, false) {
            @Override
            void populateMatrix(Matrix matrix, int width, int height) {
            }
        }, ROTATION_90(90, true) {
            @Override
            void populateMatrix(Matrix matrix, int width, int height) {
                matrix.postRotate(degree);
                // (x, y) becomes (width - y, x): with width 100, child point (0, 0) draws at (100,
                // 0), and (0, 100) draws at (0, 0).
                matrix.postTranslate(width, 0);
            }
        }, ROTATION_180(180, false) {
            @Override
            void populateMatrix(Matrix matrix, int width, int height) {
                matrix.postRotate(degree);
                // (x, y) becomes (width - x, height - y), flipping the content in place.
                matrix.postTranslate(width, height);
            }
        }, ROTATION_270(270, true) {
            @Override
            void populateMatrix(Matrix matrix, int width, int height) {
                matrix.postRotate(degree);
                // (x, y) becomes (y, height - x), so child point (0, 0) draws at the bottom-left
                // corner.
                matrix.postTranslate(0, height);
            }
        };

        int degree;
        boolean kindOf90;

        RotationType(int degree, boolean kindOf90) {
            this.degree = degree;
            this.kindOf90 = kindOf90;
        }

        static RotationType getRotationTypeFromOrientation(int orientation) {
            // Turns the caller's angle into the opposite direction: 90 gives 270, 270 gives 90,
            // 180 stays 180, and 0 or 360 give 0; a value such as 45 becomes 315, matches no type
            // and falls back to ROTATION_0.
            int degree = Math.abs(360 - orientation) % 360;
            for (RotationType type : values()) {
                if (type.degree == degree) {
                    return type;
                }
            }
            return ROTATION_0;
        }

        abstract void populateMatrix(Matrix matrix, int width, int height);
    }

    /**
     * Inverse of the last child drawing matrix, used to map touch coordinates from this view into
     * the children's space.
     */
    private Matrix matrix = new Matrix();
    private float[] points = new float[2];
    private RotationType rotationType = RotationType.ROTATION_0;
    /**
     * Maps a Transformation matrix to a copy of the values last written into it; while they still
     * match, the matrix is not filled again.
     */
    private HashMap<Matrix, Matrix> transformedMap = new HashMap<Matrix, Matrix>();

    public RotatableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this the framework would not call getChildStaticTransformation, and the children
        // would draw unrotated.
        setStaticTransformationsEnabled(true);
    }

    public RotatableFrameLayout(Context context) {
        super(context);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        Matrix m = t.getMatrix();

        // populateMatrix post-multiplies onto whatever m already holds, so it runs only when m is
        // unseen or differs from the stored copy, which keeps a filled matrix from being rotated
        // twice.
        if (!transformedMap.containsKey(m) || !m.equals(transformedMap.get(m))) {
            rotationType.populateMatrix(m, getWidth(), getHeight());
            // Keeps the inverse so touches, which arrive in this view's coordinates, can be mapped
            // into the children's unrotated space.
            m.invert(matrix);
            t.setTransformationType(Transformation.TYPE_MATRIX);
            transformedMap.put(m, new Matrix(m));
            LOG.debug("getChildStaticTransformation " + m);
        }
        // true tells the framework to apply t when it draws each child.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        points[0] = ev.getX();
        points[1] = ev.getY();
        // For ROTATION_90 with width 100, a touch at (100, 0) maps back to child point (0, 0); the
        // event itself is changed before it is passed on.
        matrix.mapPoints(points);
        ev.setLocation(points[0], points[1]);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        LOG.debug("invalidateChildInParent");
        // Widens every dirty region to the whole view, because a child's rectangle in its own
        // coordinates does not match where it is drawn after rotation.
        getDrawingRect(dirty);
        return super.invalidateChildInParent(location, dirty);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rotationType.kindOf90) {
            // Children are laid out unrotated and then turned, so for quarter turns they are
            // measured with the specs swapped.
            measureChildren(heightMeasureSpec, widthMeasureSpec);
        }
        else {
            measureChildren(widthMeasureSpec, heightMeasureSpec);
        }
        int maxWidth = 0;
        int maxHeight = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            if (maxWidth < childWidth) {
                maxWidth = childWidth;
            }
            if (maxHeight < childHeight) {
                maxHeight = childHeight;
            }
        }
        // Under a quarter turn each length comes from the other axis: with ROTATION_90, AT_MOST
        // and children 200 wide and 50 high, width becomes 50 and height becomes 200.
        int width = buildLength(widthMeasureSpec, maxWidth, maxHeight, MeasureSpec.getMode(widthMeasureSpec));
        int height = buildLength(heightMeasureSpec, maxHeight, maxWidth, MeasureSpec.getMode(heightMeasureSpec));

        LOG.debug(String.format("onMeasure rotationType - %s, width : %d, height : %d", rotationType, width, height));
        setMeasuredDimension(width, height);
    }

    /**
     * The parameter names are generic: the first length is used for unrotated layouts and the
     * second for quarter turns, while EXACTLY always takes the spec size; AT_MOST is handled like
     * UNSPECIFIED, so the result can exceed the spec size.
     */
    private int buildLength(int heightMeasureSpec, int maxHeight, int maxWidth, int height) {
        int length = 0;
        switch (height) {
            case MeasureSpec.EXACTLY:
                length = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
            case MeasureSpec.AT_MOST:
                if (rotationType.kindOf90) {
                    length = maxWidth;
                }
                else {
                    length = maxHeight;
                }
                break;
        }
        return length;

    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        // Takes effect at the next measure and child transformation; for example, 90 selects
        // ROTATION_270.
        rotationType = RotationType.getRotationTypeFromOrientation(degree);
        LOG.debug("setOrientation " + rotationType);
    }
}
