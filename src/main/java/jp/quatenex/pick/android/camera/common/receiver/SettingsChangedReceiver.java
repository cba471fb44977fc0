/*
 * Tells the app's other processes that a group of settings changed, so that each reloads it.
 * sendBroadcast sends one intent for each action name built from the current package base name,
 * carrying the SettingsType ordinal as an int extra. In each receiving process, onReceive maps
 * that ordinal back to a type and calls its refresh, which reloads the matching preference
 * singleton. Only the ordinal travels, so sender and receiver must share the same constant order
 * in SettingsType.
 */
package jp.quatenex.pick.android.camera.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.DecoPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;

public class SettingsChangedReceiver extends BroadcastReceiver {

    public static final LogObject LOG = new LogObject("SettingsChangedReceiver");

    final static String BROADCAST_MSG_FOR_CAMERA_PROCESS = ".settings.camera";

    final static String ROADCAST_MSG_FOR_DECO_PROCESS = ".settings.deco";
    final static String BROADCAST_MSG_FOR_DECO_SUB_PROCESS = ".settings.deco.sub";

    /**
     * Extra key under which the SettingsType ordinal travels; sendBroadcast and onReceive must use
     * this same string.
     */
    final static String SETTINGS_TYPE = "SetttingsType";

    public static enum SettingsType {

        DECO_PREFERENCE() {
            @Override
            void refresh() {
                DecoPreferenceAsyncImpl.instance().refresh();
            }
        },
        CAMERA_PREFERENCE() {
            @Override
            void refresh() {
                CameraPreferenceAsyncImpl.instance().refresh();
            }
        },
        SAVE_PREFERENCE() {
            @Override
            void refresh() {
                SavePreferenceAsyncImpl.instance().refresh();
            }
        },
        BASIC_PREFERENCE() {
            @Override
            void refresh() {
                BasicPreferenceAsyncImpl.instance().refresh();
            }
        },
        ;

        /**
         * Searches values() one by one; an ordinal outside 0 to 3, such as 7, falls back to
         * DECO_PREFERENCE instead of throwing.
         */
        public static SettingsType getSettingsTypeFromOrdinal(int ordinal) {
            for (SettingsType type : values()) {
                if (type.ordinal() == ordinal) {
                    return type;
                }
            }
            return DECO_PREFERENCE;
        }

        /**
         * Each constant reloads its own preference singleton, so adding a type means adding a
         * constant with its own refresh.
         */
        abstract void refresh();
    }

    /**
     * Built from the base name when a change is sent, so they follow the base name the application
     * sets at its start, whenever this class was first loaded.
     */
    static List<String> intentNames() {
        String baseName = ConfigurableReceiverHelper.getPackageBaseName();
        return Arrays.asList(baseName + BROADCAST_MSG_FOR_CAMERA_PROCESS, baseName + ROADCAST_MSG_FOR_DECO_PROCESS,
                baseName + BROADCAST_MSG_FOR_DECO_SUB_PROCESS);
    }

    public static void sendBroadcast(Context context, SettingsType type) {
        // Nothing is sent while the base name equals LINE_CAMERA_PACKAGE_BASE_NAME. With any other
        // base, say "x", three intents go out: "x.settings.camera", "x.settings.deco" and
        // "x.settings.deco.sub".
        if (!ConfigurableReceiverHelper.isLineCameraPackageBaseName()) {
            for (String intentName : intentNames()) {
                Intent i = new Intent(intentName);
                i.putExtra(SETTINGS_TYPE, type.ordinal());
                context.sendBroadcast(i);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra reads as 0, which maps to DECO_PREFERENCE, so an intent without the
        // extra refreshes the deco settings.
        SettingsType type = SettingsType.getSettingsTypeFromOrdinal(intent.getIntExtra(SETTINGS_TYPE, 0));

        if (AppConfig.isDebug()) 
            LOG.info("=== SettingsChangedReceiver type : " + type);

        type.refresh();
    }

}
