package jp.quatenex.pick.android.model.parser;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

/**
 * adapter that both serializes and deserializes a specific type.
 */
public interface EnumerableTypeAdapter<T> extends BaseTypeAdapter<T>, JsonDeserializer<T>, JsonSerializer<T> {
}
