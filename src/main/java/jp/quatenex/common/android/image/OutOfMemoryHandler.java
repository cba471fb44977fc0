/*
 * Single-method hook receiving an OutOfMemoryError so implementations can react.
 */
package jp.quatenex.common.android.image;

public interface OutOfMemoryHandler {
    void handleOutOfMemory(OutOfMemoryError error);
}
