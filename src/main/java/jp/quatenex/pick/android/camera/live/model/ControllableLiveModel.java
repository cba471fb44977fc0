/*
 * Write side of the live camera state: mode, filter type and detail flag.
 */
package jp.quatenex.pick.android.camera.live.model;

public interface ControllableLiveModel {

    void setLiveMode(LiveMode liveMode);

    void setLiveFilterType(LiveFilterType type);
    
    void setDetailModeFlag(boolean flag);
}
