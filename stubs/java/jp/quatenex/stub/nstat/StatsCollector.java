// Stand-in for the usage statistics collectors that jp.quatenex.android.commons.nstat sends to
// (the nStat event collector "/cc" and the LCS start-up beacon "/m"). A plain JDK HTTP server on
// 127.0.0.1:18083 that accepts every request, counts it and drops it.
package jp.quatenex.stub.nstat;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsCollector {

    public static final int PORT = 18083;

    private final HttpServer server;

    /** Path and query of each request received, oldest first. */
    private final List<String> received = new CopyOnWriteArrayList<String>();

    public StatsCollector(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public StatsCollector start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "127.0.0.1:18083", the host the collectors are given. */
    public String getHost() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> getReceived() {
        return received;
    }

    public static void main(String[] args) throws Exception {
        StatsCollector collector = new StatsCollector(PORT).start();
        System.out.println("statistics collector on " + collector.getHost());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() >= 0) {
                // dropped
            }
        }
        received.add(exchange.getRequestURI().toString());
        byte[] body = "OK".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
