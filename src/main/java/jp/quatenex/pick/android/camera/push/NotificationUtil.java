/*
 * Builds and posts one status-bar notification from push-message fields. generateNotification
 * downloads a large icon and, on API 16 and up, a big picture from the camera server's push path,
 * scales both to fit, and falls back to the app icon or a text-only layout when a download fails.
 * Downloads block the calling thread and retry with long sleeps, so callers must run it off the
 * main thread. Every notification shares one id, so each new one replaces the last. Tapping it
 * starts StartActivityDispatchService with a flag saying whether to open the stamp shop.
 */
package jp.quatenex.pick.android.camera.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;

import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.camera.R;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class NotificationUtil {

    private static final LogObject LOG = PushUtilities.LOG;

    /**
     * Path segment placed between the server base address and the file name taken from the
     * message.
     */
    private static final String PUSH_STAMP_SUB_URL = "push/";
    /**
     * Shorter screen edge, in pixels, above which the 640 picture is chosen; the test is strict,
     * so a 720-pixel edge gets the 640 file and a 640-pixel edge gets the 320 file.
     */
    private static final int HIGH_RESOLUSION_PIVOT = 640;
    /**
     * Fixed id: notify replaces the previous push notification instead of stacking a new one.
     */
    private static final int NOTIFICATION_ID_STAMP = 0;

    /**
     * Message values handed to generateNotification; the URL fields are file names relative to the
     * push path, and null skips that download; an empty title is overwritten with the app name.
     */
    public static class NotiParams {
        public String statusIconUrl;
        public String title;
        public String message;
        public String bigPicture640Url;
        public String bigPicture320Url;
        public boolean runStampShopActivity;
    }

    /**
     * Debug builds only: posts a sample notification on a new single-thread executor because
     * generateNotification does network I/O and may sleep; release builds do nothing.
     */
    public static void testGenerateNotificationAsync(final Context context) {
        NotiParams params = new NotiParams();
        params.title = "title";
        params.message = "message";
        params.statusIconUrl = "iconFileKo1378295125577.png";
        params.bigPicture640Url = "bigIconFileKo1378295125577.png_640.jpg";
        params.bigPicture320Url = "bigIconFileKo1378295125577.png_320.jpg";
        params.runStampShopActivity = true;

        // Final copy so the anonymous Runnable can capture it.
        final NotiParams FinalParams = params;

        if (AppConfig.isDebug()) {
            Executors.newSingleThreadScheduledExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    NotificationUtil.generateNotification(context, FinalParams);
                }
            });

        }
    }

    /**
     * Blocking: with up to two URLs fetched, each allowed three attempts and two 30-second sleeps,
     * a call can sleep about two minutes before notify is reached.
     */
    public static void generateNotification(Context context, NotiParams params) {
        Intent notificationIntent = new Intent(context, StartActivityDispatchService.class);
        notificationIntent.putExtra("startStampShopFlag", params.runStampShopActivity);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the stamp-shop flag always matches the latest notification.
        PendingIntent contentIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap bigIcon = null;

        if (params.statusIconUrl != null) {
            bigIcon = downloadBitmapAndRetry(CameraServerHelper.getServer() + PUSH_STAMP_SUB_URL + params.statusIconUrl);
        }

        // Scaled before the fallback, so only a downloaded icon is resized and the resource icon
        // is used as decoded.
        bigIcon = resizeBigIconBitmapIfNecessary(context, bigIcon);

        if (bigIcon == null) {
            bigIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
        }

        // Writes into the caller's params object.
        if (TextUtils.isEmpty(params.title)) {
            params.title = context.getString(R.string.app_name);
        }

        Notification notification = null;
        // BigPictureStyle and BigTextStyle are available from API 16.
        if (Build.VERSION.SDK_INT >= 16) {
            Bitmap bigPicture = null;
            // Variant chosen by the shorter screen edge, so rotation does not change which file is
            // fetched.
            if (getScreenDisplayWidth(context) > HIGH_RESOLUSION_PIVOT) {
                if (params.bigPicture640Url != null) {
                    bigPicture = downloadBitmapAndRetry(CameraServerHelper.getServer() + PUSH_STAMP_SUB_URL + params.bigPicture640Url);
                }
            } else {
                if (params.bigPicture320Url != null) {
                    bigPicture = downloadBitmapAndRetry(CameraServerHelper.getServer() + PUSH_STAMP_SUB_URL + params.bigPicture320Url);
                }
            }
            // Fitted to the shorter screen edge; a failed download leaves null and the text layout
            // is used instead.
            bigPicture = resizeBigPictureBitmapIfNecessary(context, bigPicture);
            if (bigPicture == null) {
                notification = makeBigTextNotification(context, contentIntent, params.title, params.message, R.drawable.status_bar_icon, bigIcon);
            } else {
                notification = makeBigPictureNotification(context, contentIntent, params.title, params.message, R.drawable.status_bar_icon, bigIcon, bigPicture);
            }
        } else {
            notification = makeBigTextNotification(context, contentIntent, params.title, params.message, R.drawable.status_bar_icon, bigIcon);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID_STAMP, notification);
    }

    /**
     * Ticker is the title alone when message is empty, otherwise title, a space and message; the
     * expanded view shows the picture with message as its summary line.
     */
    private static Notification makeBigPictureNotification(Context context, PendingIntent intent, String title, String message, int smallIcon,
            Bitmap bigIcon, Bitmap bigPicture) {
        String tickerText;
        if (TextUtils.isEmpty(message)) {
            tickerText = title;
        } else {
            tickerText = title + " " + message;
        }

        Notification.BigPictureStyle style = new Notification.BigPictureStyle();
        style.bigPicture(bigPicture);
        style.setSummaryText(message);
        style.setBigContentTitle(title);

        Notification.Builder builder = new Notification.Builder(context).setAutoCancel(true)
                .setContentIntent(intent)
                .setContentTitle(title)
                .setContentText(message)
                .setTicker(tickerText)
                .setSmallIcon(smallIcon)
                .setLargeIcon(bigIcon)
                .setStyle(style);

        return builder.build();
    }

    /**
     * Same ticker rule; from API 16 the expanded view shows the whole message, while older devices
     * get a plain layout through NotificationCompat with no expanded style.
     */
    private static Notification makeBigTextNotification(Context context, PendingIntent intent, String title, String message, int smallIcon,
            Bitmap bigIcon) {
        String tickerText;
        if (TextUtils.isEmpty(message)) {
            tickerText = title;
        } else {
            tickerText = title + " " + message;
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= 16) {
            Notification.BigTextStyle style = new Notification.BigTextStyle();
            style.bigText(message);
            notification = new Notification.Builder(context).setAutoCancel(true)
                    .setContentIntent(intent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(tickerText)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(bigIcon)
                    .setStyle(style)
                    .build();
        } else {
            // Notification.Builder itself exists only from API 11, so older devices use the compat
            // builder.
            notification = new NotificationCompat.Builder(context).setAutoCancel(true)
                    .setContentIntent(intent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setTicker(tickerText)
                    .setSmallIcon(smallIcon)
                    .setLargeIcon(bigIcon)
                    .getNotification();
        }

        // Before Honeycomb the bitmap is written straight into the content view's
        // android.R.id.icon slot.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            notification.contentView.setImageViewBitmap(android.R.id.icon, bigIcon);
        }

        return notification;
    }

    /**
     * Limit is the smaller of the platform large-icon width and height on Honeycomb and up,
     * otherwise the app's own icon dimension; null passes through unchanged.
     */
    private static Bitmap resizeBigIconBitmapIfNecessary(Context context, Bitmap in) {
        Bitmap out = in;

        if (in != null) {
            int maxSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int maxWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                int maxHeight = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
                maxSize = Math.min(maxWidth, maxHeight);
            } else {
                maxSize = context.getResources().getDimensionPixelSize(R.dimen.notification_icon_size);
            }

            out = ImageUtils.scaleGracefully(in, maxSize, true);
        }
        return out;
    }

    /**
     * Limit is the screen's shorter edge; null passes through unchanged.
     */
    private static Bitmap resizeBigPictureBitmapIfNecessary(Context context, Bitmap in) {
        Bitmap out = in;

        if (in != null) {
            int maxSize = getScreenDisplayWidth(context);
            out = ImageUtils.scaleGracefully(in, maxSize, true);
        }

        return out;
    }

    /**
     * Returns the shorter edge so the result is the same in both orientations, e.g. 1280x720 in
     * landscape gives 720.
     */
    private static int getScreenDisplayWidth(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return Math.min(size.x, size.y);
    }

    /**
     * Up to three attempts, sleeping 30 seconds after the first and second failures but not the
     * third, so at most 60 seconds of sleep; returns null if every attempt fails.
     */
    private static Bitmap downloadBitmapAndRetry(String url) {
        Bitmap bitmap = null;
        for (int i = 0; i < 3; ++i) {
            bitmap = downloadBitmap(url);
            if (bitmap != null) {
                break;
            } else {
                if (i < 2) {
                    LOG.debug("downloadBitmap retry " + i);
                    SystemClock.sleep(30000);
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns null on a malformed URL, a non-200 status, undecodable data, out-of-memory or any
     * other exception; the finally block hands the response to PushUtilities.cleanUpHttpResponse
     * and closes the client on every path, including the early non-200 return.
     */
    private static Bitmap downloadBitmap(String url) {
        if (AppConfig.isDebug()) {
            LOG.debug("downloadBitmap from " + url);
        }
        HttpGet getRequest;
        try {
            // HttpGet throws IllegalArgumentException when the string is not a valid URI.
            getRequest = new HttpGet(url);
        } catch (IllegalArgumentException e) {
            LOG.warn("IllegalArgumentException from " + url, e);
            return null;
        }
        Bitmap bitmap = null;
        AndroidHttpClient client = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);
        HttpResponse response = null;

        try {
            response = client.execute(getRequest);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                LOG.warn("Error " + statusCode + " while retrieving bitmap from " + url + ", status=" + statusCode);
                return null;
            }
            bitmap = buildBitmap(response);
        } catch (OutOfMemoryError ome) {
            LOG.warn("Got oom exception in downloadBitmap", ome);
        } catch (Exception e) {
            LOG.warn("Error while retrieving bitmap from " + url, e);
            // Aborting releases the connection held by a request that failed partway.
            getRequest.abort();
        } finally {
            PushUtilities.cleanUpHttpResponse(response);
            client.close();
        }
        if (AppConfig.isDebug()) {
            LOG.debug("downloadBitmap result=" + bitmap);
        }
        return bitmap;
    }

    /**
     * Buffers the whole entity before decoding, so BitmapFactory reads a complete in-memory copy
     * instead of the network stream; returns null when there is no entity or the bytes are not an
     * image.
     */
    private static Bitmap buildBitmap(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        Bitmap bitmap = null;

        if (entity != null) {
            BufferedHttpEntity bufferedHttpEntity = new BufferedHttpEntity(entity);
            InputStream is = null;
            try {
                is = bufferedHttpEntity.getContent();
                bitmap = BitmapFactory.decodeStream(is, null, null);
            } finally {
                if (is != null) {
                    is.close();
                }
                // Runs after the stream is closed, even if decoding threw.
                bufferedHttpEntity.consumeContent();
            }
        }
        return bitmap;
    }
}
