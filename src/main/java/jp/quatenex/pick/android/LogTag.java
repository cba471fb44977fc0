/*
 * Holds one log tag string for Android logging calls.
 */
package jp.quatenex.pick.android;

public abstract class LogTag {

    public static final String TAG = "njapp";
}
