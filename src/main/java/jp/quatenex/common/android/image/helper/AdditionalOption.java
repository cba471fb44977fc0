package jp.quatenex.common.android.image.helper;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * 보충 설정 인터페이스
 * 
 */
public interface AdditionalOption {
	
	/**
	 * 실제 이미지 다운로드가 실행되기 전에 호출된다.
	 * 
	 * @param request
	 */
	void onPreRequest(HttpUriRequest request);
	
	/**
	 * 빈 객체
	 */
	AdditionalOption EMPTY = new AdditionalOption() {
		
		// Every callback is a no-op, so this can stand in wherever an option is required and
		// nothing extra should be applied to the request.
		@Override
		public void onPreRequest(HttpUriRequest request) {
			//nop
		}
	};

}
