/*
 * Holds the fixed catalogues of skins the app offers, built once when the class loads: cover skins
 * with title, balloon, tab and bottom-bar drawables and tab text colors, plus home background and
 * border entries. Callers store a skin as a two-digit 1-based string, getTypeToIndex turns that
 * string into a list position, and the typed getters look the entry up, falling back to a default
 * entry when the position is out of range. The value -1 marks a user-picked image for the
 * background and the plain white border, and each lookup treats it differently. getAlphaColor then
 * applies a stored transparency string to an item's grid or list color.
 */
package jp.quatenex.pick.android.constant;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * Only static members; the three lists are shared by every caller and are filled only in the
 * static block, so list order defines what each stored type string means.
 */
public class SkinType {
    /**
     * Stored type for the first background entry: "01" maps to index 0.
     */
    public static final String PARAM_DEFAULT_HOME_SKIN_TYPE = "01";

    /**
     * Maps to index 0, which getHomeSkinBorder shifts to the second border entry, not the white
     * first one.
     */
    public static final String PARAM_DEFAULT_BORDER_SKIN_TYPE = "01";

    /**
     * getAlphaColor parses this as 1.0, which takes the fully opaque branch and yields alpha 255.
     */
    public static final String PARAM_DEFAULT_TRANSPARENCY_VALUE = "1";
    
    /**
     * Border index that getHomeSkinBorder shifts to position 0, the first border entry.
     */
    public static final int WHITE_HOME_BORDER_SKIN_TYPE = -1;
    
    /**
     * Background index meaning a user image; getHomeSkinBackground returns null for it instead of
     * a list entry.
     */
    public static final int IMAGE_HOME_SKIN_TYPE = -1;
    /**
     * The same value as stored text, "-1"; isUserBackgroundSkinType compares against it.
     */
    public static final String PARAM_IMAGE_HOME_SKIN_TYPE = String.valueOf(IMAGE_HOME_SKIN_TYPE);
    
    /**
     * Not final because initialize assigns it; nothing outside the static block assigns it.
     */
    private static ArrayList<CoverSkin> coverSkinTypes;
    private static final List<SkinItem> homeSkinBorderTypes = new ArrayList<SkinType.SkinItem>();  // 라인 형태
    private static final List<SkinItem> homeSkinBackgroundTypes = new ArrayList<SkinType.SkinItem>();
    
    
    
    static {
    	// Runs once when the class is first used, so all lists are filled before any getter can
    	// read them.
    	initialize();
    }
    
    private static void initialize() {
        
        // Each entry's position is its type minus one: the first add is type "01", the 24th is
        // type "24". Adding or reordering entries changes which skin every already stored type
        // selects.
        coverSkinTypes = new ArrayList<SkinType.CoverSkin>();
        // Arguments follow the CoverSkin constructor order; the pressed balloon, shadow color and
        // pressed more-icon are the same in all 24 entries, while the rest vary per skin.
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_01, R.drawable.title_bg, R.drawable.message_balloon01, R.drawable.message_balloon_pressed, R.drawable.mytab01_bg, R.drawable.mytab01_press, Color.parseColor("#0a101a"), Color.parseColor("#969faf"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg01, R.drawable.end_bottom_bt01, R.drawable.end_bottom_bt_press01, R.drawable.end_bottom_icon01, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_02, R.drawable.title_bg_2, R.drawable.message_balloon02, R.drawable.message_balloon_pressed, R.drawable.mytab02_bg, R.drawable.mytab02_press, Color.parseColor("#452001"), Color.parseColor("#bf9b73"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg02, R.drawable.end_bottom_bt02, R.drawable.end_bottom_bt02_press, R.drawable.end_bottom_icon02, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_03, R.drawable.title_bg_3, R.drawable.message_balloon03, R.drawable.message_balloon_pressed, R.drawable.mytab03_bg, R.drawable.mytab03_press, Color.parseColor("#4b3602"), Color.parseColor("#b5a059"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg03, R.drawable.end_bottom_bt03, R.drawable.end_bottom_bt03_press, R.drawable.end_bottom_icon03, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_04, R.drawable.title_bg_4, R.drawable.message_balloon04, R.drawable.message_balloon_pressed, R.drawable.mytab04_bg, R.drawable.mytab04_press, Color.parseColor("#324007"), Color.parseColor("#a9b56d"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg04, R.drawable.end_bottom_bt04, R.drawable.end_bottom_bt04_press, R.drawable.end_bottom_icon04, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_05, R.drawable.title_bg_5, R.drawable.message_balloon05, R.drawable.message_balloon_pressed, R.drawable.mytab05_bg, R.drawable.mytab05_press, Color.parseColor("#0e4203"), Color.parseColor("#88b67f"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg05, R.drawable.end_bottom_bt05, R.drawable.end_bottom_bt05_press, R.drawable.end_bottom_icon05, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_06, R.drawable.title_bg_6, R.drawable.message_balloon06, R.drawable.message_balloon_pressed, R.drawable.mytab06_bg, R.drawable.mytab06_press, Color.parseColor("#034132"), Color.parseColor("#82afab"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg06, R.drawable.end_bottom_bt06, R.drawable.end_bottom_bt06_press, R.drawable.end_bottom_icon06, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_07, R.drawable.title_bg_7, R.drawable.message_balloon07, R.drawable.message_balloon_pressed, R.drawable.mytab07_bg, R.drawable.mytab07_press, Color.parseColor("#022d3b"), Color.parseColor("#82a5b0"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg07, R.drawable.end_bottom_bt07, R.drawable.end_bottom_bt07_press, R.drawable.end_bottom_icon07, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_08, R.drawable.title_bg_8, R.drawable.message_balloon08, R.drawable.message_balloon_pressed, R.drawable.mytab08_bg, R.drawable.mytab08_press, Color.parseColor("#02233b"), Color.parseColor("#829db0"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg08, R.drawable.end_bottom_bt08, R.drawable.end_bottom_bt08_press, R.drawable.end_bottom_icon08, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_09, R.drawable.title_bg_9, R.drawable.message_balloon09, R.drawable.message_balloon_pressed, R.drawable.mytab09_bg, R.drawable.mytab09_press, Color.parseColor("#02073b"), Color.parseColor("#8d90b6"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg09, R.drawable.end_bottom_bt09, R.drawable.end_bottom_bt09_press, R.drawable.end_bottom_icon09, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_10, R.drawable.title_bg_10, R.drawable.message_balloon10, R.drawable.message_balloon_pressed, R.drawable.mytab10_bg, R.drawable.mytab10_press, Color.parseColor("#1a023b"), Color.parseColor("#9d8bb5"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg10, R.drawable.end_bottom_bt10, R.drawable.end_bottom_bt10_press, R.drawable.end_bottom_icon10, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_11, R.drawable.title_bg_11, R.drawable.message_balloon11, R.drawable.message_balloon_pressed, R.drawable.mytab11_bg, R.drawable.mytab11_press, Color.parseColor("#36023b"), Color.parseColor("#b28bb5"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg11, R.drawable.end_bottom_bt11, R.drawable.end_bottom_bt11_press, R.drawable.end_bottom_icon11, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_12, R.drawable.title_bg_12, R.drawable.message_balloon12, R.drawable.message_balloon_pressed, R.drawable.mytab12_bg, R.drawable.mytab12_press, Color.parseColor("#3b0236"), Color.parseColor("#b58bb2"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg12, R.drawable.end_bottom_bt12, R.drawable.end_bottom_bt12_press, R.drawable.end_bottom_icon12, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_13, R.drawable.title_bg_13, R.drawable.message_balloon13, R.drawable.message_balloon_pressed, R.drawable.mytab13_bg, R.drawable.mytab13_press, Color.parseColor("#3b0223"), Color.parseColor("#b58ba4"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg13, R.drawable.end_bottom_bt13, R.drawable.end_bottom_bt13_press, R.drawable.end_bottom_icon13, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_14, R.drawable.title_bg_14, R.drawable.message_balloon14, R.drawable.message_balloon_pressed, R.drawable.mytab14_bg, R.drawable.mytab14_press, Color.parseColor("#3d3d3d"), Color.parseColor("#acacac"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg14, R.drawable.end_bottom_bt14, R.drawable.end_bottom_bt14_press, R.drawable.end_bottom_icon14, R.drawable.end_bottom_icon_press01));
        // From here to the last entry the title background uses myskin drawables instead of
        // title_bg ones.
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_15, R.drawable.myskin15, R.drawable.message_balloon15, R.drawable.message_balloon_pressed, R.drawable.mytab15_bg, R.drawable.mytab15_press, Color.parseColor("#9f2a44"), Color.parseColor("#e85d78"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg15, R.drawable.end_bottom_bt15,R.drawable.end_bottom_bt15_press,  R.drawable.end_bottom_icon15, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_16, R.drawable.myskin16, R.drawable.message_balloon16, R.drawable.message_balloon_pressed, R.drawable.mytab16_bg, R.drawable.mytab16_press, Color.parseColor("#912f2c"), Color.parseColor("#e86865"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg16, R.drawable.end_bottom_bt16,R.drawable.end_bottom_bt16_press,  R.drawable.end_bottom_icon16, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_17, R.drawable.myskin17, R.drawable.message_balloon17, R.drawable.message_balloon_pressed, R.drawable.mytab17_bg, R.drawable.mytab17_press, Color.parseColor("#401f00"), Color.parseColor("#985526"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg17, R.drawable.end_bottom_bt17,R.drawable.end_bottom_bt17_press,  R.drawable.end_bottom_icon17, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_18, R.drawable.myskin18, R.drawable.message_balloon18, R.drawable.message_balloon_pressed, R.drawable.mytab18_bg, R.drawable.mytab18_press, Color.parseColor("#1e4600"), Color.parseColor("#659a3e"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg18, R.drawable.end_bottom_bt18,R.drawable.end_bottom_bt18_press,  R.drawable.end_bottom_icon18, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_19, R.drawable.myskin19, R.drawable.message_balloon19, R.drawable.message_balloon_pressed, R.drawable.mytab19_bg, R.drawable.mytab19_press, Color.parseColor("#003346"), Color.parseColor("#239ab2"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg19, R.drawable.end_bottom_bt19,R.drawable.end_bottom_bt19_press,  R.drawable.end_bottom_icon19, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_20, R.drawable.myskin20, R.drawable.message_balloon20, R.drawable.message_balloon_pressed, R.drawable.mytab20_bg, R.drawable.mytab20_press, Color.parseColor("#27384e"), Color.parseColor("#7992af"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg20, R.drawable.end_bottom_bt20,R.drawable.end_bottom_bt20_press,  R.drawable.end_bottom_icon20, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_21, R.drawable.myskin21, R.drawable.message_balloon21, R.drawable.message_balloon_pressed, R.drawable.mytab21_bg, R.drawable.mytab21_press, Color.parseColor("#4a2800"), Color.parseColor("#92683f"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg21, R.drawable.end_bottom_bt21,R.drawable.end_bottom_bt21_press,  R.drawable.end_bottom_icon21, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_22, R.drawable.myskin22, R.drawable.message_balloon22, R.drawable.message_balloon_pressed, R.drawable.mytab22_bg, R.drawable.mytab22_press, Color.parseColor("#162a5b"), Color.parseColor("#6c89bb"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg22, R.drawable.end_bottom_bt22,R.drawable.end_bottom_bt22_press,  R.drawable.end_bottom_icon22, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_23, R.drawable.myskin23, R.drawable.message_balloon23, R.drawable.message_balloon_pressed, R.drawable.mytab23_bg, R.drawable.mytab23_press, Color.parseColor("#412411"), Color.parseColor("#9e7945"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg23, R.drawable.end_bottom_bt23,R.drawable.end_bottom_bt23_press,  R.drawable.end_bottom_icon23, R.drawable.end_bottom_icon_press01));
        coverSkinTypes.add(new CoverSkin(R.drawable.skin_sample_24, R.drawable.myskin24, R.drawable.message_balloon24, R.drawable.message_balloon_pressed, R.drawable.mytab24_bg, R.drawable.mytab24_press, Color.parseColor("#0a101a"), Color.parseColor("#7b7b7b"), Color.parseColor("#80ffffff"), R.drawable.end_bottom_bg24, R.drawable.end_bottom_bt24,R.drawable.end_bottom_bt24_press,  R.drawable.end_bottom_icon24, R.drawable.end_bottom_icon_press01));

        // The first seven backgrounds are plain colors: both resource ids are 0, and the grid and
        // list colors differ, so getAlphaColor tints a different color depending on bBrd.
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_01, 0, Color.parseColor("#f4f5f7"), 0, Color.parseColor("#e5e8eb")));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_02, 0, Color.parseColor("#fbf7f3"), 0, Color.parseColor("#f2ede8")));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_03, 0, Color.parseColor("#fcfbf3"), 0, Color.parseColor("#f4f2e6")));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_04, 0, Color.parseColor("#f6faf6"), 0, Color.parseColor("#e8efe8")));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_05, 0, Color.parseColor("#f8fefe"), 0, Color.parseColor("#e5efef")));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_06, 0, Color.parseColor("#fbf5f9"), 0, Color.parseColor("#f6eaf2")));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_07, 0, Color.parseColor("#fcf2f2"), 0, Color.parseColor("#f8eded")));
        // The last five are patterns: the same drawable serves grid and list and both colors are
        // 0, so getAlphaColor on them yields black with the chosen alpha.
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_08, R.drawable.bg_pattern_01, 0, R.drawable.bg_pattern_01, 0));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_09, R.drawable.bg_pattern_02, 0, R.drawable.bg_pattern_02, 0));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_10, R.drawable.bg_pattern_03, 0, R.drawable.bg_pattern_03, 0));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_11, R.drawable.bg_pattern_04, 0, R.drawable.bg_pattern_04, 0));
        homeSkinBackgroundTypes.add(new SkinItem(R.drawable.skin_bg_sample_12, R.drawable.bg_pattern_05, 0, R.drawable.bg_pattern_05, 0));

        // Border entries carry one color for both grid and list. Position 0 is the white border
        // reached by index -1; type "01" reaches position 1 after the shift in getHomeSkinBorder,
        // so the 13th entry is reached by type "12".
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_01, 0, Color.parseColor("#ffffff"), 0, Color.parseColor("#ffffff")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_02, 0, Color.parseColor("#e2e5e9"), 0, Color.parseColor("#e2e5e9")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_03, 0, Color.parseColor("#efe1d6"), 0, Color.parseColor("#efe1d6")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_04, 0, Color.parseColor("#eae5d6"), 0, Color.parseColor("#eae5d6")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_05, 0, Color.parseColor("#dde5de"), 0, Color.parseColor("#dde5de")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_06, 0, Color.parseColor("#ddeeed"), 0, Color.parseColor("#ddeeed")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_07, 0, Color.parseColor("#e6dee2"), 0, Color.parseColor("#e6dee2")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_08, 0, Color.parseColor("#f4e3e3"), 0, Color.parseColor("#f4e3e3")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_09, 0, Color.parseColor("#fffbff"), 0, Color.parseColor("#fffbff")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_10, 0, Color.parseColor("#fdf2ee"), 0, Color.parseColor("#fdf2ee")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_11, 0, Color.parseColor("#fffeed"), 0, Color.parseColor("#fffeed")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_12, 0, Color.parseColor("#edfafc"), 0, Color.parseColor("#edfafc")));
        homeSkinBorderTypes.add(new SkinItem(R.drawable.skin_bg_sample_line_13, 0, Color.parseColor("#e1e9ee"), 0, Color.parseColor("#e1e9ee")));
    }
    
    // 1-based skin type -> 0-based index; -1 (user image) stays -1, non-numbers give 0
    public static int getTypeToIndex(String type) {
        // Stays 0 when the text is not a number, so such input selects the same entry as type "01"
        // in every getter.
        int typeToIndex = 0;
        
        if (true == StringUtils.isNumber(type)) {
            // Integer.valueOf accepts leading zeros and a sign: "05" gives 5, "-1" gives -1.
            typeToIndex = Integer.valueOf(type);
            
            switch (typeToIndex) {
            // Without this case -1 would drop to -2 and lose its user-image meaning; "00" still
            // reaches -1 through the default branch.
            case IMAGE_HOME_SKIN_TYPE:
                typeToIndex = -1;
                break;
            default:
                // Type "01" becomes 0, "24" becomes 23.
                typeToIndex -= 1;
                break;
            }
        }
        
        return typeToIndex;
    }
    
    /**
     * Inverse of getTypeToIndex for indexes 0 to 98: 0 gives "01", 23 gives "24". Locale.US keeps
     * ASCII digits whatever the device locale; index -1 gives "00", not "-1".
     */
    public static String getIndexToType(int index) {
        return String.format(Locale.US, "%02d", index+1);
    }
    
    /**
     * Returns the shared list itself, so a caller that changes it changes every later lookup.
     */
    public static List<CoverSkin> getCoverSkinList() {
        return coverSkinTypes;
    }
    
    /**
     * Same shared-list rule as getCoverSkinList; positions here are shifted by one against stored
     * types.
     */
    public static List<SkinItem> getHomeSkinBorderList() {
        return homeSkinBorderTypes;
    }
    
    /**
     * Same shared-list rule as getCoverSkinList.
     */
    public static List<SkinItem> getHomeSkinBackgroundList() {
        return homeSkinBackgroundTypes;
    }
    
    /**
     * The same entry that type "01" and any out-of-range index select.
     */
    public static CoverSkin getDefaultCoverSkin() {
    	return getCoverSkin(0);
    }
    
    /**
     * A user-image type "-1" becomes -1, which getCoverSkin(int) treats as out of range and
     * answers with the first skin.
     */
    public static CoverSkin getCoverSkin(String type) {
    	int index = getTypeToIndex(type);
    	return getCoverSkin(index);
    }
    
    public static CoverSkin getCoverSkin(int index) {
    	CoverSkin type = null;
        // Any index outside 0..23, including -1, falls back to the first skin, so the result is
        // never null.
        if ((index >= 0 && index < coverSkinTypes.size())) {
        	type = coverSkinTypes.get(index);
        } else {
        	type = coverSkinTypes.get(0);
        }
        
        return type;
    }
    
    /**
     * The index passes through unshifted; the one-step shift happens in getHomeSkinBorder(int).
     */
    public static SkinItem getHomeSkinBorder(String type) {
    	int index = getTypeToIndex(type);
    	return getHomeSkinBorder(index);
    }
    
    public static SkinItem getHomeSkinBorder(int index) {
        int size = homeSkinBorderTypes.size();
        // border list is shifted by one so that the white border (-1) maps to the first entry
        int find_index = index + 1;
        
        // Example: type "01" gives index 0 and find_index 1, the second entry; type "13" gives 13,
        // past the 13 entries, so it falls back to the white first entry, as does any index below
        // -1.
        if (find_index >= 0 && find_index < size) {
            return homeSkinBorderTypes.get(find_index);
        } else {
        	return homeSkinBorderTypes.get(0);
        }
    }
    
    /**
     * Type "-1" survives conversion as -1, so this returns null for a user image.
     */
    public static SkinItem getHomeSkinBackground(String type) {
    	int index = getTypeToIndex(type);
    	return getHomeSkinBackground(index);
    }
    
    public static SkinItem getHomeSkinBackground(int index) {
    	SkinItem type = null;
        // Only -1 yields null here; callers receive null for that value and must handle it.
        if (IMAGE_HOME_SKIN_TYPE != index) {
            int size = homeSkinBackgroundTypes.size();
            
            // Other invalid indexes, such as -2 or 12 and above, get the first background rather
            // than null.
            if (index >= 0 && index < size) {
            	type = homeSkinBackgroundTypes.get(index);
            } else {
            	type = homeSkinBackgroundTypes.get(0);
            }
        }
        
        return type;
    }
    
    public static boolean isUserBackgroundSkinType(String homeSkinType) {
        // Exact text match on "-1": a stored "-01" does not match even though getTypeToIndex reads
        // it as -1, and null gives false.
        return PARAM_IMAGE_HOME_SKIN_TYPE.equals(homeSkinType);
    }
    
    /**
     * Returns an int color widened to long, so callers cast back to int to use it; bBrd true picks
     * the grid color, false the list color. alphaValue is a ratio where 1 means opaque.
     */
    public static long getAlphaColor(SkinItem skinItem, boolean bBrd, String alphaValue) {
        
        // A null item, which getHomeSkinBackground gives for a user image, falls back to the first
        // background's stored colors with their own alpha.
        if (null == skinItem) {
            SkinItem defaultItem = homeSkinBackgroundTypes.get(0);
            
            return bBrd ? defaultItem.gridColor : defaultItem.listColor;
        }
        
        // No transparency given: the stored color comes back unchanged.
        if (null == alphaValue) {
            return bBrd ? skinItem.gridColor : skinItem.listColor;
        }
        
        float ratio = 0.0f;
        int alpha = 255;
        int color = bBrd ? skinItem.gridColor : skinItem.listColor;
        
        // Unparsable text also returns the stored color instead of throwing.
        try {
            ratio = Float.parseFloat(alphaValue);
        } catch(Exception e) {
            return color;
        }
        
        // A ratio of exactly 1.0, as from the default "1", is fully opaque 255.
        if (1.0f == ratio) {
            alpha = 255;
        } else {
            // Scales the ratio to 0..255 and truncates: 0.5 gives about 127.5, cast down to 127;
            // 0.0 gives 0, fully transparent.
            alpha = (int)(100.0f * ratio * 2.55f);
        }
        
        int r = 0, g = 0, b = 0;
        
        // Only the RGB channels are taken, so any alpha already in the stored color is replaced by
        // the computed one.
        if (bBrd) {
            r = Color.red(skinItem.gridColor);
            g = Color.green(skinItem.gridColor);
            b = Color.blue(skinItem.gridColor);
        } else {
            r = Color.red(skinItem.listColor);
            g = Color.green(skinItem.listColor);
            b = Color.blue(skinItem.listColor);
        }
          
          
        return Color.argb(alpha, r, g, b);
    }
    
    /**
     * Immutable entry for a home background or border: sampleResId is the preview, and the grid
     * and list pairs each hold a drawable id and a color, with one of each pair 0 in every list
     * entry built here.
     */
    public static final class SkinItem {
        public final int sampleResId;
        public final int gridResId;
        public final int gridColor;
        public final int listResId;
        public final int listColor;

        public SkinItem(int sampleResId, int gridResId, int gridColor, int listResId, int listColor) {
            this.sampleResId = sampleResId;
            this.gridResId = gridResId;
            this.gridColor = gridColor;
            this.listResId = listResId;
            this.listColor = listColor;
        }
    }
    
    /**
     * Holder of one cover skin's drawables and tab text colors; fields are public and not final,
     * and getCoverSkin hands out the list's own objects, so a change made by one caller is seen by
     * every later caller.
     */
    public static class CoverSkin {
        public int sampleResId;
        public int titleBackGroundResId;
        public int messageBalloonResId;
        public int messageBalloonPressedResId;
        public int tabMenuResId;
        public int tabMenuPressedResId;
        public int tabMenuTextColorPressed;
        public int tabMenuTextColorNormal;
        public int tabMenuTextColorShadow;
        public int bgResId;
        public int buttonResId;
        public int buttonPressedResId;
        public int moreResId;
        public int morePressedResId;
        
        /**
         * Parameter tabMenuBackgrounResId is stored as tabMenuResId; the three colors come
         * pressed, normal, then shadow.
         */
        public CoverSkin(int sampleResId, int titleBackGroundResId, int messageBalloonResId, int messageBalloonPressedResId, int tabMenuBackgrounResId, int tabMenuPressedResId, int tabMenuTextColorPressed, int tabMenuTextColorNormal, int tabMenuTextColorShadow, int bgResId, int buttonResId, int buttonPressedResId, int moreResId, int morePressedResId) {
            this.sampleResId = sampleResId;
            this.titleBackGroundResId = titleBackGroundResId;
            this.messageBalloonResId = messageBalloonResId;
            this.messageBalloonPressedResId = messageBalloonPressedResId;
            this.tabMenuResId = tabMenuBackgrounResId;
            this.tabMenuPressedResId = tabMenuPressedResId;
            this.tabMenuTextColorPressed = tabMenuTextColorPressed;
            this.tabMenuTextColorNormal = tabMenuTextColorNormal;
            this.tabMenuTextColorShadow = tabMenuTextColorShadow;
            this.bgResId = bgResId;
            this.buttonResId = buttonResId;
            this.buttonPressedResId = buttonPressedResId;
            this.moreResId = moreResId;
            this.morePressedResId = morePressedResId;
        }
    }

}
