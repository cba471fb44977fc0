/*
 * Builds the server URLs for a frame's images and answers questions about the wrapped frame for
 * the editing screen. Every URL starts from the server base plus "frame/" and the frame name, then
 * adds an aspect-ratio suffix, a part infix and a ".png" ending, chosen from the frame's rendering
 * type and frame type. reserveBackgroundDownload gathers these URLs (main images, rendering extras
 * and stickers) and queues each one on the downloader. The frame-set, sub-frame and new-mark
 * queries read the same item, casting it to Frame or SubFrame as needed.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.common.android.image.BackgroundImageDownloaderEx;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.helper.DateHelper;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.resource.model.BaseFrame;
import jp.quatenex.pick.android.camera.resource.model.BaseFrame.FrameType;
import jp.quatenex.pick.android.camera.resource.model.attribute.DownloadableItem;
import jp.quatenex.pick.android.camera.resource.model.Frame;
import jp.quatenex.pick.android.camera.resource.model.Frame.SubFrame;
import jp.quatenex.pick.android.camera.resource.model.FrameImageDirectionType;
import jp.quatenex.pick.android.camera.resource.model.FrameRenderingType;
import jp.quatenex.pick.android.camera.resource.model.FrameSticker;

/**
 * 프레임/프레임셋 정보 및 현재 편집 모델에서 사용되고 있는 프로퍼티를 소유한다
 */
public class FramePropertyModel implements Serializable, DownloadableItem {

	private static final long serialVersionUID = -2486418799232598792L;

	/**
	 * The wrapped frame. Its name is part of every URL and is the only thing equals compares.
	 */
	public final BaseFrame item;

	/**
	 * Editing properties kept per model; each instance starts with its own new
	 * DecoImageProperties.
	 */
	public DecoImageProperties decoImageProperty = new DecoImageProperties();

	/**
	 * File endings: plain images end in ".png" and nine-patch rendering types use ".9.png";
	 * thumbnails put "_thumb" before either ending.
	 */
	public static final String BASE_IMG_RULE = ".png";
    public static final String BASE_NINE_IMG_RULE = ".9.png";
	public static final String BASE_THUMB_NINE_IMG_RULE = "_thumb.9.png";
	public static final String BASE_THUMB_IMG_RULE = "_thumb.png";
	/**
	 * Infixes placed after the frame name to mark attachment, pattern and sticker part images.
	 */
	public static final String BASE_ATTACHABLE_IMG_RULE = "_attach_";
	public static final String BASE_PATTERN_IMG_RULE = "_pattern_";
	public static final String BASE_STICKER_IMG_RULE = "_sticker_";

	public FramePropertyModel(BaseFrame property) {
		item = property;
	}


	/*
	 * url
	 */

	private String getBaseImageRule() {

		FrameRenderingType renderingType = item.getRenderingType();

		// Nine-patch rendering types need the ".9.png" ending so the image can be loaded as a
		// nine-patch; all other types use ".png".
		return renderingType.needNinePatchImage() ?
				BASE_NINE_IMG_RULE
				: BASE_IMG_RULE;

	}

	private String getBaseThumbImageRule() {

		FrameRenderingType renderingType = item.getRenderingType();

		return renderingType.needNinePatchImage() ?
				BASE_THUMB_NINE_IMG_RULE
				: BASE_THUMB_IMG_RULE;
	}

	private String getBaseUrl() {
		return CameraServerHelper.getServer() + "frame/";
	}

	private String getAspectRatioSuffix(AspectRatio curAspectRatio) {


		FrameRenderingType renderingType = item.getRenderingType();

		// When the rendering type needs the original image for this frame type, the 1:1 suffix is
		// always used. Otherwise, a BOTH frame shares one 4:3 image for every non-square ratio, so
		// a 3:4 request also gets the 4:3 suffix. Any other case keeps the requested ratio's
		// suffix.
		if (renderingType.needOriginalImage(item.getFrameType())) {
			return AspectRatio.ONE_TO_ONE.getSuffix();
		} else if (curAspectRatio != AspectRatio.ONE_TO_ONE
		        && item.getFrameType() == FrameType.BOTH) {
		    return AspectRatio.FOUR_TO_THREE.getSuffix();
		} else {
			return curAspectRatio.getSuffix();
		}

	}

	/**
     * 프레임셋인 경우 상위 프레임 이미지 Url을 반환한다.
     */
	@Override
	public String getImageUrl() {
		// The ratio-less form used by the downloadable-item contract always asks for the 1:1
		// image.
		return getImageUrl(AspectRatio.ONE_TO_ONE);
	}

	public String getImageUrl(AspectRatio curAspectRatio) {

		// Result is base + "frame/" + name + ratio suffix + ending. For example, a nine-patch
		// frame "abc" gives ".../frame/abc" + suffix + ".9.png", and getThumbImageUrl ends in
		// "_thumb.9.png".
		StringBuilder buf = new StringBuilder(getBaseUrl());
		buf.append(item.getName());
		buf.append(getAspectRatioSuffix(curAspectRatio));
		buf.append(getBaseImageRule());

		return buf.toString();

	}

	/**
     * 프레임셋인 경우 상위 프레임 이미지 Url을 반환한다.
     */
	@Override
	public String getThumbImageUrl() {
		return getThumbImageUrl(AspectRatio.ONE_TO_ONE);
	}

	public String getThumbImageUrl(AspectRatio curAspectRatio) {

		StringBuilder buf = new StringBuilder(getBaseUrl());
		buf.append(item.getName());
		buf.append(getAspectRatioSuffix(curAspectRatio));
		buf.append(getBaseThumbImageRule());

		return buf.toString();
	}

	/**
	 * 스티커 url을 반환한다
	 */
	public String getSickerImageUrl(String stickerName, boolean isThumbnail) {
		// Sticker URLs have no ratio suffix. For example, sticker "star" on frame "abc" as a
		// thumbnail gives ".../frame/abc_sticker_star_thumb.png".
		StringBuilder buf = new StringBuilder(getBaseUrl());

		buf.append(item.getName());
		buf.append(BASE_STICKER_IMG_RULE);
		buf.append(stickerName);
		buf.append(isThumbnail ? BASE_THUMB_IMG_RULE : BASE_IMG_RULE);

		return buf.toString();
	}

	public List<String> getStickerImageUrlList(boolean isThumbnail) {

		List<String> result = new ArrayList<String>();

		List<FrameSticker> frameStickerList = item.getStickerList();
		// Produces one URL per sticker, in the frame's list order; an empty sticker list gives an
		// empty result.
		for (FrameSticker frameSticker : frameStickerList) {
			result.add(getSickerImageUrl(frameSticker.name, isThumbnail));
		}

		return result;

	}

	public List<String> getAttachableImageUrlList(AspectRatio aspectRatio, boolean isThumbnail) {

		List<String> result = new ArrayList<String>();

		// 4:3 fetches only the left and right attachments, and 3:4 only the top and bottom. Any
		// other ratio, such as 1:1, fetches all four sides.
		if (aspectRatio == AspectRatio.FOUR_TO_THREE) {
			result.add(getAttachableImageUrl(aspectRatio, FrameImageDirectionType.LEFT, isThumbnail));
			result.add(getAttachableImageUrl(aspectRatio, FrameImageDirectionType.RIGHT, isThumbnail));
		} else if(aspectRatio == AspectRatio.THREE_TO_FOUR) {
			result.add(getAttachableImageUrl(aspectRatio, FrameImageDirectionType.TOP, isThumbnail));
			result.add(getAttachableImageUrl(aspectRatio, FrameImageDirectionType.BOTTOM, isThumbnail));
		} else {
			result.add(getAttachableImageUrl(aspectRatio, FrameImageDirectionType.LEFT, isThumbnail));
			result.add(getAttachableImageUrl(aspectRatio, FrameImageDirectionType.RIGHT, isThumbnail));
			result.add(getAttachableImageUrl(aspectRatio, FrameImageDirectionType.TOP, isThumbnail));
			result.add(getAttachableImageUrl(aspectRatio, FrameImageDirectionType.BOTTOM, isThumbnail));
		}

		return result;

	}

	public String getAttachableImageUrl(AspectRatio curAspectRatio, FrameImageDirectionType directionType, boolean isThumbnail) {
		StringBuilder buf = new StringBuilder(getBaseUrl());

		buf.append(item.getName());
		// The ratio passes through getAspectRatioSuffix, so the suffix in the URL may differ from
		// the requested ratio.
		buf.append(getAspectRatioSuffix(curAspectRatio));
		buf.append(BASE_ATTACHABLE_IMG_RULE);
		buf.append(directionType.getDirection());
		buf.append(isThumbnail ? BASE_THUMB_IMG_RULE : BASE_IMG_RULE);

		return buf.toString();
	}

	public List<String> getPatternImageUrlList(boolean isThumbnail) {

		List<String> result = new ArrayList<String>();

		// Produces one URL per FrameImageDirectionType value, in declaration order.
		for (FrameImageDirectionType directionType : FrameImageDirectionType.values()) {
			result.add(getPatternImageUrl(directionType, isThumbnail));
		}

		return result;

	}

	public String getPatternImageUrl(FrameImageDirectionType directionType, boolean isThumbnail) {
		// Pattern URLs have no ratio suffix; they are only name + "_pattern_" + direction +
		// ending.
		StringBuilder buf = new StringBuilder(getBaseUrl());

		buf.append(item.getName());
		buf.append(BASE_PATTERN_IMG_RULE);
		buf.append(directionType.getDirection());
		buf.append(isThumbnail ? BASE_THUMB_IMG_RULE : BASE_IMG_RULE);

		return buf.toString();
	}


	/*
	 * properties
	 */

	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof FramePropertyModel) {

			FramePropertyModel compareObj = (FramePropertyModel) o;

			// Two models are equal only when both items and both names are non-null and the names
			// match. A model whose item or name is null is never equal to anything, not even
			// itself.
			return (item != null
					&& compareObj.item != null
					&& item.getName() != null
					&& compareObj.item.getName() != null
					&& item.getName().equals(compareObj.item.getName()));

		} else {
			return false;
		}
	}


	@Override
	public void reserveBackgroundDownload(BackgroundImageDownloaderEx backgroundDownloader, boolean isThumbnail, int queueIdx, boolean workOnUIThread) {

		// 프레임셋은 썸네일만 미리 받음
		if (!isThumbnail && isFrameSet()) {
			return;
		}

		List<String> paths = new ArrayList<String>();

		if (isThumbnail) {
			paths.add(getThumbImageUrl(AspectRatio.ONE_TO_ONE));
			paths.add(getThumbImageUrl(AspectRatio.FOUR_TO_THREE));
		} else {
			paths.add(getImageUrl(AspectRatio.ONE_TO_ONE));
            paths.add(getImageUrl(AspectRatio.FOUR_TO_THREE));
		}

		// SEPARATED frames also have their own 3:4 image, giving three main URLs instead of two.
		if (item.getFrameType() == FrameType.SEPARATED) {
			if (isThumbnail) {
				paths.add(getThumbImageUrl(AspectRatio.THREE_TO_FOUR));
			} else {
				paths.add(getImageUrl(AspectRatio.THREE_TO_FOUR));
			}
		}

		paths.addAll(getRenderingImageUrlList(isThumbnail));

		for (String path : paths) {
			// Each URL is queued on its own, on the caller's queue index and thread choice.
			backgroundDownloader.reserveDownload(path, 1, queueIdx, true, workOnUIThread);
		}
	}


	private List<String> getRenderingImageUrlList(boolean isThumbnail) {


		List<String> result = new ArrayList<String>();

		FrameRenderingType renderingType = item.getRenderingType();

		// Rendering extras: pattern types add one image per direction, and ATTACH types add the
		// side attachments. For example, a non-BOTH ATTACH frame adds 4 (1:1) + 2 (4:3) + 2 (3:4)
		// = 8 URLs.
		if (renderingType == FrameRenderingType.NINE_PATCH_AND_PATTERN) {
			result.addAll(getPatternImageUrlList(isThumbnail));

		} else if (renderingType == FrameRenderingType.ATTACH) {
		    if (item.getFrameType() == FrameType.BOTH) {
		        result.addAll(getAttachableImageUrlList(AspectRatio.ONE_TO_ONE, isThumbnail));
		    } else {
		        result.addAll(getAttachableImageUrlList(AspectRatio.ONE_TO_ONE, isThumbnail));
		        result.addAll(getAttachableImageUrlList(AspectRatio.FOUR_TO_THREE, isThumbnail));
		        result.addAll(getAttachableImageUrlList(AspectRatio.THREE_TO_FOUR, isThumbnail));
		    }

		}

		List<FrameSticker> frameStickerList = item.getStickerList();
		// Sticker images are added for any rendering type when the frame has stickers.
		if (!frameStickerList.isEmpty()) {
			result.addAll(getStickerImageUrlList(isThumbnail));
		}


		return result;
	}


	public String getName() {
	    return item.getName();
	}

    public FrameType getFrameType() {
        return item.getFrameType();
    }

    public FrameRenderingType getFrameRenderingType() {
        return item.getRenderingType();
    }

    public boolean isFrameSet() {

        boolean result = false;

        // A frame set is a Frame item that has sub-frames. A Frame with no sub-frames, or any
        // other item type, is not a frame set.
        if (!(item instanceof Frame)) {
            return false;
        }

        Frame frame = (Frame) item;
        result = frame.hasSubFrames();

        return result;

    }

	public boolean isSubFrame() {
		return item instanceof SubFrame;
	}

	public boolean hasSubFrame(FramePropertyModel compareFrame) {

		boolean ret = false;

		// Returns true only for a sub-frame model whose item equals one of this frame's
		// sub-frames; null or non-sub-frame arguments return false. This model's item must be a
		// Frame, because it is cast without a check.
		if (compareFrame != null && compareFrame.isSubFrame()) {
			Frame frame = (Frame) item;
			for (SubFrame subFrame : frame.subFrames) {
				if (subFrame.equals(compareFrame.item)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

    public boolean isUnfoldedFrameSet() {
        boolean isUnfolded = false;

        if (isFrameSet()) {
           Frame frame = (Frame) item;
           // A frame set counts as unfolded when its folded flag is false; any model that is not a
           // frame set reports false.
           isUnfolded = !frame.folded;
        }

        return isUnfolded;
    }

    public int getSubFrameSize() {

        // Returns 0 for anything that is not a frame set, so callers can use it directly as a
        // count.
        if (!isFrameSet()) {
            return 0;
        }

        Frame frame = (Frame) item;
        return frame.subFrames.size();

    }


    /**
     * 새마크가 붙어 있는지 여부 반환
     */
    public boolean isNewMarkVisible() {

    	boolean visible = false;

    	// Sub-frames never show the mark. Every other item is treated as a Frame, and its mark
    	// shows only when a new-mark date is set.
    	if (isSubFrame()) {

    		visible = false;

    	} else {

    		Frame frame = (Frame) item;
    		Date newMarkDate = frame.getNewMarkDate();

    		if (newMarkDate != null) {

    			Date lastReadDate = frame.getLastReadDateOfNewMark();
    			Date nowDate = new Date(System.currentTimeMillis());

    			// The rule combining mark date, last read date and the current time is left to
    			// DateHelper.
    			visible = DateHelper.isNewMarkVisible(newMarkDate, lastReadDate, nowDate);
    		}

    	}

    	return visible;
    }


    /**
     * 새마크를 읽었을 때 마지막 읽은 날짜를 저장한다.
     */
    public void setLastReadDateOfNewMark(Date date) {
    	// Sub-frames keep no read date, so the call does nothing for them.
    	if (!isSubFrame()) {
    		Frame frame = (Frame) item;
    		frame.setLastReadDateOfNewMark(date);
    	}
    }
}
