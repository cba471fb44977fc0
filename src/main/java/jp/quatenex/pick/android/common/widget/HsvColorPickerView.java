/*
 * Circular hue/saturation color picker paired with two external seek bars for brightness (HSV
 * value) and alpha. The disc blends a hue sweep with a white-to-black radial gradient, so angle
 * selects hue and distance from the center selects saturation. Touches, setColor and the seek bar
 * listener all write the shared hsvColorArray, transparency and marker coord. Each then rebuilds
 * the bar gradients, thumb positions and marker so they agree. Bars take part only after
 * setSeekBar, and changes reach the registered listener as ARGB colors plus named click events.
 */
package jp.quatenex.pick.android.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import jp.quatenex.pick.camera.R;

/**
 * 文字编辑页面的取色面板
 * 
 */
public class HsvColorPickerView extends View {

    /**
     * Host callback: onColorChanged gets the full ARGB color after each user change, and
     * sendNClickEvent gets a page id and an action code ("brightness", "transparency" or "picker")
     * when a drag or touch ends.
     */
    public interface OnHSVStateChangedListener {
        void onColorChanged(int color);

        void sendNClickEvent(String pageId, String nvcode);
    }

    // HSV Color array
    private float[] hsvColorArray = new float[3];

    // seek bar
    private GradientSeekBar colorValueSeekBar;
    private GradientSeekBar transparentSeekBar;
    private OnHSVStateChangedListener hsvStateChangedListener;

    /**
     * Alpha of the current color, 0 to 255, starting fully opaque.
     */
    private int transparency = 0xFF;
    /**
     * Marker position in pixels relative to the palette center, with y pointing down.
     */
    private int[] coord = new int[2];

    private static final int MAX_PROGRESS = 100;
    private static final int MAX_TRANSPARENT_PROGRESS = 255;
    private static final String COLOR_VALUE_SEEK_BAR_TAG = "colorValueSeekBar";
    private static final String TRANSPARENT_SEEK_BAR_TAG = "transparentSeekBar";

    private static final float PI = (float) Math.PI;

    public HsvColorPickerView(Context context, AttributeSet attrs) {
        // Instance field initializers, including paletteRadius and spectrumColors declared further
        // down, have already run when this body starts, so they are ready here.
        super(context, attrs);
        // load spectrum
        Shader s1 = new SweepGradient(0, 0, spectrumColors, null);
        // White at the center fading to black at the radius; screened over the hue sweep this
        // gives white in the middle and pure hues at the rim. Both shaders sit at 0,0 because
        // drawing translates the canvas to the palette center.
        Shader s2 = new RadialGradient(0, 0, paletteRadius, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP);
        Shader s3 = new ComposeShader(s1, s2, PorterDuff.Mode.SCREEN);

        ovalHueSat = new Paint(Paint.ANTI_ALIAS_FLAG);
        ovalHueSat.setShader(s3);
        ovalHueSat.setStyle(Paint.Style.FILL);
        ovalHueSat.setDither(true);

        // Load mark and strip
        positionMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
        positionMarker.setStyle(Paint.Style.STROKE);
        positionMarker.setStrokeWidth(2f);

        // With the all-zero starting HSV this puts the marker at the center.
        initHSPalette();
    }

    public void setOnStateChangedListener(OnHSVStateChangedListener l) {
        this.hsvStateChangedListener = l;
    }

    /**
     * set color
     * 
     * @param color
     */
    public void setColor(int color) {
        float[] hsvTmp = new float[3];
        Color.colorToHSV(color, hsvTmp);
        hsvColorArray[0] = hsvTmp[0];
        hsvColorArray[1] = hsvTmp[1];
        hsvColorArray[2] = hsvTmp[2];
        transparency = Color.alpha(color);

        // For a pure gray (equal red, green and blue, alpha ignored) the saturation is forced to
        // 0, which puts the marker at the center.
        if (isGray(color)) {
            hsvColorArray[1] = 0;
        }
        // Marker first, then bar gradients, then thumbs; no listener callback is made for this
        // programmatic change.
        initHSPalette();
        updateSeekBar();
        updateSeekBarProgress();
        this.invalidate();
    }

    /**
     * get current color
     */
    public int getColor() {
        // Alpha comes from transparency, and the rest comes from the current hue, saturation and
        // value.
        return Color.HSVToColor(transparency, hsvColorArray);
    }

    /**
     * set seek bar
     * 
     * @param colorValueSeekBar
     * @param transparentSeekBar
     */
    public void setSeekBar(GradientSeekBar colorValueSeekBar, GradientSeekBar transparentSeekBar) {
        this.colorValueSeekBar = colorValueSeekBar;
        this.transparentSeekBar = transparentSeekBar;
        // Either bar may be null; a null bar is left out of every later update.
        initSeekBar();
        updateSeekBar();
    }

    /**
     * init seek bar
     */
    private void initSeekBar() {
        // Both bars share one listener and are told apart by tag. Their progress drawables are
        // transparent, so only the GradientSeekBar layers show.
        int offset = getResources().getDimensionPixelOffset(R.dimen.filter_seekbar_thumb_offset);
        ColorDrawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);
        if (colorValueSeekBar != null) {
            Drawable seekThumb = getResources().getDrawable(R.drawable.camera_selector_seek_filter_thumb);
            seekThumb.setBounds(new Rect(0, 0, seekThumb.getIntrinsicWidth(), seekThumb.getIntrinsicHeight()));
            colorValueSeekBar.setThumb(seekThumb);
            colorValueSeekBar.setThumbOffset(offset);
            colorValueSeekBar.setProgressDrawable(transparentDrawable);
            colorValueSeekBar.setMax(MAX_PROGRESS);
            colorValueSeekBar.setTag(COLOR_VALUE_SEEK_BAR_TAG);
            colorValueSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }
        if (transparentSeekBar != null) {
            Drawable seekThumb = getResources().getDrawable(R.drawable.camera_selector_seek_filter_thumb);
            seekThumb.setBounds(new Rect(0, 0, seekThumb.getIntrinsicWidth(), seekThumb.getIntrinsicHeight()));
            transparentSeekBar.setThumb(seekThumb);
            transparentSeekBar.setThumbOffset(offset);
            transparentSeekBar.setProgressDrawable(transparentDrawable);
            transparentSeekBar.setMax(MAX_TRANSPARENT_PROGRESS);
            transparentSeekBar.setTag(TRANSPARENT_SEEK_BAR_TAG);
            transparentSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        }
        updateSeekBarProgress();
    }

    /**
     * update progress
     */
    private void updateSeekBarProgress() {
        if (colorValueSeekBar != null) {
            // Value maps to 0..100, truncated: v 0.5 gives 50.
            colorValueSeekBar.setProgress((int) (MAX_PROGRESS - (1 - hsvColorArray[2]) * MAX_PROGRESS));
        }
        if (transparentSeekBar != null) {
            // The alpha bar is inverted: alpha 255 puts the thumb at 0, and alpha 0 puts it at
            // 255.
            transparentSeekBar.setProgress(MAX_TRANSPARENT_PROGRESS - transparency);
        }
    }

    /**
     * update seekbar data
     */
    private void updateSeekBar() {
        // set colorvalue progress
        float[] hsv = new float[] { hsvColorArray[0], hsvColorArray[1], 1f };
        // The value bar runs from black to the current hue and saturation at full value, so its
        // gradient never depends on the current value.
        int rgb = Color.HSVToColor(hsv);
        if (colorValueSeekBar != null) {
            int[] colors = new int[] { 0xFF000000, rgb };
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, colors);
            gradientDrawable.setDither(true);
            gradientDrawable.setLevel(10000);

            Drawable topBg = getResources().getDrawable(R.drawable.camera_text_color_bar_over);
            colorValueSeekBar.setCustomDrawable(null, gradientDrawable, topBg);
        }
        // set transparent progress
        updateTransparentSeekBar();
    }

    /**
     * update transparent seekbar
     */
    private void updateTransparentSeekBar() {

        // The alpha bar shows the full current color, value included, fading left to right to
        // fully transparent, which matches its inverted progress.
        int rgb = Color.HSVToColor(hsvColorArray);

        if (transparentSeekBar != null) {
            int[] colors = new int[] { rgb, 0 };
            GradientDrawable gradientDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.LEFT_RIGHT, colors);
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setDither(true);
            gradientDrawable.setLevel(10000);

            Drawable bottomBg = getResources().getDrawable(R.drawable.camera_text_color_bar_trans);
            Drawable topBg = getResources().getDrawable(R.drawable.camera_text_color_bar_over);
            transparentSeekBar.setCustomDrawable(bottomBg, gradientDrawable, topBg);
        }
    }

    /**
     * seekbar change listener
     */
    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reports which bar was released; the color itself was already reported during the
            // drag.
            String tag = (String) seekBar.getTag();
            if (hsvStateChangedListener != null) {
                if (COLOR_VALUE_SEEK_BAR_TAG.equals(tag)) {
                    hsvStateChangedListener.sendNClickEvent("cmr_tcm", "brightness");
                } else if (TRANSPARENT_SEEK_BAR_TAG.equals(tag)) {
                    hsvStateChangedListener.sendNClickEvent("cmr_tcm", "transparency");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags count; setProgress calls from updateSeekBarProgress arrive with
            // fromUser false and so do not loop back.
            if (fromUser) {
                String tag = (String) seekBar.getTag();
                if (COLOR_VALUE_SEEK_BAR_TAG.equals(tag)) {
                    // Progress becomes value directly: 30 gives 1 - 70/100 = 0.3. Only the alpha
                    // bar is rebuilt, since only its gradient includes value.
                    hsvColorArray[2] = 1 - (MAX_PROGRESS - progress) / (float) MAX_PROGRESS;
                    updateTransparentSeekBar();
                } else if (TRANSPARENT_SEEK_BAR_TAG.equals(tag)) {
                    // Inverse of updateSeekBarProgress: progress 55 gives alpha 200.
                    transparency = MAX_TRANSPARENT_PROGRESS - progress;
                }
                if (hsvStateChangedListener != null) {
                    hsvStateChangedListener.onColorChanged(Color.HSVToColor(transparency, hsvColorArray));
                }
            }
        }
    };

    private Paint ovalHueSat;
    private Paint positionMarker;

    /**
     * Palette geometry from dimension resources: a disc paletteSize across, inset by
     * palettePadding on every side, with its center as the origin for all touch and marker math.
     */
    private final int palettePadding = getResources().getDimensionPixelSize(R.dimen.text_hsv_color_picker_padding);
    private final int palettePosX = palettePadding;
    private final int palettePosY = palettePadding;
    private final int paletteSize = getResources().getDimensionPixelSize(R.dimen.text_hsv_color_picker_size);
    private final int paletteRadius = paletteSize / 2;
    private final int paletteCenterX = paletteRadius + palettePadding;
    private final int paletteCenterY = paletteRadius + palettePadding;

    private final int paletteMarkerRadius = getResources().getDimensionPixelOffset(
            R.dimen.text_hsv_color_picker_marker_radius);
    private final int paletteMarkerInnerRadius = getResources().getDimensionPixelOffset(
            R.dimen.text_hsv_color_picker_marker_inner_radius);
    /**
     * Hue stops shared by the sweep shader and interpColor: seven entries with red at both ends,
     * so the ring closes.
     */
    private int[] spectrumColors = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
            0xFFFFFF00, 0xFFFF0000 };

    /**
     * draw palette
     * 
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawHSVPalette(canvas);
    }

    /**
     * A black outer ring and a white inner ring, so the marker stays visible over both light and
     * dark areas.
     */
    private void mark2DPalette(Canvas canvas, int pointX, int pointY) {

        positionMarker.setColor(0xFF000000);
        canvas.drawOval(new RectF(pointX - paletteMarkerRadius, pointY - paletteMarkerRadius, pointX
                + paletteMarkerRadius, pointY + paletteMarkerRadius), positionMarker);
        positionMarker.setColor(0xFFFFFFFF);
        canvas.drawOval(new RectF(pointX - paletteMarkerInnerRadius, pointY - paletteMarkerInnerRadius, pointX
                + paletteMarkerInnerRadius, pointY + paletteMarkerInnerRadius), positionMarker);
    }

    /**
     * draw palette
     * 
     * @param canvas
     */
    private void drawHSVPalette(Canvas canvas) {
        canvas.save();
        // Translating to the center lines the disc up with the shaders' 0,0 origin and lets coord
        // be drawn as stored.
        canvas.translate(paletteCenterX, paletteCenterY);
        RectF oval = new RectF(-paletteRadius, -paletteRadius, paletteRadius, paletteRadius);
        canvas.drawOval(oval, ovalHueSat);

        // mark current position
        mark2DPalette(canvas, coord[0], coord[1]);
        canvas.translate(-paletteCenterX, -paletteCenterY);
        canvas.restore();
    }

    /**
     * Inverse of the touch mapping: screen angle = 2π minus hue in radians, so hue 270 gives π/2,
     * straight below the center. The radius is saturation times paletteRadius, truncated to whole
     * pixels.
     */
    private void initHSPalette() {

        // reset coord from colorToHSV
        float rad = PI * 2 - hsvColorArray[0] / (180 / PI);
        float r = paletteRadius * hsvColorArray[1];

        coord[0] = (int) (r * FloatMath.cos(rad));
        coord[1] = (int) (r * FloatMath.sin(rad));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always measures to the padded palette square, whatever the parent's measure specs are.
        setMeasuredDimension(paletteSize + 2 * palettePadding, paletteSize + 2 * palettePadding);
    }

    private int round(double value) {

        return (int) Math.round(value);
    }

    private int ave(int s, int d, float p) {

        // Linear step from s toward d by fraction p, rounded: s 255, d 0, p 0.5 gives 255 +
        // round(-127.5) = 128.
        return s + round(p * (d - s));
    }

    private int interpColor(int[] colors, float unit) {

        if (unit <= 0) {
            return colors[0];
        }
        if (unit >= 1) {
            return colors[colors.length - 1];
        }

        // unit spans the six gaps between stops: unit 0.25 gives p 1.5, halfway from magenta to
        // blue, which is 0xFF8000FF.
        float p = unit * (colors.length - 1);
        int i = (int) p;
        p -= i;

        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);

        return Color.argb(a, r, g, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float x = event.getX();
        float y = event.getY();

        float coordX = x - paletteCenterX;
        float coordY = y - paletteCenterY;
        float r = FloatMath.sqrt(coordX * coordX + coordY * coordY);
        // Touches outside the disc keep their angle but are clamped to the rim, which means full
        // saturation.
        if (r > paletteRadius) {
            r = paletteRadius;
        }
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
            onTouchMove(x, y, r, coordX, coordY);
            break;

        case MotionEvent.ACTION_UP:
            if (hsvStateChangedListener != null) {
                hsvStateChangedListener.sendNClickEvent("cmr_tcm", "picker");
            }
            break;
        }
        // Every event is consumed, so the view keeps receiving MOVE and UP for a gesture it
        // started.
        return true;
    }

    /**
     * on touch move event
     * 
     * @param x
     * @param y
     * @param r
     * @param coordX
     * @param coordY
     */
    private void onTouchMove(float x, float y, float r, float coordX, float coordY) {
        // atan2 in screen coordinates grows clockwise; negative angles wrap, so unit lies in [0,
        // 1) around the circle.
        float rad = (float) Math.atan2(coordY, coordX);
        float unit = rad / (2 * PI);
        if (unit < 0) {
            unit += 1;
        }
        // The marker goes at the clamped radius, not at the raw touch point.
        coord[0] = round(r * FloatMath.cos(rad));
        coord[1] = round(r * FloatMath.sin(rad));

        int c = interpColor(spectrumColors, unit);

        // set color
        float[] hsvtmp = new float[3];
        Color.colorToHSV(c, hsvtmp);
        hsvColorArray[0] = hsvtmp[0];
        // Saturation is distance over radius: a touch halfway out gives 0.5.
        hsvColorArray[1] = r / paletteRadius;

        // V will set not gray color
        if (hsvColorArray[2] == 0) {
            hsvColorArray[2] = 1;
            updateSeekBarProgress();
        }

        // transparent will be 255
        if (transparency == 0) {
            transparency = 255;
            updateSeekBarProgress();
        }

        invalidate();
        updateSeekBar();

        if (hsvStateChangedListener != null) {
            hsvStateChangedListener.onColorChanged(Color.HSVToColor(transparency, hsvColorArray));
        }
    }

    /**
     * is gray color
     * 
     * @param color
     */
    public static boolean isGray(int color) {
        // Compares the red and green bytes with the blue byte; alpha is ignored.
        return (((color >> 16) & 0xff) == (color & 0xff)) && (((color >> 8) & 0xff) == (color & 0xff));
    }

    public static boolean isGray(int[] rgb) {
        // True when the first three entries are equal; the array needs at least three entries.
        return rgb[1] == rgb[0] && rgb[2] == rgb[0];
    }
}
