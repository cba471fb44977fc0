/*
 * Supplies the per-resource parts of a ZipDownloader run: target directory, zip URL, locking,
 * content verification, database completion.
 */
package jp.quatenex.pick.android.camera.resource.service;

import java.io.File;
import java.io.FileNotFoundException;

public interface ZipDownloaderStrategy {

	void lock(boolean locked);
	void checkResult(File destDir) throws FileNotFoundException;
	File getDestinationDir();
	// 완료가 되면 db에 업데이트한다.
	void updateDb();
	String getZipUrl();
}
