/*
 * Supplies the class that getGson registers an adapter under.
 */
package jp.quatenex.pick.android.model.parser;

public interface BaseTypeAdapter<T> {

    Class<T> getType();
}
