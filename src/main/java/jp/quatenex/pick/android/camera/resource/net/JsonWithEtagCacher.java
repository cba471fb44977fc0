/*
 * A URL-keyed store of JSON bodies and their ETags; commitCache moves a scratch entry onto its
 * real URL.
 */
package jp.quatenex.pick.android.camera.resource.net;

public interface JsonWithEtagCacher {

	JsonWithEtag getCache(String url);

	void putCache(String url, JsonWithEtag jsonWithEtag);

	void removeCache(String url);

	void clear();

	void commitCache(String tempUrl, String url, String etag);

}
