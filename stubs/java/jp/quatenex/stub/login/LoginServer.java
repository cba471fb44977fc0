// Stand-in for the sign-in (login) server that jp.quatenex.android.common.login talks to
// (LoginConfig.getServerDomain()). A plain JDK HTTP server on 127.0.0.1:18082 with in-memory
// accounts: accounts are made through the join APIs, logins check the id and password (or the
// linked OAuth token, OpenID or LINE mid) and hand out an NJID_AUT session cookie that expires
// after the session lifetime; the cookie-based APIs (certStatus, myInfo, password change, LINE mid
// update) accept only a live session. Login parameters arrive RSA-encrypted with the key served
// at /keys.
package jp.quatenex.stub.login;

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
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes each request by its path with the leading slash cut off. Every login route ends in
 * loginResult, which on success adds the Nid_login_result and Nid_hash headers and a fresh
 * NJID_AUT cookie from newSession, while certStatus swaps a live session for a new one. Accounts,
 * links and sessions live only in this process's maps, and each constructor makes a new RSA key
 * pair and key name, so a client must fetch /keys from the running instance before it encrypts.
 * Unknown paths outside m/ get 404 and thrown errors get 500; every other failure still answers
 * with status 200 and reports itself in the JSON body or the header code.
 */
public class LoginServer {

    public static final int PORT = 18082;

    /** Result codes sent in the Nid_login_result header. */
    static final int SUCCESS = 0x1;
    static final int EMAIL_BLANK = 0xC8;
    static final int UNREGISTERED_EMAIL = 0xCB;
    static final int UNREGISTERED_OAUTH = 0xCC;
    static final int EMAIL_AND_PASSWORD_BLANK = 0xD2;
    static final int PASSWORD_BLANK = 0x12C;
    static final int PASSWORD_MISMATCH = 0x12E;
    static final int LOGIN_PARAMETER_INVALID = 0x258;

    static final String AUTH_COOKIE = "NJID_AUT";

    public static final long DEFAULT_SESSION_LIFETIME = 30L * 24 * 60 * 60 * 1000;

    private static final int MIN_PASSWORD_LENGTH = 6;

    static class Account {
        String email;
        String password;
        String nickname;
        String mid;
        String link;
        final String hash;

        Account(String hash) {
            this.hash = hash;
        }
    }

    static class LoginSession {
        final Account account;
        final long expires;

        LoginSession(Account account, long expires) {
            this.account = account;
            this.expires = expires;
        }
    }

    private final HttpServer server;

    private final long sessionLifetime;

    private final SecureRandom random = new SecureRandom();

    private final String keyName = "key" + Long.toHexString(System.nanoTime());

    private final RSAPublicKey publicKey;

    private final RSAPrivateKey privateKey;

    /** Accounts by email, and linked accounts by "oauth:type:token", "openid:id" or "line:mid". */
    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

    private final Map<String, LoginSession> sessions = new ConcurrentHashMap<String, LoginSession>();

    public LoginServer(int port, long sessionLifetime) throws Exception {
        this.sessionLifetime = sessionLifetime;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        KeyPair pair = generator.generateKeyPair();
        publicKey = (RSAPublicKey) pair.getPublic();
        privateKey = (RSAPrivateKey) pair.getPrivate();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public LoginServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Ends every session, as the server does when it drops its sessions. */
    public void expireSessions() {
        sessions.clear();
    }

    /** e.g. "http://127.0.0.1:18082/", the form LoginConfig's server domain takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static void main(String[] args) throws Exception {
        LoginServer server = new LoginServer(PORT, DEFAULT_SESSION_LIFETIME).start();
        System.out.println("login server on " + server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = params(exchange);
            switch (path) {
                case "keys":
                    json(exchange, new JSONObject().put("rsa_key", keyName + "," + publicKey.getModulus().toString(16) + ","
                            + publicKey.getPublicExponent().toString(16)));
                    break;
                case "apiLogin.nhn":
                    login(exchange, params);
                    break;
                case "apiOAuthLogin.nhn":
                    linkedLogin(exchange, params, "oauth:" + params.get("oauthType") + ":" + lengthPrefixed(decrypt(params), 3)[0]);
                    break;
                case "apiOpenIdLogin.nhn":
                    linkedLogin(exchange, params, "openid:" + lengthPrefixed(decrypt(params), 3)[0]);
                    break;
                case "apiLineLogin.nhn":
                    linkedLogin(exchange, params, "line:" + decrypt(params));
                    break;
                case "apiJoin.nhn":
                    join(exchange, params);
                    break;
                case "apiOAuthJoin.nhn":
                    linkedJoin(exchange, params, "oauth:" + params.get("oauthType") + ":" + lengthPrefixed(decrypt(params), 3)[0], null);
                    break;
                case "apiOpenIdJoin.nhn":
                    linkedJoin(exchange, params, "openid:" + lengthPrefixed(decrypt(params), 3)[0], null);
                    break;
                case "apiLineJoin.nhn": {
                    String mid = decrypt(params);
                    linkedJoin(exchange, params, "line:" + mid, mid);
                    break;
                }
                case "api/certStatus.nhn":
                    certStatus(exchange);
                    break;
                case "api/myInfo.nhn":
                    myInfo(exchange);
                    break;
                case "apiChangePassword.nhn":
                    changePassword(exchange, params);
                    break;
                case "api/updateMid.nhn":
                    updateMid(exchange, params);
                    break;
                case "m/openid/login/yahoo":
                case "m/openid/appLogin/livedoor":
                    openIdPage(exchange, path, params);
                    break;
                default:
                    if (path.startsWith("m/")) {
                        page(exchange, path);
                    } else {
                        send(exchange, 404, "text/plain", "not found");
                    }
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws Exception {
        String plain;
        try {
            plain = new String(Base64.getDecoder().decode(decrypt(params)), StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            loginResult(exchange, LOGIN_PARAMETER_INVALID, null, "The login parameter is invalid.");
            return;
        }
        String[] idPassword = lengthPrefixed(plain, 2);
        String id = idPassword[0];
        String password = idPassword[1];
        if (id.trim().isEmpty() && password.isEmpty()) {
            loginResult(exchange, EMAIL_AND_PASSWORD_BLANK, null, "Enter your email address and password.");
        } else if (id.trim().isEmpty()) {
            loginResult(exchange, EMAIL_BLANK, null, "Enter your email address.");
        } else if (password.isEmpty()) {
            loginResult(exchange, PASSWORD_BLANK, null, "Enter your password.");
        } else {
            Account account = accounts.get(id);
            if (account == null) {
                loginResult(exchange, UNREGISTERED_EMAIL, null, "This email address is not registered.");
            } else if (!account.password.equals(password)) {
                loginResult(exchange, PASSWORD_MISMATCH, null, "The email address or password is wrong.");
            } else {
                loginResult(exchange, SUCCESS, account, null);
            }
        }
    }

    private void linkedLogin(HttpExchange exchange, Map<String, String> params, String link) throws Exception {
        Account account = accounts.get(link);
        if (account == null) {
            loginResult(exchange, UNREGISTERED_OAUTH, null, "This account is not linked yet.");
        } else {
            loginResult(exchange, SUCCESS, account, null);
        }
    }

    private void loginResult(HttpExchange exchange, int code, Account account, String message) throws Exception {
        exchange.getResponseHeaders().add("Nid_login_result", Integer.toString(code));
        JSONObject body = new JSONObject();
        if (account != null) {
            exchange.getResponseHeaders().add("Nid_hash", account.hash);
            newSession(exchange, account);
        } else {
            body.put("message", message);
        }
        json(exchange, body);
    }

    private void newSession(HttpExchange exchange, Account account) {
        String token = new BigInteger(130, random).toString(32);
        long expires = System.currentTimeMillis() + sessionLifetime;
        sessions.put(token, new LoginSession(account, expires));
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().add("Set-Cookie", AUTH_COOKIE + "=" + token + "; Path=/; Expires=" + format.format(new Date(expires)));
    }

    /** The account of the request's live session, or null. */
    private Account sessionAccount(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && AUTH_COOKIE.equals(kv[0])) {
                    LoginSession session = sessions.get(kv[1]);
                    if (session != null && session.expires > System.currentTimeMillis()) {
                        return session.account;
                    }
                    sessions.remove(kv[1]);
                }
            }
        }
        return null;
    }

    private void join(HttpExchange exchange, Map<String, String> params) throws Exception {
        String email = params.getOrDefault("email", "").trim();
        String password = params.getOrDefault("password", "");
        String nickname = params.getOrDefault("nickname", "").trim();
        JSONObject message = new JSONObject();
        if (email.isEmpty() || email.indexOf('@') <= 0 || email.indexOf('@') == email.length() - 1) {
            message.put("email", "Enter a valid email address.");
        } else if (accounts.containsKey(email)) {
            message.put("email", "This email address is already registered.");
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            message.put("password", "The password must have at least " + MIN_PASSWORD_LENGTH + " characters.");
        }
        if (nickname.isEmpty()) {
            message.put("nickname", "Enter a nickname.");
        }
        if (message.length() > 0) {
            json(exchange, new JSONObject().put("result", "failure").put("message", message));
            return;
        }
        Account account = new Account(newHash());
        account.email = email;
        account.password = password;
        account.nickname = nickname;
        accounts.put(email, account);
        json(exchange, new JSONObject().put("result", "success"));
    }

    private void linkedJoin(HttpExchange exchange, Map<String, String> params, String link, String mid) throws Exception {
        String nickname = params.getOrDefault("nickname", "").trim();
        JSONObject message = new JSONObject();
        if (nickname.isEmpty()) {
            message.put("nickname", "Enter a nickname.");
        }
        if (accounts.containsKey(link)) {
            message.put("login", "This account is already linked.");
        }
        if (message.length() > 0) {
            json(exchange, new JSONObject().put("result", "failure").put("message", message));
            return;
        }
        Account account = new Account(newHash());
        account.nickname = nickname;
        account.mid = mid;
        account.link = link;
        accounts.put(link, account);
        json(exchange, new JSONObject().put("result", "success"));
    }

    private void certStatus(HttpExchange exchange) throws Exception {
        Account account = sessionAccount(exchange);
        if (account == null) {
            json(exchange, new JSONObject().put("error", "Unauthorized"));
            return;
        }
        newSession(exchange, account);
        json(exchange, new JSONObject().put("result", "OK"));
    }

    private void myInfo(HttpExchange exchange) throws Exception {
        Account account = sessionAccount(exchange);
        if (account == null) {
            json(exchange, new JSONObject().put("error", "Internal Error"));
            return;
        }
        JSONObject info = new JSONObject()
                .put("hash", account.hash)
                .put("nickname", account.nickname)
                .put("email", account.email == null ? "" : account.email)
                .put("deviceEmail", "")
                .put("mid", account.mid == null ? "" : account.mid)
                .put("notRegisterPassword", account.password == null);
        json(exchange, new JSONObject().put("result", info));
    }

    private void changePassword(HttpExchange exchange, Map<String, String> params) throws Exception {
        Account account = sessionAccount(exchange);
        JSONObject message = new JSONObject();
        JSONObject code = new JSONObject();
        String newPassword = params.getOrDefault("newPassword", "");
        if (account == null) {
            message.put("login", "Please log in again.");
            code.put("login", "LOGIN_REQUIRED");
        } else if (account.password != null && !account.password.equals(params.get("password"))) {
            message.put("password", "The current password is wrong.");
            code.put("password", "PASSWORD_MISMATCH");
        } else if (!newPassword.equals(params.get("newPasswordConfirm"))) {
            message.put("password", "The new passwords do not match.");
            code.put("password", "CONFIRM_MISMATCH");
        } else if (newPassword.length() < MIN_PASSWORD_LENGTH) {
            message.put("password", "The password must have at least " + MIN_PASSWORD_LENGTH + " characters.");
            code.put("password", "PASSWORD_INVALID");
        }
        if (message.length() > 0) {
            json(exchange, new JSONObject().put("result", "error").put("message", message).put("code", code));
            return;
        }
        account.password = newPassword;
        json(exchange, new JSONObject().put("result", "success"));
    }

    private void updateMid(HttpExchange exchange, Map<String, String> params) throws Exception {
        Account account = sessionAccount(exchange);
        String mid = params.get("mid");
        if (account == null) {
            json(exchange, new JSONObject().put("error", "Unauthorized").put("errorCode", 401));
            return;
        }
        Account owner = accounts.get("line:" + mid);
        if (owner != null && owner != account) {
            json(exchange, new JSONObject().put("error", "duplicated mid").put("errorCode", 301));
            return;
        }
        if (account.mid != null) {
            accounts.remove("line:" + account.mid);
        }
        account.mid = mid;
        accounts.put("line:" + mid, account);
        json(exchange, new JSONObject().put("result", new JSONObject().put("hash", account.hash).put("mid", mid)));
    }

    /**
     * The OpenID sign-in page: a form for the OpenID; its post leaves the result in the
     * NJID_SAT_OPENID cookie that LoginOpenIdActivity reads, Base64 of "SUCCESS|openid|token|hash"
     * for a linked OpenID and "UNREGISTERED|openid|token|" otherwise.
     */
    private void openIdPage(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
        String openId = params.get("openid");
        if (!"POST".equals(exchange.getRequestMethod()) || openId == null || openId.trim().isEmpty()) {
            send(exchange, 200, "text/html; charset=UTF-8", "<html><body><form method=\"post\" action=\"/" + path
                    + "\"><input name=\"openid\"/><input type=\"submit\" value=\"Sign in\"/></form></body></html>");
            return;
        }
        Account account = accounts.get("openid:" + openId);
        String token = new BigInteger(80, random).toString(32);
        String result = (account == null ? "UNREGISTERED" : "SUCCESS") + "|" + openId + "|" + token + "|"
                + (account == null ? "" : account.hash);
        exchange.getResponseHeaders().add("Set-Cookie", "NJID_SAT_OPENID="
                + Base64.getEncoder().encodeToString(result.getBytes(StandardCharsets.UTF_8)) + "; Path=/");
        send(exchange, 200, "text/html; charset=UTF-8", "<html><body>Signed in.</body></html>");
    }

    private void page(HttpExchange exchange, String path) throws IOException {
        send(exchange, 200, "text/html; charset=UTF-8", "<html><body><h1>" + path + "</h1></body></html>");
    }

    private String newHash() {
        return new BigInteger(64, random).toString(16);
    }

    /**
     * Decrypts "encryptedLoginParam" or "encryptedJoinParam": comma-separated hex RSA blocks with
     * PKCS#1 v1.5 padding, each holding one piece of the text.
     */
    private String decrypt(Map<String, String> params) {
        if (!keyName.equals(params.get("rsaKeyName"))) {
            throw new IllegalArgumentException("unknown key " + params.get("rsaKeyName"));
        }
        String encrypted = params.containsKey("encryptedLoginParam") ? params.get("encryptedLoginParam") : params.get("encryptedJoinParam");
        StringBuilder plain = new StringBuilder();
        int length = (privateKey.getModulus().bitLength() + 7) / 8;
        for (String block : encrypted.split(",")) {
            BigInteger m = new BigInteger(block, 16).modPow(privateKey.getPrivateExponent(), privateKey.getModulus());
            byte[] raw = m.toByteArray();
            byte[] em = new byte[length];
            int copy = Math.min(raw.length, length);
            System.arraycopy(raw, raw.length - copy, em, length - copy, copy);
            if (em[0] != 0 || em[1] != 2) {
                throw new IllegalArgumentException("bad padding");
            }
            int i = 2;
            while (i < length && em[i] != 0) {
                i++;
            }
            plain.append(new String(em, i + 1, length - i - 1, StandardCharsets.ISO_8859_1));
        }
        return plain.toString();
    }

    /** Splits "NNfirstrest" where NN (width digits) is the length of first. */
    private static String[] lengthPrefixed(String text, int width) {
        int length = Integer.parseInt(text.substring(0, width));
        return new String[] {text.substring(width, width + length), text.substring(width + length)};
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            body.write(buffer, 0, n);
        }
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty() || kv.length < 2) {
                continue;
            }
            params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
    }

    private static void json(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
