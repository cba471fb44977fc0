/*
 * Holds the URL constant for the specified-commercial-law terms page.
 */
package jp.quatenex.pick.android.camera.common.constant;

public class ConstUrl {


    public static final String SPECIFIED_COMMERCIAL_LAW_URL = "http://terms.example/common_ebizrule/";

}
