/*
 * Runs one HTTP request per call and turns the JSON reply into a value of type T. execute asks the
 * subclass for the URL and request strategy, builds a client through getHttpClient, unwraps gzip
 * bodies, parses with handleJson, hands the result to the optional listener and returns it.
 * executeFinally then releases the stream, entity and client, on success or failure. The server
 * choice lives in the static serverType, which all instances share, while path, cookie need and
 * parser options belong to each instance and must be set before execute.
 */
package jp.quatenex.pick.android.api.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.api.ServerType;
import jp.quatenex.pick.android.api.request.RequestParam;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.exception.NotModifiedException;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public abstract class PickBaseApi<T> {
	public static final LogObject LOG = new LogObject("HandyHttpClient");
	/**
	 * Shared by the whole process: PutApi.getUrl reads it on every call, so changing it redirects
	 * all later requests.
	 */
	public static ServerType serverType = ServerType.ALPHA;
	public static void setServerType(ServerType serverType) {
		PickBaseApi.serverType = serverType;
	}

	protected String path;
	protected String pathArg;
	protected boolean needCookie = false;
	protected GSONHandler.BuilderOptions builderOptions;
	public static interface Listener<T> {
		void onPostExecute(T result);
	}
	protected Listener<T> listener;

	protected PickBaseApi() {}

	public void setListener(Listener<T> listener) {
		this.listener = listener;
	}
	public void setBuilderOptions(GSONHandler.BuilderOptions builderOptions) {
		this.builderOptions = builderOptions;
	}
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * Reads pathArg, so setPathArg must be called first; a later setPathArg does not rebuild path.
	 * It also overwrites any earlier setPath or setNeedCookie.
	 */
	public void setApiListType(ListType apiType) {
		this.path = apiType.getPath(pathArg);
		this.needCookie = apiType.needCookie();
	}
	public void setNeedCookie(boolean needCookie) {
		this.needCookie = needCookie;
	}
	public void setPathArg(String pathArg) {
		this.pathArg = pathArg;
	}


	/**
	 * IOException from the network or gzip setup is rethrown as the unchecked
	 * InvalidResponseException, and exceptions from the client's status check pass through
	 * unchanged. The listener runs on the calling thread before the value is returned.
	 */
	public T execute(RequestParam requestParam, TypeToken<?> typeToken) {
		final boolean debug = AppConfig.isDebug();
		long startExecution, startParsing, endParsing;
		HandyHttpClient httpClient = null;
		InputStream ins = null;

		startExecution = System.currentTimeMillis();
		T object = null;
		HttpResponse response = null;
		HttpEntity entity = null;
		try {
			String reqUrl = getUrl(requestParam);

			httpClient = getHttpClient(requestParam);
			response = httpClient.getHttpResponse(reqUrl);
			entity = response.getEntity();

			checkNotModifiedResponse(reqUrl, response);

			Header contentEncoding = response.getFirstHeader("Content-Encoding");
			// The match ignores case, so "GZIP" also triggers decompression; any other or missing
			// encoding reads the raw entity stream.
			if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				ins = new GZIPInputStream(entity.getContent());
			} else {
				ins = entity.getContent();
			}
			startParsing = System.currentTimeMillis();
			object = handleJson(ins, typeToken, debug);
			endParsing = System.currentTimeMillis();
			if (listener != null) {
				listener.onPostExecute(object);
			}
			LOG.debug(String.format(Locale.US, "Gson parse (%d ms, %s)", endParsing - startParsing, typeToken));
		} catch (IOException e) {
			throw new InvalidResponseException(e);
		} finally {
			executeFinally(startExecution, ins, httpClient, response, entity, typeToken);
		}

		return object;
	}

	private void executeFinally(long startExecution, InputStream ins, HandyHttpClient httpClient, HttpResponse response,
			HttpEntity entity, TypeToken<?> typeToken) {
		// A failure to close the stream is only logged, but a consumeContent failure is thrown;
		// the outer finally still closes the client and logs the total time in both cases.
		try {
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					LOG.warn(e);
				}
			}
			if (entity != null) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					throw new InvalidResponseException("consumeContent error : " + response, e);
				}
			}
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
			long endExecution = System.currentTimeMillis();
			LOG.debug(String.format(Locale.US, "Gson execute (%d ms, %s)", endExecution - startExecution, typeToken));
		}
	}


	private HandyHttpClient getHttpClient(RequestParam requestParam) {
		HandyHttpClient httpClient = getHttpClient();
		httpClient.setHttpReqeustStategy(getHttpRequestStrategy(requestParam));
		// The request strategy is set before the cookie state is checked against needCookie.
		CookieStoreChecker.setValidCookieOrUnauthorizedException(httpClient, needCookie);
		return httpClient;
	}


	/**
	 * Overridable factory whose client accepts only status 200. A 304 becomes NotModifiedException
	 * when isResponseNotModifiedPossible is true; otherwise it fails the 200 check like any other
	 * status.
	 */
	protected HandyHttpClient getHttpClient() {
		return new HandyHttpClientImpl() {
			@Override
			protected void checkHttpResponse(HttpResponse httpResponse) {
				InvalidResponseException.checkNotNull(httpResponse);
				InvalidResponseException.checkNotNull(httpResponse.getStatusLine());
				final int statusCode = httpResponse.getStatusLine().getStatusCode();

				handleNotModifiedResponseSeparately(statusCode);

				InvalidStatusCodeException.checkEquals(HttpStatus.SC_OK, statusCode);
			}

			private void handleNotModifiedResponseSeparately(final int statusCode) {

				if (isResponseNotModifiedPossible() && statusCode == HttpStatus.SC_NOT_MODIFIED) {
					throw new NotModifiedException("not modified");
				}
			}
		};
	}

	/**
	 * False by default, so a 304 reply counts as an invalid status unless a subclass overrides
	 * this.
	 */
	protected boolean isResponseNotModifiedPossible() {
		return false;
	}

	protected void checkNotModifiedResponse(String url, HttpResponse response) {

	}

	private static String convertStreamToString(java.io.InputStream is) {
		// The \A delimiter matches only at the start of input, so next() returns the whole stream
		// as one token; on an empty stream it throws NoSuchElementException.
		return new Scanner(is).useDelimiter("\\A").next();
	}

	public abstract String getUrl(RequestParam requestParam);
	public abstract HandyHttpClient.HttpRequestStrategy getHttpRequestStrategy(RequestParam requestParam);
	/**
	 * Returns null when either argument is null. In debug mode the body is read fully into a
	 * string so it can be logged, then parsed from that string; otherwise it is parsed straight
	 * from the stream. The cast to T is unchecked.
	 */
	protected T handleJson(InputStream ins, TypeToken<?> typeToken, boolean debug) {
		T object = null;

		if (ins != null && typeToken != null) {
			if (debug) {
				String jsonResult = convertStreamToString(ins);
				LOG.debug("jsonResult: " + jsonResult);
				object = (T) GSONHandler.valueOf(jsonResult, typeToken, builderOptions);
			} else {
				object = (T) GSONHandler.valueOf(ins, typeToken, builderOptions);
			}
		}
		return object;
	}
}
