/*
 * Reads an HTTP response body as a string through the wrapped HandyHttpClient, gunzipping it when
 * Content-Encoding is gzip, and closes that client after each read; getJsonString(uri) fetches
 * first, then reads.
 */
package jp.quatenex.android.common.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HandyJsonClientImpl implements HandyJsonClient {
	public static final String TAG = HandyHttpClientImpl.TAG;
	public static final LogObject LOG = new LogObject(TAG);
	
	HandyHttpClient httpClient;
	
	public HandyJsonClientImpl() {
		httpClient = new HandyHttpClientImpl();
	}
	
	public HandyJsonClientImpl(HandyHttpClient handyHttpClient) {
		httpClient = handyHttpClient;
	}
	
	private static String convertStreamToString(InputStream is) {
	    // The \\A delimiter matches only at the start of input, so next returns the whole stream
	    // as one token; an empty body makes next throw, which the caller wraps in
	    // InvalidResponseException.
	    Scanner s = new Scanner(is).useDelimiter("\\A");
	    return s.next();
	}
	
	@Override
	public String getJsonString(HttpResponse httpResponse) {
		String result;
		HttpEntity entity = httpResponse.getEntity();
		InputStream is = null;
		try {
			// Any failure in this block, including a null entity, comes out as
			// InvalidResponseException.
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(entity.getContent());
                result = convertStreamToString(is);
            } else {
            	result = EntityUtils.toString(entity);
            }
        } catch (Exception e) {
        	throw new InvalidResponseException(e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LOG.warn(e);
				}
			}
	        // Consuming the entity releases its connection; an IOException here is thrown and
	        // skips the client close below.
	        try {
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
				throw new InvalidResponseException("consumeContent error : " + httpResponse, e);
			}
	        
	        httpClient.close();
		}
	    
		return result;
	}

	@Override
	public String getJsonString(String uri) {
		try {
			long startTime = System.currentTimeMillis();
			HttpResponse httpResponse = httpClient.getHttpResponse(uri);
			String result = getJsonString(httpResponse);
			if (AppConfig.isDebug()) {
				LOG.debug(String.format("getJsonString (%d ms, %s) = %s", System.currentTimeMillis() - startTime, uri, result));
			}
			return result;
		} finally {
			// close runs here as well, so the client is also closed when getHttpResponse throws
			// before any body is read.
			httpClient.close();
		}
	}

}
