/*
 * Lists the supported social networks, each with a short code, an upper-case type name, a display
 * name and a matching SocialType. A static block builds two reverse maps so callers can find a
 * constant by code or by SocialType. The nested Gson adapter writes a constant as its short code
 * and reads it back through the code map. The display name is inserted into localized toast
 * messages for sign-in success or failure.
 */
package jp.quatenex.pick.android.constant;

import android.content.Context;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;

import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.model.parser.EnumerableTypeAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

public enum SnsType {
    FACEBOOK("fb", "FACEBOOK", "Facebook", SocialType.FACEBOOK),
    TWITTER("tw", "TWITTER", "Twitter", SocialType.TWITTER),
    WEIBO("we", "WEIBO", "weibo", SocialType.WEIBO),
    RENRNE("re", "RENRNE", "renren", SocialType.RENREN),
    LINE("li", "LINE", "Line", SocialType.LINE);

    /**
     * Filled in the static block, which runs after all constants exist; the codes are distinct, so
     * no entry overwrites another.
     */
    final static HashMap<String, SnsType> LOOKUP = new HashMap<String, SnsType>();
    /**
     * Each constant has its own SocialType, so the map has one entry per constant.
     */
    final static HashMap<SocialType, SnsType> LOOKUP_SOCIAL_TYPE = new HashMap<SocialType, SnsType>();

    public final String code;
    public final String type;
    public final String displayName;
    public final SocialType socialType;

    static {
        for (SnsType s : SnsType.values()) {
            LOOKUP.put(s.code, s);
        }

        for (SnsType s : SnsType.values()) {
            LOOKUP_SOCIAL_TYPE.put(s.socialType, s);
        }
    }

    /**
     * The name argument is stored as displayName.
     */
    SnsType(String code, String type, String name, SocialType socialType) {
        this.code = code;
        this.type = type;
        this.displayName = name;
        this.socialType = socialType;
    }

    public static SnsType get(String code) {
        // For example "tw" gives TWITTER; an unknown or null code gives null.
        return LOOKUP.get(code);
    }

    public static SnsType get(SocialType code) {
        return LOOKUP_SOCIAL_TYPE.get(code);
    }

    public String getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
    
    public SocialType getSocialType() {
        return socialType;
    }

    public static final class SnsTypeAdapter implements EnumerableTypeAdapter<SnsType> {
        @Override
        public SnsType deserialize(JsonElement json, Type type, JsonDeserializationContext arg) throws JsonParseException {
            // An unrecognized code yields null, not a parse error.
            return SnsType.get(json.getAsString());
        }
        @Override
        public JsonElement serialize(SnsType src, Type type, JsonSerializationContext arg) {
            // Writes only the short code, e.g. WEIBO becomes "we", which deserialize maps back
            // through get.
            return new JsonPrimitive(src.code);
        }
        @Override
        public Class<SnsType> getType() {
            return SnsType.class;
        }
    }

    public void showAuthSuccessMsg(Context context) {
        // The resource string is used as a format with displayName as its single argument.
        String format = String.format(Locale.US, context.getString(R.string.share_auth_success), displayName);
        ToastUx.show(format);
    }

    public void showAuthFailMsg(Context context) {
        String format = String.format(Locale.US, context.getString(R.string.share_auth_fail), displayName);
        ToastUx.show(format);
    }
}
