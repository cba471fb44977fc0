/*
 * Shared name parts for temporary camera image files.
 */
package jp.quatenex.pick.android.camera;

public class CameraImageConst {

    public static final String TEMP_EXTERNAL_SUFFIX = "_external";

    public static final String TEMP_COMBINED_PHOTO_FILENAME = "tmp_combined_photo";

}
