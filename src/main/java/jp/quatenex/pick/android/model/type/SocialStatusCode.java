/*
 * Decodes the status codes "S", "F", "OS" and "OP" into constants, ignoring case and defaulting to
 * FAIL. get() upper-cases the input with the US locale before consulting a static map built from
 * values(). The nested adapter uses get() to read and the public code field to write.
 */
package jp.quatenex.pick.android.model.type;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Locale;

import jp.quatenex.pick.android.model.parser.EnumerableTypeAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import jp.quatenex.pick.android.util.StringUtils;

public enum SocialStatusCode {
    SUCCESS("S"),
    FAIL("F"),
    OTHER_EXIST_SOCIAL("OS"),
    OTHER_EXIST_PICK("OP"),;

    static final HashMap<String, SocialStatusCode> LOOKUP;

    static {
        LOOKUP = new HashMap<String, SocialStatusCode>();
        final SocialStatusCode[] values = SocialStatusCode.values();
        for (final SocialStatusCode type : values) {
            LOOKUP.put(type.code, type);
        }
    }

    /**
     * Public and final, so callers read it directly; every code is upper case, matching the lookup
     * keys.
     */
    public final String code;

    SocialStatusCode(String code) {
        this.code = code;
    }

    public static SocialStatusCode get(String code) {
        SocialStatusCode statusCode = null;
        // Input that StringUtils.isEmpty rejects skips the lookup and leaves null, so the FAIL
        // fallback below applies.
        if (!StringUtils.isEmpty(code)) {
            // Locale.US keeps upper-casing stable under locales with special case rules, so "os"
            // maps to OTHER_EXIST_SOCIAL and is written back as "OS".
            statusCode = LOOKUP.get(code.toUpperCase(Locale.US));
        }

        if (statusCode == null) {
            statusCode = FAIL;
        }

        return statusCode;
    }

    public static final class SocialStatusCodeAdapter implements EnumerableTypeAdapter<SocialStatusCode> {

        @Override
        public Class<SocialStatusCode> getType() {
            return SocialStatusCode.class;
        }

        @Override
        public SocialStatusCode deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            return SocialStatusCode.get(json.getAsString());
        }

        @Override
        public JsonElement serialize(SocialStatusCode src, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(src.code);
        }

    }
}
