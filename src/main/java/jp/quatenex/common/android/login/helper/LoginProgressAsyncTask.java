/*
 * Adds nothing to ProgressAsyncTask; it only passes the context and command to the parent
 * constructor, giving login code a task type of its own.
 */
package jp.quatenex.common.android.login.helper;

import android.content.Context;

import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.helper.ProgressAsyncTask;

/**
 * ログイン処理を進捗ダイアログを出しながら実行する。
 */
public class LoginProgressAsyncTask extends ProgressAsyncTask {

    public LoginProgressAsyncTask(Context context, AsyncCommand asyncCmd) {
        super(context, asyncCmd);
    }
}
