/*
 * Turns a T into a JsonElement, using the context for nested values.
 */
package jp.quatenex.pick.android.redefinition.gson;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonSerializer<T> {
	JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context);
}
