/*
 * Wraps a list of Frame objects, starting empty.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.util.ArrayList;
import java.util.List;

public class FrameListContainer {
    public List<Frame> list = new ArrayList<Frame>();
}
