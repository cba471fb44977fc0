/*
 * Holds a user's activity counters and dates: elapsed time split into years, months and days;
 * post, repick, favorite, follow and feedback counts; and two timestamps.
 */
package jp.quatenex.pick.android.model.domain.profile;

import java.io.Serializable;
import java.util.Date;

public class UserStatistics implements Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long	serialVersionUID	= 4599187647576936702L;

	public int					pickActivityElapsedYear;
	public int					pickActivityElapsedMonth;
	public int					pickActivityElapsedDay;

	public int					recommendUserCount;

	public long					postingDaysCount;

	public long					postCount;
	public long					repickCount;
	public long					favoriteCount;

	public long					followingCount;
	public long					followedCount;
	public long					feedbackCount;
	public long					repickedCount;

	public Date					latestPost;
	public Date					created;
}
