// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// the app's settings for the notice service.
package jp.quatenex.common.android.notice;

import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.model.LineNoticePhase;

public final class LineNoticeConfig {

    private static volatile String appId;
    private static volatile String userId;
    private static volatile LineNoticePhase phase = LineNoticePhase.REAL;
    private static volatile LineNoticeDomain domain;
    private static volatile String language;
    private static volatile String country;
    private static volatile String marketCode;
    private static volatile BoardInfo boardInfo = new BoardInfo();

    private LineNoticeConfig() {
    }

    public static void setAppId(String appId) {
        LineNoticeConfig.appId = appId;
    }

    public static String getAppId() {
        return appId;
    }

    public static void setUserId(String userId) {
        LineNoticeConfig.userId = userId;
    }

    public static String getUserId() {
        return userId;
    }

    public static void setPhase(LineNoticePhase phase) {
        LineNoticeConfig.phase = phase;
    }

    public static LineNoticePhase getPhase() {
        return phase;
    }

    public static void setDomain(LineNoticeDomain domain) {
        LineNoticeConfig.domain = domain;
    }

    public static void setLanguage(String language) {
        LineNoticeConfig.language = language;
    }

    public static void setCountry(String country) {
        LineNoticeConfig.country = country;
    }

    public static void setMarketCode(String marketCode) {
        LineNoticeConfig.marketCode = marketCode;
    }

    public static void setBoardInfo(BoardInfo boardInfo) {
        LineNoticeConfig.boardInfo = boardInfo;
    }

    public static BoardInfo getBoardInfo() {
        return boardInfo;
    }
}
