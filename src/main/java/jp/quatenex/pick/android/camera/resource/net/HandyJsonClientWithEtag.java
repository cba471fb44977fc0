package jp.quatenex.pick.android.camera.resource.net;

public interface HandyJsonClientWithEtag {

	/**
	 * Etag방식으로 HTTP 서버에서 특정 URL의 JSON포멧의 Reader를 리턴한다.
	 * 모든 IO 로직을 외부에서 처리하고 있기 때문으로 자신이 사용한 자원을 정리도 새주어야함.
	 * finally call cleanUp() at the end of the process!
	 * 
	 * @param url
	 * @param etag
	 * @return JsonWithEtag instance
	 */
	JsonWithEtag getJsonWithEtag(String url, String etag);

}
