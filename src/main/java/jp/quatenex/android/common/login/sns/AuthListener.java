/*
 * Callback pair through which an SNS connector reports a finished authentication or its failure.
 */
package jp.quatenex.android.common.login.sns;

/**
 * SNS 認証の結果を受け取るリスナー。
 */
public interface AuthListener {

    void onSuccess(SnsAccountInfo snsInfo);

    void onError(Exception exception);
}
