/*
 * Loads JSON for a URL in two passes. A cached copy, if one exists, goes to the listener first;
 * then the server is asked with that copy's ETag, and any newer body replaces it. A fresh body is
 * parsed from a scratch cache entry and is committed over the real entry only after parsing
 * succeeds. Fields remember the last URL and tag, so repeat calls for the same URL skip the cache
 * and resend the tag, letting an unchanged server answer 304 without the listener being called.
 */
package jp.quatenex.pick.android.camera.resource.net;

import android.os.SystemClock;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;

public class HandyJsonClientWithCacheImpl implements HandyJsonClientWithCache {
	static final int SLOW_NETWORK_EMULATION_TIME = 5000;
	
	static BeanContainer container = BeanContainerImpl.instance();
	static final LogObject LOG = new LogObject("njapp");
	static boolean emulateSlowNetwork = false;
	
	JsonWithEtagCacher cacher;
	String lastUrl;
	boolean needToLoadFromCache = true;
	boolean dataLoaded = false;
	String etag = null;
	String jsonBodyForPostRequest;
	
	public HandyJsonClientWithCacheImpl() { }
	public HandyJsonClientWithCacheImpl(String jsonBodyForPostRequest) { 
		this.jsonBodyForPostRequest = jsonBodyForPostRequest;
	}
	public static void setEmulateSlowNetwork(boolean emulateSlowNetwork) {
		HandyJsonClientWithCacheImpl.emulateSlowNetwork = emulateSlowNetwork;
	}

	@Override
	public void load(String url, OnLoadJsonListener jsonListener) {
		AssertException.assertNotNull(jsonListener);

		// A new URL resets the state, so the cache is read again and no stale tag is sent.
		if (!url.equals(lastUrl)) {
			needToLoadFromCache = true;
			dataLoaded = false;
			etag = null;
		}
		
		cacher = container.getBean(JsonWithEtagCacher.class);
	
		JsonWithEtag jsonWithEtag = null;			
		if (needToLoadFromCache) {
			jsonWithEtag = cacher.getCache(url);
			if (jsonWithEtag != null) {
				try {
					jsonListener.onReadyToParse(jsonWithEtag);
					etag = jsonWithEtag.etag;
					dataLoaded = true;
				} catch(Exception e) {
					// 될수도 robust하게.
					cacher.removeCache(url);
					
					LOG.warn(e);
				} finally {
					jsonWithEtag.cleanUp();
				}
			}
		}
		
		lastUrl = url;
		needToLoadFromCache = false;
		
		HandyJsonClientWithEtagImpl client = new HandyJsonClientWithEtagImpl(jsonBodyForPostRequest);
		String tempUrl = url + "&tempKey=" + Math.random();

		try {
			if (emulateSlowNetwork) SystemClock.sleep(SLOW_NETWORK_EMULATION_TIME);
			// A null result means the server answered 304 for the sent tag; the return still runs
			// the finally block that cleans up the client and the scratch entry.
			jsonWithEtag = client.getJsonWithEtag(url, etag);
	
			// null이면 서버 데이터가 변경되지 않음(304).
			if (jsonWithEtag == null) return;
	
			// The response is copied under tempUrl's key and read back from disk, so the listener
			// parses a file rather than the live stream, and the committed entry stays intact if
			// parsing fails.
			cacher.putCache(tempUrl, jsonWithEtag);
			
			jsonWithEtag = cacher.getCache(tempUrl);
			try {
				jsonListener.onReadyToParse(jsonWithEtag);
			} finally {
				jsonWithEtag.cleanUp();
			}
			etag = jsonWithEtag.etag;
			dataLoaded = true;
			
			// 완전히 성공했을때만 저장. 
			cacher.commitCache(tempUrl, url, etag);
		} catch(Exception e) {
			LOG.warn(e);
			// Failure is reported only when nothing reached the listener; if the cached copy was
			// already shown, the error is just logged.
			if (!dataLoaded) {
				jsonListener.onException(e);
			}
		} finally {
			client.cleanUp();
			cacher.removeCache(tempUrl);
		}
	}

}
