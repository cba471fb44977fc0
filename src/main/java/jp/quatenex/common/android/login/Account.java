package jp.quatenex.common.android.login;

/**
 * ログインによるアカウント情報
 * 
 */
public interface Account {
	
	/**
	 * 全ての値が null のアカウント。
	 */
	public static final Account NULL_ACCOUNT = new AccountImpl(null, null, null, null);
	
	/**
	 * ログインしたユーザーのメールアドレス
	 */
	String getEmail();
	
	/**
	 * ログインしたユーザーのニックネーム
	 */
	String getNickname();
	
	/**
	 * ログインしたユーザーのデバイスメールアドレス
	 */
	String getDeviceEmail();
	
	/**
	 * ログインしたユーザーの MID
	 */
	String getMid();
}
