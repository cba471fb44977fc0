/*
 * Uploads one bitmap as multipart form data to the server returned by getObsServer and returns a
 * Media record holding the oid the server sends back in the x-obs-oid header, plus the bitmap's
 * size. The constructor serializes a fresh ObsImageWrite to JSON and builds the
 * MultipartFormdataRequestStrategy that holds the body; exec attaches the upload listener,
 * prepares the request, sends it and reads the header. Only a 201 Created response passes the
 * client's response check.
 */
package jp.quatenex.pick.android.helper.image;

import android.graphics.Bitmap;
import android.text.TextUtils;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.api.ObsAPI;
import jp.quatenex.pick.android.api.helper.CookieStoreChecker;
import jp.quatenex.pick.android.api.helper.MultipartFormdataRequestStrategy;
import jp.quatenex.pick.android.api.helper.PickBaseApi;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.model.domain.obs.ObsImageWrite;
import jp.quatenex.pick.android.model.domain.post.Media;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.util.HashUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

public class ObsImageUploadHelper {
    private final String sid;
    private final MultipartFormdataRequestStrategy multipartFormdataRequestStrategy;

    private static final String HEADER_OBS_OID = "x-obs-oid";
    /**
     * Null until exec has prepared the request; getHttpUriRequest exposes it afterwards.
     */
    private HttpUriRequest httpUriRequest;

    public ObsImageUploadHelper(String sid, Bitmap bitmap, MultipartFormdataRequestStrategy.Type photoType) {
        this.sid = sid;
        ObsImageWrite obsImageWrite = new ObsImageWrite();
        String dataString = GSONHandler.valueOf(obsImageWrite);
        multipartFormdataRequestStrategy = new MultipartFormdataRequestStrategy(dataString, bitmap, photoType);
    }

    public long size() {
        return multipartFormdataRequestStrategy.size();
    }

    public HttpUriRequest getHttpUriRequest() {
        return httpUriRequest;
    }

    /**
     * Uses a generated oid and no upload listener.
     */
    public Media exec() {
        return exec(null, null);
    }

    /**
     * A blank oid is replaced by HashUtil.generateOID(sid), but only when a user hash exists; an
     * empty user hash or generated oid returns null without any request. Null is also returned
     * when the response has no x-obs-oid header.
     */
    public Media exec(String oid, final MultipartFormdataRequestStrategy.UploadListener listener) {
        Media media = null;
        HandyHttpClient client = new HandyHttpClientImpl() {
            @Override
            protected void checkHttpResponse(HttpResponse httpResponse) {
                InvalidResponseException.checkNotNull(httpResponse);

                final StatusLine statusLine = httpResponse.getStatusLine();
                InvalidResponseException.checkNotNull(statusLine);

                final int statusCode = statusLine.getStatusCode();
                // Any status other than 201 Created fails InvalidStatusCodeException.checkEquals.
                InvalidStatusCodeException.checkEquals(HttpStatus.SC_CREATED, statusCode);
            }
        };
        CookieStoreChecker.setValidCookieOrUnauthorizedExceptionForOBS(client);

        if (StringUtils.isBlank(oid)) {
            String userHash = UserProfileHelper.getUserHash();
            if (TextUtils.isEmpty(userHash)) {
                return media;
            }
            oid = HashUtil.generateOID(sid);
            if (TextUtils.isEmpty(oid)) {
                return media;
            }
        }
        String path = ObsAPI.getPath(sid, oid);
        String url = PickBaseApi.serverType.getObsServer() + path;
        multipartFormdataRequestStrategy.setUploadListener(listener);
        // Stored before sending, so getHttpUriRequest returns the request while getHttpResponse is
        // still blocking.
        httpUriRequest = multipartFormdataRequestStrategy.prepareHttpUriRequest(url);
        client.setHttpReqeustStategy(multipartFormdataRequestStrategy);

        HttpResponse httpResponse = client.getHttpResponse(url);
        // Only the response headers are read after this, not the body.
        client.close();
        String responseOid = this.getObsOid(httpResponse);
        if (!StringUtils.isBlank(responseOid)) {
            media = new Media();
            media.oid = responseOid;
            media.width = multipartFormdataRequestStrategy.getBitmapWidth();
            media.height = multipartFormdataRequestStrategy.getBitmapHeight();
        }
        return media;
    }

    /**
     * Matches the header name case-insensitively and returns the first match's value; null for a
     * null response, no headers or no match.
     */
    private String getObsOid(HttpResponse response) {
        String curHeaderKey;
        String obsOid = null;

        if (null != response) {
            Header[] allHeaders = response.getAllHeaders();

            if ((null == allHeaders) || (0 == allHeaders.length)) {
                return obsOid;
            }

            Header valueHeader = null;
            for (Header header : allHeaders) {
                curHeaderKey = header.getName();
                if (HEADER_OBS_OID.equalsIgnoreCase(curHeaderKey)) {
                    valueHeader = header;
                    break;
                }
            }

            if (null != valueHeader) {
                obsOid = valueHeader.getValue();
            }
        }

        return obsOid;
    }
}
