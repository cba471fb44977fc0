/*
 * Full-screen pager for a list of sample images, opened with an animated zoom from each image's
 * thumbnail rect. The image infos and start index come in through the launching intent. onCreate
 * hides the pager and plays the enter animation on a separate overlay view, animView, that holds
 * the current page's thumbnail. When that animation ends, the pager is shown and animView is
 * hidden. A tap on a page or a back press reverses this: the pager is hidden, animView shrinks
 * back to its thumbnail rect, and finish runs after a short delay. Each page change sets
 * currentImageInfo, which both animations read, and loads that page's thumbnail into animView.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.widget.imageview.touch.TouchImageView;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.activity.adapter.SampleImageViewPagerAdapter;
import jp.quatenex.pick.android.camera.deco.model.Size;
import jp.quatenex.pick.android.camera.deco.util.DecoImageDownloader;
import jp.quatenex.pick.android.common.helper.ImageCacheHelper;
import jp.quatenex.pick.android.common.helper.ImageDownloaderListenerImpl;

/**
 * SampleImageView(샘플 이미지보기) 액티비티.
 */
public class SampleImageActivity extends CameraBaseFragmentActivity {
  /**
   * PARAM. 이미지 정보 리스트.
   */
  public static final String PARAM_IMAGE_INFOS = "imageInfos";
  /**
   * PARAM. 최초로 보여줄 이미지 index.
   */
  public static final String PARAM_FIRST_IMAGE_INDEX = "firstImageIndex";
  /**
   * 최대 bitmap decoding 사이즈.
   */
  public static final int MAX_SIZE_DECODE_BITMAP = 1280;

  /**
   * The enter animation waits 300 ms and then runs for 400 ms. The exit scale and move take 200
   * ms, and finish is posted 200 ms after the exit starts, so the activity closes about when the
   * exit animation ends.
   */
  private static final int MILLIS_ENTER_DURATION = 400;
  private static final int MILLIS_ENTER_START_OFFSET = 300;
  private static final int MILLIS_EXIT_DURATION = 200;
  private static final int MILLIS_EXIT_FADE = 200;

  private ArrayList<ImageInfo> imageInfos;
  private ViewPager viewPager;
  private SampleImageViewPagerAdapter sampleImageViewPagerAdapter;
  /**
   * Set only when the enter animation ends; exitAnimation ignores calls until then.
   */
  private boolean endOfEnterAnimation = false;
  private boolean beginOfExitAnimation = false;
  private ImageDownloader imageDownloader;
  /**
   * Overlay used only during the transitions; it always shows the current page's thumbnail.
   */
  private TouchImageView animView;
  /**
   * Set by onPageSelected; gives the thumbnail URL, start rect and bitmap size for both
   * animations.
   */
  private ImageInfo currentImageInfo;
  private ImageDownloaderListenerImpl imageDownloaderListener;

  /**
   * 이 액티비티를 시작시킴.
   * 
   * @param parentActivity 부모 activity
   * @param imageInfos ImageInfo list
   */
  public static void startActivity(Activity parentActivity, ArrayList<ImageInfo> imageInfos, int firstImageIndex) {
    Intent intent = new Intent(parentActivity, SampleImageActivity.class);
    // onCreate reads firstImageIndex straight from this list, so it must be a valid index into
    // imageInfos.
    intent.putParcelableArrayListExtra(PARAM_IMAGE_INFOS, imageInfos);
    intent.putExtra(PARAM_FIRST_IMAGE_INDEX, firstImageIndex);
    parentActivity.startActivity(intent);
    parentActivity.overridePendingTransition(R.anim.sample_image_enter_fade_in, R.anim.sample_image_enter_fade_out);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Full screen, because the end rect is computed from the whole display size.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.camera_sample_image_view);

    Intent intent = getIntent();
    imageDownloader = DecoImageDownloader.getDownloader("noResourceBigImageDownloader");  
    imageDownloaderListener = new ImageDownloaderListenerImpl(0, this) {
      @Override
      public void onLoadCompleted(ImageView iv, boolean isSuccess, SafeBitmap safeBitmap) {
        super.onLoadCompleted(iv, isSuccess, safeBitmap);
      }
    };
    animView = (TouchImageView)findViewById(R.id.post_animview);
    
    final TextView pageIndexTextView = (TextView)findViewById(R.id.pager_index_text);

    imageInfos = intent.getParcelableArrayListExtra(PARAM_IMAGE_INFOS);
    // Defaults to the first image when the extra is missing.
    int firstImageIndex = intent.getIntExtra(PARAM_FIRST_IMAGE_INDEX, 0);

    viewPager = (ViewPager)findViewById(R.id.sample_view_pager);
    sampleImageViewPagerAdapter = new SampleImageViewPagerAdapter(this, viewPager, imageInfos, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Tapping a page starts the exit animation.
        exitAnimation();
      }
    });
    
    OnPageChangeListener onPageChangeListener = new OnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        // Shows a 1-based position; for example, position 0 of 5 pages displays "1 / 5".
        pageIndexTextView.setText(String.format("%d / %d", position + 1, sampleImageViewPagerAdapter.getCount()));
        currentImageInfo = imageInfos.get(position);
        // The current page's thumbnail goes into animView so the exit animation shows the image
        // being viewed.
        imageDownloader.download(currentImageInfo.thumbUrl, animView, imageDownloaderListener);
      }
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }
      @Override
      public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
          sampleImageViewPagerAdapter.onScrollStateIdle();
        }
      }
    };
    viewPager.setAdapter(sampleImageViewPagerAdapter);
    // The listener is attached only after setCurrentItem, so this jump does not fire
    // onPageSelected; the pager stays hidden until the enter animation ends.
    viewPager.setCurrentItem(firstImageIndex);
    viewPager.setVisibility(View.GONE);
    viewPager.setOnPageChangeListener(onPageChangeListener);

    // Called by hand to set currentImageInfo and the index label, which enterAnimation needs on
    // the next line.
    onPageChangeListener.onPageSelected(firstImageIndex);
    endOfEnterAnimation = false;
    enterAnimation();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Frees the bitmap held by the overlay view once the activity is destroyed.
    ImageCacheHelper.releaseBitmapInImageView(animView);
  }

  /**
   * Enter 애니메이션 종료시 위치하게 될 Rect를 계산함.
   * 
   * @param bitmapSize
   *          bitmap 사이즈.
   * @return 계산된 Rect
   */
  private Rect computeEndRect(Size bitmapSize) {
    Display display = getWindowManager().getDefaultDisplay();
    // min and max give portrait dimensions in any orientation; a 1920x1080 display yields
    // screenWidth 1080 and screenHeight 1920.
    int screenWidth = Math.min(display.getWidth(), display.getHeight()); // screenWidth(가로 사이즈) 계산
    int screenHeight = Math.max(display.getWidth(), display.getHeight()); // screenHeight(세로 사이즈) 계산
    int[] size = getCenterInsideSize(bitmapSize.width, bitmapSize.height, screenWidth, screenHeight); // size 계산.
    // Centres the fitted size; a 800x600 bitmap on 1080x1920 fits as 1080x810, so x = 0 and y =
    // 960 - 405 = 555, giving Rect(0, 555, 1080, 1365).
    int x = (screenWidth / 2 - size[0] / 2);
    int y = (screenHeight / 2 - size[1] / 2);
    return new Rect(x, y, x + size[0], y + size[1]);
  }

  private int[] getCenterInsideSize(int actualWidth, int actualHeight, int targetWidth, int targetHeight) {
    float scalex = (float)targetWidth / (float)actualWidth;
    float scaley = (float)targetHeight / (float)actualHeight;
    // The smaller scale lets both sides fit inside the target while keeping the aspect ratio; for
    // 800x600 into 1080x1920 the scales are 1.35 and 3.2, so 1.35 is used.
    float scale = Math.min(scalex, scaley);
    int[] size = new int[2];
    size[0] = (int)(actualWidth * scale);
    size[1] = (int)(actualHeight * scale);
    return size;
  }

  /**
   * 화면에 진입하는 애니메이션 수행.
   */
  private void enterAnimation() {
    animView.setVisibility(View.VISIBLE);
    viewPager.setVisibility(View.GONE);
    Animation animation = buildAnimation(currentImageInfo.beginRect, computeEndRect(currentImageInfo.bitmapSize), currentImageInfo.bitmapSize, MILLIS_ENTER_START_OFFSET, MILLIS_ENTER_DURATION,
        new AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            // Allows the exit animation from now on, and removes the fill-after transform before
            // swapping the overlay for the pager.
            endOfEnterAnimation = true;
            animView.clearAnimation();
            viewPager.setVisibility(View.VISIBLE);
            animView.setVisibility(View.INVISIBLE);
          }

          public void onAnimationRepeat(Animation animation) {
          }

          public void onAnimationStart(Animation animation) {
          }
        }, true);
    animView.startAnimation(animation);
  }

  /**
   * 화면에서 퇴장하는 애니메이션 수행.
   */
  private void exitAnimation() {
    // Returns only while the enter animation is still running and no exit has begun; once the
    // enter animation has ended, every tap or back press runs the exit again.
    if (endOfEnterAnimation == false && beginOfExitAnimation == false)
      return; // 진입 애니메이션이 끝나기 전에는 아무일도 하지 않음.

    viewPager.setVisibility(View.INVISIBLE);
    animView.setVisibility(View.VISIBLE);
    beginOfExitAnimation = true;
    // The reverse of the enter path: from the centred fitted rect back to the thumbnail's rect.
    Rect startRect = computeEndRect(currentImageInfo.bitmapSize);
    Rect stopRect = currentImageInfo.beginRect;
    Animation animation = buildAnimation(startRect, stopRect, currentImageInfo.bitmapSize, 0, MILLIS_EXIT_DURATION, null, true);
    // finish and the exit fade transition are posted to run after MILLIS_EXIT_FADE, which matches
    // the exit duration.
    animView.postDelayed(new Runnable() {
      public void run() {
        finish();
        overridePendingTransition(R.anim.sample_image_exit_fade_in, R.anim.sample_image_exit_fade_out);
      }
    }, MILLIS_EXIT_FADE);
    animView.startAnimation(animation);
  }

  /**
   * 애니메이션을 생성함.
   * 
   * @param startRect 시작시 위치하게 될 Rect.
   * @param stopRect 끝나고 위치하게 될 Rect.
   * @param thumbBitmapSize 썸네일 사이즈.
   * @param startOffset 시작 offset.
   * @param duration 애니메이션 duration.
   * @param animationListener (nullable) animation 리스너.
   * @param applyBitmapScaleFactor scale factor 반영 여부.
   * @return animation.
   */
  private Animation buildAnimation(Rect startRect, Rect stopRect, Size thumbBitmapSize, int startOffset, int duration, Animation.AnimationListener animationListener, boolean applyBitmapScaleFactor) {
    Animation animation = null;
    // Returns null when either rect is null.
    if (startRect != null && stopRect != null) {
      AnimationSet animationSet = new AnimationSet(false);
      animationSet.setStartOffset(startOffset);
      float fromXscale = 1.0f;
      float fromYscale = 1.0f;
      // Without the bitmap factor, the scales are relative to the size of startRect.
      float toXscale = (float)stopRect.width() / (float)startRect.width();
      float toYscale = (float)stopRect.height() / (float)startRect.height();
      // With the factor, both ends are relative to the bitmap's own size; for an 800x600 bitmap, a
      // 1080x810 startRect gives from = 1.35, and a 200x150 stopRect gives to = 0.25.
      if (applyBitmapScaleFactor) {
        float bitmapScaleFactorX = (float)startRect.width() / (float)thumbBitmapSize.width;
        float bitmapScaleFactorY = (float)startRect.height() / (float)thumbBitmapSize.height;
        fromXscale = fromXscale * bitmapScaleFactorX;
        fromYscale = fromYscale * bitmapScaleFactorY;
        toXscale = (float)stopRect.width() / (float)thumbBitmapSize.width;
        toYscale = (float)stopRect.height() / (float)thumbBitmapSize.height;
      }
      // No pivot is given, so scaling is anchored at the view's top-left, and the translation
      // moves that corner from startRect's corner to stopRect's.
      ScaleAnimation scaleAnimation = new ScaleAnimation(fromXscale, toXscale, fromYscale, toYscale);
      scaleAnimation.setDuration(duration);
      scaleAnimation.setInterpolator(new AccelerateInterpolator());
      animationSet.addAnimation(scaleAnimation);
      // ABSOLUTE values are pixel offsets from the view's laid-out position, taken straight from
      // the rects' left and top.
      TranslateAnimation translationAnimation = new TranslateAnimation(Animation.ABSOLUTE, startRect.left, Animation.ABSOLUTE, stopRect.left, Animation.ABSOLUTE, startRect.top,
          Animation.ABSOLUTE, stopRect.top);
      translationAnimation.setDuration(duration);
      translationAnimation.setInterpolator(new AccelerateInterpolator());
      animationSet.addAnimation(translationAnimation);
      animationSet.setDuration(duration);
      // Keeps the final transform after the animation ends, until clearAnimation is called.
      animationSet.setFillAfter(true);
      if (animationListener != null)
        animationSet.setAnimationListener(animationListener);
      animation = animationSet;
    }
    return animation;
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Reattaches this activity to the download listener, which releaseBitmap detaches in onStop.
    imageDownloaderListener.setCurrentContext(this);
  }

  @Override
  protected void onStop() {   
    // Detaches the listener and cancels any pending thumbnail download into animView before the
    // activity stops.
    releaseBitmap();   
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    // Back plays the exit animation instead of finishing straight away; it is ignored while the
    // enter animation is still running.
    exitAnimation();
  }

  private void releaseBitmap() {
    imageDownloaderListener.setCurrentContext(null);
    imageDownloader.cancelDownload(animView);
  }

  /**
   * 화면에서 표시될 이미지 정보.
   */
  public static class ImageInfo implements Parcelable {
    /**
     * 이미지 썸네일 url
     */
    public final String thumbUrl;
    /**
     * 원본이미지 url
     */
    public final String origUrl;
    /**
     * 애니메이션 시작시 썸네일이 위치하는 곳의 rect.
     */
    public final Rect beginRect;
    /**
     * bitmap 사이즈.
     */
    public final Size bitmapSize;

    /**
     * constructor
     */
    public ImageInfo(String thumbUrl, String origUrl, Rect beginRect, Size bitmapSize) {
      this.thumbUrl = thumbUrl;
      this.origUrl = origUrl;
      this.beginRect = beginRect;
      this.bitmapSize = bitmapSize;
    }

    /**
     * constructor.
     */
    public ImageInfo(Parcel in) {
      // Fields are read in the same order writeToParcel writes them; changing either order alone
      // breaks unparcelling.
      this.thumbUrl = in.readString();
      this.origUrl = in.readString();
      // The class loaders let the parcel rebuild the Rect and Size objects.
      this.beginRect = in.readParcelable(Rect.class.getClassLoader());
      this.bitmapSize = in.readParcelable(Size.class.getClassLoader());
    }

    @Override
    public int describeContents() {
      // No file descriptors are stored, so 0.
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.thumbUrl);
      dest.writeString(this.origUrl);
      dest.writeParcelable(this.beginRect, flags);
      dest.writeParcelable(this.bitmapSize, flags);
    }

    /**
     * CREATOR
     */
    public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
      @Override
      public ImageInfo createFromParcel(Parcel source) {
        // Builds each item through the Parcel constructor, which reads the fields in writeToParcel
        // order.
        return new ImageInfo(source);
      }

      @Override
      public ImageInfo[] newArray(int size) {
        return new ImageInfo[size];
      }
    };
  }
}
