package jp.quatenex.pick.android.camera.common.helper;

import android.media.ExifInterface;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;

import junit.framework.Assert;

/**
 * Exif 데이터를 읽는 로직을 구현하는 helper class
 */
public class ExifHelper {
	
	private static final LogObject LOG = new LogObject("ExifHelper");
	
	/**
	 * 이미지 파일 경로를 받아 GPS 정보를 획득하는 메서드
	 */
	public static ExifLocation getExifLocationFromFile(String filePath) {
		// A null path throws an AssertionFailedError rather than returning null.
		Assert.assertNotNull(filePath);
		
		ExifInterface exif = null;
		ExifLocation location = null;
		try {
			// Returns null when the file cannot be read or ExifLocation fails; the error is only
			// logged.
			exif = new ExifInterface(filePath);
			location = new ExifLocation(exif);
		} catch (Exception e) {
			LOG.warn(e);
		}
		
		return location;
	}
}
