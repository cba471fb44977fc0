/*
 * WebView subclass whose only change is in window focus handling: it logs each focus change and
 * drops a NullPointerException thrown by the platform implementation.
 */
package com.facebook.android;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class SafeWebView extends WebView {

    public SafeWebView(Context context) {
        super(context);
    }

    public SafeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SafeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Any exception other than NullPointerException still propagates to the caller.
     */
    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus) {
        try {
            Util.logd("SafeWebView", "onWindowFocusChanged " + hasWindowFocus);
            super.onWindowFocusChanged(hasWindowFocus);
        } catch (NullPointerException npe) {
            // the platform WebView can throw here; ignored on purpose
        }
    }
}
