/*
 * Wraps the cover, home skin and cover message endpoints. Calls that carry an image first upload
 * the bitmap as a JPG through ObsImageUploadHelper. They then send the returned media oid, and
 * sometimes its width and height, to the server, either in a JSON body or in the query string of a
 * POST whose body is just "{}". Most calls register typeAdapterList so StatusType values are
 * parsed through their adapter, while postHomeSkinType and postCoverMessageShowFlagAndBGImage pass
 * null instead. The only instance state is etagMap, which useEtag sets and getCoverMessageList
 * hands to its GET request.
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
import jp.quatenex.pick.android.api.helper.PutApi;
import jp.quatenex.pick.android.api.request.GetRequestParam;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.constant.SkinType;
import jp.quatenex.pick.android.helper.image.ObsImageUploadHelper;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.CoverMessageListContainer;
import jp.quatenex.pick.android.model.domain.cover.CoverWrite;
import jp.quatenex.pick.android.model.domain.cover.HomeSkin;
import jp.quatenex.pick.android.model.domain.cover.UserCoverMessage;
import jp.quatenex.pick.android.model.domain.cover.UserCoverMessageWrite;
import jp.quatenex.pick.android.model.domain.cover.UserMessageSetting;
import jp.quatenex.pick.android.model.domain.post.Media;
import jp.quatenex.pick.android.model.parser.BaseTypeAdapter;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.model.type.StatusType;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.StringUtils;

public class CoverAPI {

    /**
     * Shared by every instance and filled once in the static block with a single StatusType
     * adapter; it is handed to GSON builder options wherever a response may contain StatusType
     * values.
     */
    protected static final List<BaseTypeAdapter<?>> typeAdapterList;

    static {
        typeAdapterList = new ArrayList<BaseTypeAdapter<?>>();
        typeAdapterList.add(new StatusType.StatusTypeAdapter());
    }

    public static final String COVER_TYPE_CODE_CAMERA = "C";
    public static final String COVER_TYPE_CODE_LIBRARY = "L";

    protected static final TypeToken<ServerResponse<UserMessageSetting>> userMessageSettingTypeToken = new TypeToken<ServerResponse<UserMessageSetting>>() {
    };

    protected static final TypeToken<ServerResponse<UserCoverMessage>> userCoverMessageTypeToken = new TypeToken<ServerResponse<UserCoverMessage>>() {
    };

    protected static final TypeToken<ServerResponse<CoverMessageListContainer<UserCoverMessage>>> userCoverMessageListContainerTypeToken = new TypeToken<ServerResponse<CoverMessageListContainer<UserCoverMessage>>>() {
    };

    protected static final TypeToken<ServerResponse<HomeSkin>> homeSkinTypeToken = new TypeToken<ServerResponse<HomeSkin>>() {
    };

    /**
     * Stays null until useEtag is called. The caller's map reference is stored directly, and
     * getCoverMessageList passes it to GetApi.useEtag.
     */
    private HashMap<String, String> etagMap;

    /**
     * 커버 메시지 조회 시 사용할 etag map 설정
     * 
     * @param etagMap
     */
    public void useEtag(HashMap<String, String> etagMap) {
        this.etagMap = etagMap;
    }

    /**
     * 사용자 커버 이미지 설정
     * 
     * @param sourcePostId
     * @param coverTypeCode
     * @param skinType
     * @param bitmap
     * @return
     */
    public boolean postCoverSkinImage(final long sourcePostId, final String coverTypeCode, final String skinType, final Bitmap bitmap) {
        boolean result = false;

        // The bitmap is uploaded first under the "p" prefix. Only if the upload returns media is
        // the cover registered; otherwise the method returns false without calling
        // "/user/cover/v2".
        ObsImageUploadHelper obsImageUploadHelper = new ObsImageUploadHelper("p", bitmap, MultipartFormdataRequestStrategy.Type.JPG);
        Media media = obsImageUploadHelper.exec();
        if (media != null) {
            // Json 파라미터 생성
            CoverWrite coverWrite = new CoverWrite(sourcePostId, coverTypeCode, skinType);
            coverWrite.oid = media.oid;
            coverWrite.width = media.width;
            coverWrite.height = media.height;
            final String json = GSONHandler.valueOf(coverWrite);

            // If serialization yields an empty string, no request is made and false is returned,
            // even though the image was already uploaded.
            if (!StringUtils.isEmpty(json)) {
                JsonApi<ServerResponse<Boolean>> jsonApi = JsonApi.newInstance();
                jsonApi.setPath("/user/cover/v2");
                // No custom field naming; the StatusType adapter is registered for parsing.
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
                        return true;
                    }

                    @Override
                    public String getJsonString() {
                        return json;
                    }
                };

                ServerResponse<Boolean> response = jsonApi.execute(params, GSONHandler.BOOLEAN);
                result = response.result;
            }
        }

        return result;
    }

    /**
     * 커버 스킨 타입 변경 (putCoverSkinType)
     * 
     * @param skinType
     * @return
     */
    public boolean putCoverSkinType(String skinType) {
        PutApi<ServerResponse<Boolean>> api = PutApi.newInstance();
        // skinType goes straight into the query string; this overload leaves postId out.
        api.setPath("/user/cover?skinType=" + skinType);

        ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * 커버 스킨 타입 변경 (putCoverSkinType)
     * 
     * @param postId
     * @param skinType
     * @return
     */
    public boolean putCoverSkinType(long postId, String skinType) {
        PutApi<ServerResponse<Boolean>> api = PutApi.newInstance();
        // Both values go into the query; for example, postId 12 and skinType "A" give
        // "/user/cover?postId=12&skinType=A".
        api.setPath("/user/cover?postId=" + postId + "&skinType=" + skinType);

        ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * 커버 사진 단일 삭제
     * 
     * @param postId
     * @return
     */
    public boolean deleteCover(long postId) {
        DeleteApi<ServerResponse<Boolean>> api = DeleteApi.newInstance();
        // The cover to delete is picked by the postId query parameter, not by a path segment.
        api.setPath("/user/cover?postId=" + postId);

        ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * 메인 화면 스킨 설정(postHomeSkinType)
     * 
     * @param backgroundSkinType
     * @param borderSkinType
     * @param transparency
     * @return
     */
    public HomeSkin postHomeSkinType(String backgroundSkinType, String borderSkinType, String transparency) {
        // All three settings travel in the query string built by getHomeSkinTypeParamters with
        // hasBitmap false, so the JSON body below is the constant "{}".
        String url = getHomeSkinTypeParamters(backgroundSkinType, borderSkinType, transparency, false);

        JsonApi<ServerResponse<HomeSkin>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath(url);
        jsonApi.setBuilderOptions(new GSONHandler.BuilderOptions() {

            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                // Unlike the bitmap variant, no type adapters are registered for this response.
                return null;
            }
        });

        JsonRequestParam params = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return "{}";
            }
        };

        ServerResponse<HomeSkin> response = jsonApi.execute(params, homeSkinTypeToken);
        return response.result;
    }

    /**
     * 메인 화면 스킨 설정(postHomeSkinTypeWithBitmap)
     * 이미지가 포함 된 경우
     * 
     * @param backgroundSkinType
     * @param borderSkinType
     * @param transparency
     * @param bitmap
     * @return
     */
    public HomeSkin postHomeSkinTypeWithBitmap(String backgroundSkinType, String borderSkinType, String transparency,
            Bitmap bitmap) {
        HomeSkin skin = null;

        // A null bitmap, or an upload that returns no media, yields null without calling the home
        // skin endpoint.
        if (bitmap != null) {
            ObsImageUploadHelper obsImageUploadHelper = new ObsImageUploadHelper("u", bitmap, MultipartFormdataRequestStrategy.Type.JPG);
            Media media = obsImageUploadHelper.exec();
            if (media != null) {
                // With hasBitmap true, the type parameter becomes the fixed
                // SkinType.PARAM_IMAGE_HOME_SKIN_TYPE and backgroundSkinType is ignored. The oid
                // is then appended with "&" because the query has already started.
                String url = getHomeSkinTypeParamters(backgroundSkinType, borderSkinType, transparency, true);
                url += "&oid=" + media.oid;

                JsonApi<ServerResponse<HomeSkin>> jsonApi = JsonApi.newInstance();
                jsonApi.setPath(url);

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
                        return true;
                    }

                    @Override
                    public String getJsonString() {
                        return "{}";
                    }
                };

                ServerResponse<HomeSkin> response = jsonApi.execute(params, homeSkinTypeToken);
                skin = response.result;
            }
        }

        return skin;
    }

    /**
     * Builds the home skin path and query. For example, ("A", "B", "50", false) gives
     * "/user/cover/homeSkin/v2?type=A&borderType=B&transparency=50". Values are appended as they
     * are, so a null argument becomes the text "null" through StringBuilder.
     */
    protected String getHomeSkinTypeParamters(String backgroundSkinType, String borderSkinType, String transparency,
            boolean hasBitmap) {
        StringBuilder builder = new StringBuilder();
        builder.append("/user/cover/homeSkin/v2");
        builder.append("?type=").append(hasBitmap ? SkinType.PARAM_IMAGE_HOME_SKIN_TYPE : backgroundSkinType);
        builder.append("&borderType=").append(borderSkinType);
        builder.append("&transparency=").append(transparency);

        return builder.toString();
    }

    /**
     * 메시지 보여주기 여부 설정 (putCoverMessageShowFlag)
     * 
     * @param showFlag
     * @return
     */
    public boolean putCoverMessageShowFlag(boolean showFlag) {
        PutApi<ServerResponse<Boolean>> api = PutApi.newInstance();
        // String.valueOf(boolean) puts "true" or "false" into the path as its final segment.
        api.setPath("/coverMessageShowFlag/" + String.valueOf(showFlag));

        ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * 메시지 설정 정보 조회 (getCoverMessageSetting)
     * 
     * @return
     */
    public UserMessageSetting getCoverMessageSetting() {
        GetApi<ServerResponse<UserMessageSetting>> api = GetApi.newInstance();
        api.setPath("/coverMessageSetting");
        // The StatusType adapter is registered so UserMessageSetting fields of that type can be
        // parsed.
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

        ServerResponse<UserMessageSetting> response = api.execute(null, userMessageSettingTypeToken);
        return response.result;
    }

    /**
     * 사용자 커버 메시지 단일 작성 (postCoverMessage)
     * 
     * @param message
     * @return
     */
    public UserCoverMessage postCoverMessage(String message) {
        UserCoverMessageWrite userCoverMessageWrite = new UserCoverMessageWrite(message);
        // The message is serialized into the JSON body, and the POST is made whatever
        // GSONHandler.valueOf returns.
        final String json = GSONHandler.valueOf(userCoverMessageWrite);

        JsonApi<ServerResponse<UserCoverMessage>> jsonApi = JsonApi.newInstance();
        jsonApi.setPath("/coverMessage");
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
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };

        ServerResponse<UserCoverMessage> response = jsonApi.execute(params, userCoverMessageTypeToken);
        return response.result;
    }

    /**
     * 사용자 커버 메시지 단일 삭제 (deleteCoverMessage)
     * 
     * @param id
     * @return
     */
    public boolean deleteCoverMessage(long id) {
        DeleteApi<ServerResponse<Boolean>> api = DeleteApi.newInstance();
        // The message to delete is chosen by its id as a path segment.
        api.setPath("/coverMessage/" + id);

        ServerResponse<Boolean> response = api.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * 해당 사용자의 커버 메시지를 복수 건 조회 (getCoverMessageList)
     * 
     * @param userHash
     * @param lastId
     * @param listSize
     * @return
     */
    public CoverMessageListContainer<UserCoverMessage> getCoverMessageList(String userHash, final long lastId,
            final long listSize) {
        GetApi<ServerResponse<CoverMessageListContainer<UserCoverMessage>>> api = GetApi.newInstance();
        api.setPath("/coverMessageList/" + userHash);
        // This passes whatever map useEtag stored, which is null if useEtag was never called on
        // this instance.
        api.useEtag(etagMap);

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

        // The cursor and page size go into the query; for example, lastId 0 and listSize 20 give
        // "?compareId=0&listSize=20".
        GetRequestParam params = new GetRequestParam() {
            @Override
            public String getQueryString() {
                return "?compareId=" + lastId + "&listSize=" + listSize;
            }
        };

        ServerResponse<CoverMessageListContainer<UserCoverMessage>> response = api.execute(params, userCoverMessageListContainerTypeToken);
        return response.result;
    }

    /**
     * 메시지 배경 이미지 설정 (postMessageBGImage)
     * 
     * @param bitmap
     * @return
     */
    public boolean postMessageBGImage(Bitmap bitmap) {
        boolean result = false;
        // A null bitmap, or an upload that returns no media, returns false without calling the
        // background image endpoint.
        if (bitmap != null) {
            ObsImageUploadHelper obsImageUploadHelper = new ObsImageUploadHelper("u", bitmap, MultipartFormdataRequestStrategy.Type.JPG);
            Media media = obsImageUploadHelper.exec();

            if (media != null) {
                // Image data goes in the query while the body stays "{}". For example, oid "abc"
                // with a 640 by 480 image gives
                // "/coverMessageBGImage/v2?oid=abc&width=640&height=480".
                StringBuilder builder = new StringBuilder();
                builder.append("/coverMessageBGImage/v2");
                builder.append("?oid=").append(media.oid).append("&width=").append(media.width).append("&height=")
                        .append(media.height);

                String path = builder.toString();

                JsonApi<ServerResponse<Boolean>> jsonApi = JsonApi.newInstance();
                jsonApi.setPath(path);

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
                        return true;
                    }

                    @Override
                    public String getJsonString() {
                        return "{}";
                    }
                };

                ServerResponse<Boolean> response = jsonApi.execute(params, GSONHandler.BOOLEAN);
                result = response.result;
            }
        }

        return result;
    }

    /**
     * 메시지 배경 이미지 삭제 (deleteMessageBGImage)
     * 
     * @return
     */
    public boolean deleteMessageBGImage() {
        DeleteApi<ServerResponse<Boolean>> delApi = DeleteApi.newInstance();
        // Removes the background image with a DELETE that has no parameters.
        delApi.setPath("/coverMessageBGImage");

        ServerResponse<Boolean> response = delApi.execute(null, GSONHandler.BOOLEAN);
        return response.result;
    }

    /**
     * Sets the show flag and optionally deletes or replaces the message background in one POST.
     * The flag is a path segment, while the delete flag and the uploaded image's oid, width and
     * height go in the query. An empty showFlagBool returns false without any request.
     */
    public boolean postCoverMessageShowFlagAndBGImage(String showFlagBool, String deleteBGImageBool,
            Bitmap uploadBGImage) {
        boolean result = false;

        // Equivalent to !StringUtils.isEmpty(showFlagBool); the flag text is placed in the path as
        // given.
        if (true != StringUtils.isEmpty(showFlagBool)) {
            StringBuilder sb = new StringBuilder("/coverMessageShowFlagAndBGImage/v2/").append(showFlagBool);

            // Records whether "?" has already been written, so the image parameters below start
            // with "&" or "?" as needed.
            boolean hasParameter = StringUtils.isNotEmpty(deleteBGImageBool);

            if (hasParameter) {
                sb.append("?deletedBGImage=").append(deleteBGImageBool);
            }

            if (uploadBGImage != null) {
                ObsImageUploadHelper obsImageUploadHelper = new ObsImageUploadHelper("u", uploadBGImage, MultipartFormdataRequestStrategy.Type.JPG);
                Media media = obsImageUploadHelper.exec();

                // Traces: flag "true" with an empty delete flag and a successful upload gives
                // ".../v2/true?oid=x&width=w&height=h". Adding delete flag "false" gives
                // ".../v2/true?deletedBGImage=false&oid=x&width=w&height=h".
                if (media != null) {
                    if (hasParameter) {
                        sb.append("&");
                    } else {
                        sb.append("?");
                    }
                    sb.append("oid=").append(media.oid).append("&width=").append(media.width).append("&height=")
                            .append(media.height);
                } else {
                    // A failed upload ends the whole call with false, so neither the show flag nor
                    // the delete flag is sent.
                    return result;
                }
            }

            String path = sb.toString();

            JsonApi<ServerResponse<Boolean>> jsonApi = JsonApi.newInstance();
            jsonApi.setPath(path);

            jsonApi.setBuilderOptions(new GSONHandler.BuilderOptions() {

                @Override
                public FieldNamingStrategy getFieldNamingStrategy() {
                    return null;
                }

                @Override
                public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                    // No type adapters are registered, because the Boolean response has no
                    // StatusType fields.
                    return null;
                }
            });

            JsonRequestParam params = new JsonRequestParam() {
                @Override
                public boolean isPostMethod() {
                    return true;
                }

                @Override
                public String getJsonString() {
                    return "{}";
                }
            };

            // If no image was given, the request still goes out carrying only the flag and the
            // optional delete parameter.
            ServerResponse<Boolean> response = jsonApi.execute(params, GSONHandler.BOOLEAN);
            result = response.result;
        }

        return result;
    }
}
