/*
 * Manages one decoration placed over a picture: an image view added to a parent layout, whose
 * image matrix is the stamp's own transform (stampMatrix) followed by a view-level zoom
 * (screenScaleMatrix). The Builder restores a stamp from a saved instance. It works out the zoom,
 * maps the touch point back into unscaled coordinates, builds the matrix and starts loading the
 * bitmap from the cache, a downloader or MyStampHelper. Touch code first asks which handle was
 * hit, then calls move, scaleAndRotate, the one-way transforms or the multi-touch path, which snap
 * to scale and angle ticks. center, zoomLevel, absRotateAngle and stampMatrix are kept in step,
 * and each change ends in updateDrawing; drawStamp renders the result onto an output canvas.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.ImageMemoryCacherImpl;
import jp.quatenex.common.android.image.MemoryCacheHandler;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.helper.TouchHelper;
import jp.quatenex.pick.android.camera.common.preference.DecoPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.widget.FocusImageView;
import jp.quatenex.pick.android.camera.deco.controller.TextColorController;
import jp.quatenex.pick.android.camera.deco.helper.MyStampHelper;
import jp.quatenex.pick.android.camera.deco.helper.TickHelper;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.deco.stamp.StampTransformHandler.OneFingerTransformType;
import jp.quatenex.pick.android.camera.deco.widget.StampImageView;
import jp.quatenex.pick.android.camera.resource.model.DownloadType;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.service.SectionImageFileCacherImpl;
import jp.quatenex.pick.android.camera.shooting.model.PictureSize;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerWithFileCache;
import jp.quatenex.pick.android.common.helper.ImageDownloaderSimpleListener;
import jp.quatenex.pick.camera.R;

public class StampObject {
	
	private static final LogObject LOG = new LogObject("njapp");
	/**
	 * Maps bitmap pixels into unscaled layout coordinates. It is built as scale by zoomLevel, then
	 * a translate that centres the bitmap on center, then a rotation by absRotateAngle about
	 * center.
	 */
	private Matrix stampMatrix = new Matrix();
    /**
     * View-level zoom applied after stampMatrix. Touch coordinates arrive in this scaled space,
     * while center and stampMatrix stay unscaled, so touch code maps through it or its inverse.
     */
    private Matrix screenScaleMatrix = new Matrix();
	/**
	 * Per-axis scale of the bitmap. A negative component means the stamp is mirrored on that axis,
	 * which scaleAndRotate and the right-top angle calculation check.
	 */
	private PointF zoomLevel = new PointF();
	/**
	 * Scale magnitude that processScaling snaps to. build sets it from the saved tick level, or
	 * else from the starting zoom.
	 */
	private PointF tickZoomLevel = new PointF();
	/**
	 * Current rotation in degrees, stored after normalising through
	 * TickHelper.getEffectiveAbsRotatedAngle.
	 */
	public float absRotateAngle;
	/**
	 * Angle from the scaled center to the right-top corner, captured when a touch lands on the
	 * scale-and-rotate handle. processRotation subtracts it so that dragging turns relative to
	 * where the finger started.
	 */
	private float defaultRightTopAngle = 0;
	public PointF center;
	/**
	 * Bitmap size used for the focus rects and for the centring translate. updateStampForm
	 * replaces it.
	 */
	private int imageWidth;
	private int imageHeight;
	
	public Stamp stampItem;
	public DecoImageProperties decoImageProperties = new DecoImageProperties(); 

	/**
	 * When true, show loads through MyStampHelper, and setStampImageFromCache may swap in a
	 * BHST-adjusted bitmap.
	 */
	public boolean isManualEditStamp = false;
	public String nStatItemCode;
	public DecoType type;
	/**
	 * Set false by hide (when not pausing) and by destroy. While it is false, isContains and
	 * isInOneFingerTransformArea report no hit.
	 */
	public boolean isVisible;
	private boolean isEnableRotate = true;

	/**
	 * These three flags are read only for BEAUTY_FACE stamps; other types read preferences or
	 * default to true.
	 */
	private boolean useLeftHandler = true;
	private boolean useBottomHandler = true;
	private boolean useDiagonalHandler = true;
	
	private boolean useScaleTick = true;
	private boolean useRotateTick = true;
	
	public StampImageView stampImageView;
	/**
	 * MATCH_PARENT lets the view cover the parent, so the image matrix alone decides where the
	 * bitmap appears.
	 */
	private ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	/**
	 * Key for cache lookups and downloads. It can differ from originalImgUrl when a saved
	 * manual-edit URL was restored or a BHST result replaced the bitmap.
	 */
	public String imgUrl;
	public String originalImgUrl;
	public FocusImageView focusImageView;
    private StampTransformHandler.StampHandler stampHandler;
	private ImageDownloader bigImageDownloader;
	private ImageDownloader sectionImageDownloader;
	private ViewGroup parentLayout;
	
	/**
	 * Set by hide when the activity pauses, instead of clearing isVisible.
	 */
	public boolean isPause;
	
	private OnScaleListener onScaleListener;
	private OnRotateListener onRotateListener;
	
	public TextInfo textInfo = new TextInfo();
	/**
	 * Taken from the Builder; init also stores it as a view tag.
	 */
	public long generatedTime = 0;
	public StampController.StampObjBHSTApplier stampObjBHSTApplier;
	
	/**
	 * Private, so it is reached only through Builder.build. init runs first so that stampImageView
	 * exists before it is registered with the download listener. For downloadable stamps the item
	 * scale is multiplied by screenSizeRatio: a scale of 0.5 with a ratio of 2 gives a zoom of
	 * 1.0.
	 */
	private StampObject(Builder builder) {
		
		this.init(builder.parentLayout, builder.stampHandler, builder.savedType, builder.coord, builder.savedGeneratedTime);
		stampItem = builder.savedStampItem;
		
		if (stampItem.isDownloadableItem) {
			
			BeanContainer container = BeanContainerImpl.instance();
			bigImageDownloader = container.getBean("stampOrigImageDownloader", ImageDownloader.class);
			sectionImageDownloader = container.getBean("sectionBigImageDownloader", ImageDownloader.class);
			
	        ImageDownloaderListenerWithFileCache downloaderListener = container.getBean("stampOrigImageDownloaderListener", ImageDownloaderListenerWithFileCache.class);
	        // The extra listener is tied to the view that init just created; its runAnimation flag
	        // is set later by startDownload.
	        downloaderListener.setExtraListener(stampImageView, extraListener);

	        zoomLevel.set(stampItem.getEffectiveScale() * builder.screenSizeRatio, stampItem.getEffectiveScale() * builder.screenSizeRatio);
		} else {
            zoomLevel.set(stampItem.getEffectiveScale(), stampItem.getEffectiveScale());
		}
        imageWidth = stampItem.getEffectiveWidth();
        imageHeight = stampItem.getEffectiveHeight();
	}
	
	/**
	 * Returns only the MSCALE_X entry of the screen matrix; for a matrix set with setScale(2, 2)
	 * this is 2.
	 */
	public float getScreenScale() {
		float[] scaledvalues = new float[9];
		screenScaleMatrix.getValues(scaledvalues);
		return scaledvalues[Matrix.MSCALE_X];
	}
	
	/**
	 * Loads the bitmap synchronously from the caches. For a manual-edit stamp whose image
	 * properties changed, it passes the bitmap through the BHST applier and points imgUrl at the
	 * result's uri, so later lookups find the adjusted bitmap. The local reference is released
	 * after the bitmap is handed to the view.
	 */
	private void setStampImageFromCache() {
		SafeBitmap bitmap = getBitmapFromCache();
		if (bitmap != null && bitmap.getBitmap() != null) {
			if (stampObjBHSTApplier != null && isManualEditStamp && decoImageProperties.isPropertiesChanged()) {
				SafeBitmap manualBitmap = stampObjBHSTApplier.onApplyBHST(bitmap, decoImageProperties);
				
				// The original is released only when the applier returned a different object; if
				// the same one came back, it is still the one being shown.
				if (manualBitmap != bitmap) {
					bitmap.release();
					bitmap = manualBitmap;
					imgUrl = bitmap.uri;
				}
			}
            ImageCacheHelper.setSafeBtimapInImageView(bitmap, stampImageView);
            bitmap.release();
		}
	}
	
	/**
	 * Looks in the memory cache first. On a miss it reads the file cache chosen by download type
	 * (the section cacher for MANUAL, the stamp cacher otherwise) and stores the result in memory
	 * under imgUrl. The returned SafeBitmap may wrap a null bitmap, which is why the caller checks
	 * getBitmap.
	 */
	private SafeBitmap getBitmapFromCache() {
		BeanContainer container = BeanContainerImpl.instance();
		ImageMemoryCacherImpl memoryCacher = container.getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class);
		SafeBitmap bitmap = memoryCacher.getSafeBitmapFromCache(imgUrl);
		if (bitmap == null || bitmap.getBitmap() == null) {
		    if (stampItem.getDownloadType() == DownloadType.MANUAL) {
		        ImageFileCacher fileCache = container.getBean("sectionImageFileCacher", SectionImageFileCacherImpl.class);
                bitmap = fileCache.getNotNullSafeBitmapFromCache(imgUrl, null, null);		        
		    } else {
    			ImageFileCacher fileCache = container.getBean("stampImageFileCacher", ImageFileCacherImpl.class);
    			bitmap = fileCache.getNotNullSafeBitmapFromCache(imgUrl, null, null);
		    }
		    memoryCacher.addSafeBitmapToCache(imgUrl, bitmap);
		}
		return bitmap;
	}

	/**
	 * Two stamps match only if their types are equal. TEXT stamps compare text lists and other
	 * types compare originalImgUrl. When textInfo or originalImgUrl is null, the check falls
	 * through to comparing imgUrl, and a null imgUrl gives false.
	 */
	public boolean compareBitmap(StampObject stampObj) {
		if (stampObj == null) {
			return false;
		}
		if (type != stampObj.type) {
			return false;
		}

		if (stampObj.type == DecoType.TEXT) {
			if (textInfo != null) {
				ArrayList<String> textList = textInfo.textList;
				TextInfo compareTextInfo = stampObj.textInfo;
				ArrayList<String> compareTextList = compareTextInfo.textList;
				return textList.equals(compareTextList);
			}
		} else {
			if (originalImgUrl != null) {
				return originalImgUrl.equals(stampObj.originalImgUrl);
			}
		}

		if (imgUrl != null) {
			return imgUrl.equals(stampObj.imgUrl);
		}
		
		return false;
	}

	/**
	 * Registered with the download listener in the constructor; startDownload sets runAnimation
	 * for non-MANUAL downloads.
	 */
	private StampBigImageDownloadListener extraListener = new StampBigImageDownloadListener();
	private class StampBigImageDownloadListener implements ImageDownloaderSimpleListener.OnLoadCompletedListener {

		private boolean runAnimation;
		
		@Override
		public void onBeginOfTask() {
		}

		@Override
		public void onPreReserved(boolean fileCacheIsExist) {
		}

		@Override
		public void onLoadCompleted(boolean success, SafeBitmap bitmap) {
			
			if (!success) {
				return;
				
			} else if (!runAnimation) {
				return;
			}
		}
		
	}

	/**
	 * The MATRIX scale type makes setImageMatrix the only thing that places the bitmap. center is
	 * set from coord as given; build later maps it back through the inverse of the screen matrix.
	 */
	private void init(ViewGroup parentLayout, StampTransformHandler.StampHandler stampHandler, DecoType type, Point coord, long generatedTime) {
		Context context = parentLayout.getContext();
		stampImageView = new StampImageView(context);
		stampImageView.setScaleType(ImageView.ScaleType.MATRIX);
		stampImageView.setId(R.id.stamp_image_view_tag); //StampImageView의 Drawable을 찾기 위해.
		stampImageView.setTag(R.id.stamp_generated_time_tag, generatedTime);

		// A single focus view found in the parent; setFocus points it at this stamp with
		// show(this).
		focusImageView = (FocusImageView) parentLayout.findViewById(R.id.stamp_focus_image_view);

		this.parentLayout = parentLayout;
		this.stampHandler = stampHandler;
		parentLayout.addView(stampImageView, params);

		isVisible = true;
        
		this.type = type;
		center = new PointF();
		center.set(coord.x, coord.y);
		// Side length of the square touch area around each handle, used by
		// isInOneFingerTransformArea.
		stampBtnTouchAreaSize = context.getResources().getDimensionPixelSize(R.dimen.stamp_handle_with_margin);
	}
	
	/**
	 * With useCache the bitmap comes from the caches synchronously. Otherwise imgUrl must be
	 * non-null, and the method returns quietly when the downloaders were never fetched, which
	 * happens for non-downloadable items. MANUAL items use the section downloader with the preload
	 * tag; other items use the big-image downloader.
	 */
	public void startDownload(boolean useCache, boolean runAnimation) {
		if (useCache) {
			setStampImageFromCache();
			
		} else {
			AssertException.assertNotNull(imgUrl);
			
		    if (bigImageDownloader == null || sectionImageDownloader == null) {
		        return;
		    }

		    if (stampItem.getDownloadType() == DownloadType.MANUAL) {
		        stampImageView.setTag(R.id.image_preload_tag, true);
		        sectionImageDownloader.download(imgUrl, stampImageView);
		        
    		} else {
    		    extraListener.runAnimation = runAnimation;
                bigImageDownloader.download(imgUrl, stampImageView);
		    }
		}
	}
	
	/**
	 * Loads asynchronously and sets the result only if the view holds no SafeBitmap yet, so a
	 * bitmap already in place is not replaced. It uses the setter that skips reference counting.
	 */
	private void loadMyStampBitmap() {
		Context context = parentLayout.getContext();
		MyStampHelper.getBitmapAsync(context, imgUrl, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap bitmap) {
				if (bitmap != null) {
				    if (getStampBitmap() == null) {
				        ImageCacheHelper.setSafeBtimapInImageViewWithoutReferenceCounting(bitmap, stampImageView);
				    }
				}
			}

			@Override
			public boolean isShowingProgress() {
				return false;
			}
		});
	}

	// 스티커가 Focus되었을때 focusImageView Rect그리고 이동/회전/확대/축소 버튼 그림.
	private boolean hasFocus;
	private int stampBtnTouchAreaSize;
	
	/**
	 * Does nothing after destroy. Gaining focus draws the focus rect, places the handles and
	 * brings them to the front; losing focus hides both. Handle visibility follows the same three
	 * use*Handler rules in both cases.
	 */
	public void setFocus(boolean focus) {
		if (stampImageView == null) {
			return;
		}
		hasFocus = focus;
		if (focus) {
			focusImageView.show(this);
			this.drawFocusRect(false);
			updateHandlerPosition();
			
			stampHandler.bringToFront();
			stampHandler.setHandlerVisibility(true, useLeftHandler(), useBottomHandler(), useDiagonalHandler());
		} else {
			focusImageView.hide();
			stampHandler.setHandlerVisibility(false, useLeftHandler(), useBottomHandler(), useDiagonalHandler());
		}
	}
	
	/**
	 * Handle positions come from the unscaled focus rect: the right-top corner for
	 * scale-and-rotate, the left middle for horizontal, and the bottom middle for vertical.
	 */
	private void updateHandlerPosition() {
		RectF focusRect = getFocusRect(false);
        stampHandler.setHandlerPosition(
        		getScaledTransformPoint(OneFingerTransformType.SCALE_AND_ROTATE, focusRect),
				getScaledTransformPoint(OneFingerTransformType.HORIZONTAL_TRANSFORM, focusRect),
				getScaledTransformPoint(OneFingerTransformType.VERTICAL_TRANSFORM, focusRect),
				absRotateAngle);
	}
	
	public void drawFocusRect(boolean enableDashRect) {		
		focusImageView.drawFocusRect(enableDashRect);
	}
	
	/**
	 * coord is in scaled screen coordinates. Rotating it by the negative angle about the scaled
	 * center undoes the stamp's rotation, so it can be tested against the axis-aligned scaled
	 * rect. For example, a stamp turned 30 degrees gets its touch turned back by 30 degrees.
	 */
	public boolean isContains(Point coord) {
		
		if (!isVisible) {
			return false;
		}

		//스티커가 회전되있는 경우 중심점으로 회전시킨 스티커 rect영역에서 좌표가 있는지 유무를 판단해야함.
		//음수 각도만큼 좌표를 이동시킨다.
		float[] coordf = { coord.x, coord.y };

		Matrix matrix = new Matrix();
		Point scaledCenter = getScaledCenter();
		matrix.setRotate(-absRotateAngle, scaledCenter.x, scaledCenter.y);
		matrix.mapPoints(coordf);
		
		// getFocusRect(true) returns at least the limited rect, which keeps very small stamps
		// touchable.
		RectF rect = getFocusRect(true);
		
		return rect.contains(coordf[0], coordf[1]);
		
	}

	/**
	 * The result is truncated to int. For example, center (100, 50) under a 2x screen scale gives
	 * (200, 100).
	 */
	public Point getScaledCenter() {
		float[] pts = { center.x, center.y };
		screenScaleMatrix.mapPoints(pts);
		Point scaledCenter = new Point();
		scaledCenter.x = (int)pts[0];
		scaledCenter.y = (int)pts[1];
		
		return scaledCenter;
	}

	/**
	 * Untruncated variant that writes into the caller's array, which needs at least two elements.
	 */
	public void getScaledCenter(float[] pts) {
		pts[0] = center.x;
		pts[1] = center.y;
		screenScaleMatrix.mapPoints(pts);
	}
	
	public PointF getZoomLevel() {
		return zoomLevel;
	}
	
	public PointF getTickZoomLevel() {
		return tickZoomLevel;
	}
	
	/**
	 * BEAUTY_FACE stamps use the flag from setUseHandlers; all other types use the user
	 * preference.
	 */
	public boolean useLeftHandler() {
		return type == DecoType.BEAUTY_FACE ? useLeftHandler : DecoPreferenceAsyncImpl.instance().getLeftStampHandleEnable();
	}
	
	public boolean useBottomHandler() {
		return type == DecoType.BEAUTY_FACE ? useBottomHandler : DecoPreferenceAsyncImpl.instance().getBottomStampHandleEnable();
	}
	
	/**
	 * Non-BEAUTY_FACE stamps always have the diagonal handle.
	 */
	public boolean useDiagonalHandler() {
		return type == DecoType.BEAUTY_FACE ? useDiagonalHandler : true;
	}
	
	// 한손가락터치영역에 있는지 체크
	public OneFingerTransformType isInOneFingerTransformArea(Point coord) {
		
		// Handles are tested in the order diagonal, left, bottom, so when their touch areas
		// overlap, the first enabled hit wins.
		if (!isVisible || stampImageView == null) {
			return OneFingerTransformType.NONE;
		}
		RectF focusRect = getFocusRect(false);

		OneFingerTransformType type = OneFingerTransformType.NONE;
		
		if (useDiagonalHandler() && isInOneFingerTransformArea(OneFingerTransformType.SCALE_AND_ROTATE, focusRect, coord)) {
			type = OneFingerTransformType.SCALE_AND_ROTATE;
			
		} else if (useLeftHandler() && isInOneFingerTransformArea(OneFingerTransformType.HORIZONTAL_TRANSFORM, focusRect, coord)) {
			type = OneFingerTransformType.HORIZONTAL_TRANSFORM;
			
		} else if (useBottomHandler() && isInOneFingerTransformArea(OneFingerTransformType.VERTICAL_TRANSFORM, focusRect, coord)) {
			type = OneFingerTransformType.VERTICAL_TRANSFORM;
					
		}
		
		return type;
		
	}
	
	/**
	 * Builds a square of side stampBtnTouchAreaSize around the handle point after mapping it
	 * through the screen matrix. With a size of 60 and a handle at (300, 100), the square runs
	 * from (270, 70) to (330, 130). A hit on the scale-and-rotate handle also records
	 * defaultRightTopAngle, passing whether each axis is mirrored.
	 */
	private boolean isInOneFingerTransformArea(OneFingerTransformType type, RectF focusRect, Point currCoord) {
		if (type == OneFingerTransformType.NONE) {
			return false;
		}
		
		PointF transformPoint = getScaledTransformPoint(type, focusRect);
		float[] scaledAreaCoord = { transformPoint.x, transformPoint.y };
		
		screenScaleMatrix.mapPoints(scaledAreaCoord);
		int margin = stampBtnTouchAreaSize / 2;
		RectF rect = new RectF(
				scaledAreaCoord[0] - margin, scaledAreaCoord[1] - margin,
				scaledAreaCoord[0] + margin, scaledAreaCoord[1] + margin);
		boolean result = rect.contains(currCoord.x, currCoord.y);
		if (result && type == OneFingerTransformType.SCALE_AND_ROTATE) {
			Point scaledCenter = getScaledCenter();
			RectF focuseRect = getScaledLimitedRect();
			defaultRightTopAngle = TouchHelper.calcDefaultRightTopAngle(scaledCenter, focuseRect, zoomLevel.x < 0, zoomLevel.y < 0);
		}
		return result;
	}

	/**
	 * Returns the distance between independent points.
	 * @param p1 first coordinate {x, y}
	 * @param p2 second coordinate {x, y}
	 * @return float type distance between 2 points
	 */
	private static float spacing(float[] p1, float[] p2) {
		float x = p1[0] - p2[0];
		float y = p1[1] - p2[1];
		// Euclidean distance; for example, (0, 0) and (3, 4) give 5.
		return FloatMath.sqrt(x * x + y * y);
	}
	
	/**
	 * Shows the current image; showOriginal uses originalImgUrl instead.
	 */
	public void show() {
		show(imgUrl);
	}

	public void showOriginal() {
		show(originalImgUrl);
	}

	/**
	 * Marks the stamp visible and shows the view at once if a bitmap is already attached.
	 * Manual-edit and non-downloadable stamps load through MyStampHelper; the rest go to the
	 * downloader that matches the download type.
	 */
	private void show(String url) {
		
		if (stampImageView == null) {
			return;
		}		

		isVisible = true;
		
		Drawable drawable = stampImageView.getDrawable();
		
		if (drawable != null && drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
			setStampImageViewVisibility(true);
		}
		
		if (isManualEditStamp || !stampItem.isDownloadableItem) {
			Context context = parentLayout.getContext();
			showMyStamp(context, url);
			return;
		}
		
		if (stampItem.getDownloadType() == DownloadType.MANUAL) {
            sectionImageDownloader.download(url, stampImageView);
            
		} else {
		    bigImageDownloader.download(url, stampImageView);
		}
	}

	/**
	 * If the stamp was destroyed before loading finished, the view is null and the bitmap is
	 * simply released. Otherwise it is set into the view, the local reference is released and the
	 * matrix is re-applied.
	 */
	private void showMyStamp(Context context, String url) {
		MyStampHelper.getBitmapAsync(context, url, false, new MyStampHelper.OnMyStampBitmapLoadListener() {

			@Override
			public void onBitmapLoaded(SafeBitmap bitmap) {

				if (bitmap != null) {
					if (stampImageView == null) {
						bitmap.release();
						
					} else {
					    ImageCacheHelper.setSafeBtimapInImageView(bitmap, stampImageView);
					    bitmap.release();
						updateDrawing();
					}
				}
			}

			@Override
			public boolean isShowingProgress() {
				return false;
			}
		});
	}
	
	/**
	 * A pause sets isPause but keeps isVisible, so the stamp stays hit-testable. clearBitmap
	 * releases the bitmap instead of hiding the view.
	 */
	public void hide(boolean clearBitmap, boolean activityPause) {
		if (stampImageView == null) {
			return;
		}
		
		if (activityPause) {
			isPause = true;
		} else {
			isVisible = false;
		}

		if (!clearBitmap) {
			setStampImageViewVisibility(false);

		} else {
			ImageCacheHelper.releaseBitmapInImageView(stampImageView);
		}
	}

	public void setStampImageViewVisibility(boolean visible) {
		stampImageView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Reports whether the bitmap shown in the view has been recycled. A stamp with no imgUrl, or a
	 * hidden one, reports false without checking.
	 */
	public boolean isRecycled() {
		
		boolean isRecycled = false;
		
		if (imgUrl == null || !isVisible) {
			return false;
		}

		Drawable drawable = stampImageView.getDrawable();
		if (drawable != null) {
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			if (bitmap != null) {
				isRecycled = bitmap.isRecycled();
			}
		}
		
		return isRecycled;
	}

	/**
	 * Download cancellation applies only to downloadable items. Nulling stampImageView is what the
	 * null checks in the other methods rely on to skip work on a destroyed stamp.
	 */
	public void destroy() {
		isVisible = false;
		
		if (stampItem.isDownloadableItem) {
			bigImageDownloader.cancelDownload(stampImageView);
			
		}
		
		parentLayout.removeView(stampImageView);
		ImageCacheHelper.releaseBitmapInImageView(stampImageView);
		stampImageView = null;
	}

	/**
	 * distance is in scaled screen pixels, unless fromUndo is set, in which case it is already in
	 * unscaled units.
	 */
	public void move(PointF distance, boolean fromUndo) {
		
		moveArea(distance, fromUndo);
		
		updateDrawing();
		drawFocusRect(false);
	}
	
	/**
	 * After moving, a center outside the boundary (in unscaled coordinates) is pushed back to the
	 * nearest edge. With a left edge of 10 and center.x of 4, distX is 6. Rect.contains excludes
	 * the right and bottom edges, so a center on them also triggers the check.
	 */
	public void moveForBeauty(PointF distance, Rect availableBoundary) {
		moveArea(distance, false);
		if (!availableBoundary.contains((int)center.x, (int)center.y)) {
			float distX = 0, distY = 0;
			
			if (center.x < availableBoundary.left) {
				distX = availableBoundary.left - center.x;
			}
			
			if (center.x > availableBoundary.right) {
				distX = availableBoundary.right - center.x;
			}
			
			if (center.y < availableBoundary.top) {
				distY = availableBoundary.top - center.y;
			}
			
			if (center.y > availableBoundary.bottom) {
				distY = availableBoundary.bottom - center.y;
			}
			
			stampMatrix.postTranslate(distX, distY);
			center.offset(distX, distY);
		}

		updateDrawing();
		drawFocusRect(false);
	}
	
	/**
	 * Divides the drag by the screen scale, so a 40-pixel drag at 2x moves the stamp 20 units.
	 * stampMatrix and center are offset together so they stay consistent.
	 */
	private void moveArea(PointF distance, boolean fromUndo) {
		
		if (stampImageView == null) {
			return;
		}
		
		//getValues에서 float[] 배열은 9개 이상.
		float[] scaledvalues = new float[9];
		screenScaleMatrix.getValues(scaledvalues);
		float xDistance = distance.x;
		float yDistance = distance.y;
		
		if (!fromUndo) {
			xDistance = xDistance / scaledvalues[Matrix.MSCALE_X];
			yDistance = yDistance / scaledvalues[Matrix.MSCALE_Y];
		}
		
		stampMatrix.postTranslate(xDistance, yDistance);
		center.offset(xDistance, yDistance);
		
	}

	/**
	 * Uses the angle of the vector from coord1 to coord2; (0, 0) to (0, 10) gives 90 degrees.
	 */
	public void rotate(Point coord1, Point coord2) {
		int x = coord2.x - coord1.x;
		int y = coord2.y - coord1.y;
		float newRotatedAngle = (float) Math.toDegrees(Math.atan2(y, x));
		rotate(newRotatedAngle, false);
	}
	
	private float prevRotateAngle = 0;

	/**
	 * Rotates by the change since the last call. When prevRotateAngle is 0 and force is false, the
	 * call only records a baseline. For example, with a previous value of 10 and a new value of
	 * 25, it rotates 15. force applies the whole angle and resets the baseline to 0.
	 */
	public void rotate(float newRotatedAngle, boolean force) {
		
		if (stampImageView == null) {
			return;
		}
		
		float rotateAmount = newRotatedAngle - prevRotateAngle;
		if (force || prevRotateAngle != 0) {
			stampMatrix.postRotate(rotateAmount, center.x, center.y);
			absRotateAngle += rotateAmount;
			absRotateAngle = TickHelper.getEffectiveAbsRotatedAngle(absRotateAngle);
			updateDrawing();
		} else {
			LOG.debug("prevAngle:0, currAngle:" + newRotatedAngle);
		}
		
		prevRotateAngle = force ? 0 : newRotatedAngle;
	}
	
	/**
	 * Undoes the current rotation and then applies the target, both about center. Going from 30 to
	 * 45 is a net turn of 15. The listener receives the argument as passed, while the stored value
	 * is normalised.
	 */
	public void rotateAbs(float absRotateAngle) {
		rotateAbs(absRotateAngle, true);
	}
	
	public void rotateAbs(float absRotateAngle, boolean notifyListener) {
		
		if (stampImageView == null) {
			return;
		}
		stampMatrix.postRotate(-this.absRotateAngle, center.x, center.y);
		stampMatrix.postRotate(absRotateAngle, center.x, center.y);
		this.absRotateAngle = TickHelper.getEffectiveAbsRotatedAngle(absRotateAngle);
		prevRotateAngle = 0;
		updateDrawing();
		if (onRotateListener != null && notifyListener) {
			onRotateListener.onRotate(this, absRotateAngle);
		}
	}
	
	/**
	 * Uniform zoom that notifies onScaleListener; the two-float overload passes its arguments as
	 * the X and Y scales and does not notify.
	 */
	public void zoom(float scale) {
		zoom(scale, scale, center.x, center.y);
		if (onScaleListener != null) {
			onScaleListener.onScale(this, scale);
		}
	}
	
	public void zoom(float scale, float tickScale) {
		zoom(scale, tickScale, center.x, center.y);
	}
	
	/**
	 * Un-rotating, scaling and re-rotating makes scaleX and scaleY stretch along the stamp's own
	 * axes, not the screen's. zoomLevel is multiplied to match: (1, 1) with scaleX 2 becomes (2,
	 * 1).
	 */
	public void zoom(float scaleX, float scaleY, float px, float py) {
		
		if (stampImageView == null) {
			return;
		}
		stampMatrix.postRotate(-absRotateAngle, center.x, center.y);
		stampMatrix.postScale(scaleX, scaleY, px, py);
		stampMatrix.postRotate(absRotateAngle, center.x, center.y);

		zoomLevel.set(zoomLevel.x * scaleX, zoomLevel.y * scaleY);
		
		updateDrawing();
	}
	
	/**
	 * Tick을 적용한 Scale & Rotatation에서 필요한 delta, accumulated보정값 설정
	 */
	private float prevDeltaDistance = 0; 
	private float prevDeltaAngle = 0;
	
	/**
	 * Tick을 적용한 Scale시 누적된 tick delta값.
	 * Tick에 걸려서 설정한 tickZoomLocval값을 다시 정확히 설정하기 위해.
	 */
	private float accumulatedTickScale = 1;

    /**
     * Clears the delta history so that the first sample of the next gesture is not judged against
     * the last delta of the previous one.
     */
    public void clearCompensation() {
        LOG.debug("clearCompensation");

        prevDeltaDistance = 0;
        prevDeltaAngle = 0;
    }
	
	/**
	 * isNoise compares this delta with the previous one using the limits 0.5 and 2.0. The finally
	 * block stores the new delta even if the check throws. processScaling passes its arguments
	 * swapped, so the stored delta is the growth in distance.
	 */
	private boolean checkScalableAndUpdateDelta(float prevDistance, float newDistance) {
		float curDeltaDistance = prevDistance - newDistance;
		boolean canScale = false;
		try {
			canScale = !TickHelper.isNoise(curDeltaDistance, prevDeltaDistance, 0.5f, 2.0f);
		} finally {
			prevDeltaDistance = curDeltaDistance;
		}
		return canScale;
	}
	
	/**
	 * The scale ratio is new over previous distance: 100 to 110 gives 1.1. When the growth is at
	 * most 30 (shrinking included) and ticks are on, the would-be zoom is checked on each axis
	 * against tickZoomLevel within 0.05. If both axes are near the tick, the zoom snaps to the
	 * tick and the scale is held in accumulatedTickScale; otherwise it is applied. The return
	 * value says whether the zoom snapped.
	 */
	private boolean processScaling(float prevDistance, float newDistance) {
		boolean stopZoom = false;
		boolean canScale = checkScalableAndUpdateDelta(newDistance, prevDistance);
		float scale = newDistance / prevDistance;
		
		// While the zoom is held at a tick, the accumulated scale is what gets tested, so it stays
		// snapped until the total movement leaves the tolerance.
		float tempScale = accumulatedTickScale != 1 ? accumulatedTickScale : scale;

		if (canScale) {
			if (newDistance - prevDistance <= 30 && useScaleTick) {
				float zoomLevelX = Math.abs(zoomLevel.x * tempScale);
				float zoomLevelY = Math.abs(zoomLevel.y * tempScale);
				// 가로로 크기와 세로로 크기가 다를 수 있기 때문에 tick값 체크를 분리.
				boolean horizontalStop = TickHelper.checkZoomTick(tickZoomLevel.x, zoomLevelX, 0.05f);
				boolean verticalStop = TickHelper.checkZoomTick(tickZoomLevel.y, zoomLevelY, 0.05f);
				stopZoom = horizontalStop && verticalStop;

				if (stopZoom) {
					// The ratio is positive, so the sign of zoomLevel is kept: -1.02 with a tick
					// of 1.0 gives about 0.98 and ends at -1.0.
					float modifyScaleX = Math.abs(tickZoomLevel.x / zoomLevel.x);
					float modifyScaleY = Math.abs(tickZoomLevel.y / zoomLevel.y);
					zoom(modifyScaleX, modifyScaleY);
					accumulatedTickScale *= scale;
				} else {
					runScaling(scale);
				}
			} else {
				runScaling(scale);
			}
		}
		
		return stopZoom;
	}
	
	/**
	 * Releases the scale held at a tick together with this step. With 1.03 accumulated and a step
	 * of 1.02, the zoom is about 1.0506, and the accumulator goes back to 1.
	 */
	private void runScaling(float scale) {
		// Tick에 걸려 있는 동안 누적된 scale을 함께 적용
		if (accumulatedTickScale != 1) {
			scale *= accumulatedTickScale;
			accumulatedTickScale = 1;
		}
		
		zoom(scale);
	}
	
	/**
	 * Same pattern as the scale check, but with the angle limits 0.05 and 0.5; the previous delta
	 * is stored even if the check throws.
	 */
	private boolean checkRotatalbeAndUpdateDelta(float currAngle, float prevRotateAngle) {
		float curDeltaAngle = currAngle - prevRotateAngle;
		boolean canRotateNow = false;
		try {
			canRotateNow = !TickHelper.isNoise(curDeltaAngle, prevDeltaAngle, 0.05f, 0.5f);
		} finally {
			prevDeltaAngle = curDeltaAngle;
		}
		return canRotateNow;
	}

	/**
	 * Affects only the one-finger scaleAndRotate path; the multi-touch path rotates regardless of
	 * this flag.
	 */
	public void setEnableRotate(boolean enableRotate) {
		isEnableRotate = enableRotate;
	}
	
	public void setUseTick(boolean useScaleTick, boolean useRotateTick) {
		this.useScaleTick = useScaleTick;
		this.useRotateTick = useRotateTick;
	}
	
	/**
	 * These values take effect only for BEAUTY_FACE stamps; see useLeftHandler and the related
	 * checks.
	 */
	public void setUseHandlers(boolean useLeftHandler, boolean useBottomHandler, boolean useDiagonalHandler) {
		this.useLeftHandler = useLeftHandler;
		this.useBottomHandler = useBottomHandler;
		this.useDiagonalHandler = useDiagonalHandler;
	}
	
	public void setDrawDashRect(boolean drawDashRect) {
		focusImageView.drawDashRect(drawDashRect);
	}
	
    public void setDrawable(Drawable d) {
        stampImageView.setImageDrawable(d);
    }
	
	/**
	 * Measures the finger's angle around the scaled center relative to the angle captured when the
	 * handle was pressed. A handle at -45 degrees with the finger now at -30 gives 15.
	 */
	private boolean processRotation(boolean stopZoom, Point coord, Point scaledCenter) {
		int x = coord.x - scaledCenter.x;
		int y = coord.y - scaledCenter.y;
		float currAngle = (float) Math.toDegrees(Math.atan2(y, x));
		float angle = -(defaultRightTopAngle - currAngle);
		return processRotationWithTick(stopZoom, angle);
	}
	
	/**
	 * prevRotateAngle is first set to the current angle, so the step is target minus current. With
	 * ticks on, a target within 3 degrees of a tick is held there. Otherwise (or when the zoom has
	 * just snapped) the stamp rotates to the target, but only when TickHelper puts the estimate at
	 * least 1.3 degrees from a 90-degree tick. If the angle is not yet a multiple of 90, the step
	 * is corrected with TickHelper's modify angle.
	 */
	private boolean processRotationWithTick(boolean stopZoom, float angle) {
		boolean stopRotation = false;
		prevRotateAngle = absRotateAngle;
		if (checkRotatalbeAndUpdateDelta(angle, prevRotateAngle)) {
			if (useRotateTick) {
				float tickStaticDegree = 3.0f;
				float rotateAmount = angle - prevRotateAngle;
				float calcAngle = TickHelper.getEffectiveAbsRotatedAngle(angle);
				stopRotation = TickHelper.checkRotationTick(calcAngle, tickStaticDegree);
				
				if (stopZoom || !stopRotation) {
					float estimatedAngle = TickHelper.getEstimatedAbsRotatedAngle(absRotateAngle, angle, prevRotateAngle);
					float distanceFromNearestTickTheta = TickHelper.measureDistanceFrom90Tick(estimatedAngle);
					if (distanceFromNearestTickTheta >= 1.3f) {
						rotateAbs(angle);
					}
					prevRotateAngle = angle;
				} else if (absRotateAngle % 90f != 0) {
					float modifyAngle = TickHelper.getModifyAngle(calcAngle, tickStaticDegree);
					stampMatrix.postRotate(rotateAmount + modifyAngle, center.x, center.y);
					absRotateAngle += (rotateAmount + modifyAngle);
					absRotateAngle = TickHelper.getEffectiveAbsRotatedAngle(absRotateAngle);
					updateDrawing();
				}
			} else {
				stopRotation = false;
				rotateAbs(angle);
				prevRotateAngle = angle;
			}
		}
		return stopRotation;
	}
	
	/**
	 * The drag distances are subtracted from the right-top corner of the scaled rect, after
	 * mirroring and rotating it about the scaled center. The scale is the ratio of the
	 * center-to-corner distances after and before: 100 growing to 120 gives 1.2. Rotation then
	 * uses the finger position, and the dashed rect shows while a tick is engaged.
	 */
	public void scaleAndRotate(Point coord, float distanceX, float distanceY) {
		Point scaledCenter = getScaledCenter();
		float center[] = { scaledCenter.x, scaledCenter.y };
		RectF rect = getScaledRect();
		float rightTop[] = { rect.right, rect.top };
		
		Matrix m = new Matrix();
		//상하좌우 뒤집어진 스티커 회전시키는 중 계속 바뀌는 currscale 값이 생기므로 여기서 뺌.
		if (zoomLevel.x < 0) {
			m.postScale(-1, 1, center[0], center[1]);
		}
		if (zoomLevel.y < 0) {
			m.postScale(1, -1, center[0], center[1]);
		}

		m.postRotate(absRotateAngle, center[0], center[1]);
		m.mapPoints(rightTop);
		float newRightTop[] = { rightTop[0] - distanceX, rightTop[1] - distanceY };

		float prevDistance = spacing(center, rightTop);
		float newDistance = spacing(center, newRightTop);
		
		boolean stopZoom = processScaling(prevDistance, newDistance);
		
		if (isEnableRotate) {
			processRotation(stopZoom, coord, scaledCenter);
		}
		
		drawFocusRect(isEnabledTick());
	}
	
	
	/**
	 * A value of 0 means no two-finger gesture has started; onRotateEnd resets it.
	 */
	private float firstMultiTouchAngle;

	/**
	 * coords holds x0, y0, x1, y1 of the two fingers. The first call only records the offset
	 * between the finger angle and the stamp angle; later calls aim for the finger angle minus
	 * that offset. With a stamp at 20 degrees and fingers at 50, the offset is 30; fingers at 70
	 * then give 40.
	 */
	public void scaleAndRotateForMultiTouch(float prevDistance, float newDistance, float[] coords) {
		
		if (!useDiagonalHandler()) {
			return;
		}

		float x = coords[2] - coords[0];
		float y = coords[3] - coords[1];
		float twoFingerAngle = (float) Math.toDegrees(Math.atan2(y, x));

		if (firstMultiTouchAngle == 0) {
			firstMultiTouchAngle = twoFingerAngle - absRotateAngle;
			
		} else {
			boolean stopZoom = processScaling(prevDistance, newDistance);
			processRotationWithTick(stopZoom, twoFingerAngle - firstMultiTouchAngle);
			
			drawFocusRect(isEnabledTick());
		}
	}
	
	/**
	 * True when the angle is a multiple of 90, or when both zoom magnitudes equal the tick zoom
	 * exactly.
	 */
	private boolean isEnabledTick() {
		return absRotateAngle % 90 == 0 || (Math.abs(tickZoomLevel.x) == Math.abs(zoomLevel.x) && Math.abs(tickZoomLevel.y) == Math.abs(zoomLevel.y));
	}

	public void horizontalTransform(float distanceX, float distanceY) {
		
		if (stampImageView == null) {
			return;
		}	

		StampOneWayTransformer.oneWayTransform(this, OneFingerTransformType.HORIZONTAL_TRANSFORM, distanceX, distanceY);
	}
	
	public void verticalTransform(float distanceX, float distanceY) {
		
		if (stampImageView == null) {
			return;
		}

		// The vertical handle passes negated distances to the shared one-way transformer.
		StampOneWayTransformer.oneWayTransform(this, OneFingerTransformType.VERTICAL_TRANSFORM, -distanceX, -distanceY);
	}
	
	/**
	 * Last handle coordinate recorded through setOneWayPrevTransCoord for each one-way direction;
	 * resetOneWayPrevTransCoord sets both back to 0.
	 */
	private float prevHorizontalTransCoordX;
	private float prevVerticalTransCoordY = 0;
	
	public float getOneWayPrevTransCoord(boolean isHorizontal) {
		return isHorizontal ? prevHorizontalTransCoordX : prevVerticalTransCoordY;
	}
	
	public void setOneWayPrevTransCoord(boolean isHorizontal, float[] pts) {
		float coord = StampOneWayTransformer.getOneWayCoord(isHorizontal, pts);
		if (isHorizontal) {
			prevHorizontalTransCoordX = coord;
		} else {
			prevVerticalTransCoordY = coord;
		}
	}
	
	public void resetOneWayPrevTransCoord() {
		prevHorizontalTransCoordX = 0;
		prevVerticalTransCoordY = 0;
	}
	
	/**
	 * Matrix.set copies the values, so later changes the caller makes to its matrix do not affect
	 * this stamp.
	 */
	public void applyScale(Matrix matrix) {
		screenScaleMatrix.set(matrix);
		updateDrawing();
		drawFocusRect(false);
	}
	
	public void resetScale() {
		screenScaleMatrix.reset();
		updateDrawing();
		drawFocusRect(false);
	}

	/**
	 * Works on a copy, so stampMatrix itself stays free of the screen scale. postConcat applies
	 * the screen scale after the stamp transform. The handles are also moved while the stamp has
	 * focus.
	 */
	private void updateDrawing() {
		if (stampImageView != null) {
			Matrix matrix = new Matrix(stampMatrix);
			matrix.postConcat(screenScaleMatrix);
			stampImageView.setImageMatrix(matrix);
			stampImageView.invalidate();
			
			if (hasFocus && focusImageView != null) {
				updateHandlerPosition();
			}
		}
	}
	
	//좌표 정보가 담긴 StampSaveInstance의 값을 현재 StampObject에 translate시킨다.
	public void translate(StampSaveInstance info) {
		// The move uses fromUndo so the saved center difference is applied in unscaled units. The
		// zoom ratio is saved over current: a current zoom of 2 and a saved zoom of 1 give 0.5.
		// Finally the rotation is set absolutely.
		if (info == null) {
			return;
		}
		
		move(new PointF(info.centerX - center.x, info.centerY - center.y), true);
		zoom(1 / (zoomLevel.x / info.zoomLevelX), 1 / (zoomLevel.y / info.zoomLevelY));
		rotateAbs(info.degree);
	}
	
	/**
	 * 1. 스티커 이미지에서 scale, rotate 핸들러의 위치좌표를 가져온다.
	 * 2. 스티커에 이동/회전/Scale이 적용되었으므로 변경된 행렬값을 적용해서 좌표를 변환한다.
	 * 3. 변경된 좌표 값(T)을 return한다.
	 */
	private PointF getScaledTransformPoint(OneFingerTransformType type, RectF focusRect) {
		
		// Picks the handle point on the given rect for the type, with bottom middle as the
		// default, and returns it rotated by absRotateAngle about center.
		float pointArray[];
		if (type == OneFingerTransformType.SCALE_AND_ROTATE) {
			pointArray = new float[] { focusRect.right, focusRect.top };
			
		} else if (type == OneFingerTransformType.HORIZONTAL_TRANSFORM) {
			pointArray = new float[] { focusRect.left, (focusRect.top + focusRect.bottom) / 2 };
			
		} else {
			pointArray = new float[] { (focusRect.left + focusRect.right) / 2, focusRect.bottom };
			
		}
		
		Matrix matrix = new Matrix();
		matrix.postConcat(screenScaleMatrix);
		matrix.setRotate(absRotateAngle, center.x, center.y);
		matrix.mapPoints(pointArray);
		
		return new PointF(pointArray[0], pointArray[1]);
	}
	
	/**
	 * updateInfo chooses the scaled or the unscaled rects. If either dimension is below the
	 * limited rect's, the limited rect is used whole: a 20x80 rect with a 48x48 limit returns the
	 * 48x48 rect.
	 */
	public RectF getFocusRect(boolean updateInfo) {
		RectF currRect;
		if (updateInfo) {
			currRect = getScaledRect();
		} else {
			currRect = getRect();
		}
		
		RectF limitedRect;
		if (updateInfo) {
			limitedRect = getScaledLimitedRect();
		} else {
			limitedRect = getLimitedRect();
		}

		float currWidth = Math.abs(currRect.width());
		float currHeight = Math.abs(currRect.height());
		float limitedWidth = Math.abs(limitedRect.width());
		float limitedHeight = Math.abs(limitedRect.height());
		if (!(currWidth >= limitedWidth && currHeight >= limitedHeight)) {
			currRect = limitedRect;
		}
		return currRect;
	}
	
	/**
	 * Unscaled rect worked out from center, the bitmap size and zoomLevel.
	 */
	public RectF getRect() {
		return FocusRectCalculator.getRect(center, new Size(imageWidth, imageHeight), zoomLevel);
	}
	
	public float getCenterX() {
		return center.x;
	}
	
	public float getCenterY() {
		return center.y;
	}
	
	public float getAngle() {
		return absRotateAngle;
	}   

	public RectF getScaledRect() {
		return FocusRectCalculator.getScaledRect(center, new Size(imageWidth, imageHeight), zoomLevel, screenScaleMatrix);
	}
	
	private RectF getLimitedRect() {
		return FocusRectCalculator.getLimitedRect(parentLayout.getContext(), center, new Size(imageWidth, imageHeight), zoomLevel, screenScaleMatrix);
	}
	
	public RectF getScaledLimitedRect() {
		return FocusRectCalculator.getScaledLimitedRect(parentLayout.getContext(), center, new Size(imageWidth, imageHeight), zoomLevel, screenScaleMatrix);
	}

    /**
     * The focus frame animates along with the stamp only while the stamp has focus.
     */
    public void setAnimation(Animation anim) {

        if (stampImageView == null) {
            return;
        }

        stampImageView.startAnimation(anim);

        if (hasFocus && focusImageView != null) {
            focusImageView.startAnimation(anim);
        }
    }
    
    public void clearAnimation() {
		if (stampImageView != null) {
			stampImageView.clearAnimation();
		}
		if (focusImageView != null) {
			focusImageView.clearAnimation();
		}
	}

    /**
     * Concatenates the view's image matrix onto the canvas's current matrix; save and restore keep
     * the canvas state unchanged for the caller.
     */
    public void drawStamp(Canvas canvas) {
    	if (stampImageView == null) {
    		return;
    	}
		Drawable drawable = stampImageView.getDrawable();
		if (drawable != null) {
			canvas.save();
			
			canvas.concat(stampImageView.getImageMatrix());
			drawable.draw(canvas);
			canvas.restore();
		}
    }
    
	/**
	 * For export, a copy of the image matrix is post-transformed by calcMatrix, and setMatrix
	 * replaces the canvas matrix rather than concatenating. Recycled bitmaps are skipped, and
	 * anti-aliasing with filtering smooths the scaled bitmap.
	 */
	public void drawStamp(Canvas canvas, float scale, float transX, float transY, int orientation, int exifOrientation, boolean flip) {
		if (stampImageView == null) {
			return;
		}
		
		canvas.save();

		Matrix matrix = new Matrix(stampImageView.getImageMatrix());
		calcMatrix(canvas, scale, transX, transY, orientation, exifOrientation, flip, matrix);
		
		canvas.setMatrix(matrix);
		Drawable drawable = stampImageView.getDrawable();
		if (drawable != null && drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			if (bitmap != null && !bitmap.isRecycled()) {
				Paint p = new Paint();
				p.setAntiAlias(true);
				p.setFilterBitmap(true);
				canvas.drawBitmap(bitmap, 0, 0, p);
			}
		}
		canvas.restore();
	}

	/**
	 * Translates and scales into output space, then rotates by orientation minus EXIF orientation
	 * about the middle of a square whose side is the canvas's short side. At 90 and 180 it shifts
	 * by the long side minus the short side; a 1000x750 canvas at 90 shifts 250 in X. Java's %
	 * keeps the sign, so results like -90 get no shift. flip mirrors about the canvas center:
	 * vertically at 90 with a non-zero EXIF orientation, horizontally otherwise.
	 */
	public static void calcMatrix(Canvas canvas, float scale, float transX, float transY, int orientation,
			int exifOrientation, boolean flip, Matrix matrix) {
		float height = Math.min(canvas.getWidth(), canvas.getHeight());
		float half = height / 2;
		matrix.postTranslate(transX, transY);
		matrix.postScale(scale, scale);
		int rotation = (orientation - exifOrientation) % 360;
		matrix.postRotate(rotation, half, half);
		float diff = Math.max(canvas.getWidth(), canvas.getHeight()) - height;
		if (rotation == 90) {
			matrix.postTranslate(diff, 0);
		} else if (rotation == 180) {
			matrix.postTranslate(0, diff);
		}

		if (flip) {
			if (rotation == 90 && exifOrientation != 0) {
				matrix.postScale(1, -1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
				
			} else {
				matrix.postScale(-1, 1, canvas.getWidth() / 2f, canvas.getHeight() / 2f);
				
			}
		}
	}

	/**
	 * Truncated and signed: a width of 200 at zoom -0.5 gives -100.
	 */
	public int getEffectiveWidth() {
		return (int)(imageWidth * zoomLevel.x);
	}

	public int getEffectiveHeight() {
		return (int)(imageHeight * zoomLevel.y);
	}

	public int getParentWidth() {
		return parentLayout.getWidth();
	}
	
	public int getParentHeight() {
		return parentLayout.getHeight();
	}
    
    /**
     * For non-downloadable stamps, tries the raw MyStampHelper bitmap for originalImgUrl, then the
     * bitmap in the view. For downloadable ones, it tries the memory cache, then the file cache
     * that matches the download type, adding any hit to memory. It falls back to the view's bitmap
     * at the end.
     */
    public SafeBitmap getOriginalStampBitmap() {
    	SafeBitmap bitmap = null;
    	
    	if (!stampItem.isDownloadableItem) {
    		SafeBitmap manualRawBitmap = MyStampHelper.getMyStampBitmap(originalImgUrl, false);
    		if (manualRawBitmap != null) {
    			return manualRawBitmap;
    		}
    		return getStampBitmap();
    	}
    	
		BeanContainer container = BeanContainerImpl.instance();
		ImageMemoryCacherImpl imageMemoryCacher = (ImageMemoryCacherImpl)container.getBean("bigImageMemoryCacher", MemoryCacheHandler.class);
		
		bitmap = imageMemoryCacher.getSafeBitmapFromCache(originalImgUrl);
		
		if (bitmap != null) {
			return bitmap;
		}

		
		if (DownloadType.MANUAL.equals(stampItem.getDownloadType())) {
			
			/*
			 * DownloadType.MANUAL이면 Section기반이다.
			 */
			SectionImageFileCacherImpl sectionImageFileCacher = container.getBean("sectionImageFileCacher", SectionImageFileCacherImpl.class);
			bitmap = sectionImageFileCacher.getNotNullSafeBitmapFromCache(originalImgUrl, null, null);
			
			// The section cacher returns a non-null wrapper, so a miss shows up as a null inner
			// bitmap.
			if (bitmap.getBitmap() != null) {
				imageMemoryCacher.addSafeBitmapToCache(originalImgUrl, bitmap);
				return bitmap;
			}	
			
		} else {
		
			ImageFileCacherImpl imageFileCacher = container.getBean("stampImageFileCacher", ImageFileCacherImpl.class);
			bitmap = imageFileCacher.getSafeBitmapFromCache(originalImgUrl);
			
			if (bitmap != null) {
				imageMemoryCacher.addSafeBitmapToCache(originalImgUrl, bitmap);

				return bitmap;
			}
		}
    	bitmap = getStampBitmap();
    	return bitmap;
    }

	/**
	 * The SafeBitmap is kept as a tag on the view; this returns null after destroy.
	 */
	public SafeBitmap getStampBitmap() {
		return stampImageView == null ? null : (SafeBitmap)stampImageView.getTag(R.id.safe_bitmap_tag);
	}
	
	public float getStampItemScale() {
		return stampItem.getEffectiveScale();
	}
	
	public PictureSize getStampItemImageSize() {
		return new PictureSize(stampItem.getEffectiveWidth(), stampItem.getEffectiveHeight());
	}
	
	/**
	 * Text stamps may change the uri and form; setStampBitmap keeps them as they are.
	 */
	public void setTextStampBitmap(SafeBitmap bitmap, boolean changeUri) {
		setStampBitmap(bitmap, stampItem.getEffectiveScale(), changeUri);
	}

	public void setStampBitmap(SafeBitmap bitmap) {
		setStampBitmap(bitmap, stampItem.getEffectiveScale(), false);
	}
	
	/**
	 * A null bitmap clears the view. Otherwise the bitmap is shown, cached under its own uri and
	 * the local reference released; the form is updated only when changeUri is set.
	 */
	public void setStampBitmap(SafeBitmap bitmap, float scale, boolean changeUri) {
        if (bitmap == null) {
            ImageCacheHelper.releaseBitmapInImageView(stampImageView);
            return;
        }

        BeanContainer container = BeanContainerImpl.instance();
        ImageMemoryCacherImpl cacher = container.getBean("bigImageMemoryCacher", ImageMemoryCacherImpl.class);
        ImageCacheHelper.setSafeBtimapInImageView(bitmap, stampImageView);
        cacher.addSafeBitmapToCache(bitmap.uri, bitmap);
        bitmap.release();

        updateStampForm(bitmap.uri, bitmap.getWidth(), bitmap.getHeight(), scale, changeUri);
	}
	
	public void updateStampForm(String uri, int w, int h, float scale, boolean changeUri) {
		updateStampForm(uri, w, h, scale, changeUri, false);
	}
	
	public void updateStampFormForUndo(String uri, int w, int h, float scale) {
		updateStampForm(uri, w, h, scale, true, true);
	}
	
	/**
	 * Returns early unless changeUri is set and the uri, size or scale actually differs. zoomLevel
	 * is rescaled by the new item scale over the old: zoom 1.0 going from 0.5 to 0.25 gives 0.5.
	 * setNewStampItem comes last because the rescale reads the old item's scale. The matrix is
	 * rebuilt in the same order as in build, and undo skips the redraw.
	 */
	private void updateStampForm(String uri, int w, int h, float scale, boolean changeUri, boolean fromUndo) {
		String stampImgUri = stampItem.imageUri;
		if (!changeUri || (stampImgUri.equals(uri)
				&& stampItem.getEffectiveWidth() == w
				&& stampItem.getEffectiveHeight() == h
				&& stampItem.getEffectiveScale() == scale)) {
			return;
		}
		
		imageWidth = w;
		imageHeight = h;
		
		zoomLevel.set(zoomLevel.x * (scale / stampItem.getEffectiveScale()), zoomLevel.y * (scale / stampItem.getEffectiveScale()));
		stampMatrix.reset();
		stampMatrix.postScale(zoomLevel.x, zoomLevel.y);
		stampMatrix.postTranslate(center.x - imageWidth * zoomLevel.x / 2,
				                  center.y - imageHeight * zoomLevel.y / 2);
		stampMatrix.postRotate(absRotateAngle, center.x, center.y);

		setNewStampItem(uri, scale, w, h);
		
		if (!fromUndo) {
			updateDrawing();
		}
	}

	/**
	 * Both URLs point at the new uri, and the item is rebuilt from it.
	 */
	public void setNewStampItem(String uri, float scale, int w, int h) {
		imgUrl = uri;
		originalImgUrl = uri;
		stampItem = Stamp.valueOf(uri, scale, w, h);
	}
	
	public DecoImageProperties getImageProperties() {
		return decoImageProperties;
	}
	
	public void setImageProperties(DecoImageProperties imgProps) {
		decoImageProperties = imgProps;
	}
	
	public void setTextInfo(TextInfo textInfo) {
		this.textInfo = textInfo;
	}
	
	/**
	 * Changes the type on the current TextInfo object in place.
	 */
	public void setTextInfoType(TextColorController.ColorPickerType type) {
		this.textInfo.type = type;
	}
	
	public float getPrevRotateAngle() {
		return prevRotateAngle;
	}
	
	/**
	 * Resets both gesture baselines so the next rotate records a fresh start and the next
	 * multi-touch records a fresh offset.
	 */
	public void onRotateEnd() {
		prevRotateAngle = 0;
		firstMultiTouchAngle = 0;
	}
	
	/**
	 * Collects a saved instance plus layout inputs for build. The image properties and text info
	 * are copied through their copy constructors. tickZoomLevel stays null unless both saved
	 * components are non-zero.
	 */
	public static class Builder {
		
		public long savedGeneratedTime = 0;
		private Stamp savedStampItem;
		public boolean savedIsManualEditStamp = false;
		private DecoImageProperties savedDecoImageProperties;
		private String savedImgUrl;
		private PointF savedZoomLevel;
		private PointF tickZoomLevel;
		private float savedScreenScale;
		private float savedRotateAngle = 0;
		private DecoType savedType;
		public TextInfo savedtextInfo;
		
		private float screenSizeRatio = 1;
        private Matrix scaleMatrix;
        private ViewGroup parentLayout;
        private StampTransformHandler.StampHandler stampHandler;
        private Point coord;
	
		public Builder(StampSaveInstance savedStampInfo, ViewGroup parentLayout, StampTransformHandler.StampHandler stampHandler, Point coord) {
			this.savedStampItem = savedStampInfo.stampItem;
			this.savedIsManualEditStamp = savedStampInfo.isManualEditStamp;
			this.savedDecoImageProperties = new DecoImageProperties(savedStampInfo.imageProperties);
			this.savedImgUrl = savedStampInfo.imageUri;
			this.savedZoomLevel = new PointF(savedStampInfo.zoomLevelX, savedStampInfo.zoomLevelY);
			this.savedScreenScale = savedStampInfo.screenScale;
			this.savedRotateAngle = savedStampInfo.degree;
			this.savedType = savedStampInfo.type;
			this.savedtextInfo = new TextInfo(savedStampInfo.textInfo);
			float tickZoomLevelX = savedStampInfo.tickZoomLevelX;
			float tickZoomLevelY = savedStampInfo.tickZoomLevelY;
			if (tickZoomLevelX != 0 && tickZoomLevelY != 0) {
				tickZoomLevel = new PointF(tickZoomLevelX, tickZoomLevelY);
			}
			this.parentLayout = parentLayout;
			this.stampHandler = stampHandler;
			this.coord = coord;
		}
		
		public Builder setGeneratedTime(long generatedTime) {
			savedGeneratedTime = generatedTime;
			return this;
		}
		
		public Builder screenSizeRatio(float screenSizeRatio) {
			this.screenSizeRatio = screenSizeRatio;
			return this;
		}
	    
	    /**
	     * build calls set and invert on this matrix, so it must be supplied before build.
	     */
	    public Builder screenScaleMatrix(Matrix matrix) {
	    	scaleMatrix = matrix;
	    	return this;
	    }
	    
		/**
		 * A generated time of 0 is replaced with the current elapsed realtime, which also feeds
		 * the view tag through the constructor.
		 */
		public StampObject build(boolean useCache, boolean runAnimation, boolean updateScale) {
			if (savedGeneratedTime == 0) {
				savedGeneratedTime = SystemClock.elapsedRealtime();
			}

		    StampObject stampObj = new StampObject(this);
			stampObj.absRotateAngle = savedRotateAngle;
			stampObj.screenScaleMatrix.set(scaleMatrix);
			float computedStampScaleX = stampObj.zoomLevel.x;
			float computedStampScaleY = stampObj.zoomLevel.y;
		    // Rescales the zoom by the saved screen scale over the current one: a zoom of 1 with a
		    // current scale of 2 and a saved scale of 1 gives 0.5.
		    if (updateScale) {
				float currentScreenScale = stampObj.getScreenScale();
				computedStampScaleX = computedStampScaleX  / currentScreenScale * savedScreenScale;
				computedStampScaleY = computedStampScaleY  / currentScreenScale * savedScreenScale;
		    }
			
		    // A saved zoom becomes a ratio over the format zoom and multiplies the computed zoom.
		    // A format zoom of 0.5 with a saved zoom of 1.0 gives a ratio of 2, so the zoom
		    // becomes 1.0.
		    if (!savedZoomLevel.equals(0, 0)) {
				// 현재 스태커 배율/스태커 format의 배율
				savedZoomLevel = new PointF(savedZoomLevel.x / stampObj.zoomLevel.x, savedZoomLevel.y / stampObj.zoomLevel.y);

				computedStampScaleX = computedStampScaleX * savedZoomLevel.x;
				computedStampScaleY = computedStampScaleY * savedZoomLevel.y; 
			}
		    stampObj.zoomLevel.set(computedStampScaleX, computedStampScaleY);
			stampObj.tickZoomLevel.set(tickZoomLevel != null ? tickZoomLevel : stampObj.zoomLevel);
			
			// coord was given in scaled space, so the inverse matrix maps center back to unscaled
			// units: at 2x, (200, 100) becomes (100, 50).
			Matrix invertMatrix = new Matrix();
			scaleMatrix.invert(invertMatrix);
			
			float[] scaledvalues = { stampObj.center.x, stampObj.center.y };
			invertMatrix.mapPoints(scaledvalues);

			stampObj.center.set(scaledvalues[0], scaledvalues[1]);
			
			// Same construction as updateStampForm. A 200x100 image at zoom 0.5 centred on (100,
			// 50) is translated by (50, 25) before rotating about center.
			Matrix matrix = stampObj.stampMatrix;
			matrix.postScale(stampObj.zoomLevel.x, stampObj.zoomLevel.y);
			matrix.postTranslate(stampObj.center.x - stampObj.imageWidth * stampObj.zoomLevel.x / 2,	
					             stampObj.center.y - stampObj.imageHeight * stampObj.zoomLevel.y / 2);
			matrix.postRotate(stampObj.absRotateAngle, stampObj.center.x, stampObj.center.y);
			stampObj.stampMatrix.set(matrix);
			
			stampObj.updateDrawing();
			
			stampObj.isManualEditStamp = savedIsManualEditStamp;
			stampObj.originalImgUrl = savedStampItem.getImageUrl();
			// The saved URL is used only for a manual-edit stamp whose saved URL is not blank;
			// otherwise imgUrl comes from the item.
			boolean tempIsManualEditStamp = (savedIsManualEditStamp && !StringUtils.isBlank(savedImgUrl));
			setImgUrl(stampObj, tempIsManualEditStamp);
			
			stampObj.decoImageProperties = savedDecoImageProperties;
			
			// Loading happens after imgUrl and the image properties are assigned, because the
			// cache path reads both.
			loadBitmap(useCache, runAnimation, stampObj);
			
			stampObj.textInfo = savedtextInfo;
			stampObj.generatedTime = savedGeneratedTime;
			return stampObj;
		}

		/**
		 * Downloadable, non-edited items go through startDownload; other items load through
		 * MyStampHelper, except BEAUTY_FACE, which loads nothing here.
		 */
		private void loadBitmap(boolean useCache, boolean runAnimation, StampObject stampObj) {
			if (savedStampItem.isDownloadableItem && !savedIsManualEditStamp) {
				stampObj.startDownload(useCache, runAnimation);
			} else if (savedType != DecoType.BEAUTY_FACE) {
				stampObj.loadMyStampBitmap();
			}
		}

		private void setImgUrl(StampObject stampObj, boolean useSavedImgUrl) {
			if (useSavedImgUrl) {
				stampObj.imgUrl = savedImgUrl;
			} else {
				stampObj.imgUrl = savedStampItem.getImageUrl();
			}
		}
	}

	/**
	 * Fired only by zoom(float); OnRotateListener is fired by rotateAbs when notification is
	 * enabled.
	 */
	public interface OnScaleListener {
		public void onScale(StampObject stampObject, float scale);
	}
	
	public interface OnRotateListener {
		public void onRotate(StampObject stampObject, float degree);
	}
	
	public void setOnScaleListener(OnScaleListener listener) {
		onScaleListener = listener;
	}
	
	public void setOnRotateListener(OnRotateListener listener) {
		onRotateListener = listener;
	}
	
}
