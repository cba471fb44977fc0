package jp.quatenex.common.android.billing.control;

import android.content.Context;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.model.ConfirmResult;
import jp.quatenex.common.android.billing.model.Reservation;
import jp.quatenex.common.android.billing.restore.RestoreAction;

/**<pre>
 * 플러그인 인터페이스
 * </pre>
 */

public abstract class BillingManagerPlugin {

	/**
	 * Assigned in init and null before it, so subclasses that override init must call super.init.
	 */
	protected BillingManager mManager;
	
	public boolean init(BillingManager manager, Context context){
		mManager = manager;
		return true;
	}
	
	/**
	 * Default is a no-op, so overriding is optional.
	 */
	public void onDestroyContext(){
		
	}
	
	/**<pre>
	 * 결제작업 시작시 호출
	 * </pre>
	 * @param context
	 * @param reserve
	 */
	public abstract void onPurchaseStart(Context context, Reservation reserve);
	
	/**<pre>
	 * Reservation success 인 경우 호출
	 * </pre>
	 * @param reserve
	 * @param result
	 */
	public abstract void onCompleteReserve(Reservation reserve, ReservationResult result);
	
	/**<pre>
	 * Confirm 완료시 호출
	 * </pre>
	 * @param result
	 * @param what
	 * @param notificationId
	 */
	public void onCompleteConfirm(ConfirmResult result, int what, String notificationId){
		
	}

	/**<pre>
	 * 결제성공시 호출, BillingResult 호출은 manager가 알아서 처리한다. 
	 * </pre>
	 * @param orderId	order id	
	 * @param returnParam	return param	
	 */
	public void onSuccessResult(String orderId, String returnParam){
		
	}

	/**<pre>
	 * 결제 실패시 호출, BillingResult 호출은 manager가 알아서 처리한다. 
	 * </pre>
	 * @param error
	 */
	public void onFailResult(BillingError error){
		
	}
	
	/**
	 * Null means this plugin offers no restore action.
	 */
	public RestoreAction getRestoreAction(){
		return null;
	}
	
}
