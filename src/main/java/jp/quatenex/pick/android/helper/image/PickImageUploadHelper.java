/*
 * Sends writeData and a bitmap as multipart form data to the API server's "/postall/v3" path and
 * parses the JSON body into a ServerResponse of Post. The request strategy is built once in the
 * constructor; post attaches the listener, prepares and sends the request, and closes the stream
 * and the client in finally.
 */
package jp.quatenex.pick.android.helper.image;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.pick.android.api.helper.CookieStoreChecker;
import jp.quatenex.pick.android.api.helper.MultipartFormdataRequestStrategy;
import jp.quatenex.pick.android.api.helper.PickBaseApi;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class PickImageUploadHelper {

    private final MultipartFormdataRequestStrategy multipartFormdataRequestStrategy;

    private HttpUriRequest httpUriRequest;

    public PickImageUploadHelper(String writeData, Bitmap bitmap, MultipartFormdataRequestStrategy.Type photoType) {
        multipartFormdataRequestStrategy = new MultipartFormdataRequestStrategy(writeData, bitmap, photoType);
    }

    public long size() {
        return multipartFormdataRequestStrategy.size();
    }

    /**
     * Null until post has prepared the request.
     */
    public HttpUriRequest getHttpUriRequest() {
        return httpUriRequest;
    }

    public ServerResponse<Post> post(MultipartFormdataRequestStrategy.UploadListener listener) {
        ServerResponse<Post> serverResponse = null;
        HandyHttpClient client = new HandyHttpClientImpl();
        InputStream is = null;
        try {
            // The cookie check runs before the request is built.
            CookieStoreChecker.setValidCookieOrUnauthorizedException(client, true);
            multipartFormdataRequestStrategy.setUploadListener(listener);
            String url = PickBaseApi.serverType.getApiServer() + "/postall/v3";
            httpUriRequest = multipartFormdataRequestStrategy.prepareHttpUriRequest(url);
            client.setHttpReqeustStategy(multipartFormdataRequestStrategy);

            HttpResponse httpResponse = client.getHttpResponse(url);
            // A missing entity or unreadable body is printed and leaves the stream null, so post
            // returns null.
            try {
                is = httpResponse.getEntity().getContent();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (is != null) {
                TypeToken<ServerResponse<Post>> typeToken = new TypeToken<ServerResponse<Post>>() {
                };
                // GSONHandler returns a general type, hence the cast; the TypeToken keeps the Post
                // type argument for parsing.
                serverResponse = (ServerResponse<Post>) GSONHandler.valueOf(is, typeToken);
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The client is closed only after the body stream, once parsing is done.
            client.close();
        }
        return serverResponse;
    }
}
