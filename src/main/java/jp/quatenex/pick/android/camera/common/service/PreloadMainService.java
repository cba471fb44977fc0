/*
 * Adds nothing to PreloadService; a separate class that helpers bind to by class.
 */
package jp.quatenex.pick.android.camera.common.service;

public class PreloadMainService extends PreloadService {
}
