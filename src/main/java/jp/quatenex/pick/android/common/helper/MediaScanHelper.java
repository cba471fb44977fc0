/*
 * Asks the system media scanner to index one file. scan stores the file name and connects. The
 * connection callback scans the stored name, and the completion callback disconnects. Only one
 * file name is held, so calling scan again before the connection callback fires replaces the
 * earlier name.
 */
package jp.quatenex.pick.android.common.helper;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import jp.quatenex.android.commons.lang.StringUtils;

public class MediaScanHelper implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection mMs;
	private Context mContext;
	private String mFileName;
	
	public MediaScanHelper(Context context) {
		mContext = context;
		mMs = new MediaScannerConnection(mContext, this);
	}
	
	/**
	 * A blank name returns before connecting, so no callbacks follow.
	 */
	public void scan(String fileName) {

		if (StringUtils.isBlank(fileName)) {
			return ;
		}
		
		mFileName = fileName;
		mMs.connect();
	}
	
	@Override
	public void onMediaScannerConnected() {
		mMs.scanFile(mFileName, null);
	}

	/**
	 * The connection is closed first, whatever the result.
	 */
	@Override
	public void onScanCompleted(String path, Uri uri) {
		mMs.disconnect();
		
		if (uri == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// scan 결과가 없으면 (KitKat 미만에서) 외부 저장소 전체의 재스캔을 요청합니다.
			mContext.sendBroadcast(new Intent(
		            Intent.ACTION_MEDIA_MOUNTED,
		            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
		}
	}

}
