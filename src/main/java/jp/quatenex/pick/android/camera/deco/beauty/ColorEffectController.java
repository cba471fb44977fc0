/*
 * Drives the beauty color panel: four seek bars, one per ColorEffectType, each running 0 to 60
 * with 30 meaning no effect, whose offsets from 30 become the brightness, contrast, saturation and
 * tone values given to ColorFilterGenerator. A new source arrives through changeBitmapSync, which
 * retains it and filters it at once, while user drags and the reset button only queue a
 * ColorEffectFilterRunnable on filterHandler that re-filters the last retained source. The output,
 * or the untouched source when every bar sits at 30, goes to filterController.changeBitmapSync.
 * saveState records the offsets so isDecoChanged can compare against them, and the Bundle methods
 * carry those saved offsets across instance-state saving.
 */
package jp.quatenex.pick.android.camera.deco.beauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.pick.android.camera.common.widget.PopupSeekBar;
import jp.quatenex.pick.android.camera.common.widget.TolerantOnPopupSeekBarChangeListener;
import jp.quatenex.pick.android.camera.deco.controller.FilterController;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandler;
import jp.quatenex.pick.android.camera.deco.filter.FilterHandlerImpl;
import jp.quatenex.pick.android.camera.deco.helper.DecoNStatHelper;
import jp.quatenex.pick.android.camera.deco.helper.DecoUIChanger;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.camera.R;

public class ColorEffectController {

    /**
     * Keys for the four saved offsets, written by onSaveInstanceState and read back by
     * onRestoreInstanceState.
     */
    private static final String BUNDLE_KEY_SAVED_COLOR_TONE = "beauty_key_color_tone";
    private static final String BUNDLE_KEY_SAVED_COLOR_SATURATION = "beauty_key_color_saturation";
    private static final String BUNDLE_KEY_SAVED_COLOR_CONTRAST = "beauty_key_color_contrast";
    private static final String BUNDLE_KEY_SAVED_COLOR_BRIGHTNESS = "beauty_key_color_brightness";

    public final static LogObject LOG = BeautyControllerImpl.LOG;
    private final Activity owner;
    private final FilterController filterController;
    private final FilterHandler filterHandler;
    /**
     * Indexed by ColorEffectType ordinal and filled in initViews; every getter and isOriginal read
     * it, so it must be populated before any filtering runs.
     */
    private PopupSeekBar[] seekBars;
    private View resetButton;

    // 세바 중앙값 (효과 없음)
    private static final int DEFAULT_PROGRESS = 30;

    // 최신 원본 비트맵
    private SafeBitmap sourceSafeBitmap;
    /**
     * Created on the first filter pass that has an effect and reused as the destination on every
     * later pass, so its size and config come from that first source.
     */
    private SafeBitmap resultSafeBitmap;

    /**
     * Saved offsets start at 0, the neutral offset, so before any saveState or restore
     * isDecoChanged is true only when some bar is off center.
     */
    private int savedTone;
    private int savedSaturation;
    private int savedContrast;
    private int savedBrightness;

    /**
     * Reads the sourceSafeBitmap field when it runs rather than at creation, so a queued pass
     * always filters whichever source was set most recently.
     */
    private class ColorEffectFilterRunnable implements FilterHandlerImpl.FilterRunnable {
        @Override
        public void run(SafeBitmap source) {
            // 인자 대신 보관된 최신 원본 비트맵을 대상으로 한다.
            doColorEffectAndPassToNextFilter(sourceSafeBitmap);
        }
    }

    // Tone, Saturation, Contrast 중 기본 값과 다를 시 색감 필터 적용
    public ColorEffectController(final Activity owner, FilterHandler filterHandler, FilterController filterController) {
        this.owner = owner;
        this.filterHandler = filterHandler;
        this.filterController = filterController;

        // The seek bars and reset button must exist before any getter or listener runs, so views
        // are wired during construction.
        initViews();
    }

    private View findViewById(int resId) {
        return owner.findViewById(resId);
    }

    private void initViews() {
        ColorEffectType[] colorEffectTypes = ColorEffectType.values();

        DecoUIChanger.inflateBottomUI(owner, DecoType.BEAUTY_COLOR);

        // 필터는 하나지만 세바는 모든 경우 별도로 가지고 있어야 한다.
        seekBars = new PopupSeekBar[colorEffectTypes.length];
        for (ColorEffectType colorEffectType : colorEffectTypes) {
            initColorEffectType(colorEffectType);
        }

        resetButton = findViewById(R.id.beauty_color_reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNStat("resetbutton");
                // The click is still recorded, but when all bars are already at 30 nothing is
                // reset and no filter pass is queued.
                if (!isOriginal()) {
                    reset();
                }
            }
        });
    }

    private void initColorEffectType(ColorEffectType colorEffectType) {
        PopupSeekBar seekBar = (PopupSeekBar) findViewById(colorEffectType.seekBarId);
        // With max 60 and center 30 each offset spans -30 to +30; progress 45 gives +15.
        seekBar.setMax(60);
        seekBar.setProgress(DEFAULT_PROGRESS);

        // The tag lets the single listener class and onUpdateView tell which effect a bar
        // controls.
        seekBar.setTag(colorEffectType);
        TolerantOnPopupSeekBarChangeListener lis = new ColorEffectLevelSeekBarChangeListener();
        // The first snapping argument equals DEFAULT_PROGRESS, the no-effect center.
        lis.setSnapping(30, 3);
        seekBar.setOnSeekBarChangeListener(lis);

        // Seek bars are stored by enum ordinal. getTone, getContrast, getSaturation and
        // getBrightness look them up by ordinal, so this array order must match ColorEffectType.
        seekBars[colorEffectType.ordinal()] = seekBar;
    }

    private void doColorEffectAndPassToNextFilter(SafeBitmap sourceSafeBitmap) {
        final SafeBitmap resultSafeBitmap = doFilter(sourceSafeBitmap);
        // Called even when no effect applies, in which case doFilter hands back the source itself
        // so the next stage still receives the current image.
        filterController.changeBitmapSync(resultSafeBitmap);
    }

    private SafeBitmap doFilter(SafeBitmap source) {
        // When every bar is at 30 the source object is returned as is, with no copy and no
        // allocation.
        SafeBitmap result = source;
        if (isOriginal()) {
            LOG.debug("ColorEffect is none.");
        } else {
            LOG.debug("ColorEffect is "
                            + getTone() + " " + getSaturation() + " " + getContrast()
            );
            Bitmap srcBitmap = source.getBitmap();
            long t1 = SystemClock.elapsedRealtime();

            Bitmap dstBitmap;
            // Allocation happens once; later passes overwrite the same bitmap in place.
            if (resultSafeBitmap == null) {
                dstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), srcBitmap.getConfig());
                resultSafeBitmap = new SafeBitmap(dstBitmap, "color_effect_result");
            } else {
                dstBitmap = resultSafeBitmap.getBitmap();
            }
            long t2 = SystemClock.elapsedRealtime();
            // Arguments are passed in the order brightness, contrast, saturation, tone.
            ColorFilterGenerator.adjustBitmapColor(srcBitmap, dstBitmap, getBrightness(), getContrast(), getSaturation(), getTone());
            result = resultSafeBitmap;
            long t3 = SystemClock.elapsedRealtime();
            LOG.debug("ColorEffect resultSafeBitmap=" + resultSafeBitmap + ", time=" + (t3-t1) + ", " + (t3-t2));
        }
        return result;
    }

    // 참조 카운트를 관리하며 원본 비트맵을 교체한다.
    public void setSourceBitmap(SafeBitmap sourceSafeBitmap) {
        LOG.debug("ColorEffect setSourceBitmap " + sourceSafeBitmap + ", " + this.sourceSafeBitmap);
        // The new bitmap is retained before the old one is released, so passing the same bitmap
        // again never drops its count in between; null clears the field after releasing the old
        // one.
        if (sourceSafeBitmap != null) {
            sourceSafeBitmap.increase();
        }
        if (this.sourceSafeBitmap != null) {
            this.sourceSafeBitmap.release();
        }
        this.sourceSafeBitmap = sourceSafeBitmap;
    }

    public void changeBitmapSync(SafeBitmap safeBitmap) {
        // sourceSafeBitmap은 작업 이전 사본을 가지는데 사용된다.
        setSourceBitmap(safeBitmap);
        // Filters the argument directly, which is the same object just stored as the source.
        doColorEffectAndPassToNextFilter(safeBitmap);
    }

    public void applyFilter(Canvas canvas, Bitmap resizedSourceBitmap) {
        // When all bars are at 30 nothing is drawn on the canvas.
        if (!isOriginal()) {
            ColorFilterGenerator.adjustBitmapColor(resizedSourceBitmap, canvas, getBrightness(), getContrast(), getSaturation(), getTone());
        }
    }

    // 기본 값 0
    private int getTone() {
        // Offset from center; progress 18 gives -12, progress 30 gives 0.
        return seekBars[ColorEffectType.TONE.ordinal()].getProgress() - DEFAULT_PROGRESS;
    }

    // 기본 값 0
    private int getContrast() {
        return seekBars[ColorEffectType.CONTRAST.ordinal()].getProgress() - DEFAULT_PROGRESS;
    }

    // 기본 값 0
    private int getSaturation() {
        return seekBars[ColorEffectType.SATURATION.ordinal()].getProgress() - DEFAULT_PROGRESS;
    }

    // 기본 값 0
    private int getBrightness() {
        return seekBars[ColorEffectType.BRIGHTNESS.ordinal()].getProgress() - DEFAULT_PROGRESS;
    }

    public boolean isOriginal() {
        // Any single bar off center makes the result false.
        for(SeekBar seekBar : seekBars) {
            if (seekBar.getProgress() != DEFAULT_PROGRESS) {
                return false;
            }
        }
        return true;
    }

    public void reset() {
        PopupSeekBar[] colorEffectLevelSeekBars = seekBars;

        // setProgress called from code reports fromUser as false, so the listener queues nothing;
        // the explicit reserveFilter below is what re-runs the filter on the stored source.
        for(PopupSeekBar colorEffectLevelSeekBar : colorEffectLevelSeekBars) {
            colorEffectLevelSeekBar.setProgress(DEFAULT_PROGRESS);
        }
        // 필터를 건드리지 않고 세바만 리셋하면 리셋 버튼 누른 후 처음 이미지 돌아오지 않는다.
        filterHandler.reserveFilter(new ColorEffectFilterRunnable());
    }

    // 저장된 상태와 비교
    public boolean isDecoChanged() {
        // Compares offsets, not raw progress, so the saved fields must hold offsets as saveState
        // stores them.
        return getTone() != savedTone || getSaturation() != savedSaturation || getContrast() != savedContrast
                || getBrightness() != savedBrightness;
    }

    public void saveState() {
        savedTone = getTone();
        savedSaturation = getSaturation();
        savedContrast = getContrast();
        savedBrightness = getBrightness();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(BUNDLE_KEY_SAVED_COLOR_TONE, savedTone);
        outState.putInt(BUNDLE_KEY_SAVED_COLOR_SATURATION, savedSaturation);
        outState.putInt(BUNDLE_KEY_SAVED_COLOR_CONTRAST, savedContrast);
        outState.putInt(BUNDLE_KEY_SAVED_COLOR_BRIGHTNESS, savedBrightness);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Bundle.getInt yields 0 for a missing key, which here means the neutral offset.
        savedTone = savedInstanceState.getInt(BUNDLE_KEY_SAVED_COLOR_TONE);
        savedSaturation = savedInstanceState.getInt(BUNDLE_KEY_SAVED_COLOR_SATURATION);
        savedContrast = savedInstanceState.getInt(BUNDLE_KEY_SAVED_COLOR_CONTRAST);
        savedBrightness = savedInstanceState.getInt(BUNDLE_KEY_SAVED_COLOR_BRIGHTNESS);
    }

    public void onActivated() {
        // The reset button is shown only while this panel is active and hidden again by
        // onDeactivated.
        resetButton.setVisibility(View.VISIBLE);
    }

    public void onDeactivated() {
        resetButton.setVisibility(View.GONE);
    }

    private void sendNStat(String clickItemCode) {
        // Every event uses the BEAUTY_COLOR area code; only the click item code varies, either
        // "resetbutton" or the effect's own code.
        DecoNStatHelper.sendEvent(true, DecoType.BEAUTY_COLOR.nStatAreaCode,
                clickItemCode);
    }

    private class ColorEffectLevelSeekBarChangeListener extends TolerantOnPopupSeekBarChangeListener {


        public ColorEffectLevelSeekBarChangeListener() {
            super(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags queue a filter pass; programmatic changes such as reset's
                    // setProgress are skipped here.
                    if (fromUser == true) {
                        filterHandler.reserveFilter(new ColorEffectFilterRunnable());
                    }
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The tag was set in initColorEffectType, so the released bar's own code is
                    // sent as the click item.
                    ColorEffectType colorEffectType = (ColorEffectType) seekBar.getTag();
                    sendNStat(colorEffectType.nStatAreaCode);
                }
            });
        }

        @Override
        public View onCreateView(Context context) {
            // Inflated without a parent; onUpdateView casts the returned view to TextView, so the
            // layout root must be a TextView.
            return LayoutInflater.from(context).inflate(R.layout.common_seekbar_popup, null);
        }

        @Override
        public void onUpdateView(View v, SeekBar seekBar) {

            ColorEffectType colorEffectType = (ColorEffectType) seekBar.getTag();

            TextView popup = (TextView) v;
            int progressedValue = seekBar.getProgress();
            // Example for TONE: progress 20 gives -10; its negative and positive labels differ, so
            // the sign is dropped and the popup shows the R.string.beauty_tone_cool text then
            // "10%". For SATURATION the three labels are the same, so progress 20 keeps the sign
            // and shows "-10%".
            int valueToShow = progressedValue - DEFAULT_PROGRESS;
            int strId;
            if (valueToShow > 0) {
                strId = colorEffectType.stringIdPositive;
            } else if (valueToShow < 0) {
                if (colorEffectType.stringIdPositive != colorEffectType.stringIdNegative) {
                    valueToShow = -valueToShow;
                }
                strId = colorEffectType.stringIdNegative;
            } else {
                strId = colorEffectType.stringIdZero;
            }
            // A string id of 0 occurs only for TONE at center, showing just "0%" with no label.
            if (strId == 0) {
                popup.setText(valueToShow + "%");
            } else {
                popup.setText(v.getResources().getString(strId) + " " + valueToShow + "%");
            }
        }
    }

    public enum ColorEffectType {
        /**
         * Arguments after the area code are negative, zero and positive labels: below center uses
         * beauty_tone_cool, center has no label (0), above center uses beauty_tone_warm.
         */
        TONE(R.id.beauty_color_hue_seekbar, "toneslider", R.string.beauty_tone_cool, 0, R.string.beauty_tone_warm),
        SATURATION(R.id.beauty_color_saturation_seekbar, "saturationslider", R.string.saturation),
        CONTRAST(R.id.beauty_color_contrast_seekbar, "contrastslider", R.string.contrast),
        BRIGHTNESS(R.id.beauty_color_brightness_seekbar, "brightnessslider", R.string.brightness);

        private final int seekBarId;
        private final String nStatAreaCode;
        private final int stringIdPositive;
        private final int stringIdZero;
        private final int stringIdNegative;

        /**
         * One label serves all three cases, which keeps negative offsets signed in the popup.
         */
        ColorEffectType(int seekBarId, String nStatAreaCode, int stringId) {
            this(seekBarId, nStatAreaCode, stringId, stringId, stringId);
        }

        ColorEffectType(int seekBarId, String nStatAreaCode, int stringIdNegative, int stringIdZero, int stringIdPositive) {
            this.nStatAreaCode = nStatAreaCode;
            this.seekBarId = seekBarId;
            this.stringIdNegative = stringIdNegative;
            this.stringIdZero = stringIdZero;
            this.stringIdPositive = stringIdPositive;
        }
    }
}
