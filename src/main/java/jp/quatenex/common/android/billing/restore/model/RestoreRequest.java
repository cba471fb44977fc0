package jp.quatenex.common.android.billing.restore.model;

import java.util.Locale;

import jp.quatenex.common.android.billing.PG;

/**
 * Restore settings filled by the caller; locale drives the language of failure messages.
 */
public class RestoreRequest {

	public long nonce;
	public String restoreConfirmUrl;
	/** 에러 메시지 언어를 정하는 locale 객체 */
	public Locale locale;
	public String returnParam;
		
	/** 인앱 결제 PG. 기본값은 PG.DEFAULT */
	public PG pg = PG.DEFAULT;
	
	/** 기본값은 naverjapan */
	public String licenseName = "naverjapan";
	
	/** 기본값은 true */
	public boolean progress=true; 
	
	/**
	 * Defaults to false.
	 */
	public boolean ignoreConfirm=false; 
	
	@Override
	public String toString() {
		// Leaves out returnParam, progress and ignoreConfirm.
		return "RestoreRequest [nonce=" + nonce + ", restoreConfirmUrl="
				+ restoreConfirmUrl + ", locale="
				+ locale + ", pg=" + pg + ", licenseName=" + licenseName + "]";
	} 
	
}
