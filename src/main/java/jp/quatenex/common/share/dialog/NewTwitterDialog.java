package jp.quatenex.common.share.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.quatenex.common.share.AuthInfo;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter の認可ページを WebView で表示し、得たアクセストークンをリスナーへ返すダイアログ。
 * トークンの取得は twitter4j で UI スレッド外に行う。
 */
public class NewTwitterDialog extends Dialog {

    private final NewTwitterDialogListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Twitter twitter = new TwitterFactory().getInstance();

    private WebView webView;

    private RequestToken requestToken;

    private boolean finished;

    public NewTwitterDialog(Activity owner, NewTwitterDialogListener listener) {
        super(owner);
        this.listener = listener;
        twitter.setOAuthConsumer(AuthInfo.getTwitterConsumerKey(), AuthInfo.getTwitterConsumerSecret());
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish(new Runnable() {
                    @Override
                    public void run() {
                        NewTwitterDialog.this.listener.onCancel();
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String callbackUrl = AuthInfo.getTwitterCallbackUrl();
                if (callbackUrl != null && url.startsWith(callbackUrl)) {
                    requestAccessToken(Uri.parse(url).getQueryParameter("oauth_verifier"));
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        setContentView(webView);
        requestAuthorizationUrl();
    }

    private void requestAuthorizationUrl() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    requestToken = twitter.getOAuthRequestToken(AuthInfo.getTwitterCallbackUrl());
                    final String url = requestToken.getAuthorizationURL();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(url);
                        }
                    });
                } catch (Exception e) {
                    fail();
                }
            }
        }).start();
    }

    private void requestAccessToken(final String verifier) {
        if (verifier == null) {
            cancel();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
                    finish(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(accessToken.getToken(), accessToken.getTokenSecret());
                        }
                    });
                } catch (Exception e) {
                    fail();
                }
            }
        }).start();
    }

    private void fail() {
        finish(new Runnable() {
            @Override
            public void run() {
                listener.onError();
            }
        });
    }

    /**
     * 結果は 1 回だけ UI スレッドで通知し、ダイアログを閉じる。
     */
    private void finish(final Runnable notify) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finished) {
                    return;
                }
                finished = true;
                dismiss();
                notify.run();
            }
        });
    }
}
