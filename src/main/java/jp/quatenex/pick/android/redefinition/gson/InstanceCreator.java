/*
 * Builds an instance of T for the given reflected type.
 */
package jp.quatenex.pick.android.redefinition.gson;

import java.lang.reflect.Type;

public interface InstanceCreator<T> {
	T createInstance(Type type);
}
