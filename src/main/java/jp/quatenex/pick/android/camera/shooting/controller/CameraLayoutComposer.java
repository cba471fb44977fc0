/*
 * Sizes and places the camera screen's views: the preview surface, the top and bottom control
 * bars, the ratio bars that mask the preview down to a 1:1 square, and a low layer whose bounds
 * are kept in a Rect. The first setAspectRatioType call runs init. Init reads the display size,
 * picks one of three screen types by how much height is left around a 3:4 surface, derives every
 * height from that type and writes them into the views' layout params. Each call then lays out
 * either the 1:1 or the full-frame view. adjustLayoutByPictureSize can later shift the top height
 * once, so that the 1:1 crop lands on 16-pixel steps of the picture.
 */
package jp.quatenex.pick.android.camera.shooting.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.activity.attribute.ViewFindableById;
import jp.quatenex.pick.android.camera.live.controller.EndAnimationListener;
import jp.quatenex.pick.android.camera.shooting.model.AspectRatioType;
import jp.quatenex.pick.android.camera.shooting.model.OrientationType;
import jp.quatenex.pick.android.camera.shooting.model.OrientationTypeConfigurable;
import jp.quatenex.pick.android.camera.shooting.model.PictureSize;
import jp.quatenex.pick.android.common.util.GraphicUtils;
import jp.quatenex.pick.camera.R;

/**
 * 카메라뷰 화면 배치를 관리하는 클래스
 */
public class CameraLayoutComposer implements OrientationTypeConfigurable {
    /**
     * Logger named with the same string as CameraLogTag.TAG.
     */
    private static final LogObject LOG = new LogObject("CameraController");

    /**
     * Crop step in picture pixels; findTopRatioHeightDelta counts crop heights in units of this
     * size.
     */
    static final float CROPABLE_UNIT_PIXELS = 16.f;

    /**
     * Chosen by determineScreenType. DEFAULT_SCREEN keeps both control bars outside the surface,
     * TOP_CONTROL_TRANSPARENT draws the top bar over the surface, and CENTER_ALIGNED also shrinks
     * the surface to fit.
     */
    public static enum ScreenType {
        DEFAULT_SCREEN, TOP_CONTROL_TRANSPARENT, CENTER_ALIGNED
    }

    /**
     * Milliseconds for the top control slide animation.
     */
    static final int ANI_DURATION = 200;

    /**
     * Base heights, set per init by determineScreenTypeDependenetDimension; the effective* copies
     * start equal to them and are what the views receive.
     */
    int topControlHeight;

    int bottomControlHeight;

    int topRatioBgHeight;

    int bottomRatioBgHeight;

    // 카메라 사진 크기에 맞춰 보정된 후 사용해야 하는 높이값
    int effectiveTopControlHeight;

    int effectiveTopRatioBgHeight;

    /**
     * Shrinks by the same delta the top part grows in adjustTopRatioHeight, so their sum stays
     * fixed.
     */
    int effectiveBottomRatioBgHeight;

    /**
     * The camera_min_control_height dimension in pixels plus the static offset; the smallest bar a
     * control may get.
     */
    int minControlHeight;

    /**
     * In landscape this is the display's longer side and screenWidth the shorter, so the math
     * always works on a portrait-shaped screen.
     */
    int screenHeight;

    int screenWidth;

    /**
     * Portrait preview size; height is width times 4/3, truncated, except in CENTER_ALIGNED where
     * width is derived from height.
     */
    int surfaceWidth;

    int surfaceHeight;

    /**
     * True for both non-default screen types, where the top control sits over the surface instead
     * of above it.
     */
    boolean isTopControlTransparent = false;

    View cameraControlLayout;

    View topRatioBg;

    View bottomRatioBg;

    View topControlLayout;

    View centerControlLayout;

    /**
     * Set after the first setAspectRatioType, so init and the holder sizing run once.
     */
    boolean inited = false;

    Handler handler = new Handler();

    private AspectRatioType aspectRatioType;

    private OrientationType orientationType = OrientationType.PORTRAIT;

    private ScreenType screenType;

    /**
     * Looked up in applyDimension, so it is null until init has run.
     */
    View cameraSurface;

    public CameraLayoutComposer(Activity owner, ViewFindableById viewFindableById) {
        this.owner = owner;
        this.viewFindableById = viewFindableById;
    }

    final Activity owner;

    private final ViewFindableById viewFindableById;

    /**
     * All view lookups go through the injected finder.
     */
    View findViewById(int id) {
        return viewFindableById.findViewById(id);
    }

    void init() {
        initAspectLayout();
    }

    /**
     * Returns 0 unless the ratio is 1:1. Otherwise it returns the measured height of whatever
     * masks the top of the square: the overlaid top control or the top ratio bar. Measured heights
     * are 0 before layout.
     */
    public int getTopTransparentHeight() {
        if (!isOneToOneRatio()) {
            return 0;
        }

        return isTopControlTransparent ? topControlLayout.getHeight() : topRatioBg.getHeight();
    }

    public int getBottomTransparentHeight() {
        if (!isOneToOneRatio()) {
            return 0;
        }

        return bottomRatioBg.getHeight();
    }

    /**
     * Uses half of a 62dp list control width as the offset, so the list control's center meets the
     * button's center.
     */
    public void adjustSelectionViewMargin(View selectionView, View btn, boolean isTopSelectView) {
        adjustSelectionView(selectionView, btn, isTopSelectView, GraphicUtils.dipsToPixels(LIST_CONTRL_WIDTH_IN_DP) / 2);
    }

    /**
     * Pads selectionView so its content starts at the button's center minus listControlOffset.
     * Vertically it clears half the top or bottom bar plus 17.665dp. Only one of top and bottom
     * padding is set, the other becomes 0, and right padding is kept.
     */
    public void adjustSelectionView(View selectionView, View btn, boolean isTopSelectView, int listControlOffset) {
        View parentView = (View) btn.getParent();
        int topPadding = 0;
        int bottomPadding = 0;
        if (isTopSelectView) {
            topPadding = GraphicUtils.dipsToPixels(LIST_CONTROL_MARGIN_HALF_OFFSET) + effectiveTopControlHeight / 2;
        } else {
            bottomPadding = GraphicUtils.dipsToPixels(LIST_CONTROL_MARGIN_HALF_OFFSET) + bottomControlHeight / 2;
        }

        // Example: a 100px button at left 40 in a parent at left 200, offset 60, gives 50 + 40 +
        // 200 - 60 = 230.
        int leftPadding = btn.getWidth() / 2 - listControlOffset + btn.getLeft() + parentView.getLeft();
        selectionView.setPadding(leftPadding, topPadding, selectionView.getPaddingRight(), bottomPadding);
    }

    @Override
    public void setOrientationType(OrientationType orientationType) {
        // Must be set before the first setAspectRatioType for the screen size to follow the
        // orientation.
        this.orientationType = orientationType;
    }

    /**
     * Static, so it affects every instance whose init runs afterwards.
     */
    private static int minControlHeightOffset = 0;

    public static void setMinControlHeightOffset(int minControlHeightOffset) {
        CameraLayoutComposer.minControlHeightOffset = minControlHeightOffset;
    }

    private void initAspectLayout() {
        minControlHeight = owner.getResources().getDimensionPixelSize(R.dimen.camera_min_control_height) + minControlHeightOffset;
        Display display = owner.getWindowManager().getDefaultDisplay();

        //让Rotation和screenWidth、screenHeight统一
        if (orientationType.isLandscape()) {
            screenHeight = Math.max(display.getWidth(), display.getHeight());
            screenWidth = Math.min(display.getWidth(), display.getHeight());
        } else {
            screenHeight = display.getHeight();
            screenWidth = display.getWidth();
        }

        topRatioBg = findViewById(R.id.top_ratio_bg);
        bottomRatioBg = findViewById(R.id.bottom_ratio_bg);

        centerControlLayout = findViewById(R.id.center_control_layout);
        cameraControlLayout = findViewById(R.id.camera_control_layout);
        topControlLayout = findViewById(R.id.camera_top_control_layout);
        lowLayer = findViewById(R.id.low_layer);
        // Screen type must be known before the heights, and the heights before applyDimension
        // writes them.
        determineScreenType();
        if (AppConfig.isDebug()) {
            LOG.info("== screenType : " + screenType);
        }
        determineScreenTypeDependenetDimension();
        applyDimension();
    }

    private void applyDimension() {
        // Also rerun after a picture-size correction, to push the new effective heights into the
        // views.
        topRatioBg.getLayoutParams().height = effectiveTopRatioBgHeight;
        bottomRatioBg.getLayoutParams().height = effectiveBottomRatioBgHeight;

        FrameLayout surfaceLayout = (FrameLayout) findViewById(R.id.camera_surface_layout);
        FrameLayout.LayoutParams surfaceLayoutParams = (FrameLayout.LayoutParams) surfaceLayout.getLayoutParams();

        cameraSurface = findViewById(R.id.camera_surface);

        View topControlBg = findViewById(R.id.top_control_bg);
        topControlLayout.getLayoutParams().height = effectiveTopControlHeight;
        // The surface starts at the screen top under the overlaid control, and the center control
        // layout is pushed down by the control height instead.
        if (isTopControlTransparent) {
            surfaceLayoutParams.setMargins(0, 0, 0, 0);
            if (orientationType.isLandscape()) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraSurface.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
            }
            topControlBg.setVisibility(View.GONE);
            topControlLayout.setBackgroundResource(R.drawable.camera_option_bg_btype);
            LinearLayout.LayoutParams previewParams = (LinearLayout.LayoutParams) centerControlLayout
                    .getLayoutParams();
            previewParams.setMargins(0, effectiveTopControlHeight, 0, 0);
        } else {
            // The surface itself moves below the top control; in landscape the camera surface gets
            // the same offset as a left margin.
            surfaceLayoutParams.setMargins(0, effectiveTopControlHeight, 0, 0);
            if (orientationType.isLandscape()) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraSurface.getLayoutParams();
                layoutParams.setMargins(effectiveTopControlHeight, 0, 0, 0);
            }
            topControlBg.getLayoutParams().height = effectiveTopControlHeight;
        }
        // 아래 화면의 간격을 조정한다.
        View bottomControlLayout = findViewById(R.id.bottom_control_outer_layout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) bottomControlLayout.getLayoutParams();
        params.bottomMargin = bottomControlHeight;
    }

    /**
     * Makes adjustLayoutByPictureSize run at most once, even when no correction was needed.
     */
    boolean adjusted = false;

    /**
     * 카메라 사진 크기에 따라 화면 배치를 재구성한다.
     */
    public void adjustLayoutByPictureSize(PictureSize pictureSize) {
        if (adjusted) {
            // 한 번만 갱신한다.
            return;
        }

        adjusted = true;
        // Needs setAspectRatioType first, since screenType, surfaceHeight and aspectRatioType come
        // from it. The base top height is passed, so the delta is relative to the original layout.
        int delta = findTopRatioHeightDelta(getTopRatioHeight(), pictureSize.width, surfaceHeight);
        if (delta != 0) {
            adjustTopRatioHeight(delta);
            applyDimension();

            // Recomputes the center height as setAspectRatioType does, so the low layer follows
            // the new top height.
            int centerControlHeight = surfaceHeight;
            if (aspectRatioType.equals(AspectRatioType.ONE_TO_ONE)) {
                centerControlHeight = surfaceWidth;
            } else {
                if (!screenType.equals(ScreenType.DEFAULT_SCREEN)) {
                    centerControlHeight -= effectiveTopControlHeight;
                }
            }

            updateLowLayer(centerControlHeight);
        }
    }

    /**
     * Part of the surface above the 1:1 square: the top ratio bar on the default screen, otherwise
     * the overlaid top control.
     */
    int getTopRatioHeight() {
        return screenType.equals(ScreenType.DEFAULT_SCREEN) ? topRatioBgHeight : topControlHeight;
    }

    public int getEffectiveTopRatioHeight() {
        return screenType.equals(ScreenType.DEFAULT_SCREEN) ? effectiveTopRatioBgHeight : effectiveTopControlHeight;
    }

    /**
     * Example: delta 3 on a default 180/180 ratio-bar split gives 183/177.
     */
    private void adjustTopRatioHeight(int delta) {
        LOG.info("adjustTopRatioHeight " + delta);
        if (screenType.equals(ScreenType.DEFAULT_SCREEN)) {
            effectiveTopRatioBgHeight = topRatioBgHeight + delta;
            effectiveBottomRatioBgHeight = bottomRatioBgHeight - delta;
        } else {
            effectiveTopControlHeight = topControlHeight + delta;
            effectiveBottomRatioBgHeight = bottomRatioBgHeight - delta;
        }
    }

    static final float FOUR_TO_THREE_RATIO = (float) 4 / 3;

    /**
     * Returns how many screen pixels, 0 to 8, to add to topRatioHeight so the crop height in the
     * picture, topRatioHeight * imageWidth / surfaceHeight, falls on or just past a multiple of
     * 16.
     */
    static int findTopRatioHeightDelta(int topRatioHeight, int imageWidth, int surfaceHeight) {
        int minRatioHeightDelta = 0;
        float minDistance = 1f;
        // The int product is formed before the float division.
        float cropRatio = (topRatioHeight * imageWidth) / (surfaceHeight * CROPABLE_UNIT_PIXELS);
        int cropRatioIntPart = (int) cropRatio;
        float beforeCropRatio = ((topRatioHeight - 1) * imageWidth) / (surfaceHeight * CROPABLE_UNIT_PIXELS);
        // If one pixel less drops to the previous unit, the current height is already the first
        // past a boundary.
        if (cropRatioIntPart - (int) beforeCropRatio == 1) {
            // no action needed
            minRatioHeightDelta = 0;
        } else {
            // Picks the i whose ratio is nearest the next whole unit. Example: height 180, width
            // 3024 and surface 1440 give 23.625, while i = 3 gives 24.019, the closest, so 3 is
            // returned. With minDistance starting at 1, the result stays 0 when no step comes
            // within one unit.
            for (int i = 0; i <= 8; i++) {
                float newCropRatio = ((topRatioHeight + i) * imageWidth) / (surfaceHeight * CROPABLE_UNIT_PIXELS);

                float floatPart = newCropRatio - cropRatioIntPart;
                float distance = Math.abs(1f - floatPart);
                if (minDistance > distance) {
                    minDistance = distance;
                    minRatioHeightDelta = i;
                }
            }
        }
        return minRatioHeightDelta;
    }

    /**
     * Examples below use a 1080px wide screen and a 200px minimum control.
     */
    private void determineScreenTypeDependenetDimension() {
        switch (screenType) {
        case TOP_CONTROL_TRANSPARENT:
            /*
             * 화면 사이즈가 3:4 비율보다 slot 크기만큼 작을 경우 top control 위치를 surface layout 위에 보여주는 방식이다.
             * TopRatioBg는 이때 필요없다.
             */
            isTopControlTransparent = true;
            // Screen height 1800 gives a 1080x1440 surface, a 200 top control, a 360 bottom
            // control and a 160 bottom ratio bar.
            surfaceWidth = screenWidth;
            surfaceHeight = (int) (screenWidth * FOUR_TO_THREE_RATIO);
            topControlHeight = minControlHeight;
            bottomControlHeight = screenHeight - surfaceHeight;
            topRatioBgHeight = 0;
            // The square sits right under the overlaid top control, and the bottom bar takes the
            // rest of the surface.
            bottomRatioBgHeight = surfaceHeight - surfaceWidth - topControlHeight;
            break;
        case CENTER_ALIGNED:
            /*
             * 화면 높이가 3:4 비율로 표시하기에 부족한 경우 top control 위치를 surface layout 위에 보여주는
             * 방식이다. TopRatioBg역시 필요없다.
             */
            isTopControlTransparent = true;
            // Screen height 1600 gives a surface of 1400 by 1050, narrower than the screen.
            surfaceHeight = screenHeight - minControlHeight;
            surfaceWidth = (int) (surfaceHeight / FOUR_TO_THREE_RATIO);
            bottomControlHeight = topControlHeight = minControlHeight; // control의 높이를 구함
            topRatioBgHeight = 0;
            bottomRatioBgHeight = surfaceHeight - surfaceWidth - topControlHeight;
            break;
        default:
            /*
             * 표준 타입의 경우 top control 아래에 surface layout이 표시된다 top, bottom ratio bg는 이때 표시된다.
             */
            surfaceWidth = screenWidth;
            surfaceHeight = (int) (screenWidth * FOUR_TO_THREE_RATIO);
            bottomControlHeight = topControlHeight = (screenHeight - surfaceHeight) / 2;
            topRatioBgHeight = bottomRatioBgHeight = (surfaceHeight - surfaceWidth) / 2;

            break;
        }
        effectiveTopRatioBgHeight = topRatioBgHeight;
        effectiveBottomRatioBgHeight = bottomRatioBgHeight;
        effectiveTopControlHeight = topControlHeight;
    }

    private void determineScreenType() {
        // Example with a 1080 width and a 1440 surface: 1920 leaves room for both bars (default),
        // 1800 for one (transparent), and 1600 for neither (centered).
        int heightForScreenType = screenHeight - minControlHeight * 2;
        if (heightForScreenType >= screenWidth * FOUR_TO_THREE_RATIO) {
            screenType = ScreenType.DEFAULT_SCREEN;
        } else if (screenHeight - minControlHeight >= screenWidth * FOUR_TO_THREE_RATIO) {
            screenType = ScreenType.TOP_CONTROL_TRANSPARENT;
        } else {
            screenType = ScreenType.CENTER_ALIGNED;
        }
    }

    /**
     *
     * @param portraitImageHeight
     * @return 1:1 사이즈 확장시 실제 자르기에 사용되는 높이를 구한다.
     */
    public int getEffectiveImageCropHeightInOneToOne(int portraitImageHeight, int portraitImageWidth) {
        LOG.debug("screenType " + screenType);
        int result = 0;
        try {
            // Scales the top height to picture pixels with int truncation; for example, 183 * 3024
            // / 1440 = 384, exactly 24 units of 16.
            result = getEffectiveTopRatioHeight() * portraitImageHeight / surfaceHeight;
        } finally {
            // Logs in finally, so the inputs still print if the division throws, as it does while
            // surfaceHeight is still 0.
            if (AppConfig.isDebug()) {
                LOG.debug(String.format("getEffectiveImageCropHeightInOneToOne = %d = getEffectiveTopRatioHeight(%d) * portraitImageHeight (%d) / portraitSurfaceHeight (%d)", result,
                        getEffectiveTopRatioHeight(), portraitImageHeight, surfaceHeight));
            }
        }
        return result;
    }

    public void setAspectRatioType(AspectRatioType type) {
        aspectRatioType = type;
        if (!inited) {
            init();
            // The holder takes the portrait surface size; in landscape the camera surface swaps
            // width and height.
            View surfaceViewHolder = findViewById(R.id.camera_surface_holder);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceViewHolder.getLayoutParams();
            layoutParams.width = surfaceWidth;
            layoutParams.height = surfaceHeight;
            if (orientationType.isLandscape()) {
                //调整宽高
                FrameLayout.LayoutParams cameraSurfaceLayoutParams = (FrameLayout.LayoutParams) cameraSurface.getLayoutParams();
                cameraSurfaceLayoutParams.width = surfaceHeight;
                cameraSurfaceLayoutParams.height = surfaceWidth;
            }
            inited = true;
        }

        // 전체 높이에서 top control 높이를 뺀 값이 camera 화면의  height 값
        // 1:1 비율일 경우  camera 화면의 height 값은 width 와 같음.
        int centerControlHeight = surfaceHeight;
        // Transparent 1080x1440 with a 200 top control: 1:1 gives 1080, full frame gives 1240,
        // because the control covers the surface top.
        if (type.equals(AspectRatioType.ONE_TO_ONE)) {
            centerControlHeight = surfaceWidth;
            topRatioBg.setVisibility(View.VISIBLE);
            bottomRatioBg.setVisibility(View.VISIBLE);
            if (!screenType.equals(ScreenType.DEFAULT_SCREEN)) {
                topControlLayout.setBackgroundResource(R.drawable.camera_ratiobg_top);
            }
        } else {
            if (!screenType.equals(ScreenType.DEFAULT_SCREEN)) {
                centerControlHeight -= effectiveTopControlHeight;
                topControlLayout.setBackgroundResource(R.drawable.camera_option_bg_btype);
            }
            topRatioBg.setVisibility(View.GONE);
            bottomRatioBg.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams previewParams = (LinearLayout.LayoutParams) centerControlLayout.getLayoutParams();
        previewParams.width = surfaceWidth;
        previewParams.height = centerControlHeight;

        // The control margin depends on the ratio, so it is recomputed on every call.
        updateCameraControlLayout();
        updateLowLayer(centerControlHeight);
    }

    static final float LIST_CONTRL_WIDTH_IN_DP = 62.0f;

    static final float LIST_CONTROL_MARGIN_HALF_OFFSET = 17.665f;

    /**
     * Last requested bottom panel, reapplied by updateCameraControlLayout on every ratio change.
     */
    boolean curBottomPaddedVisible = false;

    int curBottomPaddedHeightResourceId = R.dimen.album_preview_container_height;

    public void adjustCameraControlLayoutForAlbum(boolean isAlbumPreviewVisible) {
        // Showing always applies, but hiding applies only while the album dimension is current, so
        // it does not clear a panel set with another dimension.
        if (isAlbumPreviewVisible ||
        // 지금 딱 들어왔고, 처음이라서 기본값인 경우
                curBottomPaddedHeightResourceId == R.dimen.album_preview_container_height) {
            adjustCameraControlLayout(isAlbumPreviewVisible, R.dimen.album_preview_container_height);
        } else {
            LOG.warn("adjustCameraControlLayoutForAlbum ignored");
        }
    }

    public void adjustCameraControlLayout(boolean bottomPaddedVisible, int bottomPaddedHeightResourceId) {
        this.curBottomPaddedHeightResourceId = bottomPaddedHeightResourceId;
        this.curBottomPaddedVisible = bottomPaddedVisible;
        updateCameraControlLayout();
    }

    /**
     * Uses the panel height when the panel is shown. In 1:1 the bottom ratio bar already covers
     * part of it, so that part is subtracted with a floor of 0; for example, 300 - 160 gives 140.
     */
    private void updateCameraControlLayout() {
        int bottomMargin = 0;
        if (curBottomPaddedVisible) {
            int bottomPaddedHeight = owner.getResources().getDimensionPixelSize(curBottomPaddedHeightResourceId);
            bottomMargin = bottomPaddedHeight;
            if (isOneToOneRatio()) {
                bottomMargin = Math.max(0, bottomMargin - effectiveBottomRatioBgHeight);
            }
        }

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) cameraControlLayout.getLayoutParams();
        params.bottomMargin = bottomMargin;
        cameraControlLayout.setLayoutParams(params);
    }

    private View lowLayer;

    // low layer가 차지하는 영역을 저장해 둔다.
    private Rect decoRect = new Rect();

    /**
     * Places the low layer over the visible image and stores its bounds. The default screen at 1:1
     * gives top 420 (240 + 180) and height 1080. Transparent full frame gives top 0 and height
     * 1440, and transparent 1:1 gives top 200 and height 1080.
     */
    private void updateLowLayer(int centerControlHeight) {

        int top = 0;
        // 전체 높이
        int height = centerControlHeight;
        // top control 높이를 반영
        if (isTopControlTransparent) {
            height += effectiveTopControlHeight;
        } else {
            top += effectiveTopControlHeight;
        }

        if (aspectRatioType == AspectRatioType.ONE_TO_ONE) {
            if (isTopControlTransparent) {
                top += effectiveTopControlHeight;
                height -= effectiveTopControlHeight;
            }
            top += effectiveTopRatioBgHeight;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) lowLayer.getLayoutParams();
        params.width = surfaceWidth;
        params.height = height;
        // Nonzero only in transparent full frame, where the layer extends over the top control by
        // its height.
        int bottom = height - centerControlHeight;
        params.setMargins(0, top, 0, bottom);

        // Centers the rect; it is 0 unless CENTER_ALIGNED narrowed the surface.
        int left = (screenWidth - surfaceWidth) / 2;
        decoRect.set(left, top, left + surfaceWidth, top + height);
    }

    /**
     * Returns the same Rect instance, which later layout updates change in place.
     */
    public Rect getDecoRect() {
        return decoRect;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    boolean isOneToOneRatio() {
        return AspectRatioType.ONE_TO_ONE.equals(aspectRatioType);
    }

    /**
     * Slides the overlaid top control out of view or back, acting only when its state differs. On
     * hiding in 1:1, top_ratio_bg_for_live fills the vacated strip at the control's height;
     * otherwise that view's height is 0.
     */
    public void hideTopTransparentControl(boolean hideFlag) {
        if (!isTopControlTransparent) {
            return;
        }
        boolean hided = topControlLayout.getVisibility() != View.VISIBLE;
        if (hideFlag != hided) {
            final View topControl = topControlLayout;
            final View topRatioBgForLive = findViewById(R.id.top_ratio_bg_for_live);

            if (hideFlag && isOneToOneRatio()) {
                topRatioBgForLive.getLayoutParams().height = topControlLayout.getLayoutParams().height;
            } else {
                topRatioBgForLive.getLayoutParams().height = 0;
            }

            final View shadowView = findViewById(R.id.camera_top_control_shadow);

            // Y goes from 0 to minus one own height when hiding, and back when showing.
            TranslateAnimation transAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f,
                    TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, hideFlag ? 0.f : -1f,
                    TranslateAnimation.RELATIVE_TO_SELF, hideFlag ? -1f : 0.f);

            // The control is made visible so the slide shows even from GONE; the shadow hides
            // during the slide, and both get their final state at the end.
            shadowView.setVisibility(View.GONE);
            topControl.setVisibility(View.VISIBLE);
            AnimationSet animSet = new AnimationSet(true);
            animSet.addAnimation(transAnim);
            animSet.setDuration(ANI_DURATION);
            animSet.setAnimationListener(new EndAnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    int i = hideFlag ? View.GONE : View.VISIBLE;
                    topControl.setVisibility(i);
                    shadowView.setVisibility(i);
                }
            });
            topControl.startAnimation(animSet);
        }
    }
}
