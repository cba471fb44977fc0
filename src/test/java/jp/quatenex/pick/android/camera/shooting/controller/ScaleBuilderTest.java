package jp.quatenex.pick.android.camera.shooting.controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.PictureSize;
import jp.quatenex.pick.android.camera.shooting.model.PictureSizeWithSample;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;

import static org.junit.Assert.assertEquals;

/**
 * The size a shot is saved at: the resolution's height for the chosen aspect ratio, reached by a
 * power-of-two sample size and a scale of at most 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScaleBuilderTest {

    private static ScaleBuilder build(int pictureHeight, AspectRatioType ratio, ResolutionType resolution, boolean rounding) {
        // The picture is built 4:3 from its height, so 3000 gives 4000 x 3000, and it enters with
        // a sample of 1. The expected samples and scales below therefore start from the full
        // height.
        ScaleBuilder builder = new ScaleBuilder(new PictureSizeWithSample(new PictureSize(pictureHeight * 4 / 3, pictureHeight), 1),
                ratio, resolution, rounding);
        builder.build();
        return builder;
    }

    @Test
    public void targetHeightFollowsResolutionAndAspect() {
        // HIGH: 960 at 4:3, 1280 at 1:1, from a 3000 px high picture.
        ScaleBuilder fourToThree = build(3000, AspectRatioType.FOUR_TO_THREE, ResolutionType.HIGH, false);
        assertEquals(2, fourToThree.getSampleSize());
        // The sample of 2 halves 3000 to 1500, and a scale of 960 / 1500 = 0.64 then lands on the
        // 960 px target.
        assertEquals(960f / 1500f, fourToThree.getScaleLevel(), 1e-4);

        ScaleBuilder oneToOne = build(3000, AspectRatioType.ONE_TO_ONE, ResolutionType.HIGH, false);
        assertEquals(2, oneToOne.getSampleSize());
        assertEquals(1280f / 1500f, oneToOne.getScaleLevel(), 1e-4);

        // A picture smaller than the target is never scaled up.
        ScaleBuilder small = build(480, AspectRatioType.FOUR_TO_THREE, ResolutionType.HIGHEST, false);
        assertEquals(1, small.getSampleSize());
        assertEquals(1.0f, small.getScaleLevel(), 0f);
    }

    @Test
    public void roundingTakesTheLargerSampleOnlyWithin95Percent() {
        // 1900 / 960 = 1.98: rounding gives a sample of 2, leaving 950 px (99%), accepted.
        assertEquals(2, build(1900, AspectRatioType.FOUR_TO_THREE, ResolutionType.HIGH, true).getSampleSize());
        // Without rounding, the 1.98 ratio keeps the smaller sample of 1, and the scale does the
        // rest.
        assertEquals(1, build(1900, AspectRatioType.FOUR_TO_THREE, ResolutionType.HIGH, false).getSampleSize());
        // 1500 / 960 = 1.56: rounding to 2 would leave 750 px (78%), so the sample stays 1.
        assertEquals(1, build(1500, AspectRatioType.FOUR_TO_THREE, ResolutionType.HIGH, true).getSampleSize());
    }
}
