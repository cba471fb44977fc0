/*
 * Background work unit whose boolean return reports success, declaring no checked exceptions.
 */
package jp.quatenex.android.common.helper;

public interface SimpleCommand
{

	boolean executeExceptionSafely();

}
