/*
 * Static helpers that call the login server. requestOTP gets an OTP pair for a channel, and
 * requestAccessToken trades the channel, request token and OTP for a LineAuth; both POST form
 * parameters through request, which parses the reply as JSON. logout sends a DELETE carrying the
 * access token through its own Apache client. Every method throws rather than returning on a
 * malformed or rejected reply, so a normal return means success.
 */
package jp.quatenex.line.android.sdk.auth.api;

import android.content.Context;
import android.util.Log;

import java.util.List;

import jp.quatenex.line.android.sdk.LineSdkConst;
import jp.quatenex.line.android.sdk.auth.LineAuth;
import jp.quatenex.line.android.sdk.auth.model.OTPData;
import jp.quatenex.line.android.sdk.auth.util.UrlHelper;
import jp.quatenex.line.android.sdk.commons.LogObject;
import jp.quatenex.line.android.sdk.commons.NameValuePairList;
import jp.quatenex.line.android.sdk.commons.SimpleHttpClient;
import jp.quatenex.line.android.sdk.commons.StringUtils;

import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public final class LoginAPIs {
    private static final LogObject LOG = LineSdkConst.LOG;

    private LoginAPIs() {

    }

    /**
     * A new client is made for each call and closed in finally, whether the post and the JSON
     * parse succeed or throw, so no client outlives one request.
     */
    private static JSONObject request(String url, List<NameValuePair> param) throws Exception {
        SimpleHttpClient client = new SimpleHttpClient("", true, false);
        try {
            return new JSONObject(client.postText(url, param));
        } finally {
            client.close();
        }
    }

    public static OTPData requestOTP(String channelId) throws Exception {
        String url = UrlHelper.getOtpUrl();
        String logMessage = "[LoginAPIs] requestOTP() : url=" + url;
        LOG.verbose(logMessage);
        NameValuePairList param = new NameValuePairList("channelId", channelId);

        JSONObject result = request(url, param);
        // getString throws if a key is absent, and the check below also rejects values that fail
        // isNotEmpty, putting the whole JSON in the message.
        String otp = result.getString("otp");
        String otpId = result.getString("otpId");
        if (!StringUtils.isNotEmpty(otp) || !StringUtils.isNotEmpty(otpId)) {
            throw new RuntimeException("illegal response : " + result);
        }

        return new OTPData(otp, otpId);
    }

    public static LineAuth requestAccessToken(String channelId, String requestToken, String otp) throws Exception {
        String url = UrlHelper.getAccessTokenUrl();
        String logMessage = "[LoginAPIs] requestAccessToken() : url=" + url;
        if (Log.isLoggable("LineSDK", Log.DEBUG)) {
            Log.v("LineSDK", logMessage);
        }
        NameValuePairList param = new NameValuePairList(3)
            .append("channelId", channelId)
            .append("requestToken", requestToken)
            .append("otp", otp);

        String logMessage2 = "[LoginAPIs] requestAccessToken() : channelId=" + channelId;
        if (Log.isLoggable("LineSDK", Log.DEBUG)) {
            Log.v("LineSDK", logMessage2);
        }
        JSONObject result = request(url, param);
        LineAuth auth = new LineAuth();
        auth.setMid(result.getString("mid"));
        auth.setAccessToken(result.getString("accessToken"));
        auth.setExpire(result.getLong("expire"));
        auth.setRefreshToken(result.getString("refreshToken"));
        // A reply that parses but fails LineAuth.isValid becomes a RuntimeException that carries
        // the raw JSON.
        if (!auth.isValid()) {
            throw new RuntimeException("illegal response : " + result);
        }

        return auth;
    }

    public static boolean logout(Context context, String accessToken) throws Exception {
        String url = UrlHelper.getLogoutUrl();

        String logMessage = "[LoginAPIs] logout() : url=" + url;
        LOG.verbose(logMessage);
        HttpDelete delete = new HttpDelete(url);
        delete.setHeader("X-Line-ChannelToken", accessToken);

        DefaultHttpClient client = new DefaultHttpClient();
        ResponseHandler<String> handler = new BasicResponseHandler();
        String response;
        try {
            // BasicResponseHandler returns the body as a string and throws HttpResponseException
            // for status 300 or above, so such replies never reach the JSON check.
            response = client.execute(delete, handler);

        } catch (Exception e) {
            throw e;

        } finally {
            // Shutting down the connection manager in finally releases connections whether execute
            // returned or threw.
            client.getConnectionManager().shutdown();
        }

        JSONObject result = new JSONObject(response);
        String logMessage2 = "[LoginAPIs] logout() : response="  + result.toString();
        LOG.verbose(logMessage2);
        // The result field must equal OK in any letter case, so "ok" passes. A missing field
        // throws from getString and any other value throws here, so this method only ever returns
        // true.
        if (!result.getString("result").equalsIgnoreCase("OK")) {
            throw new RuntimeException("illegal response : " + result);
        }

        return true;
    }
}
