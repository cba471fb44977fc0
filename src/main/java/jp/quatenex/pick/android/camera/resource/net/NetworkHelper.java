/*
 * Releases an HTTP exchange in order: it closes the input stream, consumes any remaining entity
 * content, then closes the client. I/O errors in the first two steps are only logged, so the
 * client is still closed.
 */
package jp.quatenex.pick.android.camera.resource.net;

import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.lang.LogObject;

import org.apache.http.HttpEntity;

public class NetworkHelper {
	static final LogObject LOG = new LogObject("njapp");

	/**
	 * Close network resources.
	 */
	public static void cleanUp(InputStream inputStream, HttpEntity httpEntity, HandyHttpClientImpl httpClient) {
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		if (httpEntity != null) {
			try {
				httpEntity.consumeContent();
			} catch (IOException e) {
				LOG.warn(e);
			}
		}
		httpClient.close();
	}

	
}
