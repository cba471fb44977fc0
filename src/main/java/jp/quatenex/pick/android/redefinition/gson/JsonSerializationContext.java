/*
 * Serializes an object to a JsonElement, with or without an explicit declared type.
 */
package jp.quatenex.pick.android.redefinition.gson;

import com.google.gson.JsonElement;

import java.lang.reflect.Type;

public interface JsonSerializationContext {
	JsonElement serialize(Object src);
	JsonElement serialize(Object src, Type typeOfSrc);
}
