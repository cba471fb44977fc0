/*
 * Base screen for login activities: it holds up to four error-line views, spreads multi-line
 * messages across them, and finishes with RESULT_OK after a successful login. Each inner
 * AsyncCommand does its network work in executeExceptionSafely through LoginHelperImpl or
 * LineApiImpl and stores the result in a field. Its onSucceeded, onFailed and onException read
 * that field, so they depend on execution having run first. An UNREGISTERED_OAUTH failure opens
 * NewLinkAccountActivity with one of the request codes, and other failures go to setErrorMessage.
 * Subclasses must call initUI after their layout is set, or the error views stay null and messages
 * are dropped.
 */
package jp.quatenex.android.common.login;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.login.api.LineAPI;
import jp.quatenex.android.common.login.api.LineApiImpl;
import jp.quatenex.android.common.login.manager.LoginHelperImpl;
import jp.quatenex.android.common.login.model.LineProfileInfo;
import jp.quatenex.android.common.login.model.LoginResultInfo;
import jp.quatenex.android.common.login.model.LoginResultInfo.ResultCode;
import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.line.android.sdk.auth.LineAuth;

public class BaseLoginActivity extends FragmentActivity {

    /**
     * <p>エラーメッセージの最大表示行数。</p>
     * <p>超えた行は最終行に追加される。</p>
     */
    static final int MAX_ERROR_LINE = 4;
    
    /**
     * Request codes for screens started from here. The Twitter, Facebook, OpenID and LINE
     * registration codes are passed to NewLinkAccountActivity below, and the values run
     * consecutively so a result callback can tell them apart.
     */
    public static final int REQUEST_REGISTER_NAVER_ACCOUNT       = 22125;
    public static final int REQUEST_LIVEDOOR_LOGIN               = 22126;
    public static final int REQUEST_REGISTER_TWITTER_ACCOUNT     = 22127;
    public static final int REQUEST_REGISTER_FACEBOOK_ACCOUNT    = 22128;
    public static final int REQUEST_REGISTER_OPEN_ID_ACCOUNT     = 22129;
    public static final int REQUEST_REGISTER_LINE_ACCOUNT        = 22130;
    public static final int REQUEST_NAVER_JAPAN_LOGIN            = 22131;
    public static final int REQUEST_YAHOO_LOGIN                  = 22132;

    private static final LogObject LOG = Const.LOGIN_LOG;

    /**
     * One slot per displayable error line, sized by MAX_ERROR_LINE. Slots stay null until initUI
     * binds them, and every reader checks for null, so calls made before initUI change nothing.
     */
    TextView[] errorTextArray = new TextView[MAX_ERROR_LINE];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run after the layout is set, since findViewById finds nothing before that; the four
     * hard-coded indices have to match MAX_ERROR_LINE.
     */
    protected void initUI() {
        errorTextArray[0] = (TextView) findViewById(R.id.error_text1);
        errorTextArray[1] = (TextView) findViewById(R.id.error_text2);
        errorTextArray[2] = (TextView) findViewById(R.id.error_text3);
        errorTextArray[3] = (TextView) findViewById(R.id.error_text4);
    }

    /**
     * Completes a normal login: calls LoginFacade.saveUdidInPrefsNonParam, hides the errors, and
     * returns the launching intent as the result with RESULT_OK before closing the screen.
     */
    public void loginSucceeded() {
        LoginFacade.saveUdidInPrefsNonParam();

        clearErrorMessage();

        setResult(RESULT_OK, getIntent());

        finish();
    }
    
    /**
     * Same as loginSucceeded, but also puts the LineAuth into the result intent under the extra
     * key "lineAuth" so the caller can read it back.
     */
    public void lineLoginSucceeded(LineAuth auth) {
    	
        LoginFacade.saveUdidInPrefsNonParam();

        clearErrorMessage();

        getIntent().putExtra("lineAuth", auth);
        setResult(RESULT_OK, getIntent());

        finish();
    }

    /**
     * GONE rather than INVISIBLE, so hidden lines take no layout space.
     */
    protected void clearErrorMessage() {
        for (final TextView textView : errorTextArray) {
            if (textView != null) {
                textView.setVisibility(View.GONE);
                textView.setText("");
            }
        }
    }

    /**
     * Clears the old message first, then shows each newline-separated piece in its own view.
     * Pieces beyond MAX_ERROR_LINE are appended to the last view with no separator:
     * "a\nb\nc\nd\ne" fills the four views with a, b, c and "de".
     */
    protected void setErrorMessage(String errorMsg) {
        clearErrorMessage();

        if (!StringUtils.isBlank(errorMsg)) {
            // String.split drops trailing empty strings, so a message that ends in newlines does
            // not produce empty visible lines.
            final String[] msgs = errorMsg.split("\n");
            for (int i = 0; i < msgs.length; ++i) {
                if (i < MAX_ERROR_LINE) {
                    final TextView textView = errorTextArray[i];
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(msgs[i]);
                    }
                }
                else {
                    final TextView textView = errorTextArray[MAX_ERROR_LINE - 1];
                    if (textView != null) {
                        textView.append(msgs[i]);
                    }
                }
            }
        }
    }

    /**
     * Hides the keyboard only when the input method is accepting text and some view has focus; the
     * focused view's window token is what the hide call needs.
     */
    public void hideKeyboard() {
        final InputMethodManager inputManager =
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager.isAcceptingText() && getCurrentFocus() != null) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * 渡された文字列がnull or ブランクの場合、
     * StringBuilderに文字を追加する
     * 
     * @param sb
     * @param editText
     * @param ifBlankAppend
     */
    public static void appendErrorWhenEditTextBlank(
                           StringBuilder sb, final String editText,
                           final String ifBlankAppend) {
        // Builds a newline-joined list for setErrorMessage. Starting from an empty sb with a blank
        // email, sb becomes just that text; a second blank field then adds "\n" plus its text,
        // giving two display lines.
        if (StringUtils.isBlank(editText)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(ifBlankAppend);
        }
    }

    /**
     * 渡された文字列がnullでもブランクでもない場合、
     * StringBuilderにその文字列を追加する
     * 
     * @param sb
     * @param ifNotBlankAppend
     */
    public static void appendErrorWhenErrorNotBlank(StringBuilder sb,
                                             final String ifNotBlankAppend) {
        // Uses the same newline joining, so ready-made messages and field checks can share one
        // builder.
        if (StringUtils.isNotBlank(ifNotBlankAppend)) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(ifNotBlankAppend);
        }
    }

    /**
     * Email-and-password login through naverLoginAndSaveLoginInfo, whose result the callbacks
     * read.
     */
    public class LoginAsyncCommand implements AsyncCommand {
        Context context;
        String email;
        String password;
        LoginResultInfo loginResult;

        public LoginAsyncCommand(Context context, String email, String password) {
            this.context  = context;
            this.email    = email;
            this.password = password;
        }

        public boolean executeExceptionSafely() {
            LoginHelperImpl loginHelper = new LoginHelperImpl();
            loginResult = loginHelper.naverLoginAndSaveLoginInfo(context, email, password);

            return loginResult.succeeded();
        }

        public void onSucceeded() {
            loginSucceeded();
        }

        public void onFailed() {
            setErrorMessage(loginResult.getErrorMessage());

            // パスワード不正の場合は入力欄をクリアする
            if ( loginResult.getResultCode().equals(ResultCode.PASSWORD_INVALID)
                    || loginResult.getResultCode().equals(ResultCode.PASSWORD_MISMATCH)) {
                // Looks the field up in the enclosing activity, so layouts without passwd_edit
                // skip the clear.
                ClearableEditText passwordEditText = (ClearableEditText) findViewById(R.id.passwd_edit);
                if (passwordEditText != null) {
                    passwordEditText.setText("");
                }
            }
        }

        /**
         * The message comes from the caller, not from loginResult, which stays unset if execution
         * threw before the assignment.
         */
        public void onException(Exception e, String errorMsg) {
            setErrorMessage(errorMsg);
        }
    }

    /**
     * Token-based OAuth login. userName and userNick are not sent to the login call; they are only
     * forwarded to the registration screen on failure.
     */
    public class OauthLoginAsyncCommand implements AsyncCommand {
        Activity activity;

        OAuthType    oauthType;
        String       accessToken;
        String       tokenSecret;
        String       userName;
        String       userNick;
        LoginResultInfo loginResult;

        public OauthLoginAsyncCommand(Activity activity, OAuthType   oauthType,
                                                          String accessToken,
                                                          String tokenSecret,
                                                          String userName,
                                                          String userNick) {
            this.activity    = activity;
            this.oauthType   = oauthType;
            this.accessToken = accessToken;
            this.tokenSecret = tokenSecret;
            this.userName    = userName;
            this.userNick    = userNick;
        }

        public boolean executeExceptionSafely() {
            LoginHelperImpl loginHelper = new LoginHelperImpl();
            loginResult = loginHelper.oauthLoginAndSaveLoginInfo(activity, oauthType.getCode(),
                                                    accessToken, tokenSecret);
            return loginResult.succeeded();
        }

        public void onSucceeded() {
            loginSucceeded();
        }

        public void onFailed() {
            // An unlinked account goes to registration instead of showing an error. FACEBOOK gets
            // 22128, and every other type falls back to the Twitter code 22127.
            if (loginResult.getResultCode() == ResultCode.UNREGISTERED_OAUTH) {
                int requestCode = REQUEST_REGISTER_TWITTER_ACCOUNT;
                if (oauthType == OAuthType.FACEBOOK) {
                    requestCode = REQUEST_REGISTER_FACEBOOK_ACCOUNT;
                }
                NewLinkAccountActivity.startActivityForResultOauth(activity, requestCode, oauthType,
                        userName, userNick, accessToken, tokenSecret);

            } else {
                Const.LOGIN_LOG.debug(oauthType.getCode() + " login fail:" + loginResult.errorMessage);
                setErrorMessage(loginResult.getErrorMessage());
            }
        }

        public void onException(Exception e, String errorMsg) {
            setErrorMessage(errorMsg);
            Const.LOGIN_LOG.debug(oauthType.getCode() + " login exception:" + errorMsg);

        }
    }

    /**
     * OpenID login with the same unregistered-account routing as the OAuth command, but always
     * using REQUEST_REGISTER_OPEN_ID_ACCOUNT and forwarding the OpenID type.
     */
    public class OpenIdLoginAsyncCommand implements AsyncCommand {
        Activity activity;
        String openId;
        String accessToken;
        OAuthType openIdType;
        LoginResultInfo loginResult;

        public OpenIdLoginAsyncCommand(Activity activity, String openId,
                                       String accessToken, OAuthType openIdType) {
            this.activity    = activity;
            this.openId      = openId;
            this.accessToken = accessToken;
            this.openIdType  = openIdType;
        }

        public boolean executeExceptionSafely() {
            LoginHelperImpl loginHelper = new LoginHelperImpl();
            loginResult = loginHelper.openIdLoginAndSaveLoginInfo(activity, openId, accessToken);
            return loginResult.succeeded();
        }

        public void onSucceeded() {
            loginSucceeded();
        }

        public void onFailed() {
            if (loginResult.getResultCode() == ResultCode.UNREGISTERED_OAUTH) {
                NewLinkAccountActivity.startActivityForResultOpenId(activity,
                                                                    BaseLoginActivity.REQUEST_REGISTER_OPEN_ID_ACCOUNT,
                                                                    openId,
                                                                    accessToken,
                                                                    openIdType);
            } else {
                setErrorMessage(loginResult.getErrorMessage());
                Const.LOGIN_LOG.debug("OpenId login onFailed " + loginResult.errorMessage);
            }
        }

        public void onException(Exception e, String errorMsg) {
            setErrorMessage(errorMsg);
            Const.LOGIN_LOG.debug("OpenId login exception " + errorMsg);
        }
    }

    /**
     * LINE login keyed by the mid from LineAuth. LoginFacade's stored LineAuth is set only on
     * success and reset to null on failure or exception.
     */
    public class LineLoginAsyncCommand implements AsyncCommand {
        LineAuth lineAuth;
        LoginResultInfo loginResult;
        boolean isLogoutEvent = false;
        Activity activity;

        public LineLoginAsyncCommand(Activity activity, LineAuth auth) {
            this.activity = activity;
            this.lineAuth = auth;
        }

        public boolean executeExceptionSafely() {

            LoginHelperImpl loginHelper = new LoginHelperImpl();
            loginResult = loginHelper.lineAuthLoginAndSaveLoginInfo(activity, lineAuth.getMid());
            return loginResult.succeeded();
        }

        public void onSucceeded() {
        	LoginFacade.setLineAuth(lineAuth);
        	lineLoginSucceeded(lineAuth);
        }

        public void onFailed() {

        	LoginFacade.setLineAuth(null);
        	
            // An unlinked account needs the LINE profile before registration. This branch casts
            // activity to LoginActivity, so it only works when started from one.
            if (loginResult.getResultCode() == ResultCode.UNREGISTERED_OAUTH) {

                // 未連携のアカウントなのでプロフィールを取得して新規連携画面へ
                ((LoginActivity) activity).getLineProfileInfoFromLineServerAndStartNewLinkActivity(lineAuth);

            }

            else {
                setErrorMessage(loginResult.getErrorMessage());
                Const.LOGIN_LOG.debug("Line login onFailed " + loginResult.errorMessage);
                
            }
        }

        /**
         * Unlike the other commands, this shows no error message; it only clears the stored
         * LineAuth.
         */
        public void onException(Exception e, String errorMsg) {

        	LoginFacade.setLineAuth(null);
        }
    }

    /**
     * LINEからユーザープロフィールを取得し、
     * 取得できたら新規連携画面(NewLinkAccountActivity)を開く。
     */
    public class LineProfileInfoAndStartNewLinkAsyncCommand implements AsyncCommand {
        LineAuth lineAuth;
        LineProfileInfo profileInfo;

        Activity activity;


        public LineProfileInfoAndStartNewLinkAsyncCommand(Activity activity, LineAuth auth) {

            this.activity = activity;
            this.lineAuth = auth;
            // Starts as an empty profile, so the field is not null before execution replaces it.
            this.profileInfo = new LineProfileInfo();
        }

        public boolean executeExceptionSafely() {

            LineAPI lineApi = new LineApiImpl();

            profileInfo = lineApi.getLineUserProfile(lineAuth.getAccessToken());
            // Success needs the profile's mid to equal the one in LineAuth and a display name to
            // be present, because onSucceeded passes that display name to NewLinkAccountActivity.
            if (lineAuth.getMid().equals(profileInfo.mid) && profileInfo.displayName != null && profileInfo.mid != null) {
                return true;
            }


            return false;
        }

        public void onSucceeded() {

            NewLinkAccountActivity.startActivityForResultLine(activity, REQUEST_REGISTER_LINE_ACCOUNT, profileInfo.displayName, lineAuth);

        }

        public void onFailed() {

            // When the mids match, profileInfo.mid cannot be null, so the only failed check left
            // is a null display name, which the second message covers.
            if (!lineAuth.getMid().equals(profileInfo.mid)) {
                LOG.error("User mid is discordant");
            }
            else {
                LOG.error("User Profile info is Empty");

            }
        }

        /**
         * Only logs: the user sees no message and no screen opens.
         */
        public void onException(Exception e, String errorMsg) {
            LOG.error(e);
        }
    }
}
