/*
 * Holds a process-wide server choice in a static field, RELEASE by default, and maps it to a
 * Phase; setServerType changes what every later getServer call returns.
 */
package jp.quatenex.pick.android.share.helper;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;

public class BBSNoticeHelper {
    protected static ServerType serverType = ServerType.RELEASE;

    protected static final LogObject LOG = new LogObject("njapp");

    public static void setServerType(ServerType type) {
        serverType = type;
    }

    public static Phase getServer() {
        return serverType.getServer();
    }

    public static void cancelCheckBBSNoticeNewCount() {
    }

    /**
     * Each constant wraps the Phase of the same name, so ALPHA yields Phase.ALPHA.
     */
    public static enum ServerType {
        ALPHA(Phase.ALPHA),
        BETA(Phase.BETA),
        RELEASE(Phase.RELEASE);

        public Phase server;

        private ServerType(Phase server) {
            this.server = server;
        }

        public Phase getServer() {
            return server;
        }
    }
}
