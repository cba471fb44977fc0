/*
 * Lists three server environments, each holding an API host and a storage host. The fields are set
 * from the constructor and can be replaced later through setServer. Because enum constants are
 * single shared instances, a change through setServer is seen by every holder of that constant for
 * the rest of the process.
 */
package jp.quatenex.pick.android.api;

public enum ServerType {
    ALPHA("https://api-alpha.service.example", "http://storage-beta.service.example"),
    BETA("https://api-beta.service.example", "http://storage-beta.service.example"),
    RELEASE("https://api.service.example", "http://storage.service.example");

    /**
     * Package-private and mutable, so code in this package can read or change them directly.
     */
    String apiServer;
    String obsServer;
    
    private ServerType(String apiServer, String obsServer) {
        this.apiServer = apiServer;
        this.obsServer = obsServer;
    }

    /**
     * Points this environment at other hosts (PickAppConfigLoader's api_server_host and
     * obs_server_host settings).
     */
    public void setServer(String apiServer, String obsServer) {
        // Both hosts are replaced together on the shared constant; any other code that reads this
        // environment afterwards gets the new values.
        this.apiServer = apiServer;
        this.obsServer = obsServer;
    }

    public String getApiServer() {
        return apiServer;
    }

    public String getObsServer() {
        return obsServer;
    }
}
