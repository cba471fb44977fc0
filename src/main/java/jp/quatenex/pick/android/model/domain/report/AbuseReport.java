package jp.quatenex.pick.android.model.domain.report;

import java.io.Serializable;

public class AbuseReport implements Serializable {
	private static final long serialVersionUID = -4102627884017864883L;

	/** 신고 URL */
	public String contentUrl;
	
	/** 신고 내용 유형 타입 코드 */
	public String abuseTargetStr;
	
	/** 신고 사유  */
	public int reasonValue;
	
	/** 신고 시 내용 */
	public String reasonDesc;

	
	/**
	 * Values are stored unchecked; reasonValue is an int code and reasonDesc is free text.
	 */
	public AbuseReport(String contentUrl, String abuseTargetStr,
			int reasonValue, String reasonDesc) {
		this.contentUrl = contentUrl;
		this.abuseTargetStr = abuseTargetStr;
		this.reasonValue = reasonValue;
		this.reasonDesc = reasonDesc;
	}
	
}
