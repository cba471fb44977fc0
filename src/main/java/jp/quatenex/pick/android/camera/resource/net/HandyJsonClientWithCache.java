package jp.quatenex.pick.android.camera.resource.net;

public interface HandyJsonClientWithCache {
	/**
	 * onReadyToParse may run twice in one load, first with cached data and then with fresh data.
	 * It must rebuild its state each time.
	 */
	public interface OnLoadJsonListener {
		void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception;
		void onException(Exception e);
	}
	/**
	 * Etag 처리된 HTTP server에서 Json 데이터를 읽어들인다.
	 * 캐시에 저장하고 캐시된 데이터가 있으면 메모리로 로딩해서 먼저 보여주고
	 * 새로받은 데이터가 있으면 그걸로 교체한다.
	 * 
	 * @param url
	 * @param jsonListener
	 */
	void load(String url, OnLoadJsonListener jsonListener);

}
