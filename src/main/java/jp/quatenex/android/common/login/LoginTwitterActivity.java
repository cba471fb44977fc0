/*
 * Shows the authorization page in a WebView and checks each navigation for the app's callback URL.
 * The callback page itself is never loaded. Its oauth_verifier query parameter becomes the
 * activity result, which TwitterConnectorImpl reads in onTwitterActivityResult.
 */
package jp.quatenex.android.common.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.quatenex.android.common.login.sns.TwitterConnectorImpl;

/**
 * Twitter の認可ページ (extra "auth_url") を表示し、コールバック URL の oauth_verifier を結果として返す。
 */
public class LoginTwitterActivity extends Activity {

    public static final String EXTRA_AUTH_URL = "auth_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_webview_simple);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from loading the callback URL. Any other URL
                // gets the default handling, which loads it in this WebView.
                return handleCallback(url) || super.shouldOverrideUrlLoading(view, url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_AUTH_URL));
    }

    /**
     * コールバック URL に来たら verifier を返して閉じる。verifier がなければ (拒否) キャンセル。
     */
    boolean handleCallback(String url) {
        String callbackUrl = getString(R.string.TWITTER_CALLBACK_URL);
        // Matching is by prefix, so the callback URL followed by a query such as
        // ?oauth_verifier=abc qualifies.
        if (callbackUrl == null || url == null || !url.startsWith(callbackUrl)) {
            return false;
        }
        String verifier = Uri.parse(url).getQueryParameter(TwitterConnectorImpl.EXTRA_OAUTH_VERIFIER);
        // A callback without a verifier means access was not granted, and the caller gets
        // RESULT_CANCELED with no data.
        if (verifier == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(TwitterConnectorImpl.EXTRA_OAUTH_VERIFIER, verifier);
            setResult(RESULT_OK, data);
        }
        finish();
        return true;
    }
}
