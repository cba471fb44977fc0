/*
 * Shows a post image full screen. It animates the image from the list thumbnail's on-screen rect
 * to a centered fit rect, then hands off to a higher-resolution zoomable view once that image has
 * downloaded. With slideOn set, a pager shows neighbouring image posts. These are fetched from the
 * post API in batches, merged at the front or back of imagePostSlideInfoArray, and preloaded in
 * the background. Exiting plays the move in reverse back to the thumbnail rect. startActivity
 * packs the extras, onCreate reads them and builds the views, and onResume starts the enter
 * animation once. The flags endOfEnterAnimation, beginOfExitAnimation and zoomImageDownloaded
 * decide which view is shown and whether taps and async load results may act.
 */
package jp.quatenex.pick.android.activity;

import static jp.quatenex.pick.android.util.ImageUtils.getPostListImageViewDrawRect;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.ViewPagerEx;
import jp.quatenex.common.android.widget.ViewPagerEx.OnViewPagerExListener;
import jp.quatenex.common.android.widget.imageview.touch.TouchImageView;
import jp.quatenex.common.android.widget.imageview.touch.TouchImageView.OnTouchImageListener;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.PostEndImageViewPagerAdapter;
import jp.quatenex.pick.android.adapter.PostEndImageViewPagerAdapter.OnAdapterListener;
import jp.quatenex.pick.android.adapter.PostEndImageViewPagerAdapter.ViewHolder;
import jp.quatenex.pick.android.adapter.PostListAdapter;
import jp.quatenex.pick.android.api.PostAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener.SimpleOnImageLoadListener;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener.SimpleOnTaskRunListener;
import jp.quatenex.pick.android.model.domain.post.ImagePostSlideInfo;
import jp.quatenex.pick.android.model.domain.post.ImagePostSlideInfoContainer;
import jp.quatenex.pick.android.model.domain.post.Media;
import jp.quatenex.pick.android.model.type.StatusType;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.ImageUtils.ImageRectInfo;
import jp.quatenex.pick.android.util.NetworkUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class PostEndImageActivity extends BaseActivity {
	public static final String TAG = "PostEndImageActivity";
	
	/**
	 * Start delay of the enter move; together with the duration it sets when the zoom view may
	 * take over.
	 */
	public static final int MILLIS_ENTER_MOVE_OFFSET = 250; //약간 딜레이 주는 용도
	public static final int MILLIS_EXIT_MOVE_OFFSET = 0; //없음.
	
	/**
	 * Enter and exit move durations; the enter duration is doubled on Jelly Bean or higher in
	 * enterAnimation.
	 */
	public static final int MILLIS_ENTER_MOVE_DURATION = 200;
	public static final int MILLIS_EXIT_MOVE_DURATION = 200;
	
	public static final int MILLIS_SLIDE_BUTTON_FADE_OFFSET = 100; 	//애니메이션 시작 전 약간의 간격.
	/**
	 * How long the slide arrows stay up after being shown before showSlideButton hides them again.
	 */
	public static final int MILLIS_SLIDE_BUTTON_FADE_DURATION = 2000;
		
	/**
	 * preGetting asks for more neighbours once the current page is within this many of either end
	 * of the list.
	 */
	public static final int COUNT_PREGETTING_REMAIN = 2; //남은 페이지 몇개가 될 때 미리 가져오기
	
	/**
	 * Number of pages on each side of the current page that preloading downloads in the
	 * background.
	 */
	public static final int COUNT_PRELOADING_WIFI = 3; //wifi일 경우 현재선택위치에서 몇개 프리로딩 할지
	public static final int COUNT_PRELOADING_MOBILE = 1; //mobile일 경우 현재선택위치에서 몇개 프리로딩 할지
	
	/**
	 * Bundle key under which enterAnimationed survives recreation, so a recreated activity skips
	 * the enter animation.
	 */
	private static final String INSTANCE_ENTER_ANIMATIONED = "endterAnimationed";
	
	/**
	 * Debounce for checkProgress, so short bursts of work don't flash the progress bar.
	 */
	private static final int PROGRESS_DISPLAY_DELAY_MILLIS = 200; //프로그레스 표시 지연 시간
	
	private ImageView slidePrevBtn;
	private ImageView slideNextBtn;
	private SlideBtnAnimation slidePrevBtnVisibleAnim;
	private SlideBtnAnimation slideNextBtnVisibleAnim;
	private SlideBtnAnimation slidePrevBtnGoneAnim;
	private SlideBtnAnimation slideNextBtnGoneAnim;
	private ProgressBar progressBar;
	
	private TouchImageView animView;
	private ViewPagerEx endImageViewPager;
	private TouchImageView zoomViewer;
	private PostEndImageViewPagerAdapter endImageAdapter;
	
	/**
	 * Thumbnail rect passed in by the caller, and the centered fit rect computed in initParam; the
	 * enter move runs beginRect to endRect and the exit move runs the other way.
	 */
	private Rect beginRect;
	private Rect endRect;
	
	private Media media;
	
	private String enterImageUrl;
	private String enterImagePath;
	private String zoomViewUrl;

	private boolean slideOn = false;
	private long postId = 0;
	private String pickerUserHash;
	private List<ImagePostSlideInfo> imagePostSlideInfoArray = new ArrayList<ImagePostSlideInfo>();
	/**
	 * Index into imagePostSlideInfoArray of the page shown; it is shifted when items are prepended
	 * by a merge.
	 */
	private int lastItemSelectedPosition = 0;
	
	private boolean imageProgress = false;
	private boolean apiProgress = false;
	/**
	 * Set when the opening post's large image is ready, from either the zoomViewer load or the
	 * pager adapter; it decides whether the zoom view or animView is shown and animated out.
	 */
	private boolean zoomImageDownloaded = false;
	
	private boolean endOfEnterAnimation = false;
	private boolean beginOfExitAnimation = false;
	private boolean needToSlideVisibleAfterEnterAnimation = false;
	
	//scale작업
	private boolean isScaleable = false;
	private float scaleRatio = 1;
	private float zoomScaleRatio = 1;
	/**
	 * Width ratio of the last animation built, written as a side effect of buildAnimation; the
	 * enter end handler reuses it to keep animView at its end size.
	 */
	private float scaleToX = 1;

	private ImageProgressRunnable imageProgressRunnable = new ImageProgressRunnable();

	private SimpleOnTaskRunListener onTaskRunListener;

	/**
	 * True once the enter animation has been scheduled in this activity or in the instance it was
	 * restored from.
	 */
	boolean enterAnimationed = false;
	
	private boolean lastShowSlideButton = false;
	
	/**
	 * Shows the progress bar while either image downloads or the slide-info API call are pending;
	 * it runs only through the delayed post in checkProgress.
	 */
	private Runnable checkProgress = new Runnable() {
		@Override
		public void run() {
			if (true == imageProgress || true == apiProgress) {
				progressBar.setVisibility(View.VISIBLE);
			} else {
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	//한번 요청한 id는 다시 요청하지 않기 위해
	private HashSet<Long> alreadyRequestPostId = new HashSet<Long>();
	
	//api요청중인 작업
	private HandyAsyncTaskRe currentLoadListTask = null;
	
	/**
	 * Opens the viewer with sliding on, except for tag-related lists, where only the one image is
	 * shown.
	 */
	public static void startActivity(Activity activity, Media media, ImageView resultThumbImage, long postId, ListType listType, String pickerUserhash) {
		//태그 관련 리스트는 다음사진 안되게
		boolean slideOn = true;
		if ( null != listType && listType.isTagRelated()) {
			slideOn = false;
		}

		startActivity(activity, media, resultThumbImage, postId, listType, pickerUserhash, slideOn);
	}
	
	/**
	 * Measures where the thumbnail's image is drawn and its scale, then passes them with the media
	 * and slide settings as extras read back by initParam.
	 */
	public static void startActivity(Activity activity, Media media, ImageView resultThumbImage, long postId, ListType listType, String pickerUserhash, boolean slideOn) {
		ImageRectInfo imageRectInfo = getPostListImageViewDrawRect(
				 resultThumbImage, media);

		Intent intent = new Intent(activity, PostEndImageActivity.class);
		intent.putExtra("mediaModel", media);
		intent.putExtra("imageRect", imageRectInfo.rect);
		intent.putExtra("scaleRatio", imageRectInfo.scale);
		intent.putExtra("slideOn", slideOn);
		intent.putExtra("userhash", pickerUserhash);
		intent.putExtra("postId", postId);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.postend_image_enter_fade_in, R.anim.postend_image_enter_fade_out);
	}
	
	/**
	 * Opens the viewer for a single remote image with a given enter URL; no slideOn extra is sent,
	 * so sliding is off.
	 */
	public static void startActivity(Activity activity, String enterImageUrl, Media media, ImageView iv) {
		ImageRectInfo imageRectInfo = getPostListImageViewDrawRect(iv, media);

		Intent intent = new Intent(activity, PostEndImageActivity.class);
		intent.putExtra("mediaModel", media);
		intent.putExtra("imageRect", imageRectInfo.rect);
		intent.putExtra("scaleRatio", imageRectInfo.scale);
		intent.putExtra("enterUrl", enterImageUrl);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.postend_image_enter_fade_in, R.anim.postend_image_enter_fade_out);
	}
	
	/**
	 * Opens the viewer for a local image file, which enterAnimation decodes directly; onResume
	 * then starts no network loads.
	 */
	public static void startActivityLocal(Activity activity, String enterImagePath, Media media, ImageView iv) {
		ImageRectInfo imageRectInfo = getPostListImageViewDrawRect(iv, media);

		Intent intent = new Intent(activity, PostEndImageActivity.class);
		intent.putExtra("mediaModel", media);
		intent.putExtra("enterPath", enterImagePath);
		intent.putExtra("imageRect", imageRectInfo.rect);
		intent.putExtra("scaleRatio", imageRectInfo.scale);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.postend_image_enter_fade_in, R.anim.postend_image_enter_fade_out);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		BITMAP_LIFECYCLE_EARLY = false;
		
		// Restored before any view work so onResume knows whether the enter animation already ran.
		restoreInstanceState(savedInstanceState);
		
		//status bar 감추기
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.post_end_image_main);
		
		Intent intent = getIntent();
		// Must run before the views below are set up, because they read beginRect, endRect and
		// scaleRatio.
		initParam(intent);

		endImageViewPager = (ViewPagerEx)findViewById(R.id.end_image_viewpager);
		endImageViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Ignores repeat notifications for the page already recorded, so pageSelected runs
				// once per real page change.
				if (lastItemSelectedPosition != position) {
					lastItemSelectedPosition = position;
					pageSelected();
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) { }
		});
		
		endImageViewPager.setOnViewPagerExListener(new OnViewPagerExListener() {
			@Override
			public void onSingleTapConfirmed() {
				// Taps during the enter animation are ignored; exitAnimation also guards against
				// this itself.
				if (true == endOfEnterAnimation) {
					exitAnimation();
				}
			}
			
			@Override
			public void onDoubleTap() {
			}
		});
		
		endImageAdapter = new PostEndImageViewPagerAdapter(this, hashCode(), imagePostSlideInfoArray);
		endImageAdapter.setOnAdapterListener(new OnAdapterListener(){
			@Override
			public void onInstantiateItem(int position, ViewHolder holder) {
				// The selected page's view may be created after the selection; this gives the
				// pager its TouchImageView then, but only for released posts, as pageSelected
				// does.
				if (lastItemSelectedPosition == position && null != holder ) {
					if ( StatusType.RELEASE == holder.info.status) {
						endImageViewPager.setCurrentTouchImageView(holder.endImage);
					} else {
						endImageViewPager.setCurrentTouchImageView(null);
					}
				}
			}
			@Override
			public void onImageLoaded(ImagePostSlideInfo loadedImageInfo) {
				//이미 처리되었다면 종료
				if (zoomImageDownloaded) {
					return;
				}
				
				// Only the page belonging to the opening post counts as the zoom image being
				// ready; when it loads during the enter animation, the enter end handler does the
				// swap instead.
				if ( null != loadedImageInfo && loadedImageInfo.postId == postId) {
					zoomImageDownloaded = true;
					//enter 애니메이션 중에 다운되었다면 무시
					if (true == endOfEnterAnimation && !beginOfExitAnimation) {
						swapVisiblity();
					}
				}
			}
		});
		endImageViewPager.setAdapter(endImageAdapter);
		
		progressBar = (ProgressBar)findViewById(R.id.end_image_progress);
		slidePrevBtn = (ImageView)findViewById(R.id.end_image_prev);
		slideNextBtn = (ImageView)findViewById(R.id.end_image_next);

		slidePrevBtnVisibleAnim = new SlideBtnAnimation(slidePrevBtn, R.anim.end_slide_btn_visible, View.VISIBLE);
		slideNextBtnVisibleAnim = new SlideBtnAnimation(slideNextBtn, R.anim.end_slide_btn_visible, View.VISIBLE);
		slidePrevBtnGoneAnim = new SlideBtnAnimation(slidePrevBtn, R.anim.end_slide_btn_gone, View.INVISIBLE);
		slideNextBtnGoneAnim = new SlideBtnAnimation(slideNextBtn, R.anim.end_slide_btn_gone, View.INVISIBLE);
		
		animView = (TouchImageView) findViewById(R.id.post_animview);
		animView.setEnableSelfGestureDetect(true);
		animView.setOnTouchImageListener(onTouchImageListener);
		// animView starts at the thumbnail's scale, centered on beginRect, to match the list image
		// it animates out of.
		animView.setMinScale(scaleRatio);
		animView.setScale(scaleRatio, new PointF(beginRect.centerX(), beginRect.centerY()));
	
		zoomViewer = (TouchImageView) findViewById(R.id.post_zoomview);
		zoomViewer.setEnableSelfGestureDetect(true);
		zoomViewer.setOnTouchImageListener(onTouchImageListener);
		zoomViewer.setMinScale(zoomScaleRatio);
		// zoomViewer is prepared at the fit scale around endRect's center; imageLoadListener may
		// correct zoomScaleRatio once the real bitmap width is known.
		zoomViewer.setScale(zoomScaleRatio, new PointF(endRect.centerX(), endRect.exactCenterY()));

		// Keeps the listener reference so onDestroy can unregister it.
		ImageFactory.addOnVisibleTaskListener(onTaskRunListener = new SimpleOnTaskRunListener(){
			@Override
			public void onRunning(int runCount) {
				super.onRunning(runCount);
				
				//현재 요청중인 작업 수로 ProgressBar 표시 갱신
				imageProgressRunnable.count = runCount;
				// Removing the pending runnable first means only the latest running count is
				// applied.
				handler.removeCallbacks(imageProgressRunnable);
				handler.post(imageProgressRunnable);
			}
		});
	}
	
	private void initParam(Intent intent) {
		if ( null != intent) {
			media = (Media) intent.getSerializableExtra("mediaModel");
			// Without media nothing can be shown, so the activity finishes.
			if (media == null) {
				finish();
				return;
			}
			
			beginRect = intent.getParcelableExtra("imageRect");
			if ( null != beginRect) {
				int displayWidth = DeviceUtils.getWidth();
				int displayHeight = DeviceUtils.getHeight();
				
				//원 사진이 이 사진보다 작을 경우를 위해 리소스 크기 체크해서 비율 계산
				int imageViewWidth = beginRect.width();
				int imageViewHeight = beginRect.height();
				
				boolean isExpand = false;
				// If the original media is smaller than its thumbnail view in either dimension, it
				// is first enlarged by the device scale ratio before being fitted to the display.
				if (media.width < imageViewWidth || media.height < imageViewHeight) {
					isExpand = true;
				}
				
				int[] endSize = null;
				if ( isExpand ) {
					float scaleRatio = ImageUtils.getScaleRatio(); 
					int expandWidth = (int)(scaleRatio * media.width);
					int expandHeight = (int)(scaleRatio * media.height);
					endSize = ImageUtils.getCenterInsideSize(expandWidth, expandHeight, displayWidth, displayHeight);
				} else {
					endSize = ImageUtils.getCenterInsideSize(media.width, media.height, displayWidth, displayHeight);
				}
				
				// Centers the fit size on the display, rounding to the nearest pixel. For example,
				// an endSize of 1080x810 on a 1080x1920 display gives top (1920-810)*0.5+0.5 =
				// 555.5, truncated to 555, so endRect is (0,555,1080,1365).
				int endSizeStartPosX = (int)((displayWidth - endSize[0]) * 0.5f + 0.5f);
				int endSizeStartPosY = (int)((displayHeight - endSize[1]) * 0.5f + 0.5f);
				
				endRect = new Rect(endSizeStartPosX, endSizeStartPosY, endSizeStartPosX + endSize[0], endSizeStartPosY + endSize[1]);
			}

			
			isScaleable = ImageUtils.getScaleRatio() > 1;
			// The thumbnail's scale is used only when scaling is enabled; otherwise both views
			// start at 1.
			scaleRatio = isScaleable ? intent.getFloatExtra("scaleRatio", 1f) : 1;
			enterImageUrl = intent.getStringExtra("enterUrl");
			enterImagePath = intent.getStringExtra("enterPath");
			
			slideOn = intent.getBooleanExtra("slideOn", false);
			pickerUserHash = intent.getStringExtra("userhash");
			postId = intent.getLongExtra("postId", 0);
		}
	}
	
	/**
	 * Shared by animView and zoomViewer; a tap on either, once the enter animation has ended,
	 * starts the exit.
	 */
	private final OnTouchImageListener onTouchImageListener = new OnTouchImageListener(){
		@Override
		public void beginAnimation() { }

		@Override
		public void endAnimation() { }

		@Override
		public void beginLoadImage() { }

		@Override
		public void endLoadImage() { }

		@Override
		public void onSingleTap(MotionEvent e) {
			//enter 애니메이션이 끝나야 실행
			if (true == endOfEnterAnimation) {
				exitAnimation();
			}
		}
		
		@Override
		public void onDoubleTap(MotionEvent e) {
		}
	};

	/**
	 * Used for both animView and zoomViewer loads; the scale fix-up runs for whichever view
	 * loaded, but only a zoomViewer success marks the zoom image as ready.
	 */
	private final SimpleOnImageLoadListener imageLoadListener = new SimpleOnImageLoadListener(0, 0) {
		@Override
		public void onLoaded(boolean success, String url, ImageView iv, String localPath) {
			super.onLoaded(success, url, iv, localPath);
			
			Drawable d = iv.getDrawable();
			if ( null != d) {
				if (isScaleable) {
					int bitmapWidth = d.getIntrinsicWidth();
					// Fits the bitmap's width to endRect but never below 1. For example, 1080 /
					// 720 = 1.5 gives 1.5, while 1080 / 1280 is about 0.84 and becomes 1.
					float endScale = (float)endRect.width() / bitmapWidth;
					zoomScaleRatio = Math.max(endScale, 1);
					zoomViewer.setMinScale(zoomScaleRatio);
					zoomViewer.setScale(zoomScaleRatio, new PointF(endRect.centerX(), endRect.exactCenterY()));
				}
			}
			
			if (success) {
				//zoomViewer인 경우만 처리. enter 애니메이션 중에 다운되었다면 보여주지 않음
				if ( true == zoomViewer.equals(iv)) {
					zoomImageDownloaded = true;
					
					// A zoom image that arrives during the enter animation is only recorded;
					// enterAnimationListener swaps it in when the move ends.
					if (true == endOfEnterAnimation && !beginOfExitAnimation) {
						swapVisiblity();
					}
				}
			}
		}

		@Override
		public boolean isManagedAdapterView() {
			return false;
		}
	};

	/**
	 * Orientation is locked to portrait while the enter move runs, because its rects are in
	 * portrait screen coordinates, and released at the end.
	 */
	private final AnimationListener enterAnimationListener = new AnimationListener() {
		public void onAnimationStart(Animation animation) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation arg0) {
			// Runs the end work once, even if the animation reports its end again.
			if (true != endOfEnterAnimation) {
				endOfEnterAnimation = true;
				PostEndImageActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

				//이미 다운완료되면 바로 교체
				if (true == zoomImageDownloaded) { 
					swapVisiblity();
				} else {
					// With no zoom image yet, animView stays on screen. It is resized to full
					// screen and scaled by scaleToX times scaleRatio, so the end size is kept by
					// layout and scale once the next runnable clears the fill-after transform. A
					// local path uses a scale factor of 1 so that it fills the screen.
					animView.post(new Runnable(){
						@Override
						public void run() {
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)animView.getLayoutParams();
							lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
							lp.height = FrameLayout.LayoutParams.MATCH_PARENT;
							animView.setLayoutParams(lp);
							
							float stampScale = scaleToX;
							if (!StringUtils.isEmpty(enterImagePath)) {
								//enterPath로 이미지띄울경우엔 화면에 full로 띄우기
								stampScale = 1;
							}
							
							animView.setScale(stampScale * scaleRatio, new PointF(endRect.centerX(), endRect.centerY()));
						}
					});
				}
				
				animView.post(new Runnable(){
					@Override
					public void run() {
						animView.clearAnimation();
					}
				});
				
				// The first slide-info result may arrive mid-animation; init then sets this flag
				// so the arrows appear only after the move has finished.
				if (true == needToSlideVisibleAfterEnterAnimation) {
					needToSlideVisibleAfterEnterAnimation = false;
					
					//애니메이션 종료 후 다음 핸들러에서 처리.
					animView.post(new Runnable(){
						@Override
						public void run() {
							showSlideButton(true, MILLIS_SLIDE_BUTTON_FADE_OFFSET);
						}
					});
				}
			}
		}
	};
	
	private void enterAnimation() {
		animView.setVisibility(View.VISIBLE);
		zoomViewer.setVisibility(View.GONE);
		if (!StringUtils.isEmpty(enterImagePath)) {
			// Decode limit for the local file: the larger side of endRect, or 1280 when endRect is
			// missing.
			int scaleBaseWidth = 1280;
			//정상적인 값일때만 사용
			if ( null != endRect) {
				scaleBaseWidth = Math.max(endRect.width(), endRect.height());
			}
			Bitmap stamp = ImageUtils.decodeFileWithLimit(enterImagePath, scaleBaseWidth);
			if ( null != stamp) {
				animView.setImageBitmap(stamp);
			}
		} else {
			loadAnimViewImage(imageLoadListener);
		}
		
		int factor = 1;
		// On Jelly Bean or higher the move takes 400 ms instead of 200 ms, still after the 250 ms
		// start delay.
		if (true == DeviceUtils.isJellyBeanOrHigher()) {
			//젤리빈 이상에서는 애니메이션 시간을 두 배로
			factor = 2;
		}
		Animation anim = buildAnimation(beginRect, endRect, MILLIS_ENTER_MOVE_OFFSET, MILLIS_ENTER_MOVE_DURATION * factor, true, enterAnimationListener);
		animView.startAnimation(anim);
	}

	/**
	 * Loads the list-sized image into animView: the explicit enter URL if one was given, otherwise
	 * a URL fitted to the list's preferred media size.
	 */
	private void loadAnimViewImage(SimpleOnImageLoadListener listener) {
		String viewUrl;	
		if (true == StringUtils.isEmpty(enterImageUrl)) {
			int[] perferSize = new int[2];
			PostListAdapter.getMediaFitSize(perferSize);
			viewUrl = media.getInitMediaUrlFit(perferSize[0], perferSize[1]);
		} else {
			viewUrl = enterImageUrl;
		}
		ImageFactory.loadImageBig(hashCode(), viewUrl, animView, listener);
	}
	
	private void exitAnimation() {
		// Exit is allowed only after the enter animation has ended and only once; later calls,
		// including back presses, return here.
		if ( true != endOfEnterAnimation ) {
			return;
		} 
		
		//중복으로 불리지 않게 처리
		if ( true == beginOfExitAnimation ) {
			return;
		}
		beginOfExitAnimation = true;
		
		//begin animation
		if (true == this.slideOn) {
			//slide on일 경우 현재 선택된 것으로 exit animation
			loadAnimViewImage(new SimpleOnImageLoadListener(){
				@Override
				public void onAlreadyLoaded(String url, ImageView iv, String localPath) {
					super.onAlreadyLoaded(url, iv, localPath);
					prepareExitAnimationIfSlideOn();
				}
				@Override
				public void onMemoryLoaded(String url, ImageView iv, String localPath) {
					super.onMemoryLoaded(url, iv, localPath);
					prepareExitAnimationIfSlideOn();
				}
				@Override
				public void onLoaded(boolean success, String url, ImageView iv, String localPath) {
					super.onLoaded(success, url, iv, localPath);
					prepareExitAnimationIfSlideOn();
				}
			});
			
		} else {
			startExitAnimation(null);
		}
	}
	
	/**
	 * Hides the arrows and decides how to leave. The zoom-out runs only when the page shown is the
	 * opening post and its large image is already on disk; any other page, or no image, just
	 * finishes without the reverse animation.
	 */
	private void prepareExitAnimationIfSlideOn() {
		showSlideButton(false, 0);
		
		//이미지가 있는데, 포스트 아이디가 같을때만 줌으로 exit animation
		boolean canExitAnimation = false;
		int itemIndex = lastItemSelectedPosition;
		if (imagePostSlideInfoArray.size() > 0
				&& itemIndex >= 0  && itemIndex < imagePostSlideInfoArray.size() ) {
			ImagePostSlideInfo info = imagePostSlideInfoArray.get(itemIndex);
			if (postId == info.postId) {
				//이미지 다운되었는지 체크
				String path = ImageFactory.getDownloadedPathBig(zoomViewUrl);
				if (!StringUtils.isEmpty(path)) {
					canExitAnimation = true; 
				}
			}
		}
		
		if ( true == canExitAnimation ) {
			ImageFactory.loadImageBig(hashCode(), zoomViewUrl, zoomViewer, new SimpleOnImageLoadListener(){
				@Override
				public void onMemoryLoaded(String url, ImageView iv, String localPath) {
					super.onMemoryLoaded(url, iv, localPath);
					end(iv);
				}

				@Override
				public void onLoaded(boolean success, String url, ImageView iv, String localPath) {
					super.onLoaded(success, url, iv, localPath);
					if ( true == success ) {
						end(iv);
					} else {
						finish();
					}
				}

				private void end(ImageView iv) {
					TouchImageView viewer = null;
					// The reverse move starts from where the current page's TouchImageView draws
					// its image, so any pan or zoom the user made is followed. If that view is
					// gone, the activity simply finishes.
					final ViewHolder viewHolder = endImageAdapter.getPositionViewHolder(endImageViewPager, lastItemSelectedPosition);
					if (null != viewHolder) {
						viewer = viewHolder.endImage;
					}
					if ( null == viewer) {
						finish();
					} else {

						final RectF startRect = viewer.getScaledRect();
						final Drawable d = iv.getDrawable();
						if ( null != d) {
							if (isScaleable) {
								int bitmapWidth = d.getIntrinsicWidth();
								// Recomputes the zoom scale against the on-screen width of the
								// pager image, with a minimum of 1, so zoomViewer starts matching
								// it.
								float endScale = startRect.width() / bitmapWidth;
								zoomScaleRatio = Math.max(endScale, 1);
								zoomViewer.setMinScale(zoomScaleRatio);
								zoomViewer.setScale(zoomScaleRatio, new PointF(endRect.centerX(), endRect.exactCenterY()));
							}
						}
						
						startExitAnimation(startRect);
					}
				}
			});
		} else {
			finish();
		}
	}
	
	private void startExitAnimation(RectF startRect) {
		TouchImageView targetView = null;
		// The zoom view plays the exit if its image is ready; otherwise animView does.
		if (true == zoomImageDownloaded) {
			targetView = zoomViewer;
			targetView.setVisibility(View.VISIBLE);
			animView.setVisibility(View.GONE);			
		} else {
			targetView = animView;
		}
		
		//slide on인 경우 아웃 애니메이션이 시작되었으므로 뷰페이저를 gone처리해줌
		if (true == this.slideOn) {
			endImageViewPager.setVisibility(View.GONE);
		}
		
		// reverse animation
		// reverse from endimage to startrect. endRect /beginRect 서로 스위치
		Rect startSizeRect = endRect;
		Rect endSizeRect = beginRect;
		
		//시작 영역이 없으면 현재 뷰의 스케일 영역 사용
		if ( null == startRect) {
			startRect = targetView.getScaledRect();
		}
		
		if (false == startRect.isEmpty()) {
			startSizeRect.set((int)startRect.left, (int)startRect.top,(int)startRect.right,(int)startRect.bottom);
		}
		
		// The target view is sized to the start rect so the scale animation starts at that size
		// from its top-left corner.
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)targetView.getLayoutParams();
		lp.width = startSizeRect.width();
		lp.height = startSizeRect.height();
		targetView.setLayoutParams(lp);

		//target rect와 현재것 사이 차이를 가지고 줌으로 작업
		Animation anim = buildAnimation(startSizeRect, endSizeRect, MILLIS_EXIT_MOVE_OFFSET
				, MILLIS_EXIT_MOVE_DURATION, false, new AnimationListener() {
					public void onAnimationStart(Animation animation) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation arg0) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						
						// finish is posted so it runs after the animation callback returns; the
						// exit fade transition must be set right after finish.
						handler.post(new Runnable(){
							@Override
							public void run() {
								finish();
								PostEndImageActivity.this.overridePendingTransition(R.anim.postend_image_exit_fade_in, R.anim.postend_image_exit_fade_out);
							}
						});
					}
				});
		targetView.startAnimation(anim);
	}

	/**
	 * In slide mode the pager shows the image, so zoomViewer stays hidden and only animView is
	 * removed. animView is hidden and its image released 350 ms later, after the view beneath has
	 * had time to draw.
	 */
	private void swapVisiblity() {
		if (!slideOn) {
			zoomViewer.setVisibility(View.VISIBLE);
		}
		// 350ms뒤 animview는 제거.
		animView.postDelayed(new Runnable() {
			@Override
			public void run() {
				animView.setVisibility(View.GONE);
				
				//애니메이션 뷰의 리소스 제거
				ImageFactory.releaseBig(animView);
			}
		}, 350);
	}

	/**
	 * Returns null when either rect is missing. Otherwise it scales from 1 to the width ratio on
	 * both axes, pivoting at the top-left, while moving the top-left corner between the rects. For
	 * example, start (40,300,400,570) to end (0,555,1080,1365) gives scaleToX 1080/360 = 3 and a
	 * move from (40,300) to (0,555). AnimationSet(false) lets each child use its own interpolator,
	 * and the fill flags hold the first and last frames outside the running time.
	 */
	private Animation buildAnimation(Rect startRect, Rect endRect, int startOffset, int duration, boolean oneShot, AnimationListener l) {
		//시작및 종료 지점 설정이 되어있어야 애니메이션 생성.
		AnimationSet anim = null;
		if ( null != startRect && null != endRect) {
			anim = new AnimationSet(false);
			anim.setFillBefore(true);
			anim.setFillAfter(true);
			anim.setStartOffset(startOffset);

			//비율 맞추기
			scaleToX = ((float)endRect.width() / startRect.width());
			ScaleAnimation smaller = new ScaleAnimation(1, scaleToX ,1, scaleToX);
			smaller.setFillBefore(true);
			smaller.setFillAfter(true);
			smaller.setDuration(duration);

			anim.addAnimation(smaller);

			//위치 맞추기
			TranslateAnimation moving = new TranslateAnimation(
					Animation.ABSOLUTE, startRect.left,
					Animation.ABSOLUTE, endRect.left, 
					Animation.ABSOLUTE, startRect.top,
					Animation.ABSOLUTE, endRect.top);

			moving.setFillBefore(true);
			moving.setFillAfter(true);
			moving.setDuration(duration);

			anim.addAnimation(moving);

			if (null != l) {
				anim.setAnimationListener(l);
			}
		}
		return anim;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // The enter animation is scheduled once per activity. It is posted so animView is first
        // sized to the thumbnail rect. On later resumes, or after recreation, the enter state is
        // treated as finished so taps, touch and swaps work.
        if (enterAnimationed == false) {
        	enterAnimationed = true;
        	handler.post(new Runnable(){
				@Override
				public void run() {
					FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)animView.getLayoutParams();
					lp.width = beginRect.width();  
					lp.height = beginRect.height();  
				
					animView.setLayoutParams(lp);
					enterAnimation();
				}});
        } else {
        	endOfEnterAnimation = true;
        }
        
		// Remote loading starts only when no local file is shown.
		if (StringUtils.isEmpty(enterImagePath)) {
			if (true == slideOn) {
				// Slide mode asks for neighbours of the opening post. The large image is only
				// downloaded in the background at 1280x1280 so it does not depend on zoomViewer's
				// size; the pager adapter shows it and reports it through onImageLoaded.
				loadAndMergeImagePostSlideInfo(postId);
				
				//zoomViewer dynamic size과 무관한 로딩을 위해
				if (!TextUtils.isEmpty(media.obsImageUrl)) {
					zoomViewUrl = ImageUrlBuilder.buildObsUrl(media.obsImageUrl, 1280, 1280);
				} else if (!TextUtils.isEmpty(media.mediaUrl)) {
					zoomViewUrl = ImageUrlBuilder.buildMig(media.mediaUrl, 0, 0, 1280, 1280, false, false);
				} else {
					zoomViewUrl = "";
				}
				//로드보다는 백그라운드 다운로드. 이미지 로드 하지 않음.
				ImageFactory.backgroundDownloadBig(hashCode(), zoomViewUrl, null);
			} else {
				// Single mode loads the large image straight into zoomViewer, and
				// imageLoadListener then marks it ready.
				zoomViewUrl = media.getInitMediaUrlFit(1280, 1280, false);
				ImageFactory.loadImageBig(hashCode(), zoomViewUrl, zoomViewer, imageLoadListener);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		ImageFactory.removeOnVisibleTaskListener(onTaskRunListener);
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(INSTANCE_ENTER_ANIMATIONED, enterAnimationed);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		restoreInstanceState(savedInstanceState);
	}
	
	private void restoreInstanceState(Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			enterAnimationed = savedInstanceState.getBoolean(INSTANCE_ENTER_ANIMATIONED, false);
		}
	}
	
	/**
	 * Gives the pager the new page's TouchImageView for gestures only when that post is released.
	 * It then updates the arrows, flashes them at either end of the list, and starts preloading
	 * and fetching more neighbours.
	 */
	private void pageSelected() {
		//현재 visiblebitmap된 정보를 전달
		ViewHolder viewHolder = endImageAdapter.getPositionViewHolder(endImageViewPager, lastItemSelectedPosition);
		if (null != viewHolder) {
			if ( StatusType.RELEASE == viewHolder.info.status) {
				endImageViewPager.setCurrentTouchImageView(viewHolder.endImage);
			} else {
				endImageViewPager.setCurrentTouchImageView(null);
			}
		}
		updateSlideBtn();
		
		if (lastItemSelectedPosition == 0 || lastItemSelectedPosition == (imagePostSlideInfoArray.size() -1)) {
			//맨끝이면 show페이딩 아웃
			showSlideButton(true, MILLIS_SLIDE_BUTTON_FADE_OFFSET);
		}

		preloading();
		preGetting();
	}
	
	private void showSlideButton(final boolean show, long delay) {
		// Calls that repeat the current state are ignored. The posted runnable rereads
		// lastShowSlideButton when it runs, so a later call within the delay decides what happens.
		// A show schedules its own hide after MILLIS_SLIDE_BUTTON_FADE_DURATION, and no show
		// starts once the exit has begun.
		if (lastShowSlideButton != show) {
			lastShowSlideButton = show;
		
			handler.postDelayed(new Runnable(){
				@Override
				public void run() {
					if ( true == lastShowSlideButton) {
						if (true != beginOfExitAnimation) {
							
							if (null != slidePrevBtnVisibleAnim) {
								slidePrevBtnVisibleAnim.start();
							}
							if (null != slideNextBtnVisibleAnim) {
								slideNextBtnVisibleAnim.start();
							}
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									showSlideButton(false, 0);
								}
							}, MILLIS_SLIDE_BUTTON_FADE_DURATION); 
						}
					} else {
						if (null != slidePrevBtnGoneAnim) {
							slidePrevBtnGoneAnim.start();
						}
						if (null != slideNextBtnGoneAnim) {
							slideNextBtnGoneAnim.start();
						}
					}
				}
			}, delay);
		}
	}
	
	public void checkProgress() {
        handler.removeCallbacks(checkProgress);
        handler.postDelayed(checkProgress, PROGRESS_DISPLAY_DELAY_MILLIS);
    }
	
	/**
	 * Fetches the posts around postId and merges them into imagePostSlideInfoArray. Nothing
	 * happens while another request is running or if this id was asked for before.
	 */
	private void loadAndMergeImagePostSlideInfo(final long postId ) {
		if (null != currentLoadListTask ) {
			return;
		}
		
		//이미 한번 불렸었다면 다시 부르지 않는다.
		if ( true == alreadyRequestPostId.contains(postId)) {
			return;
		}
		alreadyRequestPostId.add(postId);
		
		currentLoadListTask = new ErrorAwareAsyncTask(this, new HandyAsyncCommand(){

			private ImagePostSlideInfoContainer infos;
			
			@Override
			public boolean executeExceptionSafely() {
				PostAPI api = new PostAPI();
				// An id of 0 is never sent, so infos stays null and the task reports failure.
				if ( 0 != postId) {
					infos = api.getImageSlideInfo(String.valueOf(postId), pickerUserHash, ListViewHelper.getListItemSize());
				}
				return null != infos;
			}
			@Override
			public void onResult(boolean success, Exception exception) {
				// Runs on the UI thread: clears the in-flight task and the API progress before
				// merging, so a later page change can request again.
				currentLoadListTask = null;
				apiProgress = false;
				checkProgress();
				if ( success ) {
					int offsetPos = 0;
					if (imagePostSlideInfoArray.size() == 0) {
						offsetPos = init();
					} else {
						offsetPos = merge();
					}
					endImageAdapter.setItems(imagePostSlideInfoArray, endImageViewPager);
					
					// Items prepended by init or merge push the shown page right by offsetPos. For
					// example, showing index 0 and receiving 3 earlier posts moves the pager to
					// index 3 without a smooth scroll.
					int updateLastItemSelectedPosition = lastItemSelectedPosition + offsetPos;
					int currentSelectedItem = endImageViewPager.getCurrentItem();
					if ( currentSelectedItem != updateLastItemSelectedPosition) {
						endImageViewPager.setCurrentItem(updateLastItemSelectedPosition, false);
					}
					
					updateSlideBtn();
					preloading();
				}
			}
			
			// Builds the first list as prev, current, then next in reverse order of the returned
			// list, and returns prev's size so the opening post stays selected.
			private int init() {
				int offsetPosition = 0;
				try {
					if (null != infos.prev) {
						imagePostSlideInfoArray.addAll(infos.prev);
					}
					imagePostSlideInfoArray.add(infos.current);
					if ( null != infos.next) {
						List<ImagePostSlideInfo> nexts = infos.next;
						int size = nexts.size();
						if ( size > 0) {
							for(int i = size - 1; i >= 0; i--) {
								ImagePostSlideInfo info = nexts.get(i);
								imagePostSlideInfoArray.add(info);
							}
						}
					}
					offsetPosition = (null == infos.prev) ? 0 : infos.prev.size();
					if (offsetPosition <= 0) {
						offsetPosition = 0;
					}
					
					//최초의 경우만 버튼을 보여주되, enter 애니메이션 중이면 애니메이션 종료 후 보여주게 한다
					if ( true == endOfEnterAnimation ) {
						showSlideButton(true, MILLIS_SLIDE_BUTTON_FADE_OFFSET);
					} else {
						needToSlideVisibleAfterEnterAnimation = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return offsetPosition;
			  }

			// Here postId is the method parameter: the post whose neighbours were asked for. If it
			// is the list's first item, prev is prepended and the shift returned. If it is the
			// last item, next is appended in reverse order with no shift. For any other post,
			// nothing is added.
			private int merge() {
				int offsetPosition = 0;
				try {
					//첫번째 것이 지금 불러진 Post Id와 같은지 확인하여 같다면 앞쪽에 넣어 줌.
					ImagePostSlideInfo firstInfo = imagePostSlideInfoArray.get(0);
					if (null != firstInfo && firstInfo.postId == postId) {
						if (null != infos.prev) {
							imagePostSlideInfoArray.addAll(0, infos.prev);
						}
						
						offsetPosition = (null == infos.prev) ? 0 : infos.prev.size();
						if (offsetPosition <= 0) {
							offsetPosition = 0;
						}
					} else {
						//맨 끝이 해당 Post일 경우 다음 것을 붙여줌.
						ImagePostSlideInfo lastInfo = imagePostSlideInfoArray.get(imagePostSlideInfoArray.size() - 1);
						if (null != lastInfo && lastInfo.postId == postId) {
							if ( null != infos.next) {
								List<ImagePostSlideInfo> nexts = infos.next;
								int size = nexts.size();
								if ( size > 0) {
									for(int i = size - 1; i >= 0; i--) {
										ImagePostSlideInfo info = nexts.get(i);
										imagePostSlideInfoArray.add(info);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return offsetPosition;
			}
		}, true);
		
		apiProgress = true;
		checkProgress();
		
		currentLoadListTask.execute();
	}
	
	/**
	 * Arrow1 icons mean there is a page in that direction; arrow2 icons are used at the ends and
	 * when the list is empty.
	 */
	private void updateSlideBtn() {
		int size = imagePostSlideInfoArray.size();
		if (size > 0) {
			if (lastItemSelectedPosition > 0) {
				slidePrevBtn.setImageResource(R.drawable.feed_icon_arrow1_left);
			} else {
				slidePrevBtn.setImageResource(R.drawable.feed_icon_arrow2_left);
			}
			
			if (lastItemSelectedPosition < (size - 1)) {
				slideNextBtn.setImageResource(R.drawable.feed_icon_arrow1_right);
			} else {
				slideNextBtn.setImageResource(R.drawable.feed_icon_arrow2_right);
			}
		} else {
			slidePrevBtn.setImageResource(R.drawable.feed_icon_arrow2_left);
			slideNextBtn.setImageResource(R.drawable.feed_icon_arrow2_right);
		}
	}
	
	/**
	 * 좌우 1장 남았을 때 미리 가져오기 
	 */
	private void preGetting() {
		try {
			int size = imagePostSlideInfoArray.size();
			if ( size > 0) {
				// Right side first: with size 10, position 8 gives 10 <= 10 and fetches around the
				// last post, while position 7 gives 10 <= 9 and does not. The left check, for
				// position 0 or 1, runs only when the right one did not.
				if (size <= (lastItemSelectedPosition + COUNT_PREGETTING_REMAIN)) {
					//오른쪽 1장 남음
					ImagePostSlideInfo info = imagePostSlideInfoArray.get(size - 1);
					if ( null != info) {
						loadAndMergeImagePostSlideInfo(info.postId);
					}
				} else {
					if (lastItemSelectedPosition - COUNT_PREGETTING_REMAIN < 0) {
						//왼쪽 1장 남음
						ImagePostSlideInfo info = imagePostSlideInfoArray.get(0);
						if ( null != info) {
							loadAndMergeImagePostSlideInfo(info.postId);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//현재 페이지와 왼쪽으로 n개, 오른쪽으로 n개 다운로드. 단 왼쪽, 오른쪽의 끝 페이지를 넘지 않게 한다.
	private void preloading() {
		try {
			int size = imagePostSlideInfoArray.size();
			if ( size > 0) {
				//현재선택된 것 다운로드
				ImagePostSlideInfo info = imagePostSlideInfoArray.get(lastItemSelectedPosition);
				if ( null != info) {
					String url = info.getInitMediaUrlFitMig(1280, 1280, false);
					ImageFactory.backgroundDownloadBig(hashCode(), url, null);
				}
				
				//앞으로 갈 것들 다운로드
				int preCnt = NetworkUtils.isWifiNetwork() ? COUNT_PRELOADING_WIFI : COUNT_PRELOADING_MOBILE;
				int limiteForward = lastItemSelectedPosition + preCnt;
				limiteForward = Math.min(limiteForward, (size - 1));
				for(int i = lastItemSelectedPosition + 1; i <= limiteForward; i++) {
					ImagePostSlideInfo info2 = imagePostSlideInfoArray.get(i);
					if ( null != info2) {
						String url = info2.getInitMediaUrlFitMig(1280, 1280, false);
						ImageFactory.backgroundDownloadBig(hashCode(), url, null);
					}
				}
				
				//뒤로 갈 것들 다운로드
				int limitBack = lastItemSelectedPosition - (NetworkUtils.isWifiNetwork() ? COUNT_PRELOADING_WIFI : COUNT_PRELOADING_MOBILE);
				limitBack = Math.max(limitBack, 0);
				for(int i = lastItemSelectedPosition - 1; i >= limitBack; i--) {
					ImagePostSlideInfo info3 = imagePostSlideInfoArray.get(i);
					if ( null != info3) {
						String url = info3.getInitMediaUrlFitMig(1280, 1280, false);
						ImageFactory.backgroundDownloadBig(hashCode(), url, null);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void restore() {
		//슬라이드 imageview들을 복구
		if ( endImageAdapter != null) {
			// Hook called by the base activity; the pager images released in release are loaded
			// back.
			endImageAdapter.restoreBitmap(endImageViewPager);
		}
	}
	
	@Override
	protected void release() {
		//슬라이드 imageview들의 비트맵 해제
		if ( endImageAdapter != null) {
			// Frees the pager images, then this activity's own images, before the base class's
			// release runs.
			endImageAdapter.releaseBitmap(endImageViewPager);
		}
		
		releaseBitmap();

		super.release();
	}
	
	@Override
	public void onBackPressed() { 
		// Back always goes through the exit animation and is ignored until the enter animation has
		// ended.
		exitAnimation();
	}
	
	/**
	 * slide on이 아닌 경우만 enter 애니메이션 종료 후 이미지 뷰에서 touch 처리
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;
		// In slide mode the pager handles touch itself, so only single mode forwards touches, and
		// only between the end of the enter animation and the start of the exit.
		if (!slideOn) {
			//zoom이미지가 다운로드되었으면 zoomViewer, 아니면 animView로 전달
			if ( true == endOfEnterAnimation && !beginOfExitAnimation) {
				if (true == zoomImageDownloaded) {
					consumed = zoomViewer.callOnTouch(event);
				} else {
					if (!consumed) {
						consumed = animView.callOnTouch(event);
					}
				}
				if (consumed) {
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	private void releaseBitmap() {
		// A local image was decoded here into animView, so its bitmap is detached and recycled
		// here; remote images are released through ImageFactory.
		if (!StringUtils.isEmpty(enterImagePath)) {
			Drawable drawable = animView.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				animView.setImageDrawable(null);
				if (bitmap != null) {
					bitmap.recycle();
				}
			}
		} else {
			//애니메이션 뷰와 줌 뷰의 리소스 제거
			ImageFactory.releaseBig(animView);
			ImageFactory.releaseBig(zoomViewer);
		}
	}	

	/**
	 * Pairs a slide button with a loaded animation and applies the final visibility when it ends,
	 * since a view animation alone does not change the view's visibility.
	 */
	private class SlideBtnAnimation {
		private final View view;
		private Animation animation;
		private final int visibilityAfterAnimationed;
		
		public SlideBtnAnimation(View view, int animationResId, final int visibilityAfterAnimationed) {
			super();
			this.view = view;
			this.visibilityAfterAnimationed = visibilityAfterAnimationed;
			this.animation = AnimationUtils.loadAnimation(PostEndImageActivity.this, animationResId);
			this.animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (null != view) {
						view.setVisibility(visibilityAfterAnimationed);
					}
				}
			});
		}

		public void start() {
			view.startAnimation(animation);
		}
	}

	/**
	 * Holds the latest count of image tasks reported by ImageFactory; on the UI thread it turns
	 * that count into imageProgress and refreshes the bar.
	 */
	private class ImageProgressRunnable implements Runnable {
		public int count;
		@Override
		public void run() {
			if (count > 0) {
				imageProgress = true;
			} else {
				imageProgress = false;
			}
			checkProgress();
		}
	}
}
