/*
 * Runs the screen where a user who signed in through an outside account picks a nickname and
 * creates a linked account, then hands the resulting credentials back to the activity that
 * launched it. One of three static launchers packs the sign-in data into intent extras, and
 * onCreate unpacks them into the public fields. initUI and initNstatAreaCode then set the logo,
 * the labels and the stats area code from oauthType. On the register click, oauthType selects one
 * of three AsyncCommand classes, each run inside a LoginProgressAsyncTask. Success returns
 * RESULT_OK with an extras intent and finishes. A failure or exception only shows a message in
 * errorText and leaves the screen open for another try.
 */
package jp.quatenex.android.common.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.StringTokenizer;

import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.login.api.JoinAPI;
import jp.quatenex.android.common.login.api.JoinAPIImpl;
import jp.quatenex.android.common.login.manager.LinkLoginManager;
import jp.quatenex.android.common.login.model.JoinResult;
import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.android.common.login.util.LanguageUtil;
import jp.quatenex.android.common.login.util.LoginWebViewer;
import jp.quatenex.android.common.login.util.LoginWebViewer.LoginPage;
import jp.quatenex.android.common.login.util.NStatUtil;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.login.helper.LoginProgressAsyncTask;
import jp.quatenex.line.android.sdk.auth.LineAuth;

/**
 * sns id - 계정연동 액티비티
 * 
 */
public class NewLinkAccountActivity extends Activity {
    // 인텐트에 담기는 parameters
    public static final String PARAM_OAUTH_TYPE = "oauthType";
    /**
     * Extra keys shared by the launchers, onCreate and the result intents. PARAM_OAUTH_TYPE
     * carries an OAuthType enum on the way in. On the way out it is a code string for the openId
     * and OAuth results, but the enum for the LINE result.
     */
    public static final String PARAM_USER_NAME = "userName";
    public static final String PARAM_USER_NICK = "userNick";
    public static final String PARAM_ACCESS_TOKEN = "accessToken";
    public static final String PARAM_TOKEN_SECRET = "tokenSecret";
    public static final String PARAM_OPEN_ID = "openId";
    public static final String PARAM_LINE_AUTH = "lineAuth";

    public static final String PARAM_OPEN_ID_TYPE = "openIdType";

    /**
     * Filled once in onCreate from the launch extras. Launchers leave out the extras that do not
     * apply, so openId, tokenSecret and lineAuth may be null. userNick is later replaced by the
     * text typed into nickEdit.
     */
    public String openId;
    public OAuthType oauthType;
    public String userName;
    public String userNick;
    public String accessToken;
    public String tokenSecret;
    public LineAuth lineAuth;

    /**
     * Stats area code sent with every NStatUtil.click. initNstatAreaCode overwrites it for
     * TWITTER, FACEBOOK, LIVEDOOR and YAHOO, so LINE and any other type keep this value.
     */
    private String areaCode = "jom";

    /** 가입하기 버튼클릭 */
    private final String itemCodeJoin = "joinmember";

    /** '네이버' */
    private final String itemCodeNaver = "naver";

    /** '이용약관' */
    private final String itemCodeRules = "rules";

    /** '개인정보보호방침' */
    private final String itemCodePrivacy = "privacy";

    // 뒤로가기 버튼
    private final String itemCodeBack = "backbutton";

    LinkLoginManager linkLoginManager = null;
    /**
     * Both views are bound in initUI. setErrorMessage, clearErrorMessage and
     * onClickRegisterAccountBtn assume initUI has already run.
     */
    TextView errorText;
    ClearableEditText nickEdit;

    /**
     * facebook or twitter 연동로그인 페이지로 이동
     * 
     * @param frmActivity
     * @param resultCode
     * @param oAuthType
     * @param userName
     * @param userNick
     * @param accessToken
     * @param tokenSecret
     */
    public static void startActivityForResultOauth(Activity frmActivity, int resultCode, OAuthType oAuthType, String userName, String userNick,
            String accessToken, String tokenSecret) {
        // Puts no PARAM_OPEN_ID and no PARAM_LINE_AUTH, so openId and lineAuth are null in
        // onCreate. resultCode is passed through as the request code of startActivityForResult.
        Intent intent = new Intent(frmActivity, NewLinkAccountActivity.class);
        intent.putExtra(PARAM_OAUTH_TYPE, oAuthType);
        intent.putExtra(PARAM_USER_NAME, userName);
        intent.putExtra(PARAM_USER_NICK, userNick);
        intent.putExtra(PARAM_ACCESS_TOKEN, accessToken);
        intent.putExtra(PARAM_TOKEN_SECRET, tokenSecret);
        frmActivity.startActivityForResult(intent, resultCode);
    }

    /**
     * yahoo or livedoor 연동로그인 페이지
     * 
     * @param fromActivity
     * @param resultCode
     * @param openId
     * @param accessToken
     * @param openIdType
     */
    public static void startActivityForResultOpenId(Activity fromActivity, int resultCode, String openId, String accessToken, OAuthType openIdType) {
        // The raw openId doubles as the displayed user name. The nickname suggestion depends on
        // the type. LIVEDOOR gets the last path segment of the openId, YAHOO gets an empty string,
        // and any other type gets no nick extra at all.
        Intent intent = new Intent(fromActivity, NewLinkAccountActivity.class);
        intent.putExtra(NewLinkAccountActivity.PARAM_OAUTH_TYPE, openIdType);
        intent.putExtra(NewLinkAccountActivity.PARAM_OPEN_ID, openId);
        intent.putExtra(NewLinkAccountActivity.PARAM_ACCESS_TOKEN, accessToken);
        intent.putExtra(NewLinkAccountActivity.PARAM_USER_NAME, openId);
        if (openIdType == OAuthType.LIVEDOOR) {
            // For example, an openId of "a/b/taro/" yields "taro", because getIdFromOpenId skips
            // empty segments.
            intent.putExtra(NewLinkAccountActivity.PARAM_USER_NICK, getIdFromOpenId(openId));
        }
        else if (openIdType == OAuthType.YAHOO) {
            intent.putExtra(NewLinkAccountActivity.PARAM_USER_NICK, "");
        }
        fromActivity.startActivityForResult(intent, resultCode);
    }

    /**
     * LINE 연동로그인 페이지로 이동
     * 
     * @param fromActivity
     * @param resultCode
     * @param lineName
     * @param lineAuth
     */
    public static void startActivityForResultLine(Activity fromActivity, int resultCode, String lineName, LineAuth lineAuth) {
        // LINE carries no access token or secret. The user id travels inside the parcelable
        // LineAuth, and the nick and openId are sent as empty strings.
        Intent intent = new Intent(fromActivity, NewLinkAccountActivity.class);
        intent.putExtra(PARAM_OAUTH_TYPE, OAuthType.LINE);
        intent.putExtra(NewLinkAccountActivity.PARAM_LINE_AUTH, lineAuth);
        intent.putExtra(PARAM_USER_NAME, lineName);
        intent.putExtra(PARAM_USER_NICK, "");
        intent.putExtra(PARAM_OPEN_ID, "");
        fromActivity.startActivityForResult(intent, resultCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_new_link_account);

        // Expects the extras written by one of the static launchers above. oauthType must be
        // present, because initUI and initNstatAreaCode both switch on it.
        Bundle extras = getIntent().getExtras();
        // The enum was stored as a Serializable extra, so it is read back with get() and cast
        // rather than with a typed getter.
        oauthType = (OAuthType) extras.get(PARAM_OAUTH_TYPE);
        userName = extras.getString(PARAM_USER_NAME);
        userNick = extras.getString(PARAM_USER_NICK);
        accessToken = extras.getString(PARAM_ACCESS_TOKEN);
        tokenSecret = extras.getString(PARAM_TOKEN_SECRET);
        openId = extras.getString(PARAM_OPEN_ID);
        // LineAuth is stored as a Parcelable and is only present for LINE launches. It is null
        // otherwise.
        lineAuth = extras.getParcelable(PARAM_LINE_AUTH);

        // initUI must run before anything touches nickEdit or errorText. initNstatAreaCode only
        // changes the code sent with later clicks.
        initUI();
        initNstatAreaCode();
    }

    /**
     * 계정만들기 버튼 클릭시 호출
     * 
     * @param view
     */
    public void onClickRegisterAccountBtn(View view) {
        NStatUtil.click(areaCode, itemCodeJoin);

        // The typed text replaces the prefilled userNick, and the join commands send this value.
        userNick = nickEdit.getText();
        // Only an empty field is rejected. Input made only of spaces has nonzero length and goes
        // on to the server.
        if (userNick.length() == 0) {
            // 사용자 이름 입력 필요
            setErrorMessage(getString(R.string.loginUserNameNeeded));
        }
        else {
            // Hides the keyboard before the progress dialog appears.
            hideKeyboard();
            // LIVEDOOR and YAHOO use the openId join and LINE uses the LINE join. Every remaining
            // type, including any new OAuthType constant, falls through to oauthJoin with
            // accessToken and tokenSecret.
            if ((oauthType == OAuthType.LIVEDOOR) || (oauthType == OAuthType.YAHOO)) {
                // livedoor or yahoo 연동로그인 페이지
                openIdJoin();
            }
            else if (oauthType == OAuthType.LINE) {
                lineAuthJoin();
            }
            else { // facebook or twitter 연동로그인 페이지
                oauthJoin();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Logs the back click and then lets the default handling finish the activity. No result is
        // set, so the caller sees RESULT_CANCELED.
        NStatUtil.click(areaCode, itemCodeBack);
        super.onBackPressed();
    }

    /**
     * Public and taking a single View, which is the signature Android requires for click handlers
     * bound from layout XML. The two handlers below follow the same pattern and open the matching
     * LoginPage.
     */
    public void onClickNaverText(View view) {
        NStatUtil.click(areaCode, itemCodeNaver);

        LoginWebViewer.startWebViewer(this, LoginPage.naver);
    }

    public void onClickRulesText(View view) {
        NStatUtil.click(areaCode, itemCodeRules);

        LoginWebViewer.startWebViewer(this, LoginPage.rules);
    }

    public void onClickPrivacyText(View view) {
        NStatUtil.click(areaCode, itemCodePrivacy);

        LoginWebViewer.startWebViewer(this, LoginPage.privacy);
    }

    /**
     * facebook or twitter 인증
     */
    public void oauthJoin() {
        // Passes the type as its code string, so OauthJoinAsyncCommand both sends and returns a
        // String rather than the enum.
        LoginProgressAsyncTask oauthJoinAsyncTask = new LoginProgressAsyncTask(this, new OauthJoinAsyncCommand(this, userNick, oauthType.getCode(),
                accessToken, tokenSecret));
        oauthJoinAsyncTask.setProgressMessage(getString(R.string.loginProgressRegisterAccount));
        oauthJoinAsyncTask.execute();
    }

    /**
     * livedoor or yahoo 인증
     */
    public void openIdJoin() {
        // The OpenIdJoinAsyncCommand uses the same progress message as the other two join paths.
        LoginProgressAsyncTask openIdJoinAsyncTask = new LoginProgressAsyncTask(this, new OpenIdJoinAsyncCommand(this, userNick, openId, accessToken));
        openIdJoinAsyncTask.setProgressMessage(getString(R.string.loginProgressRegisterAccount));
        openIdJoinAsyncTask.execute();
    }

    /**
     * LINE 인증
     */
    public void lineAuthJoin() {
        LoginProgressAsyncTask lineJoinAsyncTask = new LoginProgressAsyncTask(this, new LineJoinAsyncCommand(this, userNick, lineAuth));
        lineJoinAsyncTask.setProgressMessage(getString(R.string.loginProgressRegisterAccount));
        lineJoinAsyncTask.execute();
    }

    private void initUI() {
        // 각각의 서비스 타입에 따라 로고 설정
        ImageView iv = (ImageView) findViewById(R.id.login_oauth_type);
        // Picks the service logo. Any type without a case keeps whatever image the layout sets.
        switch (oauthType) {
            case TWITTER:
                iv.setImageResource(R.drawable.account_service_icon03);
                break;
            case FACEBOOK:
                iv.setImageResource(R.drawable.account_service_icon02);
                break;
            case LIVEDOOR:
                iv.setImageResource(R.drawable.login_icon_signup_ld);
                break;
            case LINE:
                iv.setImageResource(R.drawable.account_service_icon01);
                break;
            case YAHOO:
                iv.setImageResource(R.drawable.account_service_icon05);
                break;
            default:
                break;
        }

        TextView userNameStatic = (TextView) findViewById(R.id.user_name_static);
        userNameStatic.setText(R.string.naverJapanId);

        TextView loginLinkNameTextView = (TextView) findViewById(R.id.login_link_name);
        loginLinkNameTextView.setText(userName);

        // 이름 입력하는 곳-에딧
        nickEdit = (ClearableEditText) findViewById(R.id.email_edit);
        // Strips spaces from the suggested nickname, so "Taro Yamada" is prefilled as
        // "TaroYamada". userNick must be non-null here.
        userNick = userNick.replace(" ", "");
        nickEdit.setText(userNick);
        nickEdit.setLabel(getString(R.string.inputNaverJapanId));

        errorText = (TextView) findViewById(R.id.error_text);

        ViewGroup loginGuideTextContainer = (ViewGroup) findViewById(R.id.login_naver_agree_text_container);
        // Inflates the agreement text for the current locale into this container.
        inflateGuideMessageUI(loginGuideTextContainer);

        Button registerButton = (Button) findViewById(R.id.register_account_btn);
        registerButton.setText(R.string.loginRegisterLinkAccount);

        TextView naverCorpTextView = (TextView) findViewById(R.id.login_naver_corporation);
        naverCorpTextView.setText(R.string.loginNaverCorporation);

        // 계정만들기 표시하는 곳-헤더
        HeaderHelper.setTitle(this, R.string.loginRegisterAccount);
    }

    private void inflateGuideMessageUI(ViewGroup root) {
        int resId;
        // Picks one agreement layout per login locale. Any locale flag without a case gets the
        // English layout.
        switch (LanguageUtil.getLoginLocaleFlag()) {
            case ja:
                resId = R.layout.login_new_link_account_chk_ja;
                break;
            case ko:
                resId = R.layout.login_new_link_account_chk_ko;
                break;
            case zh_CN:
                resId = R.layout.login_new_link_account_chk_zh;
                break;
            case zh_TW:
                resId = R.layout.login_new_link_account_chk_zhtw;
                break;
            default:
                resId = R.layout.login_new_link_account_chk_en;
                break;
        }
        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with root attaches the layout to the container, so the findViewById calls
        // below search that container.
        vi.inflate(resId, root);
        // Only these three phrases are underlined. The layouts may differ in which pieces they
        // contain, and setTextView skips any id that the chosen layout does not have.
        setTextView(root, R.id.login_chk_text_naver_is, makeUnderLineText(getString(R.string.loginChkNaver)));
        setTextView(root, R.id.login_chk_text_of, R.string.loginChkOf);
        setTextView(root, R.id.login_chk_text_rules, makeUnderLineText(getString(R.string.loginChkRules)));
        setTextView(root, R.id.login_chk_text_and, R.string.loginChkAnd);
        setTextView(root, R.id.login_chk_text_privacy, makeUnderLineText(getString(R.string.loginChkPrivacy)));
        setTextView(root, R.id.login_chk_text_at, R.string.loginChkAt);
        setTextView(root, R.id.login_chk_text_agree, R.string.loginChkAgree);
        setTextView(root, R.id.login_chk_text_agree2, R.string.loginChkAgree2);
    }

    /**
     * Takes a CharSequence so the UnderlineSpan survives. The int overload resolves a string
     * resource instead.
     */
    private static void setTextView(View parent, int viewId, CharSequence text) {
        TextView tv = (TextView) parent.findViewById(viewId);
        if (tv != null) {
            tv.setText(text);
        }
    }

    private static void setTextView(View parent, int viewId, int textId) {
        TextView tv = (TextView) parent.findViewById(viewId);
        if (tv != null) {
            tv.setText(textId);
        }
    }

    private static SpannableString makeUnderLineText(String string) {
        SpannableString spannableString = new SpannableString(string);
        // The span covers the whole string, from 0 to its length, with no flags.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        return spannableString;
    }

    /**
     * Always clears first, so passing null leaves the error hidden. Any non-null message shows the
     * view, and that includes "" from showJoinErrorMessage, which gives a visible but empty error
     * line.
     */
    protected void setErrorMessage(String msg) {
        clearErrorMessage();
        if (msg != null) {
            errorText.setText(msg);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows only the first non-empty error, in the order auth, email, password, login, nickname.
     * For example, empty authError and emailError with a non-empty passwordError shows the
     * password message. A true result, or one with all fields empty, leaves errorMsg as "". Each
     * error field must be non-null because length() is called on it.
     */
    private void showJoinErrorMessage(JoinResult loginResult) {
        String errorMsg = "";
        if (loginResult.result == false) {
            if (loginResult.authError.length() > 0) {
                errorMsg = loginResult.authError;
            }
            else if (loginResult.emailError.length() > 0) {
                errorMsg = loginResult.emailError;
            }
            else if (loginResult.passwordError.length() > 0) {
                errorMsg = loginResult.passwordError;
            }
            else if (loginResult.loginError.length() > 0) {
                errorMsg = loginResult.loginError;
            }
            else if (loginResult.nicknameError.length() > 0) {
                errorMsg = loginResult.nicknameError;
            }
        }
        setErrorMessage(errorMsg);
    }

    private void clearErrorMessage() {
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    /**
     * 키보드 꺼지게
     */
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // 사용자의 키보드가 텍스트를 입력 받고 있는 상태라면
        if (inputManager.isAcceptingText()) {
            // Uses the window token of the focused view and only acts when the input method is
            // currently taking text.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 키보드 이외에부분 선택시
     * 
     * @param view
     */
    public void onClickRootLayout(View view) {
        hideKeyboard();
    }

    /**
     * Keeps overwriting id so the last "/" token wins. StringTokenizer drops empty tokens, so
     * "x/y/" returns "y", a string with no slash returns itself, and "" or "///" returns "".
     */
    public static String getIdFromOpenId(String openId) {
        String id = "";
        StringTokenizer st1 = new StringTokenizer(openId, "/");
        while (st1.hasMoreTokens()) {
            id = st1.nextToken();
        }
        return id;
    }

    private void initNstatAreaCode() {
        // Must run after oauthType is set. Unlike initUI, it has no case for LINE.
        switch (oauthType) {
            case TWITTER:
                areaCode = "tjm";
                break;
            case FACEBOOK:
                areaCode = "fjm";
                break;
            case LIVEDOOR:
                areaCode = "ljm";
                break;
            case YAHOO:
                areaCode = "yjm";
                break;
            default:
                break;
        }
    }

    /**
     * livedoor or yahoo 계정으로 가입 요청
     * 
     */
    public class OpenIdJoinAsyncCommand implements AsyncCommand {
        /**
         * The command classes are inner classes, so their callbacks use the activity's setResult,
         * finish and error-view helpers directly. The activity field is used only to supply the
         * LoginConfig context.
         */
        Activity activity;
        String accessToken;
        String nickname;
        String openID;
        JoinResult joinResult;

        public OpenIdJoinAsyncCommand(Activity activity, String nickname, String openID, String accessToken) {
            super();
            this.activity = activity;
            this.nickname = nickname;
            this.openID = openID;
            this.accessToken = accessToken;
        }

        /**
         * Calls the join API with the fields captured at construction. It keeps joinResult so
         * onFailed can read the server's error fields, and returns its result flag as the success
         * signal.
         */
        public boolean executeExceptionSafely() {
            LoginConfig.setContext(activity);
            String fromUrl = LoginConfig.getFromUrl();
            JoinAPI joinAPI = new JoinAPIImpl(fromUrl);
            joinResult = joinAPI.openIdJoin(openID, accessToken, nickname);
            return joinResult.result;
        }

        @Override
        public void onSucceeded() {
            // Each success callback calls LoginFacade.saveUdidInPrefsNonParam before it builds the
            // result and finishes.
            LoginFacade.saveUdidInPrefsNonParam();
            clearErrorMessage();

            Intent result = new Intent();
            // This reads the activity's oauthType, not a field of this command. LoginActivity reads
            // it back as the type code string.
            result.putExtra(PARAM_OAUTH_TYPE, oauthType.getCode());
            // The caller gets back the openId and access token. The typed nickname is not
            // included.
            result.putExtra(PARAM_OPEN_ID, openID);
            result.putExtra(PARAM_ACCESS_TOKEN, accessToken);
            setResult(RESULT_OK, result);
            finish();
        }

        @Override
        public void onException(Exception exception, String message) {
            // The message is shown as given. When it is null, the error line stays hidden because
            // setErrorMessage cleared it.
            setErrorMessage(message);
        }

        public void onFailed() {
            showJoinErrorMessage(joinResult);
        }
    }

    /**
     * Stores oAuthType as the code string produced by OAuthType.getCode(), not as the enum.
     */
    public class OauthJoinAsyncCommand implements AsyncCommand {
        Activity activity;
        String accessToken;
        String oAuthType;
        String tokenSecret;
        String nickname;
        JoinResult joinResult;

        public OauthJoinAsyncCommand(Activity activity, String nickname, String oAuthType, String accessToken, String tokenSecret) {
            super();
            this.activity = activity;
            this.oAuthType = oAuthType;
            this.nickname = nickname;
            this.accessToken = accessToken;
            this.tokenSecret = tokenSecret;
        }

        public boolean executeExceptionSafely() {
            LoginConfig.setContext(activity);
            String fromUrl = LoginConfig.getFromUrl();
            JoinAPI joinAPI = new JoinAPIImpl(fromUrl);
            joinResult = joinAPI.oauthJoin(oAuthType, accessToken, tokenSecret, nickname);
            return joinResult.result;
        }

        @Override
        public void onSucceeded() {
            LoginFacade.saveUdidInPrefsNonParam();

            clearErrorMessage();
            Intent result = new Intent();
            // Here the type extra is the code string held by this command, so the caller must read
            // it as a String.
            result.putExtra(PARAM_OAUTH_TYPE, oAuthType);
            result.putExtra(PARAM_ACCESS_TOKEN, accessToken);
            result.putExtra(PARAM_TOKEN_SECRET, tokenSecret);
            setResult(RESULT_OK, result);
            finish();
        }

        @Override
        public void onException(Exception exception, String message) {
            setErrorMessage(message);
        }

        public void onFailed() {
            showJoinErrorMessage(joinResult);
        }
    }

    /**
     * Joins with the user id taken from the LineAuth. On success the LineAuth is returned to the
     * caller unchanged.
     */
    public class LineJoinAsyncCommand implements AsyncCommand {
        LineAuth lineAuth;
        Activity activity;
        String nickName;
        JoinResult joinResult;

        public LineJoinAsyncCommand(Activity activity, String nickName, LineAuth lineAuth) {
            super();
            this.activity = activity;
            this.nickName = nickName;
            this.lineAuth = lineAuth;
        }

        public boolean executeExceptionSafely() {
            // Unlike the other two commands, this one does not call LoginConfig.setContext before
            // reading the from URL.
            String fromUrl = LoginConfig.getFromUrl();
            JoinAPI joinAPI = new JoinAPIImpl(fromUrl);
            joinResult = joinAPI.lineAuthJoin(lineAuth.getMid(), nickName);
            return joinResult.result;
        }

        @Override
        public void onSucceeded() {
            LoginFacade.saveUdidInPrefsNonParam();

            clearErrorMessage();
            Intent result = new Intent();
            // Here the type extra is the OAuthType enum, not a code string. It sits next to the
            // parcelable LineAuth.
            result.putExtra(PARAM_OAUTH_TYPE, OAuthType.LINE);
            result.putExtra(PARAM_LINE_AUTH, lineAuth);
            setResult(RESULT_OK, result);
            finish();
        }

        @Override
        public void onException(Exception exception, String message) {
            setErrorMessage(message);
        }

        public void onFailed() {
            showJoinErrorMessage(joinResult);
        }
    }
}
