/*
 * Converts the post codes "T", "I", "M" and "U" to constants for JSON, using a static map from
 * each code to its constant. Each constant also keeps an upper-case name string alongside its
 * code. The nested adapter reads through get() and writes the code.
 */
package jp.quatenex.pick.android.model.type;

import java.lang.reflect.Type;
import java.util.HashMap;

import jp.quatenex.pick.android.model.parser.EnumerableTypeAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

public enum PostType {
    TEXT("T", "TEXT"), 
    IMAGE("I", "IMAGE"), 
    MOVIE("M", "MOVIE"),
    URL("U", "URL"),
    ;

    static final HashMap<String, PostType> LOOKUP;

    static {
        LOOKUP = new HashMap<String, PostType>();
        PostType[] values = PostType.values();
        for (PostType type : values) {
            LOOKUP.put(type.code, type);
        }
    }

    final String code;

    final String type;

    PostType(String code, String type) {
        this.code = code;
        this.type = type;
    }

    /**
     * True only for IMAGE and MOVIE; TEXT and URL give false.
     */
    public boolean isMedia() {
        return IMAGE == this || MOVIE == this;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * No fallback here: an unknown or null code returns null, so callers of get() and of the
     * adapter's deserialize must handle a null result.
     */
    public static PostType get(String code) {
        return LOOKUP.get(code);
    }

    public static final class PostTypeAdapter implements EnumerableTypeAdapter<PostType> {

        @Override
        public Class<PostType> getType() {
            return PostType.class;
        }

        @Override
        public PostType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return PostType.get(json.getAsString());
        }

        @Override
        public JsonElement serialize(PostType src, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(src.code);
        }

    }
}
