/*
 * Maps each date-stamp format token to a font strip image split into equal-width columns, and
 * picks the column for one glyph of a date. Digit strips have 13 columns, digits 0 to 9 then the
 * separators, with DOT, SLASH and HYPHEN fixed at 10, 11 and 12. The MMM strip has 36 columns,
 * three letters for each of the twelve months. DateStampMaker uses devideNum to find a column's
 * width and getBitmapIndex to find which column to cut.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

/**
 * 画像フォントの順番と一致すべし
 */
public enum DateFontFormat {

    /**
     * Example: year 2024 with index 2 takes the third digit, 2, which is column 2 of the strip.
     */
    YYYY(0, "yyyy", 13) {

        @Override
        int getBitmapIndex(int index, int year, int month, int date) {
            int[] yearArray = get4DigitNumberArray(year);
            return yearArray[index];
        }

    }, MMM(1, "mmm", 36) {

        @Override
        int getBitmapIndex(int index, int year, int month, int date) {
            // Months are three consecutive columns each; for month 3 and index 1, (3 - 1) * 3 + 1
            // = 7, and January uses columns 0 to 2.
            return (month - 1) * 3 + index;
        }

    }, MM(2, "mm", 13) {

        @Override
        int getBitmapIndex(int index, int year, int month, int date) {
            int[] monthArray = get2DigitNumberArray(month);
            return monthArray[index];
        }

    }, DD(3, "dd", 13) {

        @Override
        int getBitmapIndex(int index, int year, int month, int date) {
            int[] dayArray = get2DigitNumberArray(date);
            return dayArray[index];
        }

    }, DOT(4, ".", 13) {

        @Override
        int getBitmapIndex(int index, int year, int month, int date) {
            return 10;
        }

    }, SLASH(5, "/", 13) {

        @Override
        int getBitmapIndex(int index, int year, int month, int date) {
            return 11;
        }

    }, HYPHEN(6, "-", 13) {

        @Override
        int getBitmapIndex(int index, int year, int month, int date) {
            return 12;
        }

    };

    int idx;
    String format;
    /**
     * Number of equal-width columns the font image is split into; the image width divided by it
     * gives one glyph's width.
     */
    int devideNum;

    private DateFontFormat(int idx, String format, int devideNum) {
        this.idx = idx;
        this.format = format;
        this.devideNum = devideNum;
    }

    /**
     * 4桁の数字をsourceImage内のindexに変換
     */
    int[] get4DigitNumberArray(int number) {

        // Digits from most to least significant, for example 2024 gives {2, 0, 2, 4}; a number
        // above 9999 gives a first entry above 9.
        int num1000 = number / 1000;
        int num100 = (number % 1000) / 100;
        int num10 = (number % 100) / 10;
        int num1 = (number % 10);

        return new int[] { num1000, num100, num10, num1 };
    }

    /**
     * 2桁の数字をsourceImage内のindexに変換
     */
    int[] get2DigitNumberArray(int number) {
        // For example 7 gives {0, 7}, so single-digit months and days keep a leading zero; a
        // number above 99 gives a first entry above 9.
        int num10 = (number / 10);
        int num1 = (number % 10);

        return new int[] { num10, num1 };
    }

    /**
     * このクラスが表す画像フォントの、indexに応じたsourceImage内のindexを取得
     * @param index 個別のフォントに対する順番
     * @param year 4桁の数字
     * @param month 2桁の数字
     * @param date 2桁の数字
     * @return indexに応じた画像内のインデックス
     */
    abstract int getBitmapIndex(int index, int year, int month, int date);
}
