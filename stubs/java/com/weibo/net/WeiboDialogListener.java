package com.weibo.net;

import android.os.Bundle;

/** Stands in for the Weibo SDK's sign-in dialog callback. */
public interface WeiboDialogListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onError(DialogError e);

    void onCancel();
}
