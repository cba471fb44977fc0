/*
 * Fetches the stamp overview from the stamp server and keeps the parsed categories and etag in
 * this instance. load builds the URL and hands it to a cached JSON client together with an inner
 * listener. When the client calls onReadyToParse, the listener parses the body, rejects server
 * errors and empty results, writes the categories and etag into the outer fields and then notifies
 * the caller. getList hands out cloned categories, and isLoaded reports whether any categories are
 * held.
 */
package jp.quatenex.pick.android.camera.resource.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.camera.resource.model.ServerError;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampCategory;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampResultContainer;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCache;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtag;
import jp.quatenex.pick.android.camera.resource.net.Res2GsonBuilder;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;
import com.google.gson.Gson;

/**
 * 스탬프 overview 의 최신 스탬프 정보를 가져온다.
 * 
 */
public class StampOverviewApiImpl implements StampOverviewApi {

    public static final int MAX_REPRESENTATIVE_STAMPS = 10;

    public static final int MAX_REPRESENTATIVE_STAMPS_FOR_SHOP = 11;

    /**
     * Path appended to the stamp server URL in getUrl; it is a non-final static, so changing it
     * affects every URL built afterwards by any instance.
     */
    public static String overviewUrl = "/overview";

    public static final String OVERVIEW_URL = "/overview";

    HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();

    /**
     * Starts empty so isLoaded is false and getList returns nothing until a parse succeeds; a
     * successful parse replaces it by reference.
     */
    public List<StampCategory> list = Collections.emptyList();

    String etag;

    boolean loadedFromLocalResource = false;

    public static String getUrl() {
        StringBuilder sb = new StringBuilder(128);
        sb.append(SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getStampServerUrl() + overviewUrl));

        // The two limits follow the suffixed URL as further query parameters joined with '&', so
        // the URL ends in &mrs=10&mrss=11.
        sb.append("&mrs=").append(MAX_REPRESENTATIVE_STAMPS) //
                .append("&mrss=").append(MAX_REPRESENTATIVE_STAMPS_FOR_SHOP) //
                ;
        return sb.toString();
    }

    @Override
    public void load(OnLoadListener listener) {
        AssertException.assertNotNull(listener);

        handyJsonClientWithCache.load(getUrl(), new OnLoadJsonListenerImpl(listener));
    }

    @Override
    public List<StampCategory> getList() {
        // Clones each category into a new list, so callers can change what they get without
        // touching the stored categories.
        List<StampCategory> result = new ArrayList<StampCategory>(list.size());
        for (StampCategory category : list) {
            result.add((StampCategory) category.clone());
        }
        return result;
    }

    @Override
    public String getEtag() {
        return etag;
    }

    @Override
    public boolean isLoaded() {
        return !list.isEmpty();
    }

    static final LogObject LOG = new LogObject("njapp");

    class OnLoadJsonListenerImpl implements HandyJsonClientWithCache.OnLoadJsonListener {

        private final OnLoadListener listener;

        OnLoadJsonListenerImpl(OnLoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception {
            HandyProfiler parserProfiler = new HandyProfiler(LOG);
            Gson gson = Res2GsonBuilder.build();
            StampResultContainer resultContainer = gson.fromJson(jsonWithEtag.reader, StampResultContainer.class);
            parserProfiler.tockWithDebug("StampOverviewBoImpl.parseFromJson");

            ServerError error = resultContainer.error;

            // The error code names an exception class, which is created through its no-argument
            // constructor and thrown, so neither list nor etag changes.
            if (error != null) {
                Class<? extends Exception> exClass = error.getErrorCode().exceptionClass;
                throw exClass.newInstance();
            }

            if (resultContainer.isEmpty()) { // 뭔가 정상적인 JSON 이 아니거나 서버가 고장난 상황.
                throw new InvalidResponseException("server data empty");
            }

            // List and etag are stored before onDataLoaded so the caller can read both through
            // getList and getEtag inside that callback.
            list = resultContainer.result.categories;
            etag = jsonWithEtag.etag;

            listener.onDataLoaded();
        }

        @Override
        public void onException(Exception e) {
            listener.onException(e);
        }

    }
}
