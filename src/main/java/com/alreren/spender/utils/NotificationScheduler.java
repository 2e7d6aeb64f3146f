/*
 * Sets a single wake-up alarm that delivers a broadcast to NotificationAlarmReceiver at 21:00, one
 * day or one week from now. The alarm id picks both the delay and the intent action, and it is
 * passed as the "notificationId" extra that the receiver reads to choose its text.
 * cancelNotification rebuilds the same intent to remove the alarm.
 */
package com.alreren.spender.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alreren.spender.receiver.NotificationAlarmReceiver;

import java.util.Calendar;

public class NotificationScheduler {

    public static void scheduleNotification(Context context, int alarmId) {
        Intent notificationIntent = new Intent(context, NotificationAlarmReceiver.class);

        Calendar alarmDate = (Calendar)Calendar.getInstance().clone();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // An id other than 1 or 2 adds no days and sets no action, so the alarm targets 21:00
        // today.
        switch (alarmId) {
            case 1: {
                alarmDate.add(Calendar.DATE, 1);
                notificationIntent.setAction("alarm_day");
            } break;// "every day" alarm

            case 2: {
                alarmDate.add(Calendar.DATE, 7);
                notificationIntent.setAction("alarm_week");
            } break;// "every week" alarm
        }

        notificationIntent.putExtra("notificationId", alarmId);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // PendingIntents match by action and component, not by extras, so cancelling first drops
        // any earlier alarm of the same kind. Daily and weekly alarms differ by action and do not
        // cancel each other.
        alarmManager.cancel(broadcast);
        // The delay is added before the time is fixed, so the alarm lands at 21:00 of the target
        // day whatever the current hour.
        alarmDate.set(Calendar.HOUR_OF_DAY, 21);
        alarmDate.set(Calendar.MINUTE, 0);
        alarmDate.set(Calendar.SECOND, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), broadcast);
    }

    /**
     * Cancels the alarm scheduleNotification set for this alarmId (same receiver, action and
     * request code, so the same PendingIntent).
     */
    public static void cancelNotification(Context context, int alarmId) {
        Intent notificationIntent = new Intent(context, NotificationAlarmReceiver.class);
        // No extra is set here, since extras play no part in PendingIntent matching.
        if (alarmId == 1) notificationIntent.setAction("alarm_day");
        else if (alarmId == 2) notificationIntent.setAction("alarm_week");
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(broadcast);
    }
}
