package jp.quatenex.android.common.login.api;

public enum ServerType {
    ALPHA("http://ssl.alpha.login.example/"),
    BETA("https://ssl.beta.login.example/"),
    REAL("https://ssl.login.example/");
    
    String server;
    
    ServerType(String server) {
        this.server = server;
    }
    
    public String getServer() {
        return server;
    }

    /**
     * Points this phase at another login server, given like the defaults ("http://host:port/").
     */
    public void setServer(String server) {
        // Enum constants are shared process-wide, so this redirects every later use of this phase.
        this.server = server;
    }
}
