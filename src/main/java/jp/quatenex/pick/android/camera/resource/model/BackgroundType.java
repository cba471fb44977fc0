/*
 * Lists three background options: none, gray and black.
 */
package jp.quatenex.pick.android.camera.resource.model;

public enum BackgroundType {
	NONE,
	GRAY,
	BLACK,
}
