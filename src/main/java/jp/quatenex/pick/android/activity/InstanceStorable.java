/*
 * Contract for storing and retrieving objects, either singly or by string key.
 */
package jp.quatenex.pick.android.activity;

public interface InstanceStorable {
	void setInstance(Object data);

	Object getInstance();
	
	void setInstance(String key, Object data);

	Object getInstance(String key);
}
