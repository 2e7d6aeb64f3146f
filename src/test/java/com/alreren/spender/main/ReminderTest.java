/*
 * Tests reminders scheduled through AlarmManager as the main screen's lifecycle changes. Stopping
 * MainActivity schedules two RTC_WAKEUP alarms at 21:00: id 1 for the next day and the other for a
 * week ahead. Starting it again removes both. Firing the alarms runs NotificationAlarmReceiver,
 * which posts notifications 1 and 2 on the "Notifications" channel, and their content intent opens
 * MainActivity.
 */
package com.alreren.spender.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alreren.spender.JobsApp;
import com.alreren.spender.R;
import com.alreren.spender.activity.main.MainActivity;
import com.alreren.spender.receiver.NotificationAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

/** Reminders: set when the main screen stops, cancelled when it starts, posted by the receiver. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

    @Test
    public void leavingMainSetsDailyAndWeeklyRemindersAt21AndComingBackCancelsThem() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ActivityController<MainActivity> main = JobsApp.launchToMain();
        // While the main screen is in the foreground, no alarm is pending.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        main.pause().stop();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            // Each alarm's saved intent carries notificationId, which tells the daily alarm from
            // the weekly one.
            int id = Shadows.shadowOf(alarm.operation).getSavedIntent().getIntExtra("notificationId", 0);
            Calendar expected = Calendar.getInstance();
            // For example, stopping at 10:15 on a Monday should give Tuesday 21:00:00 for id 1 and
            // the next Monday 21:00:00 for the other.
            expected.add(Calendar.DATE, id == 1 ? 1 : 7);
            expected.set(Calendar.HOUR_OF_DAY, 21);
            expected.set(Calendar.MINUTE, 0);
            expected.set(Calendar.SECOND, 0);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
            // The expected Calendar keeps the current milliseconds, so both times are compared in
            // whole seconds.
            assertEquals(expected.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        }

        // Coming back to the foreground cancels both alarms.
        main.restart().start().resume();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedReminderPostsOnItsChannelAndOpensMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = JobsApp.launchToMain();
        main.pause().stop();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : Shadows.shadowOf(alarmManager).getScheduledAlarms()) {
            Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
            assertEquals(NotificationAlarmReceiver.class.getName(), fired.getComponent().getClassName());
            // fireAlarm delivers each alarm's intent to the receiver, as the system would at
            // trigger time.
            Shadows.shadowOf(alarmManager).fireAlarm(alarm);
        }
        // Lets the receiver's work run before the notifications are read.
        JobsApp.idle(100);

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel("Notifications"));
        // The notification ids 1 and 2 match the notificationId extras on the alarms.
        Notification daily = Shadows.shadowOf(notifications).getNotification(1);
        Notification weekly = Shadows.shadowOf(notifications).getNotification(2);
        assertEquals("Notifications", daily.getChannelId());
        assertEquals(app.getString(R.string.notification_during_day), Shadows.shadowOf(daily).getContentText().toString());
        assertEquals(app.getString(R.string.notification_during_week), Shadows.shadowOf(weekly).getContentText().toString());
        PendingIntent open = daily.contentIntent;
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(open).getSavedIntent().getComponent().getClassName());
    }
}
