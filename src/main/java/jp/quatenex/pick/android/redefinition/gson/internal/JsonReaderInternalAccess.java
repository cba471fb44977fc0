package jp.quatenex.pick.android.redefinition.gson.internal;

import java.io.IOException;

import com.google.gson.stream.JsonReader;

/**
 * Internal-only APIs into {@code JsonReader} instances.
 */
public abstract class JsonReaderInternalAccess {
	/**
	 * Set once by the stream package so this package can reach reader internals; callers get null
	 * until it is assigned.
	 */
	public static JsonReaderInternalAccess INSTANCE;

	/**
	 * Changes the type of the current property name token to a string value.
	 */
	public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
