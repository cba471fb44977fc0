/*
 * Holds a width and height and orders sizes by a score that favors a ratio near 4:3 first and a
 * larger width second; a lower score sorts first.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.hardware.Camera;

public class PictureSize implements Comparable<PictureSize> {

    static final float TARGET_ASPECT_RATIO = 1.33f;
    static final int MAX_IMAGE_WIDTH = 100000;
    static final float WEIGHT_ASPECT_RATIO_DISTANCE = 10000000.0f;
    public int width;
    public int height;

    public PictureSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public PictureSize(Camera.Size size) {
        this(size.width, size.height);
    }

    public float getAspectRatio() {
        return width / (float) height;
    }

    @Override
    public String toString() {
        return "width : " + width + ", height : " + height;
    }

    public int getDistance() {
        // The ratio error dominates the score: 1600x1200 scores 98400 + 0.00333 × 10^7 ≈ 131733,
        // while 1920x1080 scores about 4.58 million.
        return (int) (MAX_IMAGE_WIDTH - width + Math.abs(getAspectRatio() - TARGET_ASPECT_RATIO) * WEIGHT_ASPECT_RATIO_DISTANCE);
    }

    @Override
    public int compareTo(PictureSize another) {
        // Ascending order by score, so a sorted list starts with the best candidate.
        return getDistance() - another.getDistance();
    }
}
