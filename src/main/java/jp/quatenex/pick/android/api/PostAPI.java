/*
 * Wraps the server's post endpoints for writing text and image posts, editing, deleting and
 * reading single posts, feeds and image slide info. Every JSON body and response goes through
 * GSONHandler with the shared typeAdapterList, so the status, post and source type enums are
 * handled the same way going out and coming back. List reads pass the map given to useEtag to each
 * GetApi, so useEtag must be called first for those requests to receive it. Image posts go through
 * a multipart upload helper that reports progress to an optional PostListener and can abort the
 * request while it is in flight.
 */
package jp.quatenex.pick.android.api;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.helper.MultipartFormdataRequestStrategy;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.api.request.PostListParam;
import jp.quatenex.pick.android.constant.ListType;
import jp.quatenex.pick.android.helper.image.PickImageUploadHelper;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.post.ImagePostSlideInfoContainer;
import jp.quatenex.pick.android.model.domain.post.Media;
import jp.quatenex.pick.android.model.domain.post.Post;
import jp.quatenex.pick.android.model.domain.post.PostEdit;
import jp.quatenex.pick.android.model.domain.post.PostWrite;
import jp.quatenex.pick.android.model.domain.post.SimplePost;
import jp.quatenex.pick.android.model.domain.profile.BaseUser;
import jp.quatenex.pick.android.model.domain.social.SnsShareRequest;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.parser.BaseTypeAdapter;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.model.type.PostType;
import jp.quatenex.pick.android.model.type.SourceType;
import jp.quatenex.pick.android.model.type.StatusType;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.StringUtils;

import org.apache.http.client.methods.HttpUriRequest;

public class PostAPI {

    /**
     * Filled once in the static block and shared by every request. Changing it affects both how
     * request bodies are written and how responses are read.
     */
    protected static final List<BaseTypeAdapter<?>> typeAdapterList = new ArrayList<BaseTypeAdapter<?>>();
    static {
        typeAdapterList.add(new StatusType.StatusTypeAdapter());
        typeAdapterList.add(new PostType.PostTypeAdapter());
        typeAdapterList.add(new SourceType.SourceTypeAdapter());
    }

    protected static final TypeToken<ServerResponse<Post>> postTypeToken = new TypeToken<ServerResponse<Post>>() {
    };
    protected static final TypeToken<ServerResponse<ListContainer<Post>>> postListContainerTypeToken = new TypeToken<ServerResponse<ListContainer<Post>>>() {
    };
    protected static final TypeToken<ServerResponse<SimplePost>> simplePostTypeToken = new TypeToken<ServerResponse<SimplePost>>() {
    };
    protected static final TypeToken<ServerResponse<ListContainer<SimplePost>>> simplePostListContainerTypeToken = new TypeToken<ServerResponse<ListContainer<SimplePost>>>() {
    };

    protected static final TypeToken<ServerResponse<ImagePostSlideInfoContainer>> imagePostSlideInfoContainerTypeToken = new TypeToken<ServerResponse<ImagePostSlideInfoContainer>>() {
    };

    /**
     * Stored as given and handed to each list GetApi. It is null until useEtag is called.
     */
    private HashMap<String, String> etagMap;

    public void useEtag(HashMap<String, String> etagMap) {
        this.etagMap = etagMap;
    }

    /**
     * isCanceled is polled before the upload, on each progress callback and after the upload.
     * onProgressPost receives the total and the bytes sent so far.
     */
    public static interface PostListener {
        public void onProgressPost(final long totalSize, long progressSize);
        public boolean isCanceled();
    }

    public Post postText(long sourcePostId, long privacyGroupId, String postText, List<BaseUser> pointedUser, boolean joinCountryTag,
            List<Tag> tags, SnsShareRequest snsShareRequest, boolean decommentable) {
        // The post type is fixed to TEXT; the remaining arguments go into the PostWrite in the
        // order given.
        PostWrite postWrite = new PostWrite(PostType.TEXT, sourcePostId, privacyGroupId, postText, pointedUser, joinCountryTag, tags, snsShareRequest,
                decommentable);
        final String json = GSONHandler.valueOf(postWrite, new GSONHandler.BuilderOptions() {
            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return typeAdapterList;
            }
        });

        JsonApi<ServerResponse<Post>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/post2");
        // The same adapter list is used to parse the returned Post as was used to serialise the
        // PostWrite, so enum fields round-trip consistently.
        jsonApi.setBuilderOptions(new GSONHandler.BuilderOptions() {
            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return typeAdapterList;
            }
        });

        JsonRequestParam params = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                // Sent as a POST to "/post2". modifyPost uses the same path with the id appended
                // and does not use POST.
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };
        ServerResponse<Post> response = jsonApi.execute(params, postTypeToken);
        return response.result;
    }

    public Post postImage(PostWrite postWrite, Bitmap bitmap, final PostListener postListener) {
        Post post = null;
        // A missing body or image returns null before any request is made.
        if (postWrite == null || bitmap == null) {
            return post;
        }

        // The caller's PostWrite is changed: any media it held is replaced by one carrying only
        // the bitmap's width and height, which are then serialised into the JSON part.
        postWrite.media = new Media();
        postWrite.media.width = bitmap.getWidth();
        postWrite.media.height = bitmap.getHeight();

        final String json = GSONHandler.valueOf(postWrite, new GSONHandler.BuilderOptions() {
            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return typeAdapterList;
            }
        });

        final PickImageUploadHelper pickImageUploadHelper = new PickImageUploadHelper(json, bitmap, MultipartFormdataRequestStrategy.Type.JPG_PICK);
        // The size is read before uploading so that it can serve as the total in every progress
        // report. A size of 0 returns null without uploading.
        final long postSize = pickImageUploadHelper.size();
        if (0 == postSize) {
            return post;
        }

        // A cancel requested before the upload starts returns null and sends nothing.
        if (postListener != null && true == postListener.isCanceled()) {
            return post;
        }

        ServerResponse<Post> response = pickImageUploadHelper.post(new MultipartFormdataRequestStrategy.UploadListener() {
            @Override
            public void onProgressUpload(long progressSize) {
                // On each progress step, a cancel aborts the live request and skips the report. If
                // no request object exists yet, the step is still reported even though the upload
                // was cancelled.
                if (postListener != null) {
                    if (true == postListener.isCanceled()) {
                        HttpUriRequest httpUriRequest = pickImageUploadHelper.getHttpUriRequest();
                        if (httpUriRequest != null) {
                            httpUriRequest.abort();
                            return;
                        }
                    }
                    postListener.onProgressPost(postSize, progressSize);
                }
            }
        });

        // Both branches return the response's result. The only difference is that an upload that
        // was not cancelled gets a final (postSize, postSize) report, so a progress display
        // reaches 100%, for example (4096, 4096).
        if (postListener != null && true == postListener.isCanceled()) {
            post = response.result;
        } else {
            if (postListener != null) {
                postListener.onProgressPost(postSize, postSize);
            }
            post = response.result;
        }

        return post;
    }

    public Post modifyPost(Post modifiedPost) {
        // A null post returns null without contacting the server.
        if (modifiedPost == null) {
            return null;
        }

        // Only what PostEdit takes from the edited post is serialised, sent to "/post2/{postId}"
        // using the original post's id.
        final PostEdit postEdit = new PostEdit(modifiedPost);
        final String json = GSONHandler.valueOf(postEdit, new GSONHandler.BuilderOptions() {
            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return typeAdapterList;
            }
        });

        JsonApi<ServerResponse<Post>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/post2/" + modifiedPost.postId);
        jsonApi.setBuilderOptions(new GSONHandler.BuilderOptions() {
            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return typeAdapterList;
            }
        });

        JsonRequestParam params = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                // Returns false, so unlike postText this body is not sent as a POST.
                return false;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };
        ServerResponse<Post> response = jsonApi.execute(params, postTypeToken);
        return response.result;
    }

    public boolean deletePost(long postId) {
        DeleteApi<ServerResponse<Boolean>> api = DeleteApi.newInstance();
        api.setPath("/post/" + postId);
        // Unboxing a null Boolean result throws NullPointerException.
        ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    public Post getPost(final long postId, final String pickerUserHash) {
        GetApi<ServerResponse<Post>> api = GetApi.newInstance();
        // Profiling is switched on with no tag here, while the list reads pass the tag id.
        api.setProfiling(true, null);
        api.setPath("/postWithRecentAndLatestPost/" + String.valueOf(postId));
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

        GetRequestParam param = new GetRequestParam() {
            @Override
            public String getQueryString() {
                // The query always starts with "?imageOnly=false". For example, a hash "abc" gives
                // "?imageOnly=false&pickerUserHash=abc", and a null or blank hash gives only
                // "?imageOnly=false".
                StringBuilder builder = new StringBuilder();
                builder.append("?imageOnly=false");
                if (StringUtils.isNotBlank(pickerUserHash)) {
                   builder.append("&pickerUserHash=").append(pickerUserHash);
                }
                return builder.toString();
            }
        };
        ServerResponse<Post> response = api.execute(param, postTypeToken);
        return response.result;
    }

    public ListContainer<Post> getPostList(ListType listType, final String userHash, final int tagId, final long lastId, final int listSize) {
        GetApi<ServerResponse<ListContainer<Post>>> api = GetApi.newInstance();
        // A tagId of 0 gives a null profiling tag. Any other value is passed as its decimal
        // string, so tagId 12 becomes "12".
        api.setProfiling(true, tagId == 0 ? null : String.valueOf(tagId));
        // Passes the etagMap field, which is null unless useEtag was called on this instance.
        api.useEtag(etagMap);
        api.setPathArg(userHash);
        api.setApiListType(listType);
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

        // The paging fields are set after construction and before execute, which reads them when
        // it builds the query.
        PostListParam param = new PostListParam(listType);
        param.listSize = listSize;
        param.tagId = tagId;
        param.lastId = lastId;
        ServerResponse<ListContainer<Post>> response = api.execute(param, postListContainerTypeToken);
        return response.result;
    }

    public ListContainer<SimplePost> getSimplePostList(ListType listType, final String userHash, final int tagId, final long lastId, final int listSize) {
        GetApi<ServerResponse<ListContainer<SimplePost>>> api = GetApi.newInstance();
        api.setProfiling(true, tagId == 0 ? null : String.valueOf(tagId));
        api.useEtag(etagMap);
        api.setPathArg(userHash);
        api.setApiListType(listType);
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

        // Reuses PostListParam's query and appends "&listViewType=list". For example, a parent
        // query "?listSize=20" becomes "?listSize=20&listViewType=list". The "&" means the parent
        // query is expected to have already opened the query with "?".
        PostListParam param = new PostListParam(listType) {
            @Override
            public String getQueryString() {
                final String param = super.getQueryString();
                return param + "&" + "listViewType" + "=" + "list";
            }
        };
        param.listSize = listSize;
        param.tagId = tagId;
        param.lastId = lastId;

        ServerResponse<ListContainer<SimplePost>> response = api.execute(param, simplePostListContainerTypeToken);
        return response.result;
    }

    /**
     * The post id is taken as a String and placed into the path unchanged.
     */
    public ImagePostSlideInfoContainer getImageSlideInfo(final String postId, final String pickerUserHash, final int listSize) {
        GetApi<ServerResponse<ImagePostSlideInfoContainer>> api = GetApi.newInstance();
        api.setPath("/post/imageSlideInfo/" + postId);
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

        GetRequestParam param = new GetRequestParam() {
            @Override
            public String getQueryString() {
                // listSize is always sent. Unlike getPost, this method checks the hash with
                // isEmpty, not isNotBlank. Example: listSize 10 with hash "abc" gives
                // "?listSize=10&pickerUserHash=abc".
                String query = "?listSize=" + String.valueOf(listSize);
                if (!StringUtils.isEmpty(pickerUserHash)) {
                    query += "&pickerUserHash=" + pickerUserHash;
                }
                return query;
            }
        };

        ServerResponse<ImagePostSlideInfoContainer> response = api.execute(param, imagePostSlideInfoContainerTypeToken);
        return response.result;
    }

}
