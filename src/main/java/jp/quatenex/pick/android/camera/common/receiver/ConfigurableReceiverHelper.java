/*
 * Holds a process-wide package base name, which SettingsChangedReceiver prefixes to its broadcast
 * actions; it starts as LINE_CAMERA_PACKAGE_BASE_NAME, and isLineCameraPackageBaseName reports
 * whether it still equals that value.
 */
package jp.quatenex.pick.android.camera.common.receiver;

public class ConfigurableReceiverHelper {
    
    public static final String LINE_CAMERA_PACKAGE_BASE_NAME = "jp.quatenex.linecamera.android";

    static String packageBaseName = LINE_CAMERA_PACKAGE_BASE_NAME;
    
    public static void setPacakgeBaseName(String packageBaseName) {
        ConfigurableReceiverHelper.packageBaseName = packageBaseName;
    }
    
    public static String getPackageBaseName() {
        return packageBaseName;
    }
    
    public static boolean isLineCameraPackageBaseName() {
        return LINE_CAMERA_PACKAGE_BASE_NAME.equals(packageBaseName);
    }
    
    
}
