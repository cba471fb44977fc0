/*
 * Converts a nested JsonElement into the requested type and may throw JsonParseException.
 */
package jp.quatenex.pick.android.redefinition.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public interface JsonDeserializationContext {
	<T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
