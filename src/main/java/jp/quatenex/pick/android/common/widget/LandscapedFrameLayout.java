/*
 * Draws children turned a quarter turn into a landscape frame, and adjusts measuring, touch input
 * and redraws to match. While drawing each child, the child's matrix is rotated -90 degrees and
 * moved down by this layout's height, and its inverse is kept in a shared field. Touch events pass
 * through that inverse before dispatch, so children get points in their own unrotated frame.
 * Measuring swaps the specs for the children and swaps their sizes back for this layout.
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

public class LandscapedFrameLayout extends FrameLayout {

	
	static final LogObject LOG = new LogObject("njapp");
	
	/**
	 * Maps each transformation matrix to a copy of its state right after rotation, so a matrix
	 * already in that state is not rotated again.
	 */
	HashMap<Matrix, Matrix> transformedMap = new HashMap<Matrix, Matrix>();
	/**
	 * Inverse of the last child transformation, used by mapEvent; it stays identity until a child
	 * has been drawn.
	 */
	private Matrix matrix = new Matrix();
	private float[] points = new float[2];
	
	public LandscapedFrameLayout(Context context) {
		super(context);

		// Without this the framework never calls getChildStaticTransformation, and children would
		// draw unrotated.
		setStaticTransformationsEnabled(true);
	}

	public LandscapedFrameLayout(Context context, int theme) {
		super(context);
		
		setStaticTransformationsEnabled(true);
	}

	public LandscapedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setStaticTransformationsEnabled(true);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		Matrix m = t.getMatrix();
		if (transformedMap.containsKey(m) == false || 
				m.equals(transformedMap.get(m)) == false) {
			
			m.postRotate(-90f);
			m.postTranslate(0f, getHeight());
			
			// Example with height 100: child point (80,30) draws at (30,20), and the inverse maps
			// a touch at (30,20) back to (80,30).
			m.invert(matrix);
			
			t.setTransformationType(Transformation.TYPE_MATRIX);
			
			transformedMap.put(m, new Matrix(m));

		}
		
		return true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mapEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
    private void mapEvent(MotionEvent ev) {
		points[0] = ev.getX();
		points[1] = ev.getY();
		matrix.mapPoints(points);
		ev.setLocation(points[0], points[1]);
    }

	@Override
	public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
		// A child's dirty rectangle is in its unrotated frame, so the whole layout is marked dirty
		// instead.
		getDrawingRect(dirty);
		return super.invalidateChildInParent(location, dirty);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(heightMeasureSpec, widthMeasureSpec);

		int maxWidth = 0;
		int maxHeight = 0;
		
		int childCount = getChildCount();
		for (int i = 0; i < childCount; ++i) {
			View view = getChildAt(i);
			int width = view.getMeasuredWidth();
			int height = view.getMeasuredHeight();
			if (maxWidth < width) {
				maxWidth = width;
			}
			if (maxHeight < height) {
				maxHeight = height;
			}
		}

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Unless the size is exact, width takes the tallest child and height the widest, e.g. a
		// 300x100 child gives a 100x300 layout.
		if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
			width = maxHeight;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
			height = maxWidth;
		}

		setMeasuredDimension(width, height);
	}
	
	enum MeasureSpecMode {
		AT_MOST(MeasureSpec.AT_MOST),
		EXACTLY(MeasureSpec.EXACTLY),
		UNSPECIFIED(MeasureSpec.UNSPECIFIED),
		UNKOWN(-1);
		
		private int type;
		
		MeasureSpecMode(int type) {
			this.type = type;
		}
		
		/**
		 * Compares the given value with each constant's mode value and returns UNKOWN when none
		 * matches.
		 */
		static MeasureSpecMode getMode(int measuerSpec) {
			
			for (MeasureSpecMode mode : MeasureSpecMode.values()) {
				if (mode.type == measuerSpec) {
					return mode;
				}
			}
			
			return MeasureSpecMode.UNKOWN;
		}
	
	}

}
