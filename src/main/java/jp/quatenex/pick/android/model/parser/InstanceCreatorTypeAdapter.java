package jp.quatenex.pick.android.model.parser;

import com.google.gson.InstanceCreator;

/**
 * adapter that can create an instance of a specific type.
 */
public interface InstanceCreatorTypeAdapter<T> extends BaseTypeAdapter<T>, InstanceCreator<T> {
}
