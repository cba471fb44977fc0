/*
 * Shows an account registration form whose submit button is enabled only while the agreement
 * checkbox is ticked. initUI clears the three fields and inflates a locale-specific agreement
 * sentence built from separate TextViews. doJoin, reached from the button or the Enter key, checks
 * for blank fields and then runs JoinAsyncCommand in a progress task. A successful join starts a
 * login with the same email and password, while a failed one shows the server's field errors. Each
 * click handler records a statistic with a fixed area code and item code before acting.
 */
package jp.quatenex.android.common.login;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Locale;

import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.login.api.JoinAPI;
import jp.quatenex.android.common.login.api.JoinAPIImpl;
import jp.quatenex.android.common.login.model.JoinResult;
import jp.quatenex.android.common.login.ui.ClearableEditText;
import jp.quatenex.android.common.login.util.LanguageUtil;
import jp.quatenex.android.common.login.util.LoginWebViewer;
import jp.quatenex.android.common.login.util.NStatUtil;
import jp.quatenex.android.commons.lang.JapaneseUtils;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.helper.LoginProgressAsyncTask;

public class NewAccountActivity extends BaseLoginActivity {

	/**
	 * Area and item codes passed to NStatUtil.click by the click handlers and onBackPressed.
	 */
	private final String areaCode = "jom";
	private final String itemCodeJoin = "joinmember";
	private final String itemCodeNaver = "naver";
	private final String itemCodeRules = "rules";
	private final String itemCodePrivacy = "privacy";
	private final String itemCodeBack = "backbutton";
	
	/**
	 * Set in initUI; every handler below assumes initUI has already run.
	 */
	ClearableEditText userNameEdit;
	ClearableEditText emailEdit;
	ClearableEditText passwdEdit;
	Button registerAccountBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_new_account);
		HeaderHelper.setTitle(this, R.string.loginRegisterAccount);
		
		initUI();
	}
	
	@Override
	protected void initUI() {
		super.initUI();
		
		userNameEdit = (ClearableEditText) findViewById(R.id.user_name_edit);
		emailEdit = (ClearableEditText) findViewById(R.id.email_edit);
		passwdEdit = (ClearableEditText) findViewById(R.id.passwd_edit);
		registerAccountBtn = (Button) findViewById(R.id.register_account_btn);
		
		// Fields start empty, and their labels come from string resources.
		userNameEdit.setText("");
		userNameEdit.setLabel(getString(R.string.loginUserNameCannotBeModified));
		
		emailEdit.setText("");
		emailEdit.setLabel(getString(R.string.loginEmailAddress));

		passwdEdit.setText("");
		passwdEdit.setLabel(getString(R.string.loginPassword));
		
		registerAccountBtn.setText(R.string.loginRegisterLinkAccount);
		
		ViewGroup loginGuideTextContainer = (ViewGroup)findViewById(R.id.login_naver_agree_text_container);
		inflateGuideMessageUI(loginGuideTextContainer);
		
		TextView naverCorpTextView = (TextView) findViewById(R.id.login_naver_corporation);
		naverCorpTextView.setText(R.string.loginNaverCorporation);
	}
	
	private void inflateGuideMessageUI(ViewGroup root) {
		
		String loginChkAgree = getString(R.string.loginChkAgree);
		String loginChkAgree2 = getString(R.string.loginChkAgree2);
		String loginChkOf = getString(R.string.loginChkOf);
		String loginChkAnd = getString(R.string.loginChkAnd);
		
		Locale currentLocale = getResources().getConfiguration().locale;
		
		// 현재 로케일이 로그인 로케일과 같지 않으면, 로그인 로케일을 현재 로케일로 갱신
		if(!currentLocale.equals(LanguageUtil.getLoginLocale())) {
			LanguageUtil.execute(currentLocale);
		}
		
		int resId = 0;
		
		// The login locale flag picks the layout. Korean adds a space after the 'and' word, and
		// any other locale falls back to the English layout with spaces padded around each word,
		// since each word sits in its own TextView.
		switch(LanguageUtil.getLoginLocaleFlag()) {
		case ja:
			resId = R.layout.login_new_link_account_chk_ja;
			break;
		case zh_CN:
			resId = R.layout.login_new_link_account_chk_zh;
			break;
		case zh_TW:
			resId = R.layout.login_new_link_account_chk_zhtw;
			break;
		case ko:
			resId = R.layout.login_new_link_account_chk_ko;			
			loginChkAnd += " ";
			break;
		default:
			resId = R.layout.login_new_link_account_chk_en;
			
			loginChkAgree += " ";
			loginChkAgree2 += " ";
			loginChkOf += " ";
			loginChkAnd = " " + loginChkAnd + " ";
			break;
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		inflater.inflate(resId, root);
		
		// Link words are underlined; ids are looked up under root, so a layout lacking one of them
		// is simply left unset.
		setTextView(root, R.id.login_chk_text_naver_is, makeUnderLineText(getString(R.string.loginChkNaver)));
		setTextView(root, R.id.login_chk_text_of, loginChkOf);
		setTextView(root, R.id.login_chk_text_rules, makeUnderLineText(getString(R.string.loginChkRules)));
		setTextView(root, R.id.login_chk_text_and, loginChkAnd);
		setTextView(root, R.id.login_chk_text_privacy, makeUnderLineText(getString(R.string.loginChkPrivacy)));
		setTextView(root, R.id.login_chk_text_at, R.string.loginChkAt);
		setTextView(root, R.id.login_chk_text_agree, loginChkAgree);
		setTextView(root, R.id.login_chk_text_agree2, loginChkAgree2);
	}
	
	/**
	 * Underlines the whole string with a single span from 0 to its length.
	 */
	private static SpannableString makeUnderLineText(final String string) {
	    SpannableString spannableString = new SpannableString(string);
	    
	    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
	    return spannableString;
	}
	
	/**
	 * Does nothing when the parent has no view with that id; the int overload below takes a string
	 * resource id instead.
	 */
	public static void setTextView(View parent, int viewId, CharSequence text) {
		TextView tv = (TextView)parent.findViewById(viewId);
		if (tv != null)
			tv.setText(text);
	}

	public static void setTextView(View parent, int viewId, int textId) {
		TextView tv = (TextView)parent.findViewById(viewId);
		if (tv != null)
			tv.setText(textId);
	}
	
	/**
	 * Wired to the agreement checkbox; its checked state is the only thing here that enables the
	 * register button, and doJoin does nothing while the button is disabled.
	 */
	public void onClickCheckBox(View v) {

		if(v instanceof CheckBox) {
			CheckBox checkBox = (CheckBox) v;
			registerAccountBtn.setEnabled(checkBox.isChecked());
		}
	}

	@Override
	public void onBackPressed() {
		NStatUtil.click(areaCode, itemCodeBack);
		
		super.onBackPressed();
	}
	
	public void onClickRegisterAccountBtn(View v) {
		// 등록 버튼 클릭시
		// 입력 사항을 체크한다.
		// 문제가 있을 경우 해당 에러 메시지를 화면에 노출시킨다.
		// 문제가 없다고 판단되면 서버측에 등록을 요청한다.
		NStatUtil.click(areaCode, itemCodeJoin);
		
		doJoin();
	}
	
	public void onClickNaverText(View v) {
		NStatUtil.click(areaCode, itemCodeNaver);
		
		LoginWebViewer.startWebViewer(this, LoginWebViewer.LoginPage.naver);
	}
	
	public void onClickRulesText(View v) {
		NStatUtil.click(areaCode, itemCodeRules);
		
		LoginWebViewer.startWebViewer(this, LoginWebViewer.LoginPage.rules);
	}
	
	public void onClickPrivacyText(View v) {
		NStatUtil.click(areaCode, itemCodePrivacy);
		
		LoginWebViewer.startWebViewer(this, LoginWebViewer.LoginPage.privacy);
	}
	
	/**
	 * Appends one message per blank field, in the order user name, email, password; an empty
	 * result means all three fields have text.
	 */
	private String buildInputErrorMessage() {
		StringBuilder sb = new StringBuilder();

		appendErrorWhenEditTextBlank(sb, userNameEdit.getText(), getString(R.string.loginUserNameNeeded));
		appendErrorWhenEditTextBlank(sb, emailEdit.getText(), getString(R.string.loginEmailNeeded));
		appendErrorWhenEditTextBlank(sb, passwdEdit.getText(), getString(R.string.loginPasswordNeeded));

		return sb.toString();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		// Enter goes through the same doJoin checks as the button, and the key is still passed on
		// to super.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			doJoin();
		}
		
		return super.onKeyUp(keyCode, event);
	}
	
	public void doJoin() {
		// Without agreement, neither the button nor the Enter key does anything.
		if(registerAccountBtn.isEnabled()) {
			String errMessage = buildInputErrorMessage();
			if (errMessage.length() > 0) {
				setErrorMessage(errMessage.toString());
			} else {
				hideKeyboard();
				
				// Email and password are trimmed with JapaneseUtils.trim and the user name with
				// String.trim; the same trimmed email and password are reused for the login after
				// a successful join.
				LoginProgressAsyncTask task = new LoginProgressAsyncTask(
						this, 
						new JoinAsyncCommand(
								this, 
								JapaneseUtils.trim(emailEdit.getText().toString()), 
								JapaneseUtils.trim(passwdEdit.getText().toString()), 
								userNameEdit.getText().toString().trim()));
				task.setProgressMessage(getString(R.string.loginProgressRegisterAccount));
				task.execute();
			}
		}
	}

	public void onClickRootLayout(View v) {
		hideKeyboard();
	}

	/**
	 * 일반 회원 가입 수행하고, 결과가 성공일 경우 자동 로그인 수행.
	 */
	class JoinAsyncCommand implements AsyncCommand {

		/**
		 * Inputs are captured at construction; joinResult is filled by executeExceptionSafely and
		 * read by onFailed.
		 */
		Context context;
		String email;
		String password;
		String userName;
		JoinResult joinResult;

		public JoinAsyncCommand(final Context context, final String email, final String password, final String userName) {
			this.context = context;
			this.email = email;
			this.password = password;
			this.userName = userName;
		}

		@Override
		public boolean executeExceptionSafely() {

			// The context is set on LoginConfig before the from URL used to build the join API is
			// read.
			LoginConfig.setContext(context);
			String fromUrl = LoginConfig.getFromUrl();

			JoinAPI joinAPI = new JoinAPIImpl(fromUrl);
			joinResult = joinAPI.doJoin(email, password, userName, false);
			// The join result's flag is the return value, and joinResult stays set so onFailed can
			// read its error fields.
			return joinResult.result;
		}

		@Override
		public void onSucceeded() {
			clearErrorMessage();

			// Chains a second progress task that logs in with the credentials just registered.
			LoginProgressAsyncTask task = new LoginProgressAsyncTask(NewAccountActivity.this,
					new LoginAsyncCommand(NewAccountActivity.this, email, password));
			task.setProgressMessage(getString(R.string.loginProgressRequestLogin));
			task.execute();
		}

		@Override
		public void onFailed() {
			// Collects the login, nickname, email and password errors in that order, adding only
			// those that are not blank.
			final StringBuilder sb = new StringBuilder();
			appendErrorWhenErrorNotBlank(sb, joinResult.loginError);
			appendErrorWhenErrorNotBlank(sb, joinResult.nicknameError);
			appendErrorWhenErrorNotBlank(sb, joinResult.emailError);
			appendErrorWhenErrorNotBlank(sb, joinResult.passwordError);

			setErrorMessage(sb.toString());

			// 비밀번호가 문제가 있을 경우 필드를 초기화 한다.
			if (StringUtils.isNotBlank(joinResult.passwordError)) {
				passwdEdit.setText("");
			}
		}

		@Override
		public void onException(final Exception e, final String errorMessage) {
			// Shows the message supplied with the exception and leaves the form fields as they
			// are.
			setErrorMessage(errorMessage);
		}

	}
	
}
