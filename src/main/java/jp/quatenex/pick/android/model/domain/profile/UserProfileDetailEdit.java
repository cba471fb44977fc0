/*
 * Builds an editable copy of a UserProfileDetail for sending changes. It wraps each profile image
 * in a UserProfileImageEdit and takes the other fields over as they are.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.model.type.BloodType;
import jp.quatenex.pick.android.model.type.GenderType;
import com.google.gson.annotations.SerializedName;

public class UserProfileDetailEdit implements Serializable {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -4968911162748238922L;

    public List<UserProfileImageEdit> profileImageList = new ArrayList<UserProfileImageEdit>();

    @SerializedName("genderTypeCode")
    public GenderType genderType;
    @SerializedName("bloodTypeCode")
    public BloodType bloodType;
    public UserResidence residence;
    public UserBirthDay birthDay;

    public List<String> languageCodeList = new ArrayList<String>();

    public boolean showResidence;
    public boolean showLanguage;

    public boolean blindBirthDay;
    public boolean blindActivityHistory;

    public UserProfileDetailEdit(UserProfileDetail target) {
        // A null source leaves the empty image and language lists, and all other fields at their
        // defaults.
        if (target == null)
            return;

        if (target.profileImageList != null && !target.profileImageList.isEmpty()) {
            for (UserProfileImage element : target.profileImageList) {
                // A null element still adds an edit whose fields are all unset.
                profileImageList.add(new UserProfileImageEdit(element));
            }
        }

        genderType = target.genderType;
        bloodType = target.bloodType;
        // Residence and birthday are the same objects as in the source, not copies, so changing
        // them here changes the source too.
        residence = target.residence;
        birthDay = target.birthDay;

        // Shares the source's list object and replaces the empty list set above, so a null source
        // list leaves this field null.
        languageCodeList = target.languageCodeList;
        showResidence = target.showResidence;
        showLanguage = target.showLanguage;
        blindBirthDay = target.blindBirthDay;
        blindActivityHistory = target.blindActivityHistory;
    }

}
