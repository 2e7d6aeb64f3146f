/*
 * Turns an alarm broadcast into a reminder notification that opens MainActivity when tapped. The
 * integer extra "notificationId" picks the message text and is also the id passed to notify, so a
 * later daily reminder replaces the earlier daily one instead of stacking, and likewise for
 * weekly. On Android 8 and later the notification channel is created just before posting.
 */
package com.alreren.spender.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.alreren.spender.R;
import com.alreren.spender.activity.main.MainActivity;

public class NotificationAlarmReceiver extends BroadcastReceiver {

    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing extra defaults to 1, the daily text. Any id other than 1 or 2 leaves the text
        // empty, but the notification is still posted.
        int notificationId = intent.getIntExtra("notificationId", 1);

        String notificationText = "";
        switch (notificationId) {
            case 1: {
                notificationText = context.getString(R.string.notification_during_day);
            } break;

            case 2: {
                notificationText = context.getString(R.string.notification_during_week);
            } break;
        }

        // Request code 0 with FLAG_UPDATE_CURRENT gives one shared PendingIntent for both reminder
        // kinds.
        pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // On Android 8 and later the notification shows only on a channel with id "Notifications",
        // created below before posting.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Notifications");
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        builder.setTicker(notificationText);
        builder.setAutoCancel(true);
        builder.setDefaults(8);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(notificationText);
        Notification notification = builder.build();
        // These flag, sound, vibration and LED fields act per notification only below Android 8;
        // from Android 8 on, the channel's own settings govern them.
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
        notification.ledARGB = 0xFFFFA500;
        notification.ledOnMS = 800;
        notification.ledOffMS = 1000;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not replace it, so calling this on every
        // alarm keeps the first channel's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("Notifications", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        notificationManager.notify(notificationId, notification);
    }
}
