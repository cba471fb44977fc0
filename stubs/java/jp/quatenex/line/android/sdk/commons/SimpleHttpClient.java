// Stand-in for the LINE SDK's commons (jp.quatenex.line.android.sdk.commons.SimpleHttpClient): a
// small HTTP client that posts a form and returns the response body.
package jp.quatenex.line.android.sdk.commons;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class SimpleHttpClient {

    private final String userAgent;

    private final DefaultHttpClient client = new DefaultHttpClient();

    /**
     * @param userAgent User-Agent header; empty for none
     * @param redirect whether redirects are followed
     * @param keepAlive unused; each client is closed after its calls
     */
    public SimpleHttpClient(String userAgent, boolean redirect, boolean keepAlive) {
        this.userAgent = userAgent;
        client.getParams().setBooleanParameter("http.protocol.handle-redirects", redirect);
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(client.getParams(), 10000);
    }

    /**
     * Posts the fields as a form; a status other than 2xx throws.
     */
    public String postText(String url, List<NameValuePair> params) throws IOException {
        HttpPost post = new HttpPost(url);
        if (StringUtils.isNotEmpty(userAgent)) {
            post.setHeader("User-Agent", userAgent);
        }
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpResponse response = client.execute(post);
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        int status = response.getStatusLine().getStatusCode();
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " : " + url);
        }
        return body;
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
