/*
 * Computes preview sizes for decorating a bitmap and stores them in a DecoModel. The preview sizes
 * are the bitmap fitted into an area as wide as the display's shorter side and as tall as
 * PreviewLayoutHelper allows. A rotated preview size swaps width and height for quarter turns and
 * refits into the stored deco area. The scale for a rotation is the ratio of the shorter sides of
 * the rotated and unrotated previews.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.app.Activity;
import android.view.Display;

import jp.quatenex.pick.android.camera.common.helper.PreviewLayoutHelper;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.Size;

public class DecoPreviewSizeHelper {
	
	public static void determinePreviewSize(Activity activity, DecoModel model, int bitmapWidth, int bitmapHeight) {
		float imageW = bitmapWidth;
		float imageH = bitmapHeight;

		Display display = activity.getWindowManager().getDefaultDisplay();
		// The shorter display side is used as the width whatever the current orientation.
		int areaWidth = Math.min(display.getWidth(), display.getHeight());
		int areaHeight = PreviewLayoutHelper.calcPreviewLayoutHeight(activity, true);
		
		float resultWidth = 0;
		float resultHeight = 0;
		
		float rate = 1.0f;
		
		// scale
		resultWidth = areaWidth;
		// The bitmap is fitted to the width first and to the height if it comes out too tall. For
		// example, area 720x1000 and bitmap 1000x2000 give 720x1440, which is refit to 500x1000.
		rate = (float)areaWidth / (float)bitmapWidth;
		resultHeight = (float)bitmapHeight * rate;

		if (resultHeight > areaHeight) {
			resultHeight = areaHeight;
			rate = (float)areaHeight / (float)bitmapHeight;
			resultWidth = (float)bitmapWidth * rate;
		}
		
		// The deco area is the whole available area, not the fitted preview.
		float decoAreaWidth = areaWidth;
		float decoAreaHeight = areaHeight;
		
		float width = resultWidth;
		float height = resultHeight;
		
		model.setPreviewSize(new Size(Math.round(width), Math.round(height)));
		model.setDecoAreaSize(new Size(Math.round(decoAreaWidth), Math.round(decoAreaHeight)));
	}
	
	public static Size getRotatedPreviewSize(DecoModel decoModel, float rotatedDegrees) {
		float[] previewSize = { decoModel.getPreviewSize().width, decoModel.getPreviewSize().height };
		float[] decoAreaSize = { decoModel.getDecoAreaSize().width, decoModel.getDecoAreaSize().height };
		float[] result = getRotatedPreviewSize(previewSize, decoAreaSize, rotatedDegrees);
		return new Size(Math.round(result[0]), Math.round(result[1]));
	}
	
	/**
	 * 画像の回転角度について考慮にいれたpreviewサイズを算出して返す
	 */
	private static float[] getRotatedPreviewSize(float[] previewSize, float[] decoAreaSize, float rotatedDegrees) {
		// データの取得
		float rotatedPreviewWidth = previewSize[0];
		float rotatedPreviewHeight = previewSize[1];
		
		// A square keeps its size under any rotation.
		if (rotatedPreviewWidth == rotatedPreviewHeight) {
			// 正方形
			return new float[] { rotatedPreviewWidth, rotatedPreviewHeight };
		}

		float mod = 0f;
		// Angles are normalized to [0, 360], so -90 becomes 270 and -360 becomes 360, which is why
		// 360 is also checked. Any angle other than a multiple of 180, including 45, is treated as
		// a swap.
		if (rotatedDegrees >= 0f) {
			mod = rotatedDegrees % 360f;
		} else {
			mod = rotatedDegrees % 360f + 360f;
		}

		if (mod == 0f || mod == 180f || mod == 360f) {
			// 変化なし
			return new float[] { rotatedPreviewWidth, rotatedPreviewHeight };
		}

		float temp = rotatedPreviewWidth;
		rotatedPreviewWidth = rotatedPreviewHeight;
		rotatedPreviewHeight = temp;
		
		// 回転後のサイズ計算
		// scale
		float areaWidth = decoAreaSize[0];
		float areaHeight = decoAreaSize[1];

		float resultWidth = 0;
		float resultHeight = 0;
		
		float rate = 1.0f;
		
		// The swapped size is fitted the same way as in determinePreviewSize, first to width and
		// then to height.
		resultWidth = areaWidth;
		rate = areaWidth / rotatedPreviewWidth;
		resultHeight = rotatedPreviewHeight * rate;

		if (resultHeight > areaHeight) {
			resultHeight = areaHeight;
			rate = areaHeight / rotatedPreviewHeight;
			resultWidth = rotatedPreviewWidth * rate;
		}

		return new float[] { resultWidth, resultHeight };
	}
	
	/**
	 * Using the ratio of shorter sides, a 720x1440 preview in a 720x1000 area rotated 90 degrees
	 * refits to 720x360, which gives a scale of 360/720 = 0.5.
	 */
	public static float getScaleByRotation(DecoModel model, float rotateDegrees) {
		Size defaultPreviewSize = model.getPreviewSize();
		Size destPreviewSize = model.getRotatedPreviewSize(rotateDegrees);
		
		float defaultSize = Math.min(defaultPreviewSize.width, defaultPreviewSize.height);
		float destSize = Math.min(destPreviewSize.width, destPreviewSize.height);
		
		return destSize / defaultSize;
	}
}
