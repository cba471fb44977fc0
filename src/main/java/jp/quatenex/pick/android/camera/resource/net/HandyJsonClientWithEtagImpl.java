/*
 * Performs one conditional HTTP request and returns the body as a character reader together with
 * the response's ETag. A POST strategy is chosen when a JSON body was supplied, otherwise GET, and
 * either one sends the known tag as If-None-Match. The returned reader stays tied to the open
 * network stream, so callers read it first and call cleanUp afterwards. cleanUp closes the stream,
 * consumes the entity and closes the client, so one instance serves one request.
 */
package jp.quatenex.pick.android.camera.resource.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class HandyJsonClientWithEtagImpl implements HandyJsonClientWithEtag {
	private static final String ETAG = "ETag";
	
	static final LogObject LOG = new LogObject("njapp");

	HandyHttpClientImpl httpClient = new HandyHttpClientImpl();
	/**
	 * These are kept in fields so cleanUp can release them after the caller has read the body.
	 */
	HttpEntity httpEntity;
	InputStream inputStream = null;
	String jsonBodyForPostRequest = null;
	
	public HandyJsonClientWithEtagImpl() { }
	public HandyJsonClientWithEtagImpl(String jsonBodyForPostRequest) {
		this.jsonBodyForPostRequest = jsonBodyForPostRequest;
	}
	
	@Override
	public JsonWithEtag getJsonWithEtag(String url, String etag)
	{
		HandyProfiler profiler = new HandyProfiler(LOG);
		if (AppConfig.isDebug()) LOG.debug("getJsonWithEtag " + url);
		if (jsonBodyForPostRequest != null) {
			httpClient.setHttpReqeustStategy(new HttpPostRequestStrategyWithEtag(jsonBodyForPostRequest, etag));
		} else {
			httpClient.setHttpReqeustStategy(new HttpGetRequestStrategyWithEtag(etag));
		}
		JsonWithEtag res = new JsonWithEtag();
		try {
			HttpResponse httpResponse = httpClient.getHttpResponse(url);
			httpEntity = httpResponse.getEntity();
			res.etag = getEtag(httpResponse);
			Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
			
			// A gzip-encoded body is unzipped while it is read; any other encoding is read as is.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				inputStream = new GZIPInputStream(httpEntity.getContent());
			} else {
				inputStream = httpEntity.getContent();
			}

			res.reader = new InputStreamReader(inputStream);
		} catch (IOException e) {
			LOG.warn(e);
			// I/O failures are logged and rethrown wrapped in InvalidResponseException.
			throw new InvalidResponseException(e);
		} catch (InvalidStatusCodeException e) {
			// A 304 Not Modified reply means the caller's tag is current, so null is returned
			// instead of an error; other status codes are logged and rethrown.
			if (e.actualCode == 304) return null;
			LOG.warn(e);
			throw e;
		} finally 
		{
			if (AppConfig.isDebug()) profiler.tockWithDebug(String.format("getJsonWithEtag (%s) = %s", url, res.etag));
		}
		return res;
	}

	/**
	 * Close network resources.
	 */
	public void cleanUp() {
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

	/**
	 * Get Etag from HTTP Header.
	 * 
	 * @param httpResponse
	 * @return String etag
	 */
	private String getEtag(HttpResponse httpResponse) {
		final Header etagHeader = httpResponse.getFirstHeader(ETAG);
		return etagHeader == null ? null : etagHeader.getValue();
	}
	
}
