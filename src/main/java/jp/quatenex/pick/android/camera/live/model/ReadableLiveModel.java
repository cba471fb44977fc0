/*
 * Read side of the live camera state, including listener registration so readers can react to
 * mode, filter and detail changes.
 */
package jp.quatenex.pick.android.camera.live.model;

public interface ReadableLiveModel {

    LiveMode getLiveMode();

    void setOnLiveModeChangedListener(OnLiveModeChangedListener listener);

    boolean isLiveStampMode();

    LiveFilterType getLiveFilterType();

    void setOnLiveDetailChangedListener(OnLiveDetailChangedListener listener);

    boolean isDetailModeFlag();

    boolean isLiveMode();

}
