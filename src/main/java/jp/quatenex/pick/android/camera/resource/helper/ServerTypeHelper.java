package jp.quatenex.pick.android.camera.resource.helper;

/**
 * The camera resource API server chosen for this process (RELEASE until setServerType).
 */
public class ServerTypeHelper {

	static final String STAMP_PATH = "/stamp";

	private static ServerType serverType = ServerType.RELEASE;

	public static void setServerType(ServerType type) {
		serverType = type;
	}

	public static ServerType getServerType() {
		return serverType;
	}

	public static ServerType getserverType() {
		return serverType;
	}

	/** Base of the stamp API: overview, section details and logs. */
	public static String getStampServerUrl() {
		return serverType.getServer() + STAMP_PATH;
	}
}
