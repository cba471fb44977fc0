/*
 * Tracks recent swipe times to decide whether the user is swiping quickly. record() stores the
 * current time in milliseconds in a shared static list. getState() compares the latest entries
 * with the time now, and clear() empties the history.
 */
package jp.quatenex.gallery.android.util;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class SwipeUtils {
    
    private static List<Long> listSwipeTime = new LinkedList<Long>();
    
    public static final int NORMAL = 0;
    public static final int FAST = 1;
    
    public static int getState() {
        // With two or fewer recorded swipes, the state is always NORMAL.
        if (listSwipeTime.size() <= 2) {
            return NORMAL;
        } else {
            // FAST if the latest swipe was at most 200 ms ago. Otherwise, FAST if the third-latest
            // swipe averages at most 600 ms per step. For example, if it was 1500 ms ago, 1500 / 3
            // = 500, which gives FAST.
            if ( getAverageInterval(listSwipeTime.get( listSwipeTime.size() - 1 ), 1) <= 200 ) {
                return FAST;
            } else if ( getAverageInterval(listSwipeTime.get( listSwipeTime.size() - 3 ), 3) <= 600 ) {
                return FAST;
            } else {
                return NORMAL;
            }
        }
    }
    
    public static void clear() {
        listSwipeTime.clear();
    }
    
    public static void record() {
        listSwipeTime.add(Calendar.getInstance().getTime().getTime());
        // When the list reaches 20 entries, the 10 oldest are dropped, so it holds between 10 and
        // 19 entries after that.
        if (listSwipeTime.size() >= 20) {
            for (int i = 0; i < 10; i++) {
                listSwipeTime.remove(0);
            }
        }
    }
    
    private static int getAverageInterval(long historyTime, int historySize) {
        long now = Calendar.getInstance().getTime().getTime();
        // The elapsed milliseconds are cast to int before the integer division, so fractions are
        // dropped. For example, 1000 / 3 gives 333.
        return (int)(now - historyTime) / historySize;
    }
    
}
