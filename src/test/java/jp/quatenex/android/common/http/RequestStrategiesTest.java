/*
 * Sends each HTTP request strategy through HandyHttpClientImpl, wrapped in HandyJsonClientImpl, to
 * an in-process HttpServer on a free loopback port, and checks both the reply and what actually
 * arrived on the wire. The /echo handler appends one line per request to the shared seen list,
 * giving method, Content-Type, Accept-Encoding, the language header, User-Agent and body, and
 * answers with gzipped JSON. /missing answers 404. Tests read seen by index, so each relies on its
 * requests arriving in the order they were sent. It also checks the user agent and timeouts of two
 * AndroidHttpClient classes, and that a non-200 status is refused.
 */
package jp.quatenex.android.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;

/**
 * The request strategies sent through the project's HTTP and JSON clients to a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestStrategiesTest {

    /**
     * Made fresh in startServer before each test and stopped in stopServer after it, so no test
     * shares a port or handler with another.
     */
    private HttpServer server;
    private String base;
    /**
     * Written from the server's handler thread and read by the test thread; JUnit builds a new
     * instance for each test method, so seen.get(0) is always the first /echo request of the
     * running test.
     */
    private final List<String> seen = new ArrayList<String>();

    @Before
    public void startServer() throws IOException {
        // A static field that is set before any client is built; every expected "ua=pick-test/1.0"
        // entry below depends on it.
        HandyHttpClientImpl.userAgent = "pick-test/1.0";
        // Port 0 lets the OS choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", (HttpExchange ex) -> {
            // The whole body is decoded as UTF-8 so form and JSON bodies can be compared as text;
            // a GET yields an empty string, hence "body=" with nothing after it.
            final String body = new String(readAll(ex.getRequestBody()), "UTF-8");
            // getFirst returns null for a missing header and string concatenation prints it as
            // "null", which is why the expected lines contain "lang=null" and "GET null".
            seen.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type")
                    + " gzip=" + ex.getRequestHeaders().getFirst("Accept-Encoding")
                    + " lang=" + ex.getRequestHeaders().getFirst("NJ-App-Accept-Language")
                    + " ua=" + ex.getRequestHeaders().getFirst("User-Agent")
                    + " body=" + body);
            // Answers gzipped, as the API servers do when asked.
            final ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            // Closing the gzip stream writes its trailer, so zipped.size() is read only after this
            // block and covers the complete compressed body.
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write("{\"result\":\"ok\"}".getBytes("UTF-8"));
            }
            // The first test expects the plain JSON text back, so the client path must inflate a
            // body marked with this header.
            ex.getResponseHeaders().add("Content-Encoding", "gzip");
            // The exact compressed length is sent before any body bytes; headers cannot follow the
            // body.
            ex.sendResponseHeaders(200, zipped.size());
            ex.getResponseBody().write(zipped.toByteArray());
            ex.close();
        });
        server.createContext("/missing", (HttpExchange ex) -> {
            // A length of -1 tells HttpServer that no body follows.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stopping with a 0-second delay does not wait for open exchanges, which frees the port
        // before the next test binds a new one.
        server.stop(0);
    }

    /**
     * Copies the stream in 4096-byte chunks until read reports end of stream, and returns every
     * byte seen.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Builds a new client for each call and sets the strategy before fetching, so a strategy's
     * params and headers never carry over to the next request; each /echo call adds exactly one
     * entry to seen.
     */
    private String send(HandyHttpClient.HttpRequestStrategy strategy, String path) {
        final HandyHttpClientImpl client = new HandyHttpClientImpl();
        client.setHttpReqeustStategy(strategy);
        return new HandyJsonClientImpl(client).getJsonString(base + path);
    }

    @Test
    public void formPostJsonPostPutAndGet() {
        final HttpPostRequestStrategy post = new HttpPostRequestStrategy();
        // The list order fixes the order of the pairs in the encoded body.
        post.setParams(new ArrayList<NameValuePair>(Arrays.asList(
                new BasicNameValuePair("id", "user@example.com"),
                new BasicNameValuePair("nick", "\u3042 b"))));
        // Only this request sets the language header; the three requests after it show
        // "lang=null".
        post.setHeaders(new ArrayList<NameValuePair>(Arrays.asList(
                new BasicNameValuePair("NJ-App-Accept-Language", "ja"))));
        // The response arrived gzipped, so equality with the plain text shows it was decompressed.
        assertEquals("{\"result\":\"ok\"}", send(post, "/echo"));

        final HttpJsonPostRequestStrategy jsonPost = new HttpJsonPostRequestStrategy();
        jsonPost.setJsonString("{\"comment\":\"\u3044\u3044\u306d\"}");
        send(jsonPost, "/echo");

        final HttpPutRequestStrategy put = new HttpPutRequestStrategy();
        put.setParams(new ArrayList<NameValuePair>(Arrays.asList(new BasicNameValuePair("on", "1"))));
        send(put, "/echo");

        // A GET with no params or headers, used to check what a bare request sends.
        send(new HttpGetRequestStrategy(), "/echo");

        // Form encoding turns '@' into %40, the non-ASCII character into its UTF-8 bytes as
        // percent escapes and the space into '+', then joins the pairs with '&' in list order.
        assertEquals("POST application/x-www-form-urlencoded; charset=UTF-8 gzip=gzip lang=ja ua=pick-test/1.0"
                + " body=id=user%40example.com&nick=%E3%81%82+b", seen.get(0));
        // The JSON string goes out unchanged as UTF-8, under its own content type.
        assertEquals("POST application/json; charset=UTF-8 gzip=gzip lang=null ua=pick-test/1.0"
                + " body={\"comment\":\"\u3044\u3044\u306d\"}", seen.get(1));
        assertEquals("PUT application/x-www-form-urlencoded; charset=UTF-8 gzip=gzip lang=null ua=pick-test/1.0"
                + " body=on=1", seen.get(2));
        // A GET sends no Content-Type and no body, but still asks for gzip.
        assertEquals("GET null gzip=gzip lang=null ua=pick-test/1.0 body=", seen.get(3));
    }

    @Test
    public void downloadClientsSendTheirUserAgentAndTimeouts() throws Exception {
        // Builds a different client class by its full name; newInstance takes the user agent
        // directly.
        final jp.quatenex.common.android.image.AndroidHttpClient client =
                jp.quatenex.common.android.image.AndroidHttpClient.newInstance("pick-download/1.0");
        try {
            // Uses the Apache client directly, without any request strategy.
            final org.apache.http.HttpResponse response = client.execute(new org.apache.http.client.methods.HttpGet(base + "/echo"));
            assertEquals(200, response.getStatusLine().getStatusCode());
            // Consuming the entity reads it to the end before the client is closed.
            org.apache.http.util.EntityUtils.consume(response.getEntity());
        } finally {
            client.close();
        }
        // gzip=null shows that this client sends no Accept-Encoding, unlike the strategies above.
        assertEquals("GET null gzip=null lang=null ua=pick-download/1.0 body=", seen.get(0));

        // The user agent is set statically before newInstance; the request below must carry it.
        jp.quatenex.pick.android.imagefactory.provider.net.AndroidHttpClient.setUserAgent("pick-image/1.0");
        final jp.quatenex.pick.android.imagefactory.provider.net.AndroidHttpClient imageClient =
                jp.quatenex.pick.android.imagefactory.provider.net.AndroidHttpClient.newInstance(3000, 4000);
        try {
            assertEquals(3000, org.apache.http.params.HttpConnectionParams.getConnectionTimeout(imageClient.getParams()));
            assertEquals(4000, org.apache.http.params.HttpConnectionParams.getSoTimeout(imageClient.getParams()));
            org.apache.http.util.EntityUtils.consume(
                    imageClient.execute(new org.apache.http.client.methods.HttpGet(base + "/echo")).getEntity());
        } finally {
            imageClient.close();
        }
        // Index 1 because this is the second /echo request in this test.
        assertEquals("GET null gzip=null lang=null ua=pick-image/1.0 body=", seen.get(1));
    }

    @Test
    public void aStatusOtherThan200IsRejected() {
        try {
            // /missing answers 404, so send must throw InvalidStatusCodeException; fail runs only
            // if send returns normally.
            send(new HttpGetRequestStrategy(), "/missing");
            fail("404 must be rejected");
        } catch (InvalidStatusCodeException expected) {
        }
    }
}
