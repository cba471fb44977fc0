package jp.quatenex.pick.android.nstat;

import jp.quatenex.android.commons.nstat.NstatFactory;

/**
 * 수동 NStat 전송을 위한 Helper 클래스
 * 
 */
public abstract class NStatHelper {

    /**
     * The screen an event comes from (the beauty camera or the rest of the app).
     */
    public static enum NStatMode {
        NONE,
        BEAUTY
    }

    /**
     * Sends a click with no document id; the mode is not forwarded past the next overload.
     */
    public static void sendEvent(NStatMode mode, String areaCode, String itemCode) {
        sendEvent(mode, areaCode, itemCode, null);
    }

    public static void sendEvent(NStatMode mode, String areaCode, String itemCode, String docId) {
        sendEvent(areaCode, itemCode, docId);
    }

    public static void sendEvent(String areaCode, String itemCode) {
        sendEvent(areaCode, itemCode, null);
    }

    /**
     * Every overload ends here, and docId is passed to NstatFactory.click as is, including null.
     */
    public static void sendEvent(String areaCode, String itemCode, String docId) {
        NstatFactory.click(areaCode, itemCode, docId);
    }
}
