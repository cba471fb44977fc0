/*
 * Keeps the process-wide choice of download server: a static ServerType, RELEASE by default, whose
 * base URL getServer returns.
 */
package jp.quatenex.pick.android.camera.common.helper;

public class CameraServerHelper {
    
    public enum ServerType {
        ALPHA("http://alpha.download.example/camera/"), 
        BETA("http://alpha.download.example/camera/"),
        STAGED("http://admin.download.example/camera-admin/staged/res2/"),
        RELEASE("http://download.example/camera/");

        public String server;
        ServerType(String server) {
            this.server = server;
        }

        /**
         * Changes the URL of the enum constant itself, so every later use of that type in the
         * process sees the new value.
         */
        public void setServer(String server) {
            this.server = server;
        }

        public String getServer() {
            return server;
        }
    }

    protected static ServerType serverType = ServerType.RELEASE;

    public static void setServerType(ServerType type) {
        serverType = type;
    }
    
    public static String getServer() {
        return serverType.getServer();
    }
}
