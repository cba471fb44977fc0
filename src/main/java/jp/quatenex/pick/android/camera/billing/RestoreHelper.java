/*
 * Restores earlier purchases in three steps: reserve a restore with the server over HTTP, ask the
 * billing library to restore items against that reservation, then verify its answer. The last step
 * also adds any products the server forces on and stores the products in the database. Each step
 * runs as a HandyAsyncTaskEx command. The outcome reaches one OnResultListener, which clears
 * isRunning, broadcasts the result locally and calls endInMain. Automatic runs are gated twice by
 * the interval checker: startInMain in start and checkInWork in the first command.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.BillingConfig;
import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.InAppBilling;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.google.checkout.CheckoutConsts;
import jp.quatenex.common.android.billing.restore.model.RestoreListener;
import jp.quatenex.common.android.billing.restore.model.RestoreProduct;
import jp.quatenex.common.android.billing.restore.model.RestoreRequest;
import jp.quatenex.common.android.billing.restore.model.RestoreResult;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandyAsyncTaskEx;

import org.json.JSONObject;

public class RestoreHelper {
	/**
	 * Set when a restore starts and cleared only by the result listener, so start calls made in
	 * between are ignored.
	 */
	private boolean isRunning = false;

	private static final LogObject LOG = BillingUtil.LOG;

	private final IntervalChecker intervalChecker;

	public boolean isRunning() {
		return isRunning;
	}

	public RestoreHelper(Context context) {
		intervalChecker = new IntervalChecker(context, "autoRestoreDone", -1L); // 무조건 검색해보자.
	}

	/**
	 * productIds is filled only when result is true; errorStatus and errorMessage are meaningful
	 * only when it is false.
	 */
	private interface OnResultListener {
		void onResult(boolean result, String[] productIds, int errorStatus, String errorMessage);
	}

	public void start(final Context context, boolean isAuto) {
		LOG.debug("Restore Start. " + isRunning + ", auto=" + isAuto);
		// An automatic run refused here returns before isRunning is set, so nothing is broadcast
		// for it.
		if (isRunning || (isAuto && !intervalChecker.startInMain())) {
			return;
		}

		isRunning = true;

		final HandyProfiler profiler = new HandyProfiler(LOG);

		final OnResultListener onResultListener = new OnResultListener() {
			@Override
			public void onResult(boolean result, String[] productIds, int errorStatus, String errorMessage) {
				isRunning = false;

				Intent intent = new Intent("jp.quatenex.linecamera.android.billing.ACTION_RESTORED");
				intent.putExtra("result", result);
				if (result) {
					intent.putExtra("productIds", productIds);
					// productIds is non-null here because the only success call passes a built
					// array.
					StampOverviewBo stampBo = BeanContainerImpl.instance().getBean(StampOverviewBo.class);
					stampBo.setDirty();

					LOG.debug("Restore result : success. " + productIds.length);
				} else {
					intent.putExtra("errorStatus", errorStatus);
					intent.putExtra("errorMessage", errorMessage);

					LOG.warn("Restore result : fail. " + errorStatus + " " + errorMessage);
				}
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				// Runs for manual and automatic restores alike, on failure as well as success.
				intervalChecker.endInMain();
				profiler.tockWithDebug("Restore done");
			}
		};

		String url = ServerTypeHelper.getserverType().getServer() + RESERVE_SUB_URL;
		final RestoreReserveHttpTask reserveTask = new RestoreReserveHttpTask(context, url);
		HandyAsyncCommandEx asyncCmd = new RestoreReserveAsyncCommand(context, isAuto, reserveTask, onResultListener);
		new HandyAsyncTaskEx(asyncCmd).execute();
	}
	
	private static final String RESERVE_SUB_URL = "/stampShop/restoreReserve";
	
	private class RestoreReserveAsyncCommand implements HandyAsyncCommandEx {
		/**
		 * Stays null when the interval check refuses the run or reserveToServer throws, and
		 * onResult treats null as failure.
		 */
		private CommonReserveHttpTask.ReservationResult2 reservationResult;
		private final Context activity;
		private final boolean autoRestore;
		private final RestoreReserveHttpTask reserveTask;
		private final OnResultListener onResultListener;

		public RestoreReserveAsyncCommand(Context activity, boolean autoRestore, RestoreReserveHttpTask reserveTask,
				OnResultListener onResultListener) {
			this.activity = activity;
			this.autoRestore = autoRestore;
			this.reserveTask = reserveTask;
			this.onResultListener = onResultListener;
		}
		
		@Override
		public boolean executeExceptionSafely() throws Exception {
			// A refused automatic run still ends in a failure broadcast with status 0 and a null
			// message.
			if (autoRestore && !intervalChecker.checkInWork()) {
				return false; // 아직 시간이 안됐다.
			}
			
			// Sends an empty JSON body; the verification stage later reads forced products from
			// this same task instance.
			reservationResult = reserveTask.reserveToServer(new JSONObject());
			return true;
		}

		@Override
		public void onResult(boolean result, Exception exception) {
			// Decides on reservationResult alone, ignoring result and exception; status 0
			// continues the restore, and any other status fails with the server's errorCode as the
			// message.
			if (reservationResult == null) {
				onResultListener.onResult(false, null, 0, null);
			} else if (reservationResult.status == 0) {
				RestoreRequest request = new RestoreRequest();
				request.restoreConfirmUrl = reservationResult.confirmUrl;
				request.locale = Locale.getDefault();
				request.pg = PG.GOOGLE;
				request.nonce = reservationResult.nonce;
				request.licenseName = BillingConfig.licenseName;
				RestoreListener resultListener = new RestoreListener() {
					@Override
					public void onRestoreResult(RestoreResult result) {
						HandyAsyncCommandEx asyncCmd = new RestoreListenerAsyncCommand(result, reserveTask, onResultListener);
						new HandyAsyncTaskEx(asyncCmd).execute();
					}
				};
				// The library's callback starts verification as a new async command rather than
				// processing the result inline.
				InAppBilling.restoreItem(activity, resultListener, request);
			} else {
				onResultListener.onResult(false, null, reservationResult.status, reservationResult.errorCode);
			}
		}
	}
	
	// 복원 결과를 검증하고, 복원된 상품을 db에 저장한다.
	private class RestoreListenerAsyncCommand implements HandyAsyncCommandEx {
		private final RestoreResult result;
		private final RestoreReserveHttpTask reserveTask;
		private final OnResultListener onResultListener;
		
		public RestoreListenerAsyncCommand(RestoreResult result, RestoreReserveHttpTask reserveTask, OnResultListener onResultListener) {
			this.result = result;
			this.reserveTask = reserveTask;
			this.onResultListener = onResultListener;
			
			// An empty list replaces null so the filter, size checks and id copy never meet null
			// products.
			if (result.products == null) {
				result.products = new ArrayList<>();
			}
		}

		@Override
		public boolean executeExceptionSafely() throws Exception {
			boolean isSuccess = result.result;
			// Verification runs only when the library reported success; a mismatch turns it into
			// failure and may set result.error.
			if (isSuccess && !reserveTask.isCorrectReturnParam(result)) {
				isSuccess = false;
			}

			// 구매된 상품만 남긴다.
			filterRestoreListByPurchaseState(result.products);
			
			// The filter ran before forced products are appended, so those products skip the
			// purchase-state check.
			List<RestoreProduct> resultProductList = result.products;
			List<RestoreProduct> forcedProductList = reserveTask.getForceEnabledProductList();
			
			LOG.debug("Restore result list size " + resultProductList.size() + " + " + (forcedProductList != null ? forcedProductList.size() : 0));
			
			// Any forced product makes the run succeed, even after a library or verification
			// failure; for example, 2 purchased library products plus 1 forced product give 3 rows
			// inserted and 3 ids broadcast.
			if (forcedProductList != null && forcedProductList.size() > 0) {
				resultProductList.addAll(forcedProductList); // 강제 성공한 놈들은 바로 insert 시킨다.
				isSuccess = true;
			}
			
			if (isSuccess) {
				// 성공한 것들은 insert한다.
				if (resultProductList.size() > 0) {
					DBUtil.insertRestoredProducts(resultProductList);
				}
				// The run time is recorded on every success, including one with no products to
				// insert.
				intervalChecker.updateLastTimeInWork();
			}

			return isSuccess;
		}

		@Override
		public void onResult(boolean result, Exception exception) {
			if (result) {
				List<RestoreProduct> resultProductList = this.result.products;

				String[] ids = new String[resultProductList.size()];
				for (int i = 0; i < resultProductList.size(); ++i) {
					ids[i] = resultProductList.get(i).productId;
				}

				onResultListener.onResult(result, ids, 0, null);
			} else {
				BillingError error = this.result.error;
				if (error == null) { // 실패했지만 result에 error가 없는 경우
					// Fallback codes 4 and 99 keep a status in the broadcast when the library gave
					// no error.
					error = new BillingError(4, 99);
				}

				onResultListener.onResult(result, null, error.status, error.statusMessage);
			}
		}

	}

	/**
	 * Removes in place, through iterator.remove, every product whose purchaseState differs from
	 * the ordinal of PURCHASED, so callers see the change through their own list reference.
	 */
	private static void filterRestoreListByPurchaseState(List<RestoreProduct> productList) {
		for (Iterator<RestoreProduct> iterator = productList.iterator(); iterator.hasNext();) {
			RestoreProduct element = iterator.next();
			if (element.purchaseState != CheckoutConsts.PurchaseState.PURCHASED.ordinal()) {
				iterator.remove();
			}
		}
	}
}
