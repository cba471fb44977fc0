// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// the service domain the app belongs to.
package jp.quatenex.common.android.notice.model;

public enum LineNoticeDomain {
    LINE3RD
}
