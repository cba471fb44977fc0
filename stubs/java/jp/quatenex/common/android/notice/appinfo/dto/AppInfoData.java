// Stand-in for the notice-board SDK (jp.quatenex.common.android.notice, not part of this project):
// the latest app version the notice service announces.
package jp.quatenex.common.android.notice.appinfo.dto;

public class AppInfoData {
    public String version;
    public String versionCode;
    public String marketAppLink;
}
