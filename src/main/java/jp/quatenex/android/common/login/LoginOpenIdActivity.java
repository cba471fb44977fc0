/*
 * Runs an OpenID login inside a WebView and returns the outcome to the calling activity as an
 * Intent result. onCreate accepts only two OAuthType values, clears every WebView cookie, sets a
 * language cookie and loads that type's login page. From onResume, and again after each finished
 * page load, CheckCookieRunnable polls the page's cookies every 200 ms on the main Handler until a
 * login-result cookie appears. It then decodes the cookie and finishes with a penalty result, a
 * cancel, or a success carrying tokens. Polling reschedules itself only while mIsResume is true,
 * so onPause stops it and onResume restarts it.
 */
package jp.quatenex.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import jp.quatenex.android.common.login.cookie.CookieValue;
import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.util.Base64Utils;
import jp.quatenex.common.android.login.LoginConfig;

public class LoginOpenIdActivity extends Activity {
	static final String PARAM_OPENID = "openid";			// OpenId
	static final String PARAM_ACCESS_TOKEN = "accessToken";	// 접근 토큰
	static final String PARAM_USER_HASH = "userHash";		// userHash
	static final String PARAM_ERROR_MSG = "errorMsg";			// 에러 메시지
	
	static final String PARAM_RESULT_CODE = "resultCode";	// 결과 코드
	
	/**
	 * Result extra keys for the two auth-key cookie values that are copied into a successful
	 * result.
	 */
	static final String PARAM_NJID_INF = "njid_inf";		// 로그인할 인증키
	static final String PARAM_NJID_AUT = "njid_aut";		// 로그인할 인증키 (AUT 코드)
	
	/**
	 * Result codes compared case-insensitively with the first field of the decoded result cookie;
	 * of these, only INPENALTY is checked by the code here.
	 */
	static final String RESULT_SUCCESS			= "SUCCESS";
	static final String RESULT_INPENALTY 		= "INPENALTY";
	static final String RESULT_AUTH_FAIL 		= "authenticationFail";
	static final String RESULT_UNREGISTERED 	= "UNREGISTERED"; 
	
	/**
	 * Delay in milliseconds between cookie polls by CheckCookieRunnable.
	 */
	private static final int CHECK_COOKIE_INTERVAL = 200;
	
	@SuppressWarnings("unused")
	private static final int CHECK_COOKIE_MAX_TIME = 1000;
	
	/**
	 * Used only by removeOldCookie, which rechecks every 100 ms and gives up after 5000 ms.
	 */
	static final long COOKIE_CHECK_CYCLE = 100;
	static final long COOKIE_TIME_LIMIT = 5000;
	
	/**
	 * Intent extra holding the OAuthType code; onCreate reads it and a success result sends it
	 * back.
	 */
	public static final String KEY_OPEN_ID_TYPE = "openIdType";	// 생성시 넘어와야하는 openID 타입값
		
	private static final String WEB_LIVEDOOR_LOGIN_SUB_URL = "m/openid/appLogin/livedoor";
	private static final String WEB_YAHOO_LOGIN_SUB_URL = "m/openid/login/yahoo";
	
	private static final String WEB_YAHOO_LOGIN_PARAM = "fromUrl=urlencode(FROMURL)";
	
	/**
	 * Cookie names looked up in the cookie header: the result cookie triggers finishing, and the
	 * other two are copied into a success result.
	 */
	private static final String KEY_NJID_INF_FROM_COOKIE = "njid_inf";
	private static final String KEY_NJID_AUT_FROM_COOKIE = "NJID_AUT";
	private static final String KEY_OPEN_ID_LOGIN_RESULT_FROM_COOKIE = "NJID_SAT_OPENID";
	
	/**
	 * True between onResume and onPause; while it is false CheckCookieRunnable does nothing and
	 * stops rescheduling.
	 */
	private boolean mIsResume = false;
	
	private Handler mHandler = new Handler();
	
	private CheckCookieRunnable mCheckCookieRunnable = new CheckCookieRunnable();
	
	/**
	 * Login page URL, which is also the URL whose cookies are polled; mParam is its query string
	 * and starts with '?'.
	 */
	private String mUrl;
	private String mParam;
	
	private OAuthType openIdType;
	
	/** LoginOpenIdActivity를 시작한다. <br />
	 * 
	 * @param openIdType OpenID type
	 */
	public static void startActivityForResult(Activity activity, int requestCode, OAuthType openIdType) {
		// The type travels as its string code, which onCreate turns back into an OAuthType.
		Intent intent = new Intent(activity, LoginOpenIdActivity.class);
		intent.putExtra(KEY_OPEN_ID_TYPE, openIdType.getCode());
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		openIdType = OAuthType.get(getIntent().getStringExtra(KEY_OPEN_ID_TYPE)); 
		
		// Any other value, including an unknown or missing code, ends the activity without setting
		// a result.
		if(openIdType != OAuthType.LIVEDOOR && openIdType != OAuthType.YAHOO) {
			finish();
		} else {
			// The sync manager must exist before initUI, onResume and removeOldCookie call
			// getInstance.
			CookieSyncManager.createInstance(this);
			setContentView(R.layout.login_webview_simple);
			initUrlInfo();
			initUI();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mIsResume = true;
		CookieSyncManager.getInstance().startSync();
		// Removing first keeps at most one poll pending when onResume and onPageFinished both
		// schedule one.
		mHandler.removeCallbacks(mCheckCookieRunnable);
		mHandler.postDelayed(mCheckCookieRunnable, CHECK_COOKIE_INTERVAL);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mCheckCookieRunnable);
		CookieSyncManager.getInstance().stopSync();
		mIsResume = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The view is looked up rather than kept in a field; it is null when onCreate finished
		// early without setting the content view.
		WebView webView = (WebView) findViewById(R.id.webView);

		if(webView != null) {
			webView.destroy();
		}
	}
	
	private void initUI() {
		// Runs before the page loads, so a result cookie left by an earlier login cannot be picked
		// up by the poll.
		removeOldCookie();
		
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
	    webView.setWebViewClient(new LiveDoorWebViewClient());
 	    setLanguageCookie(mUrl);
	    // The language cookie is set before loading so that the first request carries it.
	    webView.loadUrl(mUrl + mParam);
	}
	
	private void initUrlInfo() {
		if(openIdType == OAuthType.LIVEDOOR) {
			mUrl =  LoginConfig.getServerDomain() + WEB_LIVEDOOR_LOGIN_SUB_URL;
			// For this type the query is the language cookie string itself.
			mParam = "?" + CookieValue.getLanguageCookie();
		} else if(openIdType == OAuthType.YAHOO) {
			mUrl = LoginConfig.getServerDomain() + WEB_YAHOO_LOGIN_SUB_URL;
			mParam = "?" + WEB_YAHOO_LOGIN_PARAM;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setLanguageCookie(String url) {
		CookieManager cookieManager = CookieManager.getInstance();
		// Sets the cookie for the server domain and syncs, so the WebView sees it at once.
		cookieManager.setCookie(LoginConfig.getServerDomain(), CookieValue.getLanguageCookie());
		CookieSyncManager.getInstance().sync();
	}
	
	/**
	 * Success result: RESULT_OK with the parsed fields, both auth keys and the type code; errorMsg
	 * is not included.
	 */
	private void finishWithLoginResult(OpenIdLoginResult result) {
		Intent intent = new Intent();

		intent.putExtra(PARAM_RESULT_CODE, result.resultCode);		
		intent.putExtra(PARAM_OPENID, result.openID);
		intent.putExtra(PARAM_ACCESS_TOKEN, result.accessToken);
		intent.putExtra(PARAM_USER_HASH, result.userHash);
		intent.putExtra(PARAM_NJID_INF, result.njidInf);
		intent.putExtra(PARAM_NJID_AUT, result.njidAut);
		intent.putExtra(KEY_OPEN_ID_TYPE, openIdType.getCode());

		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * A penalty result also uses RESULT_OK, so callers tell it apart by the resultCode extra; it
	 * carries the reason as errorMsg instead of tokens.
	 */
	private void finishPenaltyUserResult(OpenIdLoginResult result) {
		Intent intent = new Intent();

		intent.putExtra(PARAM_RESULT_CODE, result.resultCode);
		intent.putExtra(PARAM_OPENID, result.openID);
		intent.putExtra(PARAM_ERROR_MSG, result.errorMsg);

		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Splits a cookie header on ';' and each field at its first '=', trimming both sides; for
	 * example 'a=1; b=x=y' gives a→1 and b→x=y. Fields with no '=' or an empty name are skipped, a
	 * later duplicate name replaces an earlier one, and null gives an empty map.
	 */
	private static HashMap<String, String> getCookieDataMap(String cookie) {
        HashMap<String, String> map = new HashMap<String, String>(); 
 
        if (cookie != null) {
        	StringTokenizer fieldToken = new StringTokenizer(cookie, ";");
        	
        	while (fieldToken.hasMoreTokens()) {
        		String field = fieldToken.nextToken();

        		int divideIndex = field.indexOf("=");
  
        		if (divideIndex > 0) {
        			String key = field.substring(0, divideIndex);
        			String value = field.substring(divideIndex + 1, field.length());
        			map.put(key.trim(), value.trim()); 
         		}
        	}
        }
        
        return map;
    }
	
	/**
	 * The value is Base64 text that decodes to '|'-separated fields; 'SUCCESS|id|tok|hash' gives
	 * resultCode SUCCESS, openID id, accessToken tok and userHash hash.
	 */
	private static OpenIdLoginResult parseLoginResultFromCookieValue(String srcString) {
		String decoded = Base64Utils.decodeUTF8(srcString);
		
		OpenIdLoginResult result = new OpenIdLoginResult();
		StringTokenizer fieldToken = new StringTokenizer(decoded, "|");

		// number 0 field shall be "RESULT" value
		// number 1 field shall be "OpenID" value
		// number 2 field shall be "Reason" value in penalty case or shall be "accessToken" value otherwise
		// number 3 field shall be "userHash" value
		
		try {
			result.resultCode = fieldToken.nextToken().trim();
			
			if(result.resultCode.equalsIgnoreCase(RESULT_INPENALTY)) {
				result.openID = fieldToken.nextToken().trim();				
				result.errorMsg = fieldToken.nextToken().trim();
			} else {
				result.openID = fieldToken.nextToken().trim();
				result.accessToken = fieldToken.nextToken().trim();
				result.userHash = fieldToken.nextToken().trim();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	
	@SuppressWarnings("deprecation")
	private void removeOldCookie() {
		CookieManager cookieManager = CookieManager.getInstance();        
		// Clears every cookie, then waits until the server domain reports none, checking every 100
		// ms for at most 5 seconds and sleeping the calling thread between checks.
		cookieManager.removeAllCookie();
		CookieSyncManager.getInstance().sync();

		long curTime = new Date().getTime();	
		
		while(true) {
			long elapsedTime = new Date().getTime() - curTime;
			if (elapsedTime >= COOKIE_TIME_LIMIT) {
				break;
			}

			String cookie = cookieManager.getCookie(LoginConfig.getServerDomain());

			if(cookie != null) {
				try {
					Thread.sleep(COOKIE_CHECK_CYCLE);
				} catch (InterruptedException e) {
				}
			} else {
				break;
			}
		}
	}
	
	/**
	 * Plain holder filled first by parsing and then from the cookie map; fields that are not set
	 * stay null.
	 */
	private static class OpenIdLoginResult {
		String resultCode;
		String openID;
		String accessToken;
		String userHash;
		String njidInf;
		String njidAut;
		String errorMsg;
	}
	
	private class LiveDoorWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	// Each finished page restarts polling with a fresh check count, since a page load may
        	// have just set the result cookie.
        	CookieSyncManager.getInstance().sync();
        	
        	mHandler.removeCallbacks(mCheckCookieRunnable);
        	mCheckCookieRunnable.resetCheckedTime();
        	mHandler.postDelayed(mCheckCookieRunnable, CHECK_COOKIE_INTERVAL);
			super.onPageFinished(view, url);
		}
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	Uri uri = Uri.parse(url);
        	String scheme = uri.getScheme();

        	// http and https pages stay inside the WebView; any other scheme is handed to
        	// whichever activity handles ACTION_VIEW, falling back to default handling if starting
        	// it throws.
        	if (scheme.equals("http") || scheme.equals("https")) {
        		return super.shouldOverrideUrlLoading(view, url);
        	} else {
        		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        		try {
        			startActivity(intent);
        			return true;
        		} catch( Exception e ) {
        			e.printStackTrace();
        			return super.shouldOverrideUrlLoading(view, url);
        		}
        	}
        }
    }
	
	private class CheckCookieRunnable implements Runnable {
		private int mTotalCheckTime = 0;
		
		public void resetCheckedTime(){ mTotalCheckTime = 0; };
		
		@Override
		public void run() {
			if(mIsResume) {
				CookieManager cookieManager = CookieManager.getInstance();
				// Reads cookies for the login URL, so the flow can only end once the result cookie
				// is visible for that URL.
				String cookie = cookieManager.getCookie(mUrl);
				
				if(!StringUtils.isEmpty(cookie)) {
					HashMap<String, String> cookieMap = getCookieDataMap(cookie);
					
					String value =  cookieMap.get(KEY_OPEN_ID_LOGIN_RESULT_FROM_COOKIE);

					if(value != null) {
						OpenIdLoginResult result = parseLoginResultFromCookieValue(value);

						// A penalty result finishes before the token check, because its third
						// field is the reason, not a token.
						if(RESULT_INPENALTY.equalsIgnoreCase(result.resultCode)) {
							finishPenaltyUserResult(result);
							return;
						}

						// Any non-penalty result without an access token, including a cookie that
						// failed to parse, cancels.
						if(result.accessToken == null || result.accessToken.length() == 0) {
							setResult(RESULT_CANCELED);
							finish();
							return;
						}
						
						// Both auth keys come straight from the same cookie header and are null if
						// absent.
						result.njidInf = cookieMap.get(KEY_NJID_INF_FROM_COOKIE);
						result.njidAut = cookieMap.get(KEY_NJID_AUT_FROM_COOKIE);

						finishWithLoginResult(result);
						return;						

					} 
				}
				
	        	// Reached when no result cookie is present yet; polling goes on only while the
	        	// activity is resumed.
	        	mHandler.postDelayed(mCheckCookieRunnable, CHECK_COOKIE_INTERVAL);
			}	
		}
	}
}
