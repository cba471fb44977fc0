/*
 * Sends a reservation request to the server and turns the JSON reply into a ReservationResult2.
 * reserveToServer(JSONObject) adds the device id, store code and an encrypted return parameter
 * from a fresh SecureReturnParam, posts it through the HttpRequestBase overload, and decrypts the
 * force-enabled product ids in place when the reply's return parameter passes the timestamp check.
 * It then keeps that SecureReturnParam and the result on the instance, so isCorrectReturnParam and
 * subclasses reading reservationResult only see meaningful values after a reservation call. Server
 * and parse failures come back as a status code and message rather than as exceptions.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;

import java.net.UnknownHostException;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.api.util.HttpUtil;
import jp.quatenex.pick.android.camera.push.SNOUtil;
import jp.quatenex.pick.android.common.util.SecurityUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonReserveHttpTask {

    private static final LogObject LOG = BillingUtil.LOG;

    protected final Context context;
    protected final String reservationUrl;

    /**
     * Retry budget for unknown-host failures; retryCount lives on the instance and is not reset,
     * so these three retries are shared by every request this task sends.
     */
    private int retryMax = 3;
    private int retryCount = 0;
    private SecureReturnParam secureReturnParam;

    protected ReservationResult2 reservationResult;

    public CommonReserveHttpTask(Context context, String reservationUrl) {
        this.context = context;
        this.reservationUrl = reservationUrl;
    }

    /**
     * Before any reservation the stored param is null and every value passes; afterwards, a value
     * that the last request's SecureReturnParam rejects returns false and is logged.
     */
    protected final boolean isCorrectReturnParam(String returnParam) {
        if (secureReturnParam != null && !secureReturnParam.isCorrectReturnParam(returnParam)) {
            LOG.warn("returnParam check failed. " + returnParam + ", " + secureReturnParam);
            return false;
        }
        return true;
    }

    protected ReservationResult2 reserveToServer(JSONObject reqJson) {
        String deviceId = SNOUtil.getSNO(context);
        SecureReturnParam srp = new SecureReturnParam(deviceId);
        String encryptedReturnParam = srp.getEncryptedReturnParam();

        ReservationResult2 result;

        // Without a device id or an encrypted param the request cannot be built, so status 99 is
        // returned with no network call and the instance state is left unchanged.
        if (deviceId == null || encryptedReturnParam == null) {
            LOG.error("CommonReserveTask This device doesn't support billing. " + deviceId + ", " +encryptedReturnParam);
            result = new ReservationResult2();
            result.status = 99;
            result.errorCode = "Device not support.";
            return result;
        }

        // create json
        try {
            // The caller's JSON object is modified in place, so it still carries these fields
            // afterwards.
            reqJson.put("deviceId", deviceId);
            reqJson.put("appStoreCode", "GOOGLE");
            if (encryptedReturnParam != null) {
                reqJson.put("returnParam", encryptedReturnParam);
            }
        } catch (JSONException e) {
            LOG.error("CommonReserveTask ", e);

            result = new ReservationResult2();
            result.status = 99;
            result.errorCode = "JSON error";
            return result;
        }
        LOG.debug("CommonReserveTask request json=" + reqJson);

        result = reserveToServer(HttpUtil.getHttpPost(reservationUrl, reqJson.toString()));

        // Ids are decrypted only when the reply carried some and its return parameter passes the
        // timestamp check; otherwise they stay as received.
        if (result.forceEnabledProducts != null && srp.isCorrectTimestamp(result.returnParam)) {
            LOG.debug("CommonReserveTask returnParam correct");
            for (int i = 0 ; i <  result.forceEnabledProducts.length; i++) {
                result.forceEnabledProducts[i] = SecurityUtil.decrypt(result.forceEnabledProducts[i]);
                LOG.debug("CommonReserveTask forceEnabledProducts " + i + ":" + result.forceEnabledProducts[i]);
            }
        }

        this.secureReturnParam = srp;
        this.reservationResult = result;

        return result;
    }

    /**
     * Fills the result from the reply's result object: status is required, so a missing one
     * throws, while the other fields default. Without a result object, the error object's code and
     * message become a ClientProtocolException, and a reply with neither object also ends in an
     * exception; the caller turns both into status 99.
     */
    private static void getReservationResultFromJson(JSONObject responseJson, ReservationResult2 reservationResult) throws JSONException, Exception {
        JSONObject jsonResult = responseJson.optJSONObject("result");
        if (jsonResult != null) {
            LOG.debug("CommonReserveTask reserve jsonResult json=" + jsonResult);

            reservationResult.status = jsonResult.getInt("status");
            reservationResult.nonce  = jsonResult.optLong("nonce");
            reservationResult.nhnOrderId = jsonResult.optString("orderId", "");
            reservationResult.confirmUrl = jsonResult.optString("billingGatewayPayConfirmUrl", "");
            reservationResult.returnParam = jsonResult.optString("returnParam", "");

            JSONArray enabledArray = jsonResult.optJSONArray("forceEnabledStamp");
            // Ids are copied only from a non-empty array; otherwise the field stays null, which
            // later skips decryption.
            if (reservationResult.returnParam != null && enabledArray != null && enabledArray.length() > 0) {
                reservationResult.forceEnabledProducts = new String[enabledArray.length()];
                for (int i = 0; i < reservationResult.forceEnabledProducts.length; i++) {
                    reservationResult.forceEnabledProducts[i] = enabledArray.optString(i);
                }
            }

        } else {
            JSONObject error =  responseJson.optJSONObject("error");
            String errorCode = error.optString("code");
            String errorMessage = error.optString("message");
            LOG.error("CommonReserveTask reserve jsonResult error json=" + error
										+ ", code=" + errorCode + ", message=" + errorMessage);
            throw new ClientProtocolException("code:" + errorCode + ", message:" + errorMessage);
        }
    }

    /**
     * A response with no entity gives status 92. An unknown host resends the same request
     * recursively until retryCount reaches retryMax, then gives status 91; any other exception,
     * parse failures included, gives status 99 with the exception message.
     */
    protected ReservationResult2 reserveToServer(HttpRequestBase httpRequest) {
        ReservationResult2 result = new ReservationResult2();
        HttpClient httpClient = HttpUtil.getHttpClient();
        try {
            HttpResponse response = httpClient.execute(httpRequest);
            HttpEntity resEntity = response.getEntity();

            if (resEntity != null) {
                String jsonString = EntityUtils.toString(resEntity);
                JSONObject responseJson = new JSONObject(jsonString);

                getReservationResultFromJson(responseJson, result);

            } else {
                result.status = 92;
                result.message = "response Entity error";
            }

        } catch(UnknownHostException une) {
            if (retryCount < retryMax) {
                retryCount++;
                result = reserveToServer(httpRequest);
                return result; // 이 단계에서 나온 status 값을 그대로 반환함.
            } else {
                result.status = 91;
                result.message = "UnknownHostException";
            }

        }catch (Exception e) {
            result.status = 99;
            result.message = e.getMessage();
        }

        return result;
    }

    /**
     * Adds the fields this server returns; toString leaves out returnParam and
     * forceEnabledProducts.
     */
    protected static class ReservationResult2 extends ReservationResult {
        String returnParam;
        long nonce;
        String[] forceEnabledProducts;

        @Override
        public String toString() {
            return "ReservationResult2 [status=" + status
                    + ", message=" + message
                    + ", errorCode=" + errorCode
                    + ", nhnOrderId=" + nhnOrderId
                    + ", extras=" + extras
                    + ", nonce=" + nonce
                    + "]";
        }
    }

}
