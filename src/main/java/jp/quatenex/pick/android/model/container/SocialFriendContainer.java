/*
 * Builds display lists of friends from three groups, invite, pick and sns, when onPostExecute
 * runs. Each non-empty group has every item stamped with its SocialFriend.Type and gets a
 * separator row put at index 0. The sns group also gets a tooltip row just after that separator.
 * friendList then holds invite, pick and sns in that order, while friendWithoutInviteTypeList
 * holds only invite and pick.
 */
package jp.quatenex.pick.android.model.container;

import java.io.Serializable;

import jp.quatenex.pick.android.model.able.PostProcessable;
import jp.quatenex.pick.android.model.domain.social.SocialFriend;

public class SocialFriendContainer implements Serializable, PostProcessable {

  private static final long serialVersionUID = -7384829653997619231L;

  protected PageableListContainer<SocialFriend> invite;
  protected PageableListContainer<SocialFriend> pick;
  protected PageableListContainer<SocialFriend> sns;

  /**
   * Both result lists start empty and are filled only by makeFriendList, and the getters return
   * these same instances.
   */
  private PageableListContainer<SocialFriend> friendList = new PageableListContainer<SocialFriend>();
  private PageableListContainer<SocialFriend> friendWithoutInviteTypeList = new PageableListContainer<SocialFriend>();

  @Override
  public void onPostExecute() {
    makeFriendList();
  }

  protected void makeFriendList() {
    if (invite != null && !invite.isEmpty()) {
      postProcessModel(SocialFriend.Type.INVITE_ME, invite);
      friendList.addAll(invite.list);
      friendWithoutInviteTypeList.addAll(invite.list);
    }

    if (pick != null && !pick.isEmpty()) {
      postProcessModel(SocialFriend.Type.PICK_ALREADY_USE, pick);
      friendList.addAll(pick.list);
      friendWithoutInviteTypeList.addAll(pick.list);
    }

    if (sns != null && !sns.isEmpty()) {
      postProcessModel(SocialFriend.Type.SNS_TO_INVITE, sns);
      // Sns items go only into friendList, and through mergeMore rather than addAll.
      friendList.mergeMore(sns);
    }

  }

  private void postProcessModel(SocialFriend.Type type, PageableListContainer<SocialFriend> pageableList) {
    if (pageableList == null) {
      return;
    }

    if (!pageableList.isEmpty()) {
      for (SocialFriend socialFriend : pageableList.list) {
        socialFriend.type = type;
      }

      if (SocialFriend.Type.SNS_TO_INVITE == type) {
        SocialFriend tooltip = new SocialFriend(type);
        tooltip.isTooltip = true;
        // The tooltip is inserted first, so the separator added next at index 0 pushes it to index
        // 1, giving separator, tooltip, then the friends.
        pageableList.add(0, tooltip);
      }

      SocialFriend separator = new SocialFriend(type);
      separator.isSeparator = true;
      separator.total = pageableList.listCount; // 구분자의 total 로 listCount 사용
      pageableList.add(0, separator);
    }
  }

  public PageableListContainer<SocialFriend> getFriendList() {
    return friendList;
  }

  public PageableListContainer<SocialFriend> getFriendListWithoutInviteType() {
    return friendWithoutInviteTypeList;
  }

}
