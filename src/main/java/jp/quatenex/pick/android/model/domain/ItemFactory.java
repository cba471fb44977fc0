/*
 * Creates placeholder list items for seven model types. Each nested factory returns a fresh News,
 * UserRecommend, Pick, Post, SimplePost, DirectMessage or GraphUser whose only set field is
 * itemType, one of FOLDED, FOLDED_PADDING, EMPTY_HEAD, EMPTY or DELETED. Code that holds an
 * ItemFactory<T> can thus add such rows to a list of T without knowing the concrete type. Every
 * factory has no instance fields and is Serializable, so it can be serialized along with an object
 * that keeps it.
 */
package jp.quatenex.pick.android.model.domain;

import java.io.Serializable;

import jp.quatenex.pick.android.model.domain.dm.DirectMessage;
import jp.quatenex.pick.android.model.domain.follow.UserRecommend;
import jp.quatenex.pick.android.model.domain.news.News;
import jp.quatenex.pick.android.model.domain.pick.Pick;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.type.ItemType;

/**
 * T is the element type of the list that receives the placeholders. T carries no bound here, so
 * only each factory's own class ties it to a type with an itemType field.
 */
public interface ItemFactory<T> {

  /**
   * In each of the seven factories below, each of these five methods returns a new T whose
   * itemType is the ItemType named in the method, with all other fields left as the no-argument
   * constructor set them.
   */
  public T createFoldedItem();

  /**
   * FOLDED_PADDING is a separate constant from FOLDED, so callers can tell the two folded rows
   * apart by itemType alone.
   */
  public T createFoldedPaddingItem();

  /**
   * EMPTY_HEAD and EMPTY likewise differ only in the constant that each method sets.
   */
  public T createEmptyHeadItem();

  public T createEmptyItem();

  public T createDeletedItem();

  /**
   * News placeholders. Each call builds a new News, so two placeholder rows never share one
   * object, and changing one leaves the other as it was.
   */
  public static class NewsFactory implements ItemFactory<News>, Serializable {
    private static final long serialVersionUID = 4180744835310277394L;

    @Override
    public News createFoldedItem() {
      News news = new News();
      // Only itemType marks this News as a folded row; the rest of it stays empty.
      news.itemType = ItemType.FOLDED;
      return news;
    }

    @Override
    public News createFoldedPaddingItem() {
      News news = new News();
      news.itemType = ItemType.FOLDED_PADDING;
      return news;
    }

    @Override
    public News createEmptyHeadItem() {
      News news = new News();
      news.itemType = ItemType.EMPTY_HEAD;
      return news;
    }

    @Override
    public News createEmptyItem() {
      News news = new News();
      news.itemType = ItemType.EMPTY;
      return news;
    }

    /**
     * createDeletedItem follows the same shape; only the enum constant differs between the five
     * methods.
     */
    @Override
    public News createDeletedItem() {
      News news = new News();
      news.itemType = ItemType.DELETED;
      return news;
    }
  }

  /**
   * UserRecommend placeholders, built the same way as in NewsFactory: one new instance per call,
   * with itemType the only field set.
   */
  public static class UserRecommendFactory implements ItemFactory<UserRecommend>, Serializable {
    private static final long serialVersionUID = 4286740622810306382L;

    @Override
    public UserRecommend createFoldedItem() {
      UserRecommend ureRecom = new UserRecommend();
      ureRecom.itemType = ItemType.FOLDED;
      return ureRecom;
    }

    @Override
    public UserRecommend createFoldedPaddingItem() {
      UserRecommend ureRecom = new UserRecommend();
      ureRecom.itemType = ItemType.FOLDED_PADDING;
      return ureRecom;
    }

    @Override
    public UserRecommend createEmptyHeadItem() {
      UserRecommend ureRecom = new UserRecommend();
      ureRecom.itemType = ItemType.EMPTY_HEAD;
      return ureRecom;
    }

    @Override
    public UserRecommend createEmptyItem() {
      UserRecommend ureRecom = new UserRecommend();
      ureRecom.itemType = ItemType.EMPTY;
      return ureRecom;
    }

    @Override
    public UserRecommend createDeletedItem() {
      UserRecommend ureRecom = new UserRecommend();
      ureRecom.itemType = ItemType.DELETED;
      return ureRecom;
    }
  }

  /**
   * Pick placeholders, following the same pattern. Like every factory here it holds no instance
   * fields, so one instance can be reused for any number of calls.
   */
  public static class PickFactory implements ItemFactory<Pick>, Serializable {
    private static final long serialVersionUID = -97466952848258749L;

    @Override
    public Pick createFoldedItem() {
      Pick pick = new Pick();
      pick.itemType = ItemType.FOLDED;
      return pick;
    }

    @Override
    public Pick createFoldedPaddingItem() {
      Pick pick = new Pick();
      pick.itemType = ItemType.FOLDED_PADDING;
      return pick;
    }

    @Override
    public Pick createEmptyHeadItem() {
      Pick pick = new Pick();
      pick.itemType = ItemType.EMPTY_HEAD;
      return pick;
    }

    @Override
    public Pick createEmptyItem() {
      Pick pick = new Pick();
      pick.itemType = ItemType.EMPTY;
      return pick;
    }

    @Override
    public Pick createDeletedItem() {
      Pick pick = new Pick();
      pick.itemType = ItemType.DELETED;
      return pick;
    }
  }

  /**
   * Post placeholders: one new Post per call, with only itemType set.
   */
  public static class PostFactory implements ItemFactory<Post>, Serializable {
    private static final long serialVersionUID = 4012281427588014575L;

    @Override
    public Post createFoldedItem() {
      Post post = new Post();
      post.itemType = ItemType.FOLDED;
      return post;
    }

    @Override
    public Post createFoldedPaddingItem() {
      Post post = new Post();
      post.itemType = ItemType.FOLDED_PADDING;
      return post;
    }

    @Override
    public Post createEmptyHeadItem() {
      Post post = new Post();
      post.itemType = ItemType.EMPTY_HEAD;
      return post;
    }

    @Override
    public Post createEmptyItem() {
      Post post = new Post();
      post.itemType = ItemType.EMPTY;
      return post;
    }

    @Override
    public Post createDeletedItem() {
      Post post = new Post();
      post.itemType = ItemType.DELETED;
      return post;
    }
  }

  /**
   * SimplePost placeholders. Its methods match PostFactory's one for one but return the SimplePost
   * type.
   */
  public static class SimplePostFactory implements ItemFactory<SimplePost>, Serializable {
    private static final long serialVersionUID = 4012281427588014575L;

    @Override
    public SimplePost createFoldedItem() {
      SimplePost post = new SimplePost();
      post.itemType = ItemType.FOLDED;
      return post;
    }

    @Override
    public SimplePost createFoldedPaddingItem() {
      SimplePost post = new SimplePost();
      post.itemType = ItemType.FOLDED_PADDING;
      return post;
    }

    @Override
    public SimplePost createEmptyHeadItem() {
      SimplePost post = new SimplePost();
      post.itemType = ItemType.EMPTY_HEAD;
      return post;
    }

    @Override
    public SimplePost createEmptyItem() {
      SimplePost post = new SimplePost();
      post.itemType = ItemType.EMPTY;
      return post;
    }

    @Override
    public SimplePost createDeletedItem() {
      SimplePost post = new SimplePost();
      post.itemType = ItemType.DELETED;
      return post;
    }
  }

  /**
   * DirectMessage placeholders, using the same five ItemType values as every other factory.
   */
  public static class DmFactory implements ItemFactory<DirectMessage>, Serializable {
    private static final long serialVersionUID = -2843321164181432523L;

    @Override
    public DirectMessage createFoldedItem() {
      DirectMessage dm = new DirectMessage();
      dm.itemType = ItemType.FOLDED;
      return dm;
    }

    @Override
    public DirectMessage createFoldedPaddingItem() {
      DirectMessage dm = new DirectMessage();
      dm.itemType = ItemType.FOLDED_PADDING;
      return dm;
    }

    @Override
    public DirectMessage createEmptyHeadItem() {
      DirectMessage dm = new DirectMessage();
      dm.itemType = ItemType.EMPTY_HEAD;
      return dm;
    }

    @Override
    public DirectMessage createEmptyItem() {
      DirectMessage dm = new DirectMessage();
      dm.itemType = ItemType.EMPTY;
      return dm;
    }

    @Override
    public DirectMessage createDeletedItem() {
      DirectMessage dm = new DirectMessage();
      dm.itemType = ItemType.DELETED;
      return dm;
    }
  }

  /**
   * GraphUser placeholders, the last of the seven factories, following the same pattern as the
   * others.
   */
  public static class GraphUserFactory implements ItemFactory<GraphUser>, Serializable {
    private static final long serialVersionUID = 4896611596458763726L;

    @Override
    public GraphUser createFoldedItem() {
      GraphUser user = new GraphUser();
      user.itemType = ItemType.FOLDED;
      return user;
    }

    @Override
    public GraphUser createFoldedPaddingItem() {
      GraphUser user = new GraphUser();
      user.itemType = ItemType.FOLDED_PADDING;
      return user;
    }

    @Override
    public GraphUser createEmptyHeadItem() {
      GraphUser user = new GraphUser();
      user.itemType = ItemType.EMPTY_HEAD;
      return user;
    }

    @Override
    public GraphUser createEmptyItem() {
      GraphUser user = new GraphUser();
      user.itemType = ItemType.EMPTY;
      return user;
    }

    @Override
    public GraphUser createDeletedItem() {
      GraphUser user = new GraphUser();
      user.itemType = ItemType.DELETED;
      return user;
    }
  }
}
