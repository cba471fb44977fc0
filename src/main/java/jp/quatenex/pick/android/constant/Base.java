/*
 * Shared constants for the app: request codes, dialog type ids, key strings for passing and saving
 * values, size and length limits, and a few fixed strings such as preference names and query
 * prefixes. The int and String values are compile-time constants, so Java copies them into the
 * callers. Changing one takes effect only after those callers are rebuilt.
 */
package jp.quatenex.pick.android.constant;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * @comment 기본 상수 Class (화면이동요청시 사용 etc)
 * */
public class Base {
	/**
	 * Uses the same tag string as StatusChangeDialog's LOG.
	 */
	public static final LogObject LOG = new LogObject("njapp");
	public static final String TAG_BASE = "BaseConstant";

	/**
	 * Begins with '?', so it must start a query string. A number is appended, e.g.
	 * DEFAULT_API_LIST_PARAM + 20 gives "?listSize=20".
	 */
	public static final String DEFAULT_API_LIST_PARAM = "?listSize=";

	/**
	 * Holds the same string as TAG_BASE but is a separate constant.
	 */
	public static final String PREFERENCE_NAME = "BaseConstant";

	public static final String KEY_LOCATION = "location";

	/**
	 * DEFAULT_VALUE and INVALIDATE_RES_ID are both 0. Android never assigns 0 as a resource id, so
	 * 0 can mark a missing resource.
	 */
	public static final int DEFAULT_VALUE = 0;
	public static final int INVALIDATE_RES_ID = 0;
	/**
	 * Differs from DEFAULT_VALUE, so -1 and 0 can be told apart.
	 */
	public static final int DEFAULT_INVALIDATE_VALUE = -1;
	public static final float SAMPLE_ITEM_SIZE_RATIO = 6.4f;

	//REQUEST_CODE
	public static final int REQ_CODE_DM_CONFIRM = 24000;
	/**
	 * Each request code is the previous one plus 1, starting at 24000: REQ_CODE_FOLLOW_RECOMMEND
	 * is 24001 and REQ_CODE_CHOOSE_STAMP is 24024. Inserting a line into the chain shifts every
	 * later code by one.
	 */
	public static final int REQ_CODE_FOLLOW_RECOMMEND = REQ_CODE_DM_CONFIRM + 1;
	public static final int REQ_CODE_SETTINGS = REQ_CODE_FOLLOW_RECOMMEND + 1;
	public static final int REQ_CODE_PROFILE = REQ_CODE_SETTINGS + 1;
	public static final int REQ_CODE_NEWS_CONFIRM = REQ_CODE_PROFILE + 1;
	public static final int REQ_CODE_FEEDBACK = REQ_CODE_NEWS_CONFIRM + 1;
	public static final int REQ_CODE_PICK = REQ_CODE_FEEDBACK + 1;
	public static final int REQ_CODE_MODIFY = REQ_CODE_PICK + 1;
	public static final int REQ_CODE_POST_END = REQ_CODE_MODIFY + 1;
	public static final int REQ_CODE_COVER_SETTING = REQ_CODE_POST_END + 1;
	public static final int REQ_CODE_SOCIAL_FRIEND_END = REQ_CODE_COVER_SETTING + 1;
	public static final int REQ_CODE_COVER_MESSAGE = REQ_CODE_SOCIAL_FRIEND_END + 1;
	public static final int REQ_CODE_SETTING_OVER_MESSAGE = REQ_CODE_COVER_MESSAGE + 1;
	public static final int REQ_CODE_CROP_EDIT_GET = REQ_CODE_SETTING_OVER_MESSAGE + 1;
	public static final int REQ_CODE_PRIVACYGROUP = REQ_CODE_CROP_EDIT_GET + 1;
	public static final int REQ_CODE_PRIVACYGROUP_MANAGE = REQ_CODE_PRIVACYGROUP + 1;
	public static final int REQ_CODE_PRIVACYGROUP_CREATE = REQ_CODE_PRIVACYGROUP_MANAGE + 1;
	public static final int REQ_CODE_REPORT_AGREE = REQ_CODE_PRIVACYGROUP_CREATE + 1;
	public static final int REQ_CODE_TAKE_LINECAMERA = REQ_CODE_REPORT_AGREE + 1;
	public static final int REQ_CODE_EDIT_LINECAMERA = REQ_CODE_TAKE_LINECAMERA + 1;
	public static final int REQ_CODE_CROP_EDIT_LINECAMERA = REQ_CODE_EDIT_LINECAMERA + 1;
	public static final int REQ_CODE_TAKE_CAMERA = REQ_CODE_CROP_EDIT_LINECAMERA + 1;
	public static final int REQ_CODE_CHOOSE_ALBUM = REQ_CODE_TAKE_CAMERA + 1;
	public static final int REQ_CODE_CROP_IMAGE = REQ_CODE_CHOOSE_ALBUM + 1;
	public static final int REQ_CODE_CHOOSE_STAMP = REQ_CODE_CROP_IMAGE + 1;

	//SELECT DIALOG TYPE
	public static final int LOGOUT_DIALOG = 1;
	/**
	 * Dialog type ids run from 1 to 5 with no gaps; a new type needs a value not yet used.
	 */
	public static final int LOGIN_REQUIRED_DIALOG = 2;
	public static final int POST_BLIND_DIALOG = 3;
	public static final int POST_DELETE_DIALOG = 4;
	public static final int POST_ACCESS_DENIED = 5;

	//POST
	public static final String POST_ANDROID_REFERER_TYPE = "A";
	/**
	 * Aspect 10:16 makes the width 0.625 of the height; e.g. a background 640 wide is 1024 tall.
	 */
	public static final int MY_MESSAGE_BACKGROUND_ASPECT_X = 10;
	public static final int MY_MESSAGE_BACKGROUND_ASPECT_Y = 16;

	public static final int GROUP_ID_DECOMMNET = 10;

	//Send State
	public static final int RESULT_POST_ERROR = 101;

	//DEFAULT PREFERENCE
	public final static String PREFERENCE_ENTERED_POST_WRITE = "entered_post_write";

	//Key String
	public static final String PARAM_REQ_CODE = "reqCode";
	/**
	 * Lookups by these keys match the exact string, so spelling and case matter.
	 * PARAM_SELECTED_FRAME_IDX uses snake case, while most of the others use camel case.
	 */
	public static final String PARAM_USERNICK = "usernick";
	public static final String PARAM_ERRORCODE = "errorCode";
	public static final String PARAM_MODE = "mode";
	public static final String PARAM_USERHASH = "userhash";
	public static final String PARAM_POST_ID = "postId";
	public static final String PARAM_PRIVACY_GROUPID = "privacyGroupId";
	public static final String PARAM_PRIVACY_GROUPNAME = "privacyGroupName";
	public static final String PARAM_PRIVACY_USERLIST = "userList";
	public static final String PARAM_ALERT_USERNICK = "alertUserNick";
	public static final String PARAM_ALERT_NEWSID = "alertNewsId";
	public static final String PARAM_CONTENT_OPENED = "contentOpened";
	public static final String PARAM_SEARCH_WORD = "searchWord";
	public static final String PARAM_TAG_MODEL = "tagModel";
	public static final String PARAM_CONTENT_URL = "contentUrl";
	public static final String PARAM_ENTER_PATH = "enterPath";
	public static final String PARAM_ENTER_URL = "enterUrl";
	public static final String PARAM_THUMBNAIL_URL = "thumbnailUrl";
	public static final String PARAM_HOME_SKIN_TYPE = "homeSkinType";
	public static final String PARAM_COVER_SKIN_TYPE = "coverSkinType";
	public static final String PARAM_SELECTED_USER = "selectedUser";
	public static final String PARAM_CHECK_NOTICE = "checkNotice";
	public static final String PARAM_JOIN_COUNTRY_TAG = "joinCountryTag";
	public static final String PARAM_SELECTED_FRAME_IDX = "selected_frame_idx";
	public static final String PARAM_ABUSE_TARGET_STR = "abuseTargetStr";
	public static final String PARAM_IMAGE_RECT = "imageRect";
	public static final String PARAM_MEDIA_MODEL = "mediaModel";
	public static final String PARAM_SCALE_RATIO = "scaleRatio";
	public static final String PARAM_SLIDE_ON = "slideOn";
	public static final String PARAM_LAUNCH_MODE = "launchMode";
	public static final String PARAM_POST_MODEL = "postModel";
	public static final String PARAM_HIDE_DECOMMENTTAG_NAME = "hideDecommentTagName";

	//Deeplink mode
	public static final String PARAM_TYPE = "type";

	//Instance Parameter
	public static final String PARAM_INSTANCE_ISREPLY = "isReply";
	/**
	 * If any of these keys is renamed, values saved under the old string are no longer found.
	 */
	public static final String PARAM_INSTANCE_SHOWKEYBOARD = "showKeyboard";
	public static final String PARAM_INSTANCE_SELECTEDITEM = "selectedItem";
	public static final String INSTANCE_TWITTER_SHARE_AFTER_AUTH = "reserve_twitter_share_after_auth";
	public static final String INSTANCE_FACEBOOK_SHARE_AFTER_AUTH = "reserve_facebook_share_after_auth";	



	// Follow
	public static final String PARAM_TAB_IDX = "tabIdx";

	//Setting
	public static final String PARAM_LIST_TYPE = "listType";
	public static final String PARAM_USERRESIDENCE = "userResidence";
	public static final String PARAM_START_MY_FROM_MAIN = "startMyFromMain";
	public static final String PARAM_REASON_VALUE = "reasonValue";
	public static final String PARAM_REASON_DESC = "reasonDesc";

	//=-- Decoration edit
	public static final String PARAM_LAST_COVER_MESSAGE = "lastCoverMesage";
	public static final String PARAM_COVER_MESSAGE_SETTING_MODIFIED = "coverMessageSettingModified";
	//=-- Decoration edit

	public static final String PARAM_USERPROFILE = "userProfile";
	public static final String PARAM_FEEDBACK_LIST = "feedbackList";
	public static final String PARAM_PICK_LIST = "pickList";
	public static final String PARAM_UNPICK = "unPick";
	public static final String PARAM_SETTING_MODE = "settingMode";
	/**
	 * Unlike the PARAM_ keys, these result keys are upper-case strings and must be matched exactly
	 * as written.
	 */
	public static final String RESULT_PARAM_DM = "DM";
	public static final String RESULT_PARAM_PARTNER_HASH = "PARTNER_HASH";
	public static final String RESULT_PARAM_DELETE = "DELETE";

	/**
	 * Both strings end in an empty query value, so the caller appends the value directly. A value
	 * holding '&' or '#' must be percent-encoded to stay inside that parameter.
	 */
	public static final String PICK_REPORT_URL = "http://pick.quatenex.jp/report/abuse?fromUrl=";
	public static final String PICK_REPORT_COPYRIGHT_URL = "https://help.quatenex.jp/help?ServiceCode=20&helpTypeCode=4&infringingUrl=";

	public static final String TAG_PUSH = "c2dm";
	public static final int MAX_WORD_COMMENT = 300;
	public static final int MAX_REPORT_FORM_DETAIL = 1000;

	/**
	 * Size ceilings ordered 1280 > 640 > 400; MAX_SIZE_DECODE_BITMAP is exactly twice
	 * MAX_SIZE_DECOMMENT.
	 */
	public static final int MAX_SIZE_DECODE_BITMAP = 1280;
	public static final int MAX_SIZE_DECOMMENT = 640;
	public static final int MAX_SIZE_USER_STAMP = 400;
}
