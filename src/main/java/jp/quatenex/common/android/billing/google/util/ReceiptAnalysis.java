/*
 * Reads fields from the signed JSON receipt data. It pulls out the nonce and turns the orders
 * array into restore products. Neither method throws on bad JSON: parse errors are logged and a
 * default result is returned.
 */
package jp.quatenex.common.android.billing.google.util;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.restore.model.RestoreProduct;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 영수증의 분석을 담당하는 유틸이다
 */
public class ReceiptAnalysis {

    private static LogObject log = new LogObject("billing_plugin_google");

    /**
     * signedData 구문분석 nonce 값 얻어오기
     * 
     * @param signedData
     * @return 일련 번호
     */
    public static long getNonce(String signedData) {
        JSONObject jObject;
        long nonce = 0;
        try {
            jObject = new JSONObject(signedData);
            // optLong gives 0 when the nonce key is missing, so 0 means either no nonce or data
            // that could not be parsed.
            nonce = jObject.optLong("nonce");
        } catch (JSONException e) {
            log.error("getNonce JSONException", e);
        }
        return nonce;
    }
    
    /**
     * 영수증을 복구 상품 리스트로 변환한다.
     * 
     * @param signedData 영수증
     * @return 복구 상품 리스트
     */
    public static ArrayList<RestoreProduct> getRestoreProducts(String signedData) {
        log.debug("receiptToRestoreProducts");
        ArrayList<RestoreProduct> products = new ArrayList<RestoreProduct>();
        if (signedData != null) {
            JSONObject jObject;
            JSONArray jTransactionsArray;
            int numTransactions = 0;
            try {
                jObject = new JSONObject(signedData);
                jTransactionsArray = jObject.optJSONArray("orders");
                // A receipt with no orders array leaves numTransactions at 0, so the result is an
                // empty list.
                if (null != jTransactionsArray) {
                    numTransactions = jTransactionsArray.length();
                }
            } catch (JSONException e) {
                log.error("verifyPurchase JSONException1", e);
                // Data that cannot be parsed gives an empty list, not an error.
                return products;
            }
            
            for (int i = 0; i < numTransactions; ++i) {
                JSONObject jElement;
                try {
                    jElement = jTransactionsArray.getJSONObject(i);
                    int response = jElement.getInt("purchaseState");
                    RestoreProduct product = new RestoreProduct();
                    // Each product gets status 0; only purchaseState and productId come from the
                    // order.
                    product.status = 0;
                    product.purchaseState = response;
                    product.productId = jElement.getString("productId");
                    products.add(product);
                } catch (JSONException e) {
                    log.error("JSON exception: ", e);
                    // The first bad order ends the loop. For example, with three orders where the
                    // second has no productId, only the first product is returned.
                    return products;
                }
            }
        } else {
            // A null receipt also gives an empty list.
            log.error("signedData is null");
        }
        return products;
    }
}
