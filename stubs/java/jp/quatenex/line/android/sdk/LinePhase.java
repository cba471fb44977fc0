// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk): which LINE servers the SDK talks to.
package jp.quatenex.line.android.sdk;

public enum LinePhase {
    REAL("https://api.line.quatenex.jp/"),
    BETA("https://api.beta.line.quatenex.jp/");

    private final String server;

    private LinePhase(String server) {
        this.server = server;
    }

    public String getServer() {
        return server;
    }
}
