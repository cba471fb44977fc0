/*
 * Subclass of PreloadService that adds no members of its own.
 */
package jp.quatenex.pick.android.camera.common.service;

public class PreloadDecoSubService extends PreloadService {
}
