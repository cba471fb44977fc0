/*
 * Recolors a single ARGB color for a brush from four slider values: brightness scales the RGB
 * channels, then hue and saturation are adjusted in an HSL-style model, and brush_t becomes the
 * alpha. The brightness step always runs. The hue and saturation step runs only when either value
 * is nonzero and the scaled color is neither black nor gray. The result is clamped back into
 * 0..255 per channel before packing.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.graphics.Color;

public class BrushBHSTHelper {
	
	/**
	 * Limits v to [min, max] and returns it unchanged when already inside; both brightness and
	 * every channel go through this.
	 */
	private static float clamp(final float v, final int min, final int max) {
		float f = v;
		if (v > max) {
			f = max;
		} else if (v < min) {
			f = min;
		}
		return f;
	}
	
	public static int getBHSTColor(int color, int brush_b, int brush_h, int brush_s, int brush_t) {
        float brightness = brush_b;
        brightness = clamp(brightness, -100, 100);
        float hue = ((float) (brush_h % 200)) / 200.0f;
        float saturation = brush_s / 100.0f;
        
        // Positive brightness divides by 100 and negative by 150, so +100 gives value 2.0 while
        // -100 gives 1 - 100/150, about 0.33. For example, red 100 at brush_b 50 becomes 150.
        int temp = 150;
        if (brightness > 0) {
        	temp = 100;
        }
        float value = 1.0f + (Math.min(100.0f, Math.max(-100.0f, brightness)) / temp);
        float fValue = 1.0f;
        // Negative saturation scales linearly down to 0 (gray) at -100, while positive saturation
        // scales up to 3x at +100.
        if (saturation < 0) {
        	fValue = 1.0f + saturation;
        } else {
        	fValue = 1.0f + (2.0f * saturation);
        }

        float colorHue = hue * 6.0f;

        float red = Color.red(color);
        float green = Color.green(color);
        float blue = Color.blue(color);

        red = clamp((red * value), 0, 255);
        green = clamp((green * value), 0, 255);
        blue = clamp((blue * value), 0, 255);

        if (hue != 0 || saturation != 0) {
            float max = red;
            if (green > max) {
                max = green;
            }
            if (blue > max) {
                max = blue;
            }

            float min = red;
            if (green < min) {
                min = green;
            }
            if (blue < min) {
                min = blue;
            }

            float n = max - min;
            // v is HSL lightness in 0..1, since max + min is at most 510. Black (v 0) and gray (n
            // 0) skip the recolor because they have no hue.
            float v = (max + min) / 510.0f;
            if (v > 0.0f && n > 0.0f) {
                float q;
                // q is the upper channel level for lightness v and the scaled saturation s, which
                // is capped at 1.
                if (v <= 0.5) {
                    float s = (n / (max + min)) * fValue;
                    if (s > 1.0f)
                        s = 1.0f;
                    q = v * (1.0f + s);
                } else {
                    float s = (n / (510 - max - min)) * fValue;
                    if (s > 1.0f)
                        s = 1.0f;
                    q = v + s - v * s;
                }

                // m is the lower channel level, equal to 2v - q.
                float m = v + v - q;
                float g;
                // g is the current hue in sextants (0..6), picked by which channel is largest and
                // smallest, plus the hue shift colorHue.
                if (red == max) {
                    if (green == min)
                        g = 5.0f + (max - blue) / n + colorHue;
                    else
                        g = 1.0f - (max - green) / n + colorHue;
                } else if (green == max) {
                    if (blue == min)
                        g = 1.0f + (max - red) / n + colorHue;
                    else
                        g = 3.0f - (max - blue) / n + colorHue;
                } else if (red == min) {
                    g = 3.0f + (max - green) / n + colorHue;
                } else {
                    g = 5.0f - (max - red) / n + colorHue;
                }

                // colorHue lies in (-6, 6) and the base hue in [0, 6], so a single wrap brings g
                // into [0, 6).
                if (g < 0.0f)
                    g = g + 6.0f;
                if (g >= 6.0f)
                    g = g - 6.0f;

                // h is the sextant index 0..5, and g - h is the fraction used to interpolate the
                // one channel that is between m and q.
                int h = (int) g >> 0;
                if (h == 0) {
                    red = 255.0f * q;
                    green = 255.0f * (m + (q - m) * (g - h));
                    blue = 255.0f * m;
                } else if (h == 1) {
                    red = 255.0f * (q - (q - m) * (g - h));
                    green = 255.0f * q;
                    blue = 255.0f * m;
                } else if (h == 2) {
                    red = 255.0f * m;
                    green = 255.0f * q;
                    blue = 255.0f * (m + (q - m) * (g - h));
                } else if (h == 3) {
                    red = 255.0f * m;
                    green = 255.0f * (q - (q - m) * (g - h));
                    blue = 255.0f * q;
                } else if (h == 4) {
                    red = 255.0f * (m + (q - m) * (g - h));
                    green = 255.0f * m;
                    blue = 255.0f * q;
                } else if (h == 5) {
                    red = 255.0f * q;
                    green = 255.0f * m;
                    blue = 255.0f * (q - (q - m) * (g - h));
                }
            }
        }

        red = clamp(red, 0, 255);
        green = clamp(green, 0, 255);
        blue = clamp(blue, 0, 255);

        // brush_t is passed as alpha unchanged, and the float channels are truncated toward zero.
        return Color.argb(brush_t, (int) red, (int) green, (int) blue);
    }

}
