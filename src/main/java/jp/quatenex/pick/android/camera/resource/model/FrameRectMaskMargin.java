package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;

/**
 * Margins of a rect-mask frame (at the frame's full image size): the photo shows through the
 * rectangle inside them.
 */
public class FrameRectMaskMargin implements Serializable {
    private static final long serialVersionUID = 1L;

    public int left;

    public int top;

    public int right;

    public int bottom;
}
