/*
 * Builds frame overlay bitmaps at a requested aspect ratio (xRatio:yRatio) from downloaded frame
 * images, either at full size or thumbnail size, and hands them to an image downloader for display
 * in an ImageView. makeOriginal and makeThumbnail pass a cache key and an ImageBuilder to the
 * downloader, and that builder calls back into ImageBuildableFromListImpl, which runs makeFrame.
 * makeFrame picks one of five rendering strategies (stretch, nine-patch, attach, pattern with
 * mask, nine-patch with pattern). Each strategy loads its source images through getBitmap, resizes
 * or composes them, and then passes the result to addSticker. Intermediate bitmaps are recycled as
 * soon as they have been drawn, so each helper consumes the bitmaps it is given.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.CancelableFlushedInputStream;
import jp.quatenex.common.android.image.CancelledAware;
import jp.quatenex.common.android.image.DirectDownloadSupportFileCacher;
import jp.quatenex.common.android.image.ImageBuildableFromList;
import jp.quatenex.common.android.image.ImageBuilder;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.deco.model.AspectRatio;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.resource.model.BaseFrame;
import jp.quatenex.pick.android.camera.resource.model.FrameImageDirectionType;
import jp.quatenex.pick.android.camera.resource.model.FrameRectMaskMargin;
import jp.quatenex.pick.android.camera.resource.model.FrameRenderingType;
import jp.quatenex.pick.android.camera.resource.model.FrameSticker;
import jp.quatenex.pick.android.camera.resource.model.FrameStickerPositionType;
import jp.quatenex.pick.android.camera.resource.model.FrameStretchMargin;
import jp.quatenex.pick.camera.R;

public class FrameMaker {
	public static final LogObject LOG = new LogObject("FrameMaker");

	/**
	 * Used for full-size frames; make chooses between this and the thumbnail downloader by
	 * isThumbnail.
	 */
	private ImageDownloader originImageDownloader;
	private ImageDownloader thumbImageDownloader;
	/**
	 * Cache read by the single-argument getBitmap when no DirectDownloadSupportFileCacher is
	 * supplied.
	 */
	private ImageFileCacherImpl imageFileCacher;
	
	/**
	 * Reference edge length for full-size frames: it is the canvas size for pattern-and-mask
	 * frames, and margins from the frame model are given in these units.
	 */
	public static final int IMAGE_SIZE = 640;
	/**
	 * Thumbnail reference edge; the ratio 130/640 = 0.203125 scales full-size margins down to
	 * thumbnail size.
	 */
	public static final int THUMB_IMAGE_SIZE = 130;
	
	/**
	 * Looks up the downloaders and the file cacher from the shared BeanContainer singleton, so
	 * those beans must be registered before a FrameMaker is created.
	 */
	public FrameMaker() {
		BeanContainer beanContainer = BeanContainerImpl.instance();
		originImageDownloader = beanContainer.getBean("frameOrigImageDownloader", ImageDownloader.class);
		thumbImageDownloader = beanContainer.getBean("frameTuhmbImageDownloader", ImageDownloader.class);
		
		imageFileCacher = beanContainer.getBean("frameImageFileCacher", ImageFileCacherImpl.class);
		// Frames are cached as PNG, which keeps the transparent areas that the masking and CLEAR
		// drawing steps produce.
		imageFileCacher.setBitmapCompressQuality(Bitmap.CompressFormat.PNG, 100);
	}
	
	/**
	 * Public entry point without a file cacher or cancel owner, so every image is read through
	 * imageFileCacher and the build cannot be cancelled.
	 */
	public SafeBitmap makeFrame(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail) {
		return makeFrame(frame, xRatio, yRatio, isThumbnail, null, null);
	}

	// 렌더링 타입에 따라 xRatio, yRatio 비율에 맞는 frame 이미지를 만들어서 돌려준다.
	private SafeBitmap makeFrame(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		// Stays null when the rendering type matches none of the five branches or the chosen
		// builder fails; it is still wrapped in a SafeBitmap below, so callers receive a wrapper,
		// never null.
		Bitmap frameBitmap = null;
		
		FrameRenderingType frameRenderingType = frame.item.getRenderingType();
		
		if (frameRenderingType == FrameRenderingType.STRETCH) {
			frameBitmap = buildStretchImage(frame, xRatio, yRatio, isThumbnail, fileCacher, owner);

		} else if (frameRenderingType == FrameRenderingType.NINE_PATCH ) {
			frameBitmap = buildNinePatchImage(frame, xRatio, yRatio, isThumbnail, fileCacher, owner);

		} else if (frameRenderingType == FrameRenderingType.ATTACH ) {
			frameBitmap = buildAttachedImage(frame, xRatio, yRatio, isThumbnail, fileCacher, owner);

		} else if (frameRenderingType == FrameRenderingType.PATTERN_AND_MASKING ) {
			frameBitmap = buildPatternAndMaskingImage(frame, xRatio, yRatio, isThumbnail, fileCacher, owner);
			
		} else if (frameRenderingType == FrameRenderingType.NINE_PATCH_AND_PATTERN ) {
			frameBitmap = buildNinePatchAndPatternImage(frame, xRatio, yRatio, isThumbnail, fileCacher, owner);
		}
		
		Date now = new Date();
		// The wrapper's name carries a timestamp with one-second precision, e.g. "frame_" followed
		// by year-month-day-hour-minute-second.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		SafeBitmap safeBitmap = new SafeBitmap(frameBitmap, "frame_" + simpleDateFormat.format(now));
		
		LOG.debug("frame.getName() = " + frame.getName() + ", xRatio = " + xRatio + ", yRatio = " + yRatio + ", isThumbnail = " + isThumbnail + ", width1 = " + safeBitmap.getWidth() + ", height1 = " + safeBitmap.getHeight());
    
		return safeBitmap;
	}
	
	public void makeOriginal(ImageView targetImageView, FramePropertyModel frame, float xRatio, float yRatio) { 
		make(targetImageView, frame, xRatio, yRatio, false);
	}
	
	public void makeThumbnail(ImageView targetImageView, FramePropertyModel frame, float xRatio, float yRatio) {
		make(targetImageView, frame, xRatio, yRatio, true);
	}
	
	/**
	 * Needs frame to have a rendering type; that type supplies the list of image URLs that the
	 * ImageBuilder hands back to ImageBuildableFromListImpl.
	 */
	private void make(ImageView targetImageView, FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail) {
		FrameRenderingType frameRenderingType = frame.getFrameRenderingType();
		List<String> urlList = frameRenderingType.getFrameUrlList(frame, xRatio, yRatio, isThumbnail);
		
		ImageBuildableFromList imageBuildableFromList = new ImageBuildableFromListImpl(frame, xRatio, yRatio, isThumbnail);
				
		ImageDownloader imageDownloader = isThumbnail ? thumbImageDownloader : originImageDownloader;
		
		// This key, not a real address, is what the downloader is given as the URL for this frame,
		// ratio and size.
		String imageUrl = getImageUrl(frame, xRatio, yRatio, isThumbnail);
		imageDownloader.download(imageUrl, targetImageView, new ImageBuilder(imageBuildableFromList, urlList));
	}
	
	/**
	 * Builds the key as name, rendering type, integer ratios and an optional suffix, e.g. frame
	 * "heart", STRETCH, 4:3, thumbnail gives "heart_STRETCH_4_3_thumb".
	 */
	private String getImageUrl(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(frame.getName() + "_");
		stringBuilder.append(frame.item.getRenderingType().toString() + "_");
		// The ratios are truncated to int here, so 1.5 contributes "1".
		stringBuilder.append((int)xRatio + "_");
		stringBuilder.append((int)yRatio);
		if (isThumbnail ) {
			stringBuilder.append("_thumb");
		}
		
		return stringBuilder.toString();
	}
	

	/**
	 * Keeps the longer requested side at the source length and shrinks the other, e.g. 640x640 at
	 * 4:3 gives 640x480 and at 3:4 gives 480x640.
	 */
	private Size getTargetSize(int originWidth, int originHeight, float xRatio, float yRatio) {
		int targetWidth = originWidth;
		int targetHeight = originHeight;
		// Equal ratios take the else branch with a factor of 1, so a square request leaves the
		// size unchanged.
		if (xRatio > yRatio) {
			targetHeight = (int) (originWidth * (yRatio / xRatio));
		} else {
			targetWidth = (int) (originHeight * (xRatio / yRatio));
		}
		return new Size(targetWidth, targetHeight);
	}
	
	
	/**
	 * Averages the horizontal and vertical scale factors, e.g. 640x640 resized to 640x480 gives (1
	 * + 0.75) / 2 = 0.875, so stickers shrink less than the short side did.
	 */
	private float getStickerScale(int originWidth, int originHeight, int targetWidth, int targetHeight) {
		float xScale = (float)targetWidth / (float)originWidth;
		float yScale = (float)targetHeight / (float)originHeight;
		
		float maxScale = Math.max(xScale, yScale);
		float minScale = Math.min(xScale, yScale);
		
		return (maxScale + minScale) / 2;
	}	
	
	/**
	 * With no file cacher, reads from imageFileCacher; otherwise decodes straight from the
	 * cacher's file for url. Returns null when the file is absent, cannot be decoded or reading
	 * throws; errors are only logged.
	 */
	private Bitmap getBitmap(String url, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		Bitmap bitmap = null;
		
		if (fileCacher == null) {
			bitmap = getBitmap(url);
			
		} else {
			FileInputStream iStream = null;
			try {
				File f = new File(fileCacher.getFilePathFromUrl(url));
				// A missing file means the cacher's entry for url is stale, so it is removed
				// before returning null.
				if (f.exists() == true) {
					iStream = new FileInputStream(f);

				} else {
					fileCacher.remove(url);
					if (iStream == null) {
						return null;
					}
					iStream.close();
					return null;
				}
				// Decodes through a cancel-aware stream tied to owner, so a cancelled build can
				// stop while reading.
				bitmap = BitmapFactory.decodeStream(new CancelableFlushedInputStream(iStream, owner), null, null);

				// A file that exists but decodes to null is treated as a damaged cache entry.
				if ( bitmap == null ) {
		            if (fileCacher.existsAsFile(url)) {
		            	LOG.warn("=== invalid file cache found ===");
		                // 파일 손상이다. 캐시 지운다.
		                fileCacher.remove(url);
		            }
				}
				
			} catch (OutOfMemoryError e) {
				LOG.warn("Got oom exception:" + "url = " + url, e);
				
			} catch (FileNotFoundException e) {
				LOG.debug("url = " + url, e);
				
			} catch (Exception e) {
				LOG.warn("url = " + url, e);
				
			} finally {
				// The stream is closed on every path, including after an OutOfMemoryError during
				// decoding.
				try {
					if(iStream != null) {
						iStream.close();
					}
				} catch (OutOfMemoryError e) {
					LOG.warn("Got oom exception:" + "url = " + url, e);
					
				} catch (FileNotFoundException e) {
					LOG.debug("url = " + url, e);
					
				} catch (Exception e) {
					LOG.warn("url = " + url, e);
				}
			}
		}		
		return bitmap;
	}
	
	/**
	 * Takes the Bitmap out of the cached SafeBitmap, then calls clear on the wrapper; the caller
	 * owns the returned bitmap and later recycles it.
	 */
	private Bitmap getBitmap(String url) {
		Bitmap bitmap = null;
		
		SafeBitmap baseBitmap = imageFileCacher.getSafeBitmapFromCache(url); 
		if (baseBitmap != null) {
			bitmap = baseBitmap.getBitmap();
			baseBitmap.clear();
		} 
		return bitmap;
	}
	
	private Bitmap buildStretchImage(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		// The stretch image URL depends on a coarse aspect class chosen by FrameRenderingType, not
		// on the exact ratio.
		AspectRatio aspectRatio = FrameRenderingType.determineRatioForStretchRenderingType(xRatio, yRatio);
		
		String imageUrl = null;
		if (isThumbnail) {
			imageUrl = frame.getThumbImageUrl(aspectRatio);
		} else {
			imageUrl = frame.getImageUrl(aspectRatio);;
		}
		Bitmap srcBitmap = getBitmap(imageUrl, fileCacher, owner);
		
		if (srcBitmap == null) {
			LOG.warn("buildStretchImage: srcBitmap is  null. url = " + imageUrl);
			return null;
		}
		
		int originWidth = srcBitmap.getWidth();
		int originHeight = srcBitmap.getHeight();
		Size targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);

		// For a BOTH frame requested at 3:4, the source is drawn turned by 90 degrees, so width
		// and height are swapped before the target size is computed.
		Bitmap resultBitmap = null;
		// BOTH 타입이면서 3:4 비율이면 90도 회전시키면서 크기를 맞춘다.
		if (frame.getFrameType() == BaseFrame.FrameType.BOTH && aspectRatio == AspectRatio.THREE_TO_FOUR) {
			// e.g. a 640x480 source at 3:4 becomes 480x640 after the swap, giving a target of
			// 480x640 and scale factors of 1 and 1.
			originWidth = srcBitmap.getHeight();
			originHeight = srcBitmap.getWidth();
			targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);

			Matrix matrix = new Matrix();
			float px = srcBitmap.getWidth() / 2.0f;
			float py = srcBitmap.getHeight() / 2.0f;
			
			float scaleX = (float)targetSize.width / (float)originWidth;
			float scaleY = (float)targetSize.height / (float)originHeight;
			
			// Rotation and scale share the source centre as pivot, and createBitmap translates the
			// transformed bounds back to the origin.
			matrix.postRotate(90, px, py);
			matrix.postScale(scaleX, scaleY, px, py);
	
			resultBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
			
		} else {
			resultBitmap = Bitmap.createScaledBitmap(srcBitmap, targetSize.width, targetSize.height, true);
		}

		// createBitmap and createScaledBitmap can return the same object when nothing changes;
		// recycling it in that case would destroy the result.
		if (srcBitmap != resultBitmap) {
			srcBitmap.recycle();
		}
		
		// In the rotated case this uses the swapped dimensions, matching the orientation of
		// resultBitmap.
		float stickerScale = getStickerScale(originWidth, originHeight, targetSize.width, targetSize.height);
		return addSticker(resultBitmap, frame, stickerScale, isThumbnail, fileCacher, owner);
	}   

	/**
	 * The source must carry a nine-patch chunk; without one, buildNinePatchBitmap returns null and
	 * so does this method.
	 */
	private Bitmap buildNinePatchImage(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		String imageUrl = null;
		if (isThumbnail) {
			imageUrl = frame.getThumbImageUrl();
		} else {
			imageUrl = frame.getImageUrl();
		}	
		Bitmap srcBitmap = getBitmap(imageUrl, fileCacher, owner);
		
		if (srcBitmap == null) {
			LOG.warn("buildNinePatchImage: srcBitmap is  null. url = " + imageUrl);
			return null;
		}
		
		int originWidth = srcBitmap.getWidth();
		int originHeight = srcBitmap.getHeight(); 
		Size targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);
		
		// buildNinePatchBitmap recycles srcBitmap, so srcBitmap is not used after this call.
		Bitmap ninePatchBitmap = buildNinePatchBitmap(srcBitmap, targetSize, false);
		if (ninePatchBitmap == null) {
			LOG.warn("buildNinePatchImage: make fail nine patch bitmap. url = " + imageUrl);
			return null;
		}

		float stickerScale = getStickerScale(originWidth, originHeight, targetSize.width, targetSize.height);
		return addSticker(ninePatchBitmap, frame, stickerScale, isThumbnail, fileCacher, owner);
	}
	
	/**
	 * Composes a frame by adding side pieces to a base image; the URL suffix for each side is
	 * chosen by direction and thumbnail flag.
	 */
	private Bitmap buildAttachedImage(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		Bitmap resultBitmap = null;
		
		BaseFrame.FrameType frameType = frame.getFrameType();
		AspectRatio aspectRatio = FrameRenderingType.determineRatioForAttachRenderingType(xRatio, yRatio);
		String imageUrl = null;
		if (isThumbnail) {
			imageUrl = frame.getThumbImageUrl(aspectRatio);
		} else {
			imageUrl = frame.getImageUrl(aspectRatio);;
		}		
		if (frameType == BaseFrame.FrameType.SEPARATED) {
			// SEPARATED frames at 3:4 always get top and bottom pieces, and at 4:3 always get left
			// and right pieces, whatever the exact ratio.
			if (aspectRatio == AspectRatio.THREE_TO_FOUR) { 
				Bitmap croppedBitmap2 = buildAttachedBitmap(true, imageUrl, frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.TOP, isThumbnail), 
						frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.BOTTOM, isThumbnail), xRatio, yRatio, fileCacher, owner);
				resultBitmap = buildCroppedBitmap(true, croppedBitmap2, xRatio, yRatio);
				
			} else if (aspectRatio == AspectRatio.FOUR_TO_THREE) {
				Bitmap croppedBitmap2 = buildAttachedBitmap(false, imageUrl, frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.LEFT, isThumbnail), 
						frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.RIGHT, isThumbnail), xRatio, yRatio, fileCacher, owner);
				resultBitmap = buildCroppedBitmap(false, croppedBitmap2, xRatio, yRatio);
				
			} else {
				resultBitmap = buildOriginalAttachedBitmap(imageUrl, frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.LEFT, isThumbnail),
						frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.RIGHT, isThumbnail), frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.TOP, isThumbnail),
						frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.BOTTOM, isThumbnail), xRatio, yRatio, fileCacher, owner);
			}
		} else { // 넓은쪽 붙임. 
			resultBitmap = buildOriginalAttachedBitmap(imageUrl, frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.LEFT, isThumbnail),
					frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.RIGHT, isThumbnail), frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.TOP, isThumbnail),
					frame.getAttachableImageUrl(aspectRatio, FrameImageDirectionType.BOTTOM, isThumbnail), xRatio, yRatio, fileCacher, owner);
		}

		return resultBitmap;
	}
	
	// 정사각형이면 원본을 그대로 쓰고, 아니면 긴 쪽 방향으로 이미지를 붙인 뒤 비율에 맞게 잘라낸다.
	private Bitmap buildOriginalAttachedBitmap(String imageUrl, String maskImageUrl1, String maskImageUrl2, String maskImageUrl3, String maskImageUrl4, float xRatio, float yRatio, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		// Returns null if the base image or either piece fails to load.
		Bitmap resultBitmap = null;
		
		if (xRatio == yRatio) {
			resultBitmap = getBitmap(imageUrl, fileCacher, owner);

		} else {
			// 세로가 길면 위/아래, 가로가 길면 왼쪽/오른쪽에 붙인다.
			boolean vertical = yRatio > xRatio;
			// Direction URLs are passed as LEFT, RIGHT, TOP, BOTTOM, so the third and fourth are
			// the top and bottom pieces.
			String maskImageUrlA = vertical ? maskImageUrl3 : maskImageUrl1;
			String maskImageUrlB = vertical ? maskImageUrl4 : maskImageUrl2;
			Bitmap croppedBitmap2 = buildAttachedBitmap(vertical, imageUrl, maskImageUrlA, maskImageUrlB, xRatio, yRatio, fileCacher, owner);
			if (croppedBitmap2 == null) {
				LOG.warn("buildOriginalAttachedBitmap: attachedBitmap is  null.");
				return null;
			} 
			
			resultBitmap = buildCroppedBitmap(vertical, croppedBitmap2, xRatio, yRatio);
		}
		
		return resultBitmap;
	}
	
	// 비율에 맞게 가운데 부분을 잘라낸다. 잘라낼 필요가 없으면 그대로 돌려준다.
	private Bitmap buildCroppedBitmap(boolean vertical, Bitmap croppedBitmap2, float xRatio, float yRatio) {
		// Takes ownership of croppedBitmap2: it is either returned as it is or recycled after
		// cropping.
		Bitmap resultBitmap = null;
		if (croppedBitmap2 == null) {
			LOG.warn("buildCroppedBitmap: srcBitmap is  null.");
			return null;
		} 
		
		Size cropSize = getCropSize(vertical, croppedBitmap2, xRatio, yRatio);
		
		resultBitmap = croppedBitmap2;
		
		Point cropPoint = getCropPoint(vertical, croppedBitmap2, cropSize);
		// Crops only when there is something to remove; a bitmap that already has the target ratio
		// at offset 0,0 is returned untouched.
		if (cropPoint.x != 0 || cropPoint.y != 0 || cropSize.width < croppedBitmap2.getWidth() || cropSize.height < croppedBitmap2.getHeight()) {
			resultBitmap = Bitmap.createBitmap(croppedBitmap2, cropPoint.x, cropPoint.y, cropSize.width, cropSize.height);
			if (croppedBitmap2 != resultBitmap) {
				croppedBitmap2.recycle();
			}
		}
		return resultBitmap;
	}
	
	/**
	 * Keeps the side along which pieces were not added and derives the other from the ratio, e.g.
	 * vertical, 640 wide, 3:4 gives 640x853.
	 */
	private Size getCropSize(boolean vertical, Bitmap croppedBitmap2, float xRatio, float yRatio) {
		int cropWidth  = vertical ? croppedBitmap2.getWidth() : (int)((float)croppedBitmap2.getHeight() * xRatio / yRatio);
		int cropHeight = vertical ? (int)((float)croppedBitmap2.getWidth() * yRatio / xRatio) : croppedBitmap2.getHeight();
		
		return new Size(cropWidth, cropHeight);
	}
	
	private Point getCropPoint(boolean vertical, Bitmap croppedBitmap2, Size cropSize) {
		// Centres the crop on the side where pieces were added, e.g. a 1000-tall bitmap cropped to
		// 853 starts at y = (1000 - 853) / 2 = 73; negative offsets are clamped to 0.
		int x = vertical ? 0 : (croppedBitmap2.getWidth() - cropSize.width) / 2;
		if ( x < 0 ) {
			x = 0;
		}
		int y = vertical ? (croppedBitmap2.getHeight() - cropSize.height) / 2 : 0;
		if ( y < 0 ) {
			y = 0;
		}
		
		return new Point(x, y);
	}
	
	// 원본 이미지의 비율이 목표 비율과 다르면 양쪽에 붙일 이미지를 이어 붙인 비트맵을 만든다.
	private Bitmap buildAttachedBitmap(boolean vertical, String imageUrl, String maskImageUrl1, String maskImageUrl2, float xRatio, float yRatio, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		// The base image is returned unchanged when its short/long ratio already equals the
		// target, e.g. 640x480 for 3:4 gives 0.75 == 0.75.
		Bitmap countinuBitmap = getBitmap(imageUrl, fileCacher, owner);
		
		if (countinuBitmap == null) {
			LOG.warn("makeAttachedBitmap: srcBitmap is  null. url = " + imageUrl);
			return null;
		}
		
		int countinuBitmapWidth = countinuBitmap.getWidth();
		int countinuBitmapHeight = countinuBitmap.getHeight();
		float targetRatio = Math.min(xRatio, yRatio) / Math.max(xRatio, yRatio);
		float countinuRatio = Math.min((float)countinuBitmapWidth, (float)countinuBitmapHeight) / Math.max(((float)countinuBitmapWidth), (float)countinuBitmapHeight);
		if (targetRatio == countinuRatio) {
			return countinuBitmap;
		}
		
		// The first piece goes before the base (top or left) and the second after it (bottom or
		// right); if the first piece is missing, no second one is loaded.
		Bitmap tempBitmap = buildFirstAttatchedBitmap(vertical, countinuBitmap, maskImageUrl1, fileCacher, owner);
		if (tempBitmap == null) {
			return null;
		}
		
		countinuBitmap = buildSecondAttatchedBitmap(vertical, tempBitmap, maskImageUrl2, fileCacher, owner);
			
		return countinuBitmap;
	}

	/**
	 * Creates a canvas as long as base plus piece along the chosen direction, draws the piece at
	 * the origin and the base right after it, then recycles both inputs.
	 */
	private Bitmap buildFirstAttatchedBitmap(boolean vertical, Bitmap countinuBitmap, String maskImageUrl, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		Bitmap maskBitmap1 = getBitmap(maskImageUrl, fileCacher, owner);
		
		if (maskBitmap1 == null) {
			LOG.warn("makeAttachedBitmap: attach1Bitmap is  null. url = " + maskImageUrl);
			return null;
		}

		int countinuBitmapWidth = countinuBitmap.getWidth();
		int countinuBitmapHeight = countinuBitmap.getHeight();
		int destWidth = vertical ? countinuBitmapWidth : countinuBitmapWidth + maskBitmap1.getWidth();
		int destHeight = vertical ? countinuBitmapHeight + maskBitmap1.getHeight() : countinuBitmapHeight;
		
		Paint paint = newDefaultPaint();
		Bitmap backgroundBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(backgroundBitmap);
		// The piece is drawn before the base, so where they overlap the base covers the piece.
		canvas.drawBitmap(maskBitmap1, 0, 0, paint);
			
		maskBitmap1.recycle();
		int left = vertical ? 0 : maskBitmap1.getWidth();
		int top = vertical ? maskBitmap1.getHeight() : 0;
		
		canvas.drawBitmap(countinuBitmap, left, top, paint);
		countinuBitmap.recycle();

		return backgroundBitmap;
	}
	
	
	/**
	 * Draws the grown bitmap at the origin and appends the second piece after its end, recycling
	 * both inputs; returns null without touching the base if the piece cannot be loaded.
	 */
	private Bitmap buildSecondAttatchedBitmap(boolean vertical, Bitmap countinuBitmap, String maskImageUrl, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		Bitmap maskBitmap2 = getBitmap(maskImageUrl, fileCacher, owner);
		
		if (maskBitmap2 == null) {
			LOG.warn("makeAttachedBitmap: attach2Bitmap is  null. url = " + maskImageUrl);
			return null;
		}

		int countinuBitmapWidth = countinuBitmap.getWidth();
		int countinuBitmapHeight = countinuBitmap.getHeight();
		int destWidth = vertical ? countinuBitmapWidth : countinuBitmapWidth + maskBitmap2.getWidth();
		int destHeight = vertical ? countinuBitmapHeight + maskBitmap2.getHeight() : countinuBitmapHeight;
		
		Bitmap tempBitmap = countinuBitmap;
		countinuBitmap = Bitmap.createBitmap(destWidth, destHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(countinuBitmap); 
		Paint paint = newDefaultPaint();
		canvas.drawBitmap(tempBitmap, 0, 0, paint);
		tempBitmap.recycle();
		
		int left = vertical ? 0 : countinuBitmapWidth;
		int top = vertical ? countinuBitmapHeight : 0;
		
		canvas.drawBitmap(maskBitmap2, left, top, paint);
		maskBitmap2.recycle();
		
		return countinuBitmap; 
	}

	/**
	 * Fills a canvas of the requested ratio with a tiled pattern, then clears a rectangle inside
	 * the model's mask margins so that only a border stays opaque.
	 */
	private Bitmap buildPatternAndMaskingImage(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		String imageUrl = null;
		if (isThumbnail) {
			imageUrl = frame.getThumbImageUrl();
		} else {
			imageUrl = frame.getImageUrl();
		}
		Bitmap srcBitmap = getBitmap(imageUrl, fileCacher, owner);
		
		if (srcBitmap == null) {
			LOG.warn("buildPatternAndMaskingImage: srcBitmap is  null. url = " + imageUrl);
			return null;
		}
		
		// The reference size is fixed at 640 or 130, not taken from the pattern image, so the
		// output is e.g. 640x480 at 4:3.
		int originWidth = isThumbnail ? THUMB_IMAGE_SIZE : IMAGE_SIZE;
		int originHeight = isThumbnail ? THUMB_IMAGE_SIZE : IMAGE_SIZE;
		
		float scaleRatio = isThumbnail ? (float)THUMB_IMAGE_SIZE / (float)IMAGE_SIZE : 1f;
		Size targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);
		float xScale = (float)targetSize.width / (float)originWidth;
		float yScale = (float)targetSize.height / (float)originHeight;
		// The tile shrinks by the smaller axis factor, e.g. 4:3 gives factors 1 and 0.75, so the
		// tile is scaled to 0.75.
		float patternScale = Math.min(xScale, yScale);
			
		Bitmap oldSrcBitmap = srcBitmap;
		srcBitmap = Bitmap.createScaledBitmap(srcBitmap, (int)(srcBitmap.getWidth() * patternScale), (int)(srcBitmap.getHeight() * patternScale), true);
		if (srcBitmap != oldSrcBitmap) {
			oldSrcBitmap.recycle();
		}
		
		Paint paint = newDefaultPaint();
		// REPEAT in both directions lets drawPaint cover the whole canvas with copies of the tile.
		Shader mShader = new BitmapShader(srcBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		paint.setShader(mShader);

		
		Bitmap backgroundBitmap = Bitmap.createBitmap(targetSize.width, targetSize.height, Bitmap.Config.ARGB_8888); 

		Canvas canvas = new Canvas(backgroundBitmap);
		canvas.drawPaint(paint);
         
		// Recycled after drawPaint, once the shader is no longer used for drawing.
		srcBitmap.recycle();
		
		FrameRectMaskMargin margin = frame.item.getRectMaskMargin();
		if (margin == null) {
			LOG.warn("buildPatternAndMaskingImage: margin is  null. frame name = " + frame.item.getName());
			return null;
		}

		// Margins come in full-size units and are scaled for thumbnails, e.g. margins of 40 on
		// 640x480 clear (40, 40, 600, 440); a thumbnail uses 40 * 0.203125 = 8.125.
		RectF alphaRect = new RectF(margin.left * scaleRatio, margin.top * scaleRatio, targetSize.width - margin.right * scaleRatio, targetSize.height - margin.bottom * scaleRatio);
		// The shader is removed and CLEAR set so that drawRect erases pixels to transparent
		// instead of painting pattern.
		paint.setShader(null);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        canvas.drawRect(alphaRect, paint);
        
        float stickerScale = getStickerScale(originWidth, originHeight, targetSize.width, targetSize.height);
        
		return addSticker(backgroundBitmap, frame, stickerScale, isThumbnail, fileCacher, owner);
	}
	
	/**
	 * Draws the nine-patch at full target size and then covers its four edges with tiled pattern
	 * strips placed at the stretch margins.
	 */
	private Bitmap buildNinePatchAndPatternImage(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		String imageUrl = null;
		if (isThumbnail) {
			imageUrl = frame.getThumbImageUrl();
		} else {
			imageUrl = frame.getImageUrl();
		}
		
		Bitmap srcBitmap = getBitmap(imageUrl, fileCacher, owner);
		
		if (srcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: srcBitmap is  null. url = " + imageUrl);
			return null;
		}
		

		int originWidth = srcBitmap.getWidth();
		int originHeight = srcBitmap.getHeight(); 
		Size targetSize = getTargetSize(originWidth, originHeight, xRatio, yRatio);
		
		// true forces direct drawing at the target size, so the strips line up with canvas pixels
		// instead of being downscaled.
		Bitmap ninePatchBitmap = buildNinePatchBitmap(srcBitmap, targetSize, true);
		if (ninePatchBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: make fail nine patch bitmap. url = " + imageUrl);
			return null;
		}
		
		Canvas canvas = new Canvas(ninePatchBitmap);
		
		FrameStretchMargin margin = frame.item.getStretchMargin();
		if (margin == null) {
			LOG.warn("buildNinePatchAndPatternImage: margin is  null. frame name = " + frame.item.getName());
			return null;
		}
		
		int marginLeft = margin.left;
		int marginTop = margin.top;
		// Thumbnail margins are scaled from the 640 reference by the thumbnail source size using
		// integer division, e.g. 40 * 130 / 640 = 8.
		if (isThumbnail) {
			marginLeft = margin.left * originWidth / IMAGE_SIZE;
			marginTop = margin.top * originHeight / IMAGE_SIZE;
		}
		
		boolean result = drawPatternImage(canvas, frame, targetSize, marginLeft, marginTop, isThumbnail, fileCacher, owner);
		if (result == false) {
			LOG.warn("buildNinePatchAndPatternImage: pattern drawing failed.");
			return null;
		}
		
		float stickerScale = getStickerScale(originWidth, originHeight, targetSize.width, targetSize.height);
		return addSticker(ninePatchBitmap, frame, stickerScale, isThumbnail, fileCacher, owner);
	}	
	
	/**
	 * Returns false at the first pattern image that cannot be loaded; strips drawn before that
	 * remain on the canvas.
	 */
	private boolean drawPatternImage(Canvas baseCanvas, FramePropertyModel frame, Size targetSize, int marginLeft, int marginTop, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {  
		boolean result = false;
		Bitmap srcBitmap = null;
		
		int horizontalMargin = marginLeft;
		int verticalMargin = marginTop;
		
		// Inner span between the margins, e.g. a 640x480 target with margins of 40 gives 560 wide
		// and 400 tall.
		int verticalPatternWidth = targetSize.width - horizontalMargin * 2;
		int horizontalPatternHeight = targetSize.height - verticalMargin * 2; 
		
		String url = frame.getPatternImageUrl(FrameImageDirectionType.LEFT, isThumbnail);
		srcBitmap = getBitmap(url, fileCacher, owner);
		if (srcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: left pattern bitmap is  null. url = " + url);
			return result;
		}
		
		// 1픽셀 추가
		int left = 0;
		// The strip extends one pixel past each end of the inner span, e.g. rows 39 to 441 for a
		// margin of 40 and a span of 400.
		int top = verticalMargin - 1; 
		int right = srcBitmap.getWidth();
		int bottom = verticalMargin + horizontalPatternHeight + 1;
		
		Rect targetRect = new Rect(left, top, right, bottom);
		int widthNum = 1;
		// Rounding lets the repeated tiles be stretched slightly to fill the span, e.g. 400 / 50
		// gives 8 tiles of 50 and 400 / 60 gives 7, squeezed into 402 pixels.
		int heightNum = Math.round((float)horizontalPatternHeight / (float)srcBitmap.getHeight());
		
		// drawPatternWithNinePatch recycles srcBitmap, so each side loads its own bitmap.
		drawPatternWithNinePatch(baseCanvas, srcBitmap, targetRect, widthNum, heightNum);
		
		url = frame.getPatternImageUrl(FrameImageDirectionType.TOP, isThumbnail);
		srcBitmap = getBitmap(url, fileCacher, owner);
		if (srcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: top pattern bitmap is  null. url = " + url);
			return result;
		}
		
		// 1픽셀 추가
		left = horizontalMargin - 1;
		// The top strip spans columns from margin - 1 to margin + span + 1, e.g. 39 to 601.
		top = 0;
		right = horizontalMargin + verticalPatternWidth + 1;
		bottom = srcBitmap.getHeight();
		 
		targetRect = new Rect(left, top, right, bottom);
		widthNum = Math.round((float)verticalPatternWidth / (float)srcBitmap.getWidth());
		heightNum = 1;
		
		drawPatternWithNinePatch(baseCanvas, srcBitmap, targetRect, widthNum, heightNum);
		
		url = frame.getPatternImageUrl(FrameImageDirectionType.RIGHT, isThumbnail);
		srcBitmap = getBitmap(url, fileCacher, owner);
		if (srcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: right pattern bitmap is  null. url = " + url);
			return result;
		}
		
		// 1픽셀 추가
		left = horizontalMargin * 2 + verticalPatternWidth - srcBitmap.getWidth();    
		// The right strip ends at 2 * margin + span, the full target width, e.g. from 640 minus
		// tile width to 640.
		top = verticalMargin - 1;
		right = horizontalMargin * 2 + verticalPatternWidth;
		bottom = verticalMargin + horizontalPatternHeight + 1;
		
		
		targetRect = new Rect(left, top, right, bottom);
		widthNum = 1;
		heightNum = Math.round((float)horizontalPatternHeight / (float)srcBitmap.getHeight());
		
		drawPatternWithNinePatch(baseCanvas, srcBitmap, targetRect, widthNum, heightNum);
		
		url = frame.getPatternImageUrl(FrameImageDirectionType.BOTTOM, isThumbnail);
		srcBitmap = getBitmap(url, fileCacher, owner);
		if (srcBitmap == null) {
			LOG.warn("buildNinePatchAndPatternImage: bottom pattern bitmap is  null. url = " + url);
			return result;
		}
		
		// 1픽셀 추가
		left = horizontalMargin - 1;    
		// The bottom strip ends at 2 * margin + span, the full target height, e.g. from 480 minus
		// tile height to 480.
		top = verticalMargin * 2 + horizontalPatternHeight - srcBitmap.getHeight();
		right = horizontalMargin + verticalPatternWidth + 1;
		bottom = verticalMargin * 2 + horizontalPatternHeight;
		
		targetRect = new Rect(left, top, right, bottom);
		widthNum = Math.round((float)verticalPatternWidth / (float)srcBitmap.getWidth());
		heightNum = 1;
		
		drawPatternWithNinePatch(baseCanvas, srcBitmap, targetRect, widthNum, heightNum);
		
		result = true;
		
		return result;
	}
	
	/**
	 * Consumes srcBitmap, which is recycled here after being tiled.
	 */
	private void drawPatternWithNinePatch(Canvas baseCanvas, Bitmap srcBitmap, Rect targetRect, int widthNum, int heightNum) {
		// srcBitmap을 widthNum x heightNum 만큼 반복한 비트맵을 만들어 targetRect 영역에 그린다.
		Bitmap repeatBitmap = Bitmap.createBitmap(srcBitmap.getWidth() * widthNum, srcBitmap.getHeight() * heightNum, Bitmap.Config.ARGB_8888);
		
		// Tiles are drawn with a repeating shader so that every copy lines up exactly in the
		// repeat bitmap.
		Canvas canvas = new Canvas(repeatBitmap);
		
        Paint patternPaint = newDefaultPaint();
        Shader mShader = new BitmapShader(srcBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        patternPaint.setShader(mShader);
        canvas.drawPaint(patternPaint);	 
		
        srcBitmap.recycle();
      
        Paint paint = newDefaultPaint();
        // Clearing the target area first keeps the underlying nine-patch from showing through
        // transparent pixels of the pattern.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        baseCanvas.drawRect(targetRect, paint);
		
        paint.setXfermode(null);
        
        Rect src = new Rect(0, 0, repeatBitmap.getWidth(), repeatBitmap.getHeight());
  
		// The repeat bitmap is scaled into targetRect, which absorbs the rounding of the tile
		// counts and the extra pixel at each end.
		baseCanvas.drawBitmap(repeatBitmap, src, targetRect, paint);
        
		repeatBitmap.recycle();
	}
	
	
	/**
	 * Consumes srcBitmap in both branches; returns null without recycling it when the bitmap has
	 * no nine-patch chunk.
	 */
	private Bitmap buildNinePatchBitmap(Bitmap srcBitmap, Size targetSize, boolean fromPatternBlder) {
		Bitmap ninePatchBitmap = null;
		
		byte[] ninePatchChunk = srcBitmap.getNinePatchChunk();
		if (!NinePatch.isNinePatchChunk(ninePatchChunk)) {
			LOG.warn("makeNinePatchBitmap: nine patch chunk is null");
			return null;
		}
		
		NinePatch ninePatch = new NinePatch(srcBitmap, ninePatchChunk, null);

		// Drawn directly when forced by the pattern builder or when the target is at least as
		// large as the source on both axes.
		if (fromPatternBlder == true || (targetSize.width >= srcBitmap.getWidth() && targetSize.height >= srcBitmap.getHeight())) {
			ninePatchBitmap = Bitmap.createBitmap(targetSize.width, targetSize.height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(ninePatchBitmap);
			ninePatch.draw(canvas, new Rect(0, 0, targetSize.width, targetSize.height), newDefaultPaint());
			
			srcBitmap.recycle();
			
		} else {
			// 원본보다 작으면 크게 그린 뒤 축소한다.
			float xScale = (float) srcBitmap.getWidth() / (float) targetSize.width;
			// The larger factor makes both drawn dimensions at least the source size, e.g. a
			// 200x200 source for a 150x100 target gives a scale of 2, a 300x200 drawing, and then
			// a downscale to 150x100.
			float yScale = (float) srcBitmap.getHeight() / (float) targetSize.height;
			float scale = Math.max(xScale, yScale); 
			int scaledWidth = (int)((float)targetSize.width * scale);
			int scaledHeight = (int)((float)targetSize.height * scale);
			
			Bitmap scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(scaledBitmap);
			ninePatch.draw(canvas, new Rect(0, 0, scaledWidth, scaledHeight), newDefaultPaint());
			
			srcBitmap.recycle();
			ninePatchBitmap = Bitmap.createScaledBitmap(scaledBitmap, targetSize.width, targetSize.height, true);
			
			if (scaledBitmap != ninePatchBitmap) {
				scaledBitmap.recycle();
			}
		}
		
		return ninePatchBitmap;
	} 
	
	
	/**
	 * Returns a mutable copy when srcBitmap is immutable, because a Canvas can only draw into a
	 * mutable bitmap; the immutable original is recycled after copying.
	 */
	private Bitmap addSticker(Bitmap srcBitmap, FramePropertyModel frame, float stickerScale, boolean isThumbnail, DirectDownloadSupportFileCacher fileCacher, CancelledAware owner) {
		Bitmap returnBitmap = null;
		
		if (srcBitmap.isMutable() == true) {
			returnBitmap = srcBitmap;
		} else {
			returnBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		}

		Paint paint = newDefaultPaint();
		Canvas canvas = new Canvas(returnBitmap);
		if (returnBitmap != srcBitmap) {
			canvas.drawBitmap(srcBitmap, 0, 0, paint);
			srcBitmap.recycle();
		}
		
		List<FrameSticker> stickerList  = frame.item.getStickerList();
		// With an empty sticker list the base bitmap is returned as it is; if any sticker image is
		// missing, the whole result becomes null.
		for (FrameSticker frameSticker : stickerList) {
			String stickerImageUrl = frame.getSickerImageUrl(frameSticker.name, isThumbnail);
			Bitmap stickSrcBitmap = getBitmap(stickerImageUrl, fileCacher, owner);
			if (stickSrcBitmap == null) {
				LOG.warn("addSticker: stickerSrcBitmap is null. url = " + stickerImageUrl);
				returnBitmap = null;
				break;
			}

			// Each sticker is scaled by the averaged frame scale, e.g. 0.875 turns a 100x80
			// sticker into 87x70.
			int scaledStickerWidth = (int)((float)stickSrcBitmap.getWidth() * stickerScale);
			int scaledStickerHeight = (int)((float)stickSrcBitmap.getHeight() * stickerScale);
			Bitmap stickerBitmap = Bitmap.createScaledBitmap(stickSrcBitmap, scaledStickerWidth, scaledStickerHeight, true);
			if (stickSrcBitmap != stickerBitmap) {
				stickSrcBitmap.recycle();
			}

			// One scaled sticker can be drawn at several positions; each position type computes
			// its placement from the frame size.
			for (FrameStickerPositionType frameStickerPosition : frameSticker.positions) {
				 frameStickerPosition.drawSticker(returnBitmap.getWidth(), returnBitmap.getHeight(), canvas, stickerBitmap, paint);
			}
			 
			stickerBitmap.recycle();
		}
		
		return returnBitmap;
	}

	/**
	 * Filtering and anti-aliasing smooth scaled and rotated bitmap drawing in every step that uses
	 * this paint.
	 */
	private Paint newDefaultPaint() {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
        
		return paint;
	}
	 
	/**
	 * Carries the build parameters from make until the downloader asks for the image, so the frame
	 * is built later, with the downloader's file cacher and cancel owner.
	 */
	private class ImageBuildableFromListImpl implements ImageBuildableFromList {
		private FramePropertyModel frame;
		private float xRatio;
		private float yRatio;
		private boolean isThumbnail;
		
		public ImageBuildableFromListImpl(FramePropertyModel frame, float xRatio, float yRatio, boolean isThumbnail) {
			this.frame = frame;
			this.xRatio = xRatio;
			this.yRatio = yRatio;
			this.isThumbnail = isThumbnail;
		}

		/**
		 * A null owner is treated as never cancelled.
		 */
		public boolean canceled(CancelledAware owner) {
			return owner != null ? owner.cancelled() : false;
		}
		
		/**
		 * Returns the empty SafeBitmap made from url when the build is cancelled before it starts
		 * or throws an exception; an OutOfMemoryError shows a toast and also returns that
		 * placeholder.
		 */
		@Override
		public SafeBitmap getNotNullSafeBitmapFromCache(String url, CancelledAware owner, List<String> urlList, DirectDownloadSupportFileCacher fileCacher) {
			SafeBitmap safeBitmap = new SafeBitmap(url);
			try {
				if (canceled(owner)) {
					return safeBitmap;
				}
				
				safeBitmap = makeFrame(frame, xRatio, yRatio, isThumbnail, fileCacher, owner);
			
				// The check is repeated after the build, because cancellation can happen while
				// makeFrame runs.
				if (canceled(owner)) {
					// 취소된 경우 만든 bitmap을 해제한다.
					safeBitmap.release();
				}
			} catch (Exception e) {
				// 실패하면 그때까지의 safeBitmap을 그대로 돌려준다.
				
			} catch (OutOfMemoryError e) {
				CustomToastHelper.show(R.string.exception_out_of_memory);
			}
			
			return safeBitmap;
		}
		
	}
		
}
