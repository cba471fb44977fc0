package jp.quatenex.pick.android.camera.resource.helper;

/**
 * Camera resource API hosts per phase. setServer/setStaticServer change the host for every user of
 * the constant in the process.
 */
public enum ServerType {
	/**
	 * Each phase pairs an API host with a static-file host.
	 */
	ALPHA("http://alpha.api.example/camera", "http://alpha.static.example/camera"),
	BETA("http://beta.api.example/camera", "http://beta.static.example/camera"),
	STAGED("http://api.example/camera/staged", "http://static.example/camera/staged"),
	RELEASE("http://api.example/camera", "http://static.example/camera");

	/**
	 * These are not final so the setters can repoint a phase. The new host lasts for the rest of
	 * the process.
	 */
	private String server;
	private String staticServer;

	ServerType(String server, String staticServer) {
		this.server = server;
		this.staticServer = staticServer;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getServer() {
		return server;
	}

	public void setStaticServer(String staticServer) {
		this.staticServer = staticServer;
	}

	public String getStaticServer() {
		return staticServer;
	}
}
