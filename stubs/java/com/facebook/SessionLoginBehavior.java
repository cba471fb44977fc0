// Stand-in for the Facebook Android SDK 3 (com.facebook): how the login screen is chosen.
package com.facebook;

public enum SessionLoginBehavior {
    SSO_WITH_FALLBACK,
    SSO_ONLY,
    SUPPRESS_SSO
}
