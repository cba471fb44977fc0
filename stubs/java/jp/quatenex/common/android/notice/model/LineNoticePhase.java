// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// which notice servers the SDK uses.
package jp.quatenex.common.android.notice.model;

public enum LineNoticePhase {
    ALPHA,
    BETA,
    REAL
}
