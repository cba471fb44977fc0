package jp.quatenex.common.share.dialog;

/**
 * NewTwitterDialog の認証結果を受け取るリスナー。
 */
public interface NewTwitterDialogListener {

    void onComplete(String accessToken, String accessTokenSecret);

    void onCancel();

    void onError();
}
