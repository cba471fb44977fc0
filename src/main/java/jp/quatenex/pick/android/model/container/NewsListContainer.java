/*
 * A news list container that also carries a count of unconfirmed news items.
 */
package jp.quatenex.pick.android.model.container;

import jp.quatenex.pick.android.model.domain.news.News;

public class NewsListContainer extends ListContainer<News> {

  private static final long serialVersionUID = 2217353921648580028L;

  public int                unconfirmedNewsCount;

}
