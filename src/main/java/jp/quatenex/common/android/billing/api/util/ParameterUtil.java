/*
 * Turns purchase, confirm, restore and failure-log data into request parameters for the billing
 * server, as form name-value lists or as JSON objects. Reservation parameters come in both forms
 * with the same keys. Confirm and restore use form lists, and failure logs use nested JSON. Each
 * builder logs its finished parameters at debug level before returning them. Every request carries
 * the same fixed app store code.
 */
package jp.quatenex.common.android.billing.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.util.LanguageTagBuilder;
import jp.quatenex.common.android.billing.BillingConfig;
import jp.quatenex.common.android.billing.PG;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.log.PurchaseFailInfo;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParameterUtil {

	public static LogObject log = new LogObject("billing");

	/**
	 * Field names for reservation requests, shared by the list and JSON builders so both forms use
	 * identical keys.
	 */
	private static final String RESERVE_USER_HASH = "userHash";
	private static final String RESERVE_PRODUCT_ID = "productId";
	private static final String RESERVE_APPSTORE_CODE = "appStoreCode";
	private static final String RESERVE_APPSTORE_LOCATION = "location";
	private static final String RESERVE_PG_CODE = "pgCode";
	private static final String RESERVE_LANGUAGE = "language";
	private static final String RESERVE_RETURN_PARAM = "returnParam";
	private static final String RESERVE_RECEIVER = "receiverUserHash";
	private static final String RESERVE_REDIRECT_URL = "redirectUrl";

	public static ArrayList<NameValuePair> makeReservationListParam(PurchaseInfo purchaseInfo) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(RESERVE_USER_HASH, purchaseInfo.userHash));
		params.add(new BasicNameValuePair(RESERVE_PRODUCT_ID, purchaseInfo.productId));
		// The store code is constant, while the location comes from the purchase info.
		params.add(new BasicNameValuePair(RESERVE_APPSTORE_CODE, "GOOGLE")); 
		params.add(new BasicNameValuePair(RESERVE_APPSTORE_LOCATION, purchaseInfo.appstoreLocation));
		params.add(new BasicNameValuePair(RESERVE_PG_CODE, purchaseInfo.pg.toString()));
		String language =LanguageTagBuilder.build(purchaseInfo.locale);
		params.add(new BasicNameValuePair(RESERVE_LANGUAGE, language));
		
		// Optional fields are sent only when non-empty; each must be non-null because length() is
		// called on it directly.
		if (purchaseInfo.returnParam.length() > 0) {
			params.add(new BasicNameValuePair(RESERVE_RETURN_PARAM, purchaseInfo.returnParam));
		}
		
		if (purchaseInfo.receiverUser.length() > 0) {
			params.add(new BasicNameValuePair(RESERVE_RECEIVER, purchaseInfo.receiverUser));
		}
		
		if (purchaseInfo.redirectUrl.length() > 0) {
			params.add(new BasicNameValuePair(RESERVE_REDIRECT_URL, purchaseInfo.redirectUrl));
		}
		
		// Extra API parameters are appended last, and apiParam must be non-null. A key equal to
		// one already present, such as productId, adds a second pair with that name instead of
		// replacing the first.
		setAddtionalListParam(params, purchaseInfo.apiParam);
		log.debug("makeReservationListParam : " + params);
		
		return params;
	}
	
	/**
	 * 예약 요청 파라미터를 JSON으로 생성
	 * @param purchaseInfo
	 * @return JSONObject
	 */
	public static JSONObject makeReservationJSonParam(PurchaseInfo purchaseInfo) {
		JSONObject json = new JSONObject();
		
		try {
			json.put(RESERVE_USER_HASH, purchaseInfo.userHash);
			json.put(RESERVE_PRODUCT_ID, purchaseInfo.productId);
			json.put(RESERVE_APPSTORE_CODE, "GOOGLE");
			json.put(RESERVE_APPSTORE_LOCATION, purchaseInfo.appstoreLocation);
			json.put(RESERVE_PG_CODE, purchaseInfo.pg.toString());
			String language =LanguageTagBuilder.build(purchaseInfo.locale);
			json.put(RESERVE_LANGUAGE, language);

			if (purchaseInfo.returnParam.length() > 0) {
				json.put(RESERVE_RETURN_PARAM, purchaseInfo.returnParam);
			}
			
			if (purchaseInfo.receiverUser.length() > 0) {
				json.put(RESERVE_RECEIVER, purchaseInfo.receiverUser);
			}
			
			if (purchaseInfo.redirectUrl.length() > 0) {
				json.put(RESERVE_REDIRECT_URL, purchaseInfo.redirectUrl);
			}
			
			// Here put overwrites an existing key, so an apiParam entry named productId replaces
			// the value set above, unlike the list form, which keeps both.
			for ( String key : purchaseInfo.apiParam.keySet() ) {
				json.put(key, purchaseInfo.apiParam.get(key));
			}
		} catch(JSONException e) {
		}
		
		
		log.debug("makeReservationJSonParam : " + json.toString());
		
		return json;
	}

	/**
	 * The seller value is read from BillingConfig.licenseName rather than passed in.
	 */
	public static ArrayList<NameValuePair> makeConfirmListParam(String userHash, String signedData, String signature, PG pg) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userHash", userHash));
		params.add(new BasicNameValuePair("appStoreCode", "GOOGLE"));
		params.add(new BasicNameValuePair("receipt", signedData));
		params.add(new BasicNameValuePair("signature", signature));
		String seller = BillingConfig.licenseName;
		params.add(new BasicNameValuePair("seller", seller));
		params.add(new BasicNameValuePair("pgCode", pg.toString()));
		// With virtualPurchase on, ignoreReceipt=true is added; otherwise the key is absent.
		if (BillingConfig.virtualPurchase) {
			params.add(new BasicNameValuePair("ignoreReceipt", "true"));
		}
		log.debug("makeConfirmListParam param : " + params);
		return params;
	}
	
	/**
	 * Adds one pair per map entry, in the map's iteration order.
	 */
	private static void setAddtionalListParam(ArrayList<NameValuePair> params, Map<String, String> apiParam) {
		for (String key : apiParam.keySet() ) {
			params.add(new BasicNameValuePair(key, apiParam.get(key)));
		}
	}

    /**
     * Unlike the confirm list, this takes the seller as an argument and sends no user hash or PG
     * code.
     */
    public static ArrayList<NameValuePair> makeRestoreConfirmListParam(String receipt, String signature, String seller ) {        
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("appStoreCode", "GOOGLE"));
        params.add(new BasicNameValuePair("receipt", receipt));
        params.add(new BasicNameValuePair("signature", signature));
        params.add(new BasicNameValuePair("seller", seller));
        log.debug("makeRestoreConfirmListParam param : " + params);        
        return params;
    }

	/**
	 * Produces an object with bundleId, appStoreCode and a purchaseLogs array; a JSON error is
	 * logged and the keys added before it are kept.
	 */
	public static JSONObject makeErrorLogJSonParam(String packageName, List<PurchaseFailInfo> failInfoList) {
		JSONObject json = new JSONObject();
		
		try {
			json.put("bundleId", packageName);
			json.put("appStoreCode", "GOOGLE");
			json.put("purchaseLogs", makeFailInfoToJson(failInfoList));
		} catch (JSONException e) {
			log.error("makeErrorLogJSonParam", e);
		}
		
		log.debug("makeErrorLogJSonParam : " + json.toString());
		return json;
	}
	
	/**
	 * Adds one object per failure record, in list order. Any exception stops the loop, and only
	 * the records finished before it stay in the array. For example, if the third record throws,
	 * two records are returned.
	 */
	private static JSONArray makeFailInfoToJson(List<PurchaseFailInfo> failInfoList) {
		JSONArray jsonArray = new JSONArray();
		
		try {
			for (PurchaseFailInfo info : failInfoList ) {
				JSONObject json = new JSONObject();
				json.put("userHash", info.userHash);
				json.put("orderId", info.orderId);
				json.put("receipt", info.receipt);
				json.put("productId", info.productId);
				json.put("issueTime", info.issueTime);
				json.put("statusCode", info.statusCode);
				json.put("statusMsg", info.statusMsg);
				json.put("confirmUrl", info.confirmUrl);
				json.put("pgCode", info.pgCode);
				// Extras become a nested object only when present and non-empty; otherwise the key
				// is omitted.
				if (info.extras != null && info.extras.size() > 0) {
					json.put("extras", new JSONObject(info.extras));
				}
				jsonArray.put(json);
			}
		}
		catch (Exception e) {
			log.error("makeFailInfoToJson", e);
		}
		
		return jsonArray;
	}
	
	private static JSONArray makeExtraInfoToJSon(Map<String, String> extras) {
		JSONArray jsonArray = new JSONArray();
		
		try {
			for (String key : extras.keySet()) {
				JSONObject json = new JSONObject();
				json.put(key, extras.get(key));
				jsonArray.put(json);
			}
		} catch (Exception e) {
			log.error("makeExtraInfoToJSon", e);
		}
		
		return jsonArray;
	}
}
