/*
 * Unchecked exception type with no message, used to signal that cancellation was requested.
 */
package jp.quatenex.pick.android.common.exception;

/**
 * キャンセルが要求されたときに発生する例外。<br>
 * アプリ側でキャッチした場合、処理を中断しない限り、単に無視する必要がある。
 */
public class CancelledException extends RuntimeException {
	
	private static final long serialVersionUID = -1840496048571146054L;
	
}
