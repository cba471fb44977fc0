/*
 * Builds the help-page URL from a BBSHelpSettingInfo. It takes the base URL for the setting's
 * phase and appends the serviceId, platform, lang and test query parameters in that fixed order.
 */
package jp.quatenex.common.android.bbshelp.limited;

import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.android.bbshelp.BBSHelpSettingInfo;
import jp.quatenex.common.android.bbshelp.LanguageConfig;

public class HelpUtils {
	
	private static final String AND_MARK = "&";
	private static final String QUESTION_MARK = "?";
	private static final String EQUAL_MARK = "=";

	private static final String PARAM_SERVICEID = "serviceId";
	private static final String PARAM_PLATFORM = "platform";
	private static final String PARAM_LANG = "lang";
	private static final String PARAM_TEST = "test";
	
	private static final String THIS_PLATFORM = "android";
	
	public static String makeAccessUrl(BBSHelpSettingInfo bbsHelpSettingInfo) {
		// A null setting gives a null URL instead of a partial one.
		if (bbsHelpSettingInfo == null) return null;
		
        StringBuilder sb = new StringBuilder(getServerUrl(bbsHelpSettingInfo.getPhase()));
        sb.append(QUESTION_MARK);
        
        sb.append(PARAM_SERVICEID).append(EQUAL_MARK);
        // A null value still writes the key with an empty value, as in
        // "serviceId=&platform=android&...".
        if (bbsHelpSettingInfo.getServiceId() != null) {
        	sb.append(bbsHelpSettingInfo.getServiceId());
        }
        sb.append(AND_MARK);
        
        sb.append(PARAM_PLATFORM).append(EQUAL_MARK);
        sb.append(THIS_PLATFORM);
        sb.append(AND_MARK);
        
        sb.append(PARAM_LANG).append(EQUAL_MARK);
        // The setting's locale only decides whether lang gets a value. The value itself comes from
        // LanguageConfig.getLanguageString().
        if (bbsHelpSettingInfo.getLocale() != null) {
        	sb.append(LanguageConfig.getLanguageString());
        }
        sb.append(AND_MARK);
        
        sb.append(PARAM_TEST).append(EQUAL_MARK);
        if (bbsHelpSettingInfo.getTest() != null) {
        	// Appended in its string form; when it is null the URL ends with "test=".
        	sb.append(bbsHelpSettingInfo.getTest());
        }
        
        return sb.toString();
	}
	
	private static String getServerUrl(Phase phase) {
		
		// Any phase other than ALPHA or BETA falls through to the release URL. A null phase throws
		// NullPointerException from the switch.
		switch (phase) {
		case ALPHA:
			return Const.ALPHA_URL; 
		case BETA:
			return Const.BETA_URL;
		default:
			return Const.RELEASE_URL;
		}
	}
}
