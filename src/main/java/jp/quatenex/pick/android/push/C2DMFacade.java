/*
 * Drives the push lifecycle across login, logout, registration, incoming messages and setting
 * changes. Device holds the local preference state, AppServer talks to the app server, and
 * C2DMServer sends register and unregister intents. Almost every step runs as a Runnable on one
 * static single-thread executor shared by all instances, so tasks from separate facade objects run
 * one at a time in submission order; the receiver creates a new facade for each broadcast.
 * Registration takes two steps: register() asks the push service for an id, which arrives through
 * the receiver into onRegistered, and that stores it and syncs the server setting through
 * requestPushSetting.
 */
package jp.quatenex.pick.android.push;

import android.content.Context;
import android.text.TextUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.domain.push.PushBadgePayload;
import jp.quatenex.pick.android.model.domain.push.PushSetting;
import jp.quatenex.pick.android.model.domain.push.PushSettingItem;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.service.PickService;
import jp.quatenex.pick.android.util.HashUtil;

public class C2DMFacade {

	private static final LogObject LOG = new LogObject("c2dm");

	/**
	 * Static, so every facade instance queues onto the same worker thread; this way a logout's
	 * clearing of the id cannot interleave with an onRegistered storing one.
	 */
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * The anonymous subclass keeps the generic type ServerResponse<PushBadgePayload> at runtime,
	 * so GSONHandler can parse the nested result.
	 */
	protected final TypeToken<ServerResponse<PushBadgePayload>> pushBadgePayloadTypeToken = new TypeToken<ServerResponse<PushBadgePayload>>() {};
	
    private final Context context;
    private final AppServer appServer;
    private final C2DMServer c2dmServer;
    private final Device device;
    
    public C2DMFacade(Context context){
        this.context = context;
        this.appServer = new AppServer();
        this.c2dmServer = new C2DMServer(context);
        this.device = new Device(context);
    }
    
    public void login() {
		LOG.verbose("login()");
		
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				LOG.verbose("login().Runnable.run()");
				// Device returns an empty string when no id is stored, which starts a fresh
				// registration; the new id arrives later in onRegistered.
				final String registrationId = device.getRegistrationId();
				if(TextUtils.isEmpty(registrationId)){
					c2dmServer.register();
				}else{
					device.setRegistrationId(registrationId);
					requestPushSetting(registrationId);
				}
			}
		};
		executor.submit(task);
	}

	public void logout() {
		LOG.verbose("logout()");
		// 우선 즉시 푸시 설정을 OFF한다.
		device.setPushEnable(false);

		// The id is read on the caller thread before queueing, so the task unregisters the id that
		// was stored when logout was called.
		final String registrationId = device.getRegistrationId();
		if (!TextUtils.isEmpty(registrationId)) {
			Runnable task = new Runnable() {

				@Override
				public void run() {
					LOG.verbose("logout().Runnable.run()");
					appServer.unregister(registrationId, false);
					// The server unregister runs first, while the id is still at hand. The two
					// clears then wipe the whole preference file, because clearPushSettingItem
					// clears every key. Only after that is the push service told to drop the id.
					device.clearRegistrationId();
					device.clearPushSettingItem();
					c2dmServer.unregister();
				}
			};

			executor.submit(task);
		}
	}

	/**
	 * With push on, an empty id starts a registration, and an id the server rejects is cleared and
	 * replaced. With push off, when logged out, or when the id is valid, nothing changes.
	 */
	public void makeupForFault(boolean isLogined) {
		LOG.verbose("makeupForFault() - isLogined: " + isLogined);
		// 로그인 상태에서만 처리한다.
		if (isLogined) {
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					LOG.verbose("makeupForFault().Runnable.run()");
					boolean isPushOn = device.isPushEnable();
					if (isPushOn) {
						String registrationId = device.getRegistrationId();
						if(TextUtils.isEmpty(registrationId)){
							c2dmServer.register();
						}else{
							boolean isValid = appServer.isValid(registrationId);
							if (!isValid) { // VALID하지 않을 경우엔 새로 등록한다. 
								device.clearRegistrationId();
								device.clearPushSettingItem();
								c2dmServer.register();
							}
						}
					}
				}
			};
			executor.submit(task);
		}
	}

    /**
     * 등록 완료 후, 3rd party 서버에 등록하고 푸시 설정값에 따라 알람 서비스를 시작한다.
     */
    public void onRegistered(final String registrationId){
    	LOG.verbose("onRegistered() - registrationId: " + registrationId);
    	
    	// Login is checked on the caller thread. An id that arrives while logged out is dropped
    	// without being stored, so a later login() finds no id and registers again.
    	boolean isLogined = LoginFacade.isLogined();
    	if(!isLogined){
    		LOG.verbose("onRegistered() - isLogined is false");
    		return;
    	}
    	
    	Runnable task = new Runnable() {
			
			@Override
			public void run() {
				LOG.verbose("onRegistered().Runnable.run()");
				device.setRegistrationId(registrationId);
				requestPushSetting(registrationId);
		    }
		};
		executor.submit(task);
    }
    
    /**
     * 푸시 메시지를 수신하여, 설정값을 체크하고 알람을 띄운다.
     * 
     * @param message
     */
	public void onNotifyMessage(final String message) {
		LOG.verbose("onNotifyMessage() - message: " + message);
		// Empty or null content is discarded before any task is queued.
		if(TextUtils.isEmpty(message)){
			return;
		}

		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				LOG.verbose("onNotifyMessage().Runnable.run()");
				String hashedDeviceToken;

				PushBadgePayload payload = getPushBadgePayload(message);
				if (payload == null || TextUtils.isEmpty(payload.md5HashedDeviceToken)) {
					return;
				}

				hashedDeviceToken = payload.md5HashedDeviceToken;
				String registrationId = device.getRegistrationId();
				// The payload carries only an MD5 of the target token, so the stored id is hashed
				// the same way before comparing. On a mismatch, the payload's hashed token is
				// unregistered on the server with isHashed true, and nothing is shown.
				String hashedRegistrationId = HashUtil.getMD5(registrationId);
				if (!hashedDeviceToken.equals(hashedRegistrationId)) {
					appServer.unregister(hashedDeviceToken, true);
					return;
				}

				/*
				 *  1. 타입이 0이 아닐때는 로그인 정보를 체크하지 않고 notify 가 호출 된다.
				 *  2. 타입이 0일때는 로그인 정보 체크하고 후 notify를 호출한다.
				 */
				if (payload.type == 0) {
					final boolean isLogined = LoginFacade.isLogined();
					if (!isLogined) {
						LOG.debug("nofityMessage login info fail");
						return;
					}
				}

				// Whatever the type, nothing is shown unless the local push flag is on.
				final boolean isPushOn = device.isPushEnable();
				if (isPushOn) {
					device.notifyMessage(payload);
				}
			}

			private PushBadgePayload getPushBadgePayload(String message) {
				PushBadgePayload result = null;

				try {
					ServerResponse<PushBadgePayload> response = GSONHandler.valueOf(message, pushBadgePayloadTypeToken);
					// Any parse failure, including a null response, is logged and yields null,
					// which run() treats as a message to ignore.
					result = response.result;
				} catch (Exception e) {
					LOG.error(e.getMessage(), e);
				}
				return result;
			}
		};
		executor.submit(task);
	}

	/**
	 * Called only from executor tasks, so its blocking server calls stay off the caller thread. If
	 * no setting is returned, PickService still starts. If the setting is disabled, local push is
	 * turned off and nothing starts. Otherwise push is turned on, the service starts and a setting
	 * is registered back with the id.
	 */
	private void requestPushSetting(String registrationId) {
		LOG.verbose("requestPushSetting() - registrationId: " + registrationId);
		PushSetting pushSetting = appServer.getPushSetting(registrationId);
		if (pushSetting == null) {
			// 푸시 설정을 가져오지 못해도 서비스는 시작한다.
			PickService.startPickService(context);
		} else {
			boolean isDisable = pushSetting.isDisable();
			if (isDisable) { // 푸시 OFF
				device.setPushEnable(false);
			} else { // 푸시 ON
				device.setPushEnable(true);

				PickService.startPickService(context);

				PushSettingItem registerPushSetting = null;
				boolean isNone = pushSetting.isNone();
				if (isNone) {
					registerPushSetting = new PushSettingItem(true);
				} else {
					registerPushSetting = pushSetting.pushSetting;
				}

				// The item is saved locally only after the server accepts it, so local categories
				// are not written from a setting the server refused.
				boolean result = appServer.register(registrationId, registerPushSetting);
				if (result) {
					device.setPushSettingItem(registerPushSetting);
				}
			}

		}
	}

    /**
	 * 사용자가 설정 화면에서 푸시 설정값을 변경했을때 호출된다. 
	 */
    public void updatePushStatus(final PushSettingItem pushSettingItem) {
    	LOG.verbose("updatePushStatus() - pushSettingItem: " + pushSettingItem);
    	// pushSettingItem must be non-null, since isEnable() is called on it directly.
    	final boolean enable = pushSettingItem.isEnable();
    	// 푸시 설정값이 변경되면, 현재 디바이스의 푸시 설정값을 변경한다. 
    	PickService.toggleAlarm(context, enable);
		
    	// The alarm is toggled at once on the caller thread, but the stored flag and categories
    	// are written later, after any task already queued.
    	Runnable task = new Runnable() {
			
			@Override
			public void run() {
				LOG.verbose("updatePushStatus().Runnable.run()");
				device.setPushEnable(enable);
				device.setPushSettingItem(pushSettingItem);
		    }
		};
		executor.submit(task);
    }

	@Deprecated
	public void error() {
	}
	
	@Deprecated
	public void unregistered() {
	}
}
