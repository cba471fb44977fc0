/*
 * Runs a throttled background check that cancels downloads of purchased stamp sections whose
 * products DBUtil reports as abused. start gates each run with an IntervalChecker: startInMain
 * before the task, checkInWork and updateLastTimeInWork inside it, and endInMain in onResult. The
 * worker takes the available product list from the caller or from GetAvailableProductHttpTask. It
 * matches the abused ones against the sections of the purchased category and cancels each match
 * through ManualSectionBo. When at least one section matches, the overview is marked dirty and an
 * ACTION_ABUSED local broadcast carries the affected section ids.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Arrays;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBo;
import jp.quatenex.pick.android.camera.resource.bo.ManualSectionBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;

public class AbuseCheckHelper {
    
    private static final LogObject LOG = BillingUtil.LOG;
    
    /**
     * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    public static final long DEFAULT_ABUSE_CHECK_INTERVAL = 1000 * 60 * 60;
    /**
     * Read only in the constructor, so a helper keeps the interval that was current when it was
     * built.
     */
    private static long sAbuseCheckInterval = DEFAULT_ABUSE_CHECK_INTERVAL;

    private final IntervalChecker intervalChecker;

    public AbuseCheckHelper(Context context) {
        // The checker gets the key name and the interval in force at construction time.
        intervalChecker = new IntervalChecker(context, "lastAbuseCheckTime", sAbuseCheckInterval);
    } 

    /**
     * force skips only the startInMain gate; the worker still calls checkInWork and can stop
     * there. A null givenAvailableProducts makes the worker fetch the list over HTTP.
     */
    public void start(final Context context, final boolean force, final String[] givenAvailableProducts) {
        LOG.debug("Abuse Check interval=" + sAbuseCheckInterval + ", force="+ force + ", given=" + givenAvailableProducts);
        if(force || intervalChecker.startInMain()) {
            final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            
            HandyAsyncCommandEx asyncCmd = new AbuseCheckAsyncCommand(context, localBroadcastManager, givenAvailableProducts);

            // The command's executeExceptionSafely runs as the task body, and onResult receives
            // its boolean together with any exception.
            new HandyAsyncTaskEx(asyncCmd).execute();            
        }
    }

    /**
     * Affects only helpers constructed after the call, because the constructor copies the value
     * into the IntervalChecker.
     */
    public static void setInterval(long interval) {
        sAbuseCheckInterval = interval;
    }

    /**
     * Non-static so that it shares the outer helper's intervalChecker.
     */
    private class AbuseCheckAsyncCommand implements HandyAsyncCommandEx {
        private final Context context;
        private final LocalBroadcastManager localBroadcastManager;
        private final String[] givenAvailableProducts;
        /**
         * Sized to the number of abused products and filled from index 0, so unused slots stay 0;
         * for example, 3 abused products with 1 matching section give {id, 0, 0}, and the whole
         * array is broadcast.
         */
        private long[] abusedSectionIds;

        public AbuseCheckAsyncCommand(Context context, LocalBroadcastManager localBroadcastManager, String[] givenAailableProducts) {
            this.context = context;
            this.localBroadcastManager = localBroadcastManager;
            this.givenAvailableProducts = givenAailableProducts;
        }

        @Override
        public boolean executeExceptionSafely() throws Exception {
            // A false return here means onResult gets false, so nothing is broadcast.
            if (!intervalChecker.checkInWork()) {
                return false;
            }

            // The check time is recorded before the product fetch, so a failed fetch still counts
            // as a check for the interval.
            intervalChecker.updateLastTimeInWork();
            
            HandyProfiler profiler = new HandyProfiler(LOG);

            String[] availableProducts;
            if(givenAvailableProducts == null) {
                availableProducts = GetAvailableProductHttpTask.execute(context);
                // A failed fetch ends the run as "nothing abused".
                if(availableProducts == null) {
                    return false;
                }
            } else {
                availableProducts = givenAvailableProducts;
            }
            
            final String[] abusedProducts = DBUtil.getAbusedProducts(availableProducts);
            LOG.debug("AbuseCheck abused products : " + abusedProducts.length + ", available products : " + availableProducts.length);
            
            int abusedSectionCount = 0;
            abusedSectionIds = new long[abusedProducts.length];
            
            // With no abused products the category lookup is skipped and the count stays 0, so the
            // result is false.
            if (abusedProducts.length > 0) {
                final StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
                final StampOverviewContainer container = overviewBo.getContainer();
                final StampCategory purchasedCategory = container.getCategoryById(StampTabType.PURCHASED.getCategoryId());
                
                // Without the purchased category no section can be matched, so the run reports
                // false.
                if (purchasedCategory == null) {
                    LOG.warn("AbuseCheck : Purchased Category not found");
                    return false;
                }
                else {

                    // sorted for binarySearch below
                    Arrays.sort(abusedProducts);
                        
                    // A new ManualSectionBoImpl is created here rather than taken from the bean
                    // container.
                    final ManualSectionBo manualSectionBo = new ManualSectionBoImpl();
    
                    for (final StampSectionSummary summary : purchasedCategory.getSectionSummaries()) {
                        // binarySearch returns a non-negative index only when the id is present,
                        // which depends on the sort above.
                        if (Arrays.binarySearch(abusedProducts, summary.productId) >= 0) {
                            LOG.debug("AbuseCheck abused product : " + summary.productId + " " + summary.id);
    
                            manualSectionBo.cancelDownload(summary.id);
                            abusedSectionIds[abusedSectionCount++] = summary.id; 
                        }
                    }
                }
            }
            
            profiler.tockWithDebug("AbuseCheck done");
            // True only when at least one section was cancelled, which is the only case that
            // triggers the broadcast.
            return abusedSectionCount > 0;
        }
        
        @Override
        public void onResult(boolean result, Exception e) {
            if (result) {
                StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
                // Marks the cached overview as changed so it is reloaded without the cancelled
                // sections.
                overviewBo.setDirty();

                LOG.debug("AbuseCheck result : success. " + abusedSectionIds.length);
                    
                Intent intent = new Intent("jp.quatenex.linecamera.android.billing.ACTION_ABUSED");
                // The "result" extra is always true here, because this branch runs only on
                // success.
                intent.putExtra("result", result);
                intent.putExtra("sectionIds", abusedSectionIds);
                localBroadcastManager.sendBroadcast(intent);
            }
            
            intervalChecker.endInMain();             
        }
    }
 

}
