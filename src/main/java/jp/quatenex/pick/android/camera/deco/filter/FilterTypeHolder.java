/*
 * Mutable, serializable record of one FilterType's adjustments: brightness, contrast, saturation,
 * automatic level and white-balance flags, opacity, and the current random variant. The first two
 * constructors start opacity at the type's default. The copy constructor duplicates every field,
 * and equals compares every field.
 */
package jp.quatenex.pick.android.camera.deco.filter;

import java.io.Serializable;
import java.util.Random;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.pick.android.common.model.BaseModel;

/**
 * 한 FilterType 에 대한 변경사항(BCS, Opacity, Direction, AutoFilterFlag 등)을 유지한다.<br />
 */
public class FilterTypeHolder extends BaseModel implements Serializable {
	private static final long serialVersionUID = -2740555241856124392L;

	public final FilterType filterType;

	public int brightness;
	public int contrast;
	public int saturation;

	public boolean autoLevel;
	public boolean autoWB;

	public int opacity = 255;

	/**
	 * Zero means no variant has been chosen. Non-random types keep 0 unless it is set explicitly.
	 */
	volatile int curRandomParam = 0;

	public FilterTypeHolder(FilterType filterType) {
		this.filterType = filterType;
		this.opacity = filterType.defaultOpacity;
		// Draws an initial variant, which only happens for random types.
		updateRandomParam();
	}

	public FilterTypeHolder(FilterType filterType, int randomParam) {
		this.filterType = filterType;
		this.opacity = filterType.defaultOpacity;
		// Restores a known variant without drawing a new one.
		this.curRandomParam = randomParam;
	}

	public FilterTypeHolder(FilterTypeHolder holder) {
		this.brightness = holder.brightness;
		this.contrast = holder.contrast;
		this.saturation = holder.saturation;
		this.autoLevel = holder.autoLevel;
		this.autoWB = holder.autoWB;
		this.opacity = holder.opacity;
		this.filterType = holder.filterType;
		this.curRandomParam = holder.curRandomParam;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof FilterTypeHolder == false) {
			return false;
		}
		FilterTypeHolder other = (FilterTypeHolder) o;
		return filterType == other.filterType //
				&& brightness == other.brightness //
				&& contrast == other.contrast //
				&& saturation == other.saturation //
				&& autoLevel == other.autoLevel //
				&& autoWB == other.autoWB //
				&& opacity == other.opacity //
				&& curRandomParam == other.curRandomParam //
		;
	}

	public void setBCS(int brightness, int contrast, int saturation) {
		this.brightness = brightness;
		this.contrast = contrast;
		this.saturation = saturation;
	}

	public void setAutoLevelAndAutoWB(boolean autoLevel, boolean autoWB) {
		this.autoLevel = autoLevel;
		this.autoWB = autoWB;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	/**
	 * Clears only the adjustments; opacity and the random variant are left unchanged.
	 */
	public void reset() {
		saturation = contrast = brightness = 0;
		autoWB = autoLevel = false;
	}

	public boolean isOriginal() {
		return filterType.equals(FilterType.ORIGINAL);
	}

	boolean isAutoChanged() {
		return autoLevel || autoWB;
	}

	boolean isBCSChanged() {
		return brightness != 0 || contrast != 0 || saturation != 0;
	}

	boolean isRandom() {
		return filterType.isRandom();
	}

	boolean hasDirection() {
		return filterType.hasDirection();
	}

	void updateRandomParam() {
		if (isRandom()) {
			// At least two choices are required, because with one choice the loop below could
			// never find a value that differs from a current 1.
			AssertException.assertTrue(filterType.maxRandomForGeneration > 1);
			Random r = new Random();
			int newRandomParam = 0;
			do {
				// Draws from 1 to maxRandomForGeneration, clamps the result, and retries until it
				// differs from the current variant. For example, with bound 8 and current variant
				// 3, a draw of 3 is thrown away and drawn again.
				newRandomParam = filterType.getRandomFromGeneratedRandom(r.nextInt(filterType.maxRandomForGeneration) + 1);
			} while (newRandomParam == curRandomParam);
			curRandomParam = newRandomParam;
		}
	}

	public int getCurRandomParam() {
		return curRandomParam;
	}

	public void setCurRandomParam(int curRandomParam) {
		this.curRandomParam = curRandomParam;
	}

	/**
	 * Unlike equals, this ignores opacity and the variant; it is true exactly when isBCSChanged or
	 * isAutoChanged would be.
	 */
	public boolean changed() {
		return brightness != 0 || contrast != 0 || saturation != 0 || autoLevel || autoWB;
	}
}
