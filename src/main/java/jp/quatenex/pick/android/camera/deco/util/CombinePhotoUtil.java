/*
 * Renders the final decorated photo and decorated previews. combineImage picks one of two paths:
 * with no active photo transform it rotates and mirrors the photo bitmap itself; with one it
 * paints the photo through the transform into a square working bitmap, then crops it to the saved
 * aspect. Both paths end in drawDeco, which layers filter, frame and stamps with brush strokes on
 * top. The controllers and DecoModel given to the constructor are shared state read by every path.
 * combineImageWithBackground instead builds the image from what the on-screen views show.
 */
package jp.quatenex.pick.android.camera.deco.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.deco.beauty.BeautyController;
import jp.quatenex.pick.android.camera.deco.controller.BrushController;
import jp.quatenex.pick.android.camera.deco.controller.CombinableFilterController;
import jp.quatenex.pick.android.camera.deco.controller.MarginController;
import jp.quatenex.pick.android.camera.deco.controller.PhotoTransformer;
import jp.quatenex.pick.android.camera.deco.frame.FrameController;
import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.stamp.StampController;
import jp.quatenex.pick.camera.R;

public class CombinePhotoUtil {
	
	private static final LogObject LOG = new LogObject("njapp");
	
	/**
	 * combineImage tolerates a null photoTransformer by taking the simple path; the other
	 * collaborators are used without null checks.
	 */
	private CombinableFilterController filterCtl;
	private FrameController frameCtl;
	private StampController stampCtl;
	private BrushController brushCtl;
	private BeautyController beautyCtl;
	private PhotoTransformer photoTransformer;
	private DecoModel decoModel;
	
	
	public CombinePhotoUtil(
			CombinableFilterController filterCtl, 
			FrameController frameCtl,
			StampController stampCtl,
			BrushController brushCtl,
			BeautyController beautyCtl, 
			PhotoTransformer photoTransformer,
			DecoModel decoModel) {
        this.filterCtl = filterCtl;
        this.frameCtl = frameCtl;
 		this.stampCtl = stampCtl;
		this.brushCtl = brushCtl;
		this.beautyCtl = beautyCtl;
		this.photoTransformer = photoTransformer;
		this.decoModel = decoModel;
	}

	
	public SafeBitmap combineImage(Activity stampActivity, SafeBitmap photoBitmap, MarginController marginCtl) {
		// previewSize is the longer side of the preview at the current rotation; drawDeco divides
		// the photo's longer side by it to scale stamps, e.g. 3000 / 1000 = 3.
		Size rotatedSize = decoModel.getRotatedPreviewSize(decoModel.getRotatedDegrees());
		int previewSize = Math.max(rotatedSize.width, rotatedSize.height);
		
		// With no active transform the photo only needs rotating and mirroring; otherwise the
		// transform matrix must be replayed at photo scale.
		if (photoTransformer == null || photoTransformer.isDecorated() == false) {
			return combineImageSimply(photoBitmap, marginCtl, previewSize);
		}
		
		return combineImageWithPhotoTransform(stampActivity, photoBitmap, marginCtl, previewSize);
	}
	
	/**
	 * Draws the decorations straight onto the caller's bitmap, with no margin controller and
	 * marginSize as the only offset; if getBitmapSafely yields null nothing is drawn.
	 */
	public void combineImageForPreview(Activity stampActivity, SafeBitmap photoBitmap, int previewSize, Size marginSize, int exifOrientation, boolean isFront) {
		Bitmap bitmap = SafeBitmapChecker.getBitmapSafely(photoBitmap);
		if (bitmap != null) {
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			// Front-camera handling in frame and stamp drawing applies only when the self-camera
			// flip preference is off; with it on, isFront is passed as false.
			drawDeco(null, canvas, bitmap, previewSize, marginSize, exifOrientation,
					isFront && CameraPreferenceAsyncImpl.instance().getFlipFlagForSelfCamera() == false);
		}
	}


	/**
	 * Beauty is applied first, then rotation and mirroring are baked into a new bitmap, then the
	 * decorations are drawn; returns null when an allocation or drawing step fails.
	 */
	private SafeBitmap combineImageSimply(SafeBitmap photoSafeBitmap, MarginController marginCtl, int previewSize) {
		if (photoSafeBitmap == null) {
			return null;
		}
		
		Bitmap photoBitmap = photoSafeBitmap.getBitmap();
		photoBitmap = combineBeauty(photoBitmap);
		if (photoBitmap == null) {
			return null;
		}
		
		final int w = photoBitmap.getWidth();
		final int h = photoBitmap.getHeight();
		
		Matrix mat = new Matrix();
		// Rotation is about the bitmap centre, and the mirror is applied after it, so flipping
		// acts on the already rotated image.
		mat.preRotate(decoModel.getRotatedDegrees(), w / 2, h / 2);
		mat.postScale(decoModel.isFlipped() ? -1 : 1, 1);
		
		Bitmap retBitmap;
		try {
			retBitmap = CameraBitmapDecoder.createBitmap(photoBitmap, 0, 0, w, h, mat, true);
			if (retBitmap == null) {
				return null;
			}
			// When the result is the source bitmap itself, a mutable ARGB_8888 copy is drawn on
			// instead, so decorations do not land on the bitmap released below.
			if (retBitmap == photoBitmap) {
				try {
					retBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
				} catch (OutOfMemoryError e) {
					LOG.warn(e);
					return null;
				}
			}
		} finally {
			// Runs on every exit from the try, including the null and out-of-memory returns.
			photoSafeBitmap.release();
		}
		Canvas canvas = new Canvas();
		canvas.setBitmap(retBitmap);
		if (drawDeco(marginCtl, canvas, retBitmap, previewSize, new Size())) {
			return new SafeBitmap(retBitmap, "CombinePhotoUtil.combineImage");
		}
		else {
			// Nothing else holds the new bitmap, so it is recycled here when drawDeco fails.
			retBitmap.recycle();
			return null;
		}
	}

	/**
	 * Only when beautyCtl.isReal() is the filter applied; an immutable input is then replaced by a
	 * mutable copy and the original recycled, so callers must use the returned bitmap. Null input
	 * or running out of memory gives null.
	 */
	private Bitmap combineBeauty(Bitmap photoBitmap) {
		if (photoBitmap != null) {
			// 보정 효과 적용
			if (beautyCtl.isReal()) {
				try {
					if (photoBitmap.isMutable() == false) {
						Bitmap retBitmap = photoBitmap.copy(Bitmap.Config.ARGB_8888, true);
						photoBitmap.recycle();
						photoBitmap = retBitmap;
					}
					Canvas canvas = new Canvas();
					canvas.setBitmap(photoBitmap);
					beautyCtl.applyFilter(canvas, photoBitmap, 0);
				} catch (OutOfMemoryError e) {
					LOG.warn(e);
					return null;
				}
			}
		}
		return photoBitmap;
	}

	/**
	 * The photo is painted through the transform into a square working bitmap, then cut to the
	 * save size unless the aspect is square, then decorated.
	 */
	private SafeBitmap combineImageWithPhotoTransform(Activity stampActivity, SafeBitmap photoSafeBitmap, MarginController marginCtl, int previewSize) {
		Bitmap photoBitmap = SafeBitmap.getBitmapSafely(photoSafeBitmap);
		if (photoBitmap == null) {
			return null;
		}

		// The square side is the photo's longer side, leaving room at any quarter-turn rotation;
		// e.g. a 4000x3000 photo gets a 4000x4000 working bitmap.
		final int w = Math.max(photoBitmap.getWidth(), photoBitmap.getHeight());
		final int h = w;

		// Measured while the source is still held, since it reads the photo's dimensions.
		Size savePhotoSize = determineSavePhotoSize(photoBitmap);
		Bitmap testBitmap = CameraBitmapDecoder.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (testBitmap == null) {
			photoSafeBitmap.release();
			return null;
		}

		// Converts preview pixels to working pixels, e.g. 4000 / 1000 = 4.
		final float photoScaleBasePreviewSize = (float) w / previewSize;
		
		Canvas canvas = new Canvas();
		canvas.setBitmap(testBitmap);

		drawTransformedPhoto(stampActivity, canvas, photoBitmap, w, photoScaleBasePreviewSize, testBitmap);
		photoSafeBitmap.release();

		Bitmap trimedBitmap;
		// For a square aspect the working bitmap is the result; its canvas still holds the photo
		// transform, so the matrix is reset before decorations use plain bitmap coordinates.
		if (decoModel.getCurrentAspectRatio() == 1.f) {
			trimedBitmap = testBitmap;
			canvas.setMatrix(new Matrix());
		}
		else {
			trimedBitmap = trimToSavePhotoSize(canvas, testBitmap, savePhotoSize, marginCtl, photoScaleBasePreviewSize);
			// The working bitmap is recycled whether or not the crop succeeded.
			testBitmap.recycle();
			if (trimedBitmap == null) {
				return null;
			}
			
		}
		
		if (drawDeco(marginCtl, canvas, trimedBitmap, previewSize, new Size())) {
			return new SafeBitmap(trimedBitmap, "CombinePhotoUtil.combineImage");
		}
		else {
			trimedBitmap.recycle();
			return null;
		}
	}

	/**
	 * Fills with the background colour, then draws the photo with the transformer's matrix applied
	 * first and rotation and mirroring about the square's centre after it. postScale(scale)
	 * followed by concat(1/scale) amounts to S * M * inverse(S), which keeps the matrix's rotation
	 * and zoom but multiplies its translation by scale; e.g. a 10-pixel pan at scale 4 with
	 * rotation factor 1 becomes 40 pixels.
	 */
	private void drawTransformedPhoto(Activity stampActivity, Canvas canvas, Bitmap photoBitmap, int w, float scale, Bitmap testBitmap) {
		canvas.drawColor(stampActivity.getResources().getColor(R.color.camera_photo_bg_color));
		Matrix mat = new Matrix();
		mat.postRotate(decoModel.getRotatedDegrees(), w / 2, w / 2);
		mat.postScale(decoModel.isFlipped() ? -1 : 1, 1, w / 2, w / 2);

		Matrix mult = new Matrix(photoTransformer.getTransformMatrix());
		float[] mv = new float[9];
		mult.getValues(mv);
		// Indexes 2 and 5 hold the X and Y translation; for a square aspect the deco model's left
		// and top margins are subtracted from them.
		if (decoModel.getCurrentAspectRatio() == 1.f) {
			mv[2] -= (float) decoModel.getLeftMargin();
			mv[5] -= (float) decoModel.getTopMargin();
		}
		// The pan is divided by the rotation scale factor before conversion, e.g. 30 / 1.5 = 20.
		float rotateScaleOffset = decoModel.getScaleByRotation(decoModel.getRotatedDegrees());
		mv[2] /= rotateScaleOffset;
		mv[5] /= rotateScaleOffset;
		mult.setValues(mv);
		mult.postScale(scale, scale);
		mat.preConcat(mult);
		canvas.setMatrix(mat);
		mat = new Matrix();
		mat.postScale(1 / scale, 1 / scale);
		canvas.concat(mat);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
		canvas.drawBitmap(photoBitmap, 0, 0, paint);
	}

	/**
	 * Copies the part of the working bitmap that forms the saved photo into a new bitmap of
	 * savePhotoSize, or returns null if allocation fails. The crop origin starts as half the gap
	 * between deco area and unrotated preview, converted to working pixels.
	 */
	private Bitmap trimToSavePhotoSize(Canvas canvas, Bitmap testBitmap, Size savePhotoSize, MarginController marginCtl, float photoScaleBasePreviewSize) {
		Bitmap trimedBitmap = CameraBitmapDecoder.createBitmap(savePhotoSize.width, savePhotoSize.height, Bitmap.Config.ARGB_8888);
		if (trimedBitmap == null) {
			return null;
		}
		canvas.setBitmap(trimedBitmap);
		canvas.setMatrix(new Matrix());

		Size decoAreaSize = decoModel.getDecoAreaSize();
		Size rotatedSize = decoModel.getRotatedPreviewSize(0);
		// E.g. deco area 1080x1080 and preview 1080x720 give dx 0 and dy 180; with scale 4 and
		// rotation factor 1, dy becomes 720.
		float dx = (decoAreaSize.width - rotatedSize.width) / 2.0f;
		float dy = (decoAreaSize.height - rotatedSize.height) / 2.0f;
		float rotatedDegrees = decoModel.getRotatedDegrees();
		// At -90 and -270 degrees the image axes are swapped against the preview, so the offsets
		// swap too.
		if (decoModel.getRotatedDegrees() == -90 || decoModel.getRotatedDegrees() == -270) {
			float tmp = dx;
			dx = dy;
			dy = tmp;
		}

		float rotateScaleOffset = decoModel.getScaleByRotation(decoModel.getRotatedDegrees());
		dx = dx * photoScaleBasePreviewSize / rotateScaleOffset;
		dy = dy * photoScaleBasePreviewSize / rotateScaleOffset;

		// In these rotation and mirror cases the crop is measured from the far edges: e.g. working
		// height 4000, save height 3000 and dy 720 give 4000 - 3000 - 720 = 280.
		if (isHorizontalPhoto(savePhotoSize, rotatedDegrees)) {
			if (needExcludeMarginAreaForHorizontalPhoto(rotatedDegrees)) {
				dx = testBitmap.getWidth() - savePhotoSize.width - dx;
				dy = testBitmap.getHeight() - savePhotoSize.height - dy;
			}
		} else {
			if (needExcludeMarginAreaForVerticalPhoto(rotatedDegrees)) {
				dx = testBitmap.getWidth() - savePhotoSize.width - dx;
				dy = testBitmap.getHeight() - savePhotoSize.height - dy;
			}
		}

		// Drawing at the negated origin puts the crop's top-left at (0, 0); pixels beyond
		// savePhotoSize fall off the bitmap.
		canvas.drawBitmap(testBitmap, -dx, -dy, null);
		return trimedBitmap;
	}

	/**
	 * rotatedDegrees is compared only against 0, -90, -180 and -270 here and below; any other
	 * value matches no case.
	 */
	private boolean needExcludeMarginAreaForHorizontalPhoto(float rotatedDegrees) {
		return ((rotatedDegrees == -90) && (decoModel.isFlipped() == true)) || 
				((rotatedDegrees == -180)) || 
				((rotatedDegrees == -270) && (decoModel.isFlipped() == false));
	}

	private boolean needExcludeMarginAreaForVerticalPhoto(float rotatedDegrees) {
		return ((rotatedDegrees == 0) && (decoModel.isFlipped() == true)) || 
				((rotatedDegrees == -90)) ||
				((rotatedDegrees == -180) && (decoModel.isFlipped() == false));
	}

	/**
	 * Landscape when the save size is wide and not quarter-turned, or tall and quarter-turned;
	 * e.g. 4000x3000 at -90 counts as portrait.
	 */
	private boolean isHorizontalPhoto(Size savePhotoSize, float rotatedDegrees) {
		boolean horizontalPhoto = true;
		if (savePhotoSize.width > savePhotoSize.height) {
			horizontalPhoto = (rotatedDegrees != -90 && rotatedDegrees != -270);
		} else {
			horizontalPhoto = (rotatedDegrees == -90 || rotatedDegrees == -270);
		}
		return horizontalPhoto;
	}

	/**
	 * An aspect above 1 puts the longer side across, below 1 puts it down, and exactly 1 keeps the
	 * photo's own sides; e.g. a 3000x4000 photo at 4/3 gives 4000x3000.
	 */
	private Size determineSavePhotoSize(Bitmap photoBitmap) {
		Size size = new Size();
		float ratio = decoModel.getCurrentAspectRatio();
		if (ratio > 1.0f) { // 가로 사진
			size.width = Math.max(photoBitmap.getWidth(), photoBitmap.getHeight());
			size.height = Math.min(photoBitmap.getWidth(), photoBitmap.getHeight());
		} else if (ratio < 1.0f) { // 세로 사진
			size.width = Math.min(photoBitmap.getWidth(), photoBitmap.getHeight());
			size.height = Math.max(photoBitmap.getWidth(), photoBitmap.getHeight());
		} else { // 정사각
			size.width = photoBitmap.getWidth();
			size.height = photoBitmap.getHeight();
		}
		return size;
	}

	private boolean drawDeco(MarginController marginCtl, Canvas canvas, Bitmap photoBitmap, int previewSize, Size marginSize) {
		return drawDeco(marginCtl, canvas, photoBitmap, previewSize, marginSize, 0, false);
	}
	
	/**
	 * Returns false only when the filter runs out of memory, in which case frame and stamps are
	 * skipped. The rotation and translation set here stay on the canvas for the frame and stamps
	 * and are not restored.
	 */
	private boolean drawDeco(MarginController marginCtl, Canvas canvas, Bitmap photoBitmap, int previewSize, Size marginSize, int exifOrientation, boolean isFront) {
		try {
			filterCtl.applyFilter(canvas, photoBitmap, exifOrientation);
		} catch (OutOfMemoryError e) {
			LOG.warn(e);
			return false;
		}
		
		final int w = photoBitmap.getWidth();
		final int h = photoBitmap.getHeight();
		float frameS = Math.min(w, h);
		// Rotates back by the EXIF angle about the centre of the shorter side's square, then
		// shifts by the side difference to land inside the bitmap. E.g. 4000x3000 at 180: offsetS
		// is 1000, and x maps to 3000 - (x - 1000), so 0..4000 stays 0..4000.
		canvas.rotate(-exifOrientation, frameS / 2, frameS / 2);
		float offsetS = Math.max(w, h) - frameS;
		if (Math.abs(exifOrientation) == 180) {
			canvas.translate(-offsetS, 0);
		} else if (exifOrientation == 270 || exifOrientation == -90) {
			canvas.translate(0, -offsetS);
		}
		
		frameCtl.drawFrame(canvas, exifOrientation, isFront);
		
		// Stamps are offset by minus the margin controller's left and top margins and minus
		// marginSize, which is zero on the final-image paths.
		float dx =marginCtl == null ? 0 : -marginCtl.getLeftMargin();
		float dy = marginCtl == null ? 0 : -marginCtl.getTopMargin();
		dx -= marginSize.width;
		dy -= marginSize.height;
		// E.g. a 4000-pixel long side with previewSize 1000 draws stamps at scale 4.
		float stampScaleBasePreviewSize = (float) Math.max(w, h) / previewSize;
		stampCtl.drawCombineBitmap(brushCtl, canvas, stampScaleBasePreviewSize, dx, dy, exifOrientation, isFront);
		return true;
	}
	
	/**
	 * Draws onto the caller's bitmap, which must be mutable: the background goes under existing
	 * pixels, then the view's photo, then background-coloured bars over the left/right insets and
	 * top/bottom topInsets, then frame and stamps unless excluded. The bars come after the photo
	 * so they cover any part of it reaching the edges.
	 */
	public void combineImageWithBackground(ImageView photoView, SafeBitmap combineSafeBitmap, Size marginSize, int bgColor,
                                           int insets, int topInsets, boolean withoutFrame, boolean withoutStamp) {
    	Canvas combineCanvas = new Canvas();
		combineCanvas.setBitmap(combineSafeBitmap.getBitmap());
		// DST_OVER paints only behind what is already there, so transparent areas take the
		// background colour.
		combineCanvas.drawColor(bgColor, PorterDuff.Mode.DST_OVER);
		
		drawPhotoFromView(photoView, combineCanvas, decoModel, 0, 0);

		Paint paint = new Paint();
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(bgColor);
        if (insets >0) {
	        combineCanvas.drawRect(0, 0, insets, combineSafeBitmap.getHeight(), paint);
	        combineCanvas.drawRect(combineSafeBitmap.getWidth()-insets, 0, combineSafeBitmap.getWidth(), combineSafeBitmap.getHeight(), paint);
        }
        if (topInsets >0) {
			combineCanvas.drawRect(0, 0, combineSafeBitmap.getWidth(), topInsets, paint);
	        combineCanvas.drawRect(0, combineSafeBitmap.getHeight()-topInsets, combineSafeBitmap.getWidth(), combineSafeBitmap.getHeight(), paint);
        }
        
		if (withoutFrame == false) {
			frameCtl.drawFrameByDrawingCache(combineCanvas);
		}
		
		if (withoutStamp == false) {
			// Scale 1, zero offset and orientation 0, since the photo was drawn at view scale.
			stampCtl.drawCombineBitmap(brushCtl, combineCanvas, 1, 0, 0, 0, false);
		}
	}
	
	/**
	 * Draws the view's current image at (x, y), rotated about the view centre, scaled by the
	 * rotation factor and mirrored when flipped. A missing or recycled drawing cache is replaced
	 * by rendering the view into a new bitmap; a zero-sized view draws nothing. Draw exceptions
	 * are printed and swallowed.
	 */
	public static void drawPhotoFromView(ImageView photoView, Canvas drawCanvas, DecoModel decoModel, int x, int y) {
		photoView.buildDrawingCache();
		Bitmap photoBitmap = photoView.getDrawingCache(); 
		if (photoBitmap == null || photoBitmap.isRecycled()) {
			// 드로잉 캐시를 얻지 못한 경우 뷰를 직접 그려서 비트맵을 만든다
			photoView.destroyDrawingCache();
			if (photoView.getWidth() == 0 || photoView.getHeight() == 0) {
				return;
			}

			photoBitmap = Bitmap.createBitmap(photoView.getWidth(), photoView.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(photoBitmap);
			photoView.draw(canvas);
		}

		float centerX = photoView.getWidth() / 2.f;
		float centerY = photoView.getHeight() / 2.f;

		float scale = decoModel.getScaleByRotation(decoModel.getRotatedDegrees());
		drawCanvas.save();
		Matrix mat = new Matrix();
		mat.preRotate(decoModel.getRotatedDegrees(), centerX, centerY);
		mat.postScale(decoModel.isFlipped() ? -scale : scale, scale, centerX, centerY);
		// setMatrix replaces the canvas's matrix instead of combining with it; save and restore
		// put the previous one back.
		drawCanvas.setMatrix(mat);
		
		float left = x;
		float top = y;
		try {
			drawCanvas.drawBitmap(photoBitmap, left, top, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			drawCanvas.restore();
			photoView.destroyDrawingCache();
		}
	}
}
