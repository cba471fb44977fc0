/*
 * Loads store prices for the sections of the shop stamp category and publishes them as a
 * MarketInfo on each section. getSectionPricesAsync posts work to the main looper, where the
 * category's readiness is checked. If the cached ProductPriceMap has the container's version, it
 * is reused on a background task. Otherwise the plugin is connected through a reference count, the
 * worker polls isConnected, queries SKU details in batches of 20, caches the new map and fills the
 * sections. Either path ends with an ACTION_PRICE_LOADED local broadcast, and the new-map path
 * also releases the connection in onResult.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.google.BillingManagerGooglePlugin;
import jp.quatenex.common.android.billing.google.iab3.IabHelper;
import jp.quatenex.common.android.billing.google.iab3.IabResult;
import jp.quatenex.common.android.billing.google.iab3.SkuDetailResult;
import jp.quatenex.common.android.billing.google.iab3.SkuDetails;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.deco.model.StampTabType;
import jp.quatenex.pick.android.camera.resource.bo.ProductPriceMap;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;

public class BillingServiceV3 {
    private static final LogObject LOG = BillingUtil.LOG;

    /**
     * Batch size for getSkuDetails; for example 45 ids are queried as 0-20, 20-40 and 40-45.
     */
    private static final int GET_SKU_DETAILS_MAXIMUM = 20;

    private final Context context;
    /**
     * The billing plugin registered for PG.GOOGLE, cast to the Google plugin type.
     */
    private final BillingManagerGooglePlugin plugin;
    
    public BillingServiceV3(Context context) {
        this.context = context;
        plugin = (BillingManagerGooglePlugin) PG.GOOGLE.getPlugin();
    }

    /**
     * Returns at once, even on the main thread; callers learn the outcome from the
     * ACTION_PRICE_LOADED broadcast.
     */
    public void getSectionPricesAsync() {
        LOG.debug("Get Section Price");
        runOnUiThread(getSectionPricesAsyncRunnable);
    }

    private Runnable getSectionPricesAsyncRunnable = new Runnable() {
        @Override
        public void run() {
            final StampOverviewBo overviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
            final StampOverviewContainer overviewContainer = overviewBo.getContainer();
            
            final StampCategory category = overviewContainer.getCategoryById(StampTabType.SHOP.getCategoryId());
            
            // Work starts only when the shop category exists and is not yet marked ready;
            // otherwise nothing is broadcast.
            if (category != null && category.isAllDataReady == false) {
                final ProductPriceMap priceMap = overviewBo.getExtraData();
                final String containerVersion = overviewContainer.getVersion();

                // The cached map is reused only when its version equals the container's, so a
                // changed container forces a new query.
                if (priceMap != null && priceMap.isSameVersion(containerVersion)) {
                    fillPriceWithExistingPriceMap(category, priceMap);
                }
                else {
                    fillPriceWithNewPriceMap(overviewBo, category);
                }
            }
            else {
                LOG.debug("IAB v3 getPrice-AlreadyReady");
                LOG.debug("IAB v3 getPrice-AlreadyReady done");
            }
        }
    };
 
    private void fillPriceWithExistingPriceMap(final StampCategory category, final ProductPriceMap priceMap) {
        LOG.debug("IAB v3 getPrice-fillWithExistingMap");

        HandyAsyncCommandEx asyncCmd = new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                // With a non-null map, fillPriceInfo returns true, so this path reports success
                // unless it throws.
                return fillPriceInfo(category, priceMap);
            }

            @Override
            public void onResult(boolean result, Exception e) {
                LOG.debug("IAB v3 getPrice-fillWithExistingMap done " + result);
                notifyToListener(result, e);
            }
        };
        
        new HandyAsyncTaskEx(asyncCmd).execute();
    }

    private void fillPriceWithNewPriceMap(final StampOverviewBo overviewBo, final StampCategory category) {
        LOG.debug("IAB v3 getPrice-fillWithNewMap");

        // The connection is requested before the task starts, so setup can proceed while the
        // worker polls; onResult releases it.
        connectIfNecessary();

        HandyAsyncCommandEx asyncCmd = new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                final HandyProfiler profiler = new HandyProfiler(LOG);

                // On a timeout the worker reports false, and onResult still disconnects.
                if (waitUntilConnected() == false) {
                    return false;
                }
                
                // The capacity is the section count; the list grows further when regular-price ids
                // are added, and duplicates are kept.
                final ArrayList<String> productIds = new ArrayList<String>(category.getSectionSummaries().size());
                for (final StampSectionSummary summary : category.getSectionSummaries()) {
                    productIds.add(summary.productId);
                    if (StringUtils.isNotEmpty(summary.regularPriceProductId)) {
                        productIds.add(summary.regularPriceProductId);                        
                    }                    
                }

                final StampOverviewContainer overviewContainer = overviewBo.getContainer();
                // getSectionPrices always returns a map; a batch that failed only leaves its
                // products without entries.
                final ProductPriceMap priceMap = getSectionPrices(overviewContainer.getVersion(), productIds);

                final boolean result = fillPriceInfo(category, priceMap);

                if (result) {
                    // The map is cached on the overview together with its version for the reuse
                    // check in the runnable.
                    overviewBo.setExtraData(priceMap);
                }
                else {
                    overviewBo.setExtraData(null);
                }
                profiler.tockWithDebug("GetPriceFromMarket done");
                
                return result;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                LOG.debug("IAB v3 getPrice-fillWithNewMap done " + result);
                // Balances connectIfNecessary, so the plugin is disposed once the last pending
                // load finishes.
                disconnectIfNecessary();
                notifyToListener(result, e);
            }
        };
        
        new HandyAsyncTaskEx(asyncCmd).execute();
    }

    /**
     * Walks productIds in windows of GET_SKU_DETAILS_MAXIMUM: with 25 ids, subStart goes 0, then
     * 20, and the loop ends when subEnd reaches 25.
     */
    private ProductPriceMap getSectionPrices(String containerVersion, ArrayList<String> productIds) {
        final ProductPriceMap priceMap = new ProductPriceMap(containerVersion);

        int subStart = 0;
        while (subStart < productIds.size()) {
            final int subEnd = Math.min(subStart + GET_SKU_DETAILS_MAXIMUM, productIds.size());
            
            // subList is a view of productIds, so the window is copied into its own list before it
            // is passed on.
            final ArrayList<String> productIdsSub = new ArrayList<String>(productIds.subList(subStart, subEnd));
            
            final SkuDetailResult skuDetailResult = plugin.getSkuDetails(productIdsSub);
            LOG.debug("IAB v3 get price result(" + subStart + "-" + subEnd + ")=" + skuDetailResult.isSuccess() + ", " + productIdsSub);

            // A failed batch is skipped and the loop goes on with the next window.
            if(skuDetailResult.isSuccess()){
                ArrayList<SkuDetails> skuDetails = skuDetailResult.getSkuDetailList();
    
                for(SkuDetails skuDetail : skuDetails) {
                    LOG.debug("IAB v3 get price " + skuDetail.getSku() + " : " + skuDetail.getPrice());
    
                    priceMap.putPrice(skuDetail.getSku(), skuDetail.getPrice());
                }
            }
            
            subStart = subEnd;
        }

        return priceMap;
    }

    /**
     * Only the boolean goes into the broadcast; the exception is not passed on.
     */
    private void notifyToListener(boolean result, Exception e) {
        Intent intent = new Intent("jp.quatenex.linecamera.android.billing.ACTION_PRICE_LOADED");
        intent.putExtra("result", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * A new Handler is made on each call; posting defers the runnable even when the caller is
     * already on the main thread.
     */
    private static void runOnUiThread(final Runnable runnable) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * volatile so that the polling worker sees the value written by the setup callback.
     */
    private volatile boolean isConnected = false;

    /**
     * Sleeps 100, 200, … 1000 ms, 5.5 s in all, checking the flag before each sleep. An interrupt
     * is logged and the loop goes on.
     */
    private boolean waitUntilConnected() {
        long waitTime = 100;
        
        for (int i = 0; i < 10; i++) {
            if (isConnected) {
                LOG.debug("IAB v3 waitUntilConnected connect succeed");
                return true;
            }
  
            try {
          
                Thread.sleep(waitTime);
                LOG.debug("IAB v3 waitUntilConnected wait " + waitTime);
            }
            catch (InterruptedException e) {
                LOG.error("IAB v3 waitUntilConnected", e);
            }
            waitTime += 100;
        }
        LOG.error("IAB v3 waitUntilConnected connect fail.");
        return false;
    }

    /**
     * Number of pending loads that need the connection; setup starts only when it goes from 0 to
     * 1.
     */
    private int connectCount = 0;
    
    private void connectIfNecessary() {
        if (connectCount == 0) {
            LOG.debug("IAB v3 connect internal");
            
            plugin.setupIAB3(context, setupListener);
        }
        connectCount++;
        LOG.debug("IAB v3 connect " + connectCount + " " + isConnected);
    }

    private void disconnectIfNecessary() {
        LOG.debug("IAB v3 disconnect " + connectCount + " " + isConnected);

        connectCount--;
        
        // Dispose happens only when the last user leaves and setup had succeeded; after a failed
        // setup there is nothing to dispose.
        if (connectCount == 0) {
            if (isConnected) {
                LOG.debug("IAB v3 disconnect internal");
        
                plugin.disposeIab3();
        
                isConnected = false;
            }
        }
    }

    private IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            LOG.debug("IAB v3 setup " + result.isSuccess());
            
            // A failed setup leaves this false, so waitUntilConnected runs until its timeout.
            isConnected = result.isSuccess();
        }
    };
    
    /**
     * A null map returns false and leaves the category untouched. Otherwise each section gets a
     * MarketInfo built from the prices of its productId and its regularPriceProductId, and the
     * category is marked ready, so later getSectionPricesAsync calls skip it.
     */
    private static boolean fillPriceInfo(StampCategory category, ProductPriceMap priceMap) {
        boolean isAllDataReady;
        
        if (priceMap == null) {
            isAllDataReady = false;
        }
        else {
            isAllDataReady = true;
            
            for (StampSectionSummary sectionSummary : category.getSectionSummaries()) {
                String price = priceMap.getPrice(sectionSummary.productId);
                
                String regularPrice = priceMap.getPrice(sectionSummary.regularPriceProductId);
                
                sectionSummary.marketInfo = new MarketInfo(price, regularPrice);
            }

            category.isAllDataReady = isAllDataReady;
        }
        
        return isAllDataReady; 
    }
}
