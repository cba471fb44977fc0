/*
 * Holds one frame's settings as public fields and exposes them through the BaseFrame getters, with
 * the nested SubFrame carrying the same rendering data but no sub-frames, expiry, folded flag or
 * read date. Equality in both classes rests on names alone: the other object's name must be
 * non-blank and match this object's name. Frame also records when its new mark was last read,
 * starting at time zero and storing a copy of each date it is given.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.common.model.BaseModel;

public class Frame extends BaseModel implements BaseFrame, Serializable {
    private static final long serialVersionUID = -8961329949292450144L;
    public String name;

    public Date newMarkDate;

    /**
     * Defaults to STRETCH, so a frame whose data never assigns a rendering type still picks its
     * image by aspect ratio.
     */
    public FrameRenderingType renderingType = FrameRenderingType.STRETCH;

    public FrameStretchMargin stretchMargin;
    
    public FrameRectMaskMargin rectMaskMargin;

    /**
     * Starts empty rather than null, so FrameRenderingType.getStickerUrlList can loop over it and
     * add nothing for a frame without stickers.
     */
    public List<FrameSticker> stickerList = new ArrayList<FrameSticker>();

    public BaseFrame.FrameType type;

    public Date expiredDate;

    public boolean freeRatioAvailable = true;

    public boolean folded = true;

    /**
     * Starts empty, so hasSubFrames returns false until sub-frames are added.
     */
    public List<SubFrame> subFrames = new ArrayList<SubFrame>();
    
    public int transparency;
    
    /**
     * Starts at time zero instead of null, and the setter always stores a new Date, so the getter
     * never returns null.
     */
    private Date lastReadDateOfNewMark = new Date(0);

    public boolean hasSubFrames() {
        return !subFrames.isEmpty();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public FrameType getFrameType() {
        return type;
    }

    @Override
    public Date getNewMarkDate() {
        return newMarkDate;
    }

    @Override
    public FrameRenderingType getRenderingType() {
        return renderingType;
    }

    @Override
    public FrameStretchMargin getStretchMargin() {
        return stretchMargin;
    }
    
    @Override
    public FrameRectMaskMargin getRectMaskMargin() {
        return rectMaskMargin;
    }

    @Override
    public List<FrameSticker> getStickerList() {
        return stickerList;
    }

    @Override
    public boolean equals(Object o) {
        // Anything that is not a Frame, including null and a SubFrame, is unequal.
        if (o == null || o instanceof Frame == false) {
            return false;
        }
        Frame data = (Frame) o;
        String name = data.getName();
        // A blank name on the other frame makes the result false even when compared with itself;
        // for example two frames both named "" are never equal, and a null name on this frame
        // fails the match.
        if (StringUtils.isBlank(name) == false) {
            return name.equals(this.name);
        }
        return false;
    }

    public Date getLastReadDateOfNewMark() {
        return lastReadDateOfNewMark;
    }

    public void setLastReadDateOfNewMark(Date newMarkDate) {
        // Keeps only the time value in a fresh Date, so later changes to the caller's Date leave
        // the stored one unchanged; a null argument throws NullPointerException.
        lastReadDateOfNewMark = new Date(newMarkDate.getTime());
    }
    
    @Override
    public int getTransparency() {
        return transparency;
    }
    
    /**
     * Carries a frame's rendering data for one sub-frame, using the same BaseFrame getters as
     * Frame.
     */
    public static class SubFrame extends BaseModel implements BaseFrame, Serializable {
        private static final long serialVersionUID = 6504645936273433847L;
        public String name;

        public BaseFrame.FrameType type;

        public boolean freeRatioAvailable = true;

        public Date newMarkDate;

        public FrameRenderingType renderingType = FrameRenderingType.STRETCH;

        public FrameStretchMargin stretchMargin;

        public FrameRectMaskMargin rectMaskMargin;

        public List<FrameSticker> stickerList = new ArrayList<FrameSticker>();

        public int transparency;

        @Override
        public String getName() {
            return name;
        }

        @Override
        public FrameType getFrameType() {
            return type;
        }

        @Override
        public Date getNewMarkDate() {
            return newMarkDate;
        }
        
        @Override
        public FrameRenderingType getRenderingType() {
            return renderingType;
        }

        @Override
        public FrameStretchMargin getStretchMargin() {
            return stretchMargin;
        }

        @Override
        public FrameRectMaskMargin getRectMaskMargin() {
            return rectMaskMargin;
        }

        @Override
        public List<FrameSticker> getStickerList() {
            return stickerList;
        }

        @Override
        public boolean equals(Object o) {
            if (o == null || o instanceof SubFrame == false) {
                return false;
            }
            SubFrame data = (SubFrame) o;
            String name = data.getName();
            // Same rule as Frame: a blank name on the other sub-frame means unequal.
            if (StringUtils.isBlank(name) == false) {
                return name.equals(this.name);
            }
            return false;
        }
        
        @Override
        public int getTransparency() {
            return transparency;
        }
    }
}
