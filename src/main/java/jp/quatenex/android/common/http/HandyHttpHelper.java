package jp.quatenex.android.common.http;

import org.apache.http.client.methods.HttpUriRequest;

public class HandyHttpHelper {
	
	// gzip 압축 응답을 요청하는 헤더 추가
	static void addGzipHeader(HttpUriRequest httpRequest) {
		httpRequest.setHeader("Accept-Encoding", "gzip");
	}
	
}
