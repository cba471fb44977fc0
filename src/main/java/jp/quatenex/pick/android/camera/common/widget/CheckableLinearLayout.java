/*
 * Treats its direct children as Checkable items addressed by index. It reads and writes single
 * states, counts them, and gets or sets them as boolean arrays. It can also copy from or compare
 * with another layout of the same shape, and it can block user touches. Every child is cast to
 * Checkable, and to CompoundButton when a listener is set, so a child of another type throws
 * ClassCastException.
 */
package jp.quatenex.pick.android.camera.common.widget;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class CheckableLinearLayout extends LinearLayout {
    /**
     * When true, onInterceptTouchEvent claims every touch, so the user cannot toggle children,
     * while code can still change their states.
     */
    private boolean isInterceptTouchEvent; // 유저임의로 터치를 하지못하게 하기 위한 flag
    private boolean isRestoreInstanceStateCalled = false;
    
    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public boolean isChecked(int position) {
        // position must be a valid child index; otherwise getChildAt returns null and the call
        // fails.
        Checkable child = (Checkable)getChildAt(position);
        return child.isChecked();
    }
    
    public void setChecked(int position, boolean isChecked) {
        Checkable child = (Checkable)getChildAt(position);
        child.setChecked(isChecked);
    }
    
    public int getCheckedCount() {
        int count = 0;
        for (int i=0; i<getChildCount(); i++) {
            Checkable child = (Checkable)getChildAt(i);
            if (child.isChecked()) count++;
        }
        return count;
    }
    
    public boolean[] getCheckedArray() {
        boolean[] array = new boolean[getChildCount()];
        for (int i=0; i<getChildCount(); i++) {
            array[i] = ((Checkable)getChildAt(i)).isChecked();
        }
        return array;
    }
    
    public void setCheckedArray(boolean[] array) {
        // array needs at least getChildCount() entries, and any extra entries are ignored.
        for (int i=0; i<getChildCount(); i++) {
            ((Checkable)getChildAt(i)).setChecked(array[i]);
        }
    }
    
    public void setCheckableFromUser(boolean condition) {
    	// true lets the user toggle children, and false blocks their touches.
    	isInterceptTouchEvent = !condition;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		return isInterceptTouchEvent || super.onInterceptTouchEvent(ev);
	}
    
    /** 매개변수 that의 상태를 this에 그대로 복사한다*/
    public void copyFrom(CheckableLinearLayout that) {
        // The loop runs over this layout's children, so that must have at least as many children;
        // any extra children in that are ignored.
        for (int i=0; i<getChildCount(); i++) {
            Checkable child = (Checkable)getChildAt(i);
            Checkable otherChild = (Checkable)that.getChildAt(i);
            
            child.setChecked(otherChild.isChecked());
        }
    }
    
    /** 매개변수 this와 that의 상태가 같은지 확인한다*/
    public boolean isSame(CheckableLinearLayout that) {
        // Different child counts mean the layouts are not the same; otherwise states are compared
        // index by index.
        if (getChildCount() != that.getChildCount()) return false;
        
        for (int i=0; i<getChildCount(); i++) {
            Checkable child = (Checkable)getChildAt(i);
            Checkable otherChild = (Checkable)that.getChildAt(i);
            
            if (child.isChecked() != otherChild.isChecked()) return false;
        }
        
        return true;
    }
    
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        for (int i=0; i<getChildCount(); i++) {
            CompoundButton child = (CompoundButton) getChildAt(i);
            child.setOnCheckedChangeListener(listener);
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
        // This is set after the framework restores saved state and is never reset, so it reports
        // whether a restore has happened at any point in this view's life.
        isRestoreInstanceStateCalled = true;
    }
    
    public boolean isRestoreInstanceStateCalled() {
        return isRestoreInstanceStateCalled;
    }
}
