/*
 * Catalog of filters. Each entry holds an id for the filter library, a display-name string
 * resource, a statistics name, a default opacity, a version code, the library that runs it, and
 * optional bounds for a random variant. The constructors chain from five to nine arguments,
 * filling in DEFAULT_FILTER, a non-random flag and zero bounds as defaults. Because no entry calls
 * the nine-argument form directly, maxRandomForGeneration always equals maxRandom.
 * FilterTypeHolder reads these bounds to choose the variant number for random entries.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import com.nhn.android.common.image.filter.CosmeticFilter;

import jp.quatenex.pick.android.camera.common.model.attribute.VersionAwareType;
import jp.quatenex.pick.camera.R;

public enum FilterType implements VersionAwareType {
	/**
	 * ORIGINAL uses -1 as its id, and FilterTypeHolder.isOriginal tests for this entry.
	 */
	ORIGINAL(-1, R.string.filter_original, "original", FilterOpacity.PERCENT_100, 1), //
	CLEAR(12, R.string.filter_clear, "clear", FilterOpacity.PERCENT_100, 1), //
	/**
	 * BABY is the only entry run by COSMETIC_FILTER, and its id is that library's constant.
	 */
	BABY(CosmeticFilter.COFILTER_BABYSKIN, R.string.filter_baby, "baby", FilterOpacity.PERCENT_100, 30, FilterLibType.COSMETIC_FILTER), //
	BEAUTY(13, R.string.filter_beauty, "beauty", FilterOpacity.PERCENT_100, 1), //
	SUNRISE(60, R.string.filter_sunrise, "sunrise", FilterOpacity.PERCENT_100, 33), //
	SUNSET(61, R.string.filter_sunset, "sunset", FilterOpacity.PERCENT_100, 33), //
	
	WHITE_CAT(72, R.string.filter_white_cat, "whitecat", FilterOpacity.PERCENT_80, 42), //
	BLACK_CAT(64, R.string.filter_black_cat, "blackcat", FilterOpacity.PERCENT_80, 42), //

	EVERGREEN(70, R.string.filter_evergreen, "evergreen", FilterOpacity.PERCENT_80, 42), //
	CALM(14, R.string.filter_calm, "calm", FilterOpacity.PERCENT_100, 1), //
	VINTAGE(15, R.string.filter_vintage, "vintage", FilterOpacity.PERCENT_80, 1), //
	ANTIQUE(16, R.string.filter_antique, "antique", FilterOpacity.PERCENT_100, 1), //
	
	EMERALD(65, R.string.filter_emerald, "emerald", FilterOpacity.PERCENT_80, 46), //
	LATTE(71, R.string.filter_latte, "latte", FilterOpacity.PERCENT_80, 42), //

	TOY(19, R.string.filter_toy, "toy", FilterOpacity.PERCENT_80, 1), //
	TENDER(20, R.string.filter_tender, "tender", FilterOpacity.PERCENT_100, 1), //
	ROMANCE(21, R.string.filter_romance, "romance", FilterOpacity.PERCENT_80, 1), //
	MEMORY(22, R.string.filter_memory, "memory", FilterOpacity.PERCENT_100, 1), //
	WARM(17, R.string.filter_warm, "warm", FilterOpacity.PERCENT_80, 1), //
	COOL(44, R.string.filter_cool, "cool", FilterOpacity.PERCENT_80, 1), //
	SEPIA(45, R.string.filter_Sepia, "sepia", FilterOpacity.PERCENT_100, 1), //
	BW(18, R.string.filter_bw, "bandw", FilterOpacity.PERCENT_100, 1), //
	/**
	 * PARTY through PAPER are the random entries, with variant bounds from 6 to 27. They name
	 * DEFAULT_FILTER explicitly because the random flag is only reachable through the longer
	 * constructors.
	 */
	PARTY(25, R.string.filter_party, "party", FilterOpacity.PERCENT_100, 1, FilterLibType.DEFAULT_FILTER, true, 24), //
	LOVELY(26, R.string.filter_lovely, "lovely", FilterOpacity.PERCENT_100, 1, FilterLibType.DEFAULT_FILTER, true, 6), //
	FLOWER(47, R.string.filter_flower, "flower", FilterOpacity.PERCENT_100, 1, FilterLibType.DEFAULT_FILTER, true, 24), //
	BEAM(49, R.string.filter_beam, "beam", FilterOpacity.PERCENT_100, 1, FilterLibType.DEFAULT_FILTER, true, 27), //
	SNOW(58, R.string.filter_snow, "snow", FilterOpacity.PERCENT_100, 1, FilterLibType.DEFAULT_FILTER, true, 8), //	
	GRUNGE(23, R.string.filter_grunge, "grunge", FilterOpacity.PERCENT_80, 1, FilterLibType.DEFAULT_FILTER, true, 16), //
	PAPER(42, R.string.filter_paper, "paper", FilterOpacity.PERCENT_80, 1, FilterLibType.DEFAULT_FILTER, true, 24), //
	NEGATIVE(40, R.string.filter_negative, "negative", FilterOpacity.PERCENT_100, 1), //
	/**
	 * FilterParamBuilder matches this entry's id to give it fixed parameters.
	 */
	CHARCOAL(31, R.string.filter_charcoal, "charcoal", FilterOpacity.PERCENT_100, 1), //
	;

	final int typeId;
	final int filterNameResId;
	final String nStatName;
	/**
	 * Stores the raw 0-255 alpha value taken from the FilterOpacity preset.
	 */
	final int defaultOpacity;
	/**
	 * Default minus 51; for example, 255 gives 204 and 204 gives 153.
	 */
	final int beautyDefaultOpacity;
	final int versionCode;
	final FilterLibType filterLibType;
	final boolean isRandom;
	/**
	 * Upper bound applied to a drawn variant by getRandomFromGeneratedRandom.
	 */
	final int maxRandom;
	/**
	 * Exclusive bound passed to Random.nextInt in FilterTypeHolder.updateRandomParam, before 1 is
	 * added.
	 */
	final int maxRandomForGeneration;

	FilterType(int typeId, int resId, String nStatName, FilterOpacity defaultOpacity, int versionCode) {
		this(typeId, resId, nStatName, defaultOpacity, versionCode, FilterLibType.DEFAULT_FILTER);
	}

	FilterType(int typeId, int resId, String nStatName, FilterOpacity defaultOpacity, int versionCode, FilterLibType filterLibType) {
		this(typeId, resId, nStatName, defaultOpacity, versionCode, filterLibType, false);
	}

	FilterType(int typeId, int resId, String nStatName, FilterOpacity defaultOpacity, int versionCode, FilterLibType filterLibType, boolean isRandom) {
		this(typeId, resId, nStatName, defaultOpacity, versionCode, filterLibType, isRandom, 0);
	}

	FilterType(int typeId, int resId, String nStatName, FilterOpacity defaultOpacity, int versionCode, FilterLibType filterLibType, boolean isRandom, int maxRandom) {
		// Passes maxRandom twice, so the generation range and the cap are the same.
		this(typeId, resId, nStatName, defaultOpacity, versionCode, filterLibType, isRandom, maxRandom, maxRandom);
	}

	FilterType(int typeId, int resId, String nStatName, FilterOpacity defaultOpacity, int versionCode, FilterLibType filterLibType, boolean isRandom, int maxRandom,
			int maxRandomForGeneration) {
		this.typeId = typeId;
		this.filterNameResId = resId;
		this.nStatName = nStatName;
		this.defaultOpacity = defaultOpacity.getValue();
		this.beautyDefaultOpacity = defaultOpacity.getValue() - FilterOpacity.PERCENT_20.getValue();
		this.versionCode = versionCode;
		this.filterLibType = filterLibType;
		this.isRandom = isRandom;
		this.maxRandom = maxRandom;
		this.maxRandomForGeneration = maxRandomForGeneration;
	}

	/**
	 * Clamps a drawn value to maxRandom. For example, with maxRandom 24, a draw of 30 becomes 24
	 * and a draw of 5 stays 5. Because both bounds are equal for every entry, draws from 1 to
	 * maxRandomForGeneration never exceed the cap.
	 */
	public int getRandomFromGeneratedRandom(int generatedRandom) {
		return generatedRandom > maxRandom ? maxRandom : generatedRandom;
	}

	@Override
	public int getTypeId() {
		return typeId;
	}

	public int getDefaultOpacity() {
		return defaultOpacity;
	}

	public int getDefaultBeautyOpacity() {
		return beautyDefaultOpacity;
	}

	public int getFilterNameResourceId() {
		return filterNameResId;
	}

	public boolean isRandom() {
		return isRandom;
	}

	/**
	 * Directional behaviour is tied to the random flag, so this returns the same value as
	 * isRandom.
	 */
	public boolean hasDirection() {
		return isRandom;
	}

	public String getNStatName() {
		return nStatName;
	}

	@Override
	public int getVersionCode() {
		return versionCode;
	}
}
