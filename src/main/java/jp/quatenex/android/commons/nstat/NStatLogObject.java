/*
 * Logger named "nstat" whose four methods each write one verbose line: a "registered" or "sent"
 * prefix, marked LCS for sessions, followed by the event's or session's toString.
 */
package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * nStat と LCS の登録・送信を記録するログ。
 */
final class NStatLogObject extends LogObject {

    NStatLogObject() {
        super("nstat");
    }

    void nstatRegistered(Event event) {
        verbose("registered : " + event);
    }

    void nstatSended(Event event) {
        verbose("sent : " + event);
    }

    void lcsRegistered(Session session) {
        verbose("LCS registered : " + session);
    }

    void lcsSended(Session session) {
        verbose("LCS sent : " + session);
    }
}
