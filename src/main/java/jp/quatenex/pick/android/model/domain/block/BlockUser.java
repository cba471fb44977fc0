/*
 * A blocked user whose identity is userHash: getUniqueKey, equals and hashCode all use only that
 * field. onPostExecute turns the blockDate string into a Date, and getId exposes that Date as
 * milliseconds.
 */
package jp.quatenex.pick.android.model.domain.block;

import java.util.Date;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.model.able.PostProcessable;
import jp.quatenex.pick.android.model.able.Uniquable;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.util.DateUtils;

public class BlockUser extends BaseUser implements Uniquable, PostProcessable {

  private static final long serialVersionUID = -3260264458375228643L;

  public String blockDate;
  private Date blocked;

  @Override
  public long getId() {
    // Returns zero whenever blocked is null, for example before onPostExecute runs; otherwise
    // returns the block time in epoch milliseconds.
    return blocked != null ? blocked.getTime() : 0;
  }

  @Override
  public String getUniqueKey() {
    return userHash;
  }

  @Override
  public void onPostExecute() {
    calcBlockDate();
  }

  protected void calcBlockDate() {

    // A blank blockDate falls back to the current time, and the string is written back from that
    // Date so both fields describe the same moment.
    if (StringUtils.isBlank(blockDate)) {
      this.blocked = new Date();
      this.blockDate = DateUtils.getDateString(blocked);
    }
    else {
      this.blocked = DateUtils.getDateFromStr(blockDate);
    }
  }

  public Date getBlocked() {
    return this.blocked;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((userHash == null) ? 0 : userHash.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Because the check uses instanceof, a subclass of BlockUser with the same userHash compares
    // equal.
    if (!(obj instanceof BlockUser))
      return false;
    BlockUser other = (BlockUser) obj;
    if (userHash == null) {
      if (other.userHash != null)
        return false;
    }
    else if (!userHash.equals(other.userHash))
      return false;
    return true;
  }

}
