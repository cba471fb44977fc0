/*
 * Sends sign-up requests to the login server and turns the JSON reply into a JoinResult. doJoin
 * posts plain form fields. oauthJoin, openIdJoin and lineAuthJoin each fetch a fresh AuthKey first
 * and send only the nickname, the key name and an encrypted parameter made by
 * ParsingUtil.makeEncryptParam. All four end in getJoinResult, which posts to the server domain
 * plus the matching sub-URL with language and UDID headers, then reads success or per-field
 * errors.
 */
package jp.quatenex.android.common.login.api;

import java.util.ArrayList;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.common.http.HandyJsonClient;
import jp.quatenex.android.common.http.HandyJsonClientImpl;
import jp.quatenex.android.common.http.HttpPostRequestStrategy;
import jp.quatenex.android.common.login.Const;
import jp.quatenex.android.common.login.model.AuthKey;
import jp.quatenex.android.common.login.model.JoinResult;
import jp.quatenex.android.common.login.util.ParsingUtil;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JoinAPI implements class 
 */
public class JoinAPIImpl implements JoinAPI {

	private static final LogObject LOG = Const.LOGIN_LOG;
	static final String API_JOIN_SUB_URL = "apiJoin.nhn";
	static final String API_OAUTH_JOIN_SUB_URL = "apiOAuthJoin.nhn";
	static final String API_OPENID_JOIN_SUB_URL = "apiOpenIdJoin.nhn";
	static final String API_LINE_JOIN_SUB_URL = "apiLineJoin.nhn";
	/**
	 * This value is sent only by doJoin, as the "fromUrl" field.
	 */
	private final String fromUrl;
	
	public JoinAPIImpl(final String fromUrl) {
		this.fromUrl = fromUrl;
	}
	
	@Override
	public JoinResult doJoin(final String email,
			final String password,
			final String nickname,
			final boolean newsLetterFlag) {
		// The fields are sent as separate parameters, with no AuthKey fetch.
		ArrayList<NameValuePair> paramList = getJoinParams(email, password, nickname, newsLetterFlag);
		return getJoinResult(paramList, API_JOIN_SUB_URL);
	}

	@Override
	public JoinResult oauthJoin(final String oAuthType,
			final String accessToken,
			final String tokenSecret,
			final String nickname) {

		// A new key is requested on every call, which costs one extra HTTP request before the join
		// itself.
		AuthKey authKey = new AuthAPIImpl().getAuthKey();

		if (authKey == null) {
			// If the key is absent, the join stops before any join request is sent.
			throw new InvalidResponseException();
		}

		ArrayList<NameValuePair> paramList = getOauthJoinParams(authKey, oAuthType, accessToken, tokenSecret, nickname);
		return getJoinResult(paramList, API_OAUTH_JOIN_SUB_URL);	
	}
	
	@Override
	public JoinResult openIdJoin(final String openIdType,
			final String openIdToken,
			final String nickname) {

		AuthKey authKey = new AuthAPIImpl().getAuthKey();

		if (authKey == null) {
			throw new InvalidResponseException();
		}

		ArrayList<NameValuePair> paramList = getOpenIdJoinParams(authKey, openIdType, openIdToken, nickname);
		return getJoinResult(paramList, API_OPENID_JOIN_SUB_URL);
	}
	
	@Override
	public JoinResult lineAuthJoin(final String lineMid,
			final String nickname) {

		AuthKey authKey = new AuthAPIImpl().getAuthKey();

		if (authKey == null) {
			throw new InvalidResponseException();
		}

		ArrayList<NameValuePair> paramList = getLineJoinParams(authKey, lineMid, nickname);
		return getJoinResult(paramList, API_LINE_JOIN_SUB_URL);
	}
	
	private JoinResult getJoinResult(ArrayList<NameValuePair> paramList, String subUrl) {
		// subUrl is appended directly to the domain, for example the domain followed by
		// "apiJoin.nhn".
		String url = LoginConfig.getServerDomain() + subUrl;
		if (AppConfig.isDebug()) {
			LOG.verbose("[API] getJoinResult : " + url);
		}

		HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
		// The headers come from HttpPostRequestStrategyWithLang, and the parameter list is handed
		// to that same strategy.
		HttpPostRequestStrategy httpPostReqeustStrategy = new HttpPostRequestStrategyWithLang(LoginFacade.getUdid());
		httpPostReqeustStrategy.setParams(paramList);
		httpClient.setHttpReqeustStategy(httpPostReqeustStrategy);

		JoinResult joinResult = new JoinResult();
		joinResult.result = false;

		HandyJsonClient jsonClient = new HandyJsonClientImpl(httpClient);

		String blueprint = jsonClient.getJsonString(url);
		try {
			JSONObject json = new JSONObject(blueprint);

			/*
			 * success case.
			 * {"result":"success"}
			 *
			 * failure case.
			 * {
			 *		"result":"failure",
			 *		"message":
			 *		{
			 *			"nickname":"You got an invalid format for \uB2C9\uB124\uC784. Please enter again.",
			 *			"password":"You got an invalid format for \uBE44\uBC00\uBC88\uD638. Please enter again.",
			 *			"email":"You got an invalid format for \uC544\uC774\uB514. Please enter again."
			 *		}
			 *	}
			 */
			if (AppConfig.isDebug()) {
				LOG.debug("[API] getJoinResult : json : " + json);
			}

			// Any "result" other than "success" counts as failure. A missing "result", or a
			// failure reply without a "message" object, throws JSONException and therefore
			// InvalidResponseException.
			joinResult.result = json.getString("result").equals("success");
			if (!joinResult.result) {
				JSONObject messageObj = json.getJSONObject("message");

				// optString yields "" for a field the server left out, so an error string is empty
				// rather than null when that field had no problem. Each one goes through
				// ParsingUtil.removeBrTag, and the "OAuthExpiredTokenException" entry fills
				// authError.
				joinResult.emailError = ParsingUtil.removeBrTag(messageObj.optString("email"));
				joinResult.nicknameError = ParsingUtil.removeBrTag(messageObj.optString("nickname"));
				joinResult.passwordError = ParsingUtil.removeBrTag(messageObj.optString("password"));
				joinResult.loginError = ParsingUtil.removeBrTag(messageObj.optString("login"));
				joinResult.authError = ParsingUtil.removeBrTag(messageObj.optString("OAuthExpiredTokenException"));
			}
		}
		catch (JSONException e) {
			throw new InvalidResponseException(e);
		}
		return joinResult;
	}



	/**
	 * get join parameters.
	 */
	private ArrayList<NameValuePair> getJoinParams(final String email, final String password, final String nickname, final boolean newsLetterFlag) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("nickname", nickname));
		// The flag is sent as "Y" or "N".
		params.add(new BasicNameValuePair("newsletterFlag", newsLetterFlag ? "Y" : "N"));
		params.add(new BasicNameValuePair("fromUrl", fromUrl));

		return params;
	}


	/**
	 * get oauth join parameters
	 */
	private ArrayList<NameValuePair> getOauthJoinParams(AuthKey authKey, String oauthType, String accessToken, String tokenSecret, String nickname) {
		// The token is prefixed with its length as at least three digits, which marks where
		// accessToken ends: "abcde" and "xyz" give "005abcdexyz". A token of 1000 or more
		// characters gets four digits.
		String joinText = String.format("%03d%s%s", accessToken.length(), accessToken, tokenSecret);

		if (AppConfig.isDebug()) {
			LOG.debug("oAuthJoin oauthType:" + oauthType);
			LOG.debug("oAuthJoin nickname:" + nickname);
			// joinText itself is not logged, only its length.
			LOG.debug("oAuthJoin joinText len:" + joinText.length());
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("nickname", nickname));
		params.add(new BasicNameValuePair("oauthType", oauthType));
		// rsaKeyName pairs the encrypted value with the AuthKey used to make it.
		params.add(new BasicNameValuePair("rsaKeyName", authKey.keyName));
		params.add(new BasicNameValuePair("encryptedJoinParam", ParsingUtil.makeEncryptParam(joinText, authKey)));

		return params;
	}
	
	
	/**
	 * get openId join parameters
	 */
	private ArrayList<NameValuePair> getOpenIdJoinParams(AuthKey authKey, String openIdType, String openIdToken, String nickname) {
		// Uses the same layout with the type first: openIdType "fb" and openIdToken "t" give
		// "002fbt".
		String joinText = String.format("%03d%s%s", openIdType.length(), openIdType, openIdToken);

		if (AppConfig.isDebug()) {
			LOG.debug("OpenIdJoin openId:" + openIdType);
			LOG.debug("OpenIdJoin joinText len:" + joinText.length());
		}

		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("nickname", nickname));
		params.add(new BasicNameValuePair("rsaKeyName", authKey.keyName));
		params.add(new BasicNameValuePair("encryptedJoinParam", ParsingUtil.makeEncryptParam(joinText, authKey)));

		return params;
	}
	
	private ArrayList<NameValuePair> getLineJoinParams(AuthKey authKey, String lineMid, String nickname) {
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("nickname", nickname));
		params.add(new BasicNameValuePair("rsaKeyName", authKey.keyName));
		// lineMid is encrypted as it is, with no length prefix.
		params.add(new BasicNameValuePair("encryptedJoinParam", ParsingUtil.makeEncryptParam(lineMid, authKey)));

		return params;
	}
}
