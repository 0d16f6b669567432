/*
 * Registers the notification channel that push messages are posted on, named after the app and
 * given default importance.
 */
package co.kr.tordeno.NoodleCube.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import co.kr.tordeno.NoodleCube.R;

/**
 * The app's push notifications.
 */
public class SnsEndpoint {
    public static final String CHANNEL_ID = "push";

    /**
     * Notification channels exist from API 26; creating an existing channel again changes
     * nothing.
     */
    public static void createPushChannel(Context context) {
        // Below API 26 nothing is created, because notifications there take no channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
