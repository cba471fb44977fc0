/*
 * Drives the native cosmetic filter for one base image: it holds a reference-counted base bitmap,
 * loads it into the native filter, runs or restores face detection, keeps the eye, mouth and chin
 * rectangles in step with the native face region, and runs filter operations into a caller's
 * bitmap. startFaceDetection reads the base bitmap, so setBaseImage must come first. The
 * imageAngle and faceAngle fields remember what was last sent to the native side, and setting
 * either to INVALID_ANGLE makes the next process call send the image or face region again. Between
 * startBatchProcess and endBatchProcess, process works on the caller's bitmap with coordinates
 * scaled by the batch factors instead of on the base image.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;

import com.nhn.android.common.image.filter.CosmeticFilter;
import com.nhn.android.common.image.filter.CosmeticFilter.FaceRegion;
import com.nhn.android.common.image.filter.CosmeticFilter.Operation;
import com.nhn.android.common.image.filter.TouchParams;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;
import jp.quatenex.pick.camera.R;

public class CosmeticFilterHelper {
	/**
	 * Sentinel that equals no angle returned by getFaceDegree, so comparing an angle field against
	 * it always forces a resend.
	 */
	private static final int INVALID_ANGLE = -1000;
	/**
	 * Held in faceDetectionResult until native detection runs, setFaceRegion sets it to 0, or
	 * onRestoreInstanceState replaces it.
	 */
	private static final int FACE_DETECTION_NOT_DONE = -1000;
	private static final String KEY_FACE_REGION = "beauty_key_face_region";
	private static final String KEY_FACE_DETECTION_RESULT = "beauty_key_face_detection_result";
	private static final LogObject LOG = BeautyControllerImpl.LOG;
   
    /**
     * Angle at which the stored rectangles were last pushed natively; setFaceRegionWithRotate
     * pushes again only when the requested angle differs.
     */
    private int faceAngle = INVALID_ANGLE;
    /**
     * Angle of the image last loaded into the native filter; process reloads the image when it
     * differs from the current face angle.
     */
    private int imageAngle = INVALID_ANGLE;
    /**
     * Face part rectangles from setFaceRegion, in base image coordinates; while leftEye is null
     * setFaceRegionWithRotate pushes nothing.
     */
    private RectF leftEye;
    private RectF rightEye;
    private RectF mouth;
    private RectF chin;
    /**
     * Size of the bitmap last loaded by process, used to size rotateBitmap.
     */
    private int imageWidth;
    private int imageHeight;
    private int faceDetectionResult = FACE_DETECTION_NOT_DONE;
    
    /**
     * Reused for drawing into the result bitmap when the face angle is not zero.
     */
    private Canvas tempCanvas = new Canvas();
    private Paint rotatePaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    /**
     * Holds one reference, taken in setBaseImage and dropped when replaced or on release.
     */
    private SafeBitmap baseSafeBitmap;

    /**
     * True between startBatchProcess and endBatchProcess; switches process to the caller's bitmap
     * and to currentFaceRegion scaled by the two factors below.
     */
    private boolean isBatchProcess = false;
	private float scaleXForBatchProcess;
	private float scaleYForBatchProcess;
	/**
	 * Scratch output for the native filter at non-zero face angles, kept across calls and
	 * reallocated when the loaded image size changes.
	 */
	private Bitmap rotateBitmap;
	
	/**
	 * Last region read from or restored for the native filter; when non-null, startFaceDetection
	 * pushes it instead of detecting again, and batch mode scales it.
	 */
	private CosmeticFilter.FaceRegion currentFaceRegion;

	private final CosmeticFilter filter = new CosmeticFilter();

	public CosmeticFilterHelper() {
	}
	
    /**
     * Each native wrapper catches UnsatisfiedLinkError so a missing native library is logged
     * instead of crashing; the int-returning ones then report 2.
     */
    private void nativeReleaseTouchCache()  {
    	try {
			filter.releaseTouchCache();
		} catch (UnsatisfiedLinkError e) {
			LOG.error("Native method not found. ", e);
		}
    }
    
    /**
     * Only this wrapper and nativeProcess also show a toast when the library is missing.
     */
    private int nativeSetImage(final Bitmap orgImage)  {
    	int result = 2;
    	try {
			result = filter.setImage(orgImage);
		} catch (UnsatisfiedLinkError e) {
			LOG.error("Native method not found. ", e);
			CustomToastHelper.show(R.string.failed_to_load_filter_library);
		}
    	return result;
    }

    private int nativeProcess(final Operation operation, final Bitmap outImage, final boolean isTouching)  {
    	int result = 2;
		try {
			result = filter.process(operation, outImage, isTouching);
		} catch (UnsatisfiedLinkError e) {
			LOG.error("Native method not found. ", e);
			CustomToastHelper.show(R.string.failed_to_load_filter_library);
		}
    	return result;
    }

    private int nativeStartFaceDetection(Context context) {
		int ret = 2;
		try {
			ret = filter.startFaceDetection(context);
		} catch (UnsatisfiedLinkError e) {
			LOG.error("Native method not found. ", e);
		}
		return ret;
    }
    
    private void nativeEndFaceDetection() { 
		try {
			filter.releaseFaceDetection();
		} catch (UnsatisfiedLinkError e) {
			LOG.error("Native method not found. ", e);
		}
    }
    
    private int nativeGetFaceRegion(FaceRegion out) {
    	int ret = 2;
		try {
			ret = filter.nativeGetFaceRegion(out);
		} catch (UnsatisfiedLinkError e) {
			LOG.error("Native method not found. ", e);
		}
		return ret;
    }
    
	private int nativeSetFaceRegion(FaceRegion in) {
		int ret = 2;
		try {
			ret = filter.nativeSetFaceRegion(in);
		} catch (UnsatisfiedLinkError e) {
			LOG.error("Native method not found. ", e);
		}
		return ret;
	}
	
	private void nativeSetUndoBufferSize(int buffersize) {
		try {
			filter.nativeSetUndoBufferSize(buffersize);
		} catch (UnsatisfiedLinkError e) {
			LOG.error("Native method not found. ", e);
		}
	}

    /**
     * Sets the undo buffer size before loading the base image, then either runs native detection
     * and caches the region it finds, or pushes the cached region back. On the cached path the
     * returned faceDetectionResult is left unchanged, for example the value onRestoreInstanceState
     * put there.
     */
    public int startFaceDetection(Context context) {
    	nativeSetUndoBufferSize(MemoryStrategy.strategy.getBeautyUndoSize());
    	
    	long t1 = SystemClock.elapsedRealtime();
    	nativeSetImage(baseSafeBitmap.getBitmap());
    	// The base bitmap is loaded unrotated, so the loaded angle becomes 0 and process need not
    	// reload it at angle 0.
    	imageAngle = 0; // stable bitmap angle
    	
    	LOG.debug("startFaceDetection currentFaceRegion=" + currentFaceRegion);
    	if (currentFaceRegion == null) {
    		this.faceDetectionResult = nativeStartFaceDetection(context);
    		updateCurrentFaceRegion();
    	} else {
    		nativeSetFaceRegion(currentFaceRegion);
    	}
    	
    	
    	long t2 = SystemClock.elapsedRealtime();
    	LOG.debug("faceRecognize ret=" + faceDetectionResult + ", " + (t2 - t1));
    	return faceDetectionResult;
    }

    public int getFaceRegion(FaceRegion fr) {
    	int ret = nativeGetFaceRegion(fr);
    	LOG.debug("getFaceRegion result ret=" + ret + ", " + fr);
    	return ret;
    }
    
    public void releaseTouchCache() {
    	nativeReleaseTouchCache();
    }
    
    /**
     * Resetting faceAngle makes the next non-batch process push these rectangles natively, and
     * faceDetectionResult 0 records that a region is now known.
     */
    public void setFaceRegion(RectF leftEye, RectF rightEye, RectF mouth, RectF chin) {
    	this.leftEye = leftEye;
    	this.rightEye = rightEye;
    	this.mouth = mouth;
    	this.chin = chin;
    	LOG.debug("CosmeticFilterHelper.setFaceRegion " + leftEye + ", " + rightEye + ", " + mouth + ", " + chin);
    	
		faceAngle = INVALID_ANGLE;
		faceDetectionResult = 0;
    }
    
    public void setBaseImage(final SafeBitmap safeBitmap) {
    	LOG.debug("set base 1 " + baseSafeBitmap + " -> " + safeBitmap + ", old angle=" + imageAngle);
    	// The new reference is taken before the old one is dropped, so passing the current bitmap
    	// again, as endBatchProcess does, never brings its count to zero in between.
    	if (safeBitmap != null) {
    		safeBitmap.increase();
    	}
    	if (baseSafeBitmap != null) {
    		baseSafeBitmap.release();
    	}
    	baseSafeBitmap = safeBitmap;
    	// Makes the next process call load the new image into the native filter.
    	imageAngle = INVALID_ANGLE;
    	LOG.debug("set base 2 " + baseSafeBitmap);
    }
    
    public SafeBitmap getBaseImage() {
    	return baseSafeBitmap;
    }

    /**
     * Returns 1 without running the filter when the base bitmap is null; otherwise the native
     * result, or 2 if the library is missing.
     */
    public int process(final Operation operation, final Bitmap resultBitmap, boolean isTouch) {
    	int result = 0;
    	if (isBatchProcess) {
			// In batch mode resultBitmap is both source and destination, touch coordinates are
			// scaled to its size, and the touch cache is dropped after every call.
			result = process(resultBitmap, getScaledOperation(operation, scaleXForBatchProcess, scaleYForBatchProcess), resultBitmap, isTouch);
			nativeReleaseTouchCache();
    	} else {
    		Bitmap bitmap = baseSafeBitmap.getBitmap();
    		if (bitmap == null) {
    			result = 1;
    		} else {
    			result = process(bitmap, operation, resultBitmap, isTouch);
    		}
    	}
    	return result;
    }
    
	/**
	 * Reloads the native image whenever the loaded angle is stale, and on every batch call since
	 * the batch bitmap can change, then pushes the face region before running the operation.
	 */
	private int process(final Bitmap bitmap, final Operation operation, final Bitmap resultBitmap, boolean isTouch) {
		int faceDegrees = getFaceDegree();
    	LOG.debug("process 1 faceDegrees=" + faceDegrees + ", last faceAngle="  + faceAngle + ", imageAngle=" + imageAngle + " batch=" + isBatchProcess + ", leftEye=" +leftEye );
    	if (imageAngle != faceDegrees || isBatchProcess) {
    		Bitmap rotatedBitmap = ImageUtils.rotate(bitmap, faceDegrees, false);
    		LOG.debug("process 2 rotate bitmap=" + rotatedBitmap + ", " + bitmap);
    		nativeSetImage(rotatedBitmap);
    		// ImageUtils.rotate can hand back the input itself; only a separate copy is recycled
    		// here.
    		if (rotatedBitmap != bitmap) {
    			rotatedBitmap.recycle();
    		}
			imageWidth = rotatedBitmap.getWidth();
			imageHeight = rotatedBitmap.getHeight();
    		imageAngle = faceDegrees;
    	}
    	if (isBatchProcess) {
    		// Rotation is about the source bitmap's centre using integer halves, so a
    		// 1001-pixel-wide bitmap gives centerX 500.
    		setFaceRegionWithRotateForBatch(faceDegrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    	} else {
    		setFaceRegionWithRotate(faceDegrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    	}
    	LOG.debug("process 2 faceDegrees=" + faceDegrees + ", last faceAngle="  + faceAngle + ", imageAngle=" + imageAngle );
    	int result;
    	if (faceDegrees == 0) {
    		LOG.debug("process no rotation");
			result = nativeProcess(operation, resultBitmap, isTouch);
    	} else {
    		if (rotateBitmap == null) {
				LOG.debug("process rotation1");
				rotateBitmap = Bitmap.createBitmap(imageWidth, imageHeight, resultBitmap.getConfig());
    		} else if (rotateBitmap.getWidth() != imageWidth || rotateBitmap.getHeight() != imageHeight) {
    			rotateBitmap.recycle();
				LOG.debug("process rotation2");
    			rotateBitmap = Bitmap.createBitmap(imageWidth, imageHeight, resultBitmap.getConfig());
    		}
			result = nativeProcess(operation, rotateBitmap, isTouch);
			tempCanvas.setBitmap(resultBitmap);
			LOG.debug("process result=" + result + ", " + imageWidth + ", " + imageHeight);
			tempCanvas.save();
			tempCanvas.rotate(90, imageWidth / 2, imageHeight / 2);
			tempCanvas.drawBitmap(bitmap, 0, 0, rotatePaint);
			tempCanvas.restore();
    	}
		return result;
	}

    /**
     * Drops the base reference, clears the native image and ends native face detection;
     * setBaseImage and startFaceDetection are needed again before processing.
     */
    public void release() {
		setBaseImage(null);
		nativeSetImage(null);
		nativeEndFaceDetection();
    }

    private int getFaceDegree() {
		return 0;
    }

	/**
	 * Rotates the four stored rectangles about the given centre, normalises them with
	 * adjustFaceRegion, pushes them natively and re-reads currentFaceRegion from the native filter
	 * so batch mode maps the same region. Does nothing while the angle is unchanged or no
	 * rectangles are set.
	 */
	private void setFaceRegionWithRotate(final int faceDegrees, float centerX, float centerY) {
		if (faceAngle != faceDegrees) {
			faceAngle = faceDegrees;
			if (leftEye != null) {
				FaceRegion faceRegion = new FaceRegion();
		    	Matrix m = new Matrix();
				m.setRotate(faceDegrees, centerX, centerY);
				LOG.debug("setFace before " + leftEye + ", " + rightEye + ", " + mouth + ", " + chin);
				mapRect(m, leftEye, faceRegion.leftEye);
				mapRect(m, rightEye, faceRegion.rightEye);
				mapRect(m, mouth, faceRegion.mouth);
				mapRect(m, chin, faceRegion.chin);
				LOG.debug("setFace rotated " + faceDegrees + " region=" + faceRegion.leftEye + ", " + faceRegion.rightEye + ", " + faceRegion.mouth + ", " + faceRegion.chin);
				adjustFaceRegion(faceRegion);
				
				LOG.debug("setFace verified " + faceRegion.leftEye + ", " + faceRegion.rightEye + ", " + faceRegion.mouth + ", " + faceRegion.chin);
				nativeSetFaceRegion(faceRegion);
				
				updateCurrentFaceRegion();
			}
		}
	}
	
	/**
	 * Builds a fresh scaled and rotated region from all six parts on every call; currentFaceRegion
	 * itself stays unscaled so endBatchProcess can push it back.
	 */
	private void setFaceRegionWithRotateForBatch(final int faceDegrees, float centerX, float centerY) {
		final FaceRegion src = currentFaceRegion;
		LOG.debug("setFace before " + src);
		final FaceRegion dst = new FaceRegion();
    	Matrix m = new Matrix();
		m.setRotate(faceDegrees, centerX, centerY);

		mapRectForBatch(m, src.face, dst.face);
		mapRectForBatch(m, src.leftEye, dst.leftEye);
		mapRectForBatch(m, src.rightEye, dst.rightEye);
		mapRectForBatch(m, src.mouth, dst.mouth);
		mapRectForBatch(m, src.chin, dst.chin);
		mapRectForBatch(m, src.nose, dst.nose);

		LOG.debug("setFace verified " + dst);
		nativeSetFaceRegion(dst);
	}

	/**
	 * Makes each part at least as wide as it is tall, then swaps the eyes so leftEye ends with the
	 * larger left edge, that is further right in the image.
	 */
	private static void adjustFaceRegion(FaceRegion faceRegion) {
		ensureHorizontalRect(faceRegion.leftEye);
		ensureHorizontalRect(faceRegion.rightEye);
		ensureHorizontalRect(faceRegion.mouth);
		ensureHorizontalRect(faceRegion.chin);
		if (faceRegion.leftEye.left < faceRegion.rightEye.left) {
			Rect temp = faceRegion.leftEye;
			faceRegion.leftEye = faceRegion.rightEye;
			faceRegion.rightEye = temp;
		}
	}

	/**
	 * A taller-than-wide rect is turned about its centre: 10 wide by 30 high centred at (50, 50)
	 * becomes (35, 45, 65, 55), 30 wide by 10 high. Odd sizes lose a pixel to integer halving.
	 */
	private static void ensureHorizontalRect(Rect rect) {
		int w = rect.width();
		int h = rect.height();
		int x = rect.centerX();
		int y = rect.centerY();
		if (w < h) {
			rect.set(x - h / 2, y - w / 2, x + h / 2, y + w / 2);
		}
	}
	
	/**
	 * The casts truncate toward zero, so a mapped edge at 12.9 becomes 12.
	 */
	private void mapRect(Matrix m, RectF src, Rect dst) {
		RectF r = new RectF(src);
		m.mapRect(r);
		dst.set((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
	}

	/**
	 * With a scale of 2, the rect (10, 20, 30, 40) becomes (20, 40, 60, 80) before being rotated
	 * about the batch bitmap's centre.
	 */
	private void mapRectForBatch(Matrix m, Rect src, Rect dst) {
		RectF r = new RectF(src);
		//When batch processing, rect is mapped at Rect with scaled only. 
		r.left =  scaleXForBatchProcess * r.left;
		r.right = scaleXForBatchProcess * r.right;
		r.top =  scaleYForBatchProcess * r.top;
		r.bottom = scaleYForBatchProcess * r.bottom;
		
		m.mapRect(r);
		dst.set((int)r.left, (int)r.top, (int)r.right, (int)r.bottom);
	}

	/**
	 * Only records the mode and scale factors; the bitmaps to work on arrive through later process
	 * calls.
	 */
	public void startBatchProcess(final Bitmap bitmap, float scaleX, float scaleY) {
		isBatchProcess = true;
		scaleXForBatchProcess = scaleX;
		scaleYForBatchProcess = scaleY;
    	LOG.debug("process batch start " + scaleX + ", " + scaleY + ", faceRegion=" + currentFaceRegion);
	}

	/**
	 * Setting the base image to itself resets imageAngle so the next normal process reloads the
	 * base image, and pushing the unscaled currentFaceRegion replaces the scaled region left by
	 * batch calls.
	 */
	public void endBatchProcess() {
		setBaseImage(baseSafeBitmap);
		LOG.debug("process batch end faceRegion=" + currentFaceRegion);
		nativeSetFaceRegion(currentFaceRegion);
		isBatchProcess = false;
	}
	
	/**
	 * Returns the operation itself when it has no touch params; otherwise it scales the touch
	 * params reached through a new Operation built from it. Radius follows scaleX only: X 100, Y
	 * 40 and radius 20 with scales 2.5 and 2 become 250, 80 and 50.
	 */
	private static Operation getScaledOperation(Operation operation, float scaleX, float scaleY) {
		Operation resultOperation = operation;
		if (operation.getTouchParams() != null) {
			Operation newOperation = new Operation(operation);
			TouchParams[] touchParams = newOperation.getTouchParams();
			if (touchParams != null) {
				for (TouchParams tp : touchParams) {
					tp.X = (int) (tp.X * scaleX); 
					tp.Y = (int) (tp.Y * scaleY);
					tp.radius = (int) (tp.radius * scaleX);
				}
			}
			resultOperation = newOperation;
		}
		return resultOperation;
	}

	/**
	 * Stores the region even when the native call fails, in which case it holds whatever new
	 * FaceRegion() starts with.
	 */
	private void updateCurrentFaceRegion() {
		FaceRegion fr = new FaceRegion();
		int ret = nativeGetFaceRegion(fr);
		LOG.debug("updateCurrentFaceRegion fr=" + fr + ", ret=" + ret);
		currentFaceRegion = fr;
	}

	/**
	 * Saving the region lets the restored helper skip native detection in startFaceDetection.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable(KEY_FACE_REGION, currentFaceRegion);
		outState.putInt(KEY_FACE_DETECTION_RESULT, faceDetectionResult);
		LOG.debug("onSaveInstanceState " + currentFaceRegion + ", " + faceDetectionResult);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		FaceRegion restoredFaceRegion = savedInstanceState.getParcelable(KEY_FACE_REGION);
		faceDetectionResult = savedInstanceState.getInt(KEY_FACE_DETECTION_RESULT);
		LOG.debug("onRestoreInstanceState currentFaceRegion=" + restoredFaceRegion + " " + faceDetectionResult);
		currentFaceRegion = restoredFaceRegion;
	}
}
