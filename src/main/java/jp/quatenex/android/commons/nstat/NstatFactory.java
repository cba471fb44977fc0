package jp.quatenex.android.commons.nstat;

import android.app.Application;
import android.content.Context;

import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.StringUtils;

/**
 * アプリごとの nStat イベントを管理する。<br>
 * nStat の API は init() で初期化してから使う必要がある。
 */
@ThreadSafe
public final class NstatFactory {

    private static volatile SessionFactory sessionFactory;

    private static volatile EventFactory eventFactory;

    private static volatile Context appContext;

    private static volatile String serverHost;

    private NstatFactory() {
        // Do nothing.
    }

    /**
     * アプリケーションの起動を報告し、LCS を送信する。
     */
    public static void appStart() {
        // Before init() every argument here is null, so appStart only logs a warning.
        EventCollector.appStart(appContext, NstatFactory.getSession(), NstatFactory.getEventFactory());
    }

    /**
     * アプリケーションの LCS を指定して送信するためのメソッド。<br>
     */
    public static void sendLCS() {
        EventCollector.sendLCS(appContext, NstatFactory.getSession(), NstatFactory.getEventFactory());
    }

    /**
     * LCS を送信せずにアプリケーションの起動を報告する。
     */
    public static void appStartWithoutSendingLCS() {
        EventCollector.appStart(appContext, NstatFactory.getSession(), NstatFactory.getEventFactory(), false);
    }

    /**
     * クリックイベントを送信キューに登録する。
     *
     * @param areaCode
     * @param itemCode
     */
    public static void click(String areaCode, String itemCode) {
        click(areaCode, itemCode, null);
    }

    /**
     * クリックイベントを送信キューに登録する。
     *
     * @param areaCode
     * @param itemCode
     * @param docId indicator
     */
    public static void click(String areaCode, String itemCode, String docId) {
        // Before init() the session and event are null, so put() logs a warning and drops the
        // click.
        EventCollector.click(NstatFactory.getSession(), NstatFactory.newEvent(areaCode, itemCode, docId));
    }

    /**
     * nStat を使う前に必ず初期化すること。<br>
     * app name をそのまま pagetype としても使える場合の init。
     *
     * @param context アプリケーション・コンテキスト。
     * @param appName アプリケーション名。
     * @param nStatVer nStat のバージョン。
     * @throws IllegalArgumentException 不正な引数を与えられた場合。
     */
    public static void init(Context context, String appName, int nStatVer)
            throws IllegalArgumentException {
        // The app name is also used as the page type.
        init(context, appName, appName, nStatVer);
    }

    /**
     * nStat を使う前に必ず初期化すること。
     * <p/>
     * pageType は appName とは別に引数として指定できる。
     *
     * @param context アプリケーション・コンテキスト。
     * @param pageType nStat の pageType。
     * @param appName アプリケーション名。
     * @param nStatVer nStat のバージョン。
     * @throws IllegalArgumentException 不正な引数を与えられた場合。
     */
    public static void init(Context context, String pageType, String appName, int nStatVer)
            throws IllegalArgumentException {
        // An empty page type or app name, or a null context, is rejected before any state is
        // changed.
        if ((context == null) || StringUtils.isEmpty(pageType) || StringUtils.isEmpty(appName)) {
            final StringBuilder sb = new StringBuilder(64)
            .append("context=").append(context).append(", ")
            .append("pageType=").append(pageType).append(", ")
            .append("appId=").append(appName).append(", ")
            .append("nStatVer=").append(nStatVer)
            ;
            throw new IllegalArgumentException(sb.toString());
        }

        // All three fields are set together under the class lock so that concurrent init calls do
        // not mix; readers do not take this lock and can see a partly updated set.
        synchronized (NstatFactory.class) {
            appContext = (context instanceof Application ? context : context.getApplicationContext());
            // This also creates the collector singleton and starts its idle timer.
            EventCollector.setContext(appContext);
            eventFactory = new EventFactory(pageType);
            sessionFactory = new SessionFactoryImpl(appContext, appName, nStatVer);
        }
    }

    /**
     * nStat イベントと LCS の送信先ホスト ("host" または "host:port") を設定する。
     * null (既定) の場合は nStat フェーズごとのホストに送る。
     *
     * @param host 送信先ホスト。
     */
    public static void setServerHost(String host) {
        serverHost = host;
    }

    static String getServerHost() {
        return serverHost;
    }

    /**
     * イベントファクトリーが未作成の場合があるので、利用時は必ず null チェックすること。
     *
     * @return EventFactory。null の場合あり。
     */
    public static EventFactory getEventFactory() {
        return eventFactory;
    }

    /**
     * Event を生成する。
     *
     * @param areaCode
     * @param itemCode
     * @return Event。null の場合あり。
     */
    public static Event newEvent(String areaCode, String itemCode) {
        return newEvent(areaCode, itemCode, null);
    }

    /**
     * Event を生成する。
     *
     * @param areaCode
     * @param itemCode
     * @param docId
     * @return Event。null の場合あり。
     */
    public static Event newEvent(String areaCode, String itemCode, String docId) {
        // Returns null before init().
        return (eventFactory == null) ? null : eventFactory.newEvent(areaCode, itemCode, docId);
    }

    /**
     * セッションファクトリーが未作成の場合があるので、利用時は必ず null チェックすること。
     *
     * @return SessionFactory。null の場合あり。
     */
    public static SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * セッションが未作成の場合があるので、利用時は必ず null チェックすること。
     *
     * @return Session
     */
    public static Session getSession() {
        // Returns null before init(); callers pass this on to methods that treat null as a reason
        // to do nothing.
        return (sessionFactory == null) ? null : sessionFactory.getSession();
    }
}
