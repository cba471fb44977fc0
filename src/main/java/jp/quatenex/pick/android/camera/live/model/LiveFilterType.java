/*
 * Enumerates live camera filters, pairing each with a filter library id, a name string resource, a
 * stats name and a thumbnail drawable. Constants built with a true random flag carry a random
 * parameter that updateRandomParam rerolls within 1..maxRandom. Every constant reports a version
 * code through VersionAwareType, which is 1 unless given explicitly. Each constant is one shared
 * instance, so its curRandomParam is shared by every user of that filter.
 */
package jp.quatenex.pick.android.camera.live.model;

import static com.nhn.android.common.image.filter.LiveFilterLib.*;

import java.util.Random;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.camera.common.model.attribute.VersionAwareType;
import jp.quatenex.pick.camera.R;

public enum LiveFilterType implements VersionAwareType {
    ORIGINAL(FILTER_ORIGINAL, R.string.filter_original, "original", R.drawable.camera_lf_thumb_original),
    CLEAR(FILTER_CLEAR, R.string.filter_clear, "clear", R.drawable.camera_lf_thumb_clear),
    BEAUTY(FILTER_PHOTOGENIC, R.string.filter_beauty, "beauty", R.drawable.camera_lf_thumb_beauty),
    SUNRISE(FILTER_AMARO, R.string.filter_sunrise, "sunrise", R.drawable.camera_lf_thumb_sunrise),
    SUNSET(FILTER_RISE, R.string.filter_sunset, "sunset", R.drawable.camera_lf_thumb_sunset),
    /**
     * The trailing number selects the five-argument constructor, so it sets the version code, not
     * maxRandom.
     */
    WHITE_CAT(FILTER_WHITE, R.string.filter_white_cat, "whitecat", R.drawable.camera_lf_thumb_whitecat, 42),
    BLACK_CAT(FILTER_BLACKCAT, R.string.filter_black_cat, "blackcat", R.drawable.camera_lf_thumb_blackcat, 42),
    EVERGREEN(FILTER_EVERGREEN, R.string.filter_evergreen, "evergreen", R.drawable.camera_lf_thumb_evergreen, 42),
    CALM(FILTER_CALM, R.string.filter_calm, "calm", R.drawable.camera_lf_thumb_calm),
    VINTAGE(FILTER_BLUEVINTAGE, R.string.filter_vintage, "vintage", R.drawable.camera_lf_thumb_vintage),
    ANTIQUE(FILTER_BRANNAN, R.string.filter_antique, "antique", R.drawable.camera_lf_thumb_antique),
    EMERALD(FILTER_EMERALD, R.string.filter_emerald, "emerald", R.drawable.camera_lf_thumb_emerald, 46),
    LATTE(FILTER_LATTE, R.string.filter_latte, "latte", R.drawable.camera_lf_thumb_latte, 42),
    TOY(FILTER_TOY, R.string.filter_toy, "toy", R.drawable.camera_lf_thumb_toy),
    TENDER(FILTER_TENDER, R.string.filter_tender, "tender", R.drawable.camera_lf_thumb_tender),
    ROMANCE(FILTER_NERVOUS, R.string.filter_romance, "romance", R.drawable.camera_lf_thumb_romance),
    MEMORY(FILTER_TONEDOWN, R.string.filter_memory, "memory", R.drawable.camera_lf_thumb_tonedown),
    WARM(FILTER_WARM, R.string.filter_warm, "warm", R.drawable.camera_lf_thumb_warm),
    COOL(FILTER_COOL, R.string.filter_cool, "cool", R.drawable.camera_lf_thumb_cool),
    SEPIA(FILTER_SEPIA, R.string.filter_Sepia, "sepia", R.drawable.camera_lf_thumb_sepia),
    B_W(FILTER_MONO, R.string.filter_bw, "bandw", R.drawable.camera_lf_thumb_bw),
    /**
     * Constants with true pass isRandom and maxRandom; for example, LOVELY can only draw random
     * parameters 1 to 6.
     */
    PARTY(FILTER_BOKEH1, R.string.filter_party, "party", R.drawable.camera_lf_thumb_party, true, 24),
    LOVELY(FILTER_BOKEH2, R.string.filter_lovely, "lovely", R.drawable.camera_lf_thumb_lovely, true, 6),
    FLOWER(FILTER_FLOWER, R.string.filter_flower, "flower", R.drawable.camera_lf_thumb_flower, true, 24),
    BEAM(FILTER_LINEBOKEH, R.string.filter_beam, "beam", R.drawable.camera_lf_thumb_line, true, 25),
    SNOW(FILTER_SNOW, R.string.filter_snow, "snow", R.drawable.camera_lf_thumb_snow, true, 8),
    GRUNGE(FILTER_GRUNGE, R.string.filter_grunge, "grunge", R.drawable.camera_lf_thumb_grunge, true, 16),
    PAPER(FILTER_PAPER, R.string.filter_paper, "paper", R.drawable.camera_lf_thumb_paper, true, 24),
    CARTOON(FILTER_CARTOON1, R.string.filter_cartoon, "cartoon", R.drawable.camera_lf_thumb_cartoon),
    NEGATIVE(FILTER_NEGATIVE, R.string.filter_negative, "negative", R.drawable.camera_lf_thumb_negative),
    OUTLINE(FILTER_SKETCH2, R.string.filter_outline, "outline", R.drawable.camera_lf_thumb_outline);

    final int typeId;

    public final int filterNameResId;

    final String nStatName;

    final int drawableResId;

    /**
     * True only for constants built with a random-enabled constructor; it also drives
     * hasDirection.
     */
    final boolean isRandom;

    /**
     * Returned by getVersionCode; 1 unless the constant passes its own value.
     */
    final int versionCode;

    /**
     * Inclusive upper bound of the random parameter; 0 for constants that are not random.
     */
    final int maxRandom;

    /**
     * Volatile, so a value written on one thread is seen by others. It is 0 until a value is drawn
     * or set, and setCurRandomParam stores any value without a range check.
     */
    volatile int curRandomParam = 0;

    /**
     * Non-random filter with maxRandom 0 and version code 1.
     */
    LiveFilterType(int typeId, int filterNameResId, String nStatName, int drawableResId) {
        this(typeId, filterNameResId, nStatName, drawableResId, false, 0);
    }

    /**
     * Chains to the full constructor with version code 1.
     */
    LiveFilterType(int typeId, int filterNameResId, String nStatName, int drawableResId, boolean isRandom, int maxRandom) {
        this(typeId, filterNameResId, nStatName, drawableResId, isRandom, maxRandom, 1);
    }

    LiveFilterType(int typeId, int filterNameResId, String nStatName, int drawableResId, boolean isRandom, int maxRandom, int versionCode) {
        this.typeId = typeId;
        this.filterNameResId = filterNameResId;
        this.nStatName = nStatName;
        this.drawableResId = drawableResId;
        this.isRandom = isRandom;
        this.maxRandom = maxRandom;
        this.versionCode = versionCode;
    }

    /**
     * Non-random filter with an explicit version code.
     */
    LiveFilterType(int typeId, int filterNameResId, String nStatName, int drawableResId, int versionCode) {
        this(typeId, filterNameResId, nStatName, drawableResId, false, 0, versionCode);
    }

    public int getTypeId() {
        return typeId;
    }

    public int getFilterNameResourceId() {
        return filterNameResId;
    }

    public boolean isRandom() {
        return isRandom;
    }

    /**
     * Returns the same value as isRandom, so every random filter reports a direction.
     */
    public boolean hasDirection() {
        return isRandom;
    }

    public String getNStatName() {
        return nStatName;
    }

    public int getDrawable() {
        return drawableResId;
    }

    public void setCurRandomParam(int curRandomParam) {
        this.curRandomParam = curRandomParam;
    }

    public int getCurRandomParam() {
        return curRandomParam;
    }

    /**
     * Does nothing for non-random filters. The draw nextInt(maxRandom) + 1 yields values in
     * 1..maxRandom, never 0, and repeats until the value differs from the current one. For
     * example, with maxRandom 6 and current value 3, it ends on one of 1, 2, 4, 5 or 6. The assert
     * requires maxRandom above 1, because with maxRandom 1 and current value 1 the loop could
     * never end.
     */
    public void updateRandomParam() {
        if (isRandom()) {
            AssertException.assertTrue(maxRandom > 1);
            Random random = new Random();
            int newRandomParam = 0;
            // The zero test only forces the first pass, since the candidate starts at 0.
            while (newRandomParam == 0 || newRandomParam == curRandomParam) {
                newRandomParam = random.nextInt(maxRandom) + 1;                
            }
            curRandomParam = newRandomParam;
        }
    }

    @Override
    public int getVersionCode() {
        return versionCode;
    }
}
