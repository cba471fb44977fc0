/*
 * Holds one public string constant, AREA_CODE, with no behaviour.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

public class CameraNStatConst {
    public static final String AREA_CODE = "cmr_tap";
}
