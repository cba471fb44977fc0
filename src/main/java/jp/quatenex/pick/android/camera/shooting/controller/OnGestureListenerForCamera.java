/*
 * Joins the platform gesture and double-tap callbacks with hooks for raw move and extra-pointer
 * down and up events, and a setSingleTabEnabled switch.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public interface OnGestureListenerForCamera extends GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    
    void onActionMove(View v, MotionEvent event);
    
    void onActionPointerDown(View v, MotionEvent event);
    
    void onActionPointerUp(View v, MotionEvent event);

    void setSingleTabEnabled(boolean enabled);

}
