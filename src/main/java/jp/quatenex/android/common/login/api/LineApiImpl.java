/*
 * Handles two calls around a mid value. getLineUserProfile sends a channel token in a custom
 * header through HttpGetRequestStrategyWithToken to a fixed profile endpoint, reads the raw reply
 * stream itself and copies the name, mid and picture URL. updateLineMid attaches a mid to the
 * logged-in account on the login server through HandyJsonClient, sending the stored login cookies.
 * It reports either an error code or the returned hash and mid.
 */
package jp.quatenex.android.common.login.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.common.http.HandyJsonClient;
import jp.quatenex.android.common.http.HandyJsonClientImpl;
import jp.quatenex.android.common.http.HttpGetRequestStrategy;
import jp.quatenex.android.common.login.Const;
import jp.quatenex.android.common.login.model.LineProfileInfo;
import jp.quatenex.android.common.login.model.UpdateMidResult;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LineAPI Impl
 */
public class LineApiImpl implements LineAPI {

	private static final LogObject LOG = Const.LOGIN_LOG;
	public static final String API_LINE_PROFILE_URL = "https://channel-apis.line.quatenex.jp/v1/profile";
	public static final String API_LINE_MID_UPDATE = "api/updateMid.nhn";
	public static final String API_HEAER_STRING = "X-Line-ChannelToken";
	public static final String KEY_DISPLAY_NAME = "displayName";
	public static final String KEY_MID = "mid";
	public static final String KEY_PICTURE_URL = "pictureUrl";

    /**
     * 라인 사용자의 인증정보를 네이버가 도입한 라인 User Profle API를 통해 획득한다.
     *
     * @param channelToken
     * @return LineProfileInfo
     */
	@Override
	public LineProfileInfo getLineUserProfile(String channelToken) {
		LineProfileInfo lineInfo = null;
		// A token that StringUtils.isEmpty rejects returns null without any request. Past this
		// point, the method always returns a LineProfileInfo.
		if(StringUtils.isEmpty(channelToken)) {
			return lineInfo;
		}

		HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
		HttpGetRequestStrategyWithToken httpGetRequestStrategy = new HttpGetRequestStrategyWithToken(channelToken);
		httpClient.setHttpReqeustStategy(httpGetRequestStrategy);
		InputStream inputStream = null;
		lineInfo = new LineProfileInfo();
		try {
			HttpResponse httpResponse = httpClient.getHttpResponse(API_LINE_PROFILE_URL);
			inputStream = httpResponse.getEntity().getContent();
			JSONObject json = new JSONObject(convertStreamToString(inputStream));
			//json return가변성을 위해 값과 키에러가 발생할 수 있다.
			if (json.has("error")) {
				// This throw is caught just below. An "error" reply is therefore handled like any
				// network or parse failure: a warning is logged and the profile comes back with
				// its fields as first created, so callers must check the fields rather than the
				// return value.
				throw new InvalidResponseException();
			}
			// optString gives "" for any missing key.
			lineInfo.displayName = json.optString(KEY_DISPLAY_NAME);
			lineInfo.mid = json.optString(KEY_MID);
			lineInfo.pictureUrl = json.optString(KEY_PICTURE_URL);
		} catch(Exception e) {
			LOG.warn(e);
		} finally {
			// The stream and the client are closed whether or not the parsing succeeded.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LOG.warn(e);
				}
			}
			httpClient.close();
		}
		return lineInfo;
	}
 
	/**
	 * 네이버 아이디에 라인 mid 업데이트한다.
	 * 지정된 네이버 계정에 LINE MID와 네이버 hash를 mapping 업데이트한다.
	 *
	 * @param lineMid
	 * @return 네이버/라인 mid 매핑정보 객체
	 */
	@Override
	public UpdateMidResult updateLineMid(String lineMid) {
		String url = LoginConfig.getServerDomain() + API_LINE_MID_UPDATE + "?mid=" + lineMid;

		//로그인 상태의 유저만이 mid update를 할 수있다.
		HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
		HttpGetRequestStrategy httpGetReqeustStrategy = new HttpGetRequestStrategy();
		httpClient.setHttpReqeustStategy(httpGetReqeustStrategy);
		// Sends the stored login cookies, because the update applies to the account that is logged
		// in.
		httpClient.setCookieStore(LoginFacade.getLoginCookieStore());

		HandyJsonClient jsonClient = new HandyJsonClientImpl(httpClient);

		String blueprint = jsonClient.getJsonString(url);
		try {
			JSONObject json = new JSONObject(blueprint);

			UpdateMidResult updateResult = new UpdateMidResult();
			if (json.has("error")) {
				updateResult.result = false;
				// errorCode is 0 when the reply has "error" but no numeric "errorCode".
				updateResult.errorCode = json.optInt("errorCode");
			} else {
				JSONObject result = json.optJSONObject("result");
				updateResult.result = true;
				updateResult.userHash = result.optString("hash");
				updateResult.mid = result.optString("mid");
				updateResult.cookieStore = httpClient.getCookieStore();
			}
			return updateResult;
		}
		catch (JSONException e) {
			throw new InvalidResponseException(e);
		}
	}


	private String convertStreamToString(InputStream is) {
	    // With "\\A" (start of input) as the delimiter, the whole stream is one token, so next()
	    // returns the full body. An empty stream throws NoSuchElementException, which the caller's
	    // catch logs.
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.next();
	}

    /**
     * HttpGetRequestStrategy의 확장으로 Line Token을 Get Header에 추가할수있다.
     *
     */
	private class HttpGetRequestStrategyWithToken extends HttpGetRequestStrategy {
		private String channelToken;

		public HttpGetRequestStrategyWithToken(String token) {
			channelToken = token;
		}

		@Override
		public HttpUriRequest getHttpUriRequest(String url) {
			HttpUriRequest request = super.getHttpUriRequest(url);
			// Each request built by this strategy carries the token under the API_HEAER_STRING
			// header.
			request.addHeader(API_HEAER_STRING, channelToken);
			return request;
		}
	}
}
