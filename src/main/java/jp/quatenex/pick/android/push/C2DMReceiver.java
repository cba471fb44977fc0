/*
 * Receives the push service's broadcasts and routes them into C2DMFacade. A registration broadcast
 * is checked for an error, then an unregistration, then a new id, and only the first match is
 * handled. A message broadcast passes its "content" extra to onNotifyMessage. A new facade is
 * built for each broadcast, and its work is queued on the facade's shared executor.
 */
package jp.quatenex.pick.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * C2DM 메시지를 받아서 푸시 알람을 처리한다.
 */
public class C2DMReceiver extends BroadcastReceiver {

    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    
    private static final LogObject LOG = new LogObject("c2dm");

    private static final String C2DM_MESSAGE_EXTRA = "content";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(REGISTRATION)) {
        	handleRegistration(context, intent);
        } else if (intent.getAction().equals(MESSAGE)) {
            handleMessage(context, intent);
        }
         
    }
    
    private void handleRegistration(Context context, Intent intent) {
        String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		// An error extra wins even when an id is also present. The error and unregistered branches
		// only log, because the facade methods they call have empty bodies.
		C2DMFacade c2dmFacade = new C2DMFacade(context);

		// 에러 발생시
		if(intent.getStringExtra("error") != null){
			LOG.info("C2DM Registration error : " + intent.getStringExtra("error"));
			c2dmFacade.error();
			// 등록 해제시
		}else if(intent.getStringExtra("unregistered") != null) {
			LOG.info("C2DM Registration unregistered : " + intent.getStringExtra("unregistered"));
			c2dmFacade.unregistered();
		}
		// 등록 id 반환 시
		else if (registrationId != null) {
			LOG.info("C2DM Registration id:" + registrationId);
			c2dmFacade.onRegistered(registrationId);
        }
	}

	private void handleMessage(Context context, Intent intent) {

		final String content = intent.getExtras().getString(C2DM_MESSAGE_EXTRA);

		// The raw content is shown as a toast only when both the app config and the installed
		// build are in debug.
		if(true == AppConfig.isDebug() && true == DeviceUtils.isDebuggable()) {
			ToastUx.show(content, Toast.LENGTH_LONG);
		}
		
		if (!StringUtils.isEmpty(content)) {
			LOG.debug(String.format("C2DM content : %s", content));
		} else {
			LOG.debug("C2DM content empty");
		}
		
		// Empty content is still passed on, and onNotifyMessage discards it before queueing.
		C2DMFacade c2dmFacade = new C2DMFacade(context);
		c2dmFacade.onNotifyMessage(content);
    }

}
