/*
 * Shows a full-window editor where the user adds a personal note to an invitation sent through
 * SNSUserAPI to chosen social-network friends. A Builder passes the SNS type, tokens and invitee
 * ids to setInvite. onSaveInstanceState and restoreInstanceState keep these values across
 * recreation, with the id list stored as a string array. On commit, the invite text, the user's
 * page URL and the note are joined and sent by an ErrorAwareProgressAsyncTaskRe. The dialog closes
 * before the outcome is passed to an optional listener.
 */
package jp.quatenex.pick.android.dialogfragment;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.textview.BackKeyPreImeEditText;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.SNSUserAPI;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.helper.TextHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class SocialInviteDialogFragment extends BaseDialogFragment  {
    public final static String TAG = "SocialInviteDialogFragment";

    private static final String KEY_SNS_TYPE = "snsType";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_ACCESS_TOKEN_SECRET = "accessTokenSecret";
    private static final String KEY_INVITE_ID_ARRAY = "inviteIdArray";

    /**
     * Twitter input limit, also formatted into the caption_limit warning text. Facebook gets no
     * limit here.
     */
    private static final int MAX_TEXT_TWITTER = 50;

    private SnsType snsType;
    private String accessToken;
    private String accessTokenSecret;
    private List<String> inviteIdList;
    /**
     * Optional receiver of the invite outcome. It is not written to the Bundle, so a recreated
     * fragment reports nothing until it is set again.
     */
    private OnSocialInviteEventListener onSocialInviteEventListener = null;

    private BackKeyPreImeEditText shareInput;
    private TextView shareTitle;

    public interface OnSocialInviteEventListener {
        /**
         * @param result SocialInviteDialog의 성공 여부
         */
        public void onResult(boolean result);
    }

    /**
     * Keeps the given list object as is. restoreInstanceState may later replace it with a
     * fixed-size list backed by the saved array.
     */
    public void setInvite(SnsType snsType, String accessToken, String accessTokenSecret, 
                          List<String> inviteIdList) {
        this.snsType = snsType;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        this.inviteIdList = inviteIdList;
    }

    public void setOnSocialInviteEventListener(OnSocialInviteEventListener listener) {
        this.onSocialInviteEventListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before the switch on snsType, because on a fragment rebuilt from saved state that
        // field holds nothing until the Bundle is read.
        restoreInstanceState(savedInstanceState);

        View view = inflater.inflate(R.layout.dialogfragment_social_invite_input, container, false);

        TextView writeCount = (TextView) view.findViewById(R.id.share_write_counter);
        shareInput = (BackKeyPreImeEditText) view.findViewById(R.id.share_write_editor);
        shareTitle = (TextView) view.findViewById(R.id.share_title);

        switch (snsType) {
        case FACEBOOK:
            shareTitle.setText(R.string.facebook);
            writeCount.setVisibility(View.GONE);
            break;
        case TWITTER:
            shareTitle.setText(R.string.twitter);
            String limitToast = String.format(Locale.US, getString(R.string.caption_limit), MAX_TEXT_TWITTER);
            TextHelper.limitEditText(shareInput, MAX_TEXT_TWITTER, writeCount, limitToast);
            break;
        }

        shareInput.setOnBackKeyListener(new BackKeyPreImeEditText.OnBackKeyListener() {
            @Override
            public void onPressedBackKey() {
            }
        });

        Button commit = (Button) view.findViewById(R.id.share_done_btn);
        commit.setOnClickListener(new CommitClick());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_SNS_TYPE, this.snsType);
        outState.putString(KEY_ACCESS_TOKEN, this.accessToken);
        outState.putString(KEY_ACCESS_TOKEN_SECRET, this.accessTokenSecret);

        // A null list writes nothing under the key, and restoreInstanceState then leaves
        // inviteIdList as it is.
        if(null != this.inviteIdList) {
            String[] inviteIdArray = this.inviteIdList.toArray(new String[this.inviteIdList.size()]);
            outState.putStringArray(KEY_INVITE_ID_ARRAY, inviteIdArray);
        }

        super.onSaveInstanceState(outState);
    }

    private void restoreInstanceState(final Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.snsType = (SnsType) savedInstanceState.getSerializable(KEY_SNS_TYPE);
            this.accessToken = savedInstanceState.getString(KEY_ACCESS_TOKEN);
            this.accessTokenSecret = savedInstanceState.getString(KEY_ACCESS_TOKEN_SECRET);

            String[] inviteIdArray = savedInstanceState.getStringArray(KEY_INVITE_ID_ARRAY);
            if(inviteIdArray != null) {
                // Arrays.asList returns a list backed by the array that is not a
                // java.util.ArrayList, which is why the commit copies it before calling putInvite.
                this.inviteIdList = Arrays.asList(inviteIdArray);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = getDialog().getWindow();
            if(window != null) {
                // Stretches the window to fill the screen from the top and asks for the keyboard
                // to stay shown while the editor is visible.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
                window.setAttributes(lp);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment leaves the foreground, balancing the
        // always-visible request in onResume.
        InputMethodManagerHelper.hideIME(getActivity(), this.shareInput);
    }

    private class CommitClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Nothing is sent while the fragment is detached from its activity.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                InputMethodManagerHelper.hideIME(getActivity(), shareInput);

                // Example with the note hi: the default invite text, a newline, the page URL, a
                // newline, then "hi" in double quotes. An empty note leaves only the invite text
                // and the URL.
                String inviteMsg = activity.getString(R.string.social_search_friend_invite_default_message);
                String pageUrl = UserProfileHelper.getUserPageUrl();

                String userMsg = shareInput.getText().toString();
                if(true == StringUtils.isEmpty(userMsg)) {
                    userMsg = "";
                }
                else {
                    userMsg = String.format(Locale.US, "\n\"%s\"", userMsg);
                }

                final String message = inviteMsg + "\n" + pageUrl + userMsg;

                ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(activity,
                        new HandyAsyncCommand() {
                            @Override
                            public boolean executeExceptionSafely() {
                                SNSUserAPI snsUserAPI = new SNSUserAPI();

                                boolean result;
                                // putInvite takes an ArrayList, so any other List, such as the one
                                // restoreInstanceState builds, is copied into a new ArrayList. An
                                // ArrayList is passed through with a cast.
                                if(!(inviteIdList instanceof ArrayList)) {
                                    result = snsUserAPI.putInvite(snsType, accessToken, accessTokenSecret,
                                            message, new ArrayList<>(inviteIdList));
                                }
                                else {
                                    result = snsUserAPI.putInvite(snsType, accessToken, accessTokenSecret,
                                            message, (ArrayList<String>)inviteIdList);
                                }

                                return result;
                            }

                            @Override
                            public void onResult(boolean result, Exception exception) {
                                // Closes the dialog whether or not the invite succeeded, then
                                // reports the boolean to the listener if one is set.
                                dismissAllowingStateLossRe();

                                if(onSocialInviteEventListener != null) {
                                    onSocialInviteEventListener.onResult(result);
                                }
                            }
                        });

                task.execute();
            }
        }
    }

    /**
     * Defaults snsType to FACEBOOK. The tokens and id list stay null unless setInvite is called
     * before create.
     */
    public static class Builder extends BaseDialogFragment.Builder {
        private SnsType snsType = SnsType.FACEBOOK;
        private String accessToken;
        private String accessTokenSecret;
        private List<String> inviteIdList;

        public Builder(FragmentActivity activity) {
            super(activity, SocialInviteDialogFragment.class);
            theme = R.style.DialogFragmentNoDimTheme;
        }

        public Builder setInvite(SnsType snsType, String accessToken, String accessTokenSecret,
                                 List<String> inviteIdList) {
            this.snsType = snsType;
            this.accessToken = accessToken;
            this.accessTokenSecret = accessTokenSecret;
            this.inviteIdList = inviteIdList;
            return this;
        }

        @Override
        public SocialInviteDialogFragment create() {
            SocialInviteDialogFragment fragment = (SocialInviteDialogFragment) super.create();
            fragment.setInvite(snsType, accessToken, accessTokenSecret, 
                    this.inviteIdList);
            return fragment;
        }
    }
}
