/*
 * Sends login-related requests to the login server and turns the responses into result objects.
 * The four login variants fetch an AuthKey from AuthAPIImpl. They encrypt the credentials with
 * that key and POST them, together with the key name, through getLoginResult. getLoginResult reads
 * the result code and user hash from the response headers and keeps the client's cookies as the
 * auth cookie. getMyInfo, checkLoginStatusAndGetNewCookie and getChangePasswordResult instead send
 * GET requests carrying a caller-supplied CookieStore and parse JSON bodies. Each call builds its
 * own HandyHttpClientImpl, so calls share nothing but constants.
 */
package jp.quatenex.android.common.login.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.UnauthorizedException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.common.http.HandyJsonClient;
import jp.quatenex.android.common.http.HandyJsonClientImpl;
import jp.quatenex.android.common.http.HttpPostRequestStrategy;
import jp.quatenex.android.common.login.Const;
import jp.quatenex.android.common.login.model.AuthKey;
import jp.quatenex.android.common.login.model.ChangePasswordResult;
import jp.quatenex.android.common.login.model.LoginResultInfo;
import jp.quatenex.android.common.login.model.MyInfo;
import jp.quatenex.android.common.login.util.NHNEncrypt2;
import jp.quatenex.android.common.login.util.ParsingUtil;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.util.Base64Utils;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン系のサーバAPIを実行するクラスです。
 */
public class LoginAPIImpl implements LoginAPI {

    /**
     * Sub URLs are appended to LoginConfig.getServerDomain() by plain concatenation with no
     * separator added, so any slash between host and path must come from the domain value.
     */
    public static final String API_LOGIN_SUB_URL = "apiLogin.nhn";

    public static final String API_OAUTH_LOGIN_SUB_URL = "apiOAuthLogin.nhn";
    
    public static final String API_OPENID_LOGIN_SUB_URL = "apiOpenIdLogin.nhn";

    public static final String API_LINE_LOGIN_SUB_URL = "apiLineLogin.nhn";
    
    public static final String CERT_STATUS_SUB_URL = "api/certStatus.nhn";

    public static final String MY_INFO_SUB_URL = "api/myInfo.nhn";

    public static final String CHANGE_PASSWORD_URL = "apiChangePassword.nhn";

    /**
     * Templates begin with '?' because they are appended straight to the change-password URL.
     * Their values are URL-encoded before formatting. PASSWORD_PARAM_NEW is used when no old
     * password is given.
     */
    public static final String PASSWORD_PARAM_CHANGE = "?password=%s&newPassword=%s&newPasswordConfirm=%s";

    public static final String PASSWORD_PARAM_NEW = "?newPassword=%s&newPasswordConfirm=%s";

    private static final LogObject LOG = Const.LOGIN_LOG;

    public static final String KEY_RSA_KEY = "rsa_key";

    /**
     * These header names are compared case-insensitively in getLoginResultFromHeader.
     */
    public static final String KEY_NID_LOGIN_RESULT = "Nid_login_result";

    public static final String KEY_NID_HASH = "Nid_hash";

    public static final String KEY_MESSAGE = "message";
    
    /**
     * Reads the response body as JSON and returns its "message" string. If the body is not JSON or
     * has no such key, the JSONException is dropped and appMessage is returned instead. In
     * getLoginResult, appMessage is the result code's string form.
     */
    private String getErrorMessage(HttpResponse httpResponse, String appMessage) {
        HandyJsonClient jsonClient = new HandyJsonClientImpl();
        String jsonText = jsonClient.getJsonString(httpResponse);
        
        String message = appMessage;
        try {
            JSONObject json = new JSONObject(jsonText);
            message = json.getString(KEY_MESSAGE);
        } catch (JSONException e) {
        }
        return message;
    }

    @Override
    public LoginResultInfo doApiLoginEx(String id, String password) {
        // A new key is fetched on every call. A null key stops the login with
        // InvalidResponseException before any login request is sent.
        AuthAPIImpl authAPIImpl = new AuthAPIImpl();
        AuthKey authKey = authAPIImpl.getAuthKey();
        if (authKey == null) {
            throw new InvalidResponseException();
        }
        return doApiLogin(authKey, id, password);
    }

    @Override
    public LoginResultInfo doApiLogin(AuthKey authKey, String id, String password) {
        if (AppConfig.isDebug()) {
            LOG.debug(String.format("doApiLogin(%s)", id));
        }
        // Guards callers that pass their own key straight to doApiLogin rather than going through
        // doApiLoginEx.
        AssertException.assertNotNull(authKey);

        ArrayList<NameValuePair> params = getLoginParams(authKey, id, password);

        return getLoginResult(params, API_LOGIN_SUB_URL);
    }

    @Override
    public LoginResultInfo oAuthLogin(String oauthType, String accessToken, String tokenSecret) {
        // Same key-fetch-then-post sequence as doApiLoginEx, but sends the OAuth parameter set to
        // the OAuth endpoint.
        AuthAPIImpl authAPIImpl = new AuthAPIImpl();
        AuthKey authKey = authAPIImpl.getAuthKey();
        if (authKey == null) {
            throw new InvalidResponseException();
        }

        ArrayList<NameValuePair> params = getOAuthLoginParams(authKey, oauthType, accessToken, tokenSecret);
        return getLoginResult(params, API_OAUTH_LOGIN_SUB_URL);
    }

    @Override
    public LoginResultInfo openIdLogin(String openId, String idToken) {
        AuthAPIImpl authAPIImpl = new AuthAPIImpl();
        AuthKey authKey = authAPIImpl.getAuthKey();
        if (authKey == null) {
            throw new InvalidResponseException();
        }

        ArrayList<NameValuePair> params = getOpenIdLoginParams(authKey, openId, idToken);
        return getLoginResult(params, API_OPENID_LOGIN_SUB_URL);
    }
    
    @Override
    public LoginResultInfo lineAuthLogin(String mid) {
        AuthAPIImpl authAPIImpl = new AuthAPIImpl();
        AuthKey authKey = authAPIImpl.getAuthKey();
        if (authKey == null) {
            throw new InvalidResponseException();
        }

        ArrayList<NameValuePair> params = getLineLoginParams(authKey, mid);
        return getLoginResult(params, API_LINE_LOGIN_SUB_URL);
    }
    
    /**
     * Shared POST path for every login variant: it builds the URL, sends params, and fills a
     * LoginResultInfo from headers and cookies. On failure it also adds an error message taken
     * from the body.
     */
    public LoginResultInfo getLoginResult(ArrayList<NameValuePair> params, String subURL) {
    	String urlString = LoginConfig.getServerDomain() + subURL;
        
        if (AppConfig.isDebug()) {
        	LOG.verbose("[API] getLoginResult : " + urlString);
        }

        HandyHttpClientImpl httpClient = new HandyHttpClientImpl();

        // The POST strategy is created with the device id from LoginFacade. Params are set on it
        // before it is attached to the client.
        HttpPostRequestStrategy strategy = new HttpPostRequestStrategyWithLang(LoginFacade.getUdid());
        strategy.setParams(params);
        httpClient.setHttpReqeustStategy(strategy);

        LoginResultInfo resultInfo = new LoginResultInfo();
        try {
            HttpResponse res = httpClient.getHttpResponse(urlString);

            // ヘッダ情報から必要なデータを取得
            LoginResult loginResult = getLoginResultFromHeader(res.getAllHeaders());
            resultInfo.resultCode = loginResult.code;
            resultInfo.userHash = loginResult.userHash;

            // Captured after the response so it holds the cookies set during login. It must be
            // taken before close() runs in the finally block.
            resultInfo.authCookie = httpClient.getCookieStore();

            resultInfo.checkResult();
            // The body is read for a message only on failure; a successful login never parses it.
            if (!resultInfo.succeeded()) {
                final String errorMessage = getErrorMessage(res, resultInfo.getResultCode().toString());
                resultInfo.errorMessage = ParsingUtil.removeBrTag(errorMessage);
            }
        } finally {
            // Runs even when header parsing throws, so the client is closed on every path.
            httpClient.close();
        }
        LOG.debug(resultInfo);
        
        return resultInfo;

    }

    public ArrayList<NameValuePair> getLoginParams(AuthKey authKey, String id, String password) {
        // The id length prefix lets the server split id from password in one string. For example,
        // id "user1" and password "pw" give "05user1pw". The string is UTF-8 Base64-encoded, then
        // encrypted with the lowercased nvalue and evalue.
        String paramString = String.format("%02d%s%s", id.length(), id, password);
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("encryptedLoginParam", NHNEncrypt2.encrypt(Base64Utils.encodeUTF8(paramString),
                authKey.nvalue.toLowerCase(), authKey.evalue)));
        params.add(new BasicNameValuePair("rsaKeyName", authKey.keyName));
        // "enc" and "autoLogin" are fixed values sent with every id/password login.
        params.add(new BasicNameValuePair("enc", "b"));
        params.add(new BasicNameValuePair("autoLogin", "Y"));

        return params;
    }

    public ArrayList<NameValuePair> getOAuthLoginParams(AuthKey authKey, String oauthType, String accessToken,
            String tokenSecret) {
        // Uses a three-digit prefix and no Base64 step, unlike getLoginParams. For example, token
        // "abc" and secret "xyz" give "003abcxyz", which is then encrypted by
        // ParsingUtil.makeEncryptParam with the key.
        String joinText = String.format("%03d%s%s", accessToken.length(), accessToken, tokenSecret);
        if (AppConfig.isDebug()) {
            LOG.debug("oAuthLogin oauthType:" + oauthType);
            LOG.debug("oAuthLogin joinText len:" + joinText.length());
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("encryptedLoginParam", ParsingUtil.makeEncryptParam(joinText, authKey)));
        params.add(new BasicNameValuePair("oauthType", oauthType));
        params.add(new BasicNameValuePair("rsaKeyName", authKey.keyName));

        return params;
    }

    public ArrayList<NameValuePair> getOpenIdLoginParams(AuthKey authKey, String openId, String idToken) {
        // Same three-digit length prefix as the OAuth case. For example, openId "ab" with token
        // "t" gives "002abt".
        String joinText = String.format("%03d%s%s", openId.length(), openId, idToken);
        if (AppConfig.isDebug()) {
            LOG.debug("oAuthLogin accessToken:" + openId);
            LOG.debug("oAuthLogin joinText len:" + joinText.length());
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("encryptedLoginParam", ParsingUtil.makeEncryptParam(joinText, authKey)));
        
        params.add(new BasicNameValuePair("rsaKeyName", authKey.keyName));

        return params;
    }
    
    public ArrayList<NameValuePair> getLineLoginParams(AuthKey authKey, String mid) {
        if (AppConfig.isDebug()) {
            LOG.debug("LineLogin mid:" + mid);
            LOG.debug("LineLogin authkeyname:" + authKey.keyName);
        }
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        // A single value needs no length prefix, so mid is encrypted as is.
        params.add(new BasicNameValuePair("encryptedLoginParam", ParsingUtil.makeEncryptParam(mid, authKey)));
        params.add(new BasicNameValuePair("rsaKeyName", authKey.keyName));

        return params;
    }
  

    /**
     * Key read by both getMyInfo and checkLoginStatusAndGetNewCookie.
     */
    static final String  KEY_RESULT = "result";

    /**
     * {@inheritDoc}
     */
    @Override
    public MyInfo getMyInfo(CookieStore cookieStore) {
        String urlString = LoginConfig.getServerDomain() + MY_INFO_SUB_URL;

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("[API] getMyInfo(%s)", cookieStore));
            LOG.verbose("[API] getMyInfo : " + urlString);
        }

        HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
        // The caller's cookies carry the session, so a GET to this endpoint only succeeds for a
        // logged-in store.
        httpClient.setCookieStore(cookieStore);
        httpClient.setHttpReqeustStategy(new HttpGetRequestStrategyWithLang());
        HandyJsonClient jsonClient = new HandyJsonClientImpl(httpClient);

        String jsonText = jsonClient.getJsonString(urlString);
        try {
            JSONObject json = new JSONObject(jsonText);
            // Three outcomes: a "result" object becomes MyInfo, an "error" equal to "Internal
            // Error" becomes UnauthorizedException, and any other body becomes
            // InvalidResponseException.
            if (json.has(KEY_RESULT)) {
                JSONObject resultJsonObject = json.getJSONObject(KEY_RESULT);
                return MyInfo.convertJsonObjectToMyInfo(resultJsonObject);
            } else if (json.has("error") && json.opt("error").equals("Internal Error")) {
                // An internal error reported by the server is treated as not logged in.
                throw new UnauthorizedException();
            }
            throw new InvalidResponseException();
        } catch (JSONException e) {
            throw new InvalidResponseException(e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CookieStore checkLoginStatusAndGetNewCookie(CookieStore cookieStore) {
        // Returns the client's cookie store after a status request that started from the caller's
        // store. It returns null when the response lacks a "result" value.
        String urlString = LoginConfig.getServerDomain() + CERT_STATUS_SUB_URL;

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("[API] checkLoginStatusAndGetNewCookie(%s)", cookieStore));
            LOG.verbose("[API] checkLoginStatusAndGetNewCookie : " + urlString);
        }

        HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
        httpClient.setCookieStore(cookieStore);
        httpClient.setHttpReqeustStategy(new HttpGetRequestStrategyWithLang());
        HandyJsonClient jsonClient = new HandyJsonClientImpl(httpClient);

        String jsonText = jsonClient.getJsonString(urlString);
        try {
            JSONObject json = new JSONObject(jsonText);
            // The inner catch separates a well-formed body without "result", which gives null,
            // from an unparsable body, which the outer catch turns into InvalidResponseException.
            try {
                json.getString(KEY_RESULT);
            } catch (JSONException ignore) {
                return null;
            }
            return httpClient.getCookieStore();
        } catch (JSONException e) {
            throw new InvalidResponseException(e);
        }
    }

    /**
     * code starts at -1 as a marker that no result header was seen. userHash stays null if its
     * header is absent.
     */
    static class LoginResult {
        public int code = -1;

        public String userHash;
    }

    /**
     * Walks every header. If a name repeats, the later value wins. A non-numeric result header
     * makes parseInt throw NumberFormatException. A header whose value is -1 fails checkTrue just
     * like a missing one.
     */
    private static LoginResult getLoginResultFromHeader(Header[] headers) {
        LoginResult loginResult = new LoginResult();

        for (int i = 0; i < headers.length; i++) {
            Header h = headers[i];
            if (h.getName().equalsIgnoreCase(KEY_NID_LOGIN_RESULT)) {
                loginResult.code = Integer.parseInt(h.getValue());
            }
            if (h.getName().equalsIgnoreCase(KEY_NID_HASH)) {
                loginResult.userHash = h.getValue();
            }
        }
        InvalidResponseException.checkTrue(loginResult.code != -1);
        return loginResult;
    }
    
    @Override
    public ChangePasswordResult getChangePasswordResult(CookieStore cookieStore, String oldPassword, String newPassword,
            String confirmPassword) {
        String urlString = LoginConfig.getServerDomain() + LoginAPIImpl.CHANGE_PASSWORD_URL;

        // 既存パスワードが指定されていない場合は、まだパスワード未設定の場合として扱う
        String urlParams;
        // isBlank treats null, empty and whitespace-only values the same, so any of them selects
        // the two-field template for setting a first password.
        if (StringUtils.isBlank(oldPassword)) {
            urlParams = String.format(LoginAPIImpl.PASSWORD_PARAM_NEW, encodeQueryValue(newPassword),
                    encodeQueryValue(confirmPassword));
        } else {
            urlParams = String.format(LoginAPIImpl.PASSWORD_PARAM_CHANGE, encodeQueryValue(oldPassword),
                    encodeQueryValue(newPassword), encodeQueryValue(confirmPassword));
        }

        if (AppConfig.isDebug()) {
            LOG.verbose("[API] getChangePasswordResult : " + urlString);
        }

        HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
        httpClient.setCookieStore(cookieStore);
        httpClient.setHttpReqeustStategy(new HttpGetRequestStrategyWithLang());
        HandyJsonClient jsonClient = new HandyJsonClientImpl(httpClient);

        // The encoded values travel in the query string of a GET sent with the caller's cookies.
        // The JSON reply is turned into ChangePasswordResult.
        String jsonText = jsonClient.getJsonString(urlString + urlParams);

        try {
            JSONObject json = new JSONObject(jsonText);
            return ChangePasswordResult.convertJsonObject(json);
        } catch (JSONException e) {
            throw new InvalidResponseException(e);
        }
    }

    /**
     * Encodes as form data, so a space becomes '+' and '&' becomes "%26"; for example "a b&c"
     * becomes "a+b%26c". Null is passed through, and String.format then writes it as the text
     * "null". UTF-8 is always available in Java, so the checked exception is rethrown unchecked.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
