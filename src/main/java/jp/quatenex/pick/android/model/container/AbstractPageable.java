/*
 * Holds the paging state shared by paged containers: next/previous flags, page number, sequence
 * ids on both sides, and counts.
 */
package jp.quatenex.pick.android.model.container;

import java.io.Serializable;

public abstract class AbstractPageable implements Serializable {

  private static final long serialVersionUID = 551995980687524523L;

  public boolean hasNext;

  public boolean hasPrevious;

  public int     page;

  public long    prevSequenceId;

  public long    nextSequenceId;

  public int     totalCount;

  public int     listCount;
  
}
