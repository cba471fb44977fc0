/*
 * Contract for background work that may throw and then reports one outcome.
 */
package com.meltavex.api.connect.android.common;

public interface HandyAsyncCommandEx {
    
    boolean executeExceptionSafely() throws Exception;
    
    void onResult(boolean success, Exception exception);
}
