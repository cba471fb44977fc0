// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk): which LINE servers the SDK talks to.
// setServer gives a phase another address (a test's stand-in LINE server).
package jp.quatenex.line.android.sdk;

public enum LinePhase {
    REAL("https://api.line.quatenex.jp/"),
    BETA("https://api.beta.line.quatenex.jp/");

    private volatile String server;

    private LinePhase(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }
}
