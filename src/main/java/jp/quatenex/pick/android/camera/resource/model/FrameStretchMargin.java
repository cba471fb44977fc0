/*
 * Holds the left and top margins of a stretched frame as ints, both zero when built with the
 * no-argument constructor.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;

public class FrameStretchMargin implements Serializable {
    private static final long serialVersionUID = 908710633945920247L;
    
    public int left;

    public int top;

    public FrameStretchMargin() {
    }

    public FrameStretchMargin(int left, int top) {
        this.left = left;
        this.top = top;
    }
}
