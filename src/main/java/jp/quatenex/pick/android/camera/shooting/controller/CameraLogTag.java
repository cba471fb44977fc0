/*
 * Holds one public log tag string, the same string CameraLayoutComposer logs under.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

public class CameraLogTag {
    public static final String TAG = "CameraController";
}
