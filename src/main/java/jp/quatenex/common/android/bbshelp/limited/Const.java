/*
 * Holds the help-page base URLs for the alpha, beta and release phases; HelpUtils chooses one of
 * them by Phase.
 */
package jp.quatenex.common.android.bbshelp.limited;

public class Const {

	public static final String RELEASE_URL = "http://release.helpdesk.example:80/helppage/viewHelpPage.nhn";
	public static final String BETA_URL = "http://beta.helpdesk.example:20140/helppage/viewHelpPage.nhn";
	public static final String ALPHA_URL = "http://alpha.helpdesk.example:20120/helppage/viewHelpPage.nhn";
}
