/*
 * Keeps the WebView's cookie jar and the saved login info in step with the cookies a page leaves
 * behind. The WebViewClient from getWebViewClient syncs cookies when each page starts and
 * finishes, and after a finish it calls updateCookie. updateCookie parses the cookies for url with
 * getCookieDataMap and compares them with cookieMap using cookieChanged. On a change it rewrites
 * the cookie jar and passes cookieMap to the saved PersistentLoginInfo, so cookieMap carries the
 * last applied cookies from one page load to the next.
 */
package jp.quatenex.android.common.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;

import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginInfoHelper;

public class WebViewCookieActivity extends WebViewActivity {

	private final static LogObject LOG = new LogObject("login");
	/**
	 * These are the poll interval and the total wait, in milliseconds, for the cookie-clearing
	 * loop in updateCookie: up to 5000 ms, checked every 100 ms, which is about 50 checks.
	 */
	static final long COOKIE_CHECK_CYCLE = 100;
	static final long COOKIE_TIME_LIMIT = 5 * 1000;

	HashMap<String, String> cookieMap = new HashMap<String, String>();

	/*
	 * call 함수.
	 */
	public static void startActivity(Context context,
			String url,
			String title
			) {
		startActivity(context, url, title, true);
	}


	/*
	 * call 함수
	 */
	public static void startActivity(Context context,
			final String url,
			final String title,
			boolean navigate // 네비게이션 사용여부
			) {
		Intent intent = new Intent(context, WebViewCookieActivity.class);

		intent.putExtra("url", url);
		intent.putExtra("title", title);
		intent.putExtra("navigate", navigate);
		context.startActivity(intent);
	}

	@Override
	public WebViewClient getWebViewClient() {

		return new WebViewClient() {

			// called when we leave the current page
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				CookieSyncManager.getInstance().sync();
				super.onPageStarted(view, url, favicon);
			}

			// called when a document (page) finished loading
			public void onPageFinished(WebView view, String url) {
				CookieSyncManager.getInstance().sync();
				updateCookie();
				super.onPageFinished(view, url);
			}
		};

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}


	/*
	 * cookie를 다시 설정해준다.
	 * 가져온 cookie가 기존 cookie와 다른 경우에만 한다.
	 */
	private void updateCookie() {

		CookieManager manager = CookieManager.getInstance();
		String allCookie = manager.getCookie(url);

		HashMap<String, String> cookieMapTemp = getCookieDataMap(allCookie);

		// Nothing happens unless some cookie is new or has a new value. A page that only drops
		// cookies leaves both the jar and cookieMap as they are.
		if (cookieChanged(cookieMapTemp)) {
			manager.removeAllCookie();
			CookieSyncManager.getInstance().sync();
			
			cookieMap.clear();
			cookieMap.putAll(cookieMapTemp);
			
			// 쿠키가 invalid하기 전까지 기다려야 한다.
			long curTime = new Date().getTime();
			// The loop waits until getCookie(url) returns null, which means the removal has taken
			// effect. It gives up after 5 s and goes on anyway, and it sleeps on the calling
			// thread.
			while (((new Date().getTime()) - curTime) < COOKIE_TIME_LIMIT) {
				allCookie = manager.getCookie(url);
				if (allCookie != null) {
					try {
						Thread.sleep(COOKIE_CHECK_CYCLE);
					}
					catch (InterruptedException e) {
						// do nothing
					}
				}
				else {
					break;
				}
			}

			// Each cookie is written back as "name=value" for url only.
			for (String cookieName : cookieMap.keySet()) {
				String oneCookie = cookieName + "=" + cookieMap.get(cookieName);
				manager.setCookie(url, oneCookie);
			}
			CookieSyncManager.getInstance().sync();
			updateCookieInfo();
		}
	}


	private void updateCookieInfo() {
		PersistentLoginInfo retrievedLoginInfo = LoginInfoHelper.getLoginInfo();
		if (retrievedLoginInfo != null) {
			retrievedLoginInfo.updateAuthCookieValue(cookieMap);
		}
	}


	private boolean cookieChanged(HashMap<String, String> newCookieMap) {
		boolean cookieChanged = false;

		// Returns true at the first key of newCookieMap that cookieMap lacks or holds with a
		// different value. An empty newCookieMap gives false, and keys that exist only in the old
		// map are never checked.
		for (String keyName : newCookieMap.keySet()) {
			String oldValue = cookieMap.get(keyName);
			if (oldValue == null || !oldValue.equals(newCookieMap.get(keyName))) {
				cookieChanged = true;
				break;
			}
			else {
				cookieChanged = false;
			}
		}

		return cookieChanged;
	}


	//cookie data~
	private HashMap<String, String> getCookieDataMap(String allCookie) {

		HashMap<String, String> cookieMap = new HashMap<String, String>();

		if (allCookie != null) {

			// 여러개의 cookie가 존재시, 분리
			StringTokenizer fieldToken = new StringTokenizer(allCookie, ";");
			while (fieldToken.hasMoreTokens()) {
				String oneCookie = fieldToken.nextToken();

				// 1개의 cookie 분리
				StringTokenizer valueToken = new StringTokenizer(oneCookie, "=");
				if (valueToken.hasMoreTokens()) {
					String cookieName = valueToken.nextToken();
					if (valueToken.hasMoreTokens()) {
						// After the name, the tokenizer sits on the first '='. With an empty
						// delimiter set, nextToken returns the rest of the pair with that '=' in
						// front, so substring(1) keeps the full value even when it contains more
						// '=' signs: " sid=x=y" gives "sid" and "x=y". Pairs with no '=', or with
						// nothing after it, are skipped.
						String cookieValue = valueToken.nextToken("").substring(1);
						cookieMap.put(cookieName.trim(), cookieValue.trim());
						LOG.debug("getCookieDataMap:" + cookieName.trim());
					}
				}
			}
		}

		return cookieMap;
	}

}
