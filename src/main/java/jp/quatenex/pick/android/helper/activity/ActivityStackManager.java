/*
 * Keeps an ordered list of weakly referenced activities, oldest first, so the app can cap how deep
 * its own back stack grows and can find or finish activities within it. push appends at the tail
 * and finishes the oldest entry once more than five are held, while pushing the main screen
 * activity empties the list. The remove methods take entries out from the head or the tail.
 * Because the references are weak, an entry may yield null once its activity has been collected.
 */
package jp.quatenex.pick.android.helper.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;

public class ActivityStackManager {
    private static final LogObject LOG = new LogObject("njapp");

    /**
     * Receives each listed activity in turn, possibly null when that entry's weak reference has
     * been cleared.
     */
    public interface ActivityStackCallbackTraversal {
        public boolean traversal(Activity activity);
    }

    /**
     * Oldest entry at the head and newest at the tail; weak references mean the list itself does
     * not keep activities alive.
     */
    LinkedList<WeakReference<Activity>> activityList = new LinkedList<WeakReference<Activity>>();

    static final int MAX_ACTIVITY_STACK_DEPTH = 5;

    /**
     * A non-null parent means the activity is embedded in a container activity, and such children
     * are never tracked.
     */
    private boolean containedInContainer(Activity owner) {
        return owner.getParent() != null;
    }

    /**
     * Counts cleared references as well as live ones.
     */
    public int getStackSize() {
        return activityList.size();
    }

    public void push(Activity owner) {
        // The main screen activity acts as the stack root: pushing it clears the list, and it is
        // not added itself.
        if(owner instanceof MainFrameFragmentActivity) {
            activityList.clear();
        }
        else if(false == containedInContainer(owner)) {
            activityList.addLast(new WeakReference<Activity>(owner));
            
            LOG.info(String.format("(+) pushed into stack (%s, %d)", owner.getClass().getSimpleName(), activityList.size()));
    
            // Example: with five entries held, a sixth push makes the size 6, so the head entry is
            // polled and its activity finished if still alive, leaving five. Only one entry is
            // dropped per push.
            if(activityList.size() > MAX_ACTIVITY_STACK_DEPTH) {
                WeakReference<Activity> weak = activityList.poll();
                Activity activity = weak.get();
                if(activity != null) {
                    activity.finish();
                    LOG.info(String.format("(removed) since activity stack depth excceeded (%s)", activity.getClass().getSimpleName()));
                }
            }
        }
    }

    private boolean contains(Activity owner) {
        boolean result = false;
        for(WeakReference<Activity> weak : activityList) {
            Activity activity = weak.get();

            // Compares by identity; cleared references yield null, so a null owner would match any
            // collected entry.
            if(owner == activity) {
                result = true;
                break;
            }
        }

        return result;
    }

    @Deprecated
    public void popTo(Activity owner) {
        // Removes entries from the tail down to and including the owner's entry, without finishing
        // any of them; the contains check guarantees the loop reaches the owner before the list
        // runs out.
        if(contains(owner)) {
            while(true) {
                
                LOG.info(String.format("(-) poped from stack (%s, %d)", owner.getClass().getSimpleName(), activityList.size()));

                WeakReference<Activity> weak = activityList.removeLast();
                Activity activity = weak.get();
                
                if(activity == owner) {
                    break;
                }                               
            }
        }  
    }
    
    public void removeTo(Activity owner) {
        if(contains(owner)) {   
            LOG.info(String.format("(-) removeTo from stack (%s, %d)", owner.getClass().getSimpleName(), activityList.size()));
    
            for(int i = activityList.size() - 1 ; i >= 0; i--) {
                WeakReference<Activity> weak = activityList.get(i);
                Activity activity = weak.get();
                
                // Matches by hashCode rather than identity and removes only the newest matching
                // entry. Newer entries above it, and any cleared entries, stay in the list.
                if(activity != null && activity.hashCode() == owner.hashCode()) {
                    activityList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Drops every entry from the head up to and including the owner, finishing each older activity
     * that is still alive but leaving the owner itself running.
     */
    public void removeOlderThan(Activity owner) {
        if(contains(owner)) {
            while(true) {
                WeakReference<Activity> weak = activityList.poll();
                Activity activity = weak.get();
                
                if(activity == owner) {
                    break;
                }
                                    
                if(activity != null) {
                    activity.finish();
                }
            }
        }
    }

    /**
     * Returns null both for an empty list and when the newest entry's activity has been collected.
     */
    public Activity getTopMost() {
        Activity result = null;
        
        if(activityList.size() > 0) {
            WeakReference<Activity> weak = activityList.getLast();
            result = weak.get();
        }
        
        return result;
    }
    
    // callbackがtrueを返した時点で走査を終了する
    public void traversalBottomUp(ActivityStackCallbackTraversal callback) {
        if(callback != null) {
            // Walks from oldest to newest and passes null for collected entries.
            for(WeakReference<Activity> weak : activityList) {
                Activity activity = weak.get();
     
                if(true == callback.traversal(activity)) {
                    break;
                }
            }
        }        
    }
}
