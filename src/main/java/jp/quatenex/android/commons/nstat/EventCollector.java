/*
 * Collects nStat events in a lazily created singleton and sends them from a background Worker
 * thread as HTTP GET requests. Each public entry point goes through getInstance, which refreshes a
 * shared timestamp under a static lock. Each Worker loop calls checkActive, which ends the thread
 * and clears the singleton when sending is disabled or when no call has come for the timeout
 * period. The next call then builds a new collector with its own worker. put queues an item only
 * when sending is enabled and always records the event in a ten-entry history. Worker.send drains
 * the queue from its head, keeps a failed item for a later retry and drops it after three
 * failures.
 */
package jp.quatenex.android.commons.nstat;

import android.app.Application;
import android.content.Context;

import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.PrivateConst;
import jp.quatenex.android.commons.annotation.ThreadSafe;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.net.HeaderList;
import jp.quatenex.android.commons.net.HttpClientHelper;
import jp.quatenex.android.commons.net.NameValuePairList;
import jp.quatenex.android.commons.net.SimpleHttpClient;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;

/**
 * lcs、nstats を集約するための singleton。
 */
@ThreadSafe
public final class EventCollector {

    private static final LogObject log = PrivateConst.COMMONS_CORE_LOG_OBJECT;

    /** 最後にインスタンスを取得した時刻。タイムアウトの判定に使う */
    private static long timestamp;

    /**
     * checkActive compares the time since the last getInstance call against this value.
     */
    private static final long TIMEOUT = 1800000L;                 // 30 * 60 * 1000

    private static final NStatLogObject nStatLog = new NStatLogObject();

    /**
     * Null until the first getInstance call, and set back to null by checkActive when the
     * collector becomes inactive.
     */
    private static EventCollector singleton;

    /**
     * Guards singleton and timestamp. Both getInstance and checkActive hold it while reading or
     * writing them.
     */
    private static final Object lock = new Object();

    /**
     * 渡されたコンテキストがアプリケーションコンテキストではない場合、getApplicationContext() で変換する。
     */
    volatile Context appContext;

    /**
     * Read by Worker.headers: when true, headers are rebuilt for each item with its event time.
     * When false, one header list is cached and reused.
     */
    volatile boolean useTimestampedUserAgent = false;

    /** イベントキュー */
    final ConcurrentLinkedQueue<Item> itemQueue = new ConcurrentLinkedQueue<Item>();

    /**
     * Null when sending was disabled at construction, and sendEvents then does nothing.
     */
    private final Worker worker;

    /**
     * Queue entry pairing an event with the session it is sent under. errorCount is changed only
     * inside Worker.send, under workerLock.
     */
    private static class Item {

        private final Session session;

        private final Event event;

        private int errorCount;

        private Item(Session session, Event event) {
            super();
            this.session = session;
            this.event = event;
        }

        @Override
        public String toString() {
            final StringBuilder result = new StringBuilder(300);

            result.append(this.getClass().getSimpleName());
            result.append("{session").append('=').append(session);
            result.append("\n ,event").append('=').append(event);
            result.append("\n ,errorCount").append('=').append(errorCount).append('}');

            return result.toString();
        }
    }

    private EventCollector() {
        // The worker starts right away, and its loop first sleeps and then checks checkActive.
        if (AppConfig.isNstatSendable()) {
            this.worker = new Worker();
            worker.start();
        } else {
            this.worker = null;
        }
    }

    private static EventCollector getInstance() {
        synchronized (lock) {
            // Every access refreshes the timestamp, so regular calls keep the worker running.
            timestamp = System.currentTimeMillis();
            if (singleton == null) {
                singleton = new EventCollector();
            }
            return singleton;
        }
    }

    /**
     * アプリケーションの起動を nStat に報告し、LCS を送信する。
     *
     * @param context
     * @param session
     * @param eventFactory
     */
    public static void appStart(Context context, Session session, EventFactory eventFactory) {
        appStart(context, session, eventFactory, true);
    }

    /**
     * appstart と同時に LCS を送信するか否かを選べるようにした appstart メソッド。
     *
     * @param context
     * @param session
     * @param eventFactory
     * @param sendLCSFlag
     */
    public static void appStart(Context context, Session session, EventFactory eventFactory, boolean sendLCSFlag) {
        // All three arguments must be non-null. Otherwise only a warning is logged and nothing is
        // queued or sent.
        if ((context != null) && (session != null) && (eventFactory != null)) {
            if (AppConfig.isDebug()) {
                nStatLog.verbose("EventCollector.appStart() : "
                        + "nstatSendable = " + AppConfig.isNstatSendable() + ", "
                        + "nstatPhase = " + AppConfig.getNstatPhase());
            }

            EventCollector eventCollector = EventCollector.getInstance();

            // The worker later passes this context to makeNNBCookie.
            eventCollector.appContext = (context instanceof Application
                    ? context : context.getApplicationContext());

            // The status decides whether an initialize or an update event is queued before launch.
            // Any other status queues only launch.
            final NstatDB.AppStatus appStatus = NstatDB.getAppStatus(eventCollector.appContext, session);
            switch (appStatus) {
                case INITIALIZED:
                    final Event initializeEvent = eventFactory.newEvent("bas", "initialize");
                    eventCollector.put(session, initializeEvent);
                    break;
                case UPDATED:
                    final Event updateEvent = eventFactory.newEvent("bas", "update");
                    eventCollector.put(session, updateEvent);
                    break;
                default:
            }

            final Event launchEvent = eventFactory.newEvent("bas", "launch");
            eventCollector.put(session, launchEvent);

            if (sendLCSFlag) {
                // The LCS request uses the launch event's page type, which comes from the factory.
                LCSSender.sendLCS(context, session, launchEvent.pageType);
            }

        } else {
            log.warn("EventCollector.appStart() : context or session or eventFactory are null.");
        }
    }

    /**
     * LCS を送信する。
     *
     * @param context
     * @param session
     * @param eventFactory
     */
    public static void sendLCS(Context context, Session session, EventFactory eventFactory) {
        if ((context != null) && (session != null) && (eventFactory != null)) {
            LCSSender.sendLCS(context, session, eventFactory.getPageType());
        } else {
            log.warn("EventCollector.sendLCS() : context or session or eventFactory are null.");
        }
    }

    /**
     * アイテムがクリックされたな！
     *
     * @param session
     * @param event
     */
    public static void click(Session session, Event event) {
        EventCollector.getInstance().put(session, event);
    }

    /*for debug*/
    private final LinkedList<Event> history = new LinkedList<Event>();

    private final Object historyLock = new Object();

    /**
     * @return 直近 10 件の Event を参照するための実装。
     */
    public static Queue<Event> getHistory() {
        // Goes through getInstance, so reading history also counts as activity.
        final EventCollector eventCollector = EventCollector.getInstance();
        synchronized (eventCollector.historyLock) {
            @SuppressWarnings("unchecked")
            final LinkedList<Event> copy = (LinkedList<Event>) eventCollector.history.clone();
            return copy;
        }
    }

    /**
     * 初期化関連のユーザー行動を nStat に報告する。
     *
     * @param session クライアント。
     * @param event 初期化関連イベント。
     * @deprecated Use {@link #appStart(Context, Session, EventFactory)} instead
     */
    @Deprecated
    public static void initialize(Session session, InitializeEvent event) {
        EventCollector.getInstance().put(session, event);
    }

    /**
     * User-Agent に UNIX 時間を含めるかどうか。
     * <p/>
     * default: false
     *
     * @return true: 含める、false: 含めない。
     */
    public static boolean isUseTimestampedUserAgent() {
        return getInstance().useTimestampedUserAgent;
    }

    /**
     * アプリケーション起動を nStat に報告する。
     *
     * @param session
     * @param event
     * @deprecated Use {@link #appStart(Context, Session, EventFactory)} instead
     */
    @Deprecated
    public static void launch(Session session, LaunchEvent event) {
        EventCollector.getInstance().put(session, event);
    }

    private static boolean checkActive() {
        synchronized (lock) {
            // Example: with the last access at 0 ms, a check at 1,800,000 ms gives a difference
            // equal to TIMEOUT, which is not less than it. The result is false, the singleton is
            // cleared and the worker loop ends.
            final boolean result = AppConfig.isNstatSendable() && (System.currentTimeMillis() - timestamp < TIMEOUT);
            if (result == false) {
                singleton = null;            // timeout, reset it.
            }
            return result;
        }
    }

    /**
     * 送信キューに格納されているイベントを強制的に送信する。
     */
    public static void sendEvents() {
        final EventCollector ec = getInstance();
        if (ec.worker != null) {
            // Runs send on the caller's thread. workerLock serialises it with the worker's own
            // sends.
            ec.worker.send();
        }
    }

    private void put(Session session, Event event) {
        if (session == null || event == null) {
            log.warn("EventCollector.put() : session or event are null.");
            return;
        }

        // With sending disabled, the event still reaches history but is never queued.
        if (AppConfig.isNstatSendable()) {
            itemQueue.add(new Item(session, event));
        }

        record(event);

        if (AppConfig.isDebug()) {
            log.verbose("# EventCollector.put()\n " + session + "\n " + event);
            nStatLog.nstatRegistered(event);
        }
    }

    /**
     * アプリケーションコンテキストをセットする。
     *
     * @param context
     */
    public static void setContext(Context context) {
        EventCollector eventCollector = EventCollector.getInstance();
        // context must be non-null, because a null is not an Application and getApplicationContext
        // would then be called on it.
        eventCollector.appContext = (context instanceof Application
                ? context : context.getApplicationContext());
    }

    /**
     * User-Agent に UNIX 時間を含めるかどうかのフラグをセット。
     * <p/>
     * default: false
     *
     * @param useTimestampedUserAgent true: 含める、false: 含めない。
     */
    public static void setUseTimestampedUserAgent(boolean useTimestampedUserAgent) {
        getInstance().useTimestampedUserAgent = useTimestampedUserAgent;
    }

    private void record(Event event) {
        synchronized (historyLock) {
            history.add(event);
            // Add first, then trim: the 11th event makes the size 11, and poll removes the oldest,
            // leaving 10.
            if (10 < history.size()) {
                history.poll();
            }
        }
    }

    class Worker extends Thread {

        private final Object workerLock = new Object();
        private final String host;
        private final String url;
        /**
         * Milliseconds between sends: 10000 for the RELEASE phase, 1000 otherwise.
         */
        private final int sleepInterval;
        /**
         * Filled by the first untimestamped send from that item's session, then reused for every
         * later item.
         */
        private List<Header> headers;

        Worker() {
            final String phaseHost;
            if (AppConfig.getNstatPhase() == Phase.RELEASE) {
                phaseHost = "events.example";
                this.sleepInterval = 10000;
            } else {
                phaseHost = "events-staging.example";
                this.sleepInterval = 1000;
            }
            // A host set through NstatFactory.setServerHost takes the place of the phase's host.
            this.host = (NstatFactory.getServerHost() != null) ? NstatFactory.getServerHost() : phaseHost;

            this.url = "http://" + host + "/cc";

            if (AppConfig.isDebug()) {
                nStatLog.verbose("EventCollector.Worker : url = " + url);
            }
        }

        @Override
        public void run() {
            // An interrupted sleep is ignored, and the loop goes straight on to send.
            while (checkActive()) {               // quit the thread.
                try {
                    Thread.sleep(sleepInterval);
                } catch (Exception e) {
                }
                send();
            }
        }

        void send() {
            synchronized (workerLock) {
                final boolean queueEmpty = itemQueue.isEmpty();
                if (queueEmpty) {
                    return;
                }

                // The client and the cookie are created lazily on the first item and reused for
                // the rest of this call.
                SimpleHttpClient client = null;
                Cookie nnbCookie = null;
                // 送信に成功した先頭はキューから取り除かれるため、index は再試行する失敗時のみ進める
                int index = 0;
                // The loop ends at the first failure or once index reaches the remaining size;
                // items that failed fewer than 3 times stay queued for the next call.
                while (index < itemQueue.size()) {
                    // The head item is always peeked; after a failure the loop stops, so it is
                    // retried on a later call until it succeeds or reaches 3 failures.
                    final Item item = itemQueue.peek();

                    // Example: with queue [A, B, C], A succeeds and is polled, leaving size 2. B
                    // fails for the first time, so its count is 1, index becomes 1 and the loop
                    // breaks. C waits for the next call.
                    if (client == null) {
                        client = new SimpleHttpClient("", false, false);
                    }
                    if (nnbCookie == null) {
                        // Null when no NNB has been stored. The lookup is then repeated for each
                        // later item in this call.
                        nnbCookie = LCSSender.makeNNBCookie(appContext, host);
                    }

                    try {
                        if (AppConfig.isDebug()) {
                            log.verbose("# Worker.send() :\n " + item);
                        }

                        if (nnbCookie != null) {
                            client.getCookieStore().addCookie(nnbCookie);
                        }

                        // Any exception thrown here counts as a failed send for the head item.
                        client.getAndConsume(this.url, headers(item), params(item));

                        itemQueue.poll();                          // success, remove it.

                        if (AppConfig.isDebug()) {
                            nStatLog.nstatSended(item.event);
                            log.verbose("# Worker.send() sended :\n " + item);
                        }
                    } catch (Exception e) {
                        if (AppConfig.isDebug()) {
                            log.info("failed to send nStat event : " + e);
                        } else {
                            log.warn("failed to send nStat event.", e);
                        }

                        if (e instanceof SocketTimeoutException) {
                            // After a timeout the client is discarded, so a following item,
                            // reached after a give-up, gets a new one.
                            client.close();
                            client = null;
                        }

                        ++item.errorCount;
                        // On the third failure the item is dropped, and continue moves on to the
                        // next head without counting a retry.
                        if (3 <= item.errorCount) {      // give up..
                            itemQueue.poll();
                            continue;
                        }
                        index++;
                        break;
                    }
                }

                // Closed once per call, after all items are processed.
                if (client != null) {
                    client.close();
                }
            }
        }

        private List<Header> headers(Item item) {
            final List<Header> result;
            if (useTimestampedUserAgent) {
                result = makeHeaders(item, item.event.timestamp);
            } else {
                if (headers != null) {
                    result = headers;
                } else {
                    result = makeHeaders(item, 0);
                    headers = result;
                }
            }
            return result;
        }

        private List<Header> makeHeaders(Item item, long timestamp) {

            final Session session = item.session;

            // A positive timestamp is passed as a feature, so the User-Agent ends with "; " and
            // the milliseconds, for example "...Build/B7; 12345)". Zero selects the plain form.
            final String userAgent = (0 < timestamp)
            ? HttpClientHelper.makeUserAgent(session, timestamp)
                    : HttpClientHelper.makeUserAgent(session);

            final HeaderList result = new HeaderList(3);
            result.add("Referer", "client://" + session.appId);
            result.add("User-Agent", userAgent);
            result.add("Host", host);
            return result;
        }

        private NameValuePairList params(Item item) {
            final Event event = item.event;

            NameValuePairList result = new NameValuePairList(5);
            result.add("nsc", event.pageType);
            // Area and item are joined with a dot, so "bas" and "launch" give "a=bas.launch".
            result.add("a", event.areaCode + '.' + event.itemCode);
            result.add("m", "0");

            result.add("u", "about:blank");

            // The document id parameter is sent only when docId is non-empty.
            if (StringUtils.isNotEmpty(event.docId)) {
                result.add("i", event.docId);
            }

            return result;
        }
    }
}
