/*
 * Holds a public static array of font file names with the .ttf extension, read directly through
 * the class with no instance needed.
 */
package jp.quatenex.pick.android.camera.deco.util;

public class FontFilter {
    public static final String[] FONT_FILTER_LIST = {
        "Clockopia.ttf",
        "DroidSansFallback.ttf",
        "DroidSansMono_EBook.ttf",
        "DroidSans_Subset.ttf",
        "AndroidClock.ttf",
        "AndroidClock_Highlight.ttf",
        "AndroidClock_Solid.ttf",
        "AndroidClock.ttf",
        "LGE_Dialfont.ttf",
        "LGE_Dialfontlight.ttf",
        };
}
