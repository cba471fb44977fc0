// Stand-in for the LINE login server that the LINE SDK talks to (LoginAPIs through UrlHelper: the
// one-time password and the access token) and that the LINE app asks for a request token
// once its user agrees. A plain JDK HTTP server on 127.0.0.1:18085 with in-memory state: a request
// token is issued for a live OTP and a user's mid; the access token is handed out only for that
// request token together with the OTP's own password.
package jp.quatenex.stub.line;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class LineSignInServer {

    public static final int PORT = 18085;

    private static final long TOKEN_LIFETIME = 30L * 24 * 60 * 60 * 1000;

    /** One login: the OTP, then the agreeing user's mid and the request token. */
    static class Otp {
        String channelId;
        String otp;
        String mid;
        String requestToken;
    }

    private final HttpServer server;

    private final SecureRandom random = new SecureRandom();

    /** Logins by OTP id, and by request token once the user agreed. */
    private final Map<String, Otp> otps = new ConcurrentHashMap<String, Otp>();

    private final Map<String, Otp> requestTokens = new ConcurrentHashMap<String, Otp>();

    public LineSignInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public LineSignInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:18085/", the form of a LINE server's address. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        LineSignInServer server = new LineSignInServer(PORT).start();
        System.out.println("LINE sign-in on " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            switch (exchange.getRequestURI().getPath()) {
                case "/v1/oauth/otp":
                    otp(exchange, params);
                    break;
                case "/v1/oauth/authorize":
                    authorize(exchange, params);
                    break;
                case "/v1/oauth/accessToken":
                    accessToken(exchange, params);
                    break;
                default:
                    send(exchange, 404, new JSONObject().put("error", "not found"));
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
        }
    }

    private void otp(HttpExchange exchange, Map<String, String> params) throws Exception {
        String channelId = params.get("channelId");
        if (channelId == null || channelId.isEmpty()) {
            send(exchange, 400, new JSONObject().put("error", "channelId required"));
            return;
        }
        Otp otp = new Otp();
        otp.channelId = channelId;
        otp.otp = newToken();
        String otpId = newToken();
        otps.put(otpId, otp);
        send(exchange, 200, new JSONObject().put("otp", otp.otp).put("otpId", otpId));
    }

    /** What the LINE app sends when its user agrees to the login of the OTP id: the user's mid. */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws Exception {
        Otp otp = otps.remove(String.valueOf(params.get("otpId")));
        String mid = params.get("mid");
        if (otp == null || mid == null || mid.isEmpty()) {
            send(exchange, 400, new JSONObject().put("error", "unknown otpId or no mid"));
            return;
        }
        otp.mid = mid;
        otp.requestToken = newToken();
        requestTokens.put(otp.requestToken, otp);
        send(exchange, 200, new JSONObject().put("requestToken", otp.requestToken));
    }

    private void accessToken(HttpExchange exchange, Map<String, String> params) throws Exception {
        Otp otp = requestTokens.get(String.valueOf(params.get("requestToken")));
        if (otp == null || !otp.otp.equals(params.get("otp")) || !otp.channelId.equals(params.get("channelId"))) {
            send(exchange, 401, new JSONObject().put("error", "invalid request token"));
            return;
        }
        requestTokens.remove(otp.requestToken);
        send(exchange, 200, new JSONObject().put("mid", otp.mid).put("accessToken", newToken())
                .put("expire", System.currentTimeMillis() + TOKEN_LIFETIME).put("refreshToken", newToken()));
    }

    private String newToken() {
        return new BigInteger(130, random).toString(32);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        String form = new String(body.toByteArray(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String text : new String[] {query, form}) {
            if (text == null || text.isEmpty()) {
                continue;
            }
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && !kv[0].isEmpty()) {
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
