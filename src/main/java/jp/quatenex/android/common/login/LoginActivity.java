/*
 * Android login screen that assembles its body from inflated layout pieces, chosen by the app-wide
 * LoginConfig UI type and by the intent's loginUiType extra. From there it either checks the
 * email/password fields and starts a login task, or hands Twitter, Facebook, Yahoo, Livedoor and
 * LINE logins to LinkLoginManager. Results from child screens return through onActivityResult,
 * which dispatches on the request code to helpers. Each helper wraps a command in a
 * LoginProgressAsyncTask that shows the same progress message. onCreate must read the extras
 * before initUI builds the views, and it creates linkLoginManager afterwards; every lifecycle
 * callback then forwards to that manager.
 */
package jp.quatenex.android.common.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;

import java.util.Locale;

import jp.quatenex.android.common.helper.ErrorAwareProgressAsyncTask;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.helper.ProgressAsyncTask;
import jp.quatenex.android.common.login.api.ServerType;
import jp.quatenex.android.common.login.manager.LinkLoginManager;
import jp.quatenex.android.common.login.model.PersistentLoginAccount;
import jp.quatenex.android.common.login.sns.OAuthType;
import jp.quatenex.android.common.login.sns.SnsAccountInfo;
import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.android.common.login.util.LanguageUtil;
import jp.quatenex.android.common.login.util.LoginWebViewer;
import jp.quatenex.android.common.login.util.NStatUtil;
import jp.quatenex.android.commons.lang.JapaneseUtils;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.helper.LoginProgressAsyncTask;
import jp.quatenex.common.android.login.util.DisplayUtil;
import jp.quatenex.line.android.sdk.auth.LineAuth;

public class LoginActivity extends BaseLoginActivity {
    /**
     * Value of the loginUiType extra that marks the Naver Japan email/password form;
     * onClickLoginFromNaverJapan sets it when this activity opens a second copy of itself.
     */
    public static final int NAVERJAPAN_LOGIN_PAGE = 100;

    /**
     * Sentinel used as the default for the loginUiType extra, so an intent without the extra never
     * matches NAVERJAPAN_LOGIN_PAGE.
     */
    public static final int INVAILD_VALUE = -1;
    public static final String LOGIN_UI_TYPE = "loginUiType";
    public static final String PARAM_ERROR_MESSAGE = "errorMessage";
    /**
     * Per-launch page type from the intent, separate from LoginConfig.getLoginUiType(), which
     * picks the app-wide layout; initUI branches on both.
     */
    int loginUIType = INVAILD_VALUE;

    /**
     * Static, so a value given to setServerType applies to every later instance of this activity
     * until it is changed again.
     */
    static ServerType serverType = ServerType.BETA;
    
    PersistentLoginAccount loginAccount;

    ClearableEditText emailEdit;
    ClearableEditText passwdEdit;
    TextView errorText;

    String channelId;

    private LinkLoginManager linkLoginManager;

    public static void setServerType(ServerType st) {
        serverType = st;
    }

    public static void startActivity(Context context) {
        startActivity(context, null);
    }

    /**
     * errorMessage may be null; onCreate passes it to setErrorMessage unless the app-wide UI type
     * is 2.
     */
    public static void startActivity(Context context, String errorMessage) {
        Intent intentData = new Intent(context, LoginActivity.class);
        intentData.putExtra(PARAM_ERROR_MESSAGE, errorMessage);
        context.startActivity(intentData);
    }
    
	//BEGIN NSTAT CODE
    private final String areaCode = "lgn";
    /**
     * Item codes sent with areaCode to NStatUtil.click, one per tracked button or action on this
     * screen.
     */
    private final String itemCodeLogin = "login";
    private final String itemCodelostPassword = "lostpassword";
    private final String itemCodeLivedoor = "loginbylivedoor";
    private final String itemCodeYahoo = "loginbyyahoo";
    private final String itemCodeFacebook = "loginbyfacebook";
    private final String itemCodeTwitter = "loginbytwitter";
    private final String itemCodeJoin = "movejoinmemberlink";
    private final String itemCodeBack = "backbutton";
    private final String itemCodeLine = "loginbyline";
	//END NSTAT CODE
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sync manager has to exist before initCookieInfo calls
        // CookieSyncManager.getInstance() for the provider logins.
        CookieSyncManager.createInstance(LoginActivity.this);
        try {
        	// Any exception here is ignored so screen setup continues; onDestroy makes the
        	// matching disable call.
        	WebView.enablePlatformNotifications();
        } catch (Exception e) {}
        
        setContentView(R.layout.login_main);
        
        HeaderHelper.setTitle(this, R.string.login);

		// The saved account is loaded before initUI so that the email field can be prefilled.
		loginAccount = new PersistentLoginAccount(this);
		loginAccount.load();

        channelId = getIntent().getStringExtra("ChannelID");
        Intent itIntent = getIntent();
        // Must be read before initUI, which chooses layouts and whether to look up the form fields
        // by comparing it with NAVERJAPAN_LOGIN_PAGE.
        loginUIType = itIntent.getIntExtra(LOGIN_UI_TYPE,  INVAILD_VALUE);

        initUI();

        // the OAuth login UI (type 2) does not show the error message here
        if ( LoginConfig.getLoginUiType() != 2) {
            String errorMessage = getIntent().getStringExtra(PARAM_ERROR_MESSAGE);
            setErrorMessage(errorMessage);
        }

        // Created after initUI, so nothing reached from initUI may touch linkLoginManager; the
        // lifecycle overrides below forward to it.
        linkLoginManager = new LinkLoginManager(this);
        linkLoginManager.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        linkLoginManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        linkLoginManager.onPause();
        hideKeyboard();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        linkLoginManager.onDestroy();
        WebView.disablePlatformNotifications();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        linkLoginManager.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        linkLoginManager.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Inflates the layout into a fresh LinearLayout wrapper and gives the wrapper the params; the
     * caller's addView index, not the index argument here, decides where it appears.
     */
    private View getChildView(int childResid, LinearLayout.LayoutParams layoutParam, int index) {
        LinearLayout child = new LinearLayout(LoginActivity.this);
        LayoutInflater vi = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vi.inflate(childResid, child);
        child.setLayoutParams(layoutParam);
        return child;
    }
    
    /**
     * Only a top margin is set, which spaces each block from the one above it.
     */
    private LinearLayout.LayoutParams getLayoutParam(int width, int height, int top) {
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(width, height);
        layoutParam.setMargins(0, top, 0, 0);
        return layoutParam;
    }

    @Override
    protected void initUI() {
    	// DisplayUtil needs the context before any convertDpToPixel call below.
    	DisplayUtil.setContext(this);
        LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.login_body);
        
        // UI type 1 stacks, top to bottom, the new-account block, the login form with the Naver
        // account caption shown, and the locale-dependent link-account block.
        if (LoginConfig.getLoginUiType() == 1) {
            View child = getChildView(R.layout.login_main_new_account,
                    getLayoutParam(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int) DisplayUtil.convertDpToPixel(23.33)), 0);
            bodyLayout.addView(child, 0);
            
            View loginChild = getChildView(R.layout.login_main_login,
                getLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int) DisplayUtil.convertDpToPixel(23.33)), 1);
            bodyLayout.addView(loginChild, 1);
           
            child = getChildView(getOldLinkAccountLayoutId(),
                    getLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int) DisplayUtil.convertDpToPixel(33.33)), 2);
            bodyLayout.addView(child, 2);

            TextView naver_account = (TextView) loginChild.findViewById(R.id.login_naver_account);
            naver_account.setVisibility(View.VISIBLE);
            naver_account.setText(R.string.loginWithNaverAccount);

        } else if (LoginConfig.getLoginUiType() == 2 && (loginUIType != NAVERJAPAN_LOGIN_PAGE)) {

			View child = getChildView(R.layout.login_main_button_with_line,
						getLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
							, (int) DisplayUtil.convertDpToPixel(20.0)), 0);

        	// The Japan-only section appears if any of the three locales checked by
        	// isLocaleInJapan is Japanese.
        	if (isLocaleInJapan()) {
				child.findViewById(R.id.login_only_japan_layout).setVisibility(View.VISIBLE);
        	} else {
				child.findViewById(R.id.login_only_japan_layout).setVisibility(View.GONE);
        	}
        	
        	// The whole sign-up string is underlined and then appended to the text already in the
        	// view, not substituted for it.
        	SpannableString content = new SpannableString(getString(R.string.loginRegisterAccount));
        	content.setSpan(new UnderlineSpan(), 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView)child.findViewById(R.id.sign_up_naver_japan)).append(content);
			
			bodyLayout.addView(child, 0);

        } else {
            View loginChild = getChildView(R.layout.login_main_login,
                    getLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int) DisplayUtil.convertDpToPixel(10.67)), 0);
            bodyLayout.addView(loginChild, 0);
            
            View child = getChildView(R.layout.login_main_new_account,
                    getLayoutParam(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int) DisplayUtil.convertDpToPixel(28.0)), 1);
            bodyLayout.addView(child, 1);

            // The Naver Japan form leaves out the link-account block, so the link text lookup
            // further down is skipped for that page as well.
            if (loginUIType != NAVERJAPAN_LOGIN_PAGE) {
                child = getChildView(getOldLinkAccountLayoutId(),
                        getLayoutParam(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (int) DisplayUtil.convertDpToPixel(8.0)), 2);
                bodyLayout.addView(child, 2);
            }
            
            TextView naver_account = (TextView) loginChild.findViewById(R.id.login_naver_account);
            naver_account.setVisibility(View.GONE);
        }
        
        // The OAuth layout has no email_edit or passwd_edit, so setup returns before looking them
        // up; emailEdit and passwdEdit stay null, and onKeyUp checks for that.
        if ((LoginConfig.getLoginUiType() == 2) && (loginUIType != NAVERJAPAN_LOGIN_PAGE)) {
            super.initUI();
            return;
        }
        
        emailEdit = (ClearableEditText) findViewById(R.id.email_edit);
        passwdEdit = (ClearableEditText) findViewById(R.id.passwd_edit);

        String sEmail = "";
        // Prefills the last saved email when there is one; otherwise the field is set to an empty
        // string.
        if (loginAccount != null)
            sEmail = loginAccount.email;
        emailEdit.setText(sEmail);
        emailEdit.setLabel(getString(R.string.loginEmailLabel));

        passwdEdit.setText("");
        passwdEdit.setLabel(getString(R.string.loginPassword));

        // If an email was prefilled, focus moves to the password field, so the user only has to
        // type the password.
        if (StringUtils.isNotBlank(sEmail)) {
            passwdEdit.requestFocus();
        }

        SpannableString forgotPasswordString = new SpannableString(getString(R.string.loginForgotPassword));
        forgotPasswordString.setSpan(new UnderlineSpan(), 0, forgotPasswordString.length(), 0);
        TextView forgotPassword = (TextView) findViewById(R.id.login_forgot_passwd);
        forgotPassword.setText(forgotPasswordString);

        Button loginButton = (Button)findViewById(R.id.login_login_btn);
        loginButton.setText(R.string.login);

        TextView newAccountButton = (TextView) findViewById(R.id.login_new_account_btn);
        newAccountButton.setText(R.string.loginNewAccount);

        TextView naverCorporationInfo = (TextView) findViewById(R.id.login_naver_corporation);
        naverCorporationInfo.setText(R.string.loginNaverCorporation);

        // Only the normal page inflated login_account_link_layout and its text, so both lookups
        // depend on this check.
        if (loginUIType != NAVERJAPAN_LOGIN_PAGE) {
            // 계정연동 텍스트
            TextView linkAccountText = (TextView) findViewById(R.id.login_account_link_text);
            linkAccountText.setText(R.string.loginAccountLink);
            showLinkAccount(LoginConfig.isUseOtherSiteLogin());
        }

        super.initUI();
    }

	/**
	 * Japanese locales get the newer link-account layout; every other locale gets the smaller
	 * login_main_link_account_only_ft layout.
	 */
	private int getOldLinkAccountLayoutId() {
		return (isLocaleInJapan() ?
		        R.layout.login_main_link_account_new
		        : R.layout.login_main_link_account_only_ft);
	}
	
	/**
	 * Returns true if the resource locale, the JVM default or the login option locale from
	 * LanguageUtil is Japanese; a single match is enough.
	 */
	private boolean isLocaleInJapan() {
		final Locale resourceLocale = getResources().getConfiguration().locale;
		final Locale systemLocale = Locale.getDefault();
		final Locale optionLocale = LanguageUtil.getLoginLocale();
		
		return LanguageUtil.isLocaleJapan(resourceLocale) || LanguageUtil.isLocaleJapan(systemLocale) || LanguageUtil.isLocaleJapan(optionLocale);
	}
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
		// The click is logged after super.onBackPressed(), which may already have started
		// finishing the activity.
		NStatUtil.click(areaCode, itemCodeBack);
    }

    public void onClickLoginBtn(View v) {
    	NStatUtil.click(areaCode, itemCodeLogin);
        doLogin();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // the OAuth login UI has no email/password fields
        if (keyCode == KeyEvent.KEYCODE_ENTER && emailEdit != null && passwdEdit != null) {
            doLogin();
        }
        return super.onKeyUp(keyCode, event);
    }

    private String buildInputErrorMessage() {
        final StringBuilder errorMessage = new StringBuilder();

        if (StringUtils.isBlank(emailEdit.getText()) && StringUtils.isBlank(passwdEdit.getText())) {
            errorMessage.append(getString(R.string.loginEmailAndPasswordBlank));
        } else {
            appendErrorWhenEditTextBlank(errorMessage, passwdEdit.getText(), getString(R.string.loginPasswordNeeded));

            appendErrorWhenEditTextBlank(errorMessage, emailEdit.getText(), getString(R.string.loginEmailNeeded));
        }

        return errorMessage.toString();
    }

    /**
     * Only callable once the form fields exist; any input error is shown and no request is sent.
     */
    public void doLogin() {
        String errMessage = buildInputErrorMessage().toString();

        if (errMessage.length() > 0) {
            setErrorMessage(errMessage.toString());
        } else {
            hideKeyboard();
            // Both values are trimmed with JapaneseUtils.trim before LoginAsyncCommand receives
            // them.
            LoginProgressAsyncTask task = new LoginProgressAsyncTask(this, new LoginAsyncCommand(this, JapaneseUtils.trim(emailEdit.getText().toString()), JapaneseUtils.trim(passwdEdit.getText().toString())));
            task.setProgressMessage(getString(R.string.loginProgressRequestLogin));
            task.execute();
        }
    }

    public void onClickNewAccountBtn(View v) {
    	NStatUtil.click(areaCode, itemCodeJoin);
        Intent intentData = new Intent(this, NewAccountActivity.class);
        // A RESULT_OK from registration comes back in onActivityResult and finishes this screen
        // with RESULT_OK.
        startActivityForResult(intentData, REQUEST_REGISTER_NAVER_ACCOUNT);
    }

    public void onClickForgotPasswordText(View v) {
    	NStatUtil.click(areaCode, itemCodelostPassword);
        LoginWebViewer.startWebViewer(this, LoginWebViewer.LoginPage.forgotPassword);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The manager sees every result, including cancellations, before the RESULT_OK filter
        // below.
        linkLoginManager.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // On success from the registration screen or the nested Naver Japan form, this screen
            // also ends with RESULT_OK, so callers see a single result.
            if (requestCode == REQUEST_REGISTER_NAVER_ACCOUNT || requestCode == REQUEST_NAVER_JAPAN_LOGIN) {  //  new account / Naver Japan login page
                setResult(RESULT_OK, getIntent());
                finish();
            } else if (requestCode == 10) {
                handleTwitterResult(requestCode, resultCode, data);
			} else if (requestCode == REQUEST_LIVEDOOR_LOGIN
				|| requestCode == REQUEST_YAHOO_LOGIN) {  //  Livedoor / Yahoo OpenID
                handleOpenIdResult(data);
            } else if (requestCode == REQUEST_REGISTER_TWITTER_ACCOUNT) {  //  Twitter Third party OAuth
                // Tokens come straight from the result extras, and username and nickname are sent
                // empty.
                String token = data.getStringExtra("accessToken");
                String tokenSecret = data.getStringExtra("tokenSecret");
                loginNaverFromOauth(OAuthType.TWITTER, token, tokenSecret, "", "");
            } else if (requestCode == REQUEST_REGISTER_FACEBOOK_ACCOUNT) { //  Facebook Third party OAuth
                // Facebook's token is read from the active SDK session, not from the result
                // intent.
                String facebookToken = Session.getActiveSession().getAccessToken();
                loginNaverFromOauth(OAuthType.FACEBOOK, facebookToken, "", "", "");
            } else if (requestCode == REQUEST_REGISTER_OPEN_ID_ACCOUNT) { //  OpenID account link
                // Here the extra key is "openId" and the type key is "oauthType", unlike the keys
                // read in handleOpenIdResult.
                String openid = data.getStringExtra("openId");
                String name = data.getStringExtra("accessToken");
                OAuthType openIdType = OAuthType.get(data.getStringExtra("oauthType"));
                loginNaverFromOpenId(openid, name, openIdType);
            } else if (requestCode == REQUEST_REGISTER_LINE_ACCOUNT) { //  LINE login
                LineAuth lineAuth = data.getParcelableExtra("lineAuth");
                loginNaverFromLine(lineAuth);
            }

            // The superclass receives results only on RESULT_OK, after the dispatch above.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
	/**
	 * Adapter for the Twitter result: executeExceptionSafely fetches the account info from
	 * linkLoginManager and reports success when it is non-null, and onResult then starts the OAuth
	 * login with that info.
	 */
	private class TwitterAsyncCommand implements HandyAsyncCommand {
		int requestCode;
		int resultCode;
		Intent data;
		SnsAccountInfo info;

		public TwitterAsyncCommand(int requestCode, int resultCode, Intent data) {
			this.requestCode = requestCode;
			this.resultCode = resultCode;
			this.data = data;
		}

		@Override
		public boolean executeExceptionSafely() {
			info = linkLoginManager.getTwitterAccountInfo(requestCode, resultCode, data);
			return info != null;
		}

		@Override
		public void onResult(boolean result, Exception e) {
			if (result)
				loginNaverFromOauth(OAuthType.TWITTER, info);
		}
	}

    private void handleTwitterResult(int requestCode, int resultCode, Intent data) {
        // The error-aware task wraps TwitterAsyncCommand and shows the generic progress message
        // while the lookup runs.
        ProgressAsyncTask progressTask = new ErrorAwareProgressAsyncTask(this, new TwitterAsyncCommand(requestCode, resultCode, data));
        progressTask.setProgressMessage(getString(R.string.progressRequest));

        progressTask.execute();
    }
    
    /**
     * Handles the Yahoo and Livedoor OpenID results. SUCCESS logs in, UNREGISTERED opens account
     * linking, and INPENALTY shows the message returned by the provider; any other code does
     * nothing.
     */
    private void handleOpenIdResult(Intent data) {
		final String resultCode = data.getStringExtra("resultCode");
		// The key here is "openid", while the account-link result for
		// REQUEST_REGISTER_OPEN_ID_ACCOUNT is read with "openId"; the two screens use different
		// extra names.
		final String openId = data.getStringExtra("openid");
		final String name = data.getStringExtra("accessToken");
		final OAuthType openIdType = OAuthType.get(data
				.getStringExtra("openIdType"));

		if (resultCode.equalsIgnoreCase("SUCCESS")) {
			loginNaverFromOpenId(openId, name, openIdType);
		} else if (resultCode.equalsIgnoreCase("UNREGISTERED")) {
			// An unregistered OpenID goes to the link-account screen under
			// REQUEST_REGISTER_OPEN_ID_ACCOUNT, whose success is handled in onActivityResult by
			// logging in with the OpenID again.
			NewLinkAccountActivity.startActivityForResultOpenId(LoginActivity.this, REQUEST_REGISTER_OPEN_ID_ACCOUNT, 
					openId, name, openIdType);
		} else if (resultCode.equalsIgnoreCase("INPENALTY")) {
			String errorMsg = data.getStringExtra("errorMsg");
			setErrorMessage(errorMsg);
		}
    }

    /**
     * Syncs and then removes all WebView cookies, so a provider's web login does not reuse an
     * earlier session; the LINE and Naver Japan paths skip this.
     */
    private void initCookieInfo() {
        CookieSyncManager.getInstance().sync();
        CookieManager.getInstance().removeAllCookie();
    }
    
    public void onClickLoginYahoo(View v) {
    	NStatUtil.click(areaCode, itemCodeYahoo);
        initCookieInfo();
        clearErrorMessage();

        // REQUEST_YAHOO_LOGIN sends the result to handleOpenIdResult through onActivityResult.
        linkLoginManager.loginOpenIdService(this, REQUEST_YAHOO_LOGIN, OAuthType.YAHOO);
    }

    public void onClickLoginLivedoor(View v) {
    	NStatUtil.click(areaCode, itemCodeLivedoor);
        initCookieInfo();
        clearErrorMessage();

        linkLoginManager.loginOpenIdService(this, REQUEST_LIVEDOOR_LOGIN, OAuthType.LIVEDOOR);
    }

    public void onClickLoginFacebook(View view) {
    	NStatUtil.click(areaCode, itemCodeFacebook);
        initCookieInfo();
        clearErrorMessage();

        // The Facebook result is handled under REQUEST_REGISTER_FACEBOOK_ACCOUNT, which reads the
        // token from the active session.
        linkLoginManager.loginFacebook(this);
    }

    public void onClickLoginTwitter(View view) {
    	NStatUtil.click(areaCode, itemCodeTwitter);
        initCookieInfo();
        clearErrorMessage();

        linkLoginManager.loginTwitter(this);
    }

    public void onClickLoginFromLine(View v) {
    	NStatUtil.click(areaCode, itemCodeLine);
        clearErrorMessage();

        // The LINE result arrives under REQUEST_REGISTER_LINE_ACCOUNT carrying a LineAuth parcel.
        linkLoginManager.loginLine(this);
    }

    public void onClickLoginFromNaverJapan(View v) {
    	NStatUtil.click(areaCode, itemCodeLine);
        clearErrorMessage();

        // This opens this same activity as the Naver Japan email form; its RESULT_OK comes back as
        // REQUEST_NAVER_JAPAN_LOGIN and finishes this screen too.
        Intent intentData = new Intent(this, LoginActivity.class);
        intentData.putExtra(LOGIN_UI_TYPE, NAVERJAPAN_LOGIN_PAGE);
        startActivityForResult(intentData, REQUEST_NAVER_JAPAN_LOGIN);
    }

    /**
     * If snsInfo is null, no login starts. Twitter sends its display name as both username and
     * nickname, Facebook sends it only as username, and any other type sends both empty.
     */
    public void loginNaverFromOauth(OAuthType oauthType, SnsAccountInfo snsInfo) {
        String username = "";
        String nickname = "";

        if (snsInfo != null) {
            if (oauthType == OAuthType.TWITTER) {
                username = snsInfo.getDisplayName();
                nickname = snsInfo.getDisplayName();
            } else if (oauthType == OAuthType.FACEBOOK) {
                username = snsInfo.getDisplayName();
            }
            loginNaverFromOauth(oauthType, snsInfo.getAccessToken(), snsInfo.getSecret(), username, nickname);
        }
    }


    /**
     * Every login helper below runs its command in a LoginProgressAsyncTask with the same progress
     * message; the command holds the actual request.
     */
    public void loginNaverFromOauth(OAuthType oauthType, String accessToken, String secret, String username, String nickname) {
        LoginProgressAsyncTask task = new LoginProgressAsyncTask(this, new OauthLoginAsyncCommand(this, oauthType, accessToken, secret, username, nickname));
        task.setProgressMessage(getString(R.string.loginProgressRequestLogin));
        task.execute();
    }

    public void loginNaverFromOpenId(String openid, String name, OAuthType openIdType) {
        LoginProgressAsyncTask task = new LoginProgressAsyncTask(this, new OpenIdLoginAsyncCommand(this, openid, name, openIdType));
        task.setProgressMessage(getString(R.string.loginProgressRequestLogin));
        task.execute();
    }

    /**
     * Logs in with a LineAuth taken from the LINE result intent.
     */
    public void loginNaverFromLine(LineAuth lineAuth) {
        LoginProgressAsyncTask task = new LoginProgressAsyncTask(this, new LineLoginAsyncCommand(this, lineAuth));
        task.setProgressMessage(getString(R.string.loginProgressRequestLogin));
        task.execute();
    }


    /**
     * Same task pattern as the other helpers, but the command fetches the LINE profile and starts
     * the link-account flow instead of logging in.
     */
    public void getLineProfileInfoFromLineServerAndStartNewLinkActivity(LineAuth lineAuth) {
        LoginProgressAsyncTask task = new LoginProgressAsyncTask(this, new LineProfileInfoAndStartNewLinkAsyncCommand(this, lineAuth));
        task.setProgressMessage(getString(R.string.loginProgressRequestLogin));
        task.execute();
    }

    /**
     * A tap on the root layout dismisses the soft keyboard.
     */
    public void onClickRootLayout(View v) {
        hideKeyboard();
    }

    /**
     * Shows or hides the link-account caption and its layout together; both views must exist,
     * which holds only on layouts that include the link-account block.
     */
    public void showLinkAccount(boolean isShow) {
        final LinearLayout linkAccountLayout = (LinearLayout)findViewById(R.id.login_account_link_layout);
        final TextView textLinkAccount = (TextView) findViewById(R.id.login_account_link_text);
        
        textLinkAccount.setVisibility(isShow ? View.VISIBLE : View.GONE);
        linkAccountLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }
}
