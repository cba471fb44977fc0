/*
 * Deprecated interface that declares the same cancelled() check as CancelledAware.
 */
package jp.quatenex.common.android.image;

@Deprecated
public interface CancelableTask {
	boolean cancelled();
}
