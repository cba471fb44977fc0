package jp.quatenex.android.common.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.util.List;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.common.login.cookie.CookieValue;
import jp.quatenex.android.common.login.model.LoginInfo;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginInfoHelper;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class WebViewActivity extends Activity {
    private static final LogObject LOG = new LogObject("login");

    /**
     * Back-key navigation inside the page is on by default.
     */
    public static void startActivity(Context context, String url, String title) {
        startActivity(context, url, title, true);
    }

    public static void startActivity(Context context, String url, String title, boolean enableNavigate) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(PARAM_URL, url);
        intent.putExtra(PARAM_TITLE, title);
        intent.putExtra(PARAM_NAVIGATE, enableNavigate);
        context.startActivity(intent);
    }

    // intent parameter로 사용될 상수들
    static final String PARAM_URL = "url";
    static final String PARAM_TITLE = "title";
    static final String PARAM_NAVIGATE = "navigate";
    // WebView를 Load할 때 Cookie를 동기화하는 기다리는 시간.
    static final int COOKIE_LOADING_DELAY = 1000;

    /** webview에서 loading할 URL */
    String url;
    // 하드웨어 백버튼을 눌렀을 때 네비게이팅을 활성화시킬 것인지 설정하는 변수
    private boolean enableNavigate;

    /** webView를 로그인/로그아웃 된 Cookie 동기화된 시점에 load 하기 위해서 사용 */
    boolean cookieLoadingRequired = false;

    /** 웹페이지 */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_webview);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // intent에서 값을 받아와서 설정
        url = getIntent().getStringExtra(PARAM_URL);
        String title = getIntent().getStringExtra(PARAM_TITLE);
        enableNavigate = getIntent().getBooleanExtra(PARAM_NAVIGATE, true);
        LOG.debug("WebView url:" + url);

        HeaderHelper.setTitle(this, title);

        // 로그인 된상태에서 띄우는 경우라면 cookie를 reset해주고
        initCookie();

        // create webView
        webView = (WebView) findViewById(R.id.webview);

        // 디폴트설정된 userAgent뒤에 API에서 받은 User-Agent붙여 줌.
        WebSettings webSettings = webView.getSettings();
        String original = webSettings.getUserAgentString();
        // The app's agent is appended to the WebView's own, giving "<default UA> <app UA>"; a
        // default setting is applied first if none was set yet.
        if (HandyHttpClientImpl.userAgent == null) {
            // userAgent가 아직 설정되지 않은 경우 기본 설정을 적용
            LoginInfoHelper.setDefaultSetting(this);
        }
        // Fails here if the app agent is still null after the default setting.
        AssertException.assertNotNull(HandyHttpClientImpl.userAgent);
        webSettings.setUserAgentString(original + " " + HandyHttpClientImpl.userAgent);

        webView.getSettings().setJavaScriptEnabled(true);

        // 만든 webViewClient를 webview에 설정
        webView.setWebViewClient(getWebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // A full bar hides the view; anything below max keeps it showing with the current
                // value.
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

        // 로그인 상태 여부에 따라서 위에서 설정하지 않았거나, 위에서 cookie를 reset 한 이후에 설정해줘야 한다.
        if (cookieLoadingRequired) {
            // broswer cookie를 reset한 후라면 일정 시간 기다린 후 cookie를 설정하고 webView를 로딩해 준다
            new Handler().postDelayed(new Runnable() {
                // url is the activity field, so the page opened is the one from the intent.
                public void run() {
                    setLoginCookie(); // api token 값으로
                    webView.loadUrl(url); // 원하는 url을 로딩
                }
            }, COOKIE_LOADING_DELAY);
        }
        else {
            // A user who is not logged in gets only the language cookie, with no reset and no
            // delay.
            setTemporaryCookie();
            webView.loadUrl(url);
        }
    }

    // onPause, onResume 할 때 동기화를 해주도록 한다.
    @Override
    protected void onResume() {
        super.onResume();
        // Cookie syncing runs only while the activity is in the foreground.
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    /**
     * Broswer Cookie를 초기화한다. 이미 로그인된 상태라면 cookie를 reset해줘야 한다
     */
    private void initCookie() {
        // cookie sync를 위한 instance생성
        CookieSyncManager.createInstance(this);

        // 현재 로그인 된 상태인지 미리 체크한다.
        LoginInfo loginInfo = BeanContainerImpl.instance().getNullableBean(LoginInfo.class);
        // Only a logged-in user has the old browser cookies cleared and the delayed load.
        if ((loginInfo != null) && loginInfo.isLogined()) {
            cookieLoadingRequired = true;
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }
    }

    public WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Syncing at page start and finish writes the cookies the page sets to storage.
                CookieSyncManager.getInstance().sync();
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);
            }
        };
    }

    // 로그인 되지 않은 상태, 단순히 언어만 저장한다.
    private void setTemporaryCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, CookieValue.getLanguageCookie());
        CookieSyncManager.getInstance().sync();
    }

    /*
     * 언어 cookie와 로그인 정보의 인증 cookie를 Broswer에 설정한다. 브라우저 Cookie reset이 동기화 된 시점에 호출되어야 한다.
     */
    private void setLoginCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, CookieValue.getLanguageCookie());
        CookieSyncManager.getInstance().sync(); // cookie의 변화를 디스크에 바로 기록

        PersistentLoginInfo loginInfo = LoginInfoHelper.getLoginInfo();
        if (loginInfo != null) {
            CookieStore cs = loginInfo.getAuthCookie();
            List<Cookie> cooks = cs.getCookies();
            for (Cookie ck : cooks) {
                String cookieString;
                // The server's language cookie is replaced with the app's current language value.
                if (ck.getName().equals("NJ-App-Accept-Language")) {
                    cookieString = CookieValue.getLanguageCookie();
                }
                else {
                    // Only name, value and domain are copied; path, expiry and secure flags are
                    // dropped.
                    cookieString = ck.getName() + "=" + ck.getValue() + "; domain=" + ck.getDomain();
                }
                // Each cookie is set against the loaded url rather than against its own domain.
                cookieManager.setCookie(url, cookieString);
            }
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history when that is allowed, and closes the activity only once
        // there is no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && enableNavigate && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
