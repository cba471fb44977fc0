/*
 * Holds the detail section of a profile: images, gender, blood type, residence, birthday,
 * languages and visibility flags.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.model.type.BloodType;
import jp.quatenex.pick.android.model.type.GenderType;
import com.google.gson.annotations.SerializedName;

public class UserProfileDetail implements Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long			serialVersionUID	= -2049003047283747276L;

	/**
	 * Both lists start empty when the object is built with the constructor.
	 */
	public List<UserProfileImage>		profileImageList	= new ArrayList<UserProfileImage>();

	/**
	 * Gson reads and writes these two fields under the code names given in the annotations, not
	 * under the field names.
	 */
	@SerializedName("genderTypeCode")
	public GenderType					genderType;
	@SerializedName("bloodTypeCode")
	public BloodType					bloodType;
	public UserResidence				residence;
	public UserBirthDay					birthDay;

	public List<String>					languageCodeList	= new ArrayList<String>();

	public boolean						showResidence;
	public boolean						showLanguage;

	public boolean						blindBirthDay;
	public boolean						blindActivityHistory;

}
