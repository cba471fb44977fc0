/*
 * On every resume, accounts that have a mid get a LINE auth handed to LoginFacade through a
 * callback. By default the lookup reads back the auth LoginFacade already holds. Subclasses may
 * override requestLineChannelToken to obtain the auth another way and call the listener when it
 * arrives.
 */
package jp.quatenex.common.android.login;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.line.android.sdk.auth.LineAuth;

/**
 * LINE 連携に対応したアカウント管理 Activity。
 * LINE と連携したアカウント (mid あり) では、表示のたびに LINE のチャンネルトークンを取り直してログイン情報に設定する。
 */
public class AccountInfoNewActivity extends AccountActivity {

    /**
     * LINE のチャンネルトークン取得の完了を受け取るインターフェース
     */
    public static interface OnReceiveLineChannelTokenListener {
        void onReceiveChannelToken(LineAuth lineAuth);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null or empty mid skips the request entirely.
        if (StringUtils.isNotEmpty(LoginFacade.getAccount(this).getMid())) {
            requestLineChannelToken(new OnReceiveLineChannelTokenListener() {
                @Override
                public void onReceiveChannelToken(LineAuth lineAuth) {
                    LoginFacade.setLineAuth(lineAuth);
                }
            });
        }
    }

    /**
     * LINE のチャンネルトークンを取得する。既定ではログイン時に保持したものを返す。
     */
    protected void requestLineChannelToken(OnReceiveLineChannelTokenListener listener) {
        LineAuth lineAuth = LoginFacade.getLineAuth();
        // With no stored auth the listener is never called, so LoginFacade is left unchanged.
        if (lineAuth != null) {
            listener.onReceiveChannelToken(lineAuth);
        }
    }
}
