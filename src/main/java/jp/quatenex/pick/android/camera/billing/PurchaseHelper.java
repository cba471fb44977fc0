/*
 * Runs one stamp purchase and reports its outcome as a local broadcast. With realPurchase, start
 * registers a PurchaseReserveHttpTask as the shop server and calls InAppBilling. Otherwise it
 * skips billing and builds a successful BillingResult by hand. Both paths run
 * PurchaseListenerAsyncCommand, which checks the result against the reservation task and records
 * the product. Its onResult then calls the listener, which clears isRunning, marks the stamp
 * overview dirty on success and broadcasts the outcome.
 */
package jp.quatenex.pick.android.camera.billing;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.BillingListener;
import jp.quatenex.common.android.billing.BillingResult;
import jp.quatenex.common.android.billing.InAppBilling;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;

public class PurchaseHelper {
    private static final LogObject LOG = BillingUtil.LOG;

    private static final String SHOP_SERVER = "CameraStampShop";
    private static final String RESERVE_SUB_URL = "/stampShop/payReserve";

    /**
     * Set true by start and cleared only inside the result listener, so it stays true until an
     * outcome is reported.
     */
    private boolean isRunning = false;
    
    public boolean isRunning() {
        return isRunning;
    }

    public void start(final Activity activity, final String productId, final String priceString, final long sectionId, boolean realPurchase) {
        LOG.debug("Purchase Start. id:" + productId + ", price:" + priceString + ", sectionId=" + sectionId + ", " + isRunning + " - " + realPurchase);

        isRunning = true;
        final HandyProfiler profiler = new HandyProfiler(LOG);

        final OnResultListener onResultListener = new OnResultListener() {
            @Override
            public void onResult(boolean isSuccess, String productId, int errorStatus, String errorMessage) {
                isRunning = false;
                
                // Receivers always get "result"; they also get "productId" on success, or
                // "errorStatus" and "errorMessage" on failure.
                Intent result = new Intent("jp.quatenex.linecamera.android.billing.ACTION_PURCHASED");
                result.putExtra("result", isSuccess);

                if (isSuccess) {
                    result.putExtra("productId", productId);

                    StampOverviewBo stampOverviewBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
                    stampOverviewBo.setDirty();
                    
                    LOG.debug("Purchase result : success. " + productId);
                } else {
                    result.putExtra("errorStatus", errorStatus);
                    result.putExtra("errorMessage", errorMessage);

                    LOG.warn("Purchase result : fail. " + errorStatus + " " + errorMessage);
                }

                LocalBroadcastManager.getInstance(activity).sendBroadcast(result);
                profiler.tockWithDebug("Purchase done");
            }
        };
        
        String reserveUrl = ServerTypeHelper.getserverType().getServer() + RESERVE_SUB_URL;
        
        if (realPurchase) {
            final PurchaseReserveHttpTask task = new PurchaseReserveHttpTask(activity, reserveUrl);
            // Registered under the same server name that purchaseItem passes below.
            InAppBilling.setShopServer(SHOP_SERVER, task);
            
            PurchaseInfo purchaseInfo = PurchaseSetting.getNewPurchaseInfo(productId, priceString, sectionId);
            BillingListener billingListener = new BillingListener() {
                @Override
                public void onPurchaseResult(BillingResult result) {
                    // The same task instance is passed on, so the productId set during reservation
                    // is the one recorded and reported.
                    HandyAsyncCommandEx asyncCommand = new PurchaseListenerAsyncCommand(result, task, onResultListener);
                    new HandyAsyncTaskEx(asyncCommand).execute();
                }
            };
            
            InAppBilling.purchaseItem(activity, billingListener, SHOP_SERVER, purchaseInfo);
        
        } else {
            // No reservation runs on this path, so productId is set directly for the command to
            // record and report.
            PurchaseReserveHttpTask task = new PurchaseReserveHttpTask(activity, reserveUrl);
            task.productId = productId;

            // The hand-built result goes through the same reservation check and recording as a
            // real billing result.
            HandyAsyncCommandEx asyncCommand = new PurchaseListenerAsyncCommand(new BillingResult(true, null, null), task, onResultListener);
            new HandyAsyncTaskEx(asyncCommand).execute();
        }
    }
    
    private static class PurchaseListenerAsyncCommand implements HandyAsyncCommandEx {
        private final BillingResult result;
        private final PurchaseReserveHttpTask reserveTask;
        private final OnResultListener onResultListener;

        public PurchaseListenerAsyncCommand(final BillingResult result,
                final PurchaseReserveHttpTask reserveTask, final OnResultListener onResultListener) {
            this.result = result;
            this.reserveTask = reserveTask;
            this.onResultListener = onResultListener;
        }

        @Override
        public boolean executeExceptionSafely() throws Exception {
            // The reservation check runs only when billing reported success, and a failed check
            // may fill result.error for onResult.
            boolean correctReturnParam = result.result && reserveTask.isCorrectReturnParam(result);

            if (correctReturnParam) {
                // The product is stored only after both checks pass.
                DBUtil.insertPurchaseProduct(reserveTask.productId);
            }
            
            return correctReturnParam;
        }

        @Override
        public void onResult(boolean result, Exception exception) {
            if (result) {
                // Success reports status 0 and no message.
                onResultListener.onResult(result, reserveTask.productId, 0, null);
            } else {
                // this.result is needed because the parameter named result shadows the field. Its
                // error may have been set by isCorrectReturnParam, and a generic BillingError is
                // used when none exists.
                BillingError error = this.result.error;
                if (error == null) {
                    error = new BillingError(4, 99);
                }
                onResultListener.onResult(result, null, error.status, error.statusMessage);
            }
        }
    }

    private interface OnResultListener {
        void onResult(boolean result, String productId, int errorStatus, String errorMessage);
    }
}
