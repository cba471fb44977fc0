package jp.quatenex.android.commons.nstat;

import jp.quatenex.android.commons.annotation.ThreadSafe;

/**
 * 状況に応じた Event を提供するクラス。
 */
@ThreadSafe
public class EventFactory {

    /**
     * May be null; events then use their own pageType() fallback.
     */
    private final String pageType;

    /**
     * SimpleEvent を生成するファクトリークラス。
     *
     * @param pageType ページタイプ。
     */
    public EventFactory(String pageType) {
        super();
        this.pageType = pageType;
    }

    /**
     * @return ページタイプ。
     */
    public String getPageType() {
        return pageType;
    }

    /**
     * SimpleEvent を生成するメソッド。
     *
     * @param areaCode エリアコード。
     * @param itemCode アイテムコード。
     * @return Event
     */
    public Event newEvent(String areaCode, String itemCode) {
        // docId is null, so no i parameter is sent.
        return new SimpleEvent(pageType, areaCode, itemCode, null);
    }

    /**
     * SimpleEvent を生成するメソッド。
     *
     * @param areaCode エリアコード。
     * @param itemCode アイテムコード。
     * @param docId document ID。
     * @return Event
     */
    public Event newEvent(String areaCode, String itemCode, String docId) {
        return new SimpleEvent(pageType, areaCode, itemCode, docId);
    }

    /**
     * Event の最小実装。
     *
     * pageType() は public final String pageType の値を返す。
     */
    protected static class SimpleEvent extends Event {

        /**
         * コンストラクター。
         *
         * @param pageType
         * @param areaCode
         * @param itemCode
         * @param docId
         */
        protected SimpleEvent(String pageType, String areaCode, String itemCode, String docId) {
            super(pageType, areaCode, itemCode, docId);
        }

        @Override
        protected String pageType() {
            // This runs during the super constructor, before pageType is set, so it returns null;
            // a null page type therefore stays null.
            return pageType;
        }
    }
}
