/*
 * Turns push message data into notifications that open MainActivity with the payload as extras. It
 * also keeps the push token's server registration in step with the notification settings.
 * registerToken saves a changed token and then calls syncNotificationState, which registers or
 * unregisters the saved token on a background thread.
 */
package cz.dornetix.reflex;

import app.cnc.BackgroundTask;
import app.cnc.ImageCache;
import app.cnc.ScreenUtils;

import data.AppSettings;
import app.download.AccessUtils;
import app.download.Analytics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class FCM extends FirebaseMessagingService {
    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String action;
        String title;
        String message;
        String articleIdValue;
        String imageUrl;
        String iconUrl;
        String articleTitle;
        String articleImageValue;
        int articleId = 0;
        // Any exception in building or posting is swallowed, and the message is then dropped
        // without a notification.
        try {
            Map data = remoteMessage.getData();
            // Without a payload or an "act" key nothing is shown.
            if (data.isEmpty() || (action = (String) remoteMessage.getData().get("act")) == null) {
                return;
            }
            // 65535 marks no match. The hash switch plus equals maps "1", "2", "3" and "5" to 0–3;
            // "4", for example, hashes to 52, keeps 65535 and returns below.
            char actionIndex = 65535;
            switch (action.hashCode()) {
                case 49:
                    if (action.equals("1")) {
                        actionIndex = 0;
                        break;
                    }
                    break;
                case 50:
                    if (action.equals("2")) {
                        actionIndex = 1;
                        break;
                    }
                    break;
                case 51:
                    if (action.equals("3")) {
                        actionIndex = 2;
                        break;
                    }
                    break;
                case 53:
                    if (action.equals("5")) {
                        actionIndex = 3;
                        break;
                    }
                    break;
            }
            // Only these four actions produce a notification. The index isn't used after this
            // check.
            if (actionIndex != 0 && actionIndex != 1 && actionIndex != 2 && actionIndex != 3) {
                return;
            }

            title = (String) data.get("ttl");
            if (title == null) {
                title = getString(R.string.app_name);
            }
            message = (String) data.get("msg");
            articleIdValue = (String) data.get("aid");
            if (articleIdValue != null) {
                try {
                    // Integer.decode also accepts hex and octal forms, so "0x10" and "020" both
                    // give 16.
                    articleId = Integer.decode(articleIdValue);
                } catch (NumberFormatException e) {
                    // an invalid id leaves articleId at 0
                }
            }
            String url = (String) data.get("url");
            imageUrl = (String) data.get("img");
            iconUrl = (String) data.get("ico");
            articleTitle = (String) data.get("at");
            articleImageValue = (String) data.get("ai");
            // without an "ai" value the image URL is passed on as "ai"
            String articleImage;
            if (!TextUtils.isEmpty(articleImageValue)) {
                articleImage = articleImageValue;
            } else {
                articleImage = imageUrl;
            }
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                Bitmap icon = null;
                // Without an icon URL, or when no bitmap comes back, setLargeIcon gets null and no
                // large icon is shown.
                if (!TextUtils.isEmpty(iconUrl)) {
                    icon = ImageCache.getBitmap(iconUrl);
                }
                String channelName = getString(R.string.app_channel_name);
                // Channel creation is repeated on every message. Re-creating an existing channel
                // keeps the user's settings.
                NotificationChannel notificationChannel = new NotificationChannel("default", channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setShowBadge(true);
                notificationManager.createNotificationChannel(notificationChannel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
                builder.setContentTitle(title);
                builder.setTicker(title);
                builder.setContentText(message);
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(icon);
                builder.setAutoCancel(true);
                builder.setDefaults(NotificationCompat.DEFAULT_ALL);
                Bitmap bitmap = null;
                if (!TextUtils.isEmpty(imageUrl)) {
                    bitmap = ImageCache.getBitmap(imageUrl);
                }
                // A loaded image gives a big-picture layout with the message as its summary.
                // Otherwise the message is shown as expanded text.
                if (bitmap != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    bigPictureStyle.bigPicture(bitmap);
                    bigPictureStyle.setSummaryText(message);
                    builder.setStyle(bigPictureStyle);
                } else {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(message);
                    builder.setStyle(bigTextStyle);
                }
                builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
                // The extras reuse the payload keys. "aid" is an int, 0 when missing or invalid,
                // and "ai" is the resolved image.
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("act", action);
                intent.putExtra("msg", message);
                intent.putExtra("ttl", title);
                intent.putExtra("aid", articleId);
                intent.putExtra("url", url);
                intent.putExtra("at", articleTitle);
                intent.putExtra("ai", articleImage);
                // If MainActivity is already on top, that instance receives the intent; any
                // activities above it are cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Random request codes and notification ids stop each notification from replacing
                // an earlier one or its pending extras, unless two random values happen to match.
                builder.setContentIntent(ScreenUtils.getActivityPendingIntent(this, new Random().nextInt(), intent, 0));
                notificationManager.notify(new Random().nextInt(), builder.build());
            }
        } catch (Exception e) {
        }
    }

    @Override // com.google.firebase.messaging.FirebaseMessagingService
    public void onNewToken(String str) {
    }

    /**
     * When the token changes, the old token is unregistered and the registered flag cleared before
     * the new one is saved, so the next sync registers the new token. The listener runs on a
     * background thread because the unregister call blocks.
     */
    public static void registerToken(Context context) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(BackgroundTask.EXECUTOR, task -> {
                    // A failed token fetch saves nothing and skips the sync.
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        String savedPushToken = AppSettings.getPushToken();
                        // An empty token keeps the saved one, but the sync still runs.
                        if (!TextUtils.isEmpty(token)) {
                            if (!TextUtils.isEmpty(savedPushToken) && !savedPushToken.equals(token)) {
                                AccessUtils.unregisterToken(savedPushToken, context);
                                AppSettings.setTokenRegistered(false);
                            }
                            AppSettings.savePushToken(token);
                        }
                        syncNotificationState(context);
                    }
                });
    }

    public static void syncNotificationState(Context context) {
        String currentToken = AppSettings.getPushToken();
        // With no saved token there is nothing to register, so no thread starts.
        if (!TextUtils.isEmpty(currentToken)) {
            new Thread(() -> {
                        boolean appEnabled = AppSettings.isAppNotificationEnabled();
                        boolean systemEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
                        // Notifications count as enabled only when both the app setting and the
                        // system permission allow them.
                        boolean enabled = appEnabled && systemEnabled;
                        boolean registered = AppSettings.isRegisteredOnServer();
                        Analytics.setUserProperty("notification_sys_enabled", Boolean.toString(systemEnabled));
                        Analytics.setUserProperty("notification_app_enabled", Boolean.toString(appEnabled));
                        // Calls are made only on a mismatch. For example, app on, system off and
                        // registered leads to unregister; matching states do nothing.
                        if (enabled && !registered) {
                            AccessUtils.registerToken(currentToken, context);
                        }
                        if (!enabled && registered) {
                            AccessUtils.unregisterToken(AppSettings.getPushToken(), context);
                        }
                    }).start();
        }
    }
}
