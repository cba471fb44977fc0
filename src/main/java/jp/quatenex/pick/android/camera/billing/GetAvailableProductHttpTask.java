/*
 * Asks the server which products this device may use and returns their ids. execute builds a
 * request with the device id and an encrypted return parameter from a fresh SecureReturnParam,
 * posts it through executeInternal, and accepts the reply only if its return parameter passes that
 * same object's check. It returns null on any failure (a missing device id, a rejected return
 * parameter, an error reply or an exception), an empty array when the reply lists no products, and
 * the ids otherwise.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.api.util.HttpUtil;
import jp.quatenex.pick.android.camera.push.SNOUtil;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAvailableProductHttpTask {

    private static final LogObject LOG = BillingUtil.LOG;
    private static final String SUB_URL = "/stampShop/availableProduct";

    public static String[] execute(Context context) {
        // The URL is rebuilt on each call from the server currently selected by ServerTypeHelper.
        final String reservationURL = ServerTypeHelper.getserverType().getServer() + SUB_URL;

        String deviceId = SNOUtil.getSNO(context);
        SecureReturnParam srp = new SecureReturnParam(deviceId);
        String encryptedReturnParam = srp.getEncryptedReturnParam();
        String[] result = null;

        if (deviceId == null || encryptedReturnParam == null) {
            LOG.error("GetAvailableProduct This device doesn't support billing. "
                                + deviceId + ", " +encryptedReturnParam);
            return null;
        }

        // create json
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", deviceId);
            json.put("returnParam", encryptedReturnParam);

        } catch (JSONException e) {
            LOG.error("GetAvailableProduct", e);
            return null;
        }

        try {
            LOG.debug("GetAvailableProduct request json=" + json);

            JSONObject responseJson = executeInternal(reservationURL, json);

            JSONObject jsonResult = responseJson.optJSONObject("result");
            if (jsonResult != null) {
                LOG.debug("GetAvailableProduct result json=" + jsonResult);

                String responseReturnParam = jsonResult.optString("returnParam", "");
                // A reply whose return parameter does not match this request is discarded
                // entirely, even if it lists products.
                if (!srp.isCorrectReturnParam(responseReturnParam)) {
                    LOG.error("GetAvailableProduct decryption fail.");
                    return null;
                }

                JSONArray availableProducts = jsonResult.optJSONArray("availableProducts");

                if (availableProducts != null) {
                    result = new String[availableProducts.length()];
                    for (int i = 0; i < availableProducts.length(); i++) {
                        result[i] = availableProducts.optString(i);
                    }

                } else {
                    // An empty array, unlike null, signals a valid reply with no available
                    // products.
                    result = new String[0];

                }

            } else {
                // On an error reply, result stays null and null is returned; a reply with neither
                // result nor error throws here and is caught below, also ending in null.
                JSONObject error =  responseJson.optJSONObject("error");
                String errorCode = error.optString("code");
                String errorMessage = error.optString("message");
                LOG.error("GetAvailableProduct result error json=" + error + ", code=" + errorCode + ", message=" + errorMessage);
            }

            return result;

        } catch(Exception e) {
            LOG.error("GetAvailableProduct", e);
        }

        return null;
    }

    /**
     * Posts the JSON body and parses the whole response text as one JSON object; a missing entity
     * or an unparsable body throws, and nothing is retried.
     */
    protected static JSONObject executeInternal(String reservationUrl, JSONObject json) throws Exception {
        HttpRequestBase httpRequest = HttpUtil.getHttpPost(reservationUrl, json.toString());
        HttpClient httpClient = HttpUtil.getHttpClient();
        HttpResponse response = httpClient.execute(httpRequest);
        HttpEntity resEntity = response.getEntity();
        if (resEntity != null) {
            String jsonString = EntityUtils.toString(resEntity);
            JSONObject responseJson = new JSONObject(jsonString);

            return responseJson;

        } else {
            throw new ClientProtocolException("Response entity is null");
        }
    }
}
