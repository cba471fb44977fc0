package jp.quatenex.pick.android.camera.resource.helper;

import java.io.File;

import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.pick.android.camera.common.model.ResourceType;

/**
 * Where downloaded sections are unpacked: one folder per section under the resource type's
 * folder, e.g. "<external files>/section/12". Stamp paths are "<sectionId>/<file>".
 */
public class ZipSectionHelper {

	public static String getBaseSectionDir(ResourceType resourceType) {
		File extDir = PlatformUtils.getExternalFilesDir();
		return extDir.getAbsolutePath() + "/" + resourceType.sectionDir;
	}

	/**
	 * Without a resource type, stamp folders are meant.
	 */
	public static String getBaseSectionDir() {
		return getBaseSectionDir(ResourceType.STAMP);
	}

	public static File getSectionDir(long sectionId, ResourceType resourceType) {
		return new File(getBaseSectionDir(resourceType) + "/" + sectionId);
	}

	public static File getSectionDir(long sectionId) {
		return getSectionDir(sectionId, ResourceType.STAMP);
	}

	/** The file of a section sub path ("<sectionId>/<file>") under the base folder. */
	public static String getFilePathFromUrl(String baseDir, String subPath) {
		// subPath already holds the section folder, so baseDir must be the type's base folder and
		// not a section folder.
		return baseDir + "/" + subPath;
	}

	/** Whether the file of a section sub path exists in one section's folder. */
	public static boolean exists(File sectionDir, String subPath) {
		// Drops the "<sectionId>/" prefix, so "12/a.png" checks "a.png" in sectionDir. A sub path
		// without '/' is used whole, since indexOf gives -1.
		String fileName = subPath.substring(subPath.indexOf('/') + 1);
		return new File(sectionDir, fileName).exists();
	}
}
