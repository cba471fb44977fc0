package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;

/**
 * Margins of the transparent window a masking frame leaves for the photo; all default to 0.
 */
public class FrameRectMaskMargin implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Sides that are left unset keep Java's int default of 0.
     */
    public int left;
    public int top;
    public int right;
    public int bottom;
}
