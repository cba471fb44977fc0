/*
 * Keeps a static app id selection, RELEASE by default, and returns the id string of the selected
 * constant; setAppIdType affects all later getAppId calls.
 */
package jp.quatenex.pick.android.share.helper;

public class FacebookAppIdHelper {
    protected static AppIdType appIdType = AppIdType.RELEASE;

    public static void setAppIdType(AppIdType type) {
        appIdType = type;
    }

    public static String getAppId() {
        return appIdType.getAppId();
    }

    public static enum AppIdType {
        /**
         * ALPHA and BETA carry the same id string.
         */
        ALPHA("YOUR_FACEBOOK_APP_ID_DEV"),
        BETA("YOUR_FACEBOOK_APP_ID_DEV"),

        RELEASE("YOUR_FACEBOOK_APP_ID");

        public String appId;

        private AppIdType(String appId) {
            this.appId = appId;
        }

        public String getAppId() {
            return appId;
        }
    }
}
