/*
 * Turns the JPEG bytes the camera hands back after a shot into a cropped, scaled and rotated
 * bitmap, lets the deco controller combine decorations into it, and saves the original photo with
 * EXIF data. onPictureTaken picks a path by mode. Test mode only animates and reports ready.
 * Continuous shot restarts the preview and queues an OriginalImageSaveCommand. Single shot runs a
 * SingleShotSaveCommand, which builds the decorated image and then either saves the original from
 * that same bitmap or queues a separate original save. The commands share targetImageRotation,
 * jpegTranParam, the handler and needToDelayToPostReadyToTakeNextPicture, and each
 * ReadyToTakeNextPictureNotifier tells the controller at most once that the next shot may start.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.location.Location;
import android.os.Handler;

import com.nhn.android.common.image.filter.LiveFilterLib;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.MemoryProfileHelper;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.ExifHelper;
import jp.quatenex.pick.android.camera.common.helper.GlobalProfileHelper;
import jp.quatenex.pick.android.camera.common.preference.CameraPreference;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.SavePreference;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.util.CameraBitmapDecoder;
import jp.quatenex.pick.android.camera.common.util.ExceptionUtil;
import jp.quatenex.pick.android.camera.common.util.LocationUtil;
import jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperator;
import jp.quatenex.pick.android.camera.common.util.PhotoBitmapOperatorImpl;
import jp.quatenex.pick.android.camera.common.util.PhotoSaveEventListener;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategy;
import jp.quatenex.pick.android.camera.deco.strategy.ProcessPolicyStrategyHolder;
import jp.quatenex.pick.android.camera.live.controller.DecoController;
import jp.quatenex.pick.android.camera.live.model.LiveMode;
import jp.quatenex.pick.android.camera.shooting.helper.ShotAnimationHelper;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.CameraModel;
import jp.quatenex.pick.android.camera.shooting.model.ExifInfo;
import jp.quatenex.pick.android.camera.shooting.model.ExifLocation;
import jp.quatenex.pick.android.camera.shooting.model.OrientationType;
import jp.quatenex.pick.android.camera.shooting.model.PictureSize;
import jp.quatenex.pick.android.camera.shooting.model.PictureSizeWithSample;
import jp.quatenex.pick.android.camera.shooting.model.ResolutionType;
import jp.quatenex.pick.android.camera.shooting.model.ShotType;
import jp.quatenex.pick.android.camera.shooting.view.CameraControlView;
import jp.quatenex.pick.android.common.exception.OutOfMemoryException;
import jp.quatenex.pick.android.common.helper.HandyAsyncCommandEx;
import jp.quatenex.pick.android.common.helper.HandySerialAsyncTaskEx;
import jp.quatenex.pick.camera.R;

public class CameraPictureCallback implements Camera.PictureCallback {
	private static final LogObject LOG = new LogObject("CameraController");
	/**
	 * URI label attached to every bitmap that makeTargetImage creates.
	 */
	final static String TARGET_SAFE_BITMAP_URI = "CameraController.targetBitmap";

	private final CameraController controller;
	private final CameraLayoutComposer composer;
	private final CameraEventListener listener;
	private final Activity owner;
	private final CameraControlView view;
	private final int orientation;
	private final boolean isFacingFront;
	private final boolean isTestMode;
	private final boolean isFrontCameraReversed;
	private final PictureSizeWithSample pictureSizeWithSample;
	private final AspectRatioType ratio;
	private final ShotType shotType;
	private final SavePreference savePreference;
	private final CameraPreference cameraPreference = CameraPreferenceAsyncImpl.instance();
	private ShotAnimationHelper shotAnimationHelper;
	private final DecoController decoController;
	/**
	 * Added to orientation in updateOrientation; the constructor sets it once from the model's
	 * display orientation.
	 */
	int targetImageRotation = 0;
	/**
	 * Shared by every OriginalImageSaveCommand of this callback; buildImageMetaInformation
	 * rewrites it before each save, and saveOriginalImage passes it along with the JPEG bytes.
	 */
	PhotoBitmapOperator.JpegTranParam jpegTranParam = new PhotoBitmapOperator.JpegTranParam();
	ProcessPolicyStrategy strategy = ProcessPolicyStrategyHolder.getProcessPolicyStrategy();
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds this callback, so posted
	 * readiness runnables run on that thread.
	 */
	Handler handler = new Handler();

	private TrashImageController trashImageController;

	public CameraPictureCallback(CameraController controller, Activity owner, CameraModel model, CameraLayoutComposer composer, CameraEventListener listener, CameraControlView view,
			int orientation, OrientationType inverseOrientationType, TrashImageController trashImageController) {
		this.controller = controller;
		this.composer = composer;
		this.listener = listener;
		this.owner = owner;
		this.view = view;
		this.orientation = orientation;
		this.isFacingFront = model.isFacingFront();
		this.isTestMode = model.isTestMode();
		this.isFrontCameraReversed = model.isFrontCameraReversed();
		this.pictureSizeWithSample = new PictureSizeWithSample(model.getCurrentPictureSizeWithSample());
		this.ratio = model.getAspectRatioType();
		this.shotType = view.getShotType();
		this.savePreference = SavePreferenceAsyncImpl.instance();
		this.shotAnimationHelper = view.getShotAnimationHelper();
		this.decoController = controller.getDecoController();
		this.trashImageController = trashImageController;
		
		// Reset before any command exists, so that only saves from this callback can later reach
		// notifyImageSaved.
		this.trashImageController.reset();
		
		// Stores the display orientation as targetImageRotation, which later counts toward every
		// effective orientation.
		this.setImageRotation(model.getDisplayOrientation(), inverseOrientationType);
	}

	void setImageRotation(int displayOrientation, OrientationType inverseOrientationType) {
		targetImageRotation = displayOrientation;
	}

	/**
	 * Builds one matrix and applies it in a single crop-and-transform call. For the front camera
	 * it first mirrors horizontally when the self-camera flip flag is set, then turns 180 degrees
	 * when the front camera is reversed. After that it scales uniformly and rotates by
	 * effectiveOrientation. Each post call applies after the ones before it, so mirroring happens
	 * in the sensor frame before the image is rotated into place. A SafeBitmap with no bitmap
	 * throws InvalidImageException before any work is done.
	 */
	SafeBitmap makeTargetImage(SafeBitmap takenPicture, float scaleLevel, int effectiveOrientation) {
		HandyProfiler profiler = new HandyProfiler(LOG);

		SafeBitmap targetSafeBitmap = null;

		try {
			final Bitmap bitmap = getBitmapFromSafeBitmap(takenPicture);
			int cropHeight = bitmap.getHeight();
			int cropWidth = bitmap.getWidth();

			Matrix matrix = new Matrix();

			if (isFacingFront) {
				if (cameraPreference.getFlipFlagForSelfCamera()) {
					matrix.postScale(-1.0f, 1.0f);
				}
				if (isFrontCameraReversed) {
					matrix.postRotate(180.0f);
				}
			}
			matrix.postScale(scaleLevel, scaleLevel);
			matrix.postRotate(effectiveOrientation);

			if (AppConfig.isDebug()) {
				LOG.debug(String.format("scaleLevel = %f, effectiveOrientation = %d", scaleLevel, effectiveOrientation));
			}

			int cropX = 0;

			// Square output: the side is the bitmap height, and cropX shifts the window sideways.
			// A 4000x3000 decode gives a 3000x3000 region starting at cropX.
			if (ratio == AspectRatioType.ONE_TO_ONE) {
				cropWidth = cropHeight;
				cropX = composer.getEffectiveImageCropHeightInOneToOne(bitmap.getWidth(), bitmap.getHeight());
				LOG.info("=== " + "cropX : " + cropX);
			}

			targetSafeBitmap = CameraBitmapDecoder.createBitmap(takenPicture, cropX, 0, cropWidth, cropHeight, matrix, true, TARGET_SAFE_BITMAP_URI);
		} finally {
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("makeTargetImage in : " + takenPicture + ", out : " + targetSafeBitmap);
			}
		}

		return targetSafeBitmap;
	}

	/**
	 * Sums the sensor orientation and the display rotation, then negates the sum for the front
	 * camera when flipping is off. Example: orientation 90 and targetImageRotation 90 give 180, or
	 * -180 on an unflipped front camera.
	 */
	private int updateOrientation() {
		int effectiveOrientation = orientation + targetImageRotation;

		if (isFacingFront) {
		  if (cameraPreference.getFlipFlagForSelfCamera() == false) {
		    effectiveOrientation = -effectiveOrientation;
		  }
		}
		return effectiveOrientation;
	}

	/**
	 * A decorated shot never keeps HIGHEST as its original resolution; it drops to HIGH, and any
	 * other setting passes through unchanged.
	 */
	ResolutionType getEffectiveOriginalPhotoResolution() {
		ResolutionType type = savePreference.getPhotoResolution(SavePreference.PhotoType.ORIGINAL);

		if (decoController.isDecorated() == true) {
			if (ResolutionType.HIGHEST.equals(type)) {
				type = ResolutionType.HIGH;
			}
		}

		return type;
	}

	/**
	 * Reads the raw preference, without the downgrade for decorated shots.
	 */
	boolean isOriginalHighest() {
		return ResolutionType.HIGHEST.equals(savePreference.getPhotoResolution(SavePreference.PhotoType.ORIGINAL));
	}

	/**
	 * Starts from the EXIF data of the camera JPEG, then replaces its orientation and size with
	 * those of targetImage. A location is added only when GPS saving is on and one is available.
	 * The continuous-shot flag is passed to the save.
	 */
	private PhotoSaveEventListener.SaveResultType saveOriginalImage(PhotoBitmapOperator bitmapOperator, byte[] data, SafeBitmap targetImage, int orientation) {
		ExifInfo exifInfo = ExifHelper.getExifInfoFromImageData(data);
		exifInfo.setOrientation(orientation);
		exifInfo.imageWidth = targetImage.getWidth();
		exifInfo.imageLength = targetImage.getHeight();

		if (savePreference.isTakenPhotoGPSInfoSaving()) {
			Location curLocation = new LocationUtil().getCurrentLocation();
			if (curLocation != null) {
				exifInfo.location = new ExifLocation(curLocation);
			}
		}

		return bitmapOperator.saveOriginalPhotoToExternal(new PhotoBitmapOperator.CapturedImage(data, jpegTranParam, targetImage), ShotType.ContinuousShot.equals(shotType), exifInfo);
	}

	/**
	 * Decodes with the sample size from scaleBuilder. Exactly one of the two orientations is
	 * non-zero. With needToRotateTargetImage, the target pixels are rotated and combine gets 0.
	 * Without it, the pixels stay unrotated and combine gets the rotation. The decoded bitmap is
	 * freed here unless makeTargetImage returned that same bitmap.
	 */
	SafeBitmap populateTargetImage(byte[] data, ScaleBuilder scaleBuilder, int effectiveOrientation, boolean needToRotateTargetImage) {
		MemoryProfileHelper.infoHeapMemoryInfo("populateTargetImage");

		SafeBitmap takenImage = new SafeBitmap();
		SafeBitmap targetImage = takenImage;

		try {
			takenImage = CameraBitmapDecoder.decodeByteArray(data, 0, data.length, "CameraController.takenPicuture", scaleBuilder.getSampleSize());
			int targetImageOrientation = needToRotateTargetImage ? effectiveOrientation : 0;
			int combinedImageOrientation = !needToRotateTargetImage ? effectiveOrientation : 0;
			targetImage = makeTargetImage(takenImage, scaleBuilder.getScaleLevel(), targetImageOrientation);

			decoController.combine(targetImage, combinedImageOrientation, isFacingFront);
		} finally {
			// If makeTargetImage throws, targetImage is still the empty initial wrapper, so the
			// decoded bitmap differs from it and is released. When both wrappers share one bitmap,
			// only the decode wrapper is cleared and the pixels stay owned by targetImage.
			if (takenImage.getBitmap() != targetImage.getBitmap()) {
				takenImage.release();
			} else {
				takenImage.clear();
			}
		}

		return targetImage;
	}

	private boolean isSingleShot() {
		return ShotType.SingleShot.equals(shotType);
	}

	/**
	 * The saving count goes up before queuing, and OriginalImageSaveCommand.onResult brings it
	 * back down. A single shot with no delayed notification goes through the process policy
	 * strategy; every other case goes to SAVE_SINGLE_EXECUTOR.
	 */
	private void saveOriginalImageAsync(byte[] data, ReadyToTakeNextPictureNotifier notifier) {
		HandySerialAsyncTaskEx saveOriginalTask = new HandySerialAsyncTaskEx(new OriginalImageSaveCommand(data, notifier));

		controller.increaseSavingImage();

		if (isSingleShot() && needToDelayToPostReadyToTakeNextPicture == false) {
			strategy.pushSaveTask(saveOriginalTask);
		} else {
			saveOriginalTask.executeOnExecutor(PhotoBitmapOperator.SAVE_SINGLE_EXECUTOR);
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		if (AppConfig.isDebug()) {
			LOG.info("onPictureTaken");
		}

		GlobalProfileHelper.tick();

		// The view may page only during continuous shooting or in test mode.
		view.setPageable(ShotType.ContinuousShot.equals(shotType) || isTestMode);

		// Missing or empty data resets the view and model and is reported as an out-of-memory
		// failure, with nothing saved.
		if (data == null || data.length == 0) {
			controller.resetViewAndModel();
			listener.onException(R.string.failed_to_take_a_photo, new OutOfMemoryException());

			return;
		}

		LiveFilterLib.getInstance().resume();

		// Test mode saves nothing and reports readiness with an empty bitmap.
		if (this.isTestMode) {
			this.shotAnimationHelper.runSavedAnimation();
			controller.onReadyToTakeNextPicture(new SafeBitmap(), ShotType.ContinuousShot);
		} else if (ShotType.ContinuousShot.equals(shotType)) {
			// The preview restarts before saving begins. No notifier is passed, because readiness
			// in continuous mode comes from notifyReadyToTakeNextPictureIfContinuousShot.
			controller.startPreviewSafely();
			saveOriginalImageAsync(data, null);
		} else {
			HandySerialAsyncTaskEx processTask = new HandySerialAsyncTaskEx(new SingleShotSaveCommand(data));
			processTask.executeOnExecutor(PhotoBitmapOperator.SAVE_SINGLE_EXECUTOR);
		}
	}

	/**
	 * One-shot guard: the first call notifies and every later call does nothing. immediately=true
	 * calls the controller on the current thread; otherwise the call is posted to the handler.
	 */
	class ReadyToTakeNextPictureNotifier {
		private boolean notified = false;
		private final SafeBitmap targetImage;

		public ReadyToTakeNextPictureNotifier(SafeBitmap targetImage) {
			this.targetImage = targetImage;
		}

		public void notifyReadyToTakeNextPicture(boolean immediately) {
			if (notified == false) {
				notified = true;
				if (immediately == true) {
					controller.onReadyToTakeNextPicture(targetImage, shotType);
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							controller.onReadyToTakeNextPicture(targetImage, shotType);
						}
					});
				}
			}
		}
	}

	/**
	 * Saves the original photo. It works out orientation and crop parameters, builds the target
	 * image unless that can be skipped, signals readiness, then writes the file. resultType starts
	 * as SYSTEM_ERROR, so a failure before saving shows that message.
	 */
	class OriginalImageSaveCommand implements HandyAsyncCommandEx {
		private final PhotoBitmapOperator bitmapOperator = new PhotoBitmapOperatorImpl(owner);
		private final ReadyToTakeNextPictureNotifier notifier;
		SafeBitmap targetImage = new SafeBitmap();
		PhotoSaveEventListener.SaveResultType resultType = PhotoSaveEventListener.SaveResultType.SYSTEM_ERROR;
		int effectiveOrientation;

		private final byte data[];

		public OriginalImageSaveCommand(byte[] data, ReadyToTakeNextPictureNotifier notifier) {
			this.data = data;
			this.notifier = notifier;
		}

		private void buildImageMetaInformation() {
			this.effectiveOrientation = updateOrientation();

			if (AppConfig.isDebug()) {
				LOG.info(String.format("=== %d(effectiveOrientation) = %d(orientation) + %d(targetImageRotation)", effectiveOrientation, orientation, targetImageRotation));
			}

			PictureSize pictureSize = pictureSizeWithSample.getPictureSize();
			// Both dimensions take the picture height. xOffset is the composer's 1:1 crop offset,
			// or 0 for other ratios.
			jpegTranParam.width = pictureSize.height;
			jpegTranParam.height = pictureSize.height;

			if (ratio == AspectRatioType.ONE_TO_ONE) {
				jpegTranParam.xOffset = composer.getEffectiveImageCropHeightInOneToOne(pictureSize.width, pictureSize.height);
			} else {
				jpegTranParam.xOffset = 0;
			}
		}

		@Override
		public boolean executeExceptionSafely() {
			HandyProfiler profiler = new HandyProfiler(LOG);

			buildImageMetaInformation();

			try {
				populateTargetImage(data);
				if(notifier != null) {
					// Used on the single-shot rebuild path; if SingleShotSaveCommand.onResult
					// already notified, this call does nothing.
					notifier.notifyReadyToTakeNextPicture(false);
				}
				notifyReadyToTakeNextPictureIfContinuousShot();

				resultType = saveOriginalImage(bitmapOperator, data, targetImage, effectiveOrientation);
				return resultType.equals(PhotoSaveEventListener.SaveResultType.SUCCEEDED);
			} finally {
				if (AppConfig.isDebug()) {
					profiler.tockWithDebug("saveOriginalImage " + targetImage);
				}

				// Running this again in finally makes sure continuous mode is told to go on even
				// when populating or saving throws; on success a second readiness runnable is
				// posted.
				notifyReadyToTakeNextPictureIfContinuousShot();
			}
		}

		private void populateTargetImage(byte[] data) {
			ResolutionType resolutionType = getEffectiveOriginalPhotoResolution();
			if (canSkipToPopulateTargetImage(resolutionType)) {
				LOG.debug("populateTargetImage skipped");
			} else {
				ScaleBuilder scaleBuilder = new ScaleBuilder(pictureSizeWithSample, ratio, resolutionType);
				scaleBuilder.build();
				// Passing false leaves the pixels unrotated and hands the rotation to combine;
				// saveOriginalImage records effectiveOrientation in EXIF.
				targetImage = CameraPictureCallback.this.populateTargetImage(data, scaleBuilder, effectiveOrientation, false);
			}
		}

		private boolean canSkipToPopulateTargetImage(ResolutionType resolutionType) {
			// Skipping needs HIGHEST resolution, the rear camera and no decoration.
			return resolutionType.equals(ResolutionType.HIGHEST) && (isFacingFront == false) && (decoController.isDecorated() == false);
		}

		private void notifyReadyToTakeNextPictureIfContinuousShot() {
			if (ShotType.ContinuousShot.equals(shotType)) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						controller.onReadyToTakeNextPicture(new SafeBitmap(), shotType);
					}
				});
			}
		}

		@Override
		public void onResult(boolean result, Exception exception) {
			if (ShotType.ContinuousShot.equals(shotType)) {
				shotAnimationHelper.runSavedAnimation();
			}

			targetImage.release();

			controller.onPictureSavedExternal(result, bitmapOperator.getLastOriginalSavedImageInfo());
			controller.decreaseSavingImage();

			if (isSingleShot() == true) {
				trashImageController.notifyImageSaved(bitmapOperator.getLastUriOfSavedImage());
			}
			
			if (!result) {
				if (exception != null) {
					CustomToastHelper.show(String.format("%s (%s)", owner.getString(R.string.failed_to_take_a_photo), ExceptionUtil.getSimpleMessageFromException(exception)));
				} else {
					CustomToastHelper.show(resultType.getTextResId());
				}

				LOG.error(exception);
			}
		}
	}

	/**
	 * Set when a single shot must rebuild its original and a filter is active. Then
	 * saveOriginalImageAsync uses the executor instead of the strategy, and
	 * SingleShotSaveCommand.onResult skips its immediate notification, so readiness is posted from
	 * OriginalImageSaveCommand once the original's target image is built.
	 */
	private boolean needToDelayToPostReadyToTakeNextPicture = false;

	/**
	 * Builds the decorated image for a single shot, with the target pixels rotated. If the
	 * decorated and effective original resolutions match, it also saves that bitmap as the
	 * original; otherwise it queues a separate original save in onResult.
	 */
	private final class SingleShotSaveCommand implements HandyAsyncCommandEx {
		SafeBitmap targetImage = new SafeBitmap();
		/**
		 * Only a placeholder; buildDecoratedImageFromData replaces it with a notifier that wraps
		 * the real target image.
		 */
		ReadyToTakeNextPictureNotifier notifier = new ReadyToTakeNextPictureNotifier(targetImage);

		private final PhotoBitmapOperator bitmapOperator = new PhotoBitmapOperatorImpl(owner);
		private final byte data[];

		private SingleShotSaveCommand(byte[] data) {
			this.data = data;
		}

		@Override
		public boolean executeExceptionSafely() {
			MemoryProfileHelper.infoHeapMemoryInfo("onPictureTaken");
			try {
				return buildDecoratedImageFromData(data);
			} finally {
				GlobalProfileHelper.tock("SingleShotSaveCommand");
			}
		}

		private boolean buildDecoratedImageFromData(byte[] data) {
			int effectiveOrientation = updateOrientation();

			// Scaled for the decorated resolution, with the original-HIGHEST flag passed along.
			ScaleBuilder scaleBuilder = new ScaleBuilder(pictureSizeWithSample, ratio, savePreference.getPhotoResolution(SavePreference.PhotoType.DECORATED), isOriginalHighest());
			scaleBuilder.build();

			targetImage = populateTargetImage(data, scaleBuilder, effectiveOrientation, true);

			notifier = new ReadyToTakeNextPictureNotifier(targetImage);

			needToDelayToPostReadyToTakeNextPicture = needToRebuildImageForOriginal() && isFiltered();

			// Same resolution for both outputs: the decorated bitmap is saved as the original with
			// EXIF orientation 0, because its pixels are already rotated. increase and release
			// form a pair around the save, so the notifier's posted callback still holds the
			// bitmap.
			if (needToRebuildImageForOriginal() == false) {
				LOG.info("=== no need to rebuild image for original ===");
				targetImage.increase();

				try {
					notifier.notifyReadyToTakeNextPicture(false);
					CameraPictureCallback.this.saveOriginalImage(bitmapOperator, data, targetImage, 0);
				} finally {
					targetImage.release();
				}
			}
			// Returns true whenever nothing is thrown.
			return true;
		}

		/**
		 * Enum identity comparison; the original resolution already includes the HIGHEST-to-HIGH
		 * downgrade for decorated shots.
		 */
		boolean needToRebuildImageForOriginal() {
			return savePreference.getPhotoResolution(SavePreference.PhotoType.DECORATED) != getEffectiveOriginalPhotoResolution();
		}

		@Override
		public void onResult(boolean result, Exception exception) {
			if (result == false) {
				targetImage.release();

				controller.resetViewAndModel();

				listener.onException(R.string.failed_to_take_a_photo, new OutOfMemoryException(exception));
			} else {
				if (needToDelayToPostReadyToTakeNextPicture == false) {
					notifier.notifyReadyToTakeNextPicture(true);
				}

				if (needToRebuildImageForOriginal()) {
					saveOriginalImageAsync(data, notifier);
				} else {
					trashImageController.notifyImageSaved(bitmapOperator.getLastUriOfSavedImage());
				}
			}
		}
	}

	boolean isFiltered() {
		return decoController.isDecorated(LiveMode.FILTER);
	}

	/**
	 * Throws InvalidImageException instead of returning null, so callers can use the bitmap
	 * directly.
	 */
	Bitmap getBitmapFromSafeBitmap(SafeBitmap takenImage) {
		final Bitmap bitmap = takenImage.getBitmap();

		if (bitmap == null) {
			throw new InvalidImageException("safeBitmap has null bitmap");
		}

		return bitmap;
	}
}
