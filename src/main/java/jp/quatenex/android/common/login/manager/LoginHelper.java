/*
 * Declares two login operations that take a context, an id and a password, returning LoginInfo and
 * LoginResultInfo respectively.
 */
package jp.quatenex.android.common.login.manager;

import android.content.Context;

import jp.quatenex.android.common.login.model.LoginInfo;
import jp.quatenex.android.common.login.model.LoginResultInfo;

public interface LoginHelper {
    LoginInfo doFastLogin(Context context, String id, String password);
    LoginResultInfo naverLoginAndSaveLoginInfo(Context context, String id, String password);
}
