/*
 * Turns push badge payloads into one status-bar notification, using either an account-specific
 * count message or an ad with an optional downloaded icon and big picture. pushNotification picks
 * the path; each path first runs a gate check that can suppress the notification and, in some
 * cases, update the badge or cancel the current notification instead. Every notification uses one
 * fixed ID, so each new one replaces the last. The updated time of the last handled badge payload
 * is kept in shared preferences and shared between the gate check and the normal path to drop
 * repeated payloads.
 */
package jp.quatenex.pick.android.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;

import jp.quatenex.android.common.login.model.PersistentMyAccountInfo;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.activity.NotificationPopupActivity;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity.TabType;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.LocaleHelper;
import jp.quatenex.pick.android.helper.activity.ActivityHelper;
import jp.quatenex.pick.android.helper.notice.BadgeUpdateHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.model.domain.push.PushBadgePayload;
import jp.quatenex.pick.android.sound.SoundProvider;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.PreferencesUtils;
import jp.quatenex.pick.android.util.StringUtils;

public class NotificationUtils {
    private static final LogObject LOG = new LogObject("c2dm");

    /**
     * Preference file and key for the updated time of the last badge payload handled;
     * getBadgeTimeStamp returns 0 when nothing is stored yet.
     */
    private static final String PICK_SERVICE_PREF_NAME = "PICK_SERVICE_PREF";
    private static final String LAST_BADGE_TIME = "LAST_BADGE_TIME_TYPE_LONG";

    /**
     * Single ID for every notification posted or cancelled here, so at most one of this class's
     * notifications is shown at a time.
     */
    private static final int NOTIFICATION_ID = 33;

    private final Context context;
    /**
     * When true, the normal path skips normalNotiUnableState entirely, so none of its checks or
     * side effects (badge update, cancel, timestamp store) run.
     */
    private final boolean debugMode;

    public NotificationUtils(Context context) {
        this(context, false);
    }

    public NotificationUtils(Context context, boolean debugMode) {
        this.context = context;
        this.debugMode = debugMode;
    }

    /**
     * Type 0 is the normal badge message and any other type is handled as an ad. The big-picture
     * ad path is chosen only when img is non-empty and the device is Jelly Bean or higher;
     * otherwise the large-icon ad path is used.
     */
    public void pushNotification(PushBadgePayload payload) {
        if (payload.type == 0) {
            pushNotificationNormal(payload);
        }
        else {
            if (true != StringUtils.isEmpty(payload.img) && DeviceUtils.isJellyBeanOrHigher()) {
                pushNotificationAdBig(payload);
            }
            else {
                pushNotificationAd(payload);
            }
        }
    }

    public void pushNotificationNormal(PushBadgePayload payload) {
        if (debugMode || !normalNotiUnableState(payload)) {
            String title = context.getResources().getString(R.string.app_name);
            StringBuilder sb = new StringBuilder();

            String phase = payload.phase;
            // phase is dereferenced directly, so it must be non-null. The check ignores case, so
            // "beta" yields the prefix "[beta]".
            if(phase.equalsIgnoreCase("ALPHA") || phase.equalsIgnoreCase("BETA")){
                sb.append("["+phase+"]");
            }
            // A failure looking up or formatting the user part is swallowed, so the count parts
            // are still appended.
            try {
                String msgUser = context.getResources().getString(R.string.noti_msg_user);
                if (!TextUtils.isEmpty(msgUser)) {
                    sb.append(" " + String.format(msgUser, payload.userNick));
                }
            } catch (Exception e) {
                // not print
            }
            if (payload.newsCount > 0) {
                sb.append(" " + String.format(context.getResources().getString(R.string.noti_msg_news), payload.newsCount));
            }
            // Exactly one DM uses the singular string and more than one uses the plural; zero adds
            // nothing. For example, newsCount 2 and dmCount 3 append the news text with 2, then
            // the plural DM text with 3.
            if (payload.dmCount == 1) {
                sb.append(" " + String.format(context.getResources().getString(R.string.noti_msg_dm), payload.dmCount));
            }
            else if (payload.dmCount > 1) {
                sb.append(" " + String.format(context.getResources().getString(R.string.noti_msg_dms), payload.dmCount));
            }

            // In the default locale a nickname postfix is appended after the counts.
            if (LocaleHelper.isDefaultLocale()) {
                String msgUserPostfixForEng = context.getResources().getString(R.string.noti_msg_user_postfix_eng_only);
                if (!TextUtils.isEmpty(msgUserPostfixForEng)) {
                    sb.append(" " + String.format(msgUserPostfixForEng, payload.userNick));
                }
            }

            // Any news count opens the news tab; otherwise the message tab opens.
            TabType tabType = payload.newsCount > 0 ? TabType.NEWS_NEWS : TabType.NEWS_MESSAGE;
            sendNotification(title, sb.toString(), null, null, buildIntent(tabType));
            // Storing the payload's time after posting lets a later payload with the same time be
            // rejected as a repeat.
            setBadgeTimeStamp(payload.getUpdatedTime());
        }
    }

    public void pushNotificationAd(final PushBadgePayload payload) {
        // Unlike the normal path, the ad gate has no debug bypass.
        if (true != adNotiUnableState(payload)) {

            if (!DeviceUtils.isHoneycombOrHigher()) { // 일반 Normal로 표시
                sendNotification(payload.title, payload.msg, null, null, ActivityHelper.buildLauncherIntent(context));
            }
            else {
                sendLargeIconNotification(payload, null);
            }
        }
    }

    /**
     * Sizes the icon request to the platform's large-icon dimensions, downloads it in the
     * background and posts from the callback, so the notification appears asynchronously. If the
     * download fails, a text-only notification is posted. bigViewImage is recycled after posting
     * in either branch, so callers must not reuse it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void sendLargeIconNotification(final PushBadgePayload payload, final Bitmap bigViewImage) {

        final int largeIconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        final int largeIconHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        final String largeIconUrl = ImageUrlBuilder.buildMig(payload.icon, 0,0,largeIconWidth, largeIconHeight, false,false);

        ImageFactory.backgourndDownloadSmall(0, largeIconUrl, new OnFactoryListener.SimpleOnImageLoadListener() {
            @Override
            public void onLoaded(boolean loaded, String url, ImageView iv, String path) {
                super.onLoaded(loaded, url, iv, path);
                if (true == loaded) {
                    try {
                        File file = new File(path);
                        // Decoding is bounded by the larger side, e.g. a 64 by 96 icon slot
                        // decodes with a limit of 96.
                        Bitmap iconBmp = ImageUtils.decodeFile(file, Math.max(largeIconWidth, largeIconHeight));
                        sendNotification(payload.title, payload.msg, iconBmp, bigViewImage, ActivityHelper.buildLauncherIntent(context));
                        // The notification has already been built and posted from this bitmap
                        // before it is recycled.
                        if (iconBmp != null) {
                            iconBmp.recycle();
                        }
                    }
                    catch (Exception e) {
                        // If decoding or posting throws, only the stack trace is printed and no
                        // notification is posted for this payload.
                        e.printStackTrace();
                    }
                }
                else {
                    sendNotification(payload.title, payload.msg, null, null, ActivityHelper.buildLauncherIntent(context));
                }
                if (bigViewImage != null) {
                    bigViewImage.recycle();
                }
            }
        });
    }

    public void pushNotificationAdBig(final PushBadgePayload payload) {
        if (true != adNotiUnableState(payload)) {

            if (!DeviceUtils.isHoneycombOrHigher()) { // 일반 Normal로 표시
                sendNotification(payload.title, payload.msg, null, null, ActivityHelper.buildLauncherIntent(context));
            }
            else if (!DeviceUtils.isJellyBeanOrHigher()) {
                pushNotificationAd(payload);
            }

            // The image is requested at up to 1280 by 1280 and later decoded with the same 1280
            // limit before being handed to the large-icon path as the big picture.
            final String bigImageUrl = ImageUrlBuilder.buildMig(payload.img, 0,0, 1280, 1280, false, false);
            ImageFactory.backgroundDownloadBig(0, bigImageUrl, new OnFactoryListener.SimpleOnImageLoadListener() {
                @Override
                public void onLoaded(boolean loaded, String url, ImageView iv, String path) {
                    super.onLoaded(loaded, url, iv, path);
                    if (true == loaded) {
                        Bitmap imageBmp = ImageUtils.decodeFile(new File(path), 1280);
                        sendLargeIconNotification(payload, imageBmp);
                    }
                    else {
                        // On a failed download this falls back to the icon-only ad path, which
                        // runs adNotiUnableState again before posting.
                        pushNotificationAd(payload);
                    }
                }
            });
        }
    }

    /**
     * Returns true to suppress. Checks run in order: stored account nickname missing, nickname
     * differing from the payload's, push disabled, same updated time as stored, popup activity in
     * the foreground, and both counts zero. The foreground case stores the time and updates the
     * badge count; the zero-count case cancels the shown notification and stores the time.
     */
    private boolean normalNotiUnableState(PushBadgePayload payload) {
        boolean unableState = false;
        // Account info is reloaded from persistent storage on each call.
        PersistentMyAccountInfo myAccountInfo = new PersistentMyAccountInfo(context);
        myAccountInfo.load();
        // 로그인한 계정과 정보 전달된 계정과 비교한다
        if (myAccountInfo.nickname == null) { // 계정정보가 없다면 로직 처리 중단
            LOG.debug("pushNotification myAccountInfo null");
            unableState = true;
        } else if (!myAccountInfo.nickname.equals(payload.userNick)) { // 계정정보가 다르다면 로직 처리 중단
            LOG.debug("pushNotification myAccountInfo fail payloadNick:" + payload.userNick + " myAccountNick: " + myAccountInfo.nickname);
            unableState = true;
        } else {
            Device device = new Device(context);
            boolean isPushOn = device.isPushEnable();
            if (!isPushOn) { // 푸시 설정값이 off 라면 로직 처리 중단
                LOG.debug("pushNotification no push setting ");
                unableState = true;
            } else {
                long badgeTime = getBadgeTimeStamp();
                // This is exact equality: with 1000 stored, a payload at 1000 is suppressed but
                // one at 900 passes.
                if (payload.getUpdatedTime() == badgeTime) { // 이미 저장한 데이터라면 로직 처리 중단
                    LOG.debug("pushNotification same timeStamp");
                    unableState = true;
                } else if (ActivityHelper.isForeground(context, NotificationPopupActivity.class.getName())) {
                    LOG.debug("pushNotification foreground State");
                    unableState = true;
                    //foreground 상태의 뱃지 payload 처리
                    setBadgeTimeStamp(payload.getUpdatedTime());
                    BadgeUpdateHelper.updateBadgeCount(context, payload);
                } else if (payload.newsCount == 0 && payload.dmCount == 0) {  // count 0
                    LOG.debug("pushNotification count 0. cancelNotification");
                    unableState = true;
                    cancelNotification();
                    setBadgeTimeStamp(payload.getUpdatedTime());
                }
            }
        }
        return unableState;
    }

    /**
     * The ad gate checks only the push setting and the foreground popup; there is no account,
     * repeat or zero-count check.
     */
    private boolean adNotiUnableState(PushBadgePayload payload) {
        boolean unableState = false;
        Device device = new Device(context);
        boolean isPushOn = device.isPushEnable();
        if (!isPushOn) { // 푸시 설정값이 off 라면 로직 처리 중단
            LOG.debug("pushNotification no push setting ");
            unableState = true;
        } else if (ActivityHelper.isForeground(context, NotificationPopupActivity.class.getName())) {
            LOG.debug("pushNotification foreground State");
            unableState = true;
            //foreground 상태의 payload 처리
            setBadgeTimeStamp(payload.getUpdatedTime());
            BadgeUpdateHelper.updateBadgeCount(context, payload);
        }
        return unableState;
    }

    private Intent buildIntent(TabType tabType) {
        Intent intent = new Intent(context, MainFrameFragmentActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a main activity already on the stack, delivering this
        // intent to it instead of starting a new instance; the tabIdx extra selects the tab.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("tabIdx", tabType.tabIdx);
        return intent;
    }

    private void sendNotification(String title, String message, Bitmap largeIcon, Bitmap bigPicture, Intent notiIntent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = null;

        int smallIcon = R.drawable.status_icon;
        long when = System.currentTimeMillis();

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification here shares one
        // PendingIntent, whose extras are replaced by the latest intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Below Honeycomb the legacy constructor is used, so largeIcon and bigPicture are ignored.
        if (!DeviceUtils.isHoneycombOrHigher()) {
            // Notification 객체 생성
            notification = new Notification(smallIcon, message, when);
            notification.setLatestEventInfo(context, title, message, pendingIntent);
            notification.tickerText = message;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        else {
            Notification.Builder builder = new Notification.Builder(context);
            builder.setWhen(when).setContentTitle(title).setContentText(message).setContentIntent(pendingIntent)
            .setTicker(message).setSmallIcon(smallIcon).setAutoCancel(true);
            if (largeIcon == null) {
                // With no icon given, the app icon is used; the cast requires that drawable to be
                // a BitmapDrawable.
                builder.setLargeIcon(((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon)).getBitmap());
            }
            else {
                builder.setLargeIcon(largeIcon);
            }

            // The expanded style is applied only when a big picture is supplied, showing the title
            // and using the message as summary.
            if (bigPicture != null) {
                Notification.BigPictureStyle bigPic = new Notification.BigPictureStyle();
                bigPic.setBigContentTitle(title);
                bigPic.setSummaryText(message);
                bigPic.bigPicture(bigPicture);
                builder.setStyle(bigPic);
            }
            notification = builder.build();
        }

        // 사용자 설정에 따른 알림음 설정
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        boolean sound = SoundProvider.getInstance(context.getApplicationContext()).isSoundEnable(SoundProvider.TYPE.TYPE_PUSH_NOTIFICATION);
        Device device = new Device(context);
        boolean vibrate = device.isEnableVibrate();

        LOG.debug("sendNotification() - ringerMode: " + ringerMode + ", sound: " + sound + ", vibrate: " + vibrate);
        // In normal mode, sound and vibration each follow their own setting. In vibrate mode,
        // vibration is added if either setting is on. In silent or any other mode, no default
        // sound or vibration is added.
        switch (ringerMode) {
        case AudioManager.RINGER_MODE_NORMAL: // 벨
            if (sound)  {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
            if (vibrate) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            break;
        case AudioManager.RINGER_MODE_VIBRATE: // 진동
            if (sound || vibrate) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            break;
        default:
            break;
        }

        // Cancelling before notifying on the same ID removes the previous notification before the
        // new one is posted.
        cancelNotification();
        nm.notify(NOTIFICATION_ID, notification);
    }

    public void cancelNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }

    public long getBadgeTimeStamp() {
        return context.getSharedPreferences(PICK_SERVICE_PREF_NAME, PreferencesUtils.getMode()).getLong(LAST_BADGE_TIME, 0);
    }

    public void setBadgeTimeStamp(long updateTime) {
        SharedPreferences.Editor prefsEditor = context.getSharedPreferences(PICK_SERVICE_PREF_NAME, PreferencesUtils.getMode()).edit();
        prefsEditor.putLong(LAST_BADGE_TIME, updateTime);
        // commit writes synchronously, so the next getBadgeTimeStamp call sees the new time.
        prefsEditor.commit();
    }

}
