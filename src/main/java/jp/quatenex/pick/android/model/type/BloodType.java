/*
 * Maps short server codes such as "A" or "AB" to blood type constants, each also holding an
 * Android string resource id for its label. A static table built once from values() backs get(),
 * which falls back to NONE for any unmatched code. The nested adapter reads a JSON string through
 * get() and writes the constant's code back, so every listed code round-trips unchanged.
 */
package jp.quatenex.pick.android.model.type;

import java.lang.reflect.Type;
import java.util.HashMap;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.model.parser.EnumerableTypeAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

public enum BloodType {

    NONE("N", R.string.type_none), A("A", R.string.blood_type_a), B("B", R.string.blood_type_b), O("O", R.string.blood_type_o), AB("AB", R.string.blood_type_ab),
    UNKNOWN("U", R.string.blood_type_unknown),
    ;

    /**
     * Filled in the static block below, which runs after all constants exist; codes must stay
     * distinct or a later constant would replace an earlier one under the same key.
     */
    static final HashMap<String, BloodType> BLOOD_LOOKUP;

    static {
        BLOOD_LOOKUP = new HashMap<String, BloodType>();
        final BloodType[] values = BloodType.values();
        for (final BloodType type : values) {
            BLOOD_LOOKUP.put(type.code, type);
        }
    }

    final String code;
    final int descriptionStrId;

    BloodType(String code, int descriptionStrId) {
        this.code = code;
        this.descriptionStrId = descriptionStrId;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the description string resource id
     */
    public int getDescriptionStrId() {
        return descriptionStrId;
    }

    /**
     * Unknown and null codes both give NONE, so "Z" reads as NONE and is later written back as
     * "N", not "Z".
     */
    public static BloodType get(String code) {
        BloodType type = BLOOD_LOOKUP.get(code);

        if (type == null) {
            type = NONE;
        }

        return type;
    }

    public static final class BloodTypeAdapter implements EnumerableTypeAdapter<BloodType> {

        @Override
        public Class<BloodType> getType() {
            return BloodType.class;
        }

        @Override
        public BloodType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            return BloodType.get(json.getAsString());
        }

        @Override
        public JsonElement serialize(BloodType src, Type typeOfT, JsonSerializationContext context) {
            return new JsonPrimitive(src.code);
        }
    }
}
