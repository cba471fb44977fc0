/*
 * A feedback list that also carries a profile image and language settings. The image starts as a
 * fresh object, the language list starts empty and non-null, and showLanguage defaults to true.
 */
package jp.quatenex.pick.android.model.container;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.model.domain.feedback.Feedback;
import jp.quatenex.pick.android.model.domain.profile.UserProfileImage;

public class FeedbackListContainer extends ListContainer<Feedback> {

  private static final long serialVersionUID = 1036422366426226950L;

  public UserProfileImage profileImage       = new UserProfileImage();

  public boolean          showLanguage      = true;

  public List<String>     languageCodeList  = new ArrayList<String>();


}
