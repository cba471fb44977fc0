/*
 * Drives the Google market purchase flow behind BillingManager, and also wraps an IabHelper for
 * SKU detail queries. onPurchaseStart stores the reservation, watches the market process and asks
 * whether billing is supported. The observer's onBillingSupported then starts the reserve task.
 * When the reserve completes, either a purchase is faked for testing or the market purchase is
 * requested. Purchase state changes reach the observer, which confirms the reserved order first
 * and then the rest through confirmServer. confirmMarket acknowledges market notifications unless
 * BillingConfig blocks it. The plugin's own reservation field is shared by the observer,
 * confirmByPriority and the process-kill listener.
 */
package jp.quatenex.common.android.billing.google;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.BillingConfig;
import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.api.task.ConfirmAsyncTask;
import jp.quatenex.common.android.billing.api.task.ReserveAsynTask;
import jp.quatenex.common.android.billing.control.BillingManager;
import jp.quatenex.common.android.billing.control.BillingManagerPlugin;
import jp.quatenex.common.android.billing.google.checkout.BillingService;
import jp.quatenex.common.android.billing.google.checkout.CheckoutConsts;
import jp.quatenex.common.android.billing.google.checkout.PurchaseObserver;
import jp.quatenex.common.android.billing.google.checkout.ResponseHandler;
import jp.quatenex.common.android.billing.google.checkout.Security;
import jp.quatenex.common.android.billing.google.iab3.IabHelper;
import jp.quatenex.common.android.billing.google.iab3.SkuDetailResult;
import jp.quatenex.common.android.billing.google.model.VerifiedPurchaseEx;
import jp.quatenex.common.android.billing.google.util.PayloadUtil;
import jp.quatenex.common.android.billing.google.util.PlayStoreManager;
import jp.quatenex.common.android.billing.google.util.ProcessChecker;
import jp.quatenex.common.android.billing.model.ConfirmResult;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.restore.RestoreAction;
import jp.quatenex.common.android.billing.util.DummyUtil;

public final class BillingManagerGooglePlugin extends BillingManagerPlugin {
	
	/**
	 * Key under which this plugin sits in PG, and the PG handed to ConfirmAsyncTask.
	 */
	public static final PG NAME = PG.GOOGLE;
	private static LogObject log = new LogObject(ConstGoogle.TAG); 
	
	private BillingService billingService = null;
	private BillingObserver billingObserver = null;
	/**
	 * The reservation from onPurchaseStart; the reserve task, priority matching and the
	 * process-kill listener all read it.
	 */
	public Reservation reservation = null;
    IabHelper mHelper = null;
    
	/**
	 * Installs a single plugin into PG.GOOGLE; later calls leave an existing plugin in place.
	 */
	public static final synchronized void create(){
		if(NAME.getPlugin() == null){
			NAME.setPlugin(new BillingManagerGooglePlugin());
		}
	}
	
	protected BillingService getBillingService(){
		return billingService;
	}
	
	private BillingManagerGooglePlugin(){}
	
	@Override
	public boolean init(BillingManager manager, Context context){

		String packageName = context.getPackageName();
		// Action names are prefixed with this app's package, and all three are set before the
		// BillingService is created.
		CheckoutConsts.ACTION_CONFIRM_NOTIFICATION =  packageName + ".CONFIRM_NOTIFICATION";
		CheckoutConsts.ACTION_GET_PURCHASE_INFORMATION = packageName + ".GET_PURCHASE_INFORMATION";
		CheckoutConsts.ACTION_RESTORE_TRANSACTIONS = packageName + ".RESTORE_TRANSACTIONS";

		billingService = new BillingService();
		billingService.setContext(context);

		// Kept as the default observer so that unRegisteAndRegistDefaultObserver can register it
		// again.
		billingObserver = new BillingObserver(context, new Handler());
		registerObserver(billingObserver);
	    
		return super.init(manager, context);
	}
    
	
	
	protected void registerObserver(PurchaseObserver observer){
		log.debug("registerObserver");
		ResponseHandler.register(observer);
	}
	
	protected void unRegisteAndRegistDefaultObserver(){
		log.debug("unRegisteAndRegistDefaultObserver");
		// Puts back the observer made in init after a purchase registered its own in
		// onPurchaseStart.
		ResponseHandler.unregister(null);
		registerObserver(billingObserver);
	}
	
	@Override
	public void onDestroyContext(){
		PlayStoreManager.stopMarketCheck();
		unRegisteAndRegistDefaultObserver();
	}
	
	@Override
	public void onPurchaseStart(Context context, Reservation reservation){
		// If the market process dies while a reservation is held, MarketProcessCheckListener fails
		// the purchase.
		PlayStoreManager.startMarketCheck(context, new MarketProcessCheckListener());
		this.reservation = reservation;
		registerObserver(new BillingObserver(context, new Handler()));
		// A negative answer here fails at once with step 1 and status 21; otherwise the flow goes
		// on in the observer's onBillingSupported.
		if(!billingService.checkBillingSupported()){
			mManager.sendFailResult(new BillingError(1, 21, "market Supported fail 1"));
		}
	}
	
	@Override
	public void onCompleteReserve(Reservation reservation, ReservationResult result){
		// Virtual mode skips the market and confirms a fabricated purchase.
		if(BillingConfig.virtualPurchase){
			virtualConfirm(reservation);
		}else{
			requestPurchaseMarket(reservation);
		}
	}
	
	@Override
	public void onCompleteConfirm(ConfirmResult result, int what, String notificationId){
		// Turned into an empty string so confirmMarket never passes a null element.
		if(notificationId == null){
			notificationId = "";
		}
		// Market confirmation is skipped for results flagged retry and in virtual mode.
		if(!result.retry && !BillingConfig.virtualPurchase){
			confirmMarket(what, notificationId);
		}
	}

	@Override
	public void onSuccessResult(String orderId, String returnParam){
		PlayStoreManager.stopMarketCheck();
	}

	@Override
	public void onFailResult(BillingError error){
		PlayStoreManager.stopMarketCheck();
	}
	
	@Override
	public RestoreAction getRestoreAction(){
		return new RestoreActionGoogle();
	}
	
	/****************************************************************************************************
	 * 
	 * Reservation
	 * 
	 ****************************************************************************************************/
	private class BillingObserver extends PurchaseObserver {
		public BillingObserver(Context context, Handler handler){
			super(context, handler);
		}
		
        @Override
        public void onBillingSupported(boolean supported){
        	log.debug("onBillingSupported " + supported);
        	if(supported){
        		ReserveAsynTask reserveTask = new ReserveAsynTask(reservation);
        		reserveTask.execute();
        	}else{
        		mManager.sendFailResult(new BillingError(1, 21, "market Supported fail 2"));
        	}
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, CheckoutConsts.ResponseCode responseCode){
        	log.debug("onRequestPurchaseResponse " + responseCode);
        	if(responseCode != CheckoutConsts.ResponseCode.RESULT_OK){
        		// Example: a user cancel becomes status 2, and any other non-OK code becomes
        		// status 1, both at step 3.
        		int responseCodeValue = ((responseCode == CheckoutConsts.ResponseCode.RESULT_USER_CANCELED) ? 2 : 1);
        		BillingError error = new BillingError(3, responseCodeValue); 
        		error.addReason("onRequestPurchaseResponse", responseCode.toString());
        		mManager.sendFailResult(error);
        	}
        }

        @Override
        public void onPurchaseStateChangeAll(int startId, ArrayList<Security.VerifiedPurchase> purchases, String signedData, String signature) {
        	log.debug("onPurchaseStateChangeAll count:" + purchases.size() + " startId:" + startId + " signedData:" + signedData + " signature:" + signature);
			// The same signedData and signature go with every purchase in the batch.
			confirmByPriority(purchases, signedData, signature, startId);
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, CheckoutConsts.ResponseCode responseCode){
        	log.debug("onRestoreTransactionsResponse " + responseCode.toString());
        }
	}
	
	/**<pre>
	 * Market Purchase 를 가상으로 진행하도록, 테스트 목적으로 사용
	 * Market 결제 없이, 구매완료 상태의 VerifiedPurchase 로 confirm을 진행한다.
	 * 
	 * </pre>
	 * @param reserve
	 */
	private void virtualConfirm(Reservation reserve){
		log.debug("virtualConfirm");
		PurchaseInfo purchase = reserve.purchaseInfo;
		String developerPayload = PayloadUtil.makePayload(purchase.userHash, reserve.getOrderId(), reserve.getConfirmUrl());
		long purchaseTime = System.currentTimeMillis();
		// Built as PURCHASED with the current time and the same payload a real request would
		// carry, then confirmed with startId 0.
		Security.VerifiedPurchase vp = new Security.VerifiedPurchase(CheckoutConsts.PurchaseState.PURCHASED, "notificationId", purchase.productId, reserve.getOrderId(), purchaseTime, developerPayload);
		VerifiedPurchaseEx vpe = new VerifiedPurchaseEx(vp);
		confirmServer(vpe, "signedData", "signature", 0);
	}
	
	/**<pre>
	 * Market Purchase를 시작한다.
	 * 1. developerPayload 를 만든다. 길이가 255 이상이면 실패 처리한다.
	 * 2. REQUEST_PURCHASE 호출
	 * 	  purchase 호출이 정상이면 callback 발생.
	 * </pre>
	 * @param reserve
	 */
	private void requestPurchaseMarket(Reservation reserve){
		if(reserve == null){
			BillingError error = new BillingError(3, 99);
			error.addReason("reservation", "reservation is null");
			mManager.sendFailResult(error);
			return;
		}
		String developerPayload = PayloadUtil.makePayload(reserve.purchaseInfo.userHash, reserve.getOrderId(), reserve.getConfirmUrl());
		log.debug("developerPayload length : " + developerPayload.length());
		// The payload must be under 255 characters: 254 goes to the market, while 255 fails with
		// status 99.
		if(developerPayload.length() >= 255){
			BillingError error = new BillingError(3, 99);
			error.addReason("developerPayload", "payload length over");
			mManager.sendFailResult(error);			
		}else{
			// If the request cannot be sent, the purchase fails with the reason market/connecting.
			if(!billingService.requestPurchase(reserve.purchaseInfo.productId, developerPayload)){
				BillingError error = new BillingError(3, 99);
				error.addReason("market", "connecting");
				mManager.sendFailResult(error);
			}
		}
	}
	
	/**<pre>
	 * confirm 시 여러 개 아이템이 동시에 전달될 수 있으므로,
	 * 먼저, reservation의 order id에 매핑되는 아이템을 확인해 먼저 처리하고,
	 * 나머지 아이템은 일정한 시간 간격을 두고 처리한다.
	 * </pre>
	 * @param purchases
	 * @param signedData
	 * @param signature
	 * @param startId
	 */
	protected void confirmByPriority(ArrayList<Security.VerifiedPurchase> purchases, String signedData, String signature, int startId){

		ArrayList<VerifiedPurchaseEx> purchaseExList = new ArrayList<VerifiedPurchaseEx>();
		VerifiedPurchaseEx currentPurchase = null;
		for(int i=0; i<purchases.size(); i++){
			VerifiedPurchaseEx vpe = new VerifiedPurchaseEx(purchases.get(i));
			// With no reservation, every purchase goes to the deferred list. If several purchases
			// match the order id, only the last one is kept as current.
			if(reservation != null && reservation.getOrderId().equals(vpe.dp.orderId)){
				currentPurchase = vpe;
			}else{
				purchaseExList.add(vpe);
			}
		}
		
		if(currentPurchase != null){
			// The reserved purchase has come back, so watching the market process stops.
			PlayStoreManager.stopMarketCheck();
			confirmServer(currentPurchase, signedData, signature, startId);			
		}
		
		for(VerifiedPurchaseEx vpe : purchaseExList){
			try {
				// Waits 50 ms on the calling thread before each other purchase; an interruption is
				// ignored.
				Thread.sleep(50);				
			} catch (InterruptedException e) {
			}
			confirmServer(vpe, signedData, signature, startId);
		}
	}
	
	/**<pre>
	 * 마켓결제 성공 후 confirm을 처리한다.
	 * VerifiedPurchaseEx 의 유효성을 체크.
	 * testOrderId 인 경우, 서버 confirm 생략
	 * VerifiedPurchase 의 상태가 PurchaseState.PURCHASED 가 아니면, 마켓 confirm 후 실패 처리한다.
	 * </pre>
	 */
	private synchronized void confirmServer(VerifiedPurchaseEx vpe, String signedData, String signature, int startId){
		log.debug("confirmServer " + vpe);
		if(!vpe.isValid()){
			BillingError error = new BillingError(3, 99); 
			error.addReason("developerPayload", vpe.toString());
			error.addReason("receipt", signedData);
			// sendFailInCurrentJob ignores this unless the order id is the one reserved.
			mManager.sendFailInCurrentJob(vpe.dp.orderId, error);
		}else if(DummyUtil.isTestOrderId(vpe.dp.orderId)){//testOrderId 인 경우 confirm 생략
			sendMarketPurchaseTestResult(vpe, startId);
		}else if(vpe.purchaseState == CheckoutConsts.PurchaseState.PURCHASED){
			ConfirmAsyncTask confirmTask = new ConfirmAsyncTask(
					vpe.dp.confirmUrl,
					vpe.dp.userId,
					vpe.dp.orderId,
					signedData,
					signature,
					startId,
					vpe.notificationId,
					NAME);
			confirmTask.execute();				
		}else{//PurchaseState.PURCHASED 가 아닌 경우
			log.debug("confirmServer. state not purchased");
			// The market notification is acknowledged before the purchase fails with status 2.
			confirmMarket(startId, vpe.notificationId);
			BillingError error = new BillingError(3, 2);
			mManager.sendFailInCurrentJob(vpe.dp.orderId, error);
		}
	}
	
	/**<pre>
	 * Market Purchase 를 테스트 할 경우, 
	 * 서버 confirm 없이 결과를 보낸다.
	 * 
	 * </pre>
	 * @param vpe
	 * @param startId
	 */
	private void sendMarketPurchaseTestResult(VerifiedPurchaseEx vpe, int startId){
			log.debug("Market Purchase Test Item!");
			confirmMarket(startId, vpe.notificationId);
			// Success is delivered only for the current order, while the failure branch fails
			// whatever reservation is held.
			if(vpe.purchaseState == CheckoutConsts.PurchaseState.PURCHASED){
				mManager.sendSuccessResult(vpe.dp.orderId, "");
			}else{
				BillingError error = new BillingError(3, 2);
				error.addReason("purchaseState", vpe.purchaseState.toString());
				mManager.sendFailResult(error);
			}
	}
	
	
	/**<pre>
	 * BillingConfig 의 blockGoogleConfirm 상태에 따라 처리한다.
	 * true 면, confirm 호출 안함.
	 * false 면, confirm 호출 
	 * </pre>
	 * @param startId
	 * @param notificationId
	 */
	private void confirmMarket(int startId, String notificationId){
		log.debug("confirmMarket startId:" + startId + " notificationId:" + notificationId);	
		// When blockGoogleConfirm is set, nothing is acknowledged and only a log line is written.
		if(BillingConfig.blockGoogleConfirm){
			log.debug("blockGoogleConfirm");
		}else{
			billingService.confirmNotifications(startId, new String[]{notificationId});			
		}
	}
	
	class MarketProcessCheckListener implements ProcessChecker.ProcessCheckListener{
		@Override
		public void onProcessKilled(){
			// Without a reservation no purchase is running, so a market exit is ignored.
			if(reservation != null){
				BillingError error = new BillingError(3, 99);
				error.addReason("market", "process killed");
				mManager.sendFailResult(error);
			}
		}
	}
	
	
	
	/****************************************************************************************************
	 * 
	 * IAB 3
	 * 
	 ****************************************************************************************************/
    
	public void setupIAB3(Context context, IabHelper.OnIabSetupFinishedListener listener){
		log.debug("setupIAB3");
        // Each call makes a new helper, replacing any earlier one without disposing it.
        mHelper = new IabHelper(context);
        mHelper.startSetup(listener);
	}
	
	public void disposeIab3(){
		log.debug("disposeIab3");
		// Safe to call repeatedly; the helper is null afterwards, so getSkuDetails reports init
		// fail until setup runs again.
		if (mHelper != null) mHelper.dispose();
		mHelper = null;
	}
	
    public SkuDetailResult getSkuDetails(String skuId){
    	ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(skuId);
        return getSkuDetails(skuList);
    }

    /**
     * IAB3
     */
    public SkuDetailResult getSkuDetails(ArrayList<String> skuList){
    	SkuDetailResult result;
    	// Returns code -1 when no helper exists or more than 20 SKUs are asked for; for example,
    	// 21 IDs are rejected without a query.
    	if(mHelper == null){
    		log.debug("getSkuDetails iabhelper is null");
    		result = new SkuDetailResult(-1, "init fail");
    	}else if(skuList.size() > 20){
    		log.debug("getSkuDetails size over " + skuList.size());
    		result = new SkuDetailResult(-1, "sku count over. maximum count is 20");
    	}else{
    		result = mHelper.querySkuDetails(skuList);
    	}
    	return result;
    }
}
