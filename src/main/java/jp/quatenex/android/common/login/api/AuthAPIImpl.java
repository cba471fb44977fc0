/*
 * Fetches the RSA key that later encrypts join and login parameters. getAuthKey requests a
 * randomized URL built by url(), reads the "rsa_key" string from the JSON reply and splits it with
 * extractRsaKey into an AuthKey. A reply that is not JSON, or that lacks "rsa_key", surfaces as
 * InvalidResponseException.
 */
package jp.quatenex.android.common.login.api;

import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.Random;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.http.HandyJsonClient;
import jp.quatenex.android.common.http.HandyJsonClientImpl;
import jp.quatenex.android.common.login.Const;
import jp.quatenex.android.common.login.model.AuthKey;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthAPI의 Implementation
 */
public class AuthAPIImpl implements AuthAPI {

	private static final LogObject LOG = Const.LOGIN_LOG;
	private static final String AUTH_KEY_SUB_URL = "keys";
	private static final String KEY_RSA_KEY = "rsa_key";

	/**
	 * rsa auth key를 받아오도록 한다.
	 */
	@Override
	public AuthKey getAuthKey() {
		
		String url = url();
		
		if (AppConfig.isDebug()) {
			LOG.verbose("[API] getAuthKey : " + url);
		}
		
		HandyJsonClient jsonClient = new HandyJsonClientImpl();
		String blueprint = jsonClient.getJsonString(url);

		try {
			JSONObject json = new JSONObject(blueprint);
			String rsaKey = json.getString(KEY_RSA_KEY);
			AuthKey authKey = extractRsaKey(rsaKey);
			LOG.debug("[API] authKey : " + authKey.toString());
			return authKey;
		}
		catch (JSONException e) {
			throw new InvalidResponseException(e);
		}
	}

	private String url() {
		// URL에 임의의 파라메터 붙여서 매번 새로운 값 받아오기
		Random randomGenerator = new SecureRandom();
		// The random number after "?" makes each request URL differ, for example the server domain
		// followed by "keys?12345".
		return String.format(
				"%s%s?%d",
				LoginConfig.getServerDomain(),
				AUTH_KEY_SUB_URL,
				Math.abs(randomGenerator.nextInt()));
	}
	
	/*
	 * RSA key를 분석하여, 이후 암호화하는데 사용될 RSA 정보인 authKey의 keyName, nvalue, evalue를 추출
	 */
	private AuthKey extractRsaKey(String rsaKey) {
		AuthKey authKey = new AuthKey();

		String[] keys = TextUtils.split(rsaKey, ",");
		// Only a value with exactly three comma-separated parts, such as "k1,n,e", fills keyName,
		// nvalue and evalue, in that order. Any other value returns an AuthKey with those fields
		// unset, never null.
		if (keys != null && keys.length == 3) {
			authKey.keyName = keys[0];
			authKey.nvalue = keys[1];
			authKey.evalue = keys[2];
		}

		return authKey;
	}
}
