/*
 * Pairs a picture size with a downsampling factor and orders candidates by how close the
 * downsampled height is to 1280 and the ratio is to 4:3, so that sorting puts the best candidate
 * first.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import jp.quatenex.pick.android.common.model.BaseModel;

public class PictureSizeWithSample extends BaseModel implements Comparable<PictureSizeWithSample> {
    
    static final float TARGET_ASPECT_RATIO = 1.33f;
    static final int TARGET_HEIGHT = 1280;
    int sampleSize;
    PictureSize size;

    public PictureSizeWithSample(PictureSize size, int sampleSize) {
        this.size = size;
        this.sampleSize = sampleSize;
    }

    public PictureSizeWithSample(PictureSizeWithSample newSize) {
        this.size = newSize.size;
        this.sampleSize = newSize.sampleSize;
    }

    public PictureSize getPictureSize() {
        return size;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    /**
     * Integer division: height 2448 with sample size 2 gives 1224. sampleSize must not be zero.
     */
    public int getEffectiveHeight() {
        return size.height / sampleSize;
    }

    public float getAspectRatio() {
        float aspectRatio = size.width / (float) size.height;

        // 1.31 ~ 1.35 범위는 목표 비율로 간주
        if (aspectRatio >= 1.31f && aspectRatio <= 1.35f) {
            aspectRatio = TARGET_ASPECT_RATIO;
        }

        return aspectRatio;
    }

    public int getDistance() {
        if (size.width < size.height) {  // 정방향이 아닌 경우.. 바로 짤림
            return Integer.MAX_VALUE;
        }
        
        // The height gap counts one point per pixel and the ratio gap 100000 per unit. For
        // example, 3264x2448 at sample size 2 scores |1280 − 1224| = 56, plus 0 for the ratio,
        // because 1.3333 snaps to 1.33.
        return (int) (Math.abs(TARGET_HEIGHT - getEffectiveHeight()) + Math.abs(getAspectRatio() - TARGET_ASPECT_RATIO) * 100000);
    }

    @Override
    public int compareTo(PictureSizeWithSample another) {
        return getDistance() - another.getDistance();
    }
}
