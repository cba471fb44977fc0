/*
 * Immutable value holder: the constructor stores nickname, email, device email and MID in final
 * fields, and each Account getter returns one unchanged, nulls included, as in NULL_ACCOUNT.
 */
package jp.quatenex.common.android.login;

class AccountImpl implements Account {
	
	private final String nickname;
	private final String email;
	private final String deviceEmail;
	private final String mid;
	
	AccountImpl(final String nickname, final String email, final String deviceEmail, final String mid) {
		this.nickname = nickname;
		this.email = email;
		this.deviceEmail = deviceEmail;
		this.mid = mid;
	}

	@Override
	public String getDeviceEmail() {
		return deviceEmail;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getNickname() {
		return nickname;
	}
	
	@Override
	public String getMid() {
		return mid;
	}

}
