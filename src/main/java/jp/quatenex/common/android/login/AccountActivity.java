/*
 * Shows the logged-in account's nickname, email and device email, opens the account-change page,
 * and logs out after a confirmation dialog. onCreate stops at once when nobody is logged in.
 * Otherwise it inflates the layout and runs initUI, which ends in customiseUI, where a subclass's
 * onInitializeView fills a ViewBuilder. It then fills the rows from the stored Account. Each
 * onResume starts a GetUserProfileAsyncTask whose listener, on the UI thread, hides the progress
 * bar and then either reports the failure or refills the rows and stores the profile through
 * LoginFacade. Subclasses hook in through the protected callbacks and onUnauthorizedException.
 */
package jp.quatenex.common.android.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.common.exception.UnauthorizedException;
import jp.quatenex.android.common.login.HeaderHelper;
import jp.quatenex.android.common.login.R;
import jp.quatenex.android.common.login.api.LoginAPIImpl;
import jp.quatenex.android.common.login.cookie.PersistentCookieStore;
import jp.quatenex.android.common.login.model.MyInfo;
import jp.quatenex.android.common.login.util.LoginWebViewer;
import jp.quatenex.android.common.login.util.NStatUtil;
import jp.quatenex.android.commons.lang.StringUtils;

/**
 * アカウント管理 Activity
 *
 */
public class AccountActivity extends Activity {
	
	/**
	 * Area code sent with every NStatUtil.click here; the item codes below tell apart the settings
	 * button, the logout button and the back key.
	 */
	private static final String NSTAT_AREA_CODE = "act";
	private static final String NSTAT_ITEM_CODE_ACCOUNT_SETTING = "accountsetting";
	private static final String NSTAT_ITEM_CODE_LOGOUT = "logout";
	private static final String NSTAT_ITEM_CODE_BACK = "backbutton";
	
	/**
	 * アカウント Activity の UI をカスタマイズするための ViewBuilder
	 */
	public static class ViewBuilder {
		/**
		 * Every field stays null unless its setter is called, and customiseUI touches a view only
		 * for a non-null field, so by default the layout keeps its own look.
		 */
		private Drawable background;
		private Drawable changeAccountBtnBackground;
		private Drawable logoutBtnBackground;
		private Drawable infoTableBackground;
		private Drawable infoTableDivider;
		
		/**
		 * Added as the last child of the main_container view group.
		 */
		private View decorationView;
		
		/**
		 * Activity のルートビューの背景を Drawable 指定する。
		 */
		public void setBackground(Drawable background) {
			this.background = background;
		}
		
		/**
		 * Activity のルートビューに Decoration ビューを追加する。
		 */
		public void setDecoration(View decorationView) {
			this.decorationView = decorationView;
		}
		
		/**
		 * Userinfo table の View の背景を指定する。
		 */
		public void setInfoTableBackground(Drawable infoTableBackground) {
			this.infoTableBackground = infoTableBackground;
		}
		
		/**
		 * アカウント情報のセパレーター部分の Drawable を指定する。
		 */
		public void setInfoTableDivider(Drawable infoTableDivider) {
			// One Drawable is applied to both tableDivider1 and tableDivider2.
			this.infoTableDivider = infoTableDivider;
		}
		
		/**
		 * 「アカウント変更」ボタンの Drawable を指定する。
		 */
		public void setChangeAccountBtnBackground(Drawable changeAccountBtnBackground) {
			this.changeAccountBtnBackground = changeAccountBtnBackground;
		}
		
		/**
		 * 「ログアウト」ボタンの Drawable を指定する。
		 */
		public void setLogoutBtnBackground(Drawable logoutBtnBackground) {
			this.logoutBtnBackground = logoutBtnBackground;
		}
	}
	
	/**
	 * ユーザープロフィール取得処理が完了した通知を受け取るインターフェース
	 */
	private static interface OnReceiveUserProfileListener {
		public void onReceiveUserProfile(RequestResult result, MyInfo userProfile);
	}
	
	/**
	 * リクエスト結果
	 */
	private static enum RequestResult {
		/** 成功 */
		SUCCESS,
		/** サーバーエラー (取得したレスポンスボディに問題がある) */
		SERVER_ERROR, 
		/** ネットワークエラー */
		NETWORK_ERROR,
		/** ログインが無効 */
		UNAUTHORIZED
	}
	
	/**
	 * ユーザープロフィールを取得する AsyncTask 実装
	 */
	private static class GetUserProfileAsyncTask extends AsyncTask<Object, Integer, MyInfo> {
		/**
		 * Both references are dropped after the result is delivered or the task is cancelled, so
		 * the finished task no longer holds the Activity.
		 */
		private Context mContext;
		private OnReceiveUserProfileListener mListener;

		/**
		 * Stays SUCCESS unless a catch in doInBackground overwrites it, so a null MyInfo returned
		 * without an exception still arrives as SUCCESS.
		 */
		private RequestResult mResult = RequestResult.SUCCESS;

		public GetUserProfileAsyncTask(Context context, OnReceiveUserProfileListener listener) {
			mContext = context;
			mListener = listener;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected MyInfo doInBackground(Object... params) {
			// Runs on a worker thread; the cookie store built from mContext supplies the login
			// cookies to getMyInfo.
			PersistentCookieStore authCookie = new PersistentCookieStore(mContext);
			LoginAPIImpl loginAPI = new LoginAPIImpl();
			
			MyInfo info = null;
			
			try {
				info = loginAPI.getMyInfo(authCookie);
			}
			catch (UnauthorizedException ue) {
				mResult = RequestResult.UNAUTHORIZED;
			}
			catch (InvalidResponseException ire) {
				ire.printStackTrace();
				// Server returned invalid response
				mResult = RequestResult.SERVER_ERROR;
			}
			catch (Exception e) {
				e.printStackTrace();
				// Network error
				mResult = RequestResult.NETWORK_ERROR;
			}
			// On any failure this is null; the listener tells the cases apart by mResult, not by
			// the null.
			return info;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			// After cancel the AsyncTask contract skips onPostExecute, so the listener never fires
			// for a cancelled task.
			mContext = null;
			mListener = null;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(MyInfo info) {
			super.onPostExecute(info);
			
			// Runs on the UI thread, so the listener may update views directly.
			mListener.onReceiveUserProfile(mResult, info);
			
			mContext = null;
			mListener = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// Paired with the disable call in onDestroy; an exception here is ignored so the
			// screen still opens.
			WebView.enablePlatformNotifications();
		} catch (Exception e) {
			//nop
		}

		// Returning before setContentView means no view lookups run; onDestroy still runs its
		// disable call afterwards.
		if (!LoginFacade.isLogined(this)) {
			finish();
			return;
		}
		
		setContentView(R.layout.login_account_layout);
		
		initUI();

		// The stored account fills the rows at once, before the server refresh started in onResume
		// finishes.
		Account account = LoginFacade.getAccount(this);
		fillUserInfo(account.getNickname(), account.getEmail(), account.getDeviceEmail());
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// The bar is reset here and shown again by updateUserInfoFromServer, which hides it once
		// the result arrives.
		hideProgress();
		
		updateUserInfoFromServer();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		
		WebView.disablePlatformNotifications();

		super.onDestroy();
	}
	
	/**
	 * UI 初期化時にコールされるコールバックメソッド
	 * initUI() メソッドが呼ばれた時点でコールされるので、 UI カスタマイズに利用できる。
	 * @param builder 
	 */
	protected void onInitializeView(ViewBuilder builder) {
		// dummy
	}

	/**
	 * 「アカウント変更」ボタンタップ時にコールされるコールバックメソッド
	 * @param v the view
	 */
	protected void onClickChangeAccountBtn(View v) {
      LoginWebViewer.startWebViewer(this, LoginWebViewer.LoginPage.account);
    }
	
	/**
	 * 「ログアウト」ボタンタップ時にコールされるコールバックメソッド
	 * @param v the view
	 */
	protected void onClickLogoutBtn(View v) {
		// Logout runs only from the positive button; the negative button has no listener and just
		// closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.logoutGuideMessage);
		builder.setPositiveButton(R.string.loginAlertOK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The order is logout, then the subclass hook, then finish, so onCompleteLogout
				// already sees the logged-out state.
				LoginFacade.logout(AccountActivity.this);
				
				onCompleteLogout();
				AccountActivity.this.finish();
			}
		});
		builder.setNegativeButton(R.string.loginAlertCancel, null);
		builder.show();
	}
	
	/**
	 * Called when the server no longer accepts the login while the profile is refreshed.
	 */
	public void onUnauthorizedException() {
		// Subclasses may override this to react to a rejected login; the default shows a short
		// toast.
		Toast.makeText(this, R.string.errMsgNetworkException, Toast.LENGTH_SHORT).show();
	}

	protected void onCompleteLogout() {
		// dummy
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		// The back click is recorded after super, which by default finishes the Activity.
		NStatUtil.click(NSTAT_AREA_CODE, NSTAT_ITEM_CODE_BACK);
	}

	/**
	 * アカウント画面の各 View を初期化する。
	 */
	private void initUI() {
		
		HeaderHelper.setTitle(this, R.string.loginAccount);
		
		Button changeAccountBtn = (Button)findViewById(R.id.changeAccountBtn);
		changeAccountBtn.setText(R.string.loginAccountModification);
		changeAccountBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The stat is recorded before the overridable handler runs, so a subclass that
				// overrides the handler still gets it counted.
				NStatUtil.click(NSTAT_AREA_CODE, NSTAT_ITEM_CODE_ACCOUNT_SETTING);
				onClickChangeAccountBtn(v);
			}
		});
		
		Button logoutBtn = (Button)findViewById(R.id.logoutBtn);
		logoutBtn.setText(R.string.loginLogout);
		logoutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same order as above: stat first, then the overridable logout handler.
				NStatUtil.click(NSTAT_AREA_CODE, NSTAT_ITEM_CODE_LOGOUT);
				onClickLogoutBtn(v);
			}
		});
		
		TextView userName = (TextView) findViewById(R.id.userNameLabel);
		userName.setText(R.string.loginUserName);
		
		TextView userEmail = (TextView) findViewById(R.id.userEmailLabel);
		userEmail.setText(R.string.loginAccountEmailAddress);
		
		TextView userDeviceEmail = (TextView) findViewById(R.id.userDeviceEmailLabel);
		userDeviceEmail.setText(R.string.loginAccountDeviceEmailAddress);

		// Runs last so that customised backgrounds and the decoration are applied to the views
		// already set up above.
		customiseUI();
	}
	
	/**
	 * アカウント画面の各 View をカスタマイズする。
	 */
	private void customiseUI() {
		ViewBuilder builder = new ViewBuilder();

		// The subclass sets only the fields it wants; each non-null field then replaces the
		// matching view's background or adds the decoration.
		onInitializeView(builder);
		
		if (builder.background != null) {
			View rootView = findViewById(R.id.main_container);
			rootView.setBackgroundDrawable(builder.background);
		}
		
		if (builder.changeAccountBtnBackground != null) {
			View btnView = findViewById(R.id.changeAccountBtn);
			btnView.setBackgroundDrawable(builder.changeAccountBtnBackground);
		}
		
		if (builder.decorationView != null) {
			ViewGroup rootView = (ViewGroup)findViewById(R.id.main_container);
			rootView.addView(builder.decorationView);
		}
		
		if (builder.infoTableBackground != null) {
			View infoTableView = findViewById(R.id.userInfoTable);
			infoTableView.setBackgroundDrawable(builder.infoTableBackground);
		}
		
		if (builder.infoTableDivider != null) {
			View dividerView = findViewById(R.id.tableDivider1);
			dividerView.setBackgroundDrawable(builder.infoTableDivider);
			dividerView = findViewById(R.id.tableDivider2);
			dividerView.setBackgroundDrawable(builder.infoTableDivider);
		}
		
		if (builder.logoutBtnBackground != null) {
			View logoutBtn = findViewById(R.id.logoutBtn);
			logoutBtn.setBackgroundDrawable(builder.logoutBtnBackground);
		}
	}
	
	/**
	 * ユーザープロフィール情報を Server から取得し、ユーザー情報を更新する。
	 */
	private void updateUserInfoFromServer() {
		
		// The bar stays visible until the listener calls hideProgress, whatever the result.
		showProgress();
		
		GetUserProfileAsyncTask getUserProfileTask = new GetUserProfileAsyncTask(this, new OnReceiveUserProfileListener() {
			
			@Override
			public void onReceiveUserProfile(
					jp.quatenex.common.android.login.AccountActivity.RequestResult result,
					MyInfo userProfile) {
				
				hideProgress();
				
				// Errors are checked first; only SUCCESS with a non-null profile changes the
				// screen, and SUCCESS with null just hides the bar.
				if (result == RequestResult.NETWORK_ERROR) {
					// Network error
					Toast.makeText(AccountActivity.this, R.string.errMsgNetworkException, Toast.LENGTH_SHORT).show();
				}
				else if (result == RequestResult.UNAUTHORIZED) {
					onUnauthorizedException();
				}
				else if (result == RequestResult.SERVER_ERROR) {
					// Server returned invalid response
					Toast.makeText(AccountActivity.this, R.string.errMsgInvalidResponseException, Toast.LENGTH_SHORT).show();
				}
				else if (userProfile != null) {
					// Success
					
					// Update UI
					AccountActivity.this.fillUserInfo(userProfile.nickname, userProfile.email, userProfile.deviceEmail);
					// Update login account information on device
					LoginFacade.updateAccount(userProfile);
				}
			}
		});
		
		getUserProfileTask.execute();
	}
	
	/**
	 * ユーザー情報を各 View へ設定する
	 * @param nickName
	 * @param email
	 * @param deviceEmail
	 */
	private void fillUserInfo(String nickName, String email, String deviceEmail) {
		// An empty nickname leaves the current text unchanged, while an empty email hides its row.
		if (StringUtils.isNotEmpty(nickName)) {
			TextView usernameText = (TextView)findViewById(R.id.userNameText);
			usernameText.setText(nickName);
		}
		
		// The literal string "null" counts as empty: an email of "null" calls
		// setVisibilityEmailRow(View.GONE) and hides the row together with its divider.
		if (!StringUtils.isEmpty(email) && !"null".equals(email)) {
			setVisibilityEmailRow(View.VISIBLE);
			TextView emailText = (TextView)findViewById(R.id.userEmailText);
			emailText.setText(email);
		}
		else {
			setVisibilityEmailRow(View.GONE);
		}
		
		// Same rule as the email row, using tableDivider2.
		if (!StringUtils.isEmpty(deviceEmail) && !"null".equals(deviceEmail)) {
			setVisibilityDeviceEmailRow(View.VISIBLE);
			TextView deviceEmailText = (TextView)findViewById(R.id.userDeviceEmailText);
			deviceEmailText.setText(deviceEmail);
		}
		else {
			setVisibilityDeviceEmailRow(View.GONE);
		}
	}
	
	/**
	 * 進捗を表すローダー画面を表示する。
	 */
	private void showProgress() {
		// The null check lets the screen work with a layout that has no account_progress view.
		ProgressBar progress = (ProgressBar)findViewById(R.id.account_progress);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}
    
	/**
	 * 進捗を表すローダー画面を隠す。
	 * @see {@link #showProgress()}
	 */
    private void hideProgress() {
    	ProgressBar progress = (ProgressBar)findViewById(R.id.account_progress);
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
    }
    
    /**
     * The row and tableDivider1 are toggled together so a hidden email row leaves no stray
     * divider.
     */
    private void setVisibilityEmailRow(int visibility) {
		View emailRow = findViewById(R.id.userEmailRow);
		emailRow.setVisibility(visibility);
		View dividerView = findViewById(R.id.tableDivider1);
		dividerView.setVisibility(visibility);
    }
    
    /**
     * Toggles the device email row and tableDivider2 together.
     */
    private void setVisibilityDeviceEmailRow(int visibility) {
		View deviceEmailRow = findViewById(R.id.userDeviceEmailRow);
		deviceEmailRow.setVisibility(visibility);
		View dividerView = findViewById(R.id.tableDivider2);
		dividerView.setVisibility(visibility);
    }
}
