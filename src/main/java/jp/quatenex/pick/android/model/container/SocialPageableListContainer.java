/*
 * Stamps every friend in this pageable list with SNS_TO_INVITE when onPostExecute runs. Unlike
 * SocialFriendContainer, it adds no separator or tooltip rows, so the list size stays the same.
 */
package jp.quatenex.pick.android.model.container;

import jp.quatenex.pick.android.model.able.PostProcessable;
import jp.quatenex.pick.android.model.domain.social.SocialFriend;

public class SocialPageableListContainer extends PageableListContainer<SocialFriend> implements PostProcessable {
	
	private static final long serialVersionUID = 8168498896756012506L;

	@Override
	public void onPostExecute() {
		postProcessModel(SocialFriend.Type.SNS_TO_INVITE, this);
	}

	private void postProcessModel(SocialFriend.Type type, PageableListContainer<SocialFriend> pageableList) {
		if(pageableList == null) {
			return;
		}

		if(!pageableList.isEmpty()) {
			for(SocialFriend socialFriend : pageableList.list) {
				socialFriend.type = type;
			}
		}
	}
}
