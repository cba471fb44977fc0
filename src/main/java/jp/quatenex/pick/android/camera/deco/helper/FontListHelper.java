/*
 * Builds the font choices for text decoration from three sources: a bundled CSV of known fonts
 * with their locales, the font files in /system/fonts/, and the files in the user font directory.
 * init() must run first to load those sources. categorizeFont() then sorts the device fonts into
 * the user-locale, device-locale, user ("my") and all-fonts lists that the getters return. The
 * lookup methods match GenericFont values against the same three sources, and the static methods
 * report a chosen font as an NStat event, with the extension stripped and the name URL-encoded.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.content.Context;
import android.graphics.Typeface;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference;
import jp.quatenex.pick.android.camera.common.preference.BasicPreference.LocaleType;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.deco.util.FontFilter;
import jp.quatenex.pick.android.camera.resource.model.FontFormat;
import jp.quatenex.pick.android.camera.resource.model.FontType;
import jp.quatenex.pick.android.camera.resource.model.GenericFont;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.camera.R;

public class FontListHelper {
    protected static final LogObject LOG = new LogObject("FontListHelper");

    public static final String AREA_CODE_TFS = "cmr_tfs";
    static final String ITEM_CODE_FONT_SELECT = "select";

    private Context context;
    /**
     * Holds the rows of the bundled CSV. It is a synchronized list, and the loops that walk it
     * lock on it, because a synchronized list only guards single calls and not iteration.
     */
    private List<FontInfo> fontListFromAsset = Collections.synchronizedList(new ArrayList<FontInfo>());

    /**
     * Sorted file names from /system/fonts/ and from the user font directory that passed
     * fontFilter; both are filled by init().
     */
    private String[] fontArrayFromDevice;
    private String[] myFontArrayFromDevice;

    /**
     * categorizeFont() appends to these four lists and nothing here clears them, so each extra
     * call adds the same entries again.
     */
    private ArrayList<FontInfo> userLocaleFontList = new ArrayList<FontInfo>();
    private ArrayList<FontInfo> deviceLocaleFontList = new ArrayList<FontInfo>();
    private ArrayList<FontInfo> myFontList = new ArrayList<FontInfo>();
    private ArrayList<FontInfo> allFontList = new ArrayList<FontInfo>();

    /**
     * Accepts a file only if its name is not blank, ends (compared in lower case) with one of the
     * FontFormat extensions, and is not on FontFilter.FONT_FILTER_LIST. Files in the user font
     * directory must also load through Typeface.createFromFile, so user fonts that fail to load
     * are dropped.
     */
    private FilenameFilter fontFilter = new FilenameFilter() {
        @Override
        public boolean accept(File dir, String filename) {
            if (StringUtils.isBlank(filename)) {
                return false;
            }

            boolean correctFormat = false;
            String lowerCaseFileName = filename.toLowerCase(Locale.US);
            for (FontFormat fontFormat : FontFormat.values()) {
                if (lowerCaseFileName.endsWith(fontFormat.extension)) {
                    correctFormat = true;
                    break;
                }
            }

            if (correctFormat == false) {
                return false;
            }


            for (String filter : FontFilter.FONT_FILTER_LIST) {
                if (filename.equalsIgnoreCase(filter)) {
                    return false;
                }
            }

            // The trailing slash lets the path be compared with FontType.userFontBasePath as a
            // plain string, so it matches only when that constant has the same absolute form and
            // ends with a slash.
            String dirPath = dir.getAbsolutePath() + "/";
            if (dirPath.equals(FontType.userFontBasePath)) {
                try {
                    Typeface.createFromFile(dirPath + filename);
                } catch (Exception e) {
                    return false;
                }
            }
            return true;
        }
    };

    public FontListHelper(Context context) {
        this.context = context;
    }

    public static void sendOnFontSelectedNStatEvent(NStatHelper.NStatMode mode, String fontFile) {
        sendOnNStatEvent(mode, AREA_CODE_TFS, ITEM_CODE_FONT_SELECT, fontFile);
    }

    /**
     * A null or blank name sends nothing. Only one extension is stripped: the OTF extension if the
     * name contains it anywhere, otherwise the TTF extension. The rest is URL-encoded and sent as
     * the event value.
     */
    public static void sendOnNStatEvent(NStatHelper.NStatMode mode, String areaCode, String itemCode, String fontFile) {
        if (fontFile != null && !StringUtils.isBlank(fontFile)) {
            String encodeFontFile;
            if (fontFile.contains(FontFormat.OTF.extension)) {
                encodeFontFile = fontFile.replace(FontFormat.OTF.extension, "");
            } else {
                encodeFontFile = fontFile.replace(FontFormat.TTF.extension, "");
            }
            String encodeName = URLEncoder.encode(encodeFontFile);
            NStatHelper.sendEvent(areaCode, itemCode, encodeName);
        }
    }

    /**
     * Loads the CSV first. If reading it throws IOException, the method returns false and leaves
     * both device arrays unset, so categorizeFont() then returns false.
     */
    public boolean init() {
        try {
            initFontListFromAsset();
        } catch (IOException e) {
            return false;
        }

        initFontArrayFromDevice();
        initMyFontArrayFromDevice();
        return true;
    }

    private Reader getReaderFromRawResource(int resId) throws IOException {
        return new InputStreamReader(context.getResources().openRawResource(resId));
    }

    private void initFontListFromAsset() throws IOException {
        //id; ローカル; フォント名 という3カラムのcsvファイル
        CSVReader reader = new CSVReader(getReaderFromRawResource(R.raw.unicode_font_list_android));
        String[] nextLine = null;
        // The first row is a header. Rows with an empty id are skipped, and each kept row becomes
        // a SYSTEM, TTF FontInfo with column 0 as id, column 2 as name and column 1 mapped through
        // LocaleType.getLocaleType.
        reader.readNext(); //skip first line.
        while ((nextLine = reader.readNext()) != null) {
            if (StringUtils.isNotEmpty(nextLine[0])) {
                fontListFromAsset.add(new FontInfo(nextLine[0], nextLine[2], LocaleType.getLocaleType(nextLine[1])));
            }
        }
    }

    private void initFontArrayFromDevice() {
        File fontDir = new File("/system/fonts/");
        if (fontDir.exists() == false || fontDir.isDirectory() == false) {
            fontArrayFromDevice = new String[] {};
        }

        fontArrayFromDevice = fontDir.list(fontFilter);
        // The case-insensitive sort puts "abc" before "Bcd" no matter the letter case.
        Arrays.sort(fontArrayFromDevice, String.CASE_INSENSITIVE_ORDER);
    }

    private void initMyFontArrayFromDevice() {
        File fontDir = new File(FontType.userFontBasePath);
        if (fontDir.exists() == false || fontDir.isDirectory() == false) {
            myFontArrayFromDevice = new String[] {};
        }

        myFontArrayFromDevice = fontDir.list(fontFilter);
        // list() returns null when the directory cannot be read, so this turns that into an empty
        // array that later loops can iterate.
        if (myFontArrayFromDevice == null) {
            myFontArrayFromDevice = new String[] {};
        } else {
            Arrays.sort(myFontArrayFromDevice, String.CASE_INSENSITIVE_ORDER);
        }
    }

    /**
     * Returns false without building anything when no system fonts were found. The two locale
     * lists use the app's chosen locale and the device's default locale from BasicPreference; the
     * user and all-fonts lists do not depend on locale.
     */
    public boolean categorizeFont() {
        if (fontArrayFromDevice == null || fontArrayFromDevice.length == 0) {
            return false;
        }

        BasicPreference preference = BasicPreferenceAsyncImpl.instance();
        LocaleType localeType = preference.getLocale();
        makeUserLocaleFontList(localeType);
        makeDeviceLocaleFontList(preference, localeType);
        makeMyFontList();
        makeAllFontList();
        return true;
    }

    /**
     * English as the chosen locale yields no entries. For each system file, a probe FontInfo is
     * built from the file name without its extension plus the chosen locale. indexOf then finds
     * the CSV entry that FontInfo.equals treats as the same, and that CSV entry, with its display
     * name, is what gets added.
     */
    private void makeUserLocaleFontList(LocaleType localeType) {
        if (LocaleType.ENGLISH == localeType) {
            return;
        }

        for (String deviceFont : this.fontArrayFromDevice) {
            FontFormat fontFormat = getFontFormat(deviceFont);
            String fontId = deviceFont.replace(fontFormat.extension, "");

            int index = fontListFromAsset.indexOf(new FontInfo(fontId, fontId, localeType, FontType.SYSTEM, fontFormat));
            if (index > -1) {
                this.userLocaleFontList.add(this.fontListFromAsset.get(index));
            }
        }
    }

    /**
     * Adds nothing when the device locale is English or equals the chosen locale, so the same
     * fonts are not listed twice. Otherwise it matches the CSV as makeUserLocaleFontList does, but
     * with the device locale.
     */
    private void makeDeviceLocaleFontList(BasicPreference preference, LocaleType localeType) {
        LocaleType deviceLocaleType = preference.getDefaultLocale();
        if (deviceLocaleType == LocaleType.ENGLISH || deviceLocaleType == localeType) {
            return;
        }

        for (String deviceFont : this.fontArrayFromDevice) {
            FontFormat fontFormat = getFontFormat(deviceFont);
            String fontId = deviceFont.replace(fontFormat.extension, "");

            int index = fontListFromAsset.indexOf(new FontInfo(fontId, fontId, deviceLocaleType, FontType.SYSTEM, fontFormat));
            if (index > -1) {
                this.deviceLocaleFontList.add(this.fontListFromAsset.get(index));
            }
        }
    }

    private void makeMyFontList() {
        for (String deviceFont : myFontArrayFromDevice) {
            FontFormat fontFormat = getFontFormat(deviceFont);
            // Cuts the extension's length off the end instead of replacing text, so for a name "X"
            // plus the extension the id is "X". Every user font is tagged English and USER.
            String fontId = deviceFont.substring(0, deviceFont.length() - fontFormat.extension.length());
            myFontList.add(new FontInfo(fontId, fontId, LocaleType.ENGLISH, FontType.USER, fontFormat));
        }
    }

    /**
     * Defaults to TTF and takes the first format, in enum order, whose extension occurs anywhere
     * in the name, not only at its end.
     */
    private FontFormat getFontFormat(String fontFile) {
        FontFormat fontFormat = FontFormat.TTF;
        for (FontFormat eachFormat : FontFormat.values()) {
            if (fontFile.contains(eachFormat.extension)) {
                fontFormat = eachFormat;
                break;
            }
        }

        return fontFormat;
    }

    private void makeAllFontList() {
        for (String font : fontArrayFromDevice) {
            // Only the TTF extension is stripped, and the three-argument constructor makes every
            // entry SYSTEM, TTF and English.
            String fontId = font.replace(FontFormat.TTF.extension, "");
            allFontList.add(new FontInfo(fontId, fontId, LocaleType.ENGLISH));
        }
    }

    public ArrayList<FontInfo> getUserLocaleFontList() {
        return this.userLocaleFontList;
    }

    public ArrayList<FontInfo> getDeviceLocaleFontList() {
        return this.deviceLocaleFontList;
    }

    public ArrayList<FontInfo> getMyFontList() {
        return this.myFontList;
    }

    public ArrayList<FontInfo> getAllFontList() {
        return this.allFontList;
    }

    /**
     * Searches in order: CSV entries with the same fontId and a fontName equal ignoring case, then
     * system file names, then user file names, the last two compared with getFontFileName()
     * ignoring case. Returns null when none match. A system match yields a SYSTEM/TTF FontInfo,
     * while a user match keeps the GenericFont's format.
     */
    public FontInfo findByGenericFont(GenericFont genericFont) {
        synchronized (fontListFromAsset) {
            for (FontInfo fontInfo : this.fontListFromAsset) {
                GenericFont eachGenericFont = fontInfo.genericFont;
                if (eachGenericFont.fontId.equals(genericFont.fontId) && eachGenericFont.fontName.equalsIgnoreCase(genericFont.fontName)) {
                    return fontInfo;
                }
            }
        }

        String compareFont = genericFont.getFontFileName();
        for (String eachFont : this.fontArrayFromDevice) {
            if (eachFont.equalsIgnoreCase(compareFont)) {
                return new FontInfo(genericFont.fontId, genericFont.fontName, LocaleType.ENGLISH);
            }
        }

        for (String eachMyFont : this.myFontArrayFromDevice) {
            if (eachMyFont.equalsIgnoreCase(compareFont)) {
                return new FontInfo(genericFont.fontId, genericFont.fontName, LocaleType.ENGLISH, FontType.USER, genericFont.fontFormat);
            }
        }

        return null;
    }

    /**
     * True when the user font directory held fileName plus the extension of fontFormat, ignoring
     * case.
     */
    public boolean isMyFontContains(String fileName, FontFormat fontFormat) {
        String compareFont = fileName + fontFormat.extension;
        boolean fontExist = false;
        for (String myFont : myFontArrayFromDevice) {
            if (myFont.equalsIgnoreCase(compareFont)) {
                fontExist = true;
                break;
            }
        }

        return fontExist;
    }

    /**
     * Checks only fileName with the TTF extension, so a system font in another format is not found
     * here.
     */
    public boolean isSystemFontContains(String fileName) {
        String compareFont = fileName + FontFormat.TTF.extension;
        boolean fontExist = false;
        for (String systemFont : this.fontArrayFromDevice) {
            if (systemFont.equalsIgnoreCase(compareFont)) {
                fontExist = true;
                break;
            }
        }

        return fontExist;
    }

    public FontInfo makeHistoryFontInfo(GenericFont genericFont) {
        return new FontInfo(genericFont.fontId, genericFont.fontName, LocaleType.ENGLISH, genericFont.fontType, genericFont.fontFormat);
    }

    /**
     * Collects the ids of CSV entries whose getFontFileName() equals fileName exactly. It then
     * adds fileName minus its last four characters, once, if a system or user file matches it
     * ignoring case; for "Sample.abc" that name is "Sample".
     */
    public ArrayList<String> getSameFontNameList(String fileName) {
        ArrayList<String> sameNameList = new ArrayList<String>();
        synchronized (fontListFromAsset) {
            for (FontInfo info : this.fontListFromAsset) {
                String eachGenericPathName = info.genericFont.getFontFileName();
                if (eachGenericPathName.equals(fileName)) {
                    sameNameList.add(info.genericFont.fontId);
                }
            }
        }

        String fontName = fileName.substring(0, fileName.length() - 4);
        for (String eachLocalFont : this.fontArrayFromDevice) {
            if (eachLocalFont.equalsIgnoreCase(fileName) && !sameNameList.contains(fontName)) {
                sameNameList.add(fontName);
            }
        }

        for (String eachMyFont : this.myFontArrayFromDevice) {
            if (eachMyFont.equalsIgnoreCase(fileName) && !sameNameList.contains(fontName)) {
                sameNameList.add(fontName);
            }
        }

        return sameNameList;
    }

    /**
     * Pairs a GenericFont with a locale. It is an inner class, so it can only be created through a
     * FontListHelper instance.
     */
    public class FontInfo {
        public GenericFont genericFont;
        public LocaleType localeType;

        public FontInfo(GenericFont genericFont, LocaleType localeType) {
            this.genericFont = genericFont;
            this.localeType = localeType;
        }

        public FontInfo(String fontId, String fontName, LocaleType localeType) {
            this(fontId, fontName, localeType, FontType.SYSTEM, FontFormat.TTF);
        }

        public FontInfo(String fontId, String fontName, LocaleType localeType, FontType fontType, FontFormat fontFormat) {
            // The extension is removed from fontName wherever it occurs, while fontId is kept as
            // given.
            this(new GenericFont(fontType, fontFormat, fontId, fontName.replace(fontFormat.extension, "")), localeType);
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof FontInfo) {
                FontInfo info = (FontInfo) o;
                if (this.genericFont.getFontFileName().equals(info.genericFont.getFontFileName()) && this.localeType == info.localeType) {
                    return true;
                }
            }

            return false;
        }
    }
}
