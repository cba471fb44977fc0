/*
 * Builds object storage paths of the form /r/{service}/{sid}/{oid} for post, user and feedback
 * images. It also keeps deprecated calls that query an object's info to find an oid not yet in
 * use.
 */
package jp.quatenex.pick.android.api;

import java.text.MessageFormat;

import jp.quatenex.pick.android.api.helper.GetApi;
import jp.quatenex.pick.android.api.request.ObsRequestParam;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.model.domain.obs.ObsObjectInfo;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.HashUtil;

public class ObsAPI {

    /**
     * MessageFormat placeholders {0}, {1} and {2} are filled with SERVICE_CODE, the sid and the
     * oid, in that order; FORMATTER_POST below uses the same order.
     */
    private final static String FORMATTER_OBJECTINFO = "/r/{0}/{1}/{2}/object_info.nhn";
    private final static String FORMATTER_POST = "/r/{0}/{1}/{2}";

    public final static String SID_POST = "p";
    public final static String SID_USER = "u";
    public final static String SID_FEEDBACK = "f";

    private static final String SERVICE_CODE = "pick";

    /**
     * Example: getPath(SID_FEEDBACK, "x1") returns "/r/pick/f/x1".
     */
    public static String getPath(String sid, String oid) {
        return MessageFormat.format(FORMATTER_POST, SERVICE_CODE, sid, oid);
    }

    @Deprecated
    protected static final ObsRequestParam obsRequestParam = new ObsRequestParam() {
    };

    @Deprecated
    protected static final TypeToken<ObsObjectInfo> objectInfoTypeToken = new TypeToken<ObsObjectInfo>() {
    };

    private static final int MAX_RETRY = 3;

    /**
     * Generates an oid from the current user's hash and checks it with getObjectInfo. It returns
     * the first oid whose info reports it does not exist, and throws IllegalStateException after
     * MAX_RETRY (3) attempts that all find existing objects.
     */
    @Deprecated
    public String getUniqueOid(String sid) {
        String hashText = UserProfileHelper.getUserHash();
        for (int i = 0; i < MAX_RETRY; i++) {
            String oid = HashUtil.generateOID(hashText);
            ObsObjectInfo info = getObjectInfo(SID_POST, oid);
            if (info.isNotExists()) {
                return oid;
            }
        }
        throw new IllegalStateException();
    }

    /**
     * GETs the object_info.nhn path for the sid and oid, and deserializes the body straight into
     * ObsObjectInfo rather than a ServerResponse wrapper.
     */
    @Deprecated
    public ObsObjectInfo getObjectInfo(String sid, String oid) {
        String objectInforQueryString = MessageFormat.format(FORMATTER_OBJECTINFO, SERVICE_CODE, sid, oid);
        GetApi<ObsObjectInfo> getApi = GetApi.newInstance();
        getApi.setPath(objectInforQueryString);
        return getApi.execute(obsRequestParam, objectInfoTypeToken);
    }
}
