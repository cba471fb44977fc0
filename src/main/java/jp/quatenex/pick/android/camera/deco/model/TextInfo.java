/*
 * Holds one text decoration's settings: the lines of text, font path, size, fill colour, stroke
 * and outline widths, outline colour and colour picker type, all in public fields and
 * serializable. Each constructor turns a null list, font path or picker type into an empty list,
 * an empty path or FILL_PALETTE, so compare() can call equals on the list and path without null
 * checks. equals matches every field except the picker type.
 */
package jp.quatenex.pick.android.camera.deco.model;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.pick.android.camera.deco.controller.TextColorController.ColorPickerType;

public class TextInfo implements Serializable {

    private static final long serialVersionUID = -4145402498690180597L;

    /**
     * Stroke and outline width used by the shorter constructors when the caller gives none.
     */
    public static final float DEFAULT_WIDTH_VALUE = -1;

    public ArrayList<String> textList = new ArrayList<String>();

    public String textFontPath = "";

    public float textSize = 0;

    public int textColor = Color.BLACK;

    public float textStrokeWidth = DEFAULT_WIDTH_VALUE;

    public float textOutlineWidth = DEFAULT_WIDTH_VALUE;

    public int textOutlineColor = 0;

    public ColorPickerType type = ColorPickerType.FILL_PALETTE;

    public TextInfo(ArrayList<String> _textList, String _textFontPath, float _textSize, int _textColor,
            float _textStrokeWidth, float _textOutlineWidth, int _textOutlineColor, ColorPickerType _type) {
        this.textList = _textList == null ? new ArrayList<String>() : _textList;
        this.textFontPath = _textFontPath == null ? "" : _textFontPath;
        this.textSize = _textSize;
        this.textColor = _textColor;
        this.textStrokeWidth = _textStrokeWidth;
        this.textOutlineWidth = _textOutlineWidth;
        this.textOutlineColor = _textOutlineColor;
        this.type = _type == null ? ColorPickerType.FILL_PALETTE : _type;
    }

    /**
     * On a null source every field keeps its initializer value. The source's list is assigned
     * directly, so both objects share one list and a change to one shows in the other.
     */
    public TextInfo(TextInfo textInfo) {
        if (textInfo != null) {
            this.textList = textInfo.textList == null ? new ArrayList<String>() : textInfo.textList;
            this.textFontPath = textInfo.textFontPath == null ? "" : textInfo.textFontPath;
            this.textSize = textInfo.textSize;
            this.textStrokeWidth = textInfo.textStrokeWidth;
            this.textColor = textInfo.textColor;
            this.textOutlineWidth = textInfo.textOutlineWidth;
            this.textOutlineColor = textInfo.textOutlineColor;
            this.type = textInfo.type == null ? ColorPickerType.FILL_PALETTE : textInfo.type;
        }
    }

    /**
     * Gives an empty list, empty font path, size 0, black fill, both widths at
     * DEFAULT_WIDTH_VALUE, outline colour 0 and FILL_PALETTE.
     */
    public TextInfo() {
        this(null, null, 0, Color.BLACK, DEFAULT_WIDTH_VALUE, DEFAULT_WIDTH_VALUE, 0, null);
    }

    public TextInfo(ArrayList<String> _textList, String _textFontPath, float _textSize, int _textColor,
            ColorPickerType _type) {
        this(_textList, _textFontPath, _textSize, _textColor, DEFAULT_WIDTH_VALUE, DEFAULT_WIDTH_VALUE, 0, _type);
    }

    public void resetTextFontPath() {
        textFontPath = "";
    }

    /**
     * Replaces colour, widths, outline colour and picker type together, leaving text, font and
     * size untouched; unlike the constructors, a null type is stored as given.
     */
    public void setInfo(int _textColor, float _textStrokeWidth, float _textOutlineWidth, int _textOutlineColor,
            ColorPickerType _type) {
        this.textColor = _textColor;
        this.textStrokeWidth = _textStrokeWidth;
        this.textOutlineWidth = _textOutlineWidth;
        this.textOutlineColor = _textOutlineColor;
        this.type = _type;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj instanceof TextInfo) {
            TextInfo other = (TextInfo) obj;
            isEqual = compare(other);
        }

        return isEqual;
    }

    /**
     * Floats are compared with ==, so two DEFAULT_WIDTH_VALUE widths (-1) match; type is not part
     * of the comparison.
     */
    private boolean compare(TextInfo other) {
        return this.textList.equals(other.textList) && this.textFontPath.equals(other.textFontPath)
                && this.textSize == other.textSize && this.textColor == other.textColor
                && this.textStrokeWidth == other.textStrokeWidth && this.textOutlineWidth == other.textOutlineWidth
                && this.textOutlineColor == other.textOutlineColor;
    }
}
