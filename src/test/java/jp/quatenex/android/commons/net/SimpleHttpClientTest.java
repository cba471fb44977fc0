/*
 * Runs SimpleHttpClient against a JDK HttpServer bound to a free loopback port. The /m handler
 * records each request's method, raw query and User-Agent, Referer and Cookie headers into seen,
 * then answers 200 with a cookie; /down always answers 503. The tests compare what the server saw
 * with what the client kept or threw.
 */
package jp.quatenex.android.commons.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.cookie.Cookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The statistics senders' client against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleHttpClientTest {

    private HttpServer server;
    private String base;
    /**
     * Holds one line per request to /m, in order of arrival; the handler runs on the server's
     * threads, so it adds each line under the list's lock.
     */
    private final List<String> seen = new ArrayList<String>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/m", (HttpExchange ex) -> {
            synchronized (seen) {
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery()
                        + " ua=" + ex.getRequestHeaders().getFirst("User-Agent")
                        + " referer=" + ex.getRequestHeaders().getFirst("Referer")
                        + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"));
            }
            // Every /m reply sets the same cookie, so the client's store should end with one entry
            // however many calls are made.
            ex.getResponseHeaders().add("Set-Cookie", "NNB=ABCDEF; Path=/");
            final byte[] body = "ok".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/down", (HttpExchange ex) -> {
            // A length of -1 sends the 503 with no body.
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void sendsHeadersAndQueryAndKeepsTheCookiesItGets() throws Exception {
        final SimpleHttpClient client = new SimpleHttpClient("", false, false);
        try {
            final HeaderList headers = new HeaderList(2);
            headers.add("Referer", "client://pick");
            headers.add("User-Agent", "pick/1.0 (Linux; U; Android 15)");
            final NameValuePairList params = new NameValuePairList(3)
                    .append("a", "bas.launch")
                    .append("u", "about:blank")
                    .append("q", "\u3042 b");
            assertEquals(200, client.getAndConsume(base + "/m", headers, params));

            // A null parameter (as LCSSender passes) sends no query at all.
            client.getAndConsume(base + "/m", new HeaderList("User-Agent", "lcs"), (NameValuePair) null);

            // The colon of about:blank is percent-encoded, the non-ASCII character becomes its
            // UTF-8 bytes and the space becomes '+'; no cookie had been received yet, so none was
            // sent.
            assertEquals("GET a=bas.launch&u=about%3Ablank&q=%E3%81%82+b ua=pick/1.0 (Linux; U; Android 15)"
                    + " referer=client://pick cookie=null", seen.get(0));
            // With no parameters getRawQuery is null, and the second call sends the cookie that
            // the first reply set.
            assertEquals("GET null ua=lcs referer=null cookie=NNB=ABCDEF", seen.get(1));

            final List<Cookie> cookies = client.getCookieStore().getCookies();
            // Two replies set the same cookie, yet the store holds only one.
            assertEquals(1, cookies.size());
            assertEquals("NNB", cookies.get(0).getName());
            assertEquals("ABCDEF", cookies.get(0).getValue());
        } finally {
            client.close();
        }
    }

    @Test
    public void anErrorStatusIsAFailedSend() throws Exception {
        final SimpleHttpClient client = new SimpleHttpClient("", false, false);
        try {
            // A 503 must raise HttpResponseException; the AssertionError from fail is not caught
            // by the catch below, so a call that returns normally fails the test.
            client.getAndConsume(base + "/down", null, (NameValuePair) null);
            fail("503 must fail");
        } catch (HttpResponseException e) {
            assertEquals(503, e.getStatusCode());
        } finally {
            // close runs in finally, so the client is released even when an assertion fails.
            client.close();
        }
    }
}
