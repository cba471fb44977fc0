package jp.quatenex.pick.android.camera.deco.controller;

import android.os.Bundle;

/**
 * The bundle keys name where the saved state belongs: the preview screen or the deco screen.
 */
public interface DecoRestorable {
	String PARAM_BUNDLE_IN_PREVIEW = "paramBundleInPreview";
	String PARAM_BUNDLE_IN_DECO = "paramBundleInDeco";
	
	/**
	 * 로케일 변경 시 Deco 객체에 사용중이던 상태를 보존한다.
	 */
	public Bundle saveStateByLocaleChanged();
	
	/**
	 * 로케일 변경 시 {@link #saveStateByLocaleChanged} 에서 저장된 상태값들을 복원한다.
	 */
	public void restoreStateByLocaleChanged();
}
