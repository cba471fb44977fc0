/*
 * Each constant builds the ordered list of image URLs a frame needs for one rendering style, from
 * a FramePropertyModel, the target image size and a thumbnail flag. The first entry is always the
 * main frame image; STRETCH and ATTACH choose its aspect ratio from width divided by height
 * through determineRatio, each with its own thresholds, while the other constants use the
 * ratio-free URL. ATTACH and NINE_PATCH_AND_PATTERN then add side images, and every constant ends
 * with one URL per sticker of the frame. needOriginalImage and needNinePatchImage tell callers
 * which extra image forms a constant requires.
 */
package jp.quatenex.pick.android.camera.resource.model;

import jp.quatenex.pick.android.camera.resource.model.BaseFrame.FrameType;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.camera.deco.frame.FramePropertyModel;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;

public enum FrameRenderingType {

    STRETCH {
        public List<String> getFrameUrlList(FramePropertyModel item, float imageWidth, float imageHeight, boolean thumbnail) {
            List<String> urlList = new ArrayList<String>();

            // Uses the narrow 0.875 to 1.1666667 band; for example 800x600 gives 1.333, at or
            // above the upper bound, so FOUR_TO_THREE, while 1000x1000 gives 1.0 and ONE_TO_ONE.
            AspectRatio ratio = determineRatioForStretchRenderingType(imageWidth, imageHeight);

            urlList.add(thumbnail ? item.getThumbImageUrl(ratio) : item.getImageUrl(ratio));
            urlList.addAll(getStickerUrlList(item, thumbnail));
            return urlList;
        }
    },

    NINE_PATCH {
        public List<String> getFrameUrlList(FramePropertyModel item, float imageWidth, float imageHeight, boolean thumbnail) {
            List<String> urlList = new ArrayList<String>();
            urlList.add(thumbnail ? item.getThumbImageUrl() : item.getImageUrl());
            urlList.addAll(getStickerUrlList(item, thumbnail));
            return urlList;
        }
    },

    ATTACH {
        public List<String> getFrameUrlList(FramePropertyModel item, float imageWidth, float imageHeight, boolean thumbnail) {
            List<String> urlList = new ArrayList<String>();
            // Uses the wider 0.75 to 1.333 band, so the same image can get a different ratio than
            // under STRETCH; 1200x1000 gives 1.2, which is ONE_TO_ONE here but FOUR_TO_THREE for
            // STRETCH.
            AspectRatio ratio = determineRatioForAttachRenderingType(imageWidth, imageHeight);
            FrameType frameType = item.getFrameType();

            urlList.add(thumbnail ? item.getThumbImageUrl(ratio) : item.getImageUrl(ratio));

            // SEPARATED frames fetch only the sides that fit the ratio: THREE_TO_FOUR adds TOP and
            // BOTTOM, FOUR_TO_THREE adds LEFT and RIGHT, and ONE_TO_ONE adds all four. Any other
            // frame type always gets all four sides in LEFT, RIGHT, TOP, BOTTOM order, so a
            // SEPARATED 3:4 frame without stickers yields 3 URLs where others yield 5.
            if(frameType == FrameType.SEPARATED) {
                if(ratio == AspectRatio.THREE_TO_FOUR) {
                    urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.TOP, thumbnail));
                    urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.BOTTOM, thumbnail));
                } else if(ratio == AspectRatio.FOUR_TO_THREE) {
                    urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.LEFT, thumbnail));
                    urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.RIGHT, thumbnail));
                } else {
                    urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.LEFT, thumbnail));
                    urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.RIGHT, thumbnail));
                    urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.TOP, thumbnail));
                    urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.BOTTOM, thumbnail));
                }
            } else {
                urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.LEFT, thumbnail));
                urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.RIGHT, thumbnail));
                urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.TOP, thumbnail));
                urlList.add(item.getAttachableImageUrl(ratio, FrameImageDirectionType.BOTTOM, thumbnail));
            }

            urlList.addAll(getStickerUrlList(item, thumbnail));

            return urlList;
        }
    },

    PATTERN_AND_MASKING {
        public List<String> getFrameUrlList(FramePropertyModel item, float imageWidth, float imageHeight, boolean thumbnail) {
            List<String> urlList = new ArrayList<String>();

            urlList.add(thumbnail ? item.getThumbImageUrl() : item.getImageUrl());
            urlList.addAll(getStickerUrlList(item, thumbnail));
            return urlList;
        }
    },

    NINE_PATCH_AND_PATTERN {
        public List<String> getFrameUrlList(FramePropertyModel item, float imageWidth, float imageHeight, boolean thumbnail) {
            List<String> urlList = new ArrayList<String>();
            // The four pattern images follow in LEFT, TOP, RIGHT, BOTTOM order, which differs from
            // ATTACH's LEFT, RIGHT, TOP, BOTTOM order.
            urlList.add(thumbnail ? item.getThumbImageUrl() : item.getImageUrl());

            // pattern
            urlList.add(item.getPatternImageUrl(FrameImageDirectionType.LEFT, thumbnail));
            urlList.add(item.getPatternImageUrl(FrameImageDirectionType.TOP, thumbnail));
            urlList.add(item.getPatternImageUrl(FrameImageDirectionType.RIGHT, thumbnail));
            urlList.add(item.getPatternImageUrl(FrameImageDirectionType.BOTTOM, thumbnail));

            urlList.addAll(getStickerUrlList(item, thumbnail));

            return urlList;
        }
    };

    /**
     * Only STRETCH and ATTACH read imageWidth and imageHeight; the other constants ignore them.
     */
    public abstract List<String> getFrameUrlList(FramePropertyModel item, float imageWidth, float imageHeight, boolean thumbnail);

    /**
     * 원본이미지 다운로드가 필요한지 체크한다.
     * 프레임 포맷에 따라 원본 이미지가 필요한지 여부가 달라진다.
     */
    public boolean needOriginalImage(FrameType frameType) {
        // STRETCH never needs the original image, ATTACH needs it only when frameType is BOTH, and
        // the three nine-patch or pattern constants always need it, whatever the frame type.
        if ((frameType == FrameType.BOTH && this == ATTACH) || this == NINE_PATCH || this == PATTERN_AND_MASKING || this == NINE_PATCH_AND_PATTERN) {
            return true;
        }
        return false;
    }

    public boolean needNinePatchImage() {
        // True only for the two constants whose names contain NINE_PATCH; PATTERN_AND_MASKING is
        // excluded.
        if (this == NINE_PATCH || this == NINE_PATCH_AND_PATTERN) {
            return true;
        }
        return false;
    }

    public List<String> getStickerUrlList(FramePropertyModel item, boolean thumbnail) {
        List<String> urlList = new ArrayList<String>();
        // Reads the stickers from item.item and returns one URL per sticker name in list order; an
        // empty sticker list gives an empty result.
        List<FrameSticker> stickerList = item.item.getStickerList();
        for (FrameSticker sticker : stickerList) {
            String url = item.getSickerImageUrl(sticker.name, thumbnail);
            urlList.add(url);
        }
        return urlList;
    }

    /**
     * The cast comes before the division so the result is 1.3333 and 0.75; integer division would
     * give 1 and 0.
     */
    protected static final float FOUR_TO_THREE = (float) 4 / 3;
    protected static final float THREE_TO_FOUR = (float) 3 / 4;

    public static AspectRatio determineRatioForAttachRenderingType(float imageWidth, float imageHeight) {
        float ratio = imageWidth / imageHeight;

        float minRatio = THREE_TO_FOUR; // 0.75
        float maxRatio = FOUR_TO_THREE; // 1.333 

        return determineRatio(ratio, minRatio, maxRatio);
    }

    public static AspectRatio determineRatioForStretchRenderingType(float imageWidth, float imageHeight) {
        float ratio = imageWidth / imageHeight;

        // This band is narrower than ATTACH's, so fewer images count as square under STRETCH.
        float minRatio = 0.875F;
        float maxRatio = 1.1666667F;

        return determineRatio(ratio, minRatio, maxRatio);
    }

    /**
     * Both bounds are inclusive: a ratio of exactly 0.75 under ATTACH gives THREE_TO_FOUR. A zero
     * height makes the ratio infinite, which gives FOUR_TO_THREE. For 0/0 the ratio is NaN, which
     * fails both tests and gives ONE_TO_ONE.
     */
    private static AspectRatio determineRatio(float ratio, float minRatio, float maxRatio) {
        if (ratio <= minRatio) {
            return AspectRatio.THREE_TO_FOUR;
        } else if (ratio >= maxRatio) {
            return AspectRatio.FOUR_TO_THREE;
        }
        return AspectRatio.ONE_TO_ONE;
    }
}
