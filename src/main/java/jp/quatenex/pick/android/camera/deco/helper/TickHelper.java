/*
 * Static arithmetic for snapping gestures to "ticks": zoom near a reference scale, rotation near a
 * multiple of 90 degrees, angle normalisation, and a filter that marks small or direction-flipping
 * deltas as noise. The constants are public thresholds, and the methods take their thresholds as
 * parameters.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import jp.quatenex.android.commons.lang.LogObject;

public class TickHelper {
    private final static LogObject LOG = new LogObject("TickHelper");
    
    public static final float ROTATION_STOP_TOLERANCE = 3.0f;
    public static final float ROTATION_DELTA_MIN_THRESHOLD = 0.05f;
    public static final float ROTATION_DELTA_MAX_THRESHOLD = 0.5f;
    public static final float DISTANCE_THRESHOLD = 30.0f;
    public static final float SCALE_DELTA_MAX_THRESHOLD = 2.0f;
    public static final float SCALE_DELTA_MIN_THRESHOLD = 0.5f;
    public static final float ZOOM_STOP_TOLERANCE = 0.05f;
    
    public static boolean checkZoomTick(float currentScale, float tolerance) {
        // The reference scale is 1.0, so with a tolerance of 0.05 every scale from 0.95 to 1.05
        // inclusive ticks.
        return checkZoomTick(1.0f, currentScale, tolerance);
    }
    
    // criterionScale ± tolerance の範囲内ならティック
    public static boolean checkZoomTick(float criterionScale, float currentScale, float tolerance) {
        return currentScale >= criterionScale - tolerance && currentScale <= criterionScale + tolerance;
    }
    
    // 90度の倍数から tolerance 以内ならティック
    public static boolean checkRotationTick(float absRotateAngle, float tolerance) {
        // With tolerance 3, 272 leaves 2 and 88 leaves 88, so both tick, while 45 does not; Java's
        // % keeps the sign, so a negative angle leaves a negative remainder that neither range
        // accepts.
        float calcAngle = absRotateAngle % 90.0f;
        return (calcAngle >= 90.0f - tolerance && calcAngle < 90.0f) || (calcAngle >= 0.0f && calcAngle <= tolerance);
    }
    
    // 最寄りの90度の倍数に合わせるための補正角度
    public static float getModifyAngle(float absRotateAngle, float tolerance) {
        float calcAngle = absRotateAngle % 90.0f;
        if (calcAngle < 0.0f) {
            calcAngle += 90.0f;
        }
        
        float modifyAngle = 0.0f;
        // The remainder is already normalized, so a negative input takes the same correction. An
        // exact multiple of 90 falls through with a correction of 0.
        if (calcAngle >= 90.0f - tolerance && calcAngle < 90.0f) {
            // With tolerance 3, 88 gives +2, and 272 (remainder 2) gives -2.
            modifyAngle = 90.0f - calcAngle;
        } else if (calcAngle > 0.0f && calcAngle <= tolerance) {
            modifyAngle = -calcAngle;
        }
        return modifyAngle;
    }
    
    public static float getEstimatedAbsRotatedAngle(float absRotateAngle, float angle, float prevRotateAngle) {
        // Adds the change since the previous reading, then normalises: 350 + (20 - 5) = 365, which
        // becomes 5.
        return getEffectiveAbsRotatedAngle(absRotateAngle + (angle - prevRotateAngle));
    }
    
    // 0以上360未満に正規化する
    public static float getEffectiveAbsRotatedAngle(float absRotateAngle) {
        float angle = absRotateAngle % 360.0f;
        // Example: -30 leaves -30, which is returned as 330.
        return angle < 0.0f ? angle + 360.0f : angle;
    }
    
    // 最寄りの90度の倍数からの距離（0〜45）
    public static float measureDistanceFrom90Tick(float angle) {
        float dist = angle % 360.0f;
        if (dist < 0.0f) {
            dist += 360.0f;
        }
        dist %= 90.0f;
        // Remainders past 45 are measured from the next multiple: 170 leaves 80, giving 10.
        if (45.0f + dist > 90.0f) {
            dist = 90.0f - dist;
        }
        return dist;
    }
    
    public static boolean isNoise(float curDelta, float prevDelta, float minThreshold, float maxThreshold) {
        boolean isNoise = true;
        
        // 近い値はnoise
        if (Math.abs(curDelta) < minThreshold) {
        } else if (Math.abs(curDelta) > maxThreshold) {
            // Large deltas always count as real movement, even after a sign flip; with 0.05 and
            // 0.5, 0.3 after -0.2 is noise, while 0.3 after 0.2 and 0.7 after -0.2 are not.
            isNoise = false;
        } else if (!isSameSign(curDelta, prevDelta)) {
            // 正負が変わっているときもnoise
            LOG.debug("=== is not same sign ==> noise");
        } else {
            isNoise = false;
        }
        
        return isNoise;
    }
    
    public static boolean isSameSign(float x1, float x2) {
        // Zero has neither sign, so a zero on either side counts as a change of sign.
        return (x1 > 0 && x2 > 0) || (x1 < 0 && x2 < 0);
    }
}
