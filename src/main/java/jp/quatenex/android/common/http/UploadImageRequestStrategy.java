/*
 * Builds a POST whose body is a single multipart/form-data part, field Filedata with file
 * attached_file.jpg, holding the bitmap as JPEG. The whole body is assembled in memory on each
 * getHttpUriRequest call.
 */
package jp.quatenex.android.common.http;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import jp.quatenex.android.commons.lang.LogObject;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class UploadImageRequestStrategy implements HandyHttpClient.HttpRequestStrategy {
    public static final LogObject LOG = new LogObject("HandyHttpClient");
    private static final int DEFAULT_COMPRESSION_RATE = 90;
    private static final String CRLR = "\r\n";
    private static final String DOUBLE_HYPHEN = "--";
    /**
     * Boundary token named in the Content-Type header; each part line puts two hyphens before it,
     * giving ------, and the closing line adds two more after it.
     */
    private static final String MULTIPART_BOUNDARY = "----";

    private Bitmap bitmap;
    /**
     * JPEG quality passed to Bitmap.compress on its 0 to 100 scale; it stays 90 unless
     * setCompressionRate changes it before the request is built.
     */
    int compressionRate = DEFAULT_COMPRESSION_RATE;

	public UploadImageRequestStrategy(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
	
	@Override
	public HttpUriRequest getHttpUriRequest(String uri) {
		HttpEntityEnclosingRequestBase httpRequest = new HttpPost(uri);
		httpRequest.addHeader("Content-Type",String.format("multipart/form-data; boundary=%s", MULTIPART_BOUNDARY));
		httpRequest.setEntity(getHttpEntity());
		return httpRequest;
	}

	public void setCompressionRate(int compressionRate) {
		this.compressionRate = compressionRate;
	}
	
	/**
	 * Any exception while building the body, such as a null bitmap, is rethrown as
	 * IllegalArgumentException.
	 */
	private HttpEntity getHttpEntity() {
		try {
			return getHttpEntityWithException();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private HttpEntity getHttpEntityWithException() throws Exception {
		StringBuilder sbHeaderData = new StringBuilder();
		sbHeaderData.append(DOUBLE_HYPHEN).append(MULTIPART_BOUNDARY).append(CRLR);
		sbHeaderData.append("Content-Disposition: form-data; name=\"Filedata\"; filename=\"attached_file.jpg\"").append(CRLR);
		sbHeaderData.append("Content-Type: image/jpeg").append(CRLR);
		sbHeaderData.append(CRLR);

		StringBuilder sbTailData = new StringBuilder();
        sbTailData.append(CRLR);
        sbTailData.append(DOUBLE_HYPHEN).append(MULTIPART_BOUNDARY).append(DOUBLE_HYPHEN).append(CRLR);
		
		ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
		
		try {
			// The order forms the body: part headers and a blank line, then the JPEG bytes, then
			// CRLF and the closing boundary.
			os.write(sbHeaderData.toString().getBytes());
			bitmap.compress(Bitmap.CompressFormat.JPEG, compressionRate, os);
            os.write(sbTailData.toString().getBytes());
		} catch (IOException e) {
			LOG.warn(e);
		}
		
		return new ByteArrayEntity(os.toByteArray());
	}
}
