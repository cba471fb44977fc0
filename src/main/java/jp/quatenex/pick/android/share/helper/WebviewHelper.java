/*
 * Makes the owning activity show a WebView page with a title and a progress bar, and loads the URL
 * at once. JavaScript, zoom, wide viewport and DOM storage are on, and the user agent gets the
 * app's HTTP client agent appended. Link taps stay in this WebView or open the external browser,
 * depending on useInAppBrowser. On a load error the WebView is hidden and the activity shows a
 * network error view; loadUrl makes it visible again, and onKeyDown moves back through page
 * history.
 */
package jp.quatenex.pick.android.share.helper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.exception.ExceptionViewHelper;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.share.util.IntentStarter;

public class WebviewHelper {
	protected static final LogObject LOG = new LogObject("njapp");

	private WebView webView;
	private Activity owner;

	private int titleResId;

	String url;

	// false  : 새로운 브라우저 실행(default)
	// true : 앱 실행
	private final boolean useInAppBrowser;

	/**
	 * owner must implement ExceptionViewHelper.ErrorView, because onReceivedError casts it to that
	 * type.
	 */
	public WebviewHelper(Activity owner, int title, String url, boolean useInAppBrowser) {
		this.owner = owner;
		this.titleResId = title;
		this.url = url;

		this.useInAppBrowser = useInAppBrowser;

		init();
	}

	private void init() {
		// Replaces the activity's whole content view, so the layout must contain progress_bar and
		// webview.
		owner.setContentView(R.layout.webviewhelper);

		TitleHelper.setTitleText(owner, owner.getString(titleResId));

		final ProgressBar progressBar = (ProgressBar) owner.findViewById(R.id.progress_bar);

		webView = (WebView) owner.findViewById(R.id.webview);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setPluginsEnabled(true);
		settings.setNeedInitialFocus(false);
		settings.setDomStorageEnabled(true); // web.storage 설정
		settings.setSupportMultipleWindows(false); // 멀티윈도 비활성
		settings.setJavaScriptCanOpenWindowsAutomatically(false);

		String custom_User_Agent = settings.getUserAgentString();
		// HandyHttpClientImpl.userAgent must be set before this helper is built; otherwise the
		// assertion fails.
		AssertException.assertNotNull(HandyHttpClientImpl.userAgent);

		settings.setUserAgentString(custom_User_Agent + " " + HandyHttpClientImpl.userAgent);

		webView.setWebViewClient(getWebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Once progress reaches the bar's maximum the bar is hidden, and any lower value
				// shows it again with that progress.
				if (newProgress >= progressBar.getMax()) {
					progressBar.setVisibility(View.GONE);
				}
				else {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				}
				super.onProgressChanged(view, newProgress);
			}
		});

		webView.loadUrl(url);
	}

	private WebViewClient getWebViewClient() {
		return new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// In-app mode loads the link in this WebView. Otherwise the link opens in an
				// external browser, and returning true stops this WebView from navigating.
				if (useInAppBrowser) {
					view.loadUrl(url);
					handled = false;
				} else {
					IntentStarter.startBorwserWithUrl(owner, url);
					handled = true;
				}
				return handled;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				if (AppConfig.isDebug()) {
				    LOG.debug("== onPageStarted " + url);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				if (AppConfig.isDebug()) {
                    LOG.debug("== onReceivedError");
                }

				// Hidden here so the error view can show; loadUrl shows it again for a retry.
				webView.setVisibility(View.GONE);
				ExceptionViewHelper.showView((ExceptionViewHelper.ErrorView) owner, ExceptionViewHelper.ViewType.EXCEPTION_NETWORK);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				if (AppConfig.isDebug()) {
				    LOG.debug("== onPageFinished " + url);
				}
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// 인증서 오류가 있는 페이지는 열지 않음
				handler.cancel();
			}
		};
	}

	/**
	 * Returns true only when Back moved to an earlier page; false lets the caller handle the key,
	 * for example by closing the activity.
	 */
	public boolean onKeyDown(int keyCode) {
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			handled = true;
		}
		return handled;
	}

	public void loadUrl(String url) {
		webView.setVisibility(View.VISIBLE);
		webView.loadUrl(url);
	}
}
