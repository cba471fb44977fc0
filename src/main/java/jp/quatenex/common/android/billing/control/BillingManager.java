/*
 * Runs one purchase at a time as a singleton controller and hands each step to the plugin
 * registered for the purchase's PG. purchaseStart stores the Reservation, picks localized messages
 * and shows a progress dialog. onCompleteReserve then hands the reserved order to the plugin, and
 * onCompleteConfirm routes the confirm result. sendSuccessResult and sendFailResult tell the
 * reservation's listener, notify the plugin, clear the reservation and close the dialog.
 * initBilling must run first so that plugins hold this manager. Results only reach a listener
 * while a reservation is held and, for order-based results, only when the order id matches it.
 */
package jp.quatenex.common.android.billing.control;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.BillingResult;
import jp.quatenex.common.android.billing.BillingShopApiHandler;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.handler.BillingHandler;
import jp.quatenex.common.android.billing.handler.RestoreHandler;
import jp.quatenex.common.android.billing.language.ErrorMsgHandler;
import jp.quatenex.common.android.billing.language.Messages;
import jp.quatenex.common.android.billing.language.MessagesFactory;
import jp.quatenex.common.android.billing.log.BillingLogManager;
import jp.quatenex.common.android.billing.log.PurchaseFailInfo;
import jp.quatenex.common.android.billing.model.ConfirmResult;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.restore.model.RestoreListener;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;
import jp.quatenex.common.android.billing.restore.model.RestoreResult;
import jp.quatenex.common.android.billing.util.DialogHelper;

/**<pre>
 * 결제모듈 컨트롤러
 * </pre>
 */
public final class BillingManager {

	public static LogObject log = new LogObject("billing"); 
	/**
	 * The single active handler; restoreItem refuses to start while one is set.
	 */
	private BillingHandler billingHandler = null;
	/**
	 * Shop handlers keyed by shop name; adding the same name again replaces the earlier handler.
	 */
	private Map<String,BillingShopApiHandler> shopMap = new HashMap<String,BillingShopApiHandler>();

	/**
	 * Chosen from the purchase locale in purchaseStart and read for the success text; getErrorMsg
	 * falls back to the device locale when this is still null.
	 */
	private Messages messages;
	
	private static BillingManager instance = null;
	/**
	 * Creates the instance lazily on the first call; later calls return that same object.
	 */
	public static BillingManager getInstance(){
		if(instance == null){
			instance = new BillingManager();
		}
		return instance;
	}
	
	public void setBillingHandler(BillingHandler handler){
		this.billingHandler = handler;
	}
	
	public BillingHandler getBillingHandler(){
		return billingHandler;
	}
	
	public void disposeHandler(BillingHandler handler){
		// Compared by identity, so a handler that was already replaced cannot clear the newer one
		// when it disposes.
		if(this.billingHandler == handler){
			this.billingHandler = null;
		}else{
			log.debug("disposeHandler diff handler");
		}
	}
	
	public void executeHandler(BillingHandler handler){
		// Set before execute so getBillingHandler already reports busy while the handler runs.
		this.setBillingHandler(handler);
		handler.execute();
	}
	
	/**<pre>
	 * Application Launch 시 호출
	 * 1. 각 PG별 플러그인 init 처리
	 * </pre>
	 * @param context	context
	 * @return			true or false, 사용에 영향은 없다. 내부상태 확인용
	 */
	public boolean initBilling(Context context){
		log.debug("BillingManager initBilling");
		// Every PG that has a plugin gets this manager; init results are only logged, and the
		// method returns true either way.
		for(PG pg : PG.values()){
			BillingManagerPlugin plugin = pg.getPlugin(); 
			if(null != plugin){
				boolean res = plugin.init(this, context);
				log.debug("BillingManager plugin " + pg + " init " + res);
			}
		}
		return true;
	}
	
	private BillingManagerPlugin getPlugin(PG pg){
		BillingManagerPlugin plugin = pg.getPlugin();
		if(plugin == null){
			// PGs without their own plugin share the DEFAULT plugin.
			plugin = PG.DEFAULT.getPlugin();
		}
		return plugin;
	}
	
	public void onDestroyContext(){
		// Only a pending purchase has a plugin to notify; the dialog is closed in every case.
		if(reservation != null){
			PG pg = reservation.purchaseInfo.pg;
			getPlugin(pg).onDestroyContext();
			log.debug("BillingManager plugin " + pg + " onDestroyContext");
		}
		stopProgress();
	}
	
	/**<pre>
	 * 결제작업 시작시 호출
	 * 1. reservation 저장
	 * 2. 로딩창 표시
	 * 3. 플러그인: onPurchaseStart 호출
	 * </pre>
	 * @param reservation
	 */
	public void purchaseStart(Context context, Reservation reservation){
		log.debug("purchaseStart " + reservation );
		// Messages are picked before the dialog so that its text matches the purchase locale.
		messages = MessagesFactory.getMessages(LocaleFlag.getInstance(reservation.purchaseInfo.locale));
		// Stored before the plugin is called, because a plugin may fail at once through
		// sendFailResult, which does nothing without a reservation.
		this.reservation = reservation;
		startProgress(context, messages.getPurchasing());
		getPlugin(reservation.purchaseInfo.pg).onPurchaseStart(context, reservation);
	}
	
	/**<pre>
	 * IAB 에서 복구 진행시 호출
	 * 
	 * 1. getBillingHander 존재하는 경우, 호출불가, callback 결과 호출
	 * 2. getBillingHandler 없는 경우, RestoreHandler 등록, 복구작업 실행
	 * </pre>
	 */
	public void restoreItem(Context context, RestoreListener listener, RestoreRequest request){
		log.debug("restoreItem " + request);
		// While another handler runs, the listener gets an error with arguments 1, 1 at once and
		// no restore starts.
		if(getBillingHandler() != null){
			log.debug("restoreItem billingHandler exist");
			BillingError error = new BillingError(1, 1, "billingHandler exist");
			listener.onRestoreResult(new RestoreResult(error));  
		}else{
			executeHandler(new RestoreHandler(context, listener, request));		
		}
	}
	
	/**
	 * The purchase in progress; purchaseStart sets it, and success or failure clears it. While it
	 * is null, results are only logged.
	 */
	public Reservation reservation = null;
	/**<pre>
	 * Reservation success 인 경우 호출
	 * 1. Reservation에 confirmUrl, nhnOrderId 저장
	 * 2. 플러그인: 결제창 호출
	 * reserve fail 인 경우 호출
	 * 1. 결과 호출 sendFailResult();
	 * </pre>
	 * @param resResult
	 */
	public void onCompleteReserve(Reservation reservation, ReservationResult resResult){
		log.debug("onCompleteReserve " + resResult);
		if(resResult.isSucceed()){
			// Order id and confirm URL are saved before the plugin call because the plugin builds
			// its payload from them.
			reservation.setOrderId(resResult.nhnOrderId);
			reservation.setConfirmUrl(resResult.confirmUrl);
			getPlugin(reservation.purchaseInfo.pg).onCompleteReserve(reservation, resResult);
		}else{
			// Reserve failures are built with step 2, so sendFailLog only writes a debug line for
			// them.
			sendFailResult(new BillingError(2, resResult.status, resResult.errorCode, resResult.message));
		}
	}
	
	/**<pre>
	 * Confirm success 인 경우 호출
	 * 1. 플러그인: Google 인 경우, PlayStore 에 아이템 넘겨주기
	 * 2. 결과 호출 sendSuccessResult();
	 * Confirm fail 인 경우 호출
	 * 1. 플러그인: Google 인 경우, PlayStore 에 fail 메시지 넘겨주기
	 * 2. 결과 호출 sendFailResult();
	 * </pre>
	 * @param result
	 * @param what : google - startId
	 * @param notificationId : google - notification id
	 */
	public void onCompleteConfirm(PG pg, ConfirmResult result, int what, String notificationId){
		log.debug("onCompleteConfirm " + result + ", reservation=" + reservation);
		// The plugin hears about every confirm, success or not, before the listener is told.
		getPlugin(pg).onCompleteConfirm(result, what, notificationId);
		if(result.isSucceed()){
			sendSuccessResult(result.orderId, result.returnParam);//Success 호출
		}else{
			// A failure for an order other than the reserved one is dropped by
			// sendFailInCurrentJob.
			sendFailInCurrentJob(result.orderId, new BillingError(4, result.status, result.errorCode, result.message));
		}
	}
	
	/**<pre>
	 * IAB 에 결제 성공이라는 callback 전송
	 * 1. 결과 호출 (성공)	
	 * 2. 플러그인: onSuccessResult(orderID)
	 * 3. reservation 내리고, 로딩창 제거
	 * </pre>
	 * @param orderId
	 * @param returnParam
	 */
	public void sendSuccessResult(String orderId, String returnParam){
		log.debug(String.format("sendSuccessResult orderId:%s returnParam:%s", orderId, returnParam));
		// Results for an earlier order, or when nothing is reserved, are logged and ignored.
		if(isCurrentOrder(orderId)){
			BillingError error = new BillingError(0,0);
			error.statusMessage = messages.getPurchaseSuccess();
			reservation.listener.onPurchaseResult(new BillingResult(true, returnParam, error));
			getPlugin(reservation.purchaseInfo.pg).onSuccessResult(orderId, returnParam);
			// Cleared only after the listener and plugin have run, since both read this
			// reservation.
			reservation = null;
			stopProgress();
		}
	}
	
	/**
	 * Example: with reserved order "A", a call with "B" logs both ids and returns false.
	 */
	public boolean isCurrentOrder(String orderId){
		if(reservation == null){
			log.debug("reservation null");
		}else if(!orderId.equals(reservation.getOrderId())){
			log.debug("sendSuccessResult orderId diff. reserveId:" + reservation.getOrderId() + " paramId:" + orderId);			
		}else{
			return true;
		}
		return false;
	}

	public void sendFailInCurrentJob(String orderId, BillingError error){
		log.debug(String.format("sendFailInCurrentJob orderId:%s", orderId));
		if(isCurrentOrder(orderId)){
			sendFailResult(error);
		}
	}
	
	/**<pre>
	 * IAB 에 실패라는 callback 전송
	 * 1. 결과 호출
	 * 2. 플러그인: onFailResult(error)
	 * 3. reservation 내리고, 로딩창 제거
	 * </pre>
	 * @param error
	 */
	public void sendFailResult(BillingError error){
		// Unlike sendFailInCurrentJob, this checks no order id and fails whatever purchase is
		// current.
		if(reservation == null){
			log.debug("sendFailResult reservation not exist");
		}else{
			// The message is filled in before the listener sees the error and before sendFailLog
			// copies it.
			error.statusMessage = this.getErrorMsg(error);
			reservation.listener.onPurchaseResult(new BillingResult(false, reservation.purchaseInfo.returnParam, error));
			getPlugin(reservation.purchaseInfo.pg).onFailResult(error);
			sendFailLog(reservation, error);
			reservation = null;
			stopProgress();
		}
	}
	
	private void sendFailLog(Reservation currentRes, BillingError error){
		BillingLogManager logMgr = BillingLogManager.getInstance();
		if(logMgr.isLogging()){
			// Steps up to 2 produce only a debug line; later steps send a PurchaseFailInfo built
			// from the reservation and the error.
			if(error.getStep() <= 2){
				log.debug("sendFailLog. error status " + error.status);
			}else{
				PurchaseInfo resInfo = currentRes.purchaseInfo;
				PurchaseFailInfo failInfo = new PurchaseFailInfo();
				failInfo.issueTime = System.currentTimeMillis();
				failInfo.userHash = resInfo.userHash;
				failInfo.orderId = currentRes.getOrderId();
				failInfo.receipt = "";
				failInfo.productId = resInfo.productId;
				failInfo.statusCode = "" + error.status;
				failInfo.statusMsg = error.statusMessage;
				failInfo.confirmUrl = currentRes.getConfirmUrl();
				failInfo.pgCode = resInfo.pg.toString();
				// Every reason entry goes along as extra data.
				for(String key : error.reasonMap.keySet()){
					failInfo.addExtraData(key, error.reasonMap.get(key));
				}
				logMgr.sendFailLog(failInfo);				
			}
		}
	}
	
	public String getErrorMsg(BillingError error){
		String errMsg = "";
		if(messages == null){
			messages = MessagesFactory.getMessages(LocaleFlag.getInstance(Locale.getDefault()));			
		}
		// For statuses 202 and 402, the text from reasonMap is used; with several entries, the
		// last one visited wins.
		if(error.status == 202 || error.status == 402){
			for(String key : error.reasonMap.keySet()){
				errMsg = error.reasonMap.get(key);
			}
		}
		// An empty reason map, or any status other than 202 and 402, falls back to the text looked
		// up for the status.
		if(errMsg.length() < 1){
			errMsg = ErrorMsgHandler.getMessage(messages, error.status);
		}
		return errMsg;
	}
	
	public void addShopHandler(String shopName, BillingShopApiHandler shopHandler){
		shopMap.put(shopName, shopHandler);
	}

	public BillingShopApiHandler getShopHandler(String shopName){
		return shopMap.get(shopName);
	}
	
	public void startProgress(Context context, String msg){
		DialogHelper.startProgress(context, msg);
	}
	
	public void stopProgress(){
		DialogHelper.stopProgress();
	}
	
}
