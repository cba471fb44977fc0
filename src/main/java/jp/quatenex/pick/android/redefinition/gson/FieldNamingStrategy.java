/*
 * Maps a reflected Java field to the name it should carry.
 */
package jp.quatenex.pick.android.redefinition.gson;

import java.lang.reflect.Field;

public interface FieldNamingStrategy {
	String translateName(Field f);
}
