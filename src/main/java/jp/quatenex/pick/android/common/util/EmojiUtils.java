/*
 * Detects and removes chars whose UTF-16 code unit lies in the fixed range 0xD800 to 0xEFFF
 * inclusive. Both scans test each char on its own through isEmoticon, so a surrogate pair counts
 * as two separate chars.
 */
package jp.quatenex.pick.android.common.util;

public class EmojiUtils {

    /**
     * UNICODE Range for Emoticons
     */
    private static final int UNICODE_MIN_RANGE_FOR_EMOTICONS = 0xD800;
    private static final int UNICODE_MAX_RANGE_FOR_EMOTICONS = 0xEFFF;

    /**
     * check has Emoji
     * 
     * @param str
     * @return true : 有emoji false : 没有emoji
     */
    public static boolean hasEmoji(String str) {
        boolean bRet = false;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (isEmoticon(c)) {
                bRet = true;
                break;
            }
        }
        return bRet;
    }

    public static boolean isEmoticon(char ch) {
        return UNICODE_MIN_RANGE_FOR_EMOTICONS <= ch && ch <= UNICODE_MAX_RANGE_FOR_EMOTICONS;
    }

    /**
     * delete EMOJI from string
     * 
     * @param str
     * @return deleted emojo string
     */
    public static String deleteEmoticons(String str) {
        String strRet = str;
        for (int i = 0; i < strRet.length(); i++) {
            char c = strRet.charAt(i);
            if (isEmoticon(c)) {
                String strNaked = strRet.substring(0, i);
                strRet = strNaked + strRet.substring(i + 1);
                // Removing the char at i shifts the rest left, so i steps back to test the char
                // now at i; "a" followed by two matching chars and then "b" becomes "ab".
                i--;
            }
        }
        return strRet;
    }
}
