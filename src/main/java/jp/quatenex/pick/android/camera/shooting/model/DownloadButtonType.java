/*
 * Gives each stamp download or purchase state one fixed look for a Button: a caller picks a
 * constant and calls setButton, which hands that state's preset values to setButtonStatus. The
 * clickable states (FREE_DOWNLOAD, DOWNLOADING, PURCHASE, PURCHASED_DOWNLOAD) use white text with
 * a translucent black shadow shifted down. The disabled states use grey text with a white shadow
 * shifted up, and GONE hides the button.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.view.View;
import android.widget.Button;

import jp.quatenex.pick.R;

/**
 * スタンプのダウンロード状態による表示を切り替える 
 */
public enum DownloadButtonType {
	FREE_DOWNLOAD {
		@Override
		public void setButton(Button button) {
			setButtonStatus(button, true, R.string.download, 0xffffffff, 1.0f, 0, 1.0f, 0xb2000000, View.VISIBLE);
		}
	},
	DOWNLOADING {
		@Override
		public void setButton(Button button) {
			setButtonStatus(button, true, R.string.downloading, 0xffffffff, 1.0f, 0, 1.0f, 0xb2000000, View.VISIBLE);
		}
	},
	DOWNLOADED {
		@Override
		public void setButton(Button button) {
			setButtonStatus(button, false, R.string.downloaded, 0xffc0c5cc, 1.0f, 0, -1.0f, 0xffffffff, View.VISIBLE);
		}
	},
	DISABLE_DOWNLOAD {
		@Override
		public void setButton(Button button) {
			setButtonStatus(button, false, R.string.download, 0xffc0c5cc, 1.0f, 0, -1.0f, 0xffffffff, View.VISIBLE);
		}
	},
	PURCHASE {
		@Override
		public void setButton(Button button) {
			setButtonStatus(button, true, R.string.purchase, 0xffffffff, 1.0f, 0, 1.0f, 0xb2000000, View.VISIBLE);
		}
	},
	PURCHASED_DOWNLOAD {
		@Override
		public void setButton(Button button) {
			setButtonStatus(button, true, R.string.download, 0xffffffff, 1.0f, 0, 1.0f, 0xb2000000, View.VISIBLE);
		}
	},
	DISABLE_PURCHASE {
		@Override
		public void setButton(Button button) {
			setButtonStatus(button, false, R.string.purchase, 0xffc0c5cc, 1.0f, 0, -1.0f, 0xffffffff, View.VISIBLE);
		}
	},
	GONE {
		@Override
		public void setButton(Button button) {
			// Even when hiding, GONE resets the enabled flag, the text and the shadow, so the
			// button is in a known state if it is shown again.
			setButtonStatus(button, false, R.string.download, 0xffffffff, 1.0f, 0, -1.0f, 0xffffffff, View.GONE);
		}
	};

	abstract public void setButton(Button button);
	
	/**
	 * Every call sets all five properties, so moving between any two states leaves nothing over
	 * from the previous one. strId must be a string resource id because it goes to setText(int).
	 */
	public static void setButtonStatus(Button button, boolean enabled, int strId, int color, float shadowRadius, float shadowDx, float shadowDy, int shadowColor, int visibility) {
		button.setEnabled(enabled);
		button.setText(strId);
		button.setTextColor(color);
		button.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		button.setVisibility(visibility);
	}
}
