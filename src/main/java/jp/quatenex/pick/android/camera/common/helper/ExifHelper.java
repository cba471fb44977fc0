package jp.quatenex.pick.android.camera.common.helper;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.model.ExifInfo;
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

	/**
	 * Reads the EXIF of JPEG bytes (as the camera delivers them). Never null: values the data lacks,
	 * or all of them when it can't be read, keep ExifInfo's defaults.
	 */
	public static ExifInfo getExifInfoFromImageData(byte[] data) {
		ExifInfo info = new ExifInfo();
		if (data == null) {
			return info;
		}
		try {
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(data));
			info.aperture = nonNull(exif.getAttribute(ExifInterface.TAG_APERTURE_VALUE));
			info.dateTime = nonNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
			info.exposureTime = nonNull(exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
			info.flash = exif.getAttributeInt(ExifInterface.TAG_FLASH, ExifInfo.UNDEFINED_VALUE);
			info.focalLength = (float) exif.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, ExifInfo.UNDEFINED_VALUE);
			info.imageLength = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
			info.imageWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
			info.iso = nonNull(exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
			info.make = nonNull(exif.getAttribute(ExifInterface.TAG_MAKE));
			info.model = nonNull(exif.getAttribute(ExifInterface.TAG_MODEL));
			info.whiteBalance = exif.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, ExifInfo.UNDEFINED_VALUE);
			switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				info.setOrientation(90);
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				info.setOrientation(180);
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				info.setOrientation(270);
				break;
			default:
				info.setOrientation(0);
				break;
			}
		} catch (Exception e) {
			LOG.warn(e);
		}
		return info;
	}

	/**
	 * Writes the EXIF of the shot's JPEG bytes (orientation, camera, time and exposure) into the JPEG
	 * file made from them, which lost it; only logged when either can't be read or written.
	 */
	public static void copyExif(byte[] data, String filePath) {
		try {
			ExifInterface shot = new ExifInterface(new ByteArrayInputStream(data));
			ExifInterface exif = new ExifInterface(filePath);
			for (String tag : new String[] {ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
					ExifInterface.TAG_DATETIME, ExifInterface.TAG_APERTURE_VALUE, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_FLASH,
					ExifInterface.TAG_FOCAL_LENGTH, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_WHITE_BALANCE}) {
				if (shot.getAttribute(tag) != null) {
					exif.setAttribute(tag, shot.getAttribute(tag));
				}
			}
			exif.saveAttributes();
		} catch (Exception e) {
			LOG.warn(e);
		}
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
