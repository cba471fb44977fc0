// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk): its shared constants.
package jp.quatenex.line.android.sdk;

import jp.quatenex.line.android.sdk.commons.LogObject;

public final class LineSdkConst {

    public static final LogObject LOG = new LogObject("LineSDK");

    private LineSdkConst() {
    }
}
