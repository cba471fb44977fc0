/*
 * Single-method callback interface; implementers define what happens in onRejected.
 */
package jp.quatenex.pick.android.common.helper;

public interface RejectionAware {
    void onRejected();
}
