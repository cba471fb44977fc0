/*
 * Client calls for feedback on a post: paged listing, adding a top-level feedback or a reply, and
 * deletion. Every list and write request installs the same GSON builder options, a null naming
 * strategy plus the shared StatusType adapter list, so status fields parse the same way in each
 * response. Writes come in two forms. Stamp-URI variants post a FeedbackWrite to /feedback. Bitmap
 * variants first upload the image through ObsImageUploadHelper with sid "f", put the returned oid
 * into the FeedbackWrite and post to /feedback/v3. Results are unwrapped from
 * ServerResponse.result.
 */
package jp.quatenex.pick.android.api;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.helper.MultipartFormdataRequestStrategy;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.helper.image.ObsImageUploadHelper;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.FeedbackListContainer;
import jp.quatenex.pick.android.model.domain.feedback.Feedback;
import jp.quatenex.pick.android.model.domain.feedback.FeedbackWrite;
import jp.quatenex.pick.android.model.domain.post.Media;
import jp.quatenex.pick.android.model.parser.BaseTypeAdapter;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.model.type.StatusType;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.reflect.TypeToken;

public class FeedbackAPI {

    /**
     * Shared by every BuilderOptions in this class; the static block fills it once, before any
     * request can read it.
     */
    protected static final List<BaseTypeAdapter<?>> typeAdapterList = new ArrayList<>();
    static {
        typeAdapterList.add(new StatusType.StatusTypeAdapter());
    }
    protected static final TypeToken<ServerResponse<FeedbackListContainer>> feedbackListContainerTypeToken = new TypeToken<ServerResponse<FeedbackListContainer>>() {
    };
    protected static final TypeToken<ServerResponse<Feedback>> feedbackTypeToken = new TypeToken<ServerResponse<Feedback>>() {
    };

    /**
     * Convenience overload that always asks the server to include blind feedback.
     */
    public FeedbackListContainer getFeedbackList(final long postId, final long firstFeedbackId, final boolean entireToCurrently) {
        return getFeedbackList(postId, firstFeedbackId, entireToCurrently, true);
    }

    /**
     * Fetches /feedbacks2/{postId} in ascending order, paging relative to firstFeedbackId;
     * entireToCurrently chooses between a forward load of up to 10000 items and a backward page.
     */
    public FeedbackListContainer getFeedbackList(final long postId, final long firstFeedbackId, final boolean entireToCurrently,
            final boolean includeBlind) {
        GetApi<ServerResponse<FeedbackListContainer>> getApi = GetApi.newInstance();
        getApi.setPath("/feedbacks2/" + postId);

        getApi.setBuilderOptions(new GSONHandler.BuilderOptions() {

            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                // Returning null leaves field naming to GSONHandler's own handling; only the
                // adapter list is added.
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
                StringBuilder buff = new StringBuilder();
                buff.append("?order=ASC");
                // Example: entireToCurrently true, includeBlind true, firstFeedbackId 42 gives
                // "?order=ASC&direction=NEXT&listSize=10000&includeCompareId=TRUE&includeBlind=true&compareId=42".
                // Both false gives "?order=ASC&direction=PREV&includeBlind=false&compareId=42",
                // with no listSize, so the page size is left to the server.
                if (true == entireToCurrently) {
                    buff.append("&direction=NEXT&listSize=10000&includeCompareId=TRUE");
                } else {
                    buff.append("&direction=PREV");
                }
                if (includeBlind) {
                    buff.append("&includeBlind=true");
                } else {
                    buff.append("&includeBlind=false");
                }
                buff.append("&compareId=").append(firstFeedbackId);
                return buff.toString();
            }
        };
        ServerResponse<FeedbackListContainer> response = getApi.execute(param, feedbackListContainerTypeToken);
        return response.result;
    }

    /**
     * 피드백 추가 API
     * 
     * @param postId : 글 아이디
     * @param text : 글내용
     * @param stampURI : 스탬프 이미지
     * @param stampWidth : 피드백 스탬프 이미지 width
     * @param stampHeight : 피드백 스탬프 이미지 height
     * @return 추가된 새 피드백 객체
     */
    public Feedback addFeedback(final long postId, final String text, final String stampURI, final int stampWidth, final int stampHeight) {
        // The JSON is built once here; the anonymous request parameter below only returns this
        // captured final string.
        final FeedbackWrite fbWrite = new FeedbackWrite(postId, text, stampURI, stampWidth, stampHeight);
        final String json = GSONHandler.valueOf(fbWrite);

        JsonApi<ServerResponse<Feedback>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/feedback");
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

        JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };

        // On success the result is the feedback as parsed with the StatusType adapter; this method
        // adds no null check.
        ServerResponse<Feedback> response = jsonApi.execute(param, feedbackTypeToken);
        return response.result;
    }

    /**
     * Reply form with a stamp URI. The constructor taking both parent ids and decommentYn builds
     * the body, and it goes to the same /feedback endpoint as a top-level add.
     */
    public Feedback replyFeedback(final long parentId, final long parentFeedbackId, final String text, final boolean decommentYn,
            final String stampURI, final int stampWidth, final int stampHeight) {
        final FeedbackWrite fbWrite = new FeedbackWrite(parentId, parentFeedbackId, text, decommentYn, stampURI, stampWidth, stampHeight);
        final String json = GSONHandler.valueOf(fbWrite);

        JsonApi<ServerResponse<Feedback>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/feedback");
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

        JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };

        ServerResponse<Feedback> response = jsonApi.execute(param, feedbackTypeToken);
        return response.result;
    }

    /**
     * Bitmap-stamp form of a top-level feedback: the image is uploaded first, and the feedback
     * then references it by oid.
     */
    public Feedback addFeedback(final long postId, final String text, final boolean decommentYn, final Bitmap userStamp,
            final int stampWidth, final int stampHeight) {

        // decommentYn selects JPG encoding for the upload, otherwise PNG; "f" is the same value as
        // ObsAPI.SID_FEEDBACK.
        ObsImageUploadHelper imageUploadHelper = new ObsImageUploadHelper("f", userStamp,
                (decommentYn) ? MultipartFormdataRequestStrategy.Type.JPG : MultipartFormdataRequestStrategy.Type.PNG);
        Media media = imageUploadHelper.exec();
        // If the upload yields no Media, no feedback request is sent and null is returned, so
        // callers must handle a null Feedback.
        if (media == null) {
            return null;
        }
        // The stamp URI is passed as null because the image is referenced through stampImageOid,
        // which is set on the next line before serialization.
        final FeedbackWrite fbWrite = new FeedbackWrite(postId, text, decommentYn, null, stampWidth, stampHeight);
        fbWrite.stampImageOid = media.oid;

        final String json = GSONHandler.valueOf(fbWrite);

        JsonApi<ServerResponse<Feedback>> jsonApi = JsonApi.newInstance();
        // The v3 endpoint is the one these oid-based bodies are sent to; the URI variants use
        // /feedback.
        jsonApi.setPath("/feedback/v3");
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

        JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };

        ServerResponse<Feedback> response = jsonApi.execute(param, feedbackTypeToken);
        return response.result;
    }

    /**
     * Reply with an uploaded Bitmap stamp. The upload, JPG/PNG choice and null-on-failed-upload
     * rule match the Bitmap addFeedback, and the parent ids are passed as in the URI reply.
     */
    public Feedback replyFeedback(final long parentId, final long parentFeedbackId, final String text, final boolean decommentYn,
            final Bitmap userStamp, final int stampWidth, final int stampHeight) {
        ObsImageUploadHelper imageUploadHelper = new ObsImageUploadHelper("f", userStamp,
                (decommentYn) ? MultipartFormdataRequestStrategy.Type.JPG : MultipartFormdataRequestStrategy.Type.PNG);
        Media media = imageUploadHelper.exec();
        if (media == null) {
            return null;
        }
        final FeedbackWrite fbWrite = new FeedbackWrite(parentId, parentFeedbackId, text, decommentYn, null, stampWidth, stampHeight);
        fbWrite.stampImageOid = media.oid;

        final String json = GSONHandler.valueOf(fbWrite);

        JsonApi<ServerResponse<Feedback>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/feedback/v3");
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

        JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };

        ServerResponse<Feedback> response = jsonApi.execute(param, feedbackTypeToken);
        return response.result;
    }

    /**
     * Issues a DELETE to /feedback/{feedbackId} with no parameters and unboxes the Boolean result,
     * so a null result throws NullPointerException.
     */
    public boolean deleteFeedback(final long feedbackId) {
        DeleteApi<ServerResponse<Boolean>> delApi = DeleteApi.newInstance();
        delApi.setPath("/feedback/" + feedbackId);
        final ServerResponse<Boolean> response = delApi.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }
}
