/*
 * Reads the news list and single admin alert messages, and marks news as read. News can be marked
 * read before an id, for one post, or by SNS type. Both reads register the shared NewsType and
 * NewsItemType adapters, and only the list read also swaps in
 * NewsListContainerFieldNamingStrategy. The three confirm calls send a PUT through PutApi with no
 * body and return the Integer result unboxed to int.
 */
package jp.quatenex.pick.android.api;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.PutApi;
import jp.quatenex.pick.android.api.request.NewsListParam;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.NewsListContainer;
import jp.quatenex.pick.android.model.domain.news.NewsAlertMessage;
import jp.quatenex.pick.android.model.parser.BaseTypeAdapter;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.model.parser.NewsListContainerFieldNamingStrategy;
import jp.quatenex.pick.android.model.type.NewsItemType;
import jp.quatenex.pick.android.model.type.NewsType;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.reflect.TypeToken;

public class NewsAPI {
    /**
     * Shared by both read calls; filled once in the static block at class initialization.
     */
    protected static final List<BaseTypeAdapter<?>> typeAdapterList = new ArrayList<BaseTypeAdapter<?>>();
    static {
        typeAdapterList.add(new NewsType.NewsTypeAdapter());
        typeAdapterList.add(new NewsItemType.NewsItemTypeAdapter());
    }

    /**
     * Page size read from ListViewHelper once, when the class is initialized, unlike FavoriteAPI,
     * which reads it per instance.
     */
    private static final int DEFAULT_NEWS_COUNT = ListViewHelper.getListItemSize();

    protected static final TypeToken<ServerResponse<NewsListContainer>> newsListContainerTypeToken = new TypeToken<ServerResponse<NewsListContainer>>() {
    };

    public static final long DEFAULT_NEWS_ID = 0L;

    /**
     * Pages with the default count; newsLastId is passed through unchanged to NewsListParam.
     */
    public NewsListContainer getNewsList(final long newsLastId) {
        return getNewsList(newsLastId, DEFAULT_NEWS_COUNT);
    }

    public NewsListContainer getNewsList(final long newsLastId, final int count) {
        GetApi<ServerResponse<NewsListContainer>> newsListApi = GetApi.newInstance();
        newsListApi.setProfiling(true, null);
        newsListApi.setPath("/news");

        newsListApi.setBuilderOptions(new GSONHandler.BuilderOptions() {

            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                // A new strategy object is created on each call; it applies only to this list
                // response and not to the alert message read.
                return new NewsListContainerFieldNamingStrategy();
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return typeAdapterList;
            }
        });

        // NewsListParam turns the last id and count into the request parameters; the response is
        // parsed with the naming strategy and adapters set above.
        NewsListParam newParam = new NewsListParam(newsLastId, count);
        ServerResponse<NewsListContainer> response = newsListApi.execute(newParam, newsListContainerTypeToken);
        return response.result;
    }

    protected static final TypeToken<ServerResponse<NewsAlertMessage>> newsAlertMessageTypeToken = new TypeToken<ServerResponse<NewsAlertMessage>>() {
    };

    /**
     * Fetches /admin/adminMessage/{newsId} with default field naming but the same type adapters as
     * the list.
     */
    public NewsAlertMessage getNewsAlertMessage(final long newsId) {
        GetApi<ServerResponse<NewsAlertMessage>> api = GetApi.newInstance();
        api.setPath("/admin/adminMessage/" + newsId);
        api.setBuilderOptions(new GSONHandler.BuilderOptions() {

            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return typeAdapterList;
            }

        });

        ServerResponse<NewsAlertMessage> response = api.execute(null, newsAlertMessageTypeToken);
        return response.result;
    }

    /**
     * <pre>
     * 지정한 뉴스 id 이전의 알림을 모두 읽었음 처리하는 함수
     * </pre>
     *
     * @param beforeNewsId 해당 뉴스 id 이전 알림을 읽음 처리함
     * @return 처리 결과
     */
    public int newsConfirmBefore(final long beforeNewsId) {
        // Example: beforeNewsId 120 gives PUT /news/confirm/before/120. The Integer result is
        // unboxed into int, so a null result throws NullPointerException; the same holds for the
        // two confirm calls below.
        PutApi<ServerResponse<Integer>> api = PutApi.newInstance();
        api.setPath("/news/confirm/before/" + beforeNewsId);
        ServerResponse<Integer> response = api.execute(null, GSONHandler.INTEGER);
        return response.result;
    }

    /**
     * <pre>
     * 지정한 post의 뉴스 읽음 처리 하는 함수
     * </pre>
     *
     * @param postId 해당 포스트 id의 뉴스 읽음 처리 함
     * @return 처리 결과
     */
    public int newsConfirmByPost(final long postId) {
        PutApi<ServerResponse<Integer>> api = PutApi.newInstance();
        api.setPath("/news/confirm/post/" + postId);
        ServerResponse<Integer> response = api.execute(null, GSONHandler.INTEGER);
        return response.result;
    }

    /**
     * <pre>
     * 지정한 뉴스 타입 읽음 처리 하는 함수
     * </pre>
     *
     * @param snsType 해당 SNS 뉴스 타입 읽음 처리 함
     * @return 처리 결과
     */
    public int newsConfirmBySns(final NewsType snsType) {
        PutApi<ServerResponse<Integer>> api = PutApi.newInstance();
        // The enum is turned into the query value through string concatenation, i.e. its toString,
        // and a null snsType would produce "snsType=null".
        api.setPath("/news/confirm/snsFriend?snsType=" + snsType);
        ServerResponse<Integer> response = api.execute(null, GSONHandler.INTEGER);
        return response.result;
    }
}
