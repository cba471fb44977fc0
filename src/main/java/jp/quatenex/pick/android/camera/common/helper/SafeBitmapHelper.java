/*
 * Converts the bitmap held in a SafeBitmap to 32-bit form through ImageUtils. It returns either
 * the same SafeBitmap or a new one that wraps the converted bitmap with the same uri.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.graphics.Bitmap;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;

public class SafeBitmapHelper {

	public static final LogObject LOG = new LogObject("njapp");
	
	/**
	 * 32bit 로 안전하게 감싼다.
	 */
	public static SafeBitmap get32bitSafeBitmap(SafeBitmap src) {
		// Returns null for a null wrapper or for a wrapper whose bitmap is null.
		if (src == null) {
			return null;
		}
		
		Bitmap srcBitmap = src.getBitmap();
		
		if (srcBitmap == null) {
			return null;
		}
		
		SafeBitmap return32bitSafe = null;
		Bitmap return32bitBitmap = null;
		try {
			return32bitBitmap = ImageUtils.get32bitBitmap(srcBitmap, false);
			// A new bitmap means the source wrapper is released, so callers must use only the
			// returned object afterwards.
			if (return32bitBitmap != srcBitmap) { // 새로운 객체를 만들었으니 앞선 srcbitmap (recycle 안된 상태)을 release
				src.release();
				if(AppConfig.isDebug()) LOG.info("== get32bitSafeBitmap build new SafeBitmap : " + src.uri);
				
				return32bitSafe = new SafeBitmap(return32bitBitmap, src.uri);
			} else {
				return32bitSafe = src;
			}
		}

		catch (Exception e) {
			LOG.warn(e);
			// When the conversion throws, src is released and null is returned.
			src.release();
		}
		return return32bitSafe;
	}
}
