/*
 * Holds one process-wide choice of server phase. setServerType replaces the static serverType,
 * which starts as RELEASE, and getServer returns the Phase stored in whichever constant is
 * current.
 */
package jp.quatenex.pick.android.helper;

import jp.quatenex.android.commons.lang.Phase;

/**
 * <pre>
 * Description
 * 	- BBS 서버 주소를 변경하는 로직을 갖고 있음.
 * </pre>
 */
public class BBSHelpHelper
{
    // Not Null
    protected static ServerType serverType = ServerType.RELEASE;

    public BBSHelpHelper()
    {
    }

    public static void setServerType(ServerType type)
    {
        serverType = type;
    }

    public static Phase getServer()
    {
        return serverType.getServer();
    }

    /** 서버 주소 타입 */
    public enum ServerType
    {
        /**
         * Each constant wraps the Phase of the same name, and getServer hands that Phase back
         * unchanged.
         */
        ALPHA(Phase.ALPHA),
        BETA(Phase.BETA),
        RELEASE(Phase.RELEASE);

        public Phase server;

        ServerType(Phase server)
        {
            this.server = server;
        }

        public Phase getServer()
        {
            return server;
        }
    }
}
