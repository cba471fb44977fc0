/*
 * The three outcomes a section download reports on finishing.
 */
package jp.quatenex.pick.android.camera.resource.service;

public enum ResultType {
	SUCCESS, FAILED, CANCELLED;
}
