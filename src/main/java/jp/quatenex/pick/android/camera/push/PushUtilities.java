package jp.quatenex.pick.android.camera.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

/**
 * GCM용 Util 클래스.
 * 
 * Push 등록, 해제, 파라미터 생성, POST를 처리한다.
 */
public final class PushUtilities {
	public static final String SENDER_ID = "52099697918";

	public static final String TAG = "njapp_push";
	public static final LogObject LOG = new LogObject("njapp_push");

	/** Shared Preferences */
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PREF_LOCALE_IN_SERVER = "localeInServer";
	private static final String PREF_LAST_MESSAGE_ID = "lastMessageId";

	/** 등록/해제 URL 처리를 위한 Sub 경로 */
	private static final String PUSH_REGISTER_SUB_URL = "/push/register";
	private static final String PUSH_UNREGISTER_SUB_URL = "/push/unregister";

	private static final String PARAM_REGISTRATION_ID = "deviceToken";
	private static final String PARAM_DEVICE_ID = "deviceId";
	private static final String PARAM_LOCALE = "locale";

	/** Push 등록을 위한 백오프 방식의 한계값 */
	private static final int MAX_ATTEMPTS = 5;
	/** Push 등록 백오프 정책에서 기본 wait 시간 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	private static final Random RANDOM = new Random();

	/**
	 * Register this account/device pair within the server.
	 * 
	 * @return whether the registration succeeded or not.
	 */
	public static boolean register(final Context context, final String regId, String locale) {
		// Without an SNO the server cannot key the device, so no request is sent at all.
		final String sno = SNOUtil.getSNO(context);
		if (sno == null) {
			LOG.error("App server registered failed because sno is null");
			return false;
		}

		final String url = ServerTypeHelper.getserverType().getServer() + PUSH_REGISTER_SUB_URL;

		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_REGISTRATION_ID, regId);
		params.put(PARAM_DEVICE_ID, sno);
		params.put(PARAM_LOCALE, locale);

		// The first wait is 2000 to 2999 ms, and it doubles after each failed attempt, so five
		// attempts sleep at most four times, about 30 to 45 seconds in all.
		long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			LOG.debug("Attempt #" + i + " to register");
			try {
				// Send a register request
				post(url, params);
				// The server-side registered flag is set only after post() returns without
				// throwing, that is, on HTTP 200.
				GCMRegistrar.setRegisteredOnServer(context, true);
				LOG.debug("App server registered succeeded.");
				return true;
			} catch (IOException e) {
				// Here we are simplifying and retrying on any error; in a real
				// application, it should retry only on unrecoverable errors
				// (like HTTP error code 503).
				LOG.warn("Failed to register on attempt " + i, e);
				// No sleep after the last attempt; the loop ends and the method falls through to
				// return false.
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					LOG.debug("Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					LOG.debug("Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so callers up the stack still see the
					// interruption after retries are abandoned.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			} catch (Exception ex) {
				LOG.warn(ex);
				return false;
			}
		}

		LOG.error("App server registered failed.");
		return false;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregister(final Context context, final String regId) {
		final String url = ServerTypeHelper.getserverType().getServer() + PUSH_UNREGISTER_SUB_URL;

		Map<String, String> params = new HashMap<String, String>();
		params.put(PARAM_REGISTRATION_ID, regId);
		try {
			post(url, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
			LOG.debug("App server unregistered succeeded.");
		} catch (Exception e) {
			LOG.debug("App server unregistered failed.");
			// At this point the device is unregistered from GCM, but still
			// registered in the server.
			// We could try to unregister again, but it is not necessary:
			// if the server tries to send a message to the device, it will get
			// a "NotRegistered" error message and should unregister the device.
		}
	}

	/**
	 * Issue a POST to the server
	 */
	private static void post(String url, Map<String, String> params) throws IOException {
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			nameValuePairs.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		final AndroidHttpClient httpClient = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);
		HttpPost request = null;
		HttpResponse response = null;
		try {
			request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			request.setHeader("User-Agent", HandyHttpClientImpl.userAgent);

			LOG.debug("Post to " + url + " with " + nameValuePairs);
			response = httpClient.execute(request);
			final int statusCode = response.getStatusLine().getStatusCode();
			LOG.debug("Post response is " + statusCode);
			// Any status other than 200, including other 2xx codes, is treated as a failure and
			// becomes retryable by register().
			if (statusCode != HttpStatus.SC_OK) {
				throw new IOException("Post failed with error code " + statusCode);
			}
		} catch (Exception e) {
			if (request != null) {
				request.abort();
			}
			LOG.warn(e);
			// Only IOException propagates; any other exception is logged and post() returns
			// normally, so callers treat it as success.
			if (e instanceof IOException) {
				throw (IOException) e;
			}
		} finally {
			// The entity is consumed before the client is closed; a null response, as when execute
			// threw, is skipped.
			cleanUpHttpResponse(response);
			httpClient.close();
		}
	}

	private static SharedPreferences getGCMPreferences(Context context) {
		// MODE_MULTI_PROCESS lets values written by another process of the app be seen here.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_MULTI_PROCESS);
	}

	public static String getLocaleInClient() {
		return SuffixedUrlBuilder.getLocaleFromPreference();
	}

	public static String getLocaleInServer(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		return prefs.getString(PREF_LOCALE_IN_SERVER, null);
	}

	public static boolean putLocaleInServer(Context context, String locale) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_LOCALE_IN_SERVER, locale);
		return editor.commit();
	}

	public static boolean isDuplicateMessage(Context context, String curMessageId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String lastMessageId = prefs.getString(PREF_LAST_MESSAGE_ID, null);
		// curMessageId must not be null, or this throws NullPointerException; with no stored id it
		// returns false.
		boolean isDuplicate = curMessageId.equals(lastMessageId);
		// Only the most recent id is stored, so a repeat of any earlier message is not detected.
		LOG.debug("lastMessageId=" + lastMessageId + ", curMessageId=" + curMessageId + " : duplicate=" + isDuplicate);
		return isDuplicate;
	}

	public static boolean setLastMessageId(Context context, String messageId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_LAST_MESSAGE_ID, messageId);
		LOG.debug("setLastMessageId=" + messageId);
		return editor.commit();
	}

	public static void cleanUpHttpResponse(HttpResponse httpResp) {
		if (httpResp == null) {
			return;
		}

		HttpEntity httpEntity = httpResp.getEntity();
		if (httpEntity == null) {
			return;
		}

		try {
			httpEntity.consumeContent();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
