/*
 * Holds a birthday as three separate integers for year, month and day, with no checks on their
 * ranges.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.io.Serializable;

public class UserBirthDay implements Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long	serialVersionUID	= 8851841183082328286L;

	public int					year;
	public int					month;
	public int					day;

}
