// Stand-in for the Renren SDK (com.meltavex.api.connect.android.view.RenrenAuthListener).
package com.meltavex.api.connect.android.view;

import android.os.Bundle;

import com.meltavex.api.connect.android.exception.RenrenAuthError;

public interface RenrenAuthListener {
    void onComplete(Bundle values);

    void onRenrenAuthError(RenrenAuthError renrenAuthError);

    void onCancelLogin();

    void onCancelAuth(Bundle values);
}
