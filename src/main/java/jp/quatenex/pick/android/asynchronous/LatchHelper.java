/*
 * Waits on a CountDownLatch with a fixed two-second limit and logs an interrupt instead of
 * throwing it.
 */
package jp.quatenex.pick.android.asynchronous;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.lang.LogObject;

public class LatchHelper {

    static final LogObject LOG = new LogObject("njapp");

    public static final int WAIT_TIMEOUT = 2;

    public static void awaitSafely(CountDownLatch latch) {
        try {
            // Returns either when the count reaches zero or when the timeout passes, without
            // telling the caller which one happened.
            latch.await(WAIT_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            LOG.warn(e);
        }
    }
}
