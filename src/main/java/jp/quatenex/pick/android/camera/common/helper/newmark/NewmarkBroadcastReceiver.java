/*
 * Carries two View visibility values, one for the stamp shop new mark and one for the all-stamp
 * new mark, through a broadcast. sendBroadcast packs them as int extras on an intent with the
 * package-based action, and onReceive reads them back and forwards both to the listener given at
 * construction.
 */
package jp.quatenex.pick.android.camera.common.helper.newmark;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import jp.quatenex.pick.android.camera.common.receiver.ConfigurableReceiverHelper;

/**
 * StampShop, AllStampManange newmark broadcast receiver 
 */
public class NewmarkBroadcastReceiver extends BroadcastReceiver {
    
    /**
     * A receiver only gets these messages if it is registered for this action string.
     */
    public final static String BROADCAST_MSG_FOR_NEWMARK = ConfigurableReceiverHelper.getPackageBaseName() + ".newmark";
    
    private final static String PARAM_STAMPSHOP_NEWMARK_VISIBILITY = "paramStampShopNewmarkVisibility";
    private final static String PARAM_ALLSTAMP_NEWMARK_VISIBILITY = "paramAllStampNewmarkVisibility";
    
    public interface NewmarkBroadcastListener {
        void onNewmarkUpdated(int stampShopNewmarkVisibility, int allStampNewmarkVisibility);
    }
    
    private NewmarkBroadcastListener listener;
    
    public NewmarkBroadcastReceiver(NewmarkBroadcastListener listener) {
        this.listener = listener;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // An absent extra reads as View.GONE, so an intent without these keys reports both marks
        // as GONE.
        int stampShopNewmarkVisibility = intent.getIntExtra(PARAM_STAMPSHOP_NEWMARK_VISIBILITY, View.GONE);
        int allStampNewmarkVisibility =  intent.getIntExtra(PARAM_ALLSTAMP_NEWMARK_VISIBILITY, View.GONE);
        listener.onNewmarkUpdated(stampShopNewmarkVisibility, allStampNewmarkVisibility);
    }
   

    public static void sendBroadcast(Context context, int stampShopNewmarkVisibility, int allStampNewmarkVisibility) {
        Intent intent = new Intent(BROADCAST_MSG_FOR_NEWMARK);
        intent.putExtra(PARAM_STAMPSHOP_NEWMARK_VISIBILITY, stampShopNewmarkVisibility);
        intent.putExtra(PARAM_ALLSTAMP_NEWMARK_VISIBILITY, allStampNewmarkVisibility);
        
        context.sendBroadcast(intent);
    } 
}
