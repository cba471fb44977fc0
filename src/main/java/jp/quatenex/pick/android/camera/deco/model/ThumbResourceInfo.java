/*
 * Turns four dimension resource ids into pixel sizes for a thumbnail image and its background.
 * When a deco model is given, it then shrinks one side of the image so it takes the rotated
 * preview's aspect ratio, and scales the same side of the background by the same factor. The
 * public sizes stay 0 until compute runs.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.content.Context;

public class ThumbResourceInfo {

    private final int thumbImageWidthId;
    private final int thumbImageHeightId;
    private final int thumbBgWidthId;
    private final int thumbBgHeightId;

    public int thumbImageWidth;
    public int thumbImageHeight;
    public int thumbBgWidth;
    public int thumbBgHeight;

    public ThumbResourceInfo(int _thumbImageWidthId, int _thumbImageHeightId, int _thumbBgWidthId, int _thumbBgHeightId) {
        this.thumbImageWidthId = _thumbImageWidthId;
        this.thumbImageHeightId = _thumbImageHeightId;
        this.thumbBgWidthId = _thumbBgWidthId;
        this.thumbBgHeightId = _thumbBgHeightId;
    }

    public void compute(Context context, DecoModel decoModel) {
        thumbImageWidth = context.getResources().getDimensionPixelSize(thumbImageWidthId);
        thumbImageHeight = context.getResources().getDimensionPixelSize(thumbImageHeightId);
        thumbBgWidth = context.getResources().getDimensionPixelSize(thumbBgWidthId);
        thumbBgHeight = context.getResources().getDimensionPixelSize(thumbBgHeightId);

        // With a null model the sizes are the raw resource values.
        if (decoModel != null) {
            Size imageSize = decoModel.getRotatedPreviewSize(decoModel.getRotatedDegrees());
            // Wide preview: keep the width and derive the height. For a 1600x1200 preview, a
            // 100x100 thumb and a 120 background height, the image height becomes 1200*100/1600 =
            // 75, scale 0.75, background height 90.
            if (imageSize.width > imageSize.height) {
                int originThumbImageHeight = thumbImageHeight;
                // Integer arithmetic truncates the result; the compound *= on the int background
                // size truncates too.
                thumbImageHeight = (imageSize.height * thumbImageWidth / imageSize.width);
                float thumbImageScale = thumbImageHeight / (float) originThumbImageHeight;
                thumbBgHeight *= thumbImageScale;
            } else {
                int originThumbImageWidth = thumbImageWidth;
                thumbImageWidth = (imageSize.width * thumbImageHeight / imageSize.height);
                float thumbImageScale = thumbImageWidth / (float) originThumbImageWidth;
                thumbBgWidth *= thumbImageScale;
            }
        }
    }
}
