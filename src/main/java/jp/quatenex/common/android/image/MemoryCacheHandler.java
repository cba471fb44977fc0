/*
 * Combines cache clearing and out-of-memory handling with a hard-cache capacity setter.
 */
package jp.quatenex.common.android.image;

public interface MemoryCacheHandler extends ClearableCacher, OutOfMemoryHandler {

	void setHardCacheCapacity(int capacity);
}
