/*
 * Works out how to shrink a picture to the target height for a resolution and aspect ratio: a
 * power-of-two sample size for decoding, plus a leftover scale factor. Call build before the
 * getters; until then they return 1 and 1.0. The sample size is never below the one carried with
 * the picture size, and the scale level is capped at 1.0.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.PictureSize;
import jp.quatenex.pick.android.camera.shooting.model.PictureSizeWithSample;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;

public class ScaleBuilder {
    /**
     * With rounding on, rounding the ratio up is accepted only if the sampled height stays at or
     * above 95% of the target.
     */
    static final float THRESHOLD_WHEN_ROUNDING_FLAG = 0.95f;
    private static final LogObject LOG = new LogObject("njapp");

    private int sampleSize = 1;
    private float scaleLevel = 1.0f;

    private final boolean roundingFlag;

    private PictureSizeWithSample pictureSizeWithSample;

    private AspectRatioType ratioType;

    private ResolutionType resolutionType;

    public ScaleBuilder(PictureSizeWithSample pictureSizeWithSample, AspectRatioType ratioType,
            ResolutionType resolutionType, boolean roundingFlag) {
        this.pictureSizeWithSample = pictureSizeWithSample;
        this.ratioType = ratioType;
        this.resolutionType = resolutionType;
        this.roundingFlag = roundingFlag;
    }

    public ScaleBuilder(PictureSizeWithSample pictureSizeWithSample, AspectRatioType ratioType,
            ResolutionType resolutionType) {
        this(pictureSizeWithSample, ratioType, resolutionType, false);
    }

    /**
     * Floor of the base-2 logarithm, e.g. log2(6) = 2. Zero returns 0, and a negative input also
     * gives 0 because the NaN quotient casts to 0.
     */
    static public int log2(int v) {
        return (v == 0) ? 0 : ((int) (Math.log(v) / Math.log(2)));
    }

    public void build() {
        final int targetImageHeight = resolutionType.getImageHeight(ratioType);
        final PictureSize pictureSize = pictureSizeWithSample.getPictureSize();
        final float scaleInFloat = pictureSize.height / (float) targetImageHeight;
        // Truncation keeps the sampled picture at least as tall as the target. A picture shorter
        // than the target gives 0 here, which ends up as sample size 1.
        int scaleInInt = (int) scaleInFloat;

        // Example: height 1950 and target 1000 give ratio 1.95 and truncate to 1. Rounding gives
        // 2, and 1950 / 2 / 1000 = 0.975 clears the threshold, so 2 is used.
        if (roundingFlag) {
            int tempScaleInInt = Math.round(scaleInFloat);
            int tempSampleSize = (int) (Math.pow(2, log2(tempScaleInInt)));
            float integerResult = pictureSize.height / (float) tempSampleSize / targetImageHeight;

            if (integerResult >= THRESHOLD_WHEN_ROUNDING_FLAG) {
                scaleInInt = tempScaleInInt;
            }
        }

        // Example without rounding: height 3000 and target 1000 give 3, so sample size 2, sampled
        // height 1500 and scale level 1000 / 1500, about 0.667.
        sampleSize = (int) (Math.pow(2, log2(scaleInInt)));
        sampleSize = Math.max(sampleSize, pictureSizeWithSample.getSampleSize());
        AssertException.assertTrue(sampleSize != 0);

        int pictureHeightAfterSampling = pictureSize.height / sampleSize;
        scaleLevel = targetImageHeight / (float) pictureHeightAfterSampling;
        // The cap covers the rounding case, where the sampled height may be below the target (975
        // for a target of 1000), so the result is never scaled up.
        scaleLevel = Math.min(1.0f, scaleLevel);

        if (AppConfig.isDebug()) {
            LOG.debug(String.format("ScaleBuilder (pictureSize : %s, ratioType: %s, resolutionType : %s)",
                    pictureSize, ratioType, resolutionType));
            LOG.debug(String.format("ScaleBuildre result : sampleSize (%d), scaleLevel (%f)", sampleSize,
                    scaleLevel));
        }
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public float getScaleLevel() {
        return scaleLevel;
    }

}
