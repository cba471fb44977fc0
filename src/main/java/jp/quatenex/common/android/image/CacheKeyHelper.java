package jp.quatenex.common.android.image;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * URL의 파일 부분만 가져와서 캐쉬 키로 사용한다.
 * URL 형식이 아니면 전체 문자열로 키를 만든다.
 */
public class CacheKeyHelper {
	
	public static int getCacheKeyFromUrl(String getUrl) {
		try {
			URL url = new URL(getUrl);
			String file = url.getFile();
			// Only the path and query are hashed, so the same file on different hosts shares a
			// key.
			return file.hashCode();
		}
		catch (MalformedURLException e) {
			// Strings that are not URLs hash as a whole; a null string throws here.
			return getUrl.hashCode();
		}
	}

}
