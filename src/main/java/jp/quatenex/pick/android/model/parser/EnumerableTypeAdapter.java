package jp.quatenex.pick.android.model.parser;

import jp.quatenex.pick.android.redefinition.gson.JsonDeserializer;
import jp.quatenex.pick.android.redefinition.gson.JsonSerializer;

/**
 * adapter that both serializes and deserializes a specific type.
 */
public interface EnumerableTypeAdapter<T> extends BaseTypeAdapter<T>, JsonDeserializer<T>, JsonSerializer<T> {
}
