/*
 * Builds Apache HttpClient objects for the billing API calls: a client with fixed timeouts, and
 * POST requests whose body is form-encoded, JSON or plain text. It also offers an optional pause
 * before API calls, switched and sized by BillingConfig. Each builder returns a new object, and no
 * state is kept between calls.
 */
package jp.quatenex.common.android.billing.api.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.net.HttpClientHelper;
import jp.quatenex.common.android.billing.BillingConfig;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtil {
    /**
     * Value in milliseconds, used for both the connect and the socket read timeout, so each stage
     * gives up after 15 seconds.
     */
    private static final int CONNECTION_TIME_OUT = 15000;    

	public static LogObject log = new LogObject("billing");
    public static HttpClient getHttpClient() {
        BasicHttpParams bhp = new BasicHttpParams();
        // The connection manager comes from the shared helper and is built from the same params
        // object that the client receives.
        ClientConnectionManager ccm = HttpClientHelper.newClientConnectionManager(bhp);
        HttpClient client = new DefaultHttpClient(ccm, bhp);
        HttpParams httpParam = client.getParams();
        // Both timeouts are set on the client's params after the client is constructed.
        HttpConnectionParams.setConnectionTimeout(httpParam, CONNECTION_TIME_OUT);
        HttpConnectionParams.setSoTimeout(httpParam, CONNECTION_TIME_OUT);
        return client;
    }
    
    public static HttpPost getHttpPost(String url, ArrayList<NameValuePair> params) {
        HttpPost post = new HttpPost(url);        
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        try {
            // No charset is passed here, so the library default applies, unlike the UTF-8 bodies
            // of the string overloads.
            UrlEncodedFormEntity ent =new UrlEncodedFormEntity(params);
            post.setEntity(ent);
        } catch (UnsupportedEncodingException e) {
        }
        return post;
    }
    
	/**
	 * application/json, UTF-8 인코딩으로 전송하는 HttpPost 생성
	 * 
	 * @param url
	 * @param param JSON 문자열
	 * @return HttpPost
	 */
	public static HttpPost getHttpPost(String url, String param) {
		HttpPost post = new HttpPost(url);
		post.setHeader("Content-Type", "application/json");
		post.setHeader("Accept-Charset", "UTF-8");
		try {
			// "UTF8" is an accepted Java alias for UTF-8, so this encoding exception is not
			// expected in practice.
			ByteArrayEntity ent = new ByteArrayEntity(param.getBytes("UTF8"));
			post.setEntity(ent);
		} catch (UnsupportedEncodingException e) {
		}
		return post;
	}

	/**
	 * text/plain, UTF-8 인코딩으로 전송하는 HttpPost 생성
	 * 
	 * @param url
	 * @param param 텍스트 문자열
	 * @return HttpPost
	 */
	public static HttpPost getHttpPostTextType(String url, String param) {
		HttpPost post = new HttpPost(url);
		// The body is built the same way as in the JSON variant; only the Content-Type differs.
		post.setHeader("Content-Type", "text/plain");
		post.setHeader("Accept-Charset", "UTF-8");
		try {
			ByteArrayEntity ent = new ByteArrayEntity(param.getBytes("UTF8"));
			post.setEntity(ent);
		} catch (UnsupportedEncodingException e) {
		}
		return post;
	}
	
	/**
	 * Sleeps for BillingConfig.apiDelayTime milliseconds only when useApiDelay is set; because it
	 * blocks, call it from a background thread.
	 */
	public static void checkApiDelay() {
		if (BillingConfig.useApiDelay) {
			log.debug("checkApiDelay start");
			try {
				Thread.sleep(BillingConfig.apiDelayTime);
			} catch (InterruptedException e) {
			}
			log.debug("checkApiDelay end");
		}
	}
}
