/*
 * Shows a tapped stamp sample full screen by growing its thumbnail from the caller's on-screen
 * rectangle to a centred portrait fit, then swapping to a separately downloaded original once both
 * the enter animation and that download are done. Three flags carry the shared state:
 * zoomImageDownloaded, endOfEnterAnimation and beginOfExitAnimation. The swap can be triggered
 * from either the download callback or the animation end, whichever comes second. A single tap or
 * Back runs the reverse animation towards the start rectangle and finishes the activity. onStop
 * cancels both downloads and frees both bitmaps.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.widget.touch.TouchImageView;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;
import jp.quatenex.pick.camera.R;

public class StampSampleImageActivity extends BaseActivity {

    public static final String TAG = "PostEndImageActivity";

    public static final String PARAM_MEDIA_THUMB_URL = "mediaThumbUrl";
    private static final String PARAM_MEDIA_ORIG_URL = "mediaOrigUrl";
    public static final String PARAM_MEDIA_BEGIN_RECT = "mediaBeginRect";
    public static final String PARAM_BITMAP_WIDTH = "bitmapWidth";
    public static final String PARAM_BITMAP_HEIGHT = "bitmapHeight";

    /**
     * Timings in milliseconds; the enter animation waits the start offset and then runs for its
     * duration, while the exit posts finish() after the fade delay.
     */
    public static final int MILLIS_ENTER_DURATION = 200;
    public static final int MILLIS_ENTER_START_OFFSET = 150;
    public static final int MILLIS_EXIT_DURATION = 200;
    public static final int MILLIS_EXIT_FADE = 150;
    public static final int MILLIS_EXIT_START_OFFSET = 0;
    public static final int MAX_SIZE_DECODE_BITMAP = 1280;

    private ImageDownloader imageDownloader;
    private ImageDownloaderListenerImpl imageDownloaderListener;

    /**
     * Each flag only ever goes from false to true during a launch; the swap to zoomView needs the
     * first two true and the third false.
     */
    private boolean zoomImageDownloaded = false;
    private boolean endOfEnterAnimation = false;
    private boolean beginOfExitAnimation = false;

    private TouchImageView animView;
    private TouchImageView zoomView;
    /**
     * Only a single tap acts here: it starts the exit, which exitAnimation ignores until the enter
     * animation has ended.
     */
    private TouchImageView.OnTouchImageListener onTouchImageListener = new TouchImageView.OnTouchImageListener() {

        @Override
        public void beginLoadImage() {
        }

        @Override
        public void endLoadImage() {
        }

        @Override
        public void beginAnimation() {

        }

        @Override
        public void endAnimation() {
        }

        @Override
        public void onSingleTap(MotionEvent e) {
            exitAnimation();
        }

        @Override
        public void onDoubleTap(MotionEvent e) {
        }
    };

    private String thumbUrl;
    private String origUrl;

    /**
     * beginRect is the caller's on-screen bounds of the thumbnail; endRect is the fitted target
     * computed from it, and stays null when no start rectangle was passed.
     */
    private Rect beginRect = null;
    private Rect endRect;
    private Size origBitmapSize;
    private Size thumbBitmapSize;

    /**
     * Last target scale set by buildAnimation, reused after the enter animation to keep animView
     * at the size it reached.
     */
    private float scaleToX = 1.0F;
    private float scaleToY = 1.0F;

    /**
     * bitmapSize must be non-null because its width and height are read at once; it is the
     * thumbnail's pixel size, later used as thumbBitmapSize.
     */
    public static void startActivity(Activity activity, String sentThumbUrl, String sentOrigUrl, Rect sentBeginRect,
            Size bitmapSize) {
        Intent intent = new Intent(activity, StampSampleImageActivity.class);
        intent.putExtra(PARAM_MEDIA_THUMB_URL, sentThumbUrl);
        intent.putExtra(PARAM_MEDIA_ORIG_URL, sentOrigUrl);
        intent.putExtra(PARAM_MEDIA_BEGIN_RECT, sentBeginRect);
        intent.putExtra(PARAM_BITMAP_WIDTH, bitmapSize.width);
        intent.putExtra(PARAM_BITMAP_HEIGHT, bitmapSize.height);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.stamp_sample_image_enter_fade_in,
                R.anim.stamp_sample_image_enter_fade_out);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.camera_stamp_sample_image_view);

        Intent intent = getIntent();
        initParam(intent);

        BeanContainer container = BeanContainerImpl.instance();
        this.imageDownloader = container.getBean("noResourceBigImageDownloader", ImageDownloader.class);
        // The callback serves both views; only a successful load into zoomView records the
        // original's size and may trigger the swap.
        this.imageDownloaderListener = new ImageDownloaderListenerImpl(0, this) {
            @Override
            public void onLoadCompleted(ImageView view, boolean success, final SafeBitmap bitmapWrapper) {
                super.onLoadCompleted(view, success, bitmapWrapper);

                if (true == success && true == zoomView.equals(view)) {
                    StampSampleImageActivity.this.origBitmapSize = new Size(bitmapWrapper.getWidth(),
                            bitmapWrapper.getHeight());
                    zoomImageDownloaded = true;

                    // If the enter animation is still running, onAnimationEnd performs the swap
                    // instead; once the exit has begun the swap is skipped so the shrinking view
                    // is not replaced.
                    if (true == endOfEnterAnimation && false == beginOfExitAnimation) {

                        if (AppConfig.isDebug()) {
                            LOG.info("=== swapVisiblity from onLoadCompleted");
                        }

                        swapVisiblity();

                        // The thumbnail is no longer shown after the swap, so its bitmap can be
                        // freed.
                        ImageCacheHelper.releaseBitmapInImageView(animView);
                    }
                }
            }
        };

        animView = (TouchImageView) findViewById(R.id.post_animview);
        animView.setOnTouchImageListener(onTouchImageListener);
        zoomView = (TouchImageView) findViewById(R.id.post_zoomview);
        zoomView.setOnTouchImageListener(onTouchImageListener);

        enterAnimation();
    }

    private void initParam(Intent intent) {
        if (intent != null) {
            thumbUrl = intent.getStringExtra(PARAM_MEDIA_THUMB_URL);
            origUrl = intent.getStringExtra(PARAM_MEDIA_ORIG_URL);

            beginRect = intent.getParcelableExtra(PARAM_MEDIA_BEGIN_RECT);
            // Missing extras default to 0, giving a 0×0 thumbnail size.
            thumbBitmapSize = new Size(intent.getIntExtra(PARAM_BITMAP_WIDTH, 0), intent.getIntExtra(
                    PARAM_BITMAP_HEIGHT, 0));

            // Without a start rectangle endRect stays null, so buildAnimation returns null and
            // both the enter and exit steps skip animating.
            if (beginRect != null) {
                endRect = computeEndRect(thumbBitmapSize);
            }
        }
    }

    /**
     * Fits the bitmap inside the display taken as portrait, whatever the current orientation, and
     * centres it. Example: a 1080×1920 display and a 400×300 bitmap give scale 2.7, size 1080×810,
     * and Rect(0, 555, 1080, 1365).
     */
    private Rect computeEndRect(Size bitmapSize) {
        Display display = getWindowManager().getDefaultDisplay();
        int maxWidth = Math.min(display.getWidth(), display.getHeight());
        int maxHeight = Math.max(display.getWidth(), display.getHeight());
        int[] size = getCenterInsideSize(bitmapSize.width, bitmapSize.height, maxWidth, maxHeight);
        int x = maxWidth / 2 - size[0] / 2;
        int y = maxHeight / 2 - size[1] / 2;
        return new Rect(x, y, x + size[0], y + size[1]);
    }

    private int[] getCenterInsideSize(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {

        // The smaller of the two ratios keeps the whole image inside the view. For a 0×0 image
        // both ratios are infinite, each product is NaN, and the casts give 0×0.
        float minScale = Math.min((float) viewWidth / (float) imageWidth, (float) viewHeight / (float) imageHeight);
        int centerInsideWidth = (int) (minScale * (float) imageWidth);
        int centerInsideHeight = (int) (minScale * (float) imageHeight);

        return new int[] { centerInsideWidth, centerInsideHeight };
    }

    private void enterAnimation() {
        animView.setVisibility(View.VISIBLE);
        zoomView.setVisibility(View.GONE);
        // The thumbnail loads into animView while the animation runs; the original is requested
        // into zoomView later, from onResume.
        imageDownloader.download(thumbUrl, animView, imageDownloaderListener);

        Animation animation = buildAnimation(beginRect, endRect, MILLIS_ENTER_START_OFFSET, MILLIS_ENTER_DURATION,
                inAnimationListener, true);
        // With no animation there is no onAnimationEnd to set the flag, so it is set here to let
        // taps and Back exit at once.
        if (animation == null) {
            endOfEnterAnimation = true;
        } else {
            animView.startAnimation(animation);
        }
    }

    private void exitAnimation() {

        // Taps or Back during the enter animation are ignored.
        if (false == endOfEnterAnimation) {
            return;
        }

        // Set before anything else so the download callback and onTouchEvent stop acting on the
        // views.
        beginOfExitAnimation = true;

        if (endRect == null) {
            finish();
            overridePendingTransition(R.anim.stamp_sample_image_exit_fade_in,
                    R.anim.stamp_sample_image_exit_fade_out);
            return;
        }

        // Whichever view is currently shown is the one that shrinks back.
        final TouchImageView targetView = (true == zoomImageDownloaded) ? zoomView : animView;

        // computedEndRect refers to the same object as endRect, so set() below changes endRect as
        // well.
        Rect computedEndRect = endRect;
        Rect begin = beginRect;
        // A non-empty scaled rect is the image's current on-screen bounds after the user's zoom
        // and pan, so the exit starts from where the image actually is.
        RectF scaled = targetView.getScaledRect();
        if (scaled.isEmpty() == false) { // 확대/축소만큼 적용 계산.
            int scaledLeft = (int) scaled.left;
            int scaledTop = (int) scaled.top;
            int scaledRight = (int) scaled.right;
            int scaledBottom = (int) scaled.bottom;

            computedEndRect.set(scaledLeft, scaledTop, scaledRight, scaledBottom);

        }
        // Sizing the view to the start rectangle lets the scale go from 1 down to beginRect's
        // width over that width, for example 100 / 1080 ≈ 0.09.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) targetView.getLayoutParams();
        lp.width = computedEndRect.width();
        lp.height = computedEndRect.height();
        targetView.setLayoutParams(lp);

        final Animation animation = buildAnimation(computedEndRect, begin, MILLIS_EXIT_START_OFFSET,
                MILLIS_EXIT_DURATION, null, false);

        // finish() is posted after 150 ms while the shrink lasts 200 ms, so the activity begins
        // finishing before the shrink has completed.
        targetView.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
                overridePendingTransition(R.anim.stamp_sample_image_exit_fade_in,
                        R.anim.stamp_sample_image_exit_fade_out);
            }
        }, MILLIS_EXIT_FADE);

        targetView.startAnimation(animation);
    }

    /**
     * Ends the enter phase: either swaps to the original or keeps showing the thumbnail at its
     * animated size.
     */
    Animation.AnimationListener inAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

            if (true != endOfEnterAnimation) { // 중복 방지.
                endOfEnterAnimation = true;

                // EndAnimation 시점에 원본이미지가 로딩이 되어 있으면 해당 스테이지로 이동.
                if (true == zoomImageDownloaded) {

                    if (AppConfig.isDebug()) {
                        LOG.info("=== swapVisiblity from onAnimationEnd");
                    }

                    swapVisiblity();

                } else { // 아니면 앞의 애니메이션에 다른 이미지를 표시하기 위해 기존의 스케일값을 적용.
                    // Clearing the animation drops its fill-after transform, so the view is made
                    // full size and given scaleToX about endRect's centre to keep the thumbnail
                    // where the animation left it.
                    animView.post(new Runnable() {
                        @Override
                        public void run() {
                            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) animView.getLayoutParams();
                            lp.width = FrameLayout.LayoutParams.FILL_PARENT;
                            lp.height = FrameLayout.LayoutParams.FILL_PARENT;
                            animView.setLayoutParams(lp);
                            animView.setScale(scaleToX, new PointF(endRect.centerX(), endRect.centerY()));
                        }
                    });
                }

                // Posted after the layout runnable, so the main thread runs it second and the
                // animation is cleared only once the replacement scale is in place.
                animView.post(new Runnable() {
                    @Override
                    public void run() {
                        animView.clearAnimation();
                    }
                });
            }
        }
    };

    /**
     * Does nothing until the original has loaded, because its size comes from the download
     * callback.
     */
    private void swapVisiblity() {

        if (origBitmapSize != null) {

            zoomView.bringToFront();
            zoomView.setVisibility(View.VISIBLE);

            Rect computedEndRect = computeEndRect(origBitmapSize);
            // The original is enlarged to the fitted width but never shrunk below 1. Example: on a
            // 1080-wide fit, a 500-wide original gets 2.16, while a 2000-wide one gets 1.
            float scale = Math.max(1F,
                    (float) computedEndRect.width() / (float) origBitmapSize.width);

            if (AppConfig.isDebug()) {
                LOG.debug(String
                        .format("zoomViewer.getScale() = %.2f, (swapVisiblity (scale : %.2f = endRect.width(%d) / origBitmapSize.width(%d), endRect (%s), origBitmapSize(%s) ",
                                zoomView.getScale(), scale, computedEndRect.width(), origBitmapSize.width,
                                computedEndRect, origBitmapSize));
            }

            zoomView.setScale(scale, new PointF(computedEndRect.centerX(), computedEndRect.centerY()));

            animView.post(new Runnable() { //ZoomView가 이전에 표시된 후에 불필요한 animView를 종료.
                @Override
                public void run() {
                    animView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Returns null when either rectangle is missing. Scaling uses ScaleAnimation's default pivot
     * at the top-left, and the translation moves that corner in absolute pixels from begin to end.
     */
    private Animation buildAnimation(Rect begin, Rect end, int startOffset, int duration,
            Animation.AnimationListener listener, boolean applyBitmapScaleFactor) {

        AnimationSet animationSet = null;

        if (begin == null || end == null)
            return null;

        animationSet = new AnimationSet(false);
        animationSet.setFillBefore(true);
        animationSet.setFillAfter(true);
        animationSet.setStartOffset(startOffset);

        {
            float fromScaleX = 1.0F;
            float fromScaleY = 1.0F;
            // Plain mode scales the view's current size by the ratio of the rectangles, as used by
            // the exit.
            float toScaleX = (float) end.width() / (float) begin.width();
            float toScaleY = (float) end.height() / (float) begin.height();

            // Enter mode measures scale against the thumbnail's pixel size. Example: a 200×150
            // thumbnail shown in a 100×75 rect and fitted to 1080×810 goes from 0.5 to 5.4; the
            // target uses the endRect field, not the end argument.
            if (applyBitmapScaleFactor) {
                float scaleFactorWidth = (float) begin.width() / (float) thumbBitmapSize.width;
                float scaleFactorHeight = (float) begin.height() / (float) thumbBitmapSize.height;

                fromScaleX *= scaleFactorWidth;
                fromScaleY *= scaleFactorHeight;
                toScaleX = (float) endRect.width() / (float) (thumbBitmapSize.width);
                toScaleY = (float) endRect.height() / (float) (thumbBitmapSize.height);
            }

            ScaleAnimation scaleAnimation = new ScaleAnimation(fromScaleX, toScaleX, fromScaleY, toScaleY);
            animationSet.setFillBefore(true);
            scaleAnimation.setFillAfter(true);
            scaleAnimation.setDuration(duration);
            animationSet.setInterpolator(new DecelerateInterpolator());
            animationSet.addAnimation(scaleAnimation);
            // Side effect on fields: the exit call overwrites the values stored by the enter call.
            scaleToX = toScaleX;
            scaleToY = toScaleY;
        }

        {
            TranslateAnimation translateAnimaiton = new TranslateAnimation(
                    TranslateAnimation.ABSOLUTE, begin.left,
                    TranslateAnimation.ABSOLUTE, end.left,
                    TranslateAnimation.ABSOLUTE, begin.top,
                    TranslateAnimation.ABSOLUTE, end.top);

            animationSet.setFillBefore(true);
            translateAnimaiton.setFillAfter(true);
            translateAnimaiton.setDuration(duration);
            animationSet.setInterpolator(new AccelerateInterpolator());
            animationSet.addAnimation(translateAnimaiton);
        }

        if (listener != null) {
            animationSet.setAnimationListener(listener);
        }

        return animationSet;
    }

    @Override
    protected void onResume() {
        super.onResume();

        imageDownloaderListener.setCurrentContext(this);
        // Runs on every resume, after the enter animation has started; the callback's context is
        // reset first because releaseBitmap cleared it in onStop.
        imageDownloader.download(origUrl, zoomView, imageDownloaderListener);
    }

    @Override
    protected void onStop() {
        // Cancels pending loads and frees both bitmaps before the activity is stopped.
        releaseBitmap();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        exitAnimation();
    }

    /**
     * Touches reach the image views only between the end of the enter animation and the start of
     * the exit, and go to whichever view is showing.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (true == endOfEnterAnimation && false == beginOfExitAnimation) {
            if (true == zoomImageDownloaded) {
                if (zoomView.callOnTouch(event)) {
                    return true;
                }

            } else {
                if (animView.callOnTouch(event)) {
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    private void releaseBitmap() {
        // Cleared first so a load finishing after this point is not delivered to a stopped
        // activity through this context.
        imageDownloaderListener.setCurrentContext(null);
        imageDownloader.cancelDownload(animView);
        imageDownloader.cancelDownload(zoomView);

        ImageCacheHelper.releaseBitmapInImageView(zoomView);
        ImageCacheHelper.releaseBitmapInImageView(animView);
    }
}
