/*
 * Routes cache writes through a two-second delay queue and cache reads straight to one
 * CacheAdministrator per Category. putInQueue wraps a value in a CacheItem and enqueues it,
 * replacing any pending item with the same key so only the latest value is written. A worker
 * thread started by the constructor takes each item once its delay has run out and hands it to
 * translate, which stores it in the administrator chosen by getCacheAdministrator. getFromCache
 * reads synchronously from that same administrator, so a value queued within the last two seconds
 * may not be visible there yet.
 */
package jp.quatenex.pick.android.helper.cache;

import android.content.Context;

import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.dm.DirectMessage;
import jp.quatenex.pick.android.model.domain.follow.UserRecommend;
import jp.quatenex.pick.android.model.domain.news.News;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.profile.GraphUser;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagHeader;
import jp.quatenex.pick.android.model.domain.tag.TagRanker;

public class CacheProxy {
	private static final LogObject LOG = new LogObject("CacheProxy");
	
	
	/**
	 * Holds pending writes; DelayQueue.take releases an item only once its getDelay is zero or
	 * below, taking expired items in compareTo order, earliest trigger first.
	 */
	private DelayQueue<CacheItem<?>> queue = new DelayQueue<CacheItem<?>>();
	
 
	/**
	 * Each constant pairs a name with a size, and the constant itself is handed to its
	 * CacheAdministrator; three categories use -1.
	 */
	public static enum Category {
		PUBLIC_POST_LIST("publicList", 8),
		PRIVATE_POST_LIST("privateList", 32),
		TAG_POST_LIST("tagPostList", -1),
		USER_PROFILE("userProfile", 4),
		TAG_HEADER("tagHeader", -1),
		TAG_RANK("tagReank", -1),
		DIRECT_MESSAGE_LIST("dmlist", 4),
		DIRECT_MESSAGE_DETAIL("dmDetailList", 4),
		GRAPH_USER_LIST("graphUserList", 4),
		RECOMMEND_USER_LIST("recommendList", 4),
		RECOMMEND_TAG_LIST("recommendTaglist", 4),
		FREQUENT_TAG_LIST("freqTaglist", 4),
		NEWS_LIST("newslist", 4)
		;
		
		String name;
		int size;
		private Category(String categoryName, int size){
			name = categoryName;
			this.size = size;
		}
	}
	
	final CacheAdministrator<ListContainer<Post>> postPublicListCache;
	final CacheAdministrator<ListContainer<Post>> postPrivateListCache;
	final CacheAdministrator<ListContainer<Post>> tagPostListCache;
	final CacheAdministrator<UserProfile> userProfileCache;
	final CacheAdministrator<TagHeader> tagHeaderCache;
	final CacheAdministrator<ListContainer<TagRanker>> tagRankCache;
	final CacheAdministrator<ListContainer<DirectMessage>> directMessageListCache;
	final CacheAdministrator<ListContainer<DirectMessage>> directMessageDetailCache;
	final CacheAdministrator<ListContainer<GraphUser>> graphUserCache;
	final CacheAdministrator<ListContainer<UserRecommend>> recommendUserCache;
	final CacheAdministrator<ListContainer<Tag>> recommendTaglist;
	final CacheAdministrator<ListContainer<Tag>> freqTagList;
	final CacheAdministrator<ListContainer<News>> newsListCache;
	
	/**
	 * Builds one administrator per Category and only then starts the worker thread; every new
	 * CacheProxy starts another thread whose loop never exits.
	 */
	public CacheProxy(Context context){	
		postPublicListCache = new CacheAdministrator<ListContainer<Post>>(context, Category.PUBLIC_POST_LIST);
		postPrivateListCache = new CacheAdministrator<ListContainer<Post>>(context, Category.PRIVATE_POST_LIST);
		tagPostListCache = new CacheAdministrator<ListContainer<Post>>(context, Category.TAG_POST_LIST);
		userProfileCache = new CacheAdministrator<UserProfile>(context, Category.USER_PROFILE);
		tagHeaderCache = new CacheAdministrator<TagHeader>(context, Category.TAG_HEADER);
		tagRankCache = new CacheAdministrator<ListContainer<TagRanker>>(context, Category.TAG_RANK);
		directMessageListCache = new CacheAdministrator<ListContainer<DirectMessage>>(context, Category.DIRECT_MESSAGE_LIST);
		directMessageDetailCache = new CacheAdministrator<ListContainer<DirectMessage>>(context, Category.DIRECT_MESSAGE_DETAIL);
		graphUserCache = new CacheAdministrator<ListContainer<GraphUser>>(context, Category.GRAPH_USER_LIST);
		recommendUserCache = new CacheAdministrator<ListContainer<UserRecommend>>(context, Category.RECOMMEND_USER_LIST);
		recommendTaglist = new CacheAdministrator<ListContainer<Tag>>(context, Category.RECOMMEND_TAG_LIST);
		freqTagList = new CacheAdministrator<ListContainer<Tag>>(context, Category.FREQUENT_TAG_LIST);
		newsListCache = new CacheAdministrator<ListContainer<News>>(context, Category.NEWS_LIST);
		initQueue();
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getFromCache(Category category, String key){
		return (T)getCacheAdministrator(category).getFromCache(key);
	}
	
	@SuppressWarnings("unchecked")
	private <T> CacheAdministrator<T> getCacheAdministrator(Category category){
		switch (category){
			case PUBLIC_POST_LIST:
				return (CacheAdministrator<T>) postPublicListCache;
			case PRIVATE_POST_LIST:
				return (CacheAdministrator<T>) postPrivateListCache;
			case TAG_POST_LIST:
				return (CacheAdministrator<T>) tagPostListCache;
			case USER_PROFILE:
				return (CacheAdministrator<T>) userProfileCache;
			case TAG_HEADER:
				return (CacheAdministrator<T>) tagHeaderCache;
			case TAG_RANK:
				return (CacheAdministrator<T>) tagRankCache;
			case DIRECT_MESSAGE_LIST:
				return (CacheAdministrator<T>) directMessageListCache;
			case DIRECT_MESSAGE_DETAIL:
				return (CacheAdministrator<T>) directMessageDetailCache;
			case GRAPH_USER_LIST:
				return (CacheAdministrator<T>) graphUserCache;
			case RECOMMEND_USER_LIST:
				return (CacheAdministrator<T>) recommendUserCache;
			case RECOMMEND_TAG_LIST:
				return (CacheAdministrator<T>) recommendTaglist;
			case FREQUENT_TAG_LIST:
				return (CacheAdministrator<T>) freqTagList;
			case NEWS_LIST:
				return (CacheAdministrator<T>) newsListCache;
				
			// Only reachable if a Category constant is added without a matching case above.
			default:
				throw new RuntimeException("Category is not defined");
		}
	}
	
	/**
	 * Repeated puts for the same key restart its delay: a put at t=0 and another at t=1500 leave
	 * only the second item, which is written at about t=3500. Matching uses CacheItem.equals,
	 * which compares keys only, so a pending item with the same key in a different category is
	 * also dropped.
	 */
	public <T> void putInQueue(Category category, String key, T value){
		CacheItem<T> ci = new CacheItem<T>(category, key, value);
		if (queue.contains(ci)){
			queue.remove(ci);
		}
		queue.add(ci);
	}	
	
	private void initQueue(){
		// queue中身をキャッシュへ流し込むThreadを起動
		new Thread(new Runnable(){
			public void run(){
				// Both catch blocks log and keep looping: an exception from translate loses only
				// that item, and an interrupt while waiting in take is logged and ignored.
				while (true){
					try {
						CacheItem<?> ci = queue.take();
						translate(ci);
					} catch (InterruptedException e) {
						LOG.warn(e);
					} catch (Exception e){
						LOG.warn(e);
					}
				}
			}
		}).start();
	}
	
	private void translate(CacheItem<?> item){
		CacheAdministrator<Object>ca = getCacheAdministrator(item.category);
		ca.putInCache(item.key, item.value);
		// After a UserProfile is stored, UserProfileHelper.clearUserProfileCache is called with
		// its userHash; other value types get no follow-up.
		if (item.value instanceof UserProfile){
			UserProfile pr = (UserProfile)item.value;
			UserProfileHelper.clearUserProfileCache(pr.userHash);
		}
	}

	/**
	 * A pending write whose equality uses the key alone, while ordering and delay use trigger, the
	 * wall-clock time at construction.
	 */
	class CacheItem<T> implements Delayed {
		
		final static int PERIOD_IN_MILLISECONDS = 2000;
		Category category;
		String key;
		T value;
		long trigger;
		
		CacheItem(Category category, String key, T value){
			this.category = category;
			this.key = key;
			this.value = value;
			this.trigger = System.currentTimeMillis();
		}
		
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object o){
			return o == null ? false : ((CacheItem)o).key.equals(key);
		}
		
		@Override
		public int compareTo(Delayed arg0) {
			@SuppressWarnings("unchecked")
			CacheItem<T> cir = (CacheItem<T>) arg0;
			return trigger < cir.trigger ? -1 : trigger > cir.trigger ? 1 : 0;
		}

		@Override
		public long getDelay(TimeUnit arg0) {
			// Time left until trigger plus 2000 ms, in the requested unit: an item built at t=1000
			// reports 500 ms at t=2500 and a negative value after t=3000, when take can return it.
			return arg0.convert(trigger + PERIOD_IN_MILLISECONDS
					- System.currentTimeMillis(),
					TimeUnit.MILLISECONDS);
		}
	}
}
