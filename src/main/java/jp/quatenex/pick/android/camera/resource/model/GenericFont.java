/*
 * Identifies a font by type, format and string id, plus a display name, and leaves file path and
 * file name lookup to its FontType. The long-id constructor stores the id as a decimal string, and
 * getFontId turns it back into a number.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.File;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.common.model.BaseModel;

public class GenericFont extends BaseModel {
    static final LogObject LOG = new LogObject("njapp");

    public FontType fontType = FontType.SYSTEM;

    public FontFormat fontFormat = FontFormat.TTF;

    public String fontId;

    public String fontName;

    public GenericFont() {
    }

    public GenericFont(FontType fontType, FontFormat fontFormat, String fontId, String fontName) {
        this.fontType = fontType;
        this.fontFormat = fontFormat;
        this.fontId = fontId;
        this.fontName = fontName;
    }
    
    public GenericFont(FontType fontType, FontFormat fontFormat, long fontId, String fontName) {
        this(fontType, fontFormat, Long.toString(fontId), fontName);
    }
    
    public long getFontId() {
        try {
            // A null or non-numeric id is logged and gives 0; for example "123" returns 123 and
            // "abc" returns 0.
            return Long.parseLong(fontId);
        } catch (Exception e) {
            LOG.warn(e);
        }
        return 0;
    }

    public File getFontPath() {
        return fontType.getFontPath(fontId, fontFormat);
    }

    public String getFontFileName() {
        return fontType.getFontFileName(fontId, fontFormat);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof GenericFont) {
            GenericFont anotherFont = (GenericFont) o;
            // The display name is not compared, so two fonts that differ only in fontName are
            // equal.
            if (fontId.equals(anotherFont.fontId) && fontType.equals(anotherFont.fontType) && fontFormat.equals(anotherFont.fontFormat)) {
                return true;
            }
        }
        return false;
    }
}
