/*
 * Shows a full-window text editor where the user writes a message to share a link on Facebook or
 * Twitter, using stored access tokens. A Builder creates the fragment and passes the service,
 * tokens, link and picture in through setShare. These five values are written to and read back
 * from the saved-instance Bundle, so onCreateView can rebuild the view after recreation. For
 * Twitter the view starts a short-URL request, and if its result arrives it replaces the long link
 * at commit time. The commit button, the back key and the lifecycle callbacks each hide or show
 * the soft keyboard around their work.
 */
package jp.quatenex.pick.android.dialogfragment;

import android.app.Dialog;
import android.content.DialogInterface;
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
import android.widget.Toast;

import java.util.Locale;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.widget.textview.BackKeyPreImeEditText;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.InfraAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.helper.InputMethodManagerHelper;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.helper.TextHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.util.StringUtils;

public class ShareInputDialogFragment extends BaseDialogFragment {
    public final static String TAG = "ShareInputDialogFragment";

    private static final String KEY_SHARE = "share";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_ACCESS_TOKEN_SECRET = "accessTokenSecret";
    private static final String KEY_LINK = "link";
    private static final String KEY_PICTURE = "picture";

    public static enum SHARE { FACEBOOK, TWITTER; }

    /**
     * Used both as the Twitter input length limit and as the number formatted into the
     * caption_limit warning text.
     */
    private static final int MAX_TEXT_TWITTER = 100;

    /**
     * Filled only by a successful GetShortUrlAsync result and null until then. It is not saved in
     * the Bundle, so a recreated view requests it again in onCreateView.
     */
    private String shortUrl = null;

    private SHARE share;
    private String accessToken;
    private String accessTokenSecret;
    private String link;
    private String picture;

    private BackKeyPreImeEditText shareInput;
    private TextView shareTitle;

    /**
     * Reads the tokens out of the SocialService at once, so socialService must be non-null.
     * Builder.create calls this right after building the fragment.
     */
    public void setShare(SHARE share, SocialService socialService, String link, String picture) {
        this.share = share;
        this.accessToken = socialService.getAccessToken();
        this.accessTokenSecret = socialService.getAccessTokenSecret();
        this.link = link;
        this.picture = picture;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before the switch below, because on a recreated fragment the fields set by
        // setShare are empty and only the Bundle holds them.
        restoreInstanceState(savedInstanceState);

        View view = inflater.inflate(R.layout.dialogfragment_share_input, container, false);

        TextView writeCount = (TextView) view.findViewById(R.id.share_write_counter);
        shareInput = (BackKeyPreImeEditText) view.findViewById(R.id.share_write_editor);
        shareTitle = (TextView) view.findViewById(R.id.share_title);

        // Facebook hides the character counter. Twitter caps the input and starts fetching a short
        // form of the link, which commitTwitter prefers over the long one.
        switch (share) {
        case FACEBOOK:
            shareTitle.setText(R.string.facebook);
            writeCount.setVisibility(View.GONE);
            break;
        case TWITTER:
            shareTitle.setText(R.string.twitter);
            String limitToast = String.format(Locale.US, getString(R.string.caption_limit), MAX_TEXT_TWITTER);
            TextHelper.limitEditText(shareInput, MAX_TEXT_TWITTER, writeCount, limitToast);

            prepareShortUrlAsync(link);

            break;
        }

        // The back key, caught before the keyboard consumes it, goes through confirmDismiss so
        // that a written message is not dropped without asking.
        shareInput.setOnBackKeyListener(new BackKeyPreImeEditText.OnBackKeyListener() {
            @Override
            public void onPressedBackKey() {
                confirmDismiss();
            }
        });

        Button commit = (Button) view.findViewById(R.id.share_done_btn);
        commit.setOnClickListener(new CommitClick());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores exactly the five values restoreInstanceState reads, under the same keys. The
        // short URL is not among them.
        outState.putSerializable(KEY_SHARE, this.share);
        outState.putString(KEY_ACCESS_TOKEN, this.accessToken);
        outState.putString(KEY_ACCESS_TOKEN_SECRET, this.accessTokenSecret);
        outState.putString(KEY_LINK, this.link);
        outState.putString(KEY_PICTURE, this.picture);

        super.onSaveInstanceState(outState);
    }

    private void restoreInstanceState(final Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            this.share = (SHARE) savedInstanceState.getSerializable(KEY_SHARE);
            this.accessToken = savedInstanceState.getString(KEY_ACCESS_TOKEN);
            this.accessTokenSecret = savedInstanceState.getString(KEY_ACCESS_TOKEN_SECRET);
            this.link = savedInstanceState.getString(KEY_LINK);
            this.picture = savedInstanceState.getString(KEY_PICTURE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Dialog dialog = getDialog();
        if(dialog != null) {
            Window window = getDialog().getWindow();
            if(window != null) {
                // Stretches the dialog window to fill the screen, pins it to the top, and asks for
                // the keyboard to stay shown while the editor is visible.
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
        // always-visible request made in onResume.
        InputMethodManagerHelper.hideIME(getActivity(), this.shareInput);
    }

    private void prepareShortUrlAsync(String originalUrl) {
        FragmentActivity activity = this.getActivity();
        if(activity != null) {
            // Runs only while attached to an activity. With no activity no request is made and
            // shortUrl stays null, so Twitter falls back to the long link.
            HandyAsyncTaskRe task = new ErrorAwareAsyncTask(activity,
                    new GetShortUrlAsync(originalUrl), false);
            task.execute();
        }
    }

    /**
     * Command run by ErrorAwareAsyncTask: executeExceptionSafely asks InfraAPI for the short URL,
     * and onResult copies it into the outer fragment.
     */
    private class GetShortUrlAsync implements HandyAsyncCommand {
        private String originalUrl;
        String shortUrl;

        private GetShortUrlAsync(String originalUrl) {
            this.originalUrl = originalUrl;
        }

        @Override
        public boolean executeExceptionSafely() {
            InfraAPI infraAPI = new InfraAPI();
            this.shortUrl = infraAPI.getShortUrl(this.originalUrl);

            // Success means a non-null, non-empty string. An empty reply counts as failure and
            // leaves the fragment's shortUrl untouched.
            return (this.shortUrl != null) && !"".equals(this.shortUrl);
        }

        @Override
        public void onResult(boolean result, Exception exception) {
            if(true == result) {
                ShareInputDialogFragment.this.shortUrl = this.shortUrl;
            }
        }
    }

    private class CommitClick implements View.OnClickListener {
        /**
         * Set when a commit starts and cleared only in the success or failure callback, so further
         * taps are ignored while a share is pending.
         */
        private boolean commitOngoingFlag = false;

        @Override
        public void onClick(View v) {
            // Taps do nothing while link is null.
            if(link != null) {
                switch (share) {
                case FACEBOOK:
                    commitFacebook();
                    break;
                case TWITTER:
                    commitTwitter();
                    break;
                }
            }
        }

        private void commitFacebook() {
            if(true == this.commitOngoingFlag) {
                return;
            }

            this.commitOngoingFlag = true;

            FragmentActivity activity = getActivity();
            if (activity != null) {
                InputMethodManagerHelper.hideIME(getActivity(), shareInput);
                String message = shareInput.getText().toString();

                // On success, shows a completion toast and closes the dialog. On failure, brings
                // the keyboard back for a retry and shows the error text if one is given. Both
                // paths clear the ongoing flag.
                SocialHelper.facebookShareLink(activity, accessToken, message, link, picture, new SocialHelper.OnResultListener() {
                    @Override
                    public void onSucceed() {
                        ToastUx.show(Toast.LENGTH_SHORT, R.string.linecam_complete_share, Gravity.CENTER, 0);
                        dismissAllowingStateLossRe();

                        CommitClick.this.commitOngoingFlag = false;
                    }

                    @Override
                    public void onFail(String errMsg) {
                        InputMethodManagerHelper.showIME(getActivity(), shareInput);
                        if(errMsg != null) {
                            ToastUx.show(Toast.LENGTH_SHORT, errMsg, Gravity.CENTER, 0);
                        }

                        CommitClick.this.commitOngoingFlag = false;
                    }
                });

                // The statistics event is sent right after the share starts, before its result is
                // known.
                NStatHelper.sendEvent("end", "sendtofacebookbutton");
            }
        }

        private void commitTwitter() {
            if(true == this.commitOngoingFlag) {
                return;
            }

            this.commitOngoingFlag = true;

            FragmentActivity activity = getActivity();
            if (activity != null) {
                InputMethodManagerHelper.hideIME(getActivity(), shareInput);
                String message = shareInput.getText().toString();

                String curLink;
                boolean isDirectLink;
                // Example: if the short-URL request has not finished or has failed, the original
                // link is sent with isDirectLink true. Once it has succeeded, the short URL is
                // sent with isDirectLink false.
                if(shortUrl != null) {
                    curLink = shortUrl;
                    isDirectLink = false;
                }
                else {
                    curLink = link;
                    isDirectLink = true;
                }

                // Callback handling matches the Facebook path. The trailing arguments pass whether
                // the link is the original one, then false.
                SocialHelper.twitterShareLink(
                        activity, accessToken, accessTokenSecret, message, curLink, new SocialHelper.OnResultListener() {
                    @Override
                    public void onSucceed() {
                        ToastUx.show(Toast.LENGTH_SHORT, R.string.linecam_complete_share, Gravity.CENTER, 0);
                        dismissAllowingStateLossRe();

                        CommitClick.this.commitOngoingFlag = false;
                    }

                    @Override
                    public void onFail(String errMsg) {
                        InputMethodManagerHelper.showIME(getActivity(), shareInput);
                        if(errMsg != null) {
                            ToastUx.show(Toast.LENGTH_SHORT, errMsg, Gravity.CENTER, 0);
                        }

                        CommitClick.this.commitOngoingFlag = false;
                    }
                }, isDirectLink, false);

                NStatHelper.sendEvent("end", "sendtotwitterbutton");
            }
        }
    }

    private void confirmDismiss() {
        // An empty editor closes at once. Otherwise an alert with this dialog's title asks first,
        // and only its OK button hides the keyboard and closes.
        if(true == StringUtils.isEmpty(shareInput.getText().toString())) {
            InputMethodManagerHelper.hideIME(getActivity(), shareInput);
            dismissAllowingStateLossRe();
        }
        else {
            new AlertDialogFragment.Builder(getActivity())
                    .setTitle(shareTitle.getText())
                    .setMessage(R.string.share_input_cancel_confirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            InputMethodManagerHelper.hideIME(getActivity(), shareInput);
                            dismissAllowingStateLossRe();
                        }
                    })
                    .setSimpleNegativeButton()
                    .show();
        }
    }

    /**
     * Collects the share settings and applies them in create. share defaults to FACEBOOK, but
     * setShare must still be called with a non-null SocialService before create, because create
     * hands that service to the fragment's setShare.
     */
    public static class Builder extends BaseDialogFragment.Builder {
        private SHARE share = SHARE.FACEBOOK;
        private SocialService socialService;
        private String link;
        private String picture;

        public Builder(FragmentActivity activity) {
            super(activity, ShareInputDialogFragment.class);
            theme = R.style.DialogFragmentNoDimTheme;
        }

        public Builder setShare(SHARE share, SocialService socialService, String link, String picture) {
            this.share = share;
            this.socialService = socialService;
            this.link = link;
            this.picture = picture;
            return this;
        }

        @Override
        public ShareInputDialogFragment create() {
            // The parent builder creates the instance from the class passed to its constructor, so
            // this cast matches that class.
            ShareInputDialogFragment fragment = (ShareInputDialogFragment) super.create();
            fragment.setShare(share, socialService, link, picture);
            return fragment;
        }
    }
}
