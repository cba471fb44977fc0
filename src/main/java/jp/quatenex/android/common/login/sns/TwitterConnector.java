package jp.quatenex.android.common.login.sns;

import android.content.Intent;

/**
 * Twitter の OAuth ログイン。
 */
public interface TwitterConnector {

    /**
     * リクエストトークンを取得し、認可 URL を用意する。ネットワークを使うので UI スレッド外で呼ぶ。
     */
    boolean authorize();

    /**
     * Null until authorize() has succeeded.
     */
    String getAuthorizationURL();

    /**
     * LoginTwitterActivity の結果からアクセストークンを取得する。認可されなかった場合は null。
     */
    SnsAccountInfo onTwitterActivityResult(int requestCode, int resultCode, Intent data);
}
