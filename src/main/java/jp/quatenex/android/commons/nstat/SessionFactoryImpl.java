/*
 * Holds the context, name and version that a Session needs until the first request for one.
 */
package jp.quatenex.android.commons.nstat;

import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * アプリ名と nStat のバージョンから Session を作るファクトリー。Session は最初の呼び出しで作り、以後は同じものを返す。
 */
@ThreadSafe
final class SessionFactoryImpl implements SessionFactory {

    private final Context context;

    private final String appName;

    private final int nStatVer;

    private Session session;

    SessionFactoryImpl(Context context, String appName, int nStatVer) {
        this.context = context;
        this.appName = appName;
        this.nStatVer = nStatVer;
    }

    @Override
    public synchronized Session getSession() {
        if (session == null) {
            session = new Session(context, appName, nStatVer);
        }
        return session;
    }
}
