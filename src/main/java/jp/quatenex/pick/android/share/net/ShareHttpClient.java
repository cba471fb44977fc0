/*
 * Uploads a JSON string and a bitmap to the share server in one multipart/form-data POST and turns
 * the server's JSON reply into a ShareResponseInfo. The constructor sets the target URL and user
 * agent, then builds an HTTP/1.1 client and a POST with 20-second timeouts. Callers pass the JSON,
 * bitmap and JPEG quality through the setters before calling execute. execute builds the whole
 * body in memory with getShareEntity, sends it, reads the reply with convertStreamToString and
 * hands it to JSONUtils.parseJsonData. Every execute that sends a request ends by shutting the
 * connection manager down.
 */
package jp.quatenex.pick.android.share.net;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.net.HttpClientHelper;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.share.model.ShareResponseInfo;
import jp.quatenex.pick.android.share.util.JSONUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class ShareHttpClient {
	private static final LogObject LOG = new LogObject("njapp");
	public static final boolean USE_SECURE_UPLOAD = true;
	
	private static final String PARAM_JSON_DATA = "json-data";
    private static final String PARAM_IMAGE_DATA = "image-data";
    
    /**
     * The boundary is the class-load time in milliseconds, so every instance and request in the
     * process shares it. It appears in the Content-Type header, in each part delimiter and as the
     * image filename.
     */
    private static final String MULTIPART_BOUNDARY =  String.valueOf(System.currentTimeMillis());
    private static final String CRLR = "\r\n";
    private static final String DOUBLE_HYPHEN = "--";
    /**
     * The closing delimiter "\r\n--" + boundary + "--\r\n" is written after the image bytes. Its
     * leading CRLF ends the image part before the final boundary.
     */
    private static final byte[] POST_FACE = new StringBuilder(64)
    											.append(CRLR)
    											.append(DOUBLE_HYPHEN)
    											.append(MULTIPART_BOUNDARY)
    											.append(DOUBLE_HYPHEN)
    											.append(CRLR).toString().getBytes();
    
    private static final int BUFFER_SIZE = 128 * 1024;
    private static final int DEFAULT_SOCKET_TIMEOUT = 20000;
    private static final int DEFAULT_CONNECTION_TIMEOUT = 20000;
    
    private DefaultHttpClient httpClient;
    private HttpPost httpPost;
    private String serverUrl;
    private String userAgent;
    private String jsonStr;
    private Bitmap bitmap;
    /**
     * Passed to Bitmap.compress as the JPEG quality, which Android expects in 0 to 100. It stays 0
     * unless setShareImageQuality is called.
     */
    private int shareImageQuality;
    
    private ClientConnectionManager connectionManager;
    
    private static final String UPLOAD_URL = "/share/secure/upload";
    
    public ShareHttpClient(final String uAgent) {
    	// serverUrl and userAgent must be assigned before initClient runs, because it reads both
    	// to build the POST.
    	serverUrl = ServerTypeHelper.getServerType().getServer() + UPLOAD_URL;
    	userAgent = uAgent;
        initClient();
    }
    
    public void setJson(String json) {
    	jsonStr = json;
    }
    
    public void setBitmap(Bitmap bitmap) {
    	this.bitmap = bitmap;
    }
    
    public void setShareImageQuality(int shareImageQuality) {
    	this.shareImageQuality = shareImageQuality;
    }
    
    /**
     * Both timeouts are in milliseconds. The single HttpPost and its fixed headers are created
     * here once and reused by execute.
     */
    private void initClient() {
        HttpParams params = new BasicHttpParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);
        connectionManager = HttpClientHelper.newMultiClientConnectionManager(params);
        httpClient = new DefaultHttpClient(connectionManager, params);
        httpPost = new HttpPost(serverUrl);
        httpPost.setHeader(HTTP.USER_AGENT, userAgent);
        httpPost.setHeader("Accept-Charset", HTTP.UTF_8);
        httpPost.setHeader("ENCTYPE", "multipart/form-data");
    }
    
    public ShareResponseInfo execute() {
    	ShareResponseInfo sInfo = null;
    	
    	// If either the JSON or the bitmap is missing, no request is made and a default
    	// ShareResponseInfo is returned.
    	if (jsonStr != null && bitmap != null) {
	    	// With boundary B the header reads "multipart/form-data; boundary=B", which must match
	    	// the delimiters written by getShareEntity and POST_FACE.
	    	String contentType = String.format(Locale.US, "multipart/form-data; boundary=%s", MULTIPART_BOUNDARY);
	        httpPost.addHeader(HTTP.CONTENT_TYPE, contentType);
	        
	    	HttpEntity entity = getShareEntity();
	        httpPost.setEntity(entity);
	        HttpResponse response = null;
	        try {
	        	response = httpClient.execute(httpPost);
	            // The status code is only logged. The body is parsed whatever the code is.
	            int status = response.getStatusLine().getStatusCode();
	            LOG.debug("HttpResponse status : " + status);
	            
	            HttpEntity enti = response.getEntity();
	            InputStream is = enti.getContent();
	            
	            String result = convertStreamToString(is);
	            LOG.debug("HttpResponse response : " + result);
	            
	            sInfo =  JSONUtils.parseJsonData(result);
	        } catch (ClientProtocolException e) {
	            LOG.warn("HttpResponse status : ClientProtocalException");
	            sInfo = new ShareResponseInfo();
	        } catch (IOException e) {
	            LOG.warn("HttpResponse status : " + e.getClass() + " : " + e.getMessage());
	            sInfo = new ShareResponseInfo();
	            // Network and read failures are marked with result ServerResultCode.NETWORK_ERROR,
	            // while a protocol error keeps the default result.
	            sInfo.setResult(ServerResultCode.NETWORK_ERROR);
	        } finally {
	            // This runs after success, after both caught failures and after any runtime
	            // exception from parsing. A new ShareHttpClient is therefore needed for another
	            // upload.
	            shutDownConnection();
	        }
    	} else {
    		sInfo = new ShareResponseInfo();
    	}
        return sInfo;
    }
    
    /**
     * Reads to end of stream and appends "\n" after every line, so a non-empty reply always ends
     * with a newline. On a read error it returns the text read so far. The stream is closed in
     * every case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            LOG.warn(e.getMessage(), e.getCause());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LOG.warn(e.getMessage(), e.getCause());
            }
        }
        return sb.toString();
    }
    
    /**
     * The body layout is: the boundary, the json-data part with the JSON text, the boundary, the
     * image-data part headers, the JPEG bytes, then POST_FACE. It is built fully in memory. On any
     * exception, whatever was already written is returned as the entity.
     */
    private HttpEntity getShareEntity() {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 128);
        try {
        	final byte[] preFace = new StringBuilder(300)
									.append(DOUBLE_HYPHEN)
									.append(MULTIPART_BOUNDARY)
									.append(CRLR)
									.append("Content-Disposition: form-data; name=\"")
									.append(PARAM_JSON_DATA)
									.append("\"")
									.append(CRLR)
									.append(CRLR)
									.append(jsonStr)
									.append(CRLR)
									.append(DOUBLE_HYPHEN)
									.append(MULTIPART_BOUNDARY)
									.append(CRLR)
									.append("Content-Disposition: form-data; name=\"")
									.append(PARAM_IMAGE_DATA)
									.append("\"; filename=\"")
									.append(MULTIPART_BOUNDARY)
									.append(".jpg")
									.append('"')
									.append(CRLR)
									.append("Content-Type: image/png")
									.append(CRLR)
									.append(CRLR).toString().getBytes();
            baos.write(preFace);
			if (AppConfig.isDebug()) {
				LOG.debug("=== ShareHttpClient.getShareEntity with quality : " + shareImageQuality);
			}
            // The bitmap is compressed straight into the buffer, right after the image part's
            // blank header line.
            bitmap.compress(Bitmap.CompressFormat.JPEG, shareImageQuality, baos);
            baos.write(POST_FACE);
        } catch (Exception e) {
            LOG.debug("getShareEntity Exception:" + e.getMessage());
        }
        return new ByteArrayEntity(baos.toByteArray());
    }
    
    /**
     * Shuts down the connection manager shared with httpClient. execute calls this from its
     * finally block.
     */
    public void shutDownConnection() {
        if (connectionManager != null) {
            connectionManager.shutdown();
        }
    }
}
