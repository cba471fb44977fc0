/*
 * Defines a class with no fields or methods.
 */
package jp.quatenex.pick.android.camera.common.helper;

public class ScaleAnimationHelper  {
}
