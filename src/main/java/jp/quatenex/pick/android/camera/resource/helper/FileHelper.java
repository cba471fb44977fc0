package jp.quatenex.pick.android.camera.resource.helper;

import java.io.File;

public class FileHelper {

	/** Deletes a file or a folder with everything in it; a missing file is no error. */
	public static void deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// listFiles gives null for a plain file, so the recursion ends there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}
}
