/*
 * Turns a failed existence check of an unpacked file into a FileNotFoundException naming the
 * checked path.
 */
package jp.quatenex.pick.android.camera.resource.helper;

import java.io.FileNotFoundException;

/**
 * Checks of an unpacked download.
 */
public class ZipDownloaderHelper {

	public static void raiseExceptionIfNotExists(boolean exists, String path) throws FileNotFoundException {
		if (!exists) {
			throw new FileNotFoundException(path);
		}
	}
}
