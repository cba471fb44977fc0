/*
 * Converts between acronym strings, SocialType values and display names. Each lookup scans
 * SocialServiceAcronym.values() in declaration order and stops at the first entry whose field
 * matches. A lookup that finds nothing gives null for a type and an empty string for an acronym.
 * The list conversions keep each input's position.
 */
package jp.quatenex.pick.android.share.util;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.share.net.SocialServiceAcronym;

public class SocialServiceConverter {

    private SocialServiceConverter() {

    }

    /**
     * An unknown or null acronym leaves result null, because acronym.equals(null) is false.
     */
    public static SocialType convertAcronymToSocialType(String targetAcronym) {
        SocialType result = null;

        for (SocialServiceAcronym acronymEnum : SocialServiceAcronym.values()) {
            String acronym = acronymEnum.acronym;

            if (acronym.equals(targetAcronym)) {
                result = acronymEnum.socialType;
                break;
            }
        }
        return result;
    }

    /**
     * With no matching entry, including a null type, this returns the empty string rather than
     * null.
     */
    public static String convertSocialTypeToAcronym(SocialType targetSocialType) {
        String result = "";

        for (SocialServiceAcronym socialServiceAcronym : SocialServiceAcronym.values()) {
            if (socialServiceAcronym.socialType.equals(targetSocialType)) {
                result = socialServiceAcronym.acronym;
                break;
            }
        }
        return result;
    }

    /**
     * An acronym that is not found leaves fullNameId at 0, and context.getString(0) throws
     * Resources.NotFoundException. The acronym must therefore be one the enum declares.
     */
    public static String convertAcronymToFullname(Context context, String acronym) {
        int fullNameId = 0;

        for (SocialServiceAcronym socialServiceAcronym : SocialServiceAcronym.values()) {
            if (socialServiceAcronym.acronym.equals(acronym)) {
                fullNameId = socialServiceAcronym.fullNameResId;
                break;
            }
        }
        return context.getString(fullNameId);
    }

    /**
     * Produces one SocialType per service, in the list's order.
     */
    public static List<SocialType> convertSocialServiceToSocialTypes(List<SocialService> targetSocialServiceList) {
        List<SocialType> socialTypes = new ArrayList<SocialType>();

        Iterator<SocialService> iterator = targetSocialServiceList.iterator();
        while (iterator.hasNext()) {
            SocialService service = iterator.next();
            socialTypes.add(service.getSocialType());
        }
        return socialTypes;
    }

    /**
     * Unmatched acronyms become null elements, so the result always has the same size and order as
     * the input.
     */
    public static List<SocialType> convertAcronymsToSocialTypes(List<String> acronyms) {
        List<SocialType> socialTypes = new ArrayList<SocialType>();

        Iterator<String> iterator = acronyms.iterator();
        while (iterator.hasNext()) {
            String acronym = iterator.next();
            socialTypes.add(SocialServiceConverter.convertAcronymToSocialType(acronym));
        }
        return socialTypes;
    }
}
