/*
 * Schedules a repeating wake-up alarm that broadcasts back to this receiver. onReceive maps its
 * two action strings to NotificationIntentService start or delete intents and launches them with
 * startWakefulService. The wake lock is held until the service calls completeWakefulIntent. Any
 * other action is ignored.
 */
package com.ellarix.ilearnmore_campus.tasks;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NotificationEventReceiver extends WakefulBroadcastReceiver {

    public static void scheduleRepeatingAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, NotificationEventReceiver.class);
        intent.setAction("ACTION_START_NOTIFICATION_SERVICE");
        // Request code 0 with FLAG_UPDATE_CURRENT yields a matching PendingIntent on each call, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // First fires immediately, then every 45 * 60 * 1000 = 2,700,000 ms.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                45 * 60 * 1000,
                pendingIntent);
    }

    /**
     * Used as the notification's delete intent, so dismissing it broadcasts the delete action to
     * onReceive.
     */
    public static PendingIntent createDeleteIntent(Context context) {
        Intent deleteIntent = new Intent(context, NotificationEventReceiver.class);
        deleteIntent.setAction("ACTION_DELETE_NOTIFICATION");
        return PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        final Intent startIntent;

        if ("ACTION_START_NOTIFICATION_SERVICE".equals(action)) {
            startIntent = NotificationIntentService.createStartIntent(context);
        } else if ("ACTION_DELETE_NOTIFICATION".equals(action)) {
            startIntent = NotificationIntentService.createDeleteIntent(context);
        } else {
            startIntent = null;
        }

        if (startIntent != null) {
            startWakefulService(context, startIntent);
        }
    }

}
