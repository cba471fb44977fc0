/*
 * Callbacks a shop-section popup uses for its delete, fold, unfold, homepage and generic buttons,
 * plus one for closing the popup. Each click callback receives the tapped view.
 */
package jp.quatenex.pick.android.camera.deco.util;

import android.view.View;

public abstract interface ShopSectionPopupHandler {

    public abstract void onClickPopupDeleteBtn(View v);

    public abstract void onClickPopupFoldBtn(View v);

    public abstract void onClickPopupHomepageBtn(View v);

    public abstract void onClickPopupBtn(View v);

    public abstract void onClickPopupUnFoldBtn(View v, boolean unFoldModelChanged);

    public abstract void dismissPopup();

}
