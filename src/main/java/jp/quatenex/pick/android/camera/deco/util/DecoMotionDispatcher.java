/*
 * Fans out deco motion events to registered listeners: each dispatch call loops over the set and
 * calls the same method on every listener.
 */
package jp.quatenex.pick.android.camera.deco.util;

import android.graphics.Point;

import java.util.HashSet;

import jp.quatenex.pick.android.camera.deco.listener.OnDecoMotionListener;

public class DecoMotionDispatcher {

    /**
     * A HashSet ignores repeat adds of the same listener, so each listener gets one callback per
     * event, and the call order follows hashing, not registration.
     */
    private HashSet<OnDecoMotionListener> listenerSet;

    public DecoMotionDispatcher() {
        listenerSet = new HashSet<OnDecoMotionListener>();
    }

    public void addListener(OnDecoMotionListener listener) {
        listenerSet.add(listener);
    }
    
    public void removeListener(OnDecoMotionListener listener) {
        listenerSet.remove(listener);
    }

    public void dispatchDecoMotionScrolled(Point coord) {
        for (OnDecoMotionListener listener : listenerSet) {
            listener.onDecoMotionScroll(coord);
        }
    }
    
    public void dispatchDecoMotionReset() {
        for (OnDecoMotionListener listener : listenerSet) {
            listener.onDecoMotionReset();
        }
    }
}
