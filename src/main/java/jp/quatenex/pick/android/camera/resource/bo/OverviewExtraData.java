/*
 * A generic getter and setter for extra data whose type reports a version.
 */
package jp.quatenex.pick.android.camera.resource.bo;

public interface OverviewExtraData<T extends DataVersionCheckable> {
  T getExtraData();
  void setExtraData(T t);
}
