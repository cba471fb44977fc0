/*
 * Combines the read and write views of live camera state into one type.
 */
package jp.quatenex.pick.android.camera.live.model;

public interface LiveModel extends ReadableLiveModel, ControllableLiveModel {
}
