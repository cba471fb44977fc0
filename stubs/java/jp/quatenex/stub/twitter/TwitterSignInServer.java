// Stand-in for Twitter's OAuth 1.0a sign-in service that twitter4j talks to (request token, the
// authorize page, access token), so that the login library's Twitter login can run. A plain JDK HTTP
// server on 127.0.0.1:18084; twitter4j is pointed at it through its own settings
// (twitter4j.properties: oauth.requestTokenURL, oauth.authorizationURL, oauth.accessTokenURL).
// The authorize page's form takes a screen name; its post sends the browser back to the callback
// with a verifier, which the access token request must bring with its request token.
package jp.quatenex.stub.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps each request token in memory from request_token until a matching access_token call removes
 * it, and authorize fills in the screen name and verifier that access_token later checks.
 * Parameters can come from the query, the form body or an OAuth Authorization header, merged into
 * one map in that order, so a later source overwrites an earlier one. Unlike Twitter, it never
 * checks the OAuth signature or a consumer secret, and it accepts any consumer key and callback.
 */
public class TwitterSignInServer {

    public static final int PORT = 18084;

    /** A request token on its way to an access token. */
    static class Pending {
        String callback;
        String verifier;
        String screenName;
    }

    private final HttpServer server;

    private final SecureRandom random = new SecureRandom();

    private final Map<String, Pending> pending = new ConcurrentHashMap<String, Pending>();

    public TwitterSignInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public TwitterSignInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** e.g. "http://127.0.0.1:18084/oauth/", before request_token, authorize and access_token. */
    public String getOAuthUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/";
    }

    public static void main(String[] args) throws Exception {
        TwitterSignInServer server = new TwitterSignInServer(PORT).start();
        System.out.println("twitter sign-in on " + server.getOAuthUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            switch (exchange.getRequestURI().getPath()) {
                case "/oauth/request_token":
                    requestToken(exchange, params);
                    break;
                case "/oauth/authorize":
                case "/oauth/authenticate":
                    authorize(exchange, params);
                    break;
                case "/oauth/access_token":
                    accessToken(exchange, params);
                    break;
                default:
                    send(exchange, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void requestToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        String callback = params.get("oauth_callback");
        if (params.get("oauth_consumer_key") == null || callback == null) {
            send(exchange, 401, "text/plain", "consumer key and callback required");
            return;
        }
        Pending p = new Pending();
        p.callback = callback;
        String token = newToken();
        pending.put(token, p);
        send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true");
    }

    /** The page asks for a screen name; its post goes back to the callback with a verifier. */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String token = params.get("oauth_token");
        Pending p = token == null ? null : pending.get(token);
        if (p == null) {
            send(exchange, 401, "text/plain", "unknown request token");
            return;
        }
        String screenName = params.get("screen_name");
        if (!"POST".equals(exchange.getRequestMethod()) || screenName == null || screenName.trim().isEmpty()) {
            send(exchange, 200, "text/html; charset=UTF-8", "<html><body><form method=\"post\" action=\"/oauth/authorize\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + token + "\"/><input name=\"screen_name\"/>"
                    + "<input type=\"submit\" value=\"Authorize app\"/></form></body></html>");
            return;
        }
        p.screenName = screenName.trim();
        p.verifier = newToken();
        String location = p.callback + (p.callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + p.verifier;
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain", "");
    }

    private void accessToken(HttpExchange exchange, Map<String, String> params) throws IOException {
        Pending p = pending.get(String.valueOf(params.get("oauth_token")));
        if (p == null || p.verifier == null || !p.verifier.equals(params.get("oauth_verifier"))) {
            send(exchange, 401, "text/plain", "invalid request token or verifier");
            return;
        }
        pending.remove(params.get("oauth_token"));
        // The user_id is derived from the hash of the screen name, so the same screen name always
        // gets the same id, unlike Twitter, which returns the account's own numeric id.
        send(exchange, 200, "text/plain", "oauth_token=" + newToken() + "&oauth_token_secret=" + newToken()
                + "&user_id=" + Math.abs(p.screenName.hashCode()) + "&screen_name=" + URLEncoder.encode(p.screenName, "UTF-8"));
    }

    private String newToken() {
        return new BigInteger(130, random).toString(32);
    }

    /** Form, query and OAuth Authorization header parameters. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), "&", params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        parse(new String(body.toByteArray(), StandardCharsets.UTF_8), "&", params);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            parse(auth.substring(6).replace("\"", ""), ",", params);
        }
        return params;
    }

    private static void parse(String text, String separator, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split(separator)) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && !kv[0].isEmpty()) {
                params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
