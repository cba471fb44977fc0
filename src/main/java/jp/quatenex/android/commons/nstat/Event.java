/*
 * Immutable record of one nStat event: page type, area code, item code, optional document id, and
 * its creation time in milliseconds and in whole seconds. Subclasses supply the page type used
 * when none is passed in.
 */
package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.Immutable;

/**
 * 1回の nStat イベント情報。
 */
@Immutable
public abstract class Event {

    public final String pageType;

    public final String areaCode;

    public final String itemCode;

    public final String docId;

    public final long timestamp;

    public final long utcTimestamp;

    protected abstract String pageType();

    /**
     * コンストラクター。
     *
     * @param areaCode
     * @param itemCode
     */
    protected Event(String areaCode, String itemCode) {
        this(null, areaCode, itemCode, null);
    }

    /**
     * コンストラクター。
     *
     * @param pageType
     * @param areaCode
     * @param itemCode
     */
    protected Event(String pageType, String areaCode, String itemCode) {
        this(pageType, areaCode, itemCode, null);
    }

    /**
     * コンストラクター。
     *
     * @param pageType
     * @param areaCode
     * @param itemCode
     * @param docId
     */
    protected Event(String pageType, String areaCode, String itemCode, String docId) {
        // A null pageType is replaced by the subclass's pageType() result. That call runs during
        // construction.
        this.pageType = ((pageType == null) ? pageType() : pageType);
        this.areaCode = areaCode;
        this.itemCode = itemCode;
        this.docId = docId;
        this.timestamp = System.currentTimeMillis();
        // Integer division truncates, so a timestamp of 12345 ms gives 12.
        this.utcTimestamp = this.timestamp / 1000L;
    }

    @Override
    public String toString() {
        // Always labelled Event, whatever the runtime subclass is.
        final StringBuilder sb = new StringBuilder(100)
        .append(Event.class.getSimpleName()).append('{')
        .append("pageType").append('=').append(pageType).append(',')
        .append("areaCode").append('=').append(areaCode).append(',')
        .append("itemCode").append('=').append(itemCode).append(',')
        .append("docId").append('=').append(docId).append(',')
        .append("timestamp").append('=').append(timestamp).append(',')
        .append("utcTimestamp").append('=').append(utcTimestamp).append('}');

        return sb.toString();
    }
}
