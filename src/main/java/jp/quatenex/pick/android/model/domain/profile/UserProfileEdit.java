/*
 * Builds an edit request from a UserProfile and lists which fields it carries. The constructor
 * copies the values and then derives updateFieldList from them, so the list reflects their state
 * at construction only.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserProfileEdit implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = 118115843156542599L;

    public String userHash;
    public String userNick;

    public String profile;

    public UserProfileDetailEdit userProfileDetail;

    public List<String> updateFieldList;

    /**
     * target must not be null, because its fields are read without a check.
     */
    public UserProfileEdit(UserProfile target) {
        userHash = target.userHash;
        userNick = target.userNick;

        profile = target.profile;
        userProfileDetail = new UserProfileDetailEdit(target.userProfileDetail);

        calcUpdateFieldList();

    }

    /**
     * Adds a name for each set field in a fixed order and always ends with activity. A profile
     * text plus only a birthday gives profile, birthDay, activity.
     */
    private void calcUpdateFieldList() {
        List<String> fieldList = new ArrayList<String>();

        if (profile != null)
            fieldList.add("profile");
        if (userProfileDetail != null) {
            if (userProfileDetail.profileImageList != null && !userProfileDetail.profileImageList.isEmpty())
                fieldList.add("image");
            if (userProfileDetail.birthDay != null)
                fieldList.add("birthDay");
            if (userProfileDetail.genderType != null)
                fieldList.add("gender");
            if (userProfileDetail.bloodType != null)
                fieldList.add("bloodType");
            if (userProfileDetail.residence != null)
                fieldList.add("residence");
            if (userProfileDetail.languageCodeList != null && !userProfileDetail.languageCodeList.isEmpty())
                fieldList.add("language");
        }
        fieldList.add("activity");

        updateFieldList = fieldList;
    }
}
