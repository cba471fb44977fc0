/*
 * Links the app's user account to social networks and keeps the local view of those links in step
 * with the server. Per-network account names and friend-visibility flags live in preferences under
 * fixed keys; the getters and setters here are the only code that maps network types to those
 * keys. Linking is a chain: registerConfirm asks the server to confirm the tokens, a conflict
 * reply can lead through dialogRegisterOverwrite to registerOverwrite, and every outcome is
 * reported through OnRegisterResultListener. Each server call is a HandyAsyncCommand run by an
 * async task, whose executeExceptionSafely result decides what onResult does. Reconciliation
 * methods compare server status with stored names and sequences and disconnect services through
 * the hosting share activity, while the share methods post links to Facebook or Twitter.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.facebook.android.Facebook;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.share.AuthInfo;
import jp.quatenex.common.share.constant.SocialType;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.InfraAPI;
import jp.quatenex.pick.android.api.SNSAPI;
import jp.quatenex.pick.android.api.SNSUserAPI;
import jp.quatenex.pick.android.api.SocialAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.ExceptionDisplayer;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.model.domain.social.FacebookGraphApiResult;
import jp.quatenex.pick.android.model.domain.social.InfoReleaseStatus;
import jp.quatenex.pick.android.model.domain.social.InfoReleaseStatusEx;
import jp.quatenex.pick.android.model.domain.social.IssuedStatus;
import jp.quatenex.pick.android.model.domain.social.SocialConfirm;
import jp.quatenex.pick.android.model.domain.social.SocialStatus;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import jp.quatenex.pick.android.model.type.SocialStatusCode;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.share.activity.BaseShareActivity;
import jp.quatenex.pick.android.share.controller.SocialServiceController;
import jp.quatenex.pick.android.share.fragmentactivity.BaseShareFragmentActivity;
import jp.quatenex.pick.android.share.model.SocialService;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.PreferencesUtils;
import jp.quatenex.pick.android.util.StringUtils;

import twitter4j.Status;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * Every member is static, so the class keeps no per-instance state; its shared state is the
 * preference entries and the fixed social type list.
 */
public class SocialHelper {
    public static final String TAG = "SocialHelper";
    protected static final LogObject LOG = new LogObject(TAG);

    /**
     * Preference key for the sequence of the last applied SocialStatus; only updateSocialStatus
     * reads and writes it.
     */
    private static String SOCIAL_STATUS_SEQUENCE = "SocialStatus.sequence";
    /**
     * Preference keys for each network's friend-visibility flag and stored account name;
     * getOpenKey and getNameKey are the only places that map an SnsType to one of them.
     */
    private static String FRIEND_FACEBOOK_OPEN = "friend.facebook.open";
    private static String FRIEND_TWITTER_OPEN = "friend.twitter.open";
    private static String FRIEND_LINE_OPEN = "friend.line.open";
    private static String FRIEND_FACEBOOK_NAME = "friend.facebook.name";
    private static String FRIEND_TWITTER_NAME = "friend.twitter.name";
    private static String FRIEND_LINE_NAME = "friend.line.name";
    /**
     * Value read when no visibility flag is stored, and the value written back whenever a link is
     * deleted or reset during reconciliation.
     */
    public static boolean DEFAULT_FRIEND_OPEN = true;

    /**
     * Fixed order Facebook, Twitter, Weibo, Renren; getSocialTypeList returns this same ArrayList,
     * so a caller that changes it changes it for every later caller.
     */
    private static final List<SocialType> socialTypeList = new ArrayList<SocialType>();
    static {
    	socialTypeList.add(SocialType.FACEBOOK);
    	socialTypeList.add(SocialType.TWITTER);
        socialTypeList.add(SocialType.WEIBO);
        socialTypeList.add(SocialType.RENREN);
    }

    /**
     * Returns the localized name of a network, or an empty string when context is null or the type
     * is not one of the four handled cases. When context is non-null, socialType must not be null,
     * since a Java switch on null throws NullPointerException.
     */
    public static String getSocialTitle(Context context, SocialType socialType) {
        String title = "";
        if (context != null) {
        	int titleResId = 0;
            switch (socialType) {
                case FACEBOOK: 
                    titleResId = R.string.linecam_share_facebook;
                    break;
                case TWITTER: 
                	titleResId = R.string.linecam_share_twitter;
                    break;
                case RENREN: 
                	titleResId = R.string.linecam_share_renren;
                    break;
                case WEIBO: 
                	titleResId = R.string.linecam_share_weibo;
                    break;
            }
            
            // A resource id of 0 marks a type with no title, so such types fall through to the
            // empty string.
            if (titleResId != 0) {
            	title = context.getString(titleResId);
            }
        }
        return title;
    }

    /**
     * Returns null for any SnsType other than LINE, FACEBOOK and TWITTER; every caller checks for
     * null and then does nothing.
     */
    private static String getOpenKey(SnsType snsType) {
        String key = null;
        switch (snsType) {
            case LINE:
                key = FRIEND_LINE_OPEN;
                break;
            case FACEBOOK:
                key = FRIEND_FACEBOOK_OPEN;
                break;
            case TWITTER:
                key = FRIEND_TWITTER_OPEN;
                break;
        }
        return key;
    }

    private static String getNameKey(SnsType snsType) {
        String key = null;
        switch (snsType) {
            case LINE:
                key = FRIEND_LINE_NAME;
                break;
            case FACEBOOK:
                key = FRIEND_FACEBOOK_NAME;
                break;
            case TWITTER:
                key = FRIEND_TWITTER_NAME;
                break;
        }
        return key;
    }

    /**
     * Falls back to DEFAULT_FRIEND_OPEN (true) when nothing is stored, but returns false when
     * context or snsType is null or the type has no key. For example, FACEBOOK on a fresh install
     * gives true, while a null snsType gives false.
     */
    public static boolean getSocialOpened(Context context, SnsType snsType) {
        boolean opened = false;
        if (context != null && snsType != null) {
            String key = getOpenKey(snsType);
            if (key != null) {
                opened = PreferencesUtils.getValue(context.getApplicationContext(), key, DEFAULT_FRIEND_OPEN);
            }
        }
        return opened;
    }

    /**
     * An empty string means no linked account; checkInfoReleaseStatusEx relies on this to decide
     * which local links exist.
     */
    public static String getSocialName(Context context, SnsType snsType) {
        String name = "";
        if (context != null && snsType != null) {
            String key = getNameKey(snsType);
            if (key != null) {
                name = PreferencesUtils.getValue(context.getApplicationContext(), key, "");
            }
        }
        return name;
    }

    /**
     * Null context, null type and types without a key are ignored silently, so nothing is written.
     */
    public static void setSocialOpened(Context context, SnsType snsType, boolean opened) {
        if (context != null && snsType != null) {
            String key = getOpenKey(snsType);
            if (key != null) {
                PreferencesUtils.setValue(context.getApplicationContext(), key, opened);
            }
        }
    }

    public static void setSocialName(Context context, SnsType snsType, String name) {
        if (context != null && snsType != null) {
            String key = getNameKey(snsType);
            if (key != null) {
                PreferencesUtils.setValue(context.getApplicationContext(), key, name);
            }
        }
    }
    
    /**
     * Twitter counts as connected only when both the access token and its secret are non-blank;
     * every other type needs just the token. A Twitter service with a token but a blank secret
     * gives false, and a null service gives false.
     */
    public static boolean checkConnected(SocialService socialService) {
    	boolean isConnect = false;
    	if (socialService != null) {
    		SocialType socialType = socialService.getSocialType();
    		switch (socialType) {
	    		case TWITTER: 
	    			if (StringUtils.isNotBlank(socialService.getAccessToken()) && StringUtils.isNotBlank(socialService.getAccessTokenSecret())) {
	    				isConnect = true;
	    			} else {
	    				isConnect = false;
	    			}
	    			break;
	    		default: 
	    			isConnect = StringUtils.isNotBlank(socialService.getAccessToken());
	    			break;
    		}
    	}
    	
    	return isConnect;
    }

    /**
     * First step of linking a network on the server. Only Facebook and Twitter map to an SnsType;
     * for any other type nothing runs and no listener is called. The service's social type must be
     * non-null, because the switch below would throw on null.
     */
    public static void registerConfirm(final FragmentActivity activity, final SocialService socialService, final OnRegisterResultListener onRegisterResultListener, final boolean useOverwriteDialog, final boolean useProgressBar) {
        if (activity != null && socialService != null) {
        	final SocialType socialType = socialService.getSocialType();
        	
        	SnsType snsType = null;
        	switch (socialType) {
	        	case FACEBOOK:
	        		snsType = SnsType.FACEBOOK;
	        		break;
	        	case TWITTER: 
	    			snsType = SnsType.TWITTER;
	    			break;
        	}
        	
        	if (snsType != null) {
        		final SnsType _snsType = snsType;

    			HandyAsyncCommand confirmCommand = new HandyAsyncCommand() {
    				private SocialConfirm socialConfirm;
    				
    				@Override
    				public boolean executeExceptionSafely() {
	    				SNSUserAPI api = new SNSUserAPI();
	    				socialConfirm = api.postConfirm(_snsType, socialService.getAccessToken(), socialService.getAccessTokenSecret());
	    				// Success means a non-null reply whose status is not FAIL, so statuses
	    				// other than SUCCESS and the two conflict codes also count as success but
	    				// trigger nothing in onResult.
	    				return (socialConfirm != null && SocialStatusCode.FAIL != socialConfirm.statusCode);
    				}
    				
    				@Override
    				public void onResult(boolean result, Exception e) {
    					
    					if (true == result) {
    						// socialConfirm is non-null here because result is true only when the
    						// reply was non-null.
    						switch (socialConfirm.statusCode) {
	    						case SUCCESS: 
	    						    // Storing the server's account name matters later, because
	    						    // checkInfoReleaseStatusEx compares it with the server's list.
	    						    setSocialName(activity, _snsType, socialConfirm.snsName);
	    						    
	    						    if (onRegisterResultListener != null) {
	    						        onRegisterResultListener.onConfirmSucceed(socialConfirm);
	    						    }
	    						    break;
	    						case OTHER_EXIST_SOCIAL: 
	    						case OTHER_EXIST_PICK: 
	    						    // With useOverwriteDialog false, a conflict ends here with no
	    						    // listener callback at all.
	    						    if (true == useOverwriteDialog) {
	    						        dialogRegisterOverwrite(activity, socialService, socialConfirm, onRegisterResultListener, useProgressBar);
	    						    }
	    						    break;
    						}
    					} else {
    						// Authentication errors are handled first, which may show a toast and
    						// disconnect. The extra disconnect runs only when checkConnected finds
    						// the tokens incomplete, so a failure with complete tokens keeps the
    						// service connected locally.
    						SocialHelper.handleSocialAuthenticationException(activity, socialType, e);
    						if (!SocialHelper.checkConnected(socialService)) {
    							SocialHelper.socialDisconnect(activity, socialType, false);
    						}
                            if (onRegisterResultListener != null) {
                                onRegisterResultListener.onConfirmFail(e);
                            }
    					}
    				}
    			};
    			
    			// Both branches run the same command; useProgressBar only picks the task class,
    			// the progress variant when true.
    			if (true == useProgressBar) {
        			ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(activity, confirmCommand);
    				task.execute();	
    			} else {
        			HandyAsyncTaskRe task = new ErrorAwareAsyncTask(activity, confirmCommand);
    				task.execute();	
    			}
        	}
        }
    }

    /**
     * Asks the user whether to take over an account already linked elsewhere. confirmResult must
     * be non-null, since its status code is read without a check. For types other than Facebook
     * and Twitter the network name stays empty.
     */
    public static void dialogRegisterOverwrite(final FragmentActivity activity, final SocialService socialService, final SocialConfirm confirmResult, final OnRegisterResultListener onRegisterResultListener, final boolean useProgressBar) {
        if (activity != null && socialService != null) {
        	String strSocialName = "";
            int socialResID;
        	switch (socialService.getSocialType()) {
        	    case FACEBOOK: 
        	        socialResID = R.string.linecam_share_facebook;
        	        strSocialName = activity.getString(socialResID);
        	        break;
        	    case TWITTER: 
        	        socialResID = R.string.linecam_share_twitter;
        	        strSocialName = activity.getString(socialResID);
        	        break;
        	}
        	
        	String strMessage = "";
        	// OTHER_EXIST_SOCIAL fills the template with the local network title, OTHER_EXIST_PICK
        	// with the server's snsName; both add oldName and newName. Any other status leaves the
        	// message empty.
        	switch (confirmResult.statusCode) {
	    		case OTHER_EXIST_SOCIAL: 
	    			strMessage = activity.getString(R.string.social_already_opened_overwrite_social, strSocialName, confirmResult.oldName, confirmResult.newName);
	    			break;
	    		case OTHER_EXIST_PICK: 
		    		strMessage = activity.getString(R.string.social_already_opened_overwrite_pick, confirmResult.snsName, confirmResult.oldName, confirmResult.newName);
	    			break;
        	}
        	
            try {
    	    	new AlertDialogFragment.Builder(activity, false)
    	    			.setTitle(R.string.setting_external_service_newly_connect)
    	    			.setMessage(strMessage)
    	    			.setPositiveButton(R.string.setting_external_service_newly_connect, new DialogInterface.OnClickListener() {
    	    				@Override
    	    				public void onClick(DialogInterface dialog, int which) {
    	    				    if (onRegisterResultListener != null) {
    	    				        onRegisterResultListener.onDialogOverwrite(true);
    	    				    }
    	    				    registerOverwrite(activity, socialService, confirmResult, onRegisterResultListener, useProgressBar);
    	    				}
    					}, true)
    	    			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    	    				@Override
    	    				public void onClick(DialogInterface dialog, int which) {
    	    				    if (onRegisterResultListener != null) {
    	    				        onRegisterResultListener.onDialogOverwrite(false);
    	    				    }
    	    					socialDisconnect(activity, socialService.getSocialType(), false);
    	    				}
    					})
    	    				.show();
            } catch (Exception e) {}
        }
    }

    /**
     * Second step of linking: sends the overwrite request with the conflict status from the
     * confirm step. Like registerConfirm, only Facebook and Twitter proceed; other types do
     * nothing.
     */
    public static void registerOverwrite(final Activity activity, final SocialService socialService, final SocialConfirm confirmResult, final OnRegisterResultListener onRegisterResultListener, final boolean useProgressBar) {
        if (activity != null && socialService != null) {
        	final SocialType socialType = socialService.getSocialType();
        	
        	SnsType snsType = null;
        	switch (socialType) {
	        	case FACEBOOK:
	        		snsType = SnsType.FACEBOOK;
	        		break;
	        	case TWITTER: 
	    			snsType = SnsType.TWITTER;
	    			break;
        	}
        	
        	if (snsType != null) {
        		final SnsType _snsType = snsType;

    			HandyAsyncCommand overwriteCommand = new HandyAsyncCommand() {
    				private SocialConfirm socialConfirm;

    				@Override
    				public boolean executeExceptionSafely() {
	    				SNSUserAPI api = new SNSUserAPI();
	    				socialConfirm = api.putOverwrite(_snsType, socialService.getAccessToken(), socialService.getAccessTokenSecret(), confirmResult.statusCode);
	    				return (socialConfirm != null && SocialStatusCode.FAIL != socialConfirm.statusCode);
    				}
    				
    				@Override
    				public void onResult(boolean result, Exception e) {
    					if (true == result) {
    						// Only SUCCESS stores the name and notifies; any other non-FAIL status
    						// ends without a callback.
    						switch (socialConfirm.statusCode) {
	    						case SUCCESS: 
	    						    setSocialName(activity, _snsType, socialConfirm.snsName);
	    						    if (onRegisterResultListener != null) {
	    						        onRegisterResultListener.onOverwriteSucceed(socialConfirm);
	    						    }
	    						    break;
    						}
    					} else {
    						// Unlike the confirm step, a failed overwrite always disconnects
    						// locally, whatever the token state.
    						SocialHelper.handleSocialAuthenticationException(activity, socialType, e);
    						SocialHelper.socialDisconnect(activity, socialType, false);
                            if (onRegisterResultListener != null) {
                                onRegisterResultListener.onOverwriteFail();
                            }
    					}
    				}
    			};
    			
    			if (true == useProgressBar) {
        			ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(activity, overwriteCommand);
    				task.execute();	
    			} else {
        			HandyAsyncTaskRe task = new ErrorAwareAsyncTask(activity, overwriteCommand);
    				task.execute();	
    			}
        	}
        }
    }

    /**
     * Sets on the server whether friends can see the account on this network. Success requires the
     * server to echo the requested value: with openInfo false and a reply of infoReleaseYn true,
     * onFail is called and the stored flag is left as it was.
     */
    public static void openInformation(final Activity activity, final SnsType snsType, final OnOpenInfoResultListener onOpenInfoResultListener, final boolean openInfo, boolean useProgressBar) {
        if (activity != null && snsType != null) {

			HandyAsyncCommand openInfoCommand = new HandyAsyncCommand() {
				private InfoReleaseStatus infoReleaseStatus = null;

				@Override
				public boolean executeExceptionSafely() {
                    SNSUserAPI api = new SNSUserAPI();
                    infoReleaseStatus = api.putInforeleasestatus(snsType, openInfo);
                    return (infoReleaseStatus != null && openInfo == infoReleaseStatus.infoReleaseYn);
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
					if (true == result) {
					    // The local flag changes only after the server has confirmed it, so
					    // preferences never get ahead of the server.
					    SocialHelper.setSocialOpened(activity, snsType, infoReleaseStatus.infoReleaseYn);
					    if (onOpenInfoResultListener != null) {
					    	onOpenInfoResultListener.onSucceed(infoReleaseStatus.infoReleaseYn);
					    }
					} else {
	                    if (onOpenInfoResultListener != null) {
	                        onOpenInfoResultListener.onFail();
	                    }
					}
				}
			};
			
			if (true == useProgressBar) {
    			ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(activity, openInfoCommand);
				task.execute();	
			} else {
    			HandyAsyncTaskRe task = new ErrorAwareAsyncTask(activity, openInfoCommand);
				task.execute();	
			}
        }
    }

	/**
	 * Always runs with a progress task. On success the stored name is cleared and the visibility
	 * flag reset to DEFAULT_FRIEND_OPEN; the listener receives the result either way.
	 */
	public static void deleteRegisterInformation(final Activity activity, final SnsType snsType, final OnSocialResultListener onSocialResult) {
		if (activity != null && snsType != null) {

			ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(activity, new HandyAsyncCommand() {
				@Override
				public boolean executeExceptionSafely() {
                    SNSUserAPI api = new SNSUserAPI();
                    return api.getDelete(snsType);
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
					if (true == result) {
                        setSocialName(activity, snsType, "");
                        setSocialOpened(activity, snsType, DEFAULT_FRIEND_OPEN);
					}
	                if (onSocialResult != null) {
                        onSocialResult.onResult(result);
	                }
				}
			});
			task.execute();	
        }
	}

	
	/**
	 * Pulls the server's view of this device's links by device id and reconciles local state with
	 * it.
	 */
	public static void checkInfoReleaseStatusEx(final Activity activity, final Map<SocialType, SocialServiceController> socialServiceControllers, final OnSocialResultListener onSocialResult) {
		if (activity != null) {
			HandyAsyncTaskRe task = new ErrorAwareAsyncTask(activity, new HandyAsyncCommand() {
			    private InfoReleaseStatusEx infoReleaseStatusEx;
                
                @Override
                public boolean executeExceptionSafely() {
                    SNSUserAPI api = new SNSUserAPI();
                    infoReleaseStatusEx = api.getInforeleasestatusEx(DeviceUtils.getDeviceId(activity.getApplicationContext()));
                    // A non-null reply counts as success; the lists inside it are read without
                    // further checks in onResult.
                    return (infoReleaseStatusEx != null);
                }
                
                @Override
                public void onResult(boolean result, Exception e) {
                    if (true == result) {
                        // Both disconnect checks must run before updateInfoReleaseStatusList,
                        // because they compare against the names stored before this refresh, which
                        // that call overwrites.
                        checkSocialToOtherPick();
                        checkPickToOtherSocial();
                        SocialHelper.updateInfoReleaseStatusList(activity.getApplicationContext(), infoReleaseStatusEx.infoReleaseStatus);
                        SocialHelper.updateSocialStatus(activity.getApplicationContext(), infoReleaseStatusEx.lastSocialStatus, socialServiceControllers);
                    }
                    if (onSocialResult != null) {
                        onSocialResult.onResult(result);
                    }
                }

                // Disconnects locally connected services that the server no longer reports.
                private void checkSocialToOtherPick() {
                    boolean facebook = false;
                    boolean twitter = false;
                    // Marks which of Facebook and Twitter the server lists; other types in the
                    // list are ignored here.
                    for (InfoReleaseStatus infoReleaseStatus : infoReleaseStatusEx.infoReleaseStatus) {
                        if (SnsType.FACEBOOK == infoReleaseStatus.snsType) {
                            facebook = true;
                        } else if (SnsType.TWITTER == infoReleaseStatus.snsType) {
                            twitter = true;
                        }
                    }
                    
                    String localSnsNameFB = SocialHelper.getSocialName(activity, SnsType.FACEBOOK);
                    // For example, a stored Facebook name with no Facebook entry from the server
                    // disconnects Facebook locally; an empty stored name means there is nothing to
                    // disconnect.
                    if (!StringUtils.isEmpty(localSnsNameFB) && !facebook) {
                        socialDisconnect(activity, SocialType.FACEBOOK, false);
                    }
                    String localSnsNameTW = SocialHelper.getSocialName(activity, SnsType.TWITTER);
                    if (!StringUtils.isEmpty(localSnsNameTW) && !twitter) {
                        socialDisconnect(activity, SocialType.TWITTER, false);
                    }
				}

                // Disconnects services whose stored account name differs from the server's.
				private void checkPickToOtherSocial() {
					for (InfoReleaseStatus infoReleaseStatus : infoReleaseStatusEx.infoReleaseStatus) {
					    if (SnsType.FACEBOOK == infoReleaseStatus.snsType) {
					    	String localSnsName = SocialHelper.getSocialName(activity, infoReleaseStatus.snsType);
					    	// For example, stored name "A" against server name "B" disconnects; a
					    	// null server name against a non-empty stored name also disconnects,
					    	// since equals(null) is false.
					    	if (!StringUtils.isEmpty(localSnsName) && !localSnsName.equals(infoReleaseStatus.snsName)) {
						        socialDisconnect(activity, SocialType.FACEBOOK, false);
					    	}
					    } else if (SnsType.TWITTER == infoReleaseStatus.snsType) {
					    	String localSnsName = SocialHelper.getSocialName(activity, infoReleaseStatus.snsType);
					    	if (!StringUtils.isEmpty(localSnsName) && !localSnsName.equals(infoReleaseStatus.snsName)) {
						        socialDisconnect(activity, SocialType.TWITTER, false);
					    	}
					    }
					}
				}
			}, false);
			task.execute();
        }
	}
	
	/**
	 * Resets the name and visibility of LINE, Facebook and Twitter before applying the list, so
	 * any network missing from the list ends with an empty name and the default flag. Entries with
	 * a null type are skipped, and a later entry for the same type overrides an earlier one.
	 */
	private static void updateInfoReleaseStatusList(Context context, List<InfoReleaseStatus> infoReleaseStatusList) {
		if (context != null && infoReleaseStatusList != null) {
            setSocialName(context, SnsType.FACEBOOK, "");
            setSocialOpened(context, SnsType.FACEBOOK, SocialHelper.DEFAULT_FRIEND_OPEN);
            setSocialName(context, SnsType.TWITTER, "");
            setSocialOpened(context, SnsType.TWITTER, SocialHelper.DEFAULT_FRIEND_OPEN);
            setSocialName(context, SnsType.LINE, "");
            setSocialOpened(context, SnsType.LINE, SocialHelper.DEFAULT_FRIEND_OPEN);

			for (InfoReleaseStatus infoReleaseStatus : infoReleaseStatusList) {
				if (infoReleaseStatus.snsType != null) {
					switch (infoReleaseStatus.snsType) {
				        case LINE: 
				            setSocialName(context, SnsType.LINE, infoReleaseStatus.snsName);
				            setSocialOpened(context, SnsType.LINE, infoReleaseStatus.infoReleaseYn);
				            break;
				        case FACEBOOK: 
				            setSocialName(context, SnsType.FACEBOOK, infoReleaseStatus.snsName);
				            setSocialOpened(context, SnsType.FACEBOOK, infoReleaseStatus.infoReleaseYn);
				            break;
				        case TWITTER: 
				            setSocialName(context, SnsType.TWITTER, infoReleaseStatus.snsName);
				            setSocialOpened(context, SnsType.TWITTER, infoReleaseStatus.infoReleaseYn);
				            break;
					}
				}
			}
		}
	}
	
	private static void updateSocialStatus(Context context, SocialStatus socialStatus, Map<SocialType, SocialServiceController> socialServiceControllers) {
		if (context != null && socialStatus != null && socialServiceControllers != null) {
			// Only a status with a newer sequence than the stored one is applied.
			String sequence = PreferencesUtils.getValue(context, SOCIAL_STATUS_SEQUENCE, "");
            // Sequences are compared as numbers when both parse as numbers, and as strings
            // otherwise. An empty or missing stored sequence always accepts the incoming status.
            if (null == sequence || "".equals(sequence) || compareSequence(sequence, socialStatus.sequence) < 0) {
				// The new sequence is stored before the issued statuses are processed, so the same
				// status is not applied again on a later call.
				PreferencesUtils.setValue(context, SOCIAL_STATUS_SEQUENCE, socialStatus.sequence);
				if (socialStatus.issuedStatus != null) {
					for (IssuedStatus issuedStatus : socialStatus.issuedStatus) {
						// Only issued statuses with codes "E" or "R" clear data; a null SnsType,
						// SocialType or missing controller at any step skips that entry.
						if ("E".equals(issuedStatus.status) || "R".equals(issuedStatus.status)) {
							SnsType snsType = SnsType.get(issuedStatus.socialCode);
	                        if (snsType != null) {
	                            SocialType socialType = snsType.getSocialType();
							    if (socialType != null) {
			    					SocialServiceController socialServiceController = socialServiceControllers.get(socialType);
				    				if (socialServiceController != null) {
				    					// Clears the controller's data with false as its argument;
				    					// entries for types with no controller in the map change
				    					// nothing.
				    					socialServiceController.clearData(false);
				    				}
							    }
	                        }
						}
					}
				}
            }
		}
	}
	
	/**
	 * Numeric comparison keeps multi-digit sequences in order: stored "9" against incoming "10"
	 * gives a negative result and the status is applied, whereas plain string comparison would
	 * rank "9" above "10". If either value fails to parse, the strings are compared directly.
	 */
	private static int compareSequence(String stored, String incoming) {
		try {
			return Long.valueOf(Long.parseLong(stored)).compareTo(Long.valueOf(Long.parseLong(incoming)));
		} catch (NumberFormatException e) {
			return stored.compareTo(incoming);
		}
	}
	
	/**
	 * Fetches the latest SocialStatus for this device and applies it through updateSocialStatus.
	 * executeExceptionSafely returns true whatever the reply, so a null status can reach
	 * updateSocialStatus, which ignores it.
	 */
	public static void checkSocialStatus(final Activity activity, final Map<SocialType, SocialServiceController> socialServiceControllers) {
		HandyAsyncTaskRe task = new ErrorAwareAsyncTask(activity, new HandyAsyncCommand() {
		    private SocialStatus socialStatus;

		    @Override
            public boolean executeExceptionSafely() {
		        SocialAPI api = new SocialAPI();
                socialStatus = api.getStatus(DeviceUtils.getDeviceId(activity.getApplicationContext()));
		        return true;
		    }
		    
		    @Override
		    public void onResult(boolean result, Exception e) {
		        if (result) {
		            SocialHelper.updateSocialStatus(activity.getApplicationContext(), socialStatus, socialServiceControllers);
		        }
		    }
		}, false);
        task.execute();
	}
    
    /**
     * Delegates to whichever base share activity hosts the call; for any other activity type
     * nothing is disconnected.
     */
    private static void socialDisconnect(Activity activity, SocialType socialType, boolean showDialog) {
        if (activity instanceof BaseShareActivity) {
            ((BaseShareActivity)activity).disconnect(socialType, showDialog);
        } else if (activity instanceof BaseShareFragmentActivity) {
            ((BaseShareFragmentActivity)activity).disconnect(socialType, showDialog);
        }
    }

    /**
     * Returns true only for an InvalidStatusCodeExceptionEx whose code maps to
     * CODE_SOCIAL_AUTHENTICATION. In that case it shows a toast asking to authorize the network
     * again and disconnects it locally. Any other exception, including null, returns false and
     * does nothing.
     */
    public static boolean handleSocialAuthenticationException(Activity activity, SocialType socialType, Exception e) {
    	boolean handled = false;
        if (e instanceof InvalidStatusCodeExceptionEx) {
            InvalidStatusCodeExceptionEx invalidStatus = (InvalidStatusCodeExceptionEx)e;
            ErrorCode errorCode = ErrorCode.valueOf(invalidStatus.actualCode);
            switch (errorCode) {
                case CODE_SOCIAL_AUTHENTICATION: {
                	String message = activity.getString(R.string.social_need_reauthorization, getSocialTitle(activity, socialType));
                	ToastUx.show(message);
                    socialDisconnect(activity, socialType, false);
                    handled = true;
                    break;
                }
            }
        }
        return handled;
    }

    private static FacebookGraphApiResult parseFacebookGraphApi(String jsonString) throws IOException {
        // The anonymous TypeToken subclass carries the full type to GSONHandler.
        TypeToken<FacebookGraphApiResult> typeToken = new TypeToken<FacebookGraphApiResult>(){};
        return (FacebookGraphApiResult)GSONHandler.valueOf(jsonString, typeToken);
    }
    
    /**
     * Posts a message and link to the user's Facebook feed through the Graph "me/feed" endpoint.
     * The token, message and link must be non-null or nothing runs and the listener is not called;
     * the picture is added only when non-empty.
     */
    public static void facebookShareLink(Context context, String facebookAccessToken, String facebookMessage, String facebookLink, String facebookPicture, final OnResultListener onResultListener) {
        if (context != null && facebookAccessToken != null && facebookMessage != null && facebookLink != null) {
            final Facebook facebook = new Facebook(AuthInfo.getFacebookAppId());
            final Bundle bundle = new Bundle();
            bundle.putString("message", facebookMessage);
            bundle.putString("link", facebookLink);
            if (!StringUtils.isEmpty(facebookPicture)) {
                bundle.putString("picture", facebookPicture);
            }
            bundle.putString("access_token", facebookAccessToken);
            ProgressAsyncTaskRe task = new ProgressAsyncTaskRe(context, new HandyAsyncCommand() {
                String errorMessage = null;
                @Override
                public boolean executeExceptionSafely() {
	                try {
	                    String jsonResult = facebook.request("me/feed", bundle, "POST");
	                    
	                    FacebookGraphApiResult result = SocialHelper.parseFacebookGraphApi(jsonResult);
	                    // A reply with an id is success; a reply with an error passes its message
	                    // to onFail; a reply with neither fails with a null message.
	                    if (result.id != null) {
	                    	return true;
	                    } else if (result.error != null) {
	                        errorMessage = result.error.message;
	                    }
	                } catch (FileNotFoundException e) {
	                    errorMessage = e.getMessage();
	                } catch (MalformedURLException e) {
	                    errorMessage = e.getMessage();
	                } catch (IOException e) {
	                    errorMessage = e.getMessage();
	                }
	                // Reached on every non-success path, with errorMessage set from the Graph
	                // error, the I/O exception, or left null.
	                return false;
                }
                
                @Override
                public void onResult(boolean result, Exception e) {
                    if (true == result) {
                        if (onResultListener != null) {
                            onResultListener.onSucceed();
                        }
                    } else {
                        if (onResultListener != null) {
                            onResultListener.onFail(errorMessage);
                        }
                    }
                }
            });
            task.execute();
        }
    }
    
    /**
     * Share result callback; onFail receives the error text gathered in the task, which can be
     * null.
     */
    public static interface OnResultListener {
        public void onSucceed();
        public void onFail(String errorMessage);
    }
    
    /**
     * Single callback carrying the task's success flag.
     */
    public static interface OnSocialResultListener {
        public void onResult(boolean result);
    }

    /**
     * onSucceed receives the visibility value the server confirmed.
     */
    public static interface OnOpenInfoResultListener {
        public void onSucceed(boolean infoReleaseYn);
        public void onFail();
    }

    /**
     * Callbacks across the linking chain: confirm, the user's dialog choice, then overwrite.
     */
    public static interface OnRegisterResultListener {
        public void onConfirmSucceed(SocialConfirm socialConfirm);
        public void onConfirmFail(Exception e);
        public void onOverwriteSucceed(SocialConfirm socialConfirm);
        public void onOverwriteFail();
        public void onDialogOverwrite(boolean overwrite);
    }

    /**
     * Shares a link on Twitter, either posting directly with twitter4j or asking the app server to
     * post. All token, title and link arguments must be non-null, or nothing runs and no listener
     * is called.
     */
    public static void twitterShareLink(Context context, final String twitterAccessToken, final String twitterAccessTokenSecret, final String twitterTitle, final String twitterLink, final OnResultListener onResultListener, final boolean needShortUrl, final boolean directAPI) {
        if (context != null && twitterAccessToken != null && twitterAccessTokenSecret != null && twitterTitle != null && twitterLink != null) {
            ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(context, new HandyAsyncCommand() {
                String errorMessage = null;
                @Override
                public boolean executeExceptionSafely() {
                    String shareLink = twitterLink;
                    if (true == needShortUrl) {
                        try {
                        	InfraAPI infraApi = new InfraAPI();
                        	String shortUrl = infraApi.getShortUrl(twitterLink);
                            // A null or empty short URL keeps the original link; an exception
                            // while shortening fails the whole share before anything is posted.
                            if (shortUrl != null && !"".equals(shortUrl)) {
                                shareLink = shortUrl;
                            }
                        } catch (Exception e) {
                            errorMessage = ExceptionDisplayer.getExceptionMessage(e);
                            return false;
                        }
                    }
                    
                    if (true == directAPI) {
                        // A new Twitter client is built for each share from the app's consumer
                        // credentials and the user's access token.
                        AccessToken token = new AccessToken(twitterAccessToken, twitterAccessTokenSecret);
                        TwitterFactory tf = new TwitterFactory();
                        Twitter twitter = tf.getInstance();
                        twitter.setOAuthConsumer(AuthInfo.getTwitterConsumerKey(), AuthInfo.getTwitterConsumerSecret());
                        twitter.setOAuthAccessToken(token);
                        
                        try {
                            int duplicate = 0;
                            Status status = null;
                            // twitterTitle is already known to be non-null, so this only tells an
                            // empty title from a real one: "Hi" and a link post as "Hi " followed
                            // by the link, while an empty title posts the link alone.
                            if (twitterTitle != null && !"".equals(twitterTitle)) {
                            	status = twitter.updateStatus(twitterTitle + " " + shareLink);
                            } else {
                            	status = twitter.updateStatus(shareLink);
                            }
                            LOG.debug("SnsUtils.twitterShareLink " + (0 == duplicate ? "" : status.getText()));
                            return true;
                        } catch (TwitterException e) {
                            errorMessage = e.getMessage();
                            return false;
                        }
                    } else {
                        // The server's boolean reply is the result; on failure errorMessage stays
                        // null, so onFail receives null.
                        SNSAPI api = new SNSAPI();
                        return api.postShare(DeviceUtils.getDeviceId(), SnsType.TWITTER, twitterAccessToken, twitterAccessTokenSecret, twitterLink, twitterTitle);
                    }
                }
                
                @Override
                public void onResult(boolean result, Exception e) {
                    if (true == result) {
                        if (onResultListener != null) {
                            onResultListener.onSucceed();
                        }
                    } else {
                        if (onResultListener != null) {
                            onResultListener.onFail(errorMessage);
                        }
                    }
                }
            });
            task.execute();
        }
    }

	/**
	 * Returns the shared list itself, in the order set by the static initializer.
	 */
	public static List<SocialType> getSocialTypeList() {
		return socialTypeList;
	}
}
