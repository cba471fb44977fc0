/*
 * Picks one picture size from the sizes a camera reports. Each Camera.Size is wrapped as a
 * PictureSize, the list is sorted by that class's natural ordering, and the first element wins.
 * The sampled path also pairs every size with sample values 1 and 2 and returns whichever pairing
 * sorts first, unless forceHighest is set. In that case it keeps sample 1 on the plain pick. Debug
 * builds log the sorted candidates.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;

public class ProperSizeBuilder {
	private static final LogObject LOG = new LogObject("CameraController");

	public static PictureSize getProperPictureSize(List<Camera.Size> sizeList) {
		return getProperPictureSizeEx(populatePictureSizeFromSize(sizeList));
	}

	/**
	 * Asserts the input is non-null and non-empty, so the later get(0) calls always have an
	 * element when entered through the public Camera.Size methods.
	 */
	private static ArrayList<PictureSize> populatePictureSizeFromSize(List<Camera.Size> sizeList) {
		AssertException.assertNotNull(sizeList);
		AssertException.assertTrue(sizeList.size() > 0);
		ArrayList<PictureSize> pictureSizeList = new ArrayList<PictureSize>();
		for (Camera.Size size : sizeList) {
			pictureSizeList.add(new PictureSize(size));
		}
		return pictureSizeList;
	}

	/**
	 * Precondition: non-empty list, since nothing here asserts it and get(0) would throw. Sorts
	 * the caller's list in place, so its order is changed after the call.
	 */
	public static PictureSize getProperPictureSizeEx(List<PictureSize> sizeList) {
		Collections.sort(sizeList);
		PictureSize estimatedProperSize = sizeList.get(0);

		if (AppConfig.isDebug()) {
			LOG.debug("getProperSize.sorted : " + sizeList);
			LOG.debug("estimated result : " + estimatedProperSize);
		}
		return estimatedProperSize;
	}

	/**
	 * With forceHighest, the winning size is fixed to sample 1. Otherwise the choice is delegated
	 * to getProperPictureSizeWithSampleEx, which can also pick sample 2.
	 */
	public static PictureSizeWithSample getProperPictureSizeWithSample(List<Camera.Size> sizeList, boolean forceHighest) {
		ArrayList<PictureSize> pictureSizeList = populatePictureSizeFromSize(sizeList);
		PictureSizeWithSample pictureSizeWithSample;
		if (forceHighest) {
			pictureSizeWithSample = new PictureSizeWithSample(getProperPictureSizeEx(pictureSizeList), 1);
		} else {
			pictureSizeWithSample = getProperPictureSizeWithSampleEx(pictureSizeList);
		}

		if (AppConfig.isDebug()) {
			LOG.info(String.format("getProperPictureSizeWithSample (%s) = %s", forceHighest, pictureSizeWithSample));
		}

		return pictureSizeWithSample;
	}

	/**
	 * Builds two candidates per size, so sizes A and B become A/1, A/2, B/1 and B/2, and the sort
	 * over all four decides the result.
	 */
	public static PictureSizeWithSample getProperPictureSizeWithSampleEx(List<PictureSize> sizeList) {
		AssertException.assertNotNull(sizeList);
		AssertException.assertTrue(sizeList.size() > 0);

		ArrayList<PictureSizeWithSample> pictureSizeWithSampleList = new ArrayList<PictureSizeWithSample>();
		for (PictureSize pictureSize : sizeList) {
			pictureSizeWithSampleList.add(new PictureSizeWithSample(pictureSize, 1));
			pictureSizeWithSampleList.add(new PictureSizeWithSample(pictureSize, 2));
		}

		Collections.sort(pictureSizeWithSampleList);
		if (AppConfig.isDebug()) {
			LOG.debug("getProperPictureSizeWithSampleEx.sorted : " + pictureSizeWithSampleList);
			LOG.debug("estimatedProperSize : " + String.valueOf(pictureSizeWithSampleList.get(0)));
		}
		return pictureSizeWithSampleList.get(0);
	}
}
