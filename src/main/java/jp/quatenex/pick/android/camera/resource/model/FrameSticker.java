/*
 * Names one sticker image and the frame positions it is drawn at; the second constructor copies
 * the given positions into its own list, so a null list throws.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FrameSticker implements Serializable {
    private static final long serialVersionUID = 1477670906504248753L;
    
    public String name;

    public List<FrameStickerPositionType> positions = new ArrayList<FrameStickerPositionType>();

    public FrameSticker() {
    }

    public FrameSticker(String name, List<FrameStickerPositionType> positions) {
        this.name = name;
        this.positions.addAll(positions);
    }
}
