package jp.quatenex.pick.android.fragment;

import android.os.Bundle;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.domain.social.LineAuthEx;
import jp.quatenex.pick.android.share.line.LineHelper;
import jp.quatenex.pick.android.share.listener.SocialServiceChangeListener;
import jp.quatenex.pick.android.share.model.SocialService;

/**
 * The LINE tab of the friend search: LINE friends who use the app, found with the LINE account
 * linked to the user (LineHelper) instead of a share account. Listing, paging and inviting are
 * those of the other SNS tabs.
 */
public class SearchLineFriendFragment extends SearchSocialFriendFragment {

    @Override
    protected void initParam(Bundle args) {
        // The parent's setup runs first; the SNS and social types are then set to LINE.
        super.initParam(args);
        snsType = SnsType.LINE;
        socialType = SocialType.LINE;
    }

    @Override
    protected String getRegisterMessage() {
        return getString(R.string.search_line_friend_register);
    }

    /** A LINE account already linked on the server is used at once; otherwise the prompt shows. */
    @Override
    protected void checkExistToken() {
        // The result may come after the fragment has left its activity; the isAdded checks keep
        // views of a detached fragment untouched.
        LineHelper.getLineAuthEx(getActivity(), new LineHelper.OnHandle() {
            @Override
            public void onSuccess(LineAuthEx lineAuth) {
                onLinked(lineAuth);
            }

            @Override
            public void onFailed(Exception e) {
                if (isAdded()) {
                    showRegisterView();
                }
            }
        });
    }

    /** The register button links the LINE account through the LINE app. */
    @Override
    protected void checkTryToken(boolean enforceConnect) {
        LineHelper.linkApp(getActivity(), new LineHelper.OnHandle() {
            @Override
            public void onSuccess(LineAuthEx lineAuth) {
                onLinked(lineAuth);
            }

            @Override
            public void onFailed(Exception e) {
                if (isAdded()) {
                    showRegisterView();
                }
            }
        });
    }

    private void onLinked(LineAuthEx lineAuth) {
        if (!isAdded()) {
            return;
        }
        // The LINE account takes the place of the share account for the list.
        socialService = new LineService(lineAuth);
        // Marked registered before the refresh, so the list loads as for a linked account.
        isSocialRegistered = true;
        refreshList();
    }

    /** The linked LINE account, read only: it is stored on the server, not on the device. */
    private class LineService extends SocialService {
        LineService(LineAuthEx lineAuth) {
            // Changes are not followed: the listener does nothing.
            super(getActivity(), new SocialServiceChangeListener() {
                @Override
                public void onSocialServiceChanged(SocialService socialService) {
                }
            });
            accessToken = lineAuth.accessToken;
            // The LINE mid serves as the user id.
            userId = lineAuth.mid;
            activation = true;
        }

        /**
         * Nothing to load: the values come from the constructor.
         */
        @Override
        public void load() {
        }

        @Override
        public void save() {
        }

        @Override
        public SocialType getSocialType() {
            return SocialType.LINE;
        }
    }
}
