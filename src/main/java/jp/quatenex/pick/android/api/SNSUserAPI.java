/*
 * Handles linking the user's social-network accounts on the server. This covers confirming and
 * overwriting a link, removing it, reading and setting the info-release status, sending invites,
 * and storing, reading and removing LINE auth data. Requests are built the same way throughout: a
 * domain object is serialized to JSON, a JsonApi or GetApi or DeleteApi gets a path, and execute
 * parses the envelope with a shared TypeToken. Most methods hand the shared typeAdapterList to
 * GSONHandler through anonymous BuilderOptions, so SocialStatusCode and SnsType values can be
 * converted. The class keeps no per-call state, so methods can be called in any order.
 */
package jp.quatenex.pick.android.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.quatenex.pick.android.api.helper.DeleteApi;
import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.helper.JsonApi;
import jp.quatenex.pick.android.api.request.JsonRequestParam;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.domain.social.InfoReleaseStatus;
import jp.quatenex.pick.android.model.domain.social.InfoReleaseStatusEx;
import jp.quatenex.pick.android.model.domain.social.LineAuthEx;
import jp.quatenex.pick.android.model.domain.social.SnsList;
import jp.quatenex.pick.android.model.domain.social.SocialConfirm;
import jp.quatenex.pick.android.model.parser.BaseTypeAdapter;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.model.type.SocialStatusCode;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.reflect.TypeToken;

public class SNSUserAPI {

    /**
     * One list is shared by every instance and every BuilderOptions below; it is filled only in
     * the static block that follows, and static initializers run in textual order, so it is
     * complete before any method can run.
     */
    protected static final List<BaseTypeAdapter<?>> typeAdapterList = new ArrayList<BaseTypeAdapter<?>>();

    static {
        typeAdapterList.add(new SocialStatusCode.SocialStatusCodeAdapter());
        typeAdapterList.add(new SnsType.SnsTypeAdapter());
    }

    protected static final TypeToken<ServerResponse<SocialConfirm>> socialConfirmTypeToken
    = new TypeToken<ServerResponse<SocialConfirm>>() {};

    protected static final TypeToken<ServerResponse<InfoReleaseStatusEx>> infoReleaseStatusExTypeToken
    = new TypeToken<ServerResponse<InfoReleaseStatusEx>>() {};

    protected static final TypeToken<ServerResponse<InfoReleaseStatus>> infoReleaseStatusTypeToken
    = new TypeToken<ServerResponse<InfoReleaseStatus>>() {};

    protected static final TypeToken<ServerResponse<LineAuthEx>> lineAuthExTypeToken
    = new TypeToken<ServerResponse<LineAuthEx>>() {};

    /**
     * Sends the SNS type code with the access token and secret for the server to check; the parsed
     * SocialConfirm is returned as is.
     */
    public SocialConfirm postConfirm(final SnsType snsTypeCode, final String accessToken, final String accessTokenSecret) {
        final SnsList snsList = new SnsList(snsTypeCode.code, accessToken, accessTokenSecret);
        final String json = GSONHandler.valueOf(snsList);

        final JsonApi<ServerResponse<SocialConfirm>> api = JsonApi.newInstance();
        api.setPath("/social/snsuser/confirm");
        api.setBuilderOptions(
                new GSONHandler.BuilderOptions() {
                    @Override
                    public FieldNamingStrategy getFieldNamingStrategy() {
                        return null;
                    }

                    @Override
                    public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                        return SNSUserAPI.typeAdapterList;
                    }

                }
        );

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

        final ServerResponse<SocialConfirm> res = api.execute(param, socialConfirmTypeToken);
        return res.result;
    }

    public SocialConfirm putOverwrite(final SnsType snsTypeCode, final String accessToken, final String accessTokenSecret, final SocialStatusCode statusCode) {
        // Same body as postConfirm plus the status code, so SnsList is built with four arguments
        // here.
        final SnsList snsList = new SnsList(snsTypeCode.code, accessToken, accessTokenSecret, statusCode.code);
        final String json = GSONHandler.valueOf(snsList);

        final JsonApi<ServerResponse<SocialConfirm>> api = JsonApi.newInstance();
        api.setPath("/social/snsuser/overwrite");
        api.setBuilderOptions(
                new GSONHandler.BuilderOptions() {
                    @Override
                    public FieldNamingStrategy getFieldNamingStrategy() {
                        return null;
                    }

                    @Override
                    public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                        return SNSUserAPI.typeAdapterList;
                    }

                }
        );

        // isPostMethod returns false here, so this request is sent differently from the POST in
        // postConfirm; the body is the same kind of SnsList JSON.
        JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return false;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };
        final ServerResponse<SocialConfirm> apiResponse = api.execute(param, socialConfirmTypeToken);
        return apiResponse.result;
    }

    /**
     * Removal is requested with a GET whose last path segment is the SNS type code, and the boxed
     * Boolean result is unboxed on return.
     */
    public boolean getDelete(final SnsType snsTypeCode) {
        final GetApi<ServerResponse<Boolean>> getApi = GetApi.newInstance();
        getApi.setPath("/social/snsuser/delete/" + snsTypeCode.code);
        final ServerResponse<Boolean> getResponse = getApi.execute(null, GSONHandler.BOOLEAN);
        return getResponse.result;
    }

    public InfoReleaseStatusEx getInforeleasestatusEx(final String deviceId) {
        final GetApi<ServerResponse<InfoReleaseStatusEx>> getApi = GetApi.newInstance();
        // With %s a null deviceId is formatted as the text "null" in the path; Locale.US only
        // fixes how the format string is applied.
        getApi.setPath(String.format(Locale.US, "/social/snsuser/inforeleasestatus/%s", deviceId));
        getApi.setBuilderOptions(
                new GSONHandler.BuilderOptions() {
                    @Override
                    public FieldNamingStrategy getFieldNamingStrategy() {
                        return null;
                    }

                    @Override
                    public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                        return SNSUserAPI.typeAdapterList;
                    }

                }
        );
        final ServerResponse<InfoReleaseStatusEx> getResponse = getApi.execute(null, infoReleaseStatusExTypeToken);
        return getResponse.result;
    }

    public InfoReleaseStatus putInforeleasestatus(final SnsType snsTypeCode, final boolean infoReleaseYn) {
        // Unlike the SnsList bodies, which carry snsTypeCode.code, this object holds the SnsType
        // itself, so the adapter list is passed to serialization here as well as to response
        // parsing.
        final InfoReleaseStatus infoReleaseStatus = new InfoReleaseStatus(snsTypeCode, infoReleaseYn);
        final String json = GSONHandler.valueOf(infoReleaseStatus, new GSONHandler.BuilderOptions() {
            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return SNSUserAPI.typeAdapterList;
            }
        });

        final JsonApi<ServerResponse<InfoReleaseStatus>> api = JsonApi.newInstance();
        api.setPath("/social/snsuser/inforeleasestatus");
        api.setBuilderOptions(
                new GSONHandler.BuilderOptions() {
                    @Override
                    public FieldNamingStrategy getFieldNamingStrategy() {
                        return null;
                    }

                    @Override
                    public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                        return SNSUserAPI.typeAdapterList;
                    }
                }
        );

        JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                // Like putOverwrite, this request returns false from isPostMethod.
                return false;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };

        final ServerResponse<InfoReleaseStatus> putResponse = api.execute(param, infoReleaseStatusTypeToken);
        return putResponse.result;
    }

    /**
     * @param snsIdList 초대된 대상의 snsId 목록
     */
    public boolean putInvite(final SnsType snsTypeCode, final String accessToken, final String accessTokenSecret,
            final String message, final ArrayList<String> snsIdList) {
        // The invite list travels in the SnsList body with the message; despite the method name
        // the request is flagged as POST, and no builder options are set for this call.
        final SnsList snsList = new SnsList(snsTypeCode.code, accessToken, accessTokenSecret, message, snsIdList);
        final String json = GSONHandler.valueOf(snsList);
        final JsonApi<ServerResponse<Boolean>> api = JsonApi.newInstance();
        api.setPath("/social/snsuser/invite");
        final JsonRequestParam param = new JsonRequestParam() {
            @Override
            public boolean isPostMethod() {
                return true;
            }

            @Override
            public String getJsonString() {
                return json;
            }
        };
        final ServerResponse<Boolean> response = api.execute(param, GSONHandler.BOOLEAN);
        return response.result;
    }


    /**
     * @return nullable
     */
    public SocialConfirm setLineAuthEx(final boolean infoReleaseYn, final LineAuthEx lineAuthEx) {
        // A missing auth object returns null without contacting the server.
        if (lineAuthEx == null) {
            return null;
        }

        final String json = GSONHandler.valueOf(lineAuthEx, new GSONHandler.BuilderOptions() {
            @Override
            public FieldNamingStrategy getFieldNamingStrategy() {
                return null;
            }

            @Override
            public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                return SNSUserAPI.typeAdapterList;
            }
        });

        final JsonApi<ServerResponse<SocialConfirm>> api = JsonApi.newInstance();
        // Reuses the confirm endpoint of postConfirm, but the body is the serialized LineAuthEx
        // instead of an SnsList.
        api.setPath("/social/snsuser/confirm");
        api.setBuilderOptions(
                new GSONHandler.BuilderOptions() {
                    @Override
                    public FieldNamingStrategy getFieldNamingStrategy() {
                        return null;
                    }

                    @Override
                    public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                        return SNSUserAPI.typeAdapterList;
                    }

                }
        );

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

        ServerResponse<SocialConfirm> res = api.execute(param, socialConfirmTypeToken);
        return res.result;
    }

    public LineAuthEx getLineAuthEx() {
        final GetApi<ServerResponse<LineAuthEx>> getApi = GetApi.newInstance();
        getApi.setPath("/social/snsuser/lineAuth");
        // This read sets no type adapters, unlike getInforeleasestatusEx.
        getApi.setBuilderOptions(
                new GSONHandler.BuilderOptions() {
                    @Override
                    public FieldNamingStrategy getFieldNamingStrategy() {
                        return null;
                    }

                    @Override
                    public List<BaseTypeAdapter<?>> getTypeAdapterList() {
                        return null;
                    }

                }
        );
        final ServerResponse<LineAuthEx> getResponse = getApi.execute(null, lineAuthExTypeToken);
        return getResponse.result;
    }

    public boolean deleteLineAuthEx(final String mid) {
        DeleteApi<ServerResponse<Boolean>> api = DeleteApi.newInstance();
        // The mid is appended to the path as given, and the DELETE carries no body.
        api.setPath("/social/snsuser/lineAuth/" + mid);
        ServerResponse<Boolean> res = api.execute(null, GSONHandler.BOOLEAN);
        return res.result;
    }
}
