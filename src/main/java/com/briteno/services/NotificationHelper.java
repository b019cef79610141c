/*
 * Builds and posts a high-importance notification that opens SplashActivity with a
 * from=notification extra when tapped. On Android O and later it first creates the channel the
 * notification must belong to, then posts under id 0 so a newer notification replaces the previous
 * one.
 */
package com.briteno.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.briteno.R;
import com.briteno.ui.activity.SplashActivity;

public class NotificationHelper {

    /**
     * Channel id shared by the builder and the channel; both must match for the notification to
     * show on O and later.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Context mContext;

    public NotificationHelper(Context context) {
        mContext = context;
    }

    public void createNotification(String title, String message) {
        Intent resultIntent = new Intent(mContext, SplashActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        resultIntent.putExtra("from", "notification");
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras on each call.
        PendingIntent pending = PendingIntent.getActivity(mContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder = new NotificationCompat.Builder(mContext);
        int icon = R.drawable.app_logo;
        mBuilder.setSmallIcon(icon);
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(false)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI) // default sound
                .setContentIntent(pending); // when user click on notification
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Pattern alternates off and on durations in milliseconds, starting with a 100 ms
            // wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            // Re-creating an existing channel does not change its importance, lights or vibration,
            // so edits to these settings only apply under a new channel id.
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
        mNotificationManager.notify(0, mBuilder.build());
    }
}
