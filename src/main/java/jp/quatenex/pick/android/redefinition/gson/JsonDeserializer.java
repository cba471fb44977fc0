/*
 * Turns a JsonElement into a T for the given type, using the context for nested values.
 */
package jp.quatenex.pick.android.redefinition.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public interface JsonDeserializer<T> {
	T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
	    throws JsonParseException;
}
