package jp.quatenex.common.android.billing.google;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.google.checkout.BillingService;
import jp.quatenex.common.android.billing.google.checkout.CheckoutConsts;
import jp.quatenex.common.android.billing.google.checkout.PurchaseObserver;
import jp.quatenex.common.android.billing.google.checkout.Security;
import jp.quatenex.common.android.billing.google.util.ReceiptAnalysis;
import jp.quatenex.common.android.billing.restore.RestoreAction;
import jp.quatenex.common.android.billing.restore.model.RestoreProduct;
import jp.quatenex.common.android.billing.restore.model.RestoreReceipt;

/**
 * Restores Google purchases for one request, matching receipts to the request's nonce and failing
 * after 15 seconds with no matching callback.
 */
public class RestoreActionGoogle extends RestoreAction {
    private static LogObject log = new LogObject("billing_plugin_google");
    RestoreObserver observer;
	BillingService billingService;
	BillingManagerGooglePlugin plugin;
	
    // 응답확인용 타이머
    protected Timer responseTimer = null;
    /**
     * 응답을 받지 못한채로 정해진 시간을 넘겼을때를 감시하기 위한 시간(밀리초)이다
     * 이름은 응답(response)이지만 PurchaseObserver내에 들어오는 리턴의 시간을 말하는것이다.
     * 즉, 클라이언트와 결제서버 사이에 요청후 응답을 시간제한이 아니라 클라이언트와 결제 모듈사이의 콜백 시간 제한을 둔다
     */
    private final long responseWaitTime = 15 * 1000;
    
	
    // 복구 시작
    @Override
	protected void onStartRestore() {
        // The plugin is checked for null here; the helpers called later assume it exists.
        BillingManagerGooglePlugin plugin = (BillingManagerGooglePlugin) PG.GOOGLE.getPlugin();
        if (plugin == null) {
            onFail(1, 1, "google plugin not exist");
            return;
        }
        
        // A nonce of 0 is rejected because a receipt whose nonce is missing or unparsable also
        // reads as 0 and would then match.
        if (!isValidRequest()) {
            onFail(1, 1, "restoreRequest invalid");
            return;
        }
    	
        // 오브저버를 복구용으로 바꾼다
        registerObserver();
        
        //////// 복구 시작
        billingService = plugin.getBillingService();
        // 마켓이 활성화 되어있어야 한다
        if (!billingService.checkBillingSupported()) {
        	// On failure the method stops here; on success, the result arrives later through
        	// onBillingSupported on the observer.
        	onFail(1, 21, "market Supported fail 1");
        }
        // 체크 시작하면 observer를 통해 받는다
	}

    /**
     * Runs after the restore ends, so the timer cannot fire late and the default observer is back
     * in place.
     */
    @Override
    protected void onPostRestore() {
        stopResponseTimer();
        unregisterObserver();
    }
    
    // 유효한 요청인지 점검한다
    private boolean isValidRequest() {
        return (restoreRequest.nonce != 0);
    }

    /**
     * PurchaseObserver를 등록한다
     */
    private void registerObserver() {
    	// The Handler binds to the calling thread's looper, so observer callbacks are posted to
    	// that thread.
    	observer = new RestoreObserver(context, new Handler());
        BillingManagerGooglePlugin plugin = (BillingManagerGooglePlugin) PG.GOOGLE.getPlugin();
        plugin.registerObserver(observer);
    }
    
    /**
     * PurchaseObserver를 해제한다
     */
    private void unregisterObserver() {
        BillingManagerGooglePlugin plugin = (BillingManagerGooglePlugin) PG.GOOGLE.getPlugin();
        plugin.unRegisteAndRegistDefaultObserver();
    }

    /**
     * 복구를 담당하는 옵저버다.
     */
    private class RestoreObserver extends PurchaseObserver  {
        public RestoreObserver(Context context, Handler handler) {
            super(context, handler);
        }
        @Override
        public void onBillingSupported(boolean supported) {
            log.debug("RestoreObserver onBillingSupported " + supported);
            if (supported) {
                // 응답제한시간 타이머 시작
                startResponseTimer();
                
                // 복구 시작
            	billingService.restoreTransactions(restoreRequest.nonce);
            } else {
            	// The timer has not started on this path, so nothing needs to be stopped.
            	onFail(1, 21, "market Supported fail 2");
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, CheckoutConsts.ResponseCode responseCode) {
            log.debug("RestoreObserver onRequestPurchaseResponse " + responseCode);
            if (responseCode != CheckoutConsts.ResponseCode.RESULT_OK) {
            	// The timer keeps running here; it is cancelled only by onPostRestore or a
            	// matching receipt.
            	onFail(3, 1, "response code " + responseCode);
            }
        }
        
        public void onPurchaseStateChangeAll(int startId, ArrayList<Security.VerifiedPurchase> purchases, String signedData, String signature) {
        	log.debug("RestoreObserver onPurchaseStateChangeAll count:" + purchases.size() + " startId:" + startId + " signedData:" + signedData + " signature:" + signature);
            // 복구할때는 여러개중에 일치하는 것을 찾아서 복구한다
            // 다수의 응답이 동시에 처리된다고 해도(당장 보기엔 GoogleBilling 구조상 안될것 같지만..)
            // nonce가 일치하는 복구 요청에 해당하는 수신의 merchant_id만 받아야 한다
            long nonce = ReceiptAnalysis.getNonce(signedData);
            // A receipt with another nonce belongs to some other request, so it is passed to the
            // plugin's priority confirm queue instead of being consumed here.
            if (restoreRequest.nonce != nonce) {
                // 다른 nonce는 버린다
                log.warn("nonce diff. requestNonce:" + restoreRequest.nonce + " receiptNonce:" + nonce);
                // 이런 거는 우선적 컨펌 큐로 넣는다(confirmByPriority)
                BillingManagerGooglePlugin plugin = (BillingManagerGooglePlugin) PG.GOOGLE.getPlugin();
                if (plugin != null) {
                    plugin.confirmByPriority(purchases, signedData, signature, startId);
                }
            } else {
                // 일치한 것만 받는다
                onReceiveGoogleRestore(purchases, signedData, signature);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, CheckoutConsts.ResponseCode responseCode) {
            log.debug("RestoreObserver onRestoreTransactionsResponse " + responseCode.toString());
            if (responseCode != CheckoutConsts.ResponseCode.RESULT_OK) {
                onFail(3, 1, "response code " + responseCode);
            }
        }
    }
    
    /**
     * 구글 복구 응답을 처리한다
     * @param verifiedPurchases
     * @param signedData
     * @param signature
     */
    public void onReceiveGoogleRestore(ArrayList<Security.VerifiedPurchase> verifiedPurchases, String signedData, String signature) {
        // 응답을 받았으니 타이머를 정지한다
        stopResponseTimer();
        
        // listener unregist
        unregisterObserver();
        
        // 복구목록이 0이면 실패가 아니라 그냥 없을 뿐이다
        if (verifiedPurchases.size() == 0) {
            // 복원 아이템이 없는 것임
            log.debug("restore count 0");
            // An empty list means nothing to restore and counts as success, not failure.
            onSuccess(new ArrayList<RestoreProduct>(), restoreRequest.returnParam);
        } else {
            // With ignoreConfirm the products are read straight from signedData, and the server
            // confirm step is skipped.
            if (restoreRequest.ignoreConfirm) {
                log.debug("ignore Confirm");
                ArrayList<RestoreProduct> restoreProducts = ReceiptAnalysis.getRestoreProducts(signedData);
                onSuccess(restoreProducts, restoreRequest.returnParam);
            } else {
                // 복구시작
                confirmRestore(new RestoreReceipt(signedData, signature));
            }
        }
    }
    
    /**
     * 응답 타이머를 시작한다
     */
    public void startResponseTimer() {
        // A timer that is already running is cancelled first, so only one timeout is ever pending.
        stopResponseTimer();

        responseTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer's own thread, not on the Handler thread.
                log.debug("restore response TimeOver");

                // 응답이 없는채로 정해진 시간이 지났다
                onFail(3, 1, "response time over");
            }
        };

        try {
            // Fires once, 15000 ms after scheduling; there is no repeat.
            responseTimer.schedule(timerTask, responseWaitTime);
        } catch (Exception e) {
            log.error("timer schedult exception", e);
        }
    }

    /**
     * 응답 타이머를 중지시킨다.
     */
    public void stopResponseTimer() {
        // Safe to call more than once; after the first call the field is null and later calls do
        // nothing.
        if (responseTimer != null) {
            try {
                responseTimer.cancel();
                responseTimer.purge();
            } catch (Exception e) {
                log.error("timer cancel exception", e);
            }

            responseTimer = null;
        }
    }
}
