/*
 * Performs the default setup of the login settings and exposes LoginFacade's package-private
 * getLoginInfo to other packages. setDefaultSetting registers the context, initializes
 * NstatFactory with a fixed page type and version, stores its session and event factories in
 * LoginConfig, and then sets up the user agent from the session's app id.
 */
package jp.quatenex.common.android.login;

import android.content.Context;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.android.commons.nstat.SessionFactory;

public class LoginInfoHelper {

    private static final String PAGE_TYPE = "androidapp.login";

    private static final int NSTAT_VER = 1;

    public static PersistentLoginInfo getLoginInfo() {
        return LoginFacade.getLoginInfo();
    }

    public static void setDefaultSetting(Context context) {
        LoginConfig.setContext(context);
        NstatFactory.init(context, PAGE_TYPE, NSTAT_VER);
        LoginConfig.setSessionFactory(NstatFactory.getSessionFactory());
        LoginConfig.setEventFactory(NstatFactory.getEventFactory());

        // appId(each app)を使ってuser-agentを生成する
        SessionFactory factory = LoginConfig.getSessionFactory();
        if (factory != null && factory.getSession() != null) {
            HandyHttpClientImpl.init(context, factory.getSession().appId);
        }
    }
}
