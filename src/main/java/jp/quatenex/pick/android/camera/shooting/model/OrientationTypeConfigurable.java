package jp.quatenex.pick.android.camera.shooting.model;

/**
 * Lets a component receive the current OrientationType.
 */
public interface OrientationTypeConfigurable {
    void setOrientationType(OrientationType orientationType);
}
