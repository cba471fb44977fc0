/*
 * Picks the display image URL for a country tag from a list, preferring the badge URL and falling
 * back to the Android thumbnail, and tells badge URLs apart from other URLs by their text.
 */
package jp.quatenex.pick.android.helper.image;

import java.util.List;

import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.util.JapanStringUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class CountryImageHelper {

    /**
     * Returns the first matching entry in list order, or an empty string if none matches. With a
     * Japanese residence code, tag id 1062 also matches. For example, with residence code 5 and
     * list [tag 5, tag 1062], tag 5 comes first and its URL wins.
     */
    public static String findCountryImageUrl(List<TagCountry> tagCountryList, int residenceCode) {
        String tagUrl = "";
        boolean isJP = JapanStringUtils.isJapanese(residenceCode);

        for (TagCountry tagCountry : tagCountryList) {
            // 일본태그는 코드가 어떻든간에 다 일본티 출력 !!
            if (isJP && tagCountry.tagId == 1062) {
                if (StringUtils.isBlank(tagCountry.badgeUrl)) {
                    tagUrl = tagCountry.thumbnailAndroidUrl;
                } else {
                    tagUrl = tagCountry.badgeUrl;
                }
                break;

            } else {
                if (tagCountry.tagId == residenceCode) {
                    if (StringUtils.isBlank(tagCountry.badgeUrl)) {
                        tagUrl = tagCountry.thumbnailAndroidUrl;
                    } else {
                        tagUrl = tagCountry.badgeUrl;
                    }
                    break;
                }
            }
        }
        
        return tagUrl;
    }
    
    /**
     * 국가태그이미지를 보여줄때 사용하는 도우미 클래스. URL을 가지고 badge URL인지 thumbnail URL인지 판별하는 함수
     */
    public static boolean isBadgeTypeImage(String tagUrl) {
        // A case-sensitive substring test, so any URL containing "badge" anywhere counts. Null or
        // blank gives false.
        if (StringUtils.isBlank(tagUrl) || !tagUrl.contains("badge")) {
            return false;
        }
        return true;
    }
}
